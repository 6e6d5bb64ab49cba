package de.cybelio.pruefstand.corpus.runfile;

import java.util.Map;

/** Deutsche Anzeigenamen der Korpuskategorien. */
public final class CategoryNames {

    /**
     * Map.of makes the table immutable and rejects duplicate keys when the class loads.
     */
    private static final Map<String, String> LABELS = Map.of(
            "mail", "E-Mail",
            "pdf", "PDF",
            "office", "Office",
            "image", "Bilder",
            "text", "Text",
            "html", "HTML",
            "archive", "Archive",
            "calendar", "Kalender");

    private CategoryNames() {}

    /** Deutsches Label zum Rohschlüssel; unbekannte Schlüssel bleiben unverändert sichtbar. */
    public static String label(String key) {
        return LABELS.getOrDefault(key, key);
    }
}
