/*
 * Derives a pair's status from the states of its two sources and the comparison outcome. A file's
 * status is the most severe of its pair statuses in FileStatus order.
 */
package de.cybelio.pruefstand.compare.status;

import de.cybelio.pruefstand.compare.input.SourceEntry;
import de.cybelio.pruefstand.compare.rules.PairComparison;

import java.util.Collection;

/** Ableiten des Status. */
public final class StatusRules {

  private StatusRules() {
  }

  /**
   * Status des Paars aus den beiden Quellen und ihrem Vergleich. Nicht auswertbar geht vor
   * unvollständig.
   */
  public static PairStatus pairStatus(SourceEntry reference, SourceEntry comparison,
      PairComparison pair) {
    // Ambiguity is checked first, so it outranks a missing or failed source.
    if (isState(reference, SourceEntry.State.AMBIGUOUS)
        || isState(comparison, SourceEntry.State.AMBIGUOUS)) {
      return PairStatus.NOT_EVALUABLE;
    }
    // pair is only dereferenced after this check, once both sources are present and neither has
    // failed.
    if (reference == null || comparison == null
        || reference.state() == SourceEntry.State.FAILED
        || comparison.state() == SourceEntry.State.FAILED) {
      return PairStatus.INCOMPLETE;
    }
    return switch (pair.outcome()) {
      case IDENTICAL -> PairStatus.IDENTICAL;
      case NOT_EVALUABLE -> PairStatus.NOT_EVALUABLE;
      case COMPARED -> pair.differences().isEmpty()
          ? PairStatus.EQUIVALENT
          : PairStatus.DEVIATING;
    };
  }

  /** Gesamtstatus der Datei: der schwerste Paarstatus. */
  public static FileStatus fileStatus(Collection<PairStatus> pairs) {
    // An empty collection yields IDENTICAL.
    FileStatus worst = FileStatus.IDENTICAL;
    for (PairStatus pair : pairs) {
      FileStatus candidate = FileStatus.of(pair);
      // The comparison uses FileStatus order, so [INCOMPLETE, DEVIATING, EQUIVALENT] yields
      // DEVIATING.
      if (candidate.compareTo(worst) > 0) {
        worst = candidate;
      }
    }
    return worst;
  }

  /**
   * A null entry never matches a state.
   */
  private static boolean isState(SourceEntry entry, SourceEntry.State state) {
    return entry != null && entry.state() == state;
  }
}
