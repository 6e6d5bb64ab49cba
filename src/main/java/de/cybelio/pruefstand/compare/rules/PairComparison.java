/*
 * Holds the rule result for one pair: an outcome, the differences in rule order and an optional
 * text result. The factory methods set the outcome.
 */
package de.cybelio.pruefstand.compare.rules;

import java.util.List;

/** Ergebnis des Regelbaums für ein Paar. */
public record PairComparison(
    Outcome outcome, List<Difference> differences, TextResult text) {

  public enum Outcome {
    IDENTICAL,
    NOT_EVALUABLE,
    COMPARED
  }

  public PairComparison {
    // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not affect
    // this record; it throws on a null list or a null element.
    differences = List.copyOf(differences);
  }

  public static PairComparison identical() {
    return new PairComparison(Outcome.IDENTICAL, List.of(), null);
  }

  public static PairComparison notEvaluable(List<Difference> reasons, TextResult text) {
    return new PairComparison(Outcome.NOT_EVALUABLE, reasons, text);
  }

  public static PairComparison compared(List<Difference> differences, TextResult text) {
    return new PairComparison(Outcome.COMPARED, differences, text);
  }
}
