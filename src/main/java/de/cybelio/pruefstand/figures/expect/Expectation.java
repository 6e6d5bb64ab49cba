package de.cybelio.pruefstand.figures.expect;

import de.cybelio.pruefstand.figures.conformance.FormatGroup;
import de.cybelio.pruefstand.figures.text.Texts;
import de.cybelio.pruefstand.workspace.format.KeyFigures;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/**
 * Eine Erwartung: ein Vergleich einer Schlüsselkennzahl gegen eine Schwelle, etwa {@code fehlerquote<=0.01}.
 * <p>
 * Kennzahlen der Konformität gibt es erst nach dem Auswerten. Eine Erwartung an sie wird davor schon beim Parsen
 * abgewiesen. {@code gueltig_anteil.<gruppe>} prüft eine einzelne Formatgruppe statt des Gesamtanteils.</p>
 */
public record Expectation(String expression, Key key, String group, Operator operator, java.math.BigDecimal threshold) {

    /**
     * The key may not contain '<', '>', '=' or whitespace. Two-character operators come first in
     * the alternation: if '<' were tried before '<=', "p95_ms<=250" would end up with the number
     * "=250".
     */
    private static final Pattern FORM = Pattern.compile("\\s*([^<>=\\s]+)\\s*(<=|>=|<|>|=)\\s*(\\S+)\\s*");

    /**
     * Only a dot as decimal mark, and no exponent, leading '+' or bare fraction. "0.01" and "-3"
     * pass; "1e3", "+1" and ".5" fail.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * This check runs before NUMBER, so "0,01" gets its own message that suggests "0.01" instead
     * of the generic number error.
     */
    private static final Pattern DECIMAL_COMMA = Pattern.compile("-?\\d+,\\d+");

    /**
     * Die Vergleichszeichen.
     */
    public enum Operator {

        /** kleiner oder gleich */
        LESS_OR_EQUAL("<="),
        /** größer oder gleich */
        GREATER_OR_EQUAL(">="), LESS("<"), GREATER(">"),
        /** gleich */
        EQUAL("=");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        public String symbol() {
            return symbol;
        }

        static Operator of(String symbol) {
            // Throws NoSuchElementException for an unknown symbol. FORM only lets through the five
            // symbols listed here.
            return Arrays.stream(values()).filter(o -> o.symbol.equals(symbol)).findFirst().orElseThrow();
        }

        boolean holds(java.math.BigDecimal actual, java.math.BigDecimal threshold) {
            // compareTo ignores scale, so 0.010 EQUAL 0.01 holds; equals() would say false.
            int cmp = actual.compareTo(threshold);
            return switch (this) {
                case LESS_OR_EQUAL -> cmp <= 0;
                case GREATER_OR_EQUAL -> cmp >= 0;
                case LESS -> cmp < 0;
                case GREATER -> cmp > 0;
                case EQUAL -> cmp == 0;
            };
        }
    }

    /** Die Schlüsselkennzahlen und woraus sie sich ziehen. */
    public enum Key {

        /** Fehleranteil */
        ERROR_RATE("fehlerquote", false,
                (f, g) -> results(f) == null ? null : Double.valueOf(results(f).errorRate())),

        /** Läufe je Stunde */
        THROUGHPUT("durchsatz_je_stunde", false, (f, g) -> results(f) == null ? null
                : Double.valueOf(results(f).throughputPerHour())), STEADY_THROUGHPUT("durchsatz_eingeschwungen_je_stunde", false,
                        (f, g) -> results(f) == null ? null : results(f).steadyThroughputPerHour()),

        /** Konvertierte Läufe */
        CONVERTED("konvertiert", false, (f, g) -> results(f) == null ? null : Double.valueOf(results(f).converted())),

        /** Gescheiterte Läufe */
        FAILED("fehler", false, (f, g) -> results(f) == null ? null : Double.valueOf(results(f).failed())),

        /** Anzahl der Zeitüberschreitungen */
        TIMEOUTS("zeitueberschreitungen", false,
                (f, g) -> results(f) == null ? null : Double.valueOf(results(f).timeouts())),

        /**
         * The latency keys read only successful runs. They are null when there are none, so they
         * never report 0 ms.
         */
        P50("p50_ms", false, (f, g) -> successful(f) == null ? null : Double.valueOf(successful(f).p50Millis())),

        P95("p95_ms", false, (f, g) -> successful(f) == null ? null : Double.valueOf(successful(f).p95Millis())),

        P99("p99_ms", false, (f, g) -> successful(f) == null ? null : Double.valueOf(successful(f).p99Millis())),

        MAX("max_ms", false, (f, g) -> successful(f) == null ? null : Double.valueOf(successful(f).maxMillis())),

        /** Anteil der gültigen Dateien, als Bruch zwischen 0 und 1 */
        VALID_SHARE("gueltig_anteil", true,
                (f, g) -> total(f) == null ? null : share(total(f).valid(), total(f).files())),

        /** Anteil der Dateien, die mindestens das Soll erreichen, als Bruch zwischen 0 und 1 */
        AT_LEAST_TARGET_SHARE("mindestens_soll_anteil", true, (f, g) -> total(f) == null || total(f).atLeastTarget() == null
                ? null
                : share(total(f).atLeastTarget().longValue(), total(f).files())),

        /** Der Gültigkeitsanteil der einen Gruppe, die hinter dem Punkt steht. */
        VALID_SHARE_OF_GROUP("gueltig_anteil.<gruppe>", true, Key::groupShare);

        private final String code;

        private final boolean afterEvaluation;

        /**
         * Receives non-null figures because read() checks that first. Only VALID_SHARE_OF_GROUP
         * uses the group argument.
         */
        private final BiFunction<KeyFigures, String, Double> reader;

        Key(String code, boolean afterEvaluation, BiFunction<KeyFigures, String, Double> reader) {
            this.code = code;
            this.afterEvaluation = afterEvaluation;
            this.reader = reader;
        }

        /** Der Name, den der Erwartungstext benutzt. */
        public String code() {
            return code;
        }

        /** {@code true}, wenn die Kennzahl erst die Konformität braucht. Vor ihr gibt es sie nicht. */
        public boolean afterEvaluation() {
            return afterEvaluation;
        }

        /**
         * Der Messwert zu diesen Kennzahlen, oder {@code null}, wenn es keinen gibt. Kein Durchsatz ohne Läufe, keine
         * Quote ohne Dateien. In beiden Fällen gäbe es sonst eine Zahl, die es nicht gibt.
         *
         * @param group die Gruppe, um die es geht; nur {@link #VALID_SHARE_OF_GROUP} braucht sie
         */
        public Double read(KeyFigures figures, String group) {
            // Missing figures give null, which evaluate() counts as not met.
            return figures == null ? null : reader.apply(figures, group);
        }

        private static KeyFigures.Results results(KeyFigures f) {
            return f.results();
        }

        private static KeyFigures.DurationStats successful(KeyFigures f) {
            if (f.results() == null || f.results().durations() == null) {
                return null;
            }
            KeyFigures.DurationStats stats = f.results().durations().successful();
            // An empty sample yields null, so p95_ms<=100 cannot pass on a count of zero.
            return stats == null || stats.count() == 0 ? null : stats;
        }

        private static KeyFigures.Counts total(KeyFigures f) {
            return f.conformance() == null ? null : f.conformance().total();
        }

        private static Double groupShare(KeyFigures f, String group) {
            if (f.conformance() == null || f.conformance().groups() == null) {
                return null;
            }
            // The first group with that exact name wins. A group absent from the figures gives
            // null, not 0.
            return f.conformance().groups().stream().filter(g -> g.group().equals(group)).findFirst()
                    .map(g -> share(g.valid(), g.files())).orElse(null);
        }

        private static Double share(long part, long whole) {
            // For example, 3 valid of 4 files gives 0.75. Zero files gives null rather than NaN.
            return whole == 0 ? null : (double) part / whole;
        }
    }

    /** Die Kennzahl, so wie sie in der Erwartung steht: bei einer Gruppe samt der Gruppe. */
    public String keyText() {
        // Group expectations rebuild the text as "gueltig_anteil.<group>", never the placeholder
        // code of VALID_SHARE_OF_GROUP.
        return group == null ? key.code() : Key.VALID_SHARE.code() + "." + group;
    }

    /**
     * Aus einem Erwartungstext. {@code afterEvaluation} sagt, ob die Ausführung schon eine Konformität hat.
     *
     * @throws IllegalArgumentException bei falscher Form, unbekannter oder verfrühter Kennzahl
     */
    public static Expectation parse(String text, boolean afterEvaluation) {
        // Null is handled like an empty text and fails FORM with the form message.
        String given = text == null ? "" : text.strip();
        var form = FORM.matcher(given);
        if (!form.matches()) {
            throw new IllegalArgumentException(Texts.get("erwartung.form", given));
        }
        String keyText = form.group(1);
        String number = form.group(3);
        // The key is checked before the number, so an unknown or premature key is reported even
        // when the number is malformed too.
        Key key = key(keyText, afterEvaluation);
        // Same split as in key(), which has already rejected unknown group names.
        String group = keyText.startsWith(Key.VALID_SHARE.code() + ".")
                ? keyText.substring(Key.VALID_SHARE.code().length() + 1)
                : null;

        if (DECIMAL_COMMA.matcher(number).matches()) {
            throw new IllegalArgumentException(Texts.get("erwartung.dezimalpunkt", given, number.replace(',', '.')));
        }
        if (!NUMBER.matcher(number).matches()) {
            throw new IllegalArgumentException(Texts.get("erwartung.zahl", given, number));
        }

        Operator operator = Operator.of(form.group(2));
        // The expression is normalized to single spaces, e.g. " p95_ms<= 250 " becomes "p95_ms <=
        // 250". The number keeps its given text, so "0.010" stays "0.010".
        return new Expectation(keyText + " " + operator.symbol() + " " + number, key, group, operator,
                new java.math.BigDecimal(number));
    }

    private static Key key(String keyText, boolean afterEvaluation) {
        Key key = null;
        String groupPrefix = Key.VALID_SHARE.code() + ".";
        if (keyText.startsWith(groupPrefix)) {
            String group = keyText.substring(groupPrefix.length());
            if (!afterEvaluation) {
                // Before evaluation, any group key is rejected before its group name is checked.
                throw new IllegalArgumentException(Texts.get("erwartung.nach.auswertung", keyText));
            }
            if (!groupCodes().contains(group)) {
                throw new IllegalArgumentException(
                        Texts.get("erwartung.gruppe.unbekannt", group, String.join(", ", groupCodes())));
            }
            key = Key.VALID_SHARE_OF_GROUP;
        } else {
            // VALID_SHARE_OF_GROUP is skipped because its code is only a placeholder for the
            // message. The codes shown are distinct, so at most one key matches.
            for (Key candidate : Key.values()) {
                if (candidate != Key.VALID_SHARE_OF_GROUP && candidate.code().equals(keyText)) {
                    key = candidate;
                }
            }
        }
        if (key == null) {
            throw new IllegalArgumentException(
                    Texts.get("erwartung.unbekannt", keyText, String.join(", ", allowedKeys(afterEvaluation))));
        }
        // Conformance keys named directly, like gueltig_anteil, are rejected until evaluation has
        // run.
        if (key.afterEvaluation() && !afterEvaluation) {
            throw new IllegalArgumentException(Texts.get("erwartung.nach.auswertung", keyText));
        }
        return key;
    }

    /** Die Kennzahlen, die der Gebrauch erlaubt – für die Fehlermeldung. */
    static List<String> allowedKeys(boolean afterEvaluation) {
        var keys = new ArrayList<String>();
        for (Key key : Key.values()) {
            // After evaluation, the list also shows the placeholder "gueltig_anteil.<gruppe>" as a
            // hint.
            if (afterEvaluation || !key.afterEvaluation()) {
                keys.add(key.code());
            }
        }
        return keys;
    }

    /** Die Gruppen, die die Erwartung nennen darf. */
    private static List<String> groupCodes() {
        return Arrays.stream(FormatGroup.values()).map(FormatGroup::code).toList();
    }

    /**
     * Nicht erfüllt, wenn der Messwert fehlt oder keine endliche Zahl ist.
     */
    ExpectationResult evaluate(KeyFigures figures) {
        Double actual = key.read(figures, group);
        // BigDecimal.valueOf throws on NaN and infinity, so those are filtered out first and count
        // as not met.
        boolean met = actual != null && !actual.isNaN() && !actual.isInfinite()
                && operator.holds(BigDecimal.valueOf(actual.doubleValue()), threshold);
        return new ExpectationResult(expression, keyText(), actual, met);
    }
}
