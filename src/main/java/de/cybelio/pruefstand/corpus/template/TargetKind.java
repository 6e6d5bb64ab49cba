package de.cybelio.pruefstand.corpus.template;

/**
 * Zieltyp eines Korpus; legt die Dateinamen der zugehörigen Lauf- und Zielbeschreibungs-Vorlage
 * fest.
 */
public enum TargetKind {
  /**
   * Each constant names its run template first and its target template second. Both files must
   * exist in the template folder, or reading fails when it is called.
   */
  DOCONFORM("testkorpus-doconform.lauf.yaml", "doconform-testkorpus.ziel.yaml"),
  REST("testkorpus-rest.lauf.yaml", "rest-testkorpus.ziel.yaml");

  private final String runFileName;
  private final String targetFileName;

  TargetKind(String runFileName, String targetFileName) {
    this.runFileName = runFileName;
    this.targetFileName = targetFileName;
  }

  /** Dateiname der Korpuslauf-Vorlage. */
  public String runFileName() {
    return runFileName;
  }

  /** Dateiname der Zielbeschreibungs-Vorlage. */
  public String targetFileName() {
    return targetFileName;
  }
}
