package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Auftragsdatei eines Dauerlaufs.
 *
 * @param format Formatversion
 * @param label Bezeichnung
 * @param target Ziel
 * @param targetFile Zieldatei
 * @param sources Quellen der Eingabedateien
 * @param workers Zahl der Worker, Vorgabe 8
 * @param iterations Zahl der Durchläufe, Vorgabe 10
 * @param duration Dauer, Vorgabe 0
 * @param targetRate Zielrate, Vorgabe 0
 * @param pause Pause, Vorgabe 0
 * @param filesPerJob wie viele Dateien in einem Auftrag stecken, Vorgabe 1
 * @param storeResults ob die Ergebnisse gespeichert werden, Vorgabe {@code true}
 * @param conditions frei definierte Bedingungen
 * @param order Reihenfolge
 * @param seed Zufallskeim
 * @param planLength Länge des Plans
 * @param orderFile Pfad der Reihenfolge-Datei
 * @param fieldsPerFile Auswertung der Felder je Datei
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record RunSpec(
    @JsonProperty("format") Integer format,
    @JsonProperty("bezeichnung") String label,
    @JsonProperty("ziel") TargetSpec target,
    @JsonProperty("ziel_datei") String targetFile,
    @JsonProperty("quellen") List<SourceSpec> sources,
    @JsonProperty("worker") Integer workers,
    @JsonProperty("durchlaeufe") Integer iterations,
    @JsonProperty("dauer") Integer duration,
    @JsonProperty("zielrate") Integer targetRate,
    @JsonProperty("pause") Integer pause,
    @JsonProperty("dateien_je_auftrag") Integer filesPerJob,
    @JsonProperty("ergebnisse_speichern") Boolean storeResults,
    @JsonProperty("bedingungen") Map<String, String> conditions,
    @JsonProperty("reihenfolge") String order,
    @JsonProperty("seed") Long seed,
    @JsonProperty("planlaenge") Integer planLength,
    @JsonProperty("reihenfolge_datei") String orderFile,
    @JsonProperty("felder_je_datei") FieldsPerFileSpec fieldsPerFile) {

  /** Konstruktor ohne Reihenfolge-Angaben und {@link #fieldsPerFile}. */
  public RunSpec(
      Integer format,
      String label,
      TargetSpec target,
      String targetFile,
      List<SourceSpec> sources,
      Integer workers,
      Integer iterations,
      Integer duration,
      Integer targetRate,
      Integer pause,
      Integer filesPerJob,
      Boolean storeResults,
      Map<String, String> conditions) {
    // Ordering values and fieldsPerFile start as null and, with NON_NULL, are not written to the
    // YAML.
    this(
        format, label, target, targetFile, sources, workers, iterations, duration, targetRate, pause,
        filesPerJob, storeResults, conditions, null, null, null, null, null);
  }

  /** Setzt das Format. */
  public RunSpec withFormat(int neu) {
    // The int is boxed, so after this call format is never null and is always written.
    return new RunSpec(
        neu, label, target, targetFile, sources, workers, iterations, duration, targetRate, pause,
        filesPerJob, storeResults, conditions, order, seed, planLength,
        orderFile, fieldsPerFile);
  }

  /** Setzt Reihenfolge, Seed, Planlänge und Reihenfolge-Datei. */
  public RunSpec withOrder(
      String neu, Long seedWert, Integer planlaengeWert, String dateiWert) {
    // All four ordering values are replaced together. Passing null for one clears it, and it is
    // then left out of the written YAML.
    return new RunSpec(
        format, label, target, targetFile, sources, workers, iterations, duration, targetRate, pause,
        filesPerJob, storeResults, conditions, neu, seedWert, planlaengeWert,
        dateiWert, fieldsPerFile);
  }

  /** Setzt das Ziel und die Zieldatei. */
  public RunSpec withTarget(TargetSpec target, String targetFile) {
    // The parameters shadow the components of the same name, so target and targetFile here are the
    // new values. Renaming only one parameter would silently carry the old component over instead.
    return new RunSpec(
        format, label, target, targetFile, sources, workers, iterations, duration, targetRate, pause,
        filesPerJob, storeResults, conditions, order, seed, planLength, orderFile,
        fieldsPerFile);
  }

  /** Setzt die Bezeichnung. */
  public RunSpec withLabel(String neu) {
    return new RunSpec(
        format, neu, target, targetFile, sources, workers, iterations, duration, targetRate, pause,
        filesPerJob, storeResults, conditions, order, seed, planLength, orderFile,
        fieldsPerFile);
  }

  /** Setzt die Quellen. */
  public RunSpec withSources(List<SourceSpec> neu) {
    return new RunSpec(
        format, label, target, targetFile, neu, workers, iterations, duration, targetRate, pause,
        filesPerJob, storeResults, conditions, order, seed, planLength, orderFile,
        fieldsPerFile);
  }

  /** Setzt die Auswertung der Felder je Datei. */
  public RunSpec withFieldsPerFile(FieldsPerFileSpec neu) {
    return new RunSpec(
        format, label, target, targetFile, sources, workers, iterations, duration, targetRate, pause,
        filesPerJob, storeResults, conditions, order, seed, planLength, orderFile,
        neu);
  }

  /** Worker nach der Vorgabe ergänzt. */
  public int workersOrDefault() {
    // Defaults apply only when the value is absent; an explicit 0 or negative count is returned
    // unchanged. The boxed fields are what let absent be told apart from 0. Here the defaults are
    // 8 workers, 10 iterations, duration, rate and pause 0, and 1 file per job.
    return workers != null ? workers : 8;
  }

  /** Durchläufe nach der Vorgabe ergänzt. */
  public int iterationsOrDefault() {
    return iterations != null ? iterations : 10;
  }

  /** Dauer nach der Vorgabe ergänzt. */
  public int durationOrDefault() {
    return duration != null ? duration : 0;
  }

  /** Die Zielrate nach der Vorgabe ergänzt. */
  public int targetRateOrDefault() {
    return targetRate != null ? targetRate : 0;
  }

  /** Die Pause nach der Vorgabe ergänzt. */
  public int pauseOrDefault() {
    return pause != null ? pause : 0;
  }

  /** Dateien je Auftrag nach der Vorgabe ergänzt. */
  public int filesPerJobOrDefault() {
    return filesPerJob != null ? filesPerJob : 1;
  }

  /** Ergebnisse speichern nach der Vorgabe ergänzt. */
  public boolean storeResultsOrDefault() {
    // Absent counts as true; only an explicit false turns storing off.
    return storeResults == null || storeResults;
  }

  /** Die Bedingungen, oder eine leere Map, wenn nicht gepflegt. */
  public Map<String, String> conditionsOrEmpty() {
    // Map.of() is immutable, so callers cannot add to the empty fallback. A configured map is
    // returned as the record holds it.
    return conditions != null ? conditions : Map.of();
  }

  /** Die Quellen, oder eine leere Liste, wenn nicht gepflegt. */
  public List<SourceSpec> sourcesOrEmpty() {
    // Likewise, the List.of() fallback cannot be modified.
    return sources != null ? sources : List.of();
  }
}
