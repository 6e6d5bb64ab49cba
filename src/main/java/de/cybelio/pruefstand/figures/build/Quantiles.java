package de.cybelio.pruefstand.figures.build;

import java.util.Arrays;

/**
 * Sortierte Gleitkomma-Stichprobe mit Quantilen nach dem
 * nächsthöheren-Rang-Verfahren.
 */
final class Quantiles {

    private final float[] sorted;
    /** Belegte Plätze von {@link #sorted} — der Rest ist Überhang. */
    private final int size;

    private Quantiles(float[] sorted, int size) {
        this.sorted = sorted;
        this.size = size;
    }

    /** Sortiert die ersten {@code size} Plätze von {@code values} an Ort und Stelle, ohne Kopie. */
    static Quantiles sortInPlace(float[] values, int size) {
        // The caller's array becomes the backing store, so changing it afterwards changes every
        // result.
        Arrays.sort(values, 0, size);
        return new Quantiles(values, size);
    }

    /** Anzahl der aufgenommenen Werte. */
    int size() {
        return size;
    }

    /** Der Wert am Quantil {@code p} (0..1) nach dem nächsthöheren-Rang-Verfahren. */
    double at(double p) {
        if (size == 0) {
            return 0.0;
        }
        // Rang = ceil(p * size), mindestens 1; das kleine Epsilon verhindert, dass
        // Rundungsfehler bei p * size einen Rang zu hoch greifen.
        long rank = Math.max(1, (long) Math.ceil(p * size - 1e-9));
        return sorted[(int) Math.min(rank, size) - 1];
    }

    /** Zählt Werte, die strikt über {@code limit} liegen. */
    long countAbove(double limit) {
        int first = size;
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            // This needs ascending order over the first size slots and finds the first value above
            // limit. [1, 2, 3, 5] with limit 3 counts 1; an empty sample counts 0.
            if (sorted[mid] > limit) {
                first = mid;
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return size - first;
    }
}
