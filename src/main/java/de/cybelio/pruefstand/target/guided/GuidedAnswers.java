package de.cybelio.pruefstand.target.guided;

/** Die in der geführten Einrichtung gesammelten Antworten. Alle Werte sind Rohangaben. */
public record GuidedAnswers(
    GuidedAnswers.Service service, GuidedAnswers.Auth auth, GuidedAnswers.Transfer transfer) {

  /** {@code kind}: {@code doconform} | {@code gespeichert} | {@code anderer}. */
  public record Service(String kind, String address, String savedName) {}

  /** Angaben zur Anmeldung; je nach {@code kind} werden nur passende Felder ausgewertet. */
  public record Auth(
      String kind,
      String envName,
      String headerName,
      String user,
      String tokenUrl,
      String clientId,
      String clientSecretEnv) {}

  /** {@code kind}: {@code upload} | {@code json_base64} | {@code body} | {@code soap}. */
  public record Transfer(String kind, String field) {}
}
