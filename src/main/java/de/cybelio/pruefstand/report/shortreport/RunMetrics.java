/*
 * Turns one run's figures into display-ready metrics that the cards and the table both read. Each
 * metric carries a value, a unit, a bar fraction or status counts, and separate card and table
 * texts. A run with no summary, a reference run and an unassessed run get a dash metric with only
 * an explanation, so callers check empty rather than null fields.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.compare.model.Percent;
import de.cybelio.pruefstand.compare.model.Quota;
import de.cybelio.pruefstand.compare.model.SourceSummary;
import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.text.Texts;

/** Die Kennzahlen je Lauf — Karten und Tabelle teilen sich dasselbe Rechenwerk. */
final class RunMetrics {

	private final ReportData data;

	/**
	 * Kennzahl je Lauf als fertige Angaben für Karte und Tabelle: Wert, Einheit, Anteil für
	 * den Balken, Statusverteilung, Kartentext, Tabellentext und die kurze Einheit.
	 * {@code empty} heißt: Es gibt keinen Messwert, nur eine Begründung.
	 */
	record Metric(String value, String unit, Double fraction, int[] status, String cardText, String rowText,
			boolean empty, String shortUnit) {

		/** Kurze Einheit gleich der langen. */
		Metric(String value, String unit, Double fraction, int[] status, String cardText, String rowText, boolean empty) {
			// Among the metrics built here, only deviating passes a short unit of its own.
			this(value, unit, fraction, status, cardText, rowText, empty, unit);
		}

		/** Ein Wert ohne Messwert: nur ein Strich und die Begründung. */
		static Metric none(String cardText, String rowText) {
			return new Metric(Values.DASH, "", null, null, cardText, rowText, true);
		}
	}

	RunMetrics(ReportData data) {
		this.data = data;
	}

	Metric pdfa(RunFigures run) {
		SourceSummary summary = run.summary();
		if (summary == null) {
			return Metric.none("", "");
		}
		// If Percent.of yields no share, both texts show the dash and the bar fraction falls back
		// to 0. A share of 75 becomes fraction 0.75.
		Double share = Percent.of(summary.pdfaCompliant(), run.present());
		String percent = share == null ? Values.DASH : Format.one(share);
		return new Metric(Format.count(summary.pdfaCompliant()),
				Texts.get("kurz.von", Format.count(run.present())),
				share == null ? 0.0 : share / 100.0, null,
				Texts.get("kurz.pdfa.anteil", percent), percent + " %", false);
	}

	Metric deviating(RunFigures run) {
		// Die Referenz hat keine eigenen Abweichungen; genannt werden die Vergleichsläufe.
		if (run.reference()) {
			String letters = FrontPage.comparisonLetters(data);
			int count = data.comparisons().size();
			return Metric.none(Texts.get("kurz.abgleich.referenz.text", count, letters),
					Texts.get("kurz.zeilen.referenz"));
		}
		String card = Texts.get("kurz.abweichend.rest",
				Format.count(run.status("identisch")), Format.count(run.status("gleichwertig")),
				Format.count(run.status("nicht_auswertbar")), Format.count(run.status("unvollstaendig")));
		// Counts are filled position by position in STATUS_ORDER, the same order as
		// RunCards.statusColors, which the status bar pairs with them.
		int[] counts = new int[ReportData.STATUS_ORDER.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = run.status(ReportData.STATUS_ORDER.get(i));
		}
		// The short unit uses a different text with the same file count, for cards that had to
		// shrink to short units.
		return new Metric(Format.count(run.deviating()), Texts.get("kurz.von.dateien", Format.count(data.files)),
				null, counts, card,
				Texts.get("kurz.zeilen.identisch", Format.count(run.status("identisch"))), false,
				Texts.get("kurz.von", Format.count(data.files)));
	}

	Metric quality(RunFigures run) {
		if (run.reference()) {
			return Metric.none(Texts.get("kurz.gleichwertig.referenz"), Texts.get("kurz.zeilen.referenz.bewertung"));
		}
		Quota quota = run.quota();
		// A quota counts as assessed only if it has a good percentage. Otherwise both card and
		// table get the not-assessed text.
		if (quota != null && quota.goodPercent() != null) {
			String assessed = Texts.get("zus.bewertung.von", Format.count(quota.good()), Format.count(quota.assessed()));
			String card = Texts.get("kurz.gleichwertig.rest", Format.count(quota.good()), Format.count(quota.assessed()),
					Format.count(quota.worse()), Format.count(quota.unusable()));
			// The unit stays empty because the percent sign is already part of the value. A
			// goodPercent of 80 gives fraction 0.8.
			return new Metric(Format.one(quota.goodPercent()) + " %", "", quota.goodPercent() / 100.0, null,
					card, assessed, false);
		}
		String text = Texts.get("kurz.nicht.bewertet");
		return Metric.none(text, text);
	}

	Metric throughput(RunFigures run, double scale) {
		Double value = Values.throughput(run.source());
		if (value == null) {
			// Without a throughput value, the table text still shows the run's order.
			return Metric.none(Texts.get("kurz.ohne.lauf"), Values.order(run.source()));
		}
		String card = Texts.get("kurz.durchsatz.rest", Values.p95(run.source()), Values.failed(run.source()),
				Values.workers(run.source()), Values.order(run.source()));
		// The bar is the value over the scale of the row, so 1200 per hour at a scale of 1500
		// gives 0.8. A scale of 0 or less gives 0 instead of dividing.
		return new Metric(Format.count(Math.round(value)), Texts.get("kurz.je.stunde"),
				scale <= 0 ? 0.0 : value / scale, null, card, Values.order(run.source()), false);
	}
}
