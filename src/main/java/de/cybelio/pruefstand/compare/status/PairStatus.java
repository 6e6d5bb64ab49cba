package de.cybelio.pruefstand.compare.status;

/** Paarbezogener Status. */
public enum PairStatus {
  /**
   * Declaration order carries no severity, because file status ranks via FileStatus instead.
   */
  INCOMPLETE("unvollstaendig"),
  IDENTICAL("identisch"),
  NOT_EVALUABLE("nicht_auswertbar"),
  EQUIVALENT("gleichwertig"),
  DEVIATING("abweichend");

  private final String id;

  PairStatus(String id) {
    this.id = id;
  }

  /** Kennung des Status, z. B. "unvollstaendig". */
  public String id() {
    return id;
  }
}
