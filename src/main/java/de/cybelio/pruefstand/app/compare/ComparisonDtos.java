/*
 * Declares the JSON shapes of the comparison API: request records that Jackson fills from incoming
 * bodies, and reply records it writes back out. The Java component names are English, but the
 * @JsonProperty values fix the German wire names, so renaming a component leaves the API unchanged
 * while editing an annotation breaks clients. Request fields use boxed types, so a missing key
 * arrives as null instead of 0 or false. Reply records marked NON_NULL drop their null fields from
 * the output.
 */
package de.cybelio.pruefstand.app.compare;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.compare.model.Assessment;
import de.cybelio.pruefstand.compare.model.DifferenceEntry;
import de.cybelio.pruefstand.compare.model.Quota;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

/** Die Eingabe- und Antwort-Daten des Abgleichs, mit ihren JSON-Namen. */
final class ComparisonDtos {

  /**
   * The private constructor keeps the class a pure holder for the nested records, so it is never
   * instantiated.
   */
  private ComparisonDtos() {}

  // --- Eingabe -------------------------------------------------------------

  record StartRequest(@JsonProperty("bezeichnung") String label,
      @JsonProperty("quellen") List<SourceRequest> sources,
      @JsonProperty("referenz") Integer reference,
      @JsonProperty("parameter") ParametersRequest parameters) {}

  /**
   * Nothing here requires exactly one of run or folder to be set. An absent "unterordner" gives
   * null, not false.
   */
  record SourceRequest(@JsonProperty("lauf") String run, @JsonProperty("ordner") String folder,
      @JsonProperty("unterordner") Boolean subfolders) {}

  /**
   * The three tolerances are whole-number percentages, because they are typed Integer. Each flag
   * and the nested optics settings may be null when their key is omitted.
   */
  record ParametersRequest(@JsonProperty("toleranz_groesse_prozent") Integer toleranceSize,
      @JsonProperty("toleranz_aufloesung_prozent") Integer toleranceResolution,
      @JsonProperty("toleranz_text_prozent") Integer toleranceText,
      @JsonProperty("soll_stufe") String targetLevel, @JsonProperty("pdfua") Boolean pdfua,
      @JsonProperty("textauszuege") Boolean textExcerpts, @JsonProperty("optik") Boolean optics,
      @JsonProperty("optik_einstellungen") OpticsRequest opticsSettings) {}

  /**
   * thresholdPercent is a Double, unlike the integer tolerances, so a fractional threshold such as
   * 0.5 is kept as sent.
   */
  record OpticsRequest(@JsonProperty("seiten") Integer pages, @JsonProperty("dpi") Integer dpi,
      @JsonProperty("farbabstand") Integer colorDistance,
      @JsonProperty("schwelle_prozent") Double thresholdPercent,
      @JsonProperty("hoechstens_dateien") Integer maxFiles) {}

  // --- Antworten -----------------------------------------------------------

  record Started(@JsonProperty("id") String id, @JsonProperty("waehrend_lauf") boolean duringRun) {}

  /** Ein Vorschlag für Vergleich und Referenz. */
  record Suggestion(@JsonProperty("vergleich") String comparison,
      @JsonProperty("referenz") String reference) {}

  /**
   * ComparisonJobs always fills role with "referenz" or "vergleich" and kind with "lauf" or
   * "ordner". NON_NULL matters only where those fields or the label are null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  record SourceRef(@JsonProperty("kuerzel") String abbreviation,
      @JsonProperty("bezeichnung") String label, @JsonProperty("rolle") String role,
      @JsonProperty("art") String kind) {}

  /**
   * The pattern writes created with milliseconds and an offset such as +01:00, or Z for UTC. The
   * primitive counters are always written, because NON_NULL skips only nulls, while a null
   * shortReportConform leaves its key out.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  record ListEntry(@JsonProperty("id") String id, @JsonProperty("bezeichnung") String label,
      @JsonProperty("erstellt") @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
      OffsetDateTime created, @JsonProperty("quellen") List<SourceRef> sources,
      @JsonProperty("dateien") int files, @JsonProperty("status") Map<String, Integer> status,
      @JsonProperty("bewertet") int assessed, @JsonProperty("zu_bewerten") int toAssess,
      @JsonProperty("veraltet") int stale, @JsonProperty("groesse_bytes") long sizeBytes,
      @JsonProperty("zustand") String state, @JsonProperty("meldung") String message,
      @JsonProperty("kurzbericht_konform") Boolean shortReportConform) {}

  /** Der Zustand eines Abgleichs. */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  record Stand(@JsonProperty("zustand") String state, @JsonProperty("phase") String phase,
      @JsonProperty("erledigt") int done, @JsonProperty("gesamt") int total,
      @JsonProperty("status") Map<String, Integer> status,
      @JsonProperty("neueste") List<Newest> newest,
      @JsonProperty("restzeit_s") Long remainingSeconds, @JsonProperty("meldung") String message,
      @JsonProperty("komplett") boolean complete) {}

  /**
   * When difference is null, the "unterschied" key is omitted.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  record Newest(@JsonProperty("index") int index, @JsonProperty("pfad") String path,
      @JsonProperty("status") String status, @JsonProperty("unterschied") String difference) {}

  /** Eine Datei-Zeile mit ihren Paaren je Quelle. */
  record FileRow(@JsonProperty("index") int index, @JsonProperty("pfad") String path,
      @JsonProperty("status") String status, @JsonProperty("je_quelle") List<PairRow> perSource) {}

  /**
   * The boxed size, deltaPercent and stale let a pair without those values leave the keys out
   * instead of sending null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  record PairRow(@JsonProperty("kuerzel") String abbreviation, @JsonProperty("zustand") String state,
      @JsonProperty("groesse") Long size, @JsonProperty("delta_prozent") Double deltaPercent,
      @JsonProperty("paarstatus") String pairStatus,
      @JsonProperty("kategorien") List<String> categories,
      @JsonProperty("unterschiede") List<DifferenceEntry> differences,
      @JsonProperty("urteil") String verdict, @JsonProperty("veraltet") Boolean stale) {}

  /**
   * Sends the assessment together with the quotas, as a map from key string to Quota.
   */
  record AssessmentReply(@JsonProperty("bewertung") Assessment assessment,
      @JsonProperty("quoten") Map<String, Quota> quotas) {}

  record QuotasReply(@JsonProperty("quoten") Map<String, Quota> quotas) {}
}
