/*
 * Parses textual expectations on key figures and evaluates them against a KeyFigures value. The
 * tests check that only a measured value can meet an expectation and that malformed, unknown or
 * premature expectations are rejected with a readable message.
 */
package de.cybelio.pruefstand.figures.expect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cybelio.pruefstand.workspace.format.KeyFigures;
import java.util.List;
import org.junit.jupiter.api.Test;

class ExpectationsTest {

    /**
     * Returns the message of the IllegalArgumentException that parse must throw; the test fails if
     * the text parses instead.
     */
    private static String rejected(String text, boolean afterEvaluation) {
        return assertThrows(IllegalArgumentException.class, () -> Expectation.parse(text, afterEvaluation))
                .getMessage();
    }

    @Test
    void expectationsAreMetOnlyByAMeasuredValue() {
        var results = new KeyFigures.Results(10, 9, 1, 0, 0, 0, 0.1, 60, 540, null, null,
                new KeyFigures.Durations(new KeyFigures.DurationStats(9, 100, 250, 300, 400), null), null, null);
        var figures = new KeyFigures(1, null, null, null, null, null, results, null);
        // Spaces are normalised, so " p95_ms<= 250 " becomes "p95_ms <= 250", and a measured 250
        // meets it because the bound is inclusive.
        var expected = Expectations.parseAll(
                List.of(" p95_ms<= 250 ", "fehlerquote<0.1", "durchsatz_eingeschwungen_je_stunde>=1"), false);
        var outcome = Expectations.evaluate(expected, figures);
        assertEquals(new ExpectationResult("p95_ms <= 250", "p95_ms", 250.0, true), outcome.get(0));
        assertEquals(false, outcome.get(1).met());
        // The throughput figure has no value in these results, so the expectation is not met and
        // its value stays null.
        assertEquals(new ExpectationResult("durchsatz_eingeschwungen_je_stunde >= 1",
                "durchsatz_eingeschwungen_je_stunde", null, false), outcome.get(2));
    }

    @Test
    void malformedUnknownAndPrematureExpectationsAreRejected() {
        assertEquals("In der Erwartung fehlerquote<=0,01 steht ein Komma; gemeint ist wohl 0.01.",
                rejected("fehlerquote<=0,01", false));
        assertEquals("Die Kennzahl gueltig_anteil gibt es erst nach der Auswertung.",
                rejected("gueltig_anteil>=0.9", false));
        assertEquals("Unbekannte Formatgruppe xyz; bekannt sind email_web, office, bilder, pdf, text, sonstige.",
                rejected("gueltig_anteil.xyz>=1", true));
        // After evaluation, a known group after the dot is accepted and returned by group().
        assertEquals("pdf", Expectation.parse("gueltig_anteil.pdf>=0.9", true).group());
        // An unknown name rejected before evaluation doesn't point to the figures that exist only
        // afterwards.
        assertEquals(false, rejected("tempo>1", false).contains("gueltig_anteil"));
    }
}
