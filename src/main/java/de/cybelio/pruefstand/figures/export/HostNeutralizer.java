/*
 * Rewrites a target so it no longer points at one particular environment. neutralize passes the
 * base URL, the auth token URL, each step URL and every URL-like variable through url(). It drops
 * the CA file and any proxy other than direkt or system, and collects a note for each change in
 * one shared list. Each helper returns its input object untouched when nothing changed. When the
 * note list stays empty the original target comes back; otherwise a new TargetSpec is assembled
 * from the pieces.
 */
package de.cybelio.pruefstand.figures.export;

import de.cybelio.pruefstand.figures.text.Texts;
import de.cybelio.pruefstand.workspace.format.AuthSpec;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Löst ein Ziel von der Zielumgebung. Eine absolute URL wie {@code https://host:8443/api} wird zu
 * {@code https://localhost:8443/api}, feste Benutzerangaben in URLs werden entfernt, ebenso die CA-Datei und ein
 * Proxy, der nicht {@code direkt} oder {@code system} ist. Anmeldewerte selbst bleiben unberührt.
 */
public final class HostNeutralizer {

    /**
     * Serves both as one of the loopback names and as the host that replaces every other host.
     */
    private static final String LOCALHOST = "localhost";

    /** Was schon auf dem eigenen Rechner steht, braucht keinen Ersatz. */
    private static final Set<String> LOOPBACK = Set.of(LOCALHOST, "127.0.0.1", "[::1]");

    /**
     * Proxy-Angaben, die keinen Rechnernamen enthalten; jede andere Angabe entfällt.
     */
    private static final Set<String> KEPT_PROXIES = Set.of("direkt", "system");

    /**
     * {@code scheme://}, optionale Benutzerangabe, Rechner und Rest; der Rechnername umfasst keinen Doppelpunkt außer
     * innerhalb der eckigen Klammern eines IPv6-Namens.
     */
    private static final Pattern URL = Pattern.compile("([A-Za-z][A-Za-z0-9+.-]*://)([^/?#@]*@)?(\\[[^\\]]*\\]|[^/?#:\\[]*)(.*)", Pattern.DOTALL);

    private static final Pattern HTTP = Pattern.compile("(?i)https?://.*", Pattern.DOTALL);

    /**
     * Eine Benutzerangabe aus Umgebungsvariablen bleibt stehen: Sie nennt nur deren Namen, nicht ihren Wert.
     */
    private static final Pattern ENV_USER_INFO = Pattern.compile("\\$\\{env:[^}]+}(:\\$\\{env:[^}]+})?@");

    private HostNeutralizer() {
    }

    /** Ergebnis: das neutralisierte Ziel (oder das Original, wenn nichts zu tun war) und die Änderungshinweise. */
    public record Neutralized(TargetSpec target, List<String> changes) {

        public Neutralized {
            // An unmodifiable copy, so later additions to the list passed in do not show up in the
            // result.
            changes = List.copyOf(changes);
        }
    }

    /**
     * Neutralisiert ein Ziel. Ohne Änderung kommt das Original zurück.
     */
    public static Neutralized neutralize(TargetSpec target) {
        List<String> changes = new ArrayList<>();
        String base = url(target.base(), "basis", changes);
        AuthSpec auth = neutralizeAuth(target.auth(), changes);
        // The CA file is never carried over; the note added below forces a rebuilt target whenever
        // one was set.
        String caFile = null;
        if (target.caFile() != null) {
            changes.add(Texts.get("neutral.ca_datei"));
        }
        String proxy = target.proxy();
        // The check uses the stripped, lower-cased text, so " System " is kept, and kept exactly
        // as written.
        if (proxy != null && !KEPT_PROXIES.contains(proxy.strip().toLowerCase(Locale.ROOT))) {
            proxy = null;
            changes.add(Texts.get("neutral.proxy"));
        }
        List<StepSpec> steps = neutralizeSteps(target.steps(), changes);
        Map<String, String> variables = variables(target.variables(), "variablen.", changes);
        Map<String, Map<String, String>> byType = variablesByType(target.variablesByType(), changes);
        // Every change above adds a note, so an empty list means base, auth, steps and variables
        // are all unchanged and the original object can be returned.
        if (changes.isEmpty()) {
            return new Neutralized(target, changes);
        }
        return new Neutralized(new TargetSpec(target.format(), target.name(), target.description(), base, variables,
                auth, target.timeout(), target.retry(), caFile, proxy, steps, target.template(),
                target.versionSource(), byType), changes);
    }

    private static AuthSpec neutralizeAuth(AuthSpec auth, List<String> changes) {
        if (auth == null) {
            return null;
        }
        String tokenUrl = url(auth.tokenUrl(), "auth.token_url", changes);
        // Only the token URL can change, so the same AuthSpec comes back when it did not.
        if (same(tokenUrl, auth.tokenUrl())) {
            return auth;
        }
        return new AuthSpec(auth.kind(), auth.name(), auth.value(), auth.token(), auth.user(), auth.password(),
                tokenUrl, auth.clientId(), auth.clientSecret(), auth.scope(), auth.parameters(), auth.clientAuth());
    }

    private static List<StepSpec> neutralizeSteps(List<StepSpec> steps, List<String> changes) {
        if (steps == null) {
            return null;
        }
        var out = new ArrayList<StepSpec>();
        for (int i = 0; i < steps.size(); i++) {
            StepSpec step = steps.get(i);
            // A null step keeps its place, so positions in the output match the input.
            if (step == null) {
                out.add(null);
                continue;
            }
            // Unnamed steps are labelled by their 1-based position; for example, the third step
            // appears as "3" in its change note.
            String name = step.name() == null || step.name().isBlank() ? Integer.toString(i + 1) : step.name();
            String url = url(step.url(), Texts.get("neutral.feld.schritt", name), changes);
            out.add(same(url, step.url()) ? step : new StepSpec(step.name(), step.method(), url,
                    step.contentType(), step.headers(), step.body(), step.multipart(), step.expected(),
                    step.values(), step.result(), step.attachments(), step.error(), step.poll(), step.always(),
                    step.auth(), step.timeout()));
        }
        return out;
    }

    private static Map<String, String> variables(Map<String, String> variables, String field, List<String> changes) {
        if (variables == null) {
            return null;
        }
        var out = new LinkedHashMap<String, String>();
        variables.forEach((name, value) -> {
            // Only values that look like http(s) URLs go through url(); all others, null included,
            // are copied as they are, and insertion order is kept.
            String neutral = value != null && HTTP.matcher(value.strip()).matches()
                    ? url(value, field + name, changes)
                    : value;
            out.put(name, neutral);
        });
        return out;
    }

    private static Map<String, Map<String, String>> variablesByType(Map<String, Map<String, String>> byType,
            List<String> changes) {
        if (byType == null) {
            return null;
        }
        var out = new LinkedHashMap<String, Map<String, String>>();
        byType.forEach((type, vars) -> out.put(type,
                variables(vars, "variablen_je_typ." + type + ".", changes)));
        return out;
    }

    /** Neutralisiert eine einzelne URL; ungültige oder relative Ausdrücke bleiben wörtlich. */
    private static String url(String value, String field, List<String> changes) {
        if (value == null) {
            return null;
        }
        // Matching runs on the stripped value, but when nothing changes the original text,
        // whitespace and all, is returned.
        var m = URL.matcher(value.strip());
        if (!m.matches()) {
            return value;
        }
        String userInfo = m.group(2) == null ? "" : m.group(2);
        String host = m.group(3);
        // User info made only of ${env:...} references stays, because it names variables rather
        // than holding their values.
        boolean dropUser = !userInfo.isEmpty() && !ENV_USER_INFO.matcher(userInfo).matches();
        boolean replaceHost = !host.isEmpty()
                && !LOOPBACK.contains(host.toLowerCase(Locale.ROOT))
                && !host.contains("{{") && !host.contains("${");
        if (!dropUser && !replaceHost) {
            return value;
        }
        if (replaceHost) {
            changes.add(Texts.get("neutral.rechnername", field));
        }
        if (dropUser) {
            changes.add(Texts.get("neutral.benutzerangabe", field));
        }
        return m.group(1) + (dropUser ? "" : userInfo) + (replaceHost ? LOCALHOST : host) + m.group(4);
    }

    private static boolean same(String a, String b) {
        // Null-safe equality: two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }
}
