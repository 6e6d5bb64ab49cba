/*
 * Converts a whole number with an optional unit letter into a Duration; with no unit, or with `s`,
 * the number is read as seconds.
 */
package de.cybelio.pruefstand.cli;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import picocli.CommandLine;

/** Converts a duration such as {@code 90}, {@code 30m}, {@code 2h}, {@code 12d}. */
final class DurationOption implements CommandLine.ITypeConverter<Duration> {

    /**
     * The 12-digit limit keeps `Long.parseLong` from overflowing, and an empty unit group falls
     * through to seconds.
     */
    private static final Pattern FORMAT = Pattern.compile("(\\d{1,12})([smhd]?)");

    @Override
    public Duration convert(String value) {
        // The input is stripped and lower-cased first, so " 2H " is read as two hours.
        Matcher m = FORMAT.matcher(value.strip().toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            throw new CommandLine.TypeConversionException(Texts.get("dauer.ungueltig"));
        }
        long amount = Long.parseLong(m.group(1));
        try {
            return switch (m.group(2)) {
                case "m" -> Duration.ofMinutes(amount);
                case "h" -> Duration.ofHours(amount);
                case "d" -> Duration.ofDays(amount);
                default -> Duration.ofSeconds(amount); // bare number or "s"
            };
        } catch (ArithmeticException tooLarge) {
            throw new CommandLine.TypeConversionException(Texts.get("dauer.ungueltig"));
        }
    }
}
