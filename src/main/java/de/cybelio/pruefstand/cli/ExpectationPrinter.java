package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.figures.expect.ExpectationResult;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import tools.jackson.databind.JsonNode;

/**
 * The verdict of the {@code --erwarte} expectations in the CLI shapes: one human line
 * per expectation, and the {@code erwartungen} member of the JSON summary. An
 * unmeasured actual value reads "not measured", never a zero.
 */
final class ExpectationPrinter {

    private static final int DECIMALS = 6;

    private ExpectationPrinter() {}

    /** One line per result: met or not met, expression, actual. */
    static List<String> lines(List<ExpectationResult> results) {
        return results.stream()
                .map(r -> Texts.get(r.met() ? "erwartung.erfuellt" : "erwartung.verfehlt", r.expression(), number(r.actual())))
                .toList();
    }

    static JsonNode json(List<ExpectationResult> results) {
        return Mappers.json().valueToTree(results);
    }

    /** Six decimals at most, no grouping, without trailing zeros; missing values read "not measured". */
    static String number(Double value) {
        // NaN and infinity are also shown as not measured; BigDecimal.valueOf would throw on them.
        if (value == null || value.isNaN() || value.isInfinite()) {
            return Texts.get("erwartung.nicht.gemessen");
        }
        // 0.1234565 becomes "0.123457". toPlainString keeps 100.0 as "100" instead of "1E+2". A
        // dot is used here, not the German comma.
        return BigDecimal.valueOf(value).setScale(DECIMALS, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
