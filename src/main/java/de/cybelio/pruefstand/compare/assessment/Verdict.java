/*
 * Maps each verdict on a comparison file to a lowercase text id and back. fromId checks every
 * constant and returns empty for an unknown or null id.
 */
package de.cybelio.pruefstand.compare.assessment;

import java.util.Optional;

/** Verdikt einer Vergleichsdatei. */
public enum Verdict {

    BETTER("besser"),
    EQUIVALENT("gleichwertig"),
    WORSE("schlechter"),
    UNUSABLE("unbrauchbar");

    private final String id;

    Verdict(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Der Eintrag zur Id, oder leer. */
    public static Optional<Verdict> fromId(String id) {
        for (Verdict verdict : values()) {
            // The match is exact and case-sensitive, so "Besser" finds nothing.
            if (verdict.id.equals(id)) {
                return Optional.of(verdict);
            }
        }
        return Optional.empty();
    }
}
