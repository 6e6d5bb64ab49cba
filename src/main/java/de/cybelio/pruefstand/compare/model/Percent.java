package de.cybelio.pruefstand.compare.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Percentage arithmetic, rounded to one decimal place, half up. */
public final class Percent {

    private Percent() {
    }

    /**
     * The change of {@code value} based on {@code reference} in percent —
     * null where a value is missing or the reference is zero.
     */
    public static Double change(Long value, Long reference) {
        if (value == null || reference == null || reference == 0) {
            return null;
        }
        // Example: value 150 against reference 120 gives 25.0; value 1 against 3 gives -66.7.
        return ratio(value - reference, reference);
    }

    /** {@code part} as a percentage of {@code base} — null where the base is zero. */
    public static Double of(long part, long base) {
        // Example: 1 of 3 gives 33.3, 2 of 3 gives 66.7.
        return base == 0 ? null : ratio(part, base);
    }

    private static double ratio(long numerator, long denominator) {
        // BigDecimal divides exactly to one decimal before converting. HALF_UP rounds a half away
        // from zero, so -0.05 becomes -0.1.
        return BigDecimal.valueOf(numerator).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(denominator), 1, RoundingMode.HALF_UP).doubleValue();
    }
}
