package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.auth.AuthApplier;
import de.cybelio.pruefstand.target.auth.TokenFetchException;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.http.AbortedException;
import de.cybelio.pruefstand.target.http.Exchange;
import de.cybelio.pruefstand.target.http.ExchangeRequest;
import de.cybelio.pruefstand.target.http.HttpTransport;
import de.cybelio.pruefstand.target.http.MultipartBody;
import de.cybelio.pruefstand.target.http.RequestContent;
import de.cybelio.pruefstand.target.template.RenderContext;
import de.cybelio.pruefstand.target.template.UriText;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

/**
 * Führt einen einzelnen Schritt aus: bildet die Anfrage und sendet sie.
 */
final class StepRunner {

    private static final String BEARER = "Bearer ";

    private final CompiledTarget target;
    private final HttpTransport transport;
    private final AuthApplier auth;

    StepRunner(CompiledTarget target, HttpTransport transport, AuthApplier auth) {
        this.target = target;
        this.transport = transport;
        this.auth = auth;
    }

    /**
     * Sendet den Schritt einmal, bei 401 mit OAuth einmal je Versuch mit erneuertem Token.
     *
     * @param step     Schritt
     * @param state    Versuchszustand
     * @param abort    Abbruchsignal
     * @param timeout  Obergrenze der Zeitüberschreitung, oder {@code null}
     * @param progress Fortschritt, wird befüllt
     * @return Austausch
     */
    Exchange send(CompiledStep step, AttemptState state, AbortSignal abort, Duration timeout,
                  StepProgress progress)
            throws IOException, InterruptedException, AbortedException, TokenFetchException {
        RenderContext ctx = state.context();
        URI uri = uri(step, ctx, progress);
        Duration effective = timeout(step, timeout);
        boolean withAuth = step.spec().authOrDefault();
        // Auth headers are fetched only for steps that have auth enabled.
        Map<String, String> authHeaders = withAuth ? auth.headers(abort) : Map.of();

        Exchange exchange = send(request(step, ctx, uri, authHeaders, effective), abort, state, progress);

        // Abgelehntes OAuth-Token verwerfen und die Anfrage einmal mit neuem Token wiederholen.
        if (exchange.status() == 401 && withAuth && auth.usesOAuth() && !state.tokenRenewed()) {
            // Marked before the retry, so a renewal happens at most once for the whole attempt,
            // not once per step.
            state.markTokenRenewed();
            // The rejected body file is discarded. The byte counts of both exchanges still stay in
            // progress.
            state.discard(exchange.body().file());
            // The rejected token is read back from the headers that the first request used.
            auth.invalidateToken(bearerToken(authHeaders));
            exchange = send(request(step, ctx, uri, auth.headers(abort), effective), abort, state, progress);
        }
        // Progress records the final exchange, after any retry.
        progress.last(exchange, exchange.body().size());
        return exchange;
    }

    /** Sendet über den Transport und bucht die Antwortdatei in den Versuch ein. */
    private Exchange send(ExchangeRequest request, AbortSignal abort, AttemptState state,
                          StepProgress progress) throws IOException, InterruptedException, AbortedException {
        Exchange exchange = transport.send(request, abort);
        // Every response file is tracked by the attempt, including files discarded later.
        state.track(exchange.body().file());
        state.received(exchange.status());
        progress.counted(exchange);
        return exchange;
    }

    /** Baut die Anfrage aus Schrittinhalt und Auth-Köpfen. */
    private ExchangeRequest request(CompiledStep step, RenderContext ctx, URI uri,
                                    Map<String, String> authHeaders, Duration timeout) {
        RequestContent content = RequestContent.of(step.spec(), step.headers(), step.body(),
                ctx, MultipartBody::newBoundary);

        // Auth-Köpfe überschreiben gleichnamige Schritt-Köpfe, ohne Beachtung der
        // Groß-/Kleinschreibung.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(content.headers());
        // Order matters: auth headers go in last so they replace step headers.
        headers.putAll(authHeaders);
        return new ExchangeRequest(step.spec().methodOrDefault(), uri, headers, content.body(),
                timeout, true, auth.sensitiveHeaderNames());
    }

    /** Bildet die Ziel-Adresse und prüft sie auf HTTP(S) mit Host. */
    private URI uri(CompiledStep step, RenderContext ctx, StepProgress progress)
            throws IOException {
        // The rendered address is stripped before it is resolved against the base.
        String url = step.url().renderText(ctx, null).strip();
        // Eine relative Adresse wird gegen die Basisadresse aufgelöst.
        String base = target.base(ctx);
        String raw = RequestContent.resolveUrl(base, url);
        // Recorded before validation, so a rejected address still appears in progress.
        progress.url(raw);
        URI uri;
        try {
            // Illegal characters are encoded first, so addresses that contain them can still
            // parse.
            uri = new URI(UriText.encodeIllegal(raw));
        } catch (URISyntaxException e) {
            // The message shows the redacted, encoded address, not the raw one.
            throw new IOException(Texts.get("exec.url.ungueltig", shown(raw)));
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        if ((!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
                || uri.getHost() == null) {
            // Redigiert, damit keine Geheimnisse in der Meldung erscheinen.
            throw new IOException(Texts.get("exec.url.kein.http", shown(raw)));
        }
        return uri;
    }

    /** Redigierte und kodierte Adresse für Meldungen. */
    String shown(String rawUrl) {
        return UriText.encodeIllegal(target.redactor().redact(rawUrl));
    }

    Duration timeout(CompiledStep step, Duration timeout) {
        // The step's own timeout is an upper bound. The smaller of it and the given limit wins,
        // and null means the step timeout. Example: own 30 s and limit 10 s give 10 s.
        Duration own = Duration.ofSeconds(step.spec().timeoutOrDefault(target.spec()));
        return timeout == null || timeout.compareTo(own) >= 0 ? own : timeout;
    }

    private static String bearerToken(Map<String, String> authHeaders) {
        // Only a value that starts with "Bearer " yields a token; anything else gives an empty
        // string. The lookup uses the exact key Authorization.
        String value = authHeaders.get("Authorization");
        return value == null || !value.startsWith(BEARER) ? "" : value.substring(BEARER.length());
    }
}
