package de.cybelio.pruefstand.report.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Die Bausteine des HTML-Berichts: Stylesheet, Skript, Symbole und Schriften,
 * geladen aus den Ressourcen und zum Einbetten in die Seite bestimmt.
 */
public final class Assets {

    private static final String BASE = "/de/cybelio/pruefstand/report/";

    /** Das Stylesheet ohne Kommentare, mit den gebündelten Schriften als Data-URLs. */
    private static final String STYLE = load("report.css")
            .replaceAll("(?s)/\\*.*?\\*/\\s*", "") + "\n" + fontFaces();

    /**
     * All assets load during class initialisation; a missing resource there surfaces as an
     * initialisation error on first use of the class.
     */
    private static final String SCRIPT = load("report.js");

    private static final String ICONS = load("icons.svg.html");

    /** Name der Meta-Markierung für das Skript. */
    public static final String SCRIPT_MARKER = "pruefstand-skript";

    private Assets() {
    }

    /** Das vollständige Stylesheet, Schriften eingebettet. */
    public static String style() {
        return STYLE;
    }

    /** Das Skript der Seite. */
    public static String script() {
        return SCRIPT;
    }

    /**
     * Das Skript zum Einbetten: ein „&lt;/script“ darin würde das
     * Skript-Element sonst vorzeitig beenden.
     */
    public static String inlineScript() {
        return SCRIPT.replace("</script", "<\\/script");
    }

    /**
     * Hash des Skripts (SHA-256, base64) in der Form <code>sha256-…</code>.
     */
    public static String hashOf(String script) {
        try {
            return "sha256-" + Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256")
                            .digest(script.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Die Skript-Markierung der Seite als Meta-Element mit dem Hash des Skripts. */
    public static String scriptMarker(String script) {
        return "<meta name=\"" + SCRIPT_MARKER + "\" content=\"" + hashOf(script) + "\">";
    }

    /** Das Symbol-Bündel (<code>icons.svg.html</code>), für jede Seite dasselbe. */
    public static String icons() {
        return ICONS;
    }

    private static String fontFaces() {
        return face("Inter", 400, "inter-latin-400")
                + face("Inter", 500, "inter-latin-500")
                + face("Inter", 600, "inter-latin-600")
                + face("Geist Mono", 400, "geist-mono-latin-400");
    }

    private static String face(String family, int weight, String file) {
        // Each font is read and encoded once, during static initialisation of the stylesheet.
        String data = Base64.getEncoder().encodeToString(bytes("fonts/" + file + ".woff2"));
        return "@font-face{font-family:\"" + family + "\";font-style:normal;font-weight:"
                + weight + ";font-display:swap;src:url(data:font/woff2;base64," + data
                + ") format(\"woff2\")}\n";
    }

    private static String load(String name) {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String name) {
        try (InputStream in = Assets.class.getResourceAsStream(BASE + name)) {
            if (in == null) throw new IllegalStateException("Ressource fehlt: " + name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
