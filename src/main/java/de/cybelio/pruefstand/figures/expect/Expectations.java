package de.cybelio.pruefstand.figures.expect;

import de.cybelio.pruefstand.workspace.format.KeyFigures;

import java.util.List;

/**
 * Einstieg in die Erwartungsprüfung: den Aufruftext lesen und gegen die Kennzahlen einer Ausführung abgleichen.
 */
public final class Expectations {

    private Expectations() {
    }

    /**
     * Liest all die Erwartungen, die auf dem Aufruf stehen.
     *
     * @throws IllegalArgumentException schon beim Parsen, nicht erst am Ende
     */
    public static List<Expectation> parseAll(List<String> texts, boolean afterEvaluation) {
        // Stops at the first bad text. Results keep the order given on the command line.
        return texts.stream().map(text -> Expectation.parse(text, afterEvaluation)).toList();
    }

    public static List<ExpectationResult> evaluate(List<Expectation> expectations, KeyFigures figures) {
        // One result per expectation, in the same order. Missing figures give unmet results rather
        // than an error.
        return expectations.stream().map(e -> e.evaluate(figures)).toList();
    }
}
