package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.workspace.HostInfo;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

/**
 * Key figures of a completed run.
 *
 * <p>Sections and values that are {@code null} are left out of the output unless marked otherwise.</p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record KeyFigures(
		@JsonProperty("format") int format,
		@JsonProperty("erstellt_mit") String createdWith,
		@JsonProperty("herkunft") Origin origin,
		@JsonProperty("ziel") Target target,
		@JsonProperty("messbedingungen") MeasurementConditions measurement,
		@JsonProperty("bedingungen") Map<String, String> conditions,
		@JsonProperty("ergebnisse") Results results,
		@JsonProperty("konformitaet") Conformance conformance
) {
	/** Returns a copy with the given run conditions. */
	public KeyFigures withConditions(Map<String, String> newConditions) {
		// Every other section is carried over unchanged. Passing null leaves "bedingungen" out of
		// the output, because the record is written with NON_NULL.
		return new KeyFigures(format, createdWith, origin, target, measurement, newConditions, results, conformance);
	}

	/** Returns a copy with the given conformance section. */
	public KeyFigures withConformance(Conformance newConformance) {
		// Passing null drops the "konformitaet" section from the output, and all other sections
		// stay as they are.
		return new KeyFigures(format, createdWith, origin, target, measurement, conditions, results, newConformance);
	}

	/**
	 * Start and end are written with exactly three fractional digits and an offset. A zero offset
	 * is written as Z, not as +00:00. Null timestamps are left out.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record Origin(
			@JsonProperty("pruefstand_version") String version,
			@JsonProperty("lauf") String run,
			@JsonProperty("bezeichnung") String label,
			@JsonProperty("zustand") String state,
			@JsonProperty("beginn") @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX") OffsetDateTime start,
			@JsonProperty("ende") @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX") OffsetDateTime end,
			@JsonProperty("lauf_yaml_sha256") String runSpecSha256,
			@JsonProperty("rechner") HostInfo host) {
	}

	/**
	 * Version and versions are independent fields. Either one, both or neither may appear, and
	 * null ones are omitted.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record Target(
			@JsonProperty("name") String name,
			@JsonProperty("vorlage") String template,
			@JsonProperty("version") String version,
			@JsonProperty("versionen") List<String> versions) {
	}

	/**
	 * Measurement conditions of the run. {@code iterations} and {@code durationSeconds} are the run limits; both are
	 * always written, also when {@code null}. {@code fieldsPerFile} is the per-file field summary.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record MeasurementConditions(
			@JsonProperty("worker") int workers,
			@JsonInclude(JsonInclude.Include.ALWAYS) @JsonProperty("durchlaeufe") Integer iterations,
			@JsonInclude(JsonInclude.Include.ALWAYS) @JsonProperty("dauer_s") Integer durationSeconds,
			@JsonProperty("zielrate_je_stunde") int targetRatePerHour,
			@JsonProperty("pause_ms") int pauseMillis,
			@JsonProperty("zeitlimit_s") int timeoutSeconds,
			@JsonProperty("wiederholung") Retry retry,
			@JsonProperty("dateien_je_auftrag") int filesPerJob,
			@JsonProperty("dateimix") FileMix fileMix,
			@JsonProperty("reihenfolge") Order order,
			@JsonProperty("felder_je_datei") FieldsPerFile fieldsPerFile) {

		/** Conditions without a per-file field summary. */
		public MeasurementConditions(int workers, Integer iterations, Integer durationSeconds, int targetRatePerHour,
		                             int pauseMillis, int timeoutSeconds, Retry retry, int filesPerJob, FileMix fileMix,
		                             Order order) {
			// The per-file summary is null here, so "felder_je_datei" is left out. Iterations and
			// duration are still written, as JSON null when unset.
			this(workers, iterations, durationSeconds, targetRatePerHour, pauseMillis, timeoutSeconds, retry,
					filesPerJob, fileMix, order, null);
		}
	}

	/** Summary of the per-file fields. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record FieldsPerFile(
			@JsonProperty("datei") String file,
			@JsonProperty("sha256") String sha256,
			@JsonProperty("dateien_mit_angaben") int filesWithEntry,
			@JsonProperty("dateien") int files) {
	}

	/** How the file order was formed. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record Order(
			@JsonProperty("art") String kind,
			@JsonProperty("seed") Long seed,
			@JsonProperty("planlaenge") Integer planLength,
			/** Fingerprint of the order. */
			@JsonProperty("sha256") String sha256) {
	}

	/** Retry settings; {@code maximum} is always written, also when {@code null}. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record Retry(
			@JsonProperty("an") boolean enabled,
			@JsonInclude(JsonInclude.Include.ALWAYS) @JsonProperty("hoechstzahl") Integer maximum) {
	}

	/** Count and size of the selected files, broken down by type and by size bucket. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record FileMix(
			@JsonProperty("dateien") long files,
			@JsonProperty("bytes") long bytes,
			@JsonProperty("typen") List<TypeEntry> types,
			@JsonProperty("groessen") List<SizeEntry> sizes) {
	}

	/** Count and size of the input files with one extension. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record TypeEntry(@JsonProperty("endung") String extension, @JsonProperty("dateien") long files, @JsonProperty("bytes") long bytes) {
	}

	/** Count and size of the input files in one size bucket. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record SizeEntry(@JsonProperty("stufe") String bucket, @JsonProperty("dateien") long files, @JsonProperty("bytes") long bytes) {
	}

	/**
	 * Primitive counts and rates are always written, even when zero, because NON_NULL only drops
	 * nulls. Steady throughput and outliers are written as JSON null when unset. Ramp-up,
	 * durations and the per-minute list are omitted when null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record Results(
			@JsonProperty("auftraege") long jobs,
			@JsonProperty("konvertiert") long converted,
			@JsonProperty("fehler") long failed,
			@JsonProperty("zeitueberschreitungen") long timeouts,
			@JsonProperty("abgebrochen") long aborted,
			@JsonProperty("wiederholungen") long retries,
			@JsonProperty("fehlerquote") double errorRate,
			@JsonProperty("laufzeit_s") double runtimeSeconds,
			@JsonProperty("durchsatz_je_stunde") double throughputPerHour,
			@JsonInclude(JsonInclude.Include.ALWAYS) @JsonProperty("durchsatz_eingeschwungen_je_stunde") Double steadyThroughputPerHour,
			@JsonProperty("anlauf_s") Integer rampUpSeconds,
			@JsonProperty("antwortzeiten") Durations durations,
			@JsonInclude(JsonInclude.Include.ALWAYS) @JsonProperty("ausreisser") Outliers outliers,
			@JsonProperty("durchsatz_je_minute") List<MinuteEntry> throughputPerMinute) {
	}

	/** Response times - one block for successful documents, one for all. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record Durations(
			@JsonProperty("erfolgreich") DurationStats successful,
			@JsonProperty("alle") DurationStats all) {
	}

	/** Summary of the response-time distribution. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record DurationStats(
			@JsonProperty("anzahl") long count,
			@JsonProperty("p50_ms") long p50Millis,
			@JsonProperty("p95_ms") long p95Millis,
			@JsonProperty("p99_ms") long p99Millis,
			@JsonProperty("max_ms") long maxMillis) {
	}

	/** Outliers - {@code limitMillis} is the limit, {@code count} the number of documents above it. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record Outliers(
			@JsonProperty("regel") String rule,
			@JsonProperty("grenze_ms") long limitMillis,
			@JsonProperty("anzahl") long count) {
	}

	/** Number of documents in one measuring minute. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record MinuteEntry(@JsonProperty("minute") int minute, @JsonProperty("dokumente") long documents) {
	}

	/** PDF/A conformance of the run, evaluated with veraPDF; {@code targetLevel} is the expected level. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record Conformance(
			@JsonProperty("verapdf_version") String verapdfVersion,
			@JsonProperty("ausgewertet") @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX") OffsetDateTime evaluated,
			@JsonProperty("soll_stufe") String targetLevel,
			@JsonProperty("gesamt") Counts total,
			@JsonProperty("formate") List<GroupCounts> groups) {
	}

	/** Counts of an aggregation set. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record Counts(
			@JsonProperty("dateien") long files,
			@JsonProperty("konvertiert") long converted,
			@JsonProperty("pdf") long pdf,
			@JsonProperty("gueltig") long valid,
			@JsonProperty("beansprucht_ungueltig") long claimedInvalid,
			@JsonProperty("nicht_pruefbar") long unverifiable,
			@JsonProperty("mindestens_soll") Long atLeastTarget,
			@JsonProperty("stufen") Map<String, Long> levels) {
	}

	/**
	 * Conformance counts of one group with per-extension breakdowns.
	 *
	 * @param extensions per-extension counts within the group
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record GroupCounts(
			@JsonProperty("gruppe") String group,
			@JsonProperty("dateien") long files,
			@JsonProperty("konvertiert") long converted,
			@JsonProperty("pdf") long pdf,
			@JsonProperty("gueltig") long valid,
			@JsonProperty("beansprucht_ungueltig") long claimedInvalid,
			@JsonProperty("nicht_pruefbar") long unverifiable,
			@JsonProperty("mindestens_soll") Long atLeastTarget,
			@JsonProperty("stufen") Map<String, Long> levels,
			@JsonProperty("endungen") List<ExtensionCounts> extensions) {
	}

	/** Counts of one input extension within a group. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record ExtensionCounts(
			@JsonProperty("endung") String extension,
			@JsonProperty("dateien") long files,
			@JsonProperty("konvertiert") long converted,
			@JsonProperty("pdf") long pdf,
			@JsonProperty("gueltig") long valid,
			@JsonProperty("beansprucht_ungueltig") long claimedInvalid,
			@JsonProperty("nicht_pruefbar") long unverifiable,
			@JsonProperty("mindestens_soll") Long atLeastTarget,
			@JsonProperty("stufen") Map<String, Long> levels) {
	}
}
