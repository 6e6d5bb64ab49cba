/*
 * Mirrors PairStatus at file level, but declares its constants from mildest to most severe.
 * StatusRules.fileStatus relies on this declaration order when it compares statuses.
 */
package de.cybelio.pruefstand.compare.status;

/** Dateibezogener Gesamtstatus. */
public enum FileStatus {
  /**
   * Reordering these constants changes which status wins in fileStatus.
   */
  IDENTICAL("identisch"),
  EQUIVALENT("gleichwertig"),
  INCOMPLETE("unvollstaendig"),
  DEVIATING("abweichend"),
  NOT_EVALUABLE("nicht_auswertbar");

  private final String id;

  FileStatus(String id) {
    this.id = id;
  }

  /** Kennung des Status, z. B. "unvollstaendig". */
  public String id() {
    return id;
  }

  static FileStatus of(PairStatus status) {
    // The switch has no default, so a new PairStatus constant fails compilation until it is mapped
    // here.
    return switch (status) {
      case IDENTICAL -> IDENTICAL;
      case EQUIVALENT -> EQUIVALENT;
      case INCOMPLETE -> INCOMPLETE;
      case DEVIATING -> DEVIATING;
      case NOT_EVALUABLE -> NOT_EVALUABLE;
    };
  }
}
