package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.workspace.HostInfo;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Ergebnis eines Dauerlaufs: Kopfangaben, Rechner-Angaben, Parameter, Dateien,
 * Zählerstand, Statistik, Token-Abrufe und Service-Versionen.
 *
 * @param format Formatversion
 * @param id Lauf-ID
 * @param label Bezeichnung
 * @param state Zustand des Laufs
 * @param start Beginn
 * @param end Ende
 * @param version verwendete Version
 * @param host Merkmale des Rechners, auf dem der Lauf entstand
 * @param target Ziel
 * @param parameters die verwendeten Parameter
 * @param files die Eingabedateien
 * @param counters Zählerstand des Laufs
 * @param statistics Antwortzeiten-Auswertung
 * @param tokenFetches Token-Abrufe
 * @param serviceVersions Versionen des Ziels
 * @param fieldsPerFile Auswertung der Felder je Datei
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record RunReport(
    @JsonProperty("format") int format,
    @JsonProperty("id") String id,
    @JsonProperty("bezeichnung") String label,
    @JsonProperty("zustand") String state,
    @JsonProperty("beginn")
        @JsonFormat(pattern = RunReport.TIME_PATTERN) OffsetDateTime start,
    @JsonProperty("ende")
        @JsonFormat(pattern = RunReport.TIME_PATTERN) OffsetDateTime end,
    @JsonProperty("version") String version,
    @JsonProperty("rechner") HostInfo host,
    @JsonProperty("ziel") TargetSpec target,
    @JsonProperty("parameter") Parameters parameters,
    @JsonProperty("dateien") List<FileEntry> files,
    @JsonProperty("zaehler") Counters counters,
    @JsonProperty("statistik") Statistics statistics,
    @JsonProperty("token_abrufe") TokenFetches tokenFetches,
    @JsonProperty("ziel_versionen") List<String> serviceVersions,
    @JsonProperty("felder_je_datei") FieldsPerFile fieldsPerFile) {

  /**
   * Annotation attributes need a compile-time constant, so the pattern is kept here. Timestamps
   * are written with exactly three fraction digits, so anything finer than a millisecond is
   * dropped. XXX writes Z for a zero offset and a colon-separated hour and minute otherwise. The
   * same pattern applies when reading, so timestamps in any other form fail to parse.
   */
  public static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

  /** Konstruktor ohne {@link #fieldsPerFile()}. */
  public RunReport(
      int format,
      String id,
      String label,
      String state,
      OffsetDateTime start,
      OffsetDateTime end,
      String version,
      HostInfo host,
      TargetSpec target,
      Parameters parameters,
      List<FileEntry> files,
      Counters counters,
      Statistics statistics,
      TokenFetches tokenFetches,
      List<String> serviceVersions) {
    // This passes null for fieldsPerFile, so with NON_NULL the key felder_je_datei is left out of
    // the written JSON. format is a primitive int and is always written, even as 0.
    this(
        format,
        id,
        label,
        state,
        start,
        end,
        version,
        host,
        target,
        parameters,
        files,
        counters,
        statistics,
        tokenFetches,
        serviceVersions,
        null);
  }

  /** Kopie mit anderem {@link #fieldsPerFile()}. */
  public RunReport withFieldsPerFile(FieldsPerFile neu) {
    // Only fieldsPerFile changes. All other components, including the files and serviceVersions
    // lists, are passed on as the same references, so the copy and the original share them.
    return new RunReport(
        format,
        id,
        label,
        state,
        start,
        end,
        version,
        host,
        target,
        parameters,
        files,
        counters,
        statistics,
        tokenFetches,
        serviceVersions,
        neu);
  }

  /**
   * Parameter des Laufs.
   *
   * @param workers Zahl der Worker
   * @param iterations Zahl der Durchläufe
   * @param duration Dauer
   * @param targetRate Zielrate
   * @param pause Pause
   * @param filesPerJob wie viele Dateien in einem Auftrag stecken
   * @param storeResults ob die Ergebnisse gespeichert werden
   * @param order Reihenfolge
   * @param seed Zufallskeim
   * @param planLength Länge des Plans
   * @param orderFile Pfad der Reihenfolge-Datei
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Parameters(
      @JsonProperty("worker") int workers,
      @JsonProperty("durchlaeufe") int iterations,
      @JsonProperty("dauer") int duration,
      @JsonProperty("zielrate") int targetRate,
      @JsonProperty("pause") int pause,
      @JsonProperty("dateien_je_auftrag") int filesPerJob,
      @JsonProperty("ergebnisse_speichern") boolean storeResults,
      @JsonProperty("reihenfolge") String order,
      @JsonProperty("seed") Long seed,
      @JsonProperty("planlaenge") Integer planLength,
      @JsonProperty("reihenfolge_datei") String orderFile) {

    /** Konstruktor ohne Reihenfolge-Angaben. */
    public Parameters(
        int workers,
        int iterations,
        int duration,
        int targetRate,
        int pause,
        int filesPerJob,
        boolean storeResults) {
      // The four ordering values become null and are left out of the JSON. The primitive fields
      // here always appear in the output, even when 0 or false, because NON_NULL only drops nulls.
      // The same holds for every field of Counters, Stats, Slice and TokenFetches, so all their
      // keys are always present.
      this(workers, iterations, duration, targetRate, pause, filesPerJob, storeResults, null, null, null, null);
    }
  }

  /**
   * Eingabedatei des Laufs, mit Pfad und Größe.
   *
   * @param path Pfad
   * @param size Größe
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record FileEntry(
      @JsonProperty("pfad") String path, @JsonProperty("groesse") long size) {}

  /**
   * Zähler des Laufs.
   *
   * @param jobsTotal Aufträge insgesamt
   * @param jobsDone erledigte Aufträge
   * @param attempts Versuche
   * @param openCalls offene Aufrufe
   * @param converted erfolgreich konvertiert
   * @param failed Fehler
   * @param timeouts Zeitüberschreitungen
   * @param aborted abgebrochen
   * @param retries Wiederholungen
   * @param runtimeSeconds Laufzeit in Sekunden
   * @param throughputPerHour Durchsatz je Stunde
   * @param throughput60sPerHour Durchsatz je Stunde über 60 Sekunden
   * @param targetRateSet gewollte Zielrate
   * @param targetRateActual erreichte Zielrate
   * @param meanDurationSeconds mittlere Dauer in Sekunden
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Counters(
      @JsonProperty("auftraege_gesamt") long jobsTotal,
      @JsonProperty("auftraege_erledigt") long jobsDone,
      @JsonProperty("versuche") long attempts,
      @JsonProperty("offene_aufrufe") long openCalls,
      @JsonProperty("konvertiert") long converted,
      @JsonProperty("fehler") long failed,
      @JsonProperty("zeitueberschreitungen") long timeouts,
      @JsonProperty("abgebrochen") long aborted,
      @JsonProperty("wiederholungen") long retries,
      @JsonProperty("laufzeit_s") double runtimeSeconds,
      @JsonProperty("durchsatz_je_stunde") double throughputPerHour,
      @JsonProperty("durchsatz_60s_je_stunde") double throughput60sPerHour,
      @JsonProperty("zielrate_soll") double targetRateSet,
      @JsonProperty("zielrate_ist") double targetRateActual,
      @JsonProperty("mittlere_dauer_s") double meanDurationSeconds) {}

  /**
   * Statistik über Antwortzeiten.
   *
   * @param count Messungen
   * @param min geringste Dauer
   * @param p50 mediane Dauer
   * @param p95 Dauer, die 95 % der Messungen nicht übersteigen
   * @param p99 Dauer, die 99 % der Messungen nicht übersteigen
   * @param max längste Dauer
   * @param mean arithmetisches Mittel der Dauer
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Stats(
      @JsonProperty("anzahl") long count,
      @JsonProperty("min") double min,
      @JsonProperty("p50") double p50,
      @JsonProperty("p95") double p95,
      @JsonProperty("p99") double p99,
      @JsonProperty("max") double max,
      @JsonProperty("mittel") double mean) {}

  /**
   * Antwortzeiten zu einem Abschnitt des Laufs.
   *
   * @param startSeconds Beginn des Abschnitts in Sekunden
   * @param p50 mediane Dauer
   * @param p95 Dauer, die 95 % der Messungen nicht übersteigen
   * @param p99 Dauer, die 99 % der Messungen nicht übersteigen
   * @param throughputPerHour Durchsatz je Stunde in diesem Abschnitt
   * @param openCalls offene Aufrufe
   * @param failed Fehler in diesem Abschnitt
   * @param timeouts Zeitüberschreitungen in diesem Abschnitt
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Slice(
      @JsonProperty("beginn_s") double startSeconds,
      @JsonProperty("p50") double p50,
      @JsonProperty("p95") double p95,
      @JsonProperty("p99") double p99,
      @JsonProperty("durchsatz_je_stunde") double throughputPerHour,
      @JsonProperty("offene_aufrufe") long openCalls,
      @JsonProperty("fehler") long failed,
      @JsonProperty("zeitueberschreitungen") long timeouts) {}

  /**
   * Antwortzeiten-Auswertung des Laufs: über die erfolgreichen und über alle Aufrufe,
   * dazu eine Zeitreihe.
   *
   * @param successful Statistik der erfolgreichen Aufrufe
   * @param all Statistik aller Aufrufe
   * @param intervalSeconds Länge der Zeitreihen-Abschnitte in Sekunden
   * @param series Zeitreihe, ein Eintrag je Abschnitt
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record Statistics(
      @JsonProperty("erfolgreich") Stats successful,
      @JsonProperty("alle") Stats all,
      @JsonProperty("intervall_s") int intervalSeconds,
      @JsonProperty("zeitreihe") List<Slice> series) {}

  /**
   * Token-Abrufe des Laufs.
   *
   * @param count Zahl der Abrufe
   * @param durationSeconds gesamte Abruf-Dauer in Sekunden
   * @param failed fehlgeschlagene Abrufe
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record TokenFetches(
      @JsonProperty("anzahl") long count,
      @JsonProperty("dauer_s") double durationSeconds,
      @JsonProperty("fehler") long failed) {}

  /**
   * Auswertung der Felder je Datei.
   *
   * @param file Datei
   * @param sha256 SHA-256 der Datei
   * @param filesWithEntry Dateien mit Angaben
   * @param files Dateien
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record FieldsPerFile(
      @JsonProperty("datei") String file,
      @JsonProperty("sha256") String sha256,
      @JsonProperty("dateien_mit_angaben") int filesWithEntry,
      @JsonProperty("dateien") int files) {}
}
