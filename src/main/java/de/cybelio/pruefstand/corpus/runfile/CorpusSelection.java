package de.cybelio.pruefstand.corpus.runfile;

import java.util.Set;

/**
 * Auswahl der zu prüfenden Fälle. Die leere Menge bedeutet: alle Fälle, als ganzer Ordner
 * {@code faelle}. Sonst werden die Fälle der gewählten Kategorien geführt.
 *
 * @param categories gewählte Kategorien; leer = alle
 */
public record CorpusSelection(Set<String> categories) {

    public CorpusSelection {
        // The copy is immutable; a null set or null element throws NullPointerException.
        categories = Set.copyOf(categories);
    }

    public boolean all() {
        return categories.isEmpty();
    }
}
