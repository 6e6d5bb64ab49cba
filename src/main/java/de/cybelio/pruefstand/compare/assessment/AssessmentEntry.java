package de.cybelio.pruefstand.compare.assessment;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Eine Bewertung je Dateipaar und Quelle. Die Fingerabdrücke sind die SHA-256 der Referenz- und
 * der Vergleichsseite zum Zeitpunkt der Bewertung; weicht einer davon ab, gilt die Bewertung als
 * veraltet.
 */
public record AssessmentEntry(
        @JsonProperty("pfad") String path,
        @JsonProperty("quelle_id") String sourceId,
        @JsonProperty("urteil") String verdict,
        @JsonProperty("notiz") String note,
        @JsonProperty("geaendert") String changed,
        @JsonProperty("sha256_referenz") String referenceSha256,
        @JsonProperty("sha256_vergleich") String comparisonSha256) {

	/** Das Urteil als {@link Verdict}, oder {@code null}, wenn keins oder ein unbekanntes gesetzt ist. */
	public Verdict verdictValue() {
		// A missing or unknown verdict id yields null, so callers treat such an entry like an
		// unassessed one.
		return Verdict.fromId(verdict).orElse(null);
	}

	/** {@code true}, wenn die Zeile kein Urteil und keine Notiz mehr trägt, also wegfällt. */
	boolean empty() {
		// Fingerprints and the timestamp do not count, so an entry carrying only those is empty
		// and gets dropped on write.
		return verdict == null && note == null;
	}
}
