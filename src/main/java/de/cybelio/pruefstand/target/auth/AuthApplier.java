package de.cybelio.pruefstand.target.auth;

import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.http.AbortedException;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.workspace.format.AuthSpec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Liefert die Authentifizierungs-Header fuer Requests des Ziels.
 *
 * <p>Feste Header werden beim ersten Aufruf von {@link #headers} aufgeloest
 * und danach aus dem Zwischenspeicher geliefert. Bei OAuth2 wird das Token
 * bei jedem Aufruf vom {@link OAuth2TokenProvider} geholt.
 */
public final class AuthApplier {

    private static final String AUTHORIZATION = "Authorization";

    private final AuthSpec spec;
    private final SecretResolver secrets;
    private final OAuth2TokenProvider oauth;

    /**
     * Not locked: simultaneous first calls may each resolve the headers, and the last write wins.
     * Every caller gets an immutable map.
     */
    private volatile Map<String, String> fixedHeaders;

    /**
     * @param oauth Token-Quelle, bei oauth2 Pflicht; bei allen anderen
     *              Verfahren darf sie {@code null} sein.
     */
    public AuthApplier(AuthSpec spec, SecretResolver secrets, OAuth2TokenProvider oauth) {
        // Checked here so that headers() never dereferences a missing provider for oauth2.
        if (spec.kindOrDefault().equals("oauth2") && oauth == null) {
            throw new IllegalArgumentException("oauth2 braucht einen OAuth2TokenProvider");
        }
        this.spec = spec;
        this.secrets = secrets;
        this.oauth = oauth;
    }

    /**
     * Die Authentifizierungs-Header des Ziels.
     *
     * @throws TokenFetchException   wenn ein OAuth2-Token nicht beschafft
     *                               werden konnte
     * @throws AbortedException      wenn abgebrochen wurde (nur bei OAuth2)
     */
    public Map<String, String> headers(AbortSignal abort) throws TokenFetchException, AbortedException {
        // OAuth2 headers are never cached here; the provider decides when a token is renewed.
        if (usesOAuth()) {
            return Map.of(AUTHORIZATION, "Bearer " + oauth.token(abort));
        }
        Map<String, String> cached = fixedHeaders;
        if (cached == null) {
            // An immutable copy, so callers cannot change the cached headers.
            cached = Map.copyOf(resolveFixed());
            fixedHeaders = cached;
        }
        return cached;
    }

    private Map<String, String> resolveFixed() {
        Map<String, String> headers = new LinkedHashMap<>();
        switch (spec.kindOrDefault()) {
            case "basic" -> headers.put(AUTHORIZATION, basic());
            case "bearer" -> headers.put(AUTHORIZATION, "Bearer " + EnvText.resolve(spec.token(), secrets));
            case "header" -> headers.put(spec.name(), EnvText.resolve(spec.value(), secrets));
            default -> { } // keine festen Header; oauth2 laeuft ueber den Token-Provider
        }
        return headers;
    }

    private String basic() {
        String user = EnvText.resolve(spec.user(), secrets);
        String password = EnvText.resolve(spec.password(), secrets);
        // Zugangsdaten beim Resolver melden, damit sie geschwaerzt werden.
        secrets.registerBasicCredentials(user, password);
        // Example: user "a" and password "b" give "Basic YTpi".
        String pair = user + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Header-Namen, deren Werte nicht in Berichte und Journal gehoeren: die
     * ueblichen Anmelde- und Cookie-Header und - beim Header-Verfahren - der
     * dort benannte Header.
     */
    public Set<String> sensitiveHeaderNames() {
        // Case-insensitive, so "authorization" and "AUTHORIZATION" count as the same header.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(Set.of("Authorization", "Proxy-Authorization", "Cookie", "Set-Cookie"));
        // A missing or blank custom header name is left out.
        if (spec.kindOrDefault().equals("header") && spec.name() != null && !spec.name().isBlank()) {
            names.add(spec.name());
        }
        return Collections.unmodifiableSet(names);
    }

    /** Ob der Applier Tokens ueber OAuth2 beschafft. */
    public boolean usesOAuth() {
        // Needs both a provider and kind oauth2. A provider passed for any other kind is ignored.
        return oauth != null && spec.kindOrDefault().equals("oauth2");
    }

    /** Leitet ein abgewiesenes Token weiter - ohne Wirkung bei allen anderen Verfahren. */
    public void invalidateToken(String usedToken) {
        if (usesOAuth()) {
            oauth.invalidate(usedToken);
        }
    }
}
