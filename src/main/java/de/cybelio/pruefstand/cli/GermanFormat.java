package de.cybelio.pruefstand.cli;

import java.util.Locale;

/**
 * German human formatting for the terminal: dots as thousands separators
 * ({@code 12.345}), comma as the decimal separator ({@code 1,5}), elapsed time as
 * {@code hh:mm:ss}.
 */
final class GermanFormat {

    private GermanFormat() {}

    /** {@code hh:mm:ss} from whole seconds; hours are not wrapped at 24. */
    static String clock(double seconds) {
        // Negative input clamps to zero and fractions are cut off, so 3725.9 becomes "01:02:05".
        long total = (long) Math.max(0.0, Math.floor(seconds));
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                total / 3600, total / 60 % 60, total % 60);
    }

    /** {@code 12345} → {@code "12.345"}. */
    static String integer(long value) {
        // Negative values keep their sign, so -1234 becomes "-1.234".
        return String.format(Locale.GERMANY, "%,d", value);
    }

    static String rounded(double value) {
        // Math.round rounds halves up, so 2.5 becomes "3" and -2.5 becomes "-2".
        return integer(Math.round(value));
    }

    /**
     * One decimal place from one second (and for zero), two from 100 ms, three below.
     */
    static String seconds(double value) {
        // 3.0 becomes "3,0", 0.25 becomes "0,25" and 0.05 becomes "0,050". Negative values get
        // three decimals.
        int decimals = value >= 1.0 || value == 0.0 ? 1 : value >= 0.1 ? 2 : 3;
        return String.format(Locale.GERMANY, "%." + decimals + "f", value);
    }
}
