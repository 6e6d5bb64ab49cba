package de.cybelio.pruefstand.compare.input;

import java.util.List;
import java.util.Locale;

/**
 * Bildet relative Pfade einer Quelle auf Abgleichschlüssel ab: Trenner vereinheitlicht, klein geschrieben,
 * bei Ergebnis- und Fehllauf-Dateien ohne Endung.
 */
public final class MatchKey {

    /** Endungen, die beim Schlüssel einer Ergebnis-Datei abgestreift werden. */
    public static final List<String> RESULT_EXTENSIONS = List.of(".pdf", ".zip", ".tif", ".bin");

    public static final String FAILURE_SUFFIX = ".antwort.json";

    private MatchKey() {
    }

    /** Der Schlüssel einer Ergebnis-Datei, relativ zum Quell-Ordner. */
    public static String ofResult(String relativePath) {
        String key = normalize(relativePath);
        for (String extension : RESULT_EXTENSIONS) {
            // The length check keeps a name that is only the extension, so ".pdf" stays ".pdf".
            // Only the first matching extension is removed: "a.zip.pdf" becomes "a.zip".
            if (key.endsWith(extension) && key.length() > extension.length()) {
                return key.substring(0, key.length() - extension.length());
            }
        }
        return key;
    }

    /** Der Schlüssel des Fehllauf-Begleiters einer Datei, ohne dessen Endung. */
    public static String ofFailure(String relativePath) {
        String key = normalize(relativePath);
        // As with results, a bare ".antwort.json" stays unchanged rather than becoming empty.
        if (key.endsWith(FAILURE_SUFFIX) && key.length() > FAILURE_SUFFIX.length()) {
            return key.substring(0, key.length() - FAILURE_SUFFIX.length());
        }
        return key;
    }

    /** Der Schlüssel einer Eingangsdatei: der vereinheitlichte Pfad mit Endung. */
    public static String ofInput(String relativePath) {
        return normalize(relativePath);
    }

    /** Erkennt einen Fehllauf-Begleiter an der Endung. */
    public static boolean isFailure(String fileName) {
        // Case-insensitive, matching how ofFailure lowercases before it compares.
        return fileName.toLowerCase(Locale.ROOT).endsWith(FAILURE_SUFFIX);
    }

    /** Erkennt eine Ergebnis-Datei an ihrer Endung. */
    public static boolean hasResultExtension(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        return RESULT_EXTENSIONS.stream().anyMatch(lower::endsWith);
    }

    /**
     * Locale.ROOT keeps keys independent of the default locale; paths that differ only in case
     * share one key.
     */
    private static String normalize(String relativePath) {
        // Windows-Trenner werden zu Schrägstrichen.
        return relativePath.replace('\\', '/').toLowerCase(Locale.ROOT);
    }
}
