/*
 * Checks URLs of a target configuration before any placeholder value is known. Each {{…}} or
 * ${env:NAME} token is replaced by "1", illegal characters are encoded as at run time, and the
 * result is parsed as a URI. resolvesAbsolute first combines the base and a relative URL as at run
 * time, then applies the same HTTP check.
 */
package de.cybelio.pruefstand.target.validation;

import de.cybelio.pruefstand.target.http.RequestContent;
import de.cybelio.pruefstand.target.template.UriText;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * Prüfregeln für Adressen im Ziel. Platzhalter ({@code {{…}}}, {@code ${env:NAME}}) sind erst zur
 * Laufzeit bekannt; für die Prüfung stehen sie für einen Ersatzwert.
 */
final class Urls {

    /** Dieselben Platzhalter, die der Vorlagen-Parser erkennt. */
    private static final Pattern TOKEN =
            Pattern.compile("\\{\\{[^{}]+}}|\\$\\{env:[A-Za-z_][A-Za-z0-9_]*}");
    /** Wie beim Auflösen gegen die Basis: alles mit einem Schema-Präfix gilt als absolut. */
    private static final Pattern SCHEME = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*:.*", Pattern.DOTALL);
    /** Passt als Rechnername, als Port und im Pfad. */
    private static final String DUMMY = "1";

    private Urls() {
    }

    /** Ob die Adresse mit einem Platzhalter beginnt, etwa {@code {{wert.ort}}}. */
    static boolean startsWithToken(String url) {
        // lookingAt anchors only at the start, so "{{host}}/path" is true and "/x/{{host}}" is
        // false. Surrounding whitespace is stripped first.
        return url != null && TOKEN.matcher(url.strip()).lookingAt();
    }

    /** Ob die Adresse ein Schema trägt und damit nicht gegen die Basis aufgelöst wird. */
    static boolean hasScheme(String url) {
        // Any letter-led name followed by a colon counts, so "mailto:x" and "localhost:8080" both
        // have a scheme.
        return url != null && SCHEME.matcher(url.strip()).matches();
    }

    /** Ob die Adresse, Platzhalter ersetzt, eine HTTP(S)-Adresse mit Rechnername ist. */
    static boolean isAbsoluteHttp(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            // Illegal characters are encoded as at run time, so they do not fail the check.
            URI uri = new URI(UriText.encodeIllegal(dummy(url.strip())));
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** Ob eine relative Adresse, wie zur Laufzeit an die Basis gehängt, eine gültige HTTP(S)-Adresse ergibt. */
    static boolean resolvesAbsolute(String base, String url) {
        // Neither base nor url may be null, because both are stripped without a check.
        return isAbsoluteHttp(RequestContent.resolveUrl(base.strip(), url.strip()));
    }

    /** Ersetzt jeden Platzhalter durch einen Ersatzwert. */
    static String dummy(String text) {
        return TOKEN.matcher(text).replaceAll(DUMMY);
    }
}
