/*
 * Groups the optics options for a command. parameters returns null when --ohne-optik is set;
 * otherwise it hands the five boxed settings, null where not given, to
 * OpticsParameters.withDefaults. givenSettings and given list the switches actually supplied, in a
 * fixed order, so callers can name them. The threshold is parsed by DecimalConverter, which
 * accepts a comma or a point as decimal separator.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.compare.model.OpticsParameters;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import picocli.CommandLine;

/**
 * Optik-Optionen: {@code --ohne-optik} schaltet den optischen Vergleich ab, die Schalter
 * {@code --optik-…} stellen seine Einzelheiten ein.
 */
final class OpticsOptions {

    @CommandLine.Option(names = "--ohne-optik", descriptionKey = "hilfe.abgleich.ohne.optik")
    boolean off;

    /**
     * Boxed so an absent switch stays null; givenSettings uses that null to tell which switches
     * were given.
     */
    @CommandLine.Option(names = "--optik-seiten", paramLabel = "N", descriptionKey = "hilfe.abgleich.optik.seiten")
    Integer pages;

    @CommandLine.Option(names = "--optik-dpi", paramLabel = "N", descriptionKey = "hilfe.abgleich.optik.dpi")
    Integer dpi;

    @CommandLine.Option(names = "--optik-farbabstand", paramLabel = "N", descriptionKey = "hilfe.abgleich.optik.farbabstand")
    Integer colorDistance;

    @CommandLine.Option(names = "--optik-schwelle", paramLabel = "PROZENT",
            descriptionKey = "hilfe.abgleich.optik.schwelle", converter = DecimalConverter.class)
    Double threshold;

    @CommandLine.Option(names = "--optik-dateien", paramLabel = "N", descriptionKey = "hilfe.abgleich.optik.dateien")
    Integer maxFiles;

    /** Die Optikeinstellungen – {@code null}, wenn {@code --ohne-optik} gegeben wurde. */
    OpticsParameters parameters() {
        // --ohne-optik wins, so any --optik-* values given alongside it are dropped here.
        return off ? null : OpticsParameters.withDefaults(pages, dpi, colorDistance, threshold, maxFiles);
    }

    /** Die gegebenen {@code --optik-*}-Schalter. */
    List<String> givenSettings() {
        List<String> given = new ArrayList<>();
        addIf(given, pages != null, "--optik-seiten");
        addIf(given, dpi != null, "--optik-dpi");
        addIf(given, colorDistance != null, "--optik-farbabstand");
        addIf(given, threshold != null, "--optik-schwelle");
        addIf(given, maxFiles != null, "--optik-dateien");
        return given;
    }

    /** Alle gegebenen Optikoptionen, einschließlich {@code --ohne-optik}. */
    List<String> given() {
        // --ohne-optik comes first, followed by the settings in the order of givenSettings.
        List<String> given = new ArrayList<>();
        addIf(given, off, "--ohne-optik");
        given.addAll(givenSettings());
        return given;
    }

    private static void addIf(List<String> list, boolean condition, String name) {
        if (condition) {
            list.add(name);
        }
    }

    /** Dezimalzahl mit Komma oder Punkt; Tausendertrennzeichen werden abgelehnt. */
    static final class DecimalConverter implements CommandLine.ITypeConverter<Double> {

        /**
         * Optional sign, 1 to 12 digits, then optionally one '.' or ',' and 1 to 12 digits. "12,5"
         * matches; "1.234,5" and "1e3" do not.
         */
        private static final Pattern FORMAT =
                Pattern.compile("[+-]?\\d{1,12}([.,]\\d{1,12})?");

        @Override
        public Double convert(String value) {
            String text = value.strip();
            if (!FORMAT.matcher(text).matches()) {
                throw new CommandLine.TypeConversionException(Texts.get("zahl.ungueltig"));
            }
            // The comma becomes a point for BigDecimal, which accepts the sign, so "+12,5" yields
            // 12.5.
            return new BigDecimal(text.replace(',', '.')).doubleValue();
        }
    }
}
