package de.cybelio.pruefstand.figures.conformance;

import de.cybelio.pruefstand.analysis.ConformanceCheck;

/**
 * Was die Neubewertung über eine einzelne im Bericht protokollierte Datei aussagt.
 *
 * @param converted    eine Ergebnisdatei liegt vor
 * @param pdf          das Ergebnis ist ein PDF
 * @param valid        die PDF/A-Kennzeichnung hielt der Prüfung stand
 * @param claimedInvalid eine PDF/A-Kennzeichnung ist vorhanden, hielt der Prüfung aber nicht stand
 * @param unverifiable die Prüfung meldete einen Fehler
 * @param atLeastTarget die Soll-Stufe wurde erfüllt (nur bei gewählter Soll-Stufe aussagekräftig)
 * @param level        erreichte Stufe bei {@code valid}, sonst {@link #NO_PDFA}; {@code null}, wenn kein Ergebnis vorliegt
 * @param error        warum sich die Prüfung nicht führen ließ, sonst {@code null}
 * @param interrupted  die Prüfung wurde unterbrochen; die Datei gilt nicht als geprüft
 */
record FileOutcome(FormatGroup group, String extension, boolean converted, boolean pdf, boolean valid, boolean claimedInvalid,
		boolean unverifiable, boolean atLeastTarget, String level, String error, boolean interrupted) {

	/**
	 * Key in the level distribution for every converted file that did not validate; it is sorted
	 * last.
	 */
	static final String NO_PDFA = "kein_pdfa";

	/** Für die Datei liegt kein Ergebnis vor. */
	static FileOutcome notConverted(FormatGroup group, String extension) {
		return new FileOutcome(group, extension, false, false, false, false, false, false, null, null, false);
	}

	/** Ergebnis liegt vor, ist aber kein PDF – und damit auch kein PDF/A. */
	static FileOutcome notPdf(FormatGroup group, String extension, String error) {
		// Counts as converted but not as PDF; error stays null unless the result was unreadable.
		return new FileOutcome(group, extension, true, false, false, false, false, false, NO_PDFA, error, false);
	}

	static FileOutcome of(FormatGroup group, String extension, ConformanceCheck check) {
		// A null claimCompliant counts as not valid, as does a null targetCompliant below.
		boolean valid = Boolean.TRUE.equals(check.claimCompliant());
		// claimedInvalid needs a claim that failed; a PDF with no claim is neither valid nor
		// claimedInvalid. The achieved level is reported only when valid.
		return new FileOutcome(group, extension, true, true, valid, check.claimed() != null && !valid,
				check.error() != null, Boolean.TRUE.equals(check.targetCompliant()),
				valid ? check.achieved() : NO_PDFA, check.error(), check.interrupted());
	}
}
