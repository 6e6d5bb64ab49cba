package de.cybelio.pruefstand.workspace.browse;

import java.util.Locale;
import java.util.Set;

/**
 * Dateityp-Filter fürs Dateiauswahl-Panel. Ordner sind immer enthalten; eine
 * {@link #ALLE}-Filterung zeigt jede Datei. Reine Endungsliste, alleinstehend und
 * ohne Fremdabhängigkeit.
 */
public enum FileFilter {

    /** Alle Dateien. */
    ALLE(null),
    /** Office-Dokumente. */
    OFFICE(Set.of("doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "odt")),
    /** E-Mails und Web-Seiten. */
    EMAIL_WEB(Set.of("eml", "msg", "mht", "htm", "html")),
    /** Bilder. */
    BILDER(Set.of("tif", "tiff", "jpg", "jpeg", "png", "gif", "bmp")),
    /** PDF und Text. */
    PDF_TEXT(Set.of("pdf", "txt", "csv", "log"));

    /** Erlaubte Endungen ohne Punkt, kleingeschrieben; {@code null} bedeutet „alle Dateien". */
    private final Set<String> extensions;

    FileFilter(Set<String> extensions) {
        this.extensions = extensions;
    }

    /** Die Filterendungen, kleingeschrieben; für {@link #ALLE} leer. */
    public Set<String> extensions() {
        // An empty set here still means every file is accepted; check accepts(), not emptiness.
        return extensions == null ? Set.of() : extensions;
    }

    /** Ob eine Datei mit {@code fileName} unter diesem Filter gezeigt wird. */
    public boolean accepts(String fileName) {
        if (extensions == null) {
            return true;
        }
        // A name without an extension yields "", which no set contains, so such files appear only
        // under ALLE.
        return extensions.contains(extensionOf(fileName));
    }

    /** Die Endung ohne Punkt, kleingeschrieben; leer bei keiner Endung. */
    public static String extensionOf(String fileName) {
        // "Bericht.PDF" gives "pdf", "archiv.tar.gz" gives "gz", "name." gives "", and ".profile"
        // gives "profile".
        int dot = fileName.lastIndexOf('.');
        return dot < 0 || dot == fileName.length() - 1
                ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Filter aus dem gespeicherten Symbolnamen; unbekannt oder fehlend gibt {@link #ALLE}. */
    public static FileFilter of(String code) {
        if (code == null) {
            return ALLE;
        }
        // " email-web " and "email/web" both normalise to "EMAIL_WEB"; unknown names fall through
        // to ALLE.
        String normalized = code.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace('/', '_');
        for (FileFilter f : values()) {
            if (f.name().equals(normalized)) {
                return f;
            }
        }
        return ALLE;
    }
}
