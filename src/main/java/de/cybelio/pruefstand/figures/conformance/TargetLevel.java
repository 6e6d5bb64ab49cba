package de.cybelio.pruefstand.figures.conformance;

import de.cybelio.pruefstand.analysis.verapdf.PdfaLevel;
import de.cybelio.pruefstand.figures.text.Texts;

import java.util.Arrays;
import java.util.List;

/**
 * Vom Anwender gewählte Soll-Stufe für eine Neubewertung; PDF/UA-1 ist ausgenommen.
 */
public final class TargetLevel {

	/** Als Soll-Stufe zugelassene Stufen: alle außer PDF/UA-1. */
	private static final List<PdfaLevel> ALLOWED =
			Arrays.stream(PdfaLevel.values()).filter(level -> level != PdfaLevel.PDFUA_1).toList();

	private final PdfaLevel level;

	private TargetLevel(PdfaLevel level) {
		this.level = level;
	}

	/**
	 * Liest den Auswahltext; {@code null} für einen leeren Text. Unbekannte oder nicht zugelassene Stufen werden abgewiesen.
	 */
	public static TargetLevel parse(String text) {
		// A blank text means no target level, not an error.
		if (text == null || text.isBlank()) {
			return null;
		}
		// A level that parses but is not allowed, such as PDF/UA-1, is rejected with the same
		// message as unknown text, listing the allowed labels.
		return PdfaLevel.parse(text)
				.filter(ALLOWED::contains)
				.map(TargetLevel::new)
				.orElseThrow(() -> new IllegalArgumentException(Texts.get(
						"soll.stufe.unbekannt", text.strip(), String.join(", ", labels()))));
	}

	/** Auswahltexte in Aufzählungsreihenfolge. */
	public static List<String> labels() {
		return ALLOWED.stream().map(PdfaLevel::label).toList();
	}

	public String label() {
		return level.label();
	}

	/**
	 * Package-private so that the PdfaLevel only reaches the evaluator.
	 */
	PdfaLevel level() {
		return level;
	}

	/** Der Auswahltext. */
	@Override
	public String toString() {
		return label();
	}
}
