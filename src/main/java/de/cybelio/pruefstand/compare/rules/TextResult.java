/*
 * Holds the shares, totals, example lists and optional difference from one text comparison.
 */
package de.cybelio.pruefstand.compare.rules;

import java.util.List;
import java.util.Optional;

/** Ergebnis des Vergleichs der extrahierten Texte. */
public record TextResult(
    double missingPercent,
    double newPercent,
    int referenceWords,
    int comparisonWords,
    long missingCount,
    long newCount,
    List<String> missingSamples,
    List<String> newSamples,
    Optional<Difference> difference) {

  public TextResult {
    // Stores unmodifiable copies. A null list or null element throws NullPointerException.
    missingSamples = List.copyOf(missingSamples);
    newSamples = List.copyOf(newSamples);
  }
}
