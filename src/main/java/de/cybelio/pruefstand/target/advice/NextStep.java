package de.cybelio.pruefstand.target.advice;

import de.cybelio.pruefstand.workspace.text.Messages;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Erkennt bekannte Ausfallmuster aus der Fehlerkette und liefert einen
 * konkreten naechsten Schritt.
 *
 * <p>Erkannt werden fehlende Umgebungsvariablen, abgelehnte Anmeldung, ein
 * falscher Pfad, TLS-Probleme, Verbindungsprobleme und ein fehlgeschlagenes
 * Ergebnisziel. Alles andere bleibt ohne Hinweis.
 *
 * <p>Die Muster werden aus den Meldungsschluesseln der Bundles gebaut. Fehlt
 * ein Schluessel, scheitert bereits das Laden dieser Klasse.
 */
public final class NextStep {

    private static final Messages WORKSPACE = new Messages("de.cybelio.pruefstand.workspace.messages");
    private static final Messages TARGET = new Messages("de.cybelio.pruefstand.target.messages");

    /** Platzhalterwert, an dem eine formatierte Meldung in Fragmente zerlegt wird. */
    private static final String MARK = "\u0000";

    private static final Pattern HTTP_STATUS = Pattern.compile("(?<![\\w-])HTTP (\\d{3})(?!\\d)");

    private static final List<Pattern> ENV = patterns(Stream.of(
            message(TARGET, "env.fehlt"),
            message(TARGET, "auth.env.fehlt")));

    private static final List<Pattern> TLS = patterns(Stream.of(
            message(WORKSPACE, "fehler.tls"),
            literal("SSLHandshakeException"),
            literal("PKIX")));

    private static final List<Pattern> CONNECTION = patterns(Stream.of(
            message(WORKSPACE, "fehler.verbindung.abgelehnt"),
            message(WORKSPACE, "fehler.verbindung.zeit"),
            message(WORKSPACE, "fehler.host.unbekannt"),
            literal("ConnectException"),
            literal("UnresolvedAddressException"),
            literal("UnknownHostException"),
            Pattern.compile("connection refused", Pattern.CASE_INSENSITIVE)));

    private static final List<Pattern> RESULT = patterns(Stream.of(
            "ergebnis.nicht.gefunden",
            "ergebnis.ohne.teil",
            "ergebnis.mtom.fehlt",
            "ergebnis.kein.dokument",
            "ergebnis.leer",
            "ergebnis.kein.base64",
            "ergebnis.pfad.ungueltig",
            "antwort.kein.json",
            "antwort.kein.xml")
            .map(key -> message(TARGET, key)));

    private NextStep() {
    }

    /**
     * Liefert einen Hinweis fuer den angegebenen Fehlschlag oder
     * {@link Optional#empty()}, wenn nichts sicher erkannt wird.
     *
     * @param errorChain die Fehlerkette, darf {@code null} sein
     * @param httpStatus der HTTP-Status, oder 0, wenn keiner vorliegt
     */
    public static Optional<String> forFailure(String errorChain, int httpStatus) {
        String chain = errorChain == null ? "" : errorChain;

        if (matches(ENV, chain)) {
            return advice("hinweis.umgebungsvariable");
        }

        int effective = httpStatus > 0 ? httpStatus : statusIn(chain);
        if (effective == 401 || effective == 403) {
            return advice("hinweis.anmeldung");
        }
        if (effective == 404) {
            return advice("hinweis.pfad");
        }

        // TLS-Probleme nur ohne HTTP-Status und vor allgemeinen Verbindungsfehlern.
        if (effective == 0 && matches(TLS, chain)) {
            return advice("hinweis.tls");
        }
        if (matches(CONNECTION, chain)) {
            return advice("hinweis.verbindung");
        }

        if (matches(RESULT, chain)) {
            return advice("hinweis.ergebnis");
        }
        return Optional.empty();
    }

    private static Optional<String> advice(String key) {
        return Optional.of(Texts.get(key));
    }

    private static int statusIn(String chain) {
        Matcher matcher = HTTP_STATUS.matcher(chain);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    private static boolean matches(List<Pattern> patterns, String chain) {
        return patterns.stream().anyMatch(pattern -> pattern.matcher(chain).find());
    }

    private static List<Pattern> patterns(Stream<Pattern> patterns) {
        return patterns.toList();
    }

    private static Pattern literal(String text) {
        return Pattern.compile(Pattern.quote(text));
    }

    /**
     * Baut aus einem Meldungsschluessel ein Muster.
     *
     * <p>Die Meldung wird mit {@link #MARK} fuer die Platzhalter formatiert;
     * die Texte zwischen den Platzhaltern werden woertlich erwartet, die
     * Platzhalter selbst passen auf beliebigen Text.
     *
     * @throws IllegalStateException wenn der Schluessel im Bundle fehlt
     */
    static Pattern message(Messages messages, String key) {
        String text = messages.get(key, new Object[] { MARK, MARK, MARK });
        if (text.equals("!" + key + "!")) {
            throw new IllegalStateException("Meldungsschluessel fehlt im Bundle: " + key);
        }
        StringBuilder regex = new StringBuilder();
        String[] parts = text.split(MARK, -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*?");
            }
            if (!parts[i].isEmpty()) {
                regex.append(Pattern.quote(parts[i]));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
