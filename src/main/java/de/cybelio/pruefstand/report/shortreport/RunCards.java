package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.pdf.PdfColor;
import de.cybelio.pruefstand.report.pdf.PdfFonts;
import de.cybelio.pruefstand.report.pdf.TagNode;
import de.cybelio.pruefstand.report.pdf.TagType;
import de.cybelio.pruefstand.report.text.Texts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ein Kartenraster je Lauf mit den Kennzahlen PDF/A-Anteil, Abweichende,
 * Ergebnis-Bewertung und Durchsatz.
 *
 * <p><b>Gleichartigkeit.</b> Alle Karten haben dieselbe Höhe und dieselben Abschnitte
 * untereinander, damit die Laufspalten nebeneinander liegen. Die Höhe je Abschnitt ist das
 * Maximum über alle Karten.</p>
 *
 * <p><b>Anpassung.</b> Zuerst wird die Schrift der großen Zahlen so gewählt, dass der
 * breiteste Wert aller Läufe in die Karte passt (mit langer, dann mit kurzer Einheit, bis
 * 11pt). Passt die Reihe dann nicht in die verfügbare Höhe, werden Beschriftungen und
 * Texte auf weniger Zeilen und kleinere Schrift gesetzt.</p>
 */
final class RunCards {

	/** Abstand zwischen zwei Karten, waagerecht. */
	private static final float GAP = Style.mm(3.5);

	/** Innenabstand waagerecht. */
	private static final float PAD_X = Style.mm(3.2);

	/** Innenabstand oben. */
	private static final float PAD_TOP = Style.mm(3.0);

	/** Innenabstand unten. */
	private static final float PAD_BOTTOM = Style.mm(1.0);

	/** Höhe des Kartenkopfs. */
	private static final float HEAD = Style.mm(21.5);

	/** Höhe jedes Zahlen-Abschnitts außer dem letzten. */
	private static final float METRIC = Style.mm(25.5);

	private static final Style NAME = Style.of(PdfFonts.Face.SEMIBOLD, 9f, Style.FG).leading(1.25f);
	private static final Style LABEL = Style.of(PdfFonts.Face.MEDIUM, 7.5f, Style.MUTED);
	private static final Style BIG = Style.of(PdfFonts.Face.SEMIBOLD, 17f, Style.FG).leading(1.1f).tracked(-0.015f);
	private static final Style BIG_EMPTY = Style.of(PdfFonts.Face.REGULAR, 17f, Style.CTL).leading(1.1f);
	private static final Style UNIT = Style.of(PdfFonts.Face.REGULAR, 8f, Style.MUTED);
	private static final Style SUB = Style.SMALL.leading(1.35f);

	/** Adresse in Monospace. */
	private static final Style URL = Style.MONO.color(Style.MUTED);

	/** Textzeilen im Abschnitt der Abweichenden. */
	private static final int DEVIATING_LINES = 4;

	private final ReportData data;
	private final Pen pen;
	private final RunMetrics metrics;

	RunCards(ReportData data, Pen pen) {
		this.data = data;
		this.pen = pen;
		this.metrics = new RunMetrics(data);
	}

	/**
	 * Aufteilung einer Karte: Zeilen für Beschriftung und Text, Schriftgröße der großen
	 * Zahlen, ob die kurze Einheit gilt, und Schriftgröße der Texte.
	 */
	private record Fit(int labelLines, int textLines, float bigSize, boolean shortUnit, float textSize) {
		Fit lines(int labels, int texts, float size) {
			return new Fit(labels, texts, bigSize, shortUnit, size);
		}
	}

	/** Rechnet die Reihe aus und malt sie — gibt ihre Höhe zurück. */
	float draw(TagNode root, float top, float available) throws IOException {
		int n = data.runs.size();
		// Assumes at least one run: three runs share the content width minus two gaps of 3.5 mm.
		// With no runs, layout() fails on cards.get(0).
		float width = (Sheet.CONTENT - GAP * (n - 1)) / n;
		float inner = width - 2 * PAD_X;
		Fit base = fit(inner);
		// Die Alternativen der Reihe nach; passt keine in die Höhe, bleibt die letzte.
		Layout layout = null;
		// Each fallback keeps the big-number size and unit form from base and only reduces label
		// lines, text lines and text size to 7pt. The list is never empty, so layout is always set
		// after the loop.
		for (Fit fit : List.of(base,
				base.lines(2, 3, 7f),
				base.lines(2, 2, 7f),
				base.lines(1, 2, 7f))) {
			layout = layout(fit, inner);
			if (layout.height() <= available) {
				break;
			}
		}
		for (int c = 0; c < n; c++) {
			float x = Sheet.LEFT + c * (width + GAP);
			// Every frame uses the shared row height, so all cards end on the same line.
			pen.canvas().strokeRoundRect(x, top, width, layout.height(), Style.mm(1.5), Style.mm(0.25), Style.LINE);
			TagNode sect = root.add(TagType.SECT);
			float y = top + PAD_TOP;
			// A rule separates sections; none is drawn above the head.
			for (int i = 0; i < layout.heights().length; i++) {
				if (i > 0) {
					pen.rule(x + PAD_X, x + width - PAD_X, y, Style.mm(0.2), Style.LINE);
				}
				// The contents drawn here are the same objects measured in layout(), so drawing
				// cannot drift from the computed height.
				layout.cards().get(c).get(i).draw(pen, sect, x + PAD_X, y, inner);
				y += layout.heights()[i];
			}
		}
		return layout.height();
	}

	private record Layout(List<List<Content>> cards, float[] heights, float height) {}

	/** Baut alle Karten auf einmal — gemessen und gemalt wird aus demselben Ergebnis. */
	private Layout layout(Fit fit, float inner) {
		List<List<Content>> cards = new ArrayList<>();
		for (RunFigures run : data.runs) {
			cards.add(card(run, fit));
		}
		// Alle Karten haben dieselben Abschnitte; jeder Abschnitt ist so hoch wie sein
		// höchster Inhalt über alle Karten, damit die Zahlen waagerecht vergleichbar bleiben.
		int sections = cards.get(0).size();
		// Every card has the same number of sections, because card() varies its sections only by
		// data.assessed(), never by the run.
		float[] heights = new float[sections];
		for (List<Content> card : cards) {
			for (int i = 0; i < sections; i++) {
				heights[i] = Math.max(heights[i], card.get(i).height(pen, inner));
			}
		}
		// PAD_TOP is applied in draw() as the starting offset; PAD_BOTTOM appears only here.
		float height = PAD_TOP + PAD_BOTTOM;
		for (float h : heights) {
			height += h;
		}
		return new Layout(cards, heights, height);
	}

	/**
	 * Größte Schrift der großen Zahlen, bei der der breiteste Wert in die Karte passt;
	 * erst mit langer Einheit bis 13pt, dann mit kurzer Einheit bis 11pt.
	 */
	private Fit fit(float inner) {
		for (boolean shortUnit : new boolean[]{false, true}) {
			float min = shortUnit ? 11f : 13f;
			// Steps of 0.5 are exact in float, so the minimums 13 and 11 are reached exactly. 17
			// down to 13 gives nine tries with the long unit.
			for (float size = BIG.size(); size >= min; size -= 0.5f) {
				if (widest(size, shortUnit) <= inner) {
					return new Fit(2, 3, size, shortUnit, SUB.size());
				}
			}
		}
		// Nothing fitted: the smallest size is used without checking the width again.
		return new Fit(2, 3, 11f, true, SUB.size());
	}

	/** Breitester Wert in einer Zahlzeile aller Läufe bei der gegebenen großen Schrift. */
	private float widest(float size, boolean shortUnit) {
		float widest = 0;
		double scale = data.throughputScale();
		for (RunFigures run : data.runs) {
			List<RunMetrics.Metric> all = new ArrayList<>(List.of(
					metrics.pdfa(run),
					metrics.deviating(run),
					metrics.throughput(run, scale)));
			// This must match the sections built in card(), or the width is measured over values
			// that are not drawn, or misses ones that are.
			if (data.assessed()) {
				all.add(metrics.quality(run));
			}
			for (RunMetrics.Metric m : all) {
				// Empty values are drawn in BIG_EMPTY without a unit, so they take no part in the
				// width search.
				if (!m.empty()) {
					widest = Math.max(widest, valueLine(m, BIG.size(size), shortUnit).naturalWidth(pen));
				}
			}
		}
		return widest;
	}

	/** Zahl plus Einheit — in Breite und Ausgabe dieselbe Zeile, Maß und Bild nie auseinander. */
	private static Line valueLine(RunMetrics.Metric metric, Style big, boolean shortUnit) {
		String unit = shortUnit ? metric.shortUnit() : metric.unit();
		// Without a unit the line has no gap, so an empty unit adds no trailing space.
		if (unit.isEmpty()) {
			return Line.text(big, metric.value());
		}
		return Line.of(new Line.Text(big, metric.value()),
				new Line.Gap(Style.mm(0.6)),
				new Line.Text(UNIT, unit));
	}

	private List<Content> card(RunFigures run, Fit fit) {
		List<Content> out = new ArrayList<>();
		out.add(new Blocks.Fixed(HEAD, head(run)));
		double scale = data.throughputScale();
		List<Content> metricsList = new ArrayList<>();
		metricsList.add(metric(Texts.get("kurz.pdfa"), false, metrics.pdfa(run), fit));
		// The deviating section always gets DEVIATING_LINES text lines, even in the fallbacks that
		// shorten all other texts.
		metricsList.add(metric(Texts.get(run.reference() ? "kurz.abgleich.referenz" : "kurz.abweichend"), false,
				metrics.deviating(run), fit.lines(fit.labelLines(), DEVIATING_LINES, fit.textSize())));
		// Die Bewertung erscheint nur, wenn überhaupt bewertet wurde.
		if (data.assessed()) {
			metricsList.add(metric(Texts.get("kurz.gleichwertig"), true, metrics.quality(run), fit));
		}
		RunMetrics.Metric throughput = metrics.throughput(run, scale);
		metricsList.add(Blocks.Stack.of(metric(Texts.get("kurz.durchsatz"), false, throughput, fit),
				new Blocks.Space(Style.mm(2.4))));
		// Only the last section is not wrapped in Fixed at METRIC; it takes the height of its
		// content plus the trailing 2.4 mm space.
		for (int i = 0; i < metricsList.size(); i++) {
			boolean last = i == metricsList.size() - 1;
			Content body = Blocks.Stack.of(new Blocks.Space(Style.mm(2.2)), metricsList.get(i));
			out.add(last ? body : new Blocks.Fixed(METRIC, body));
		}
		return out;
	}

	private Content head(RunFigures run) {
		List<Line.Piece> chip = new ArrayList<>();
		chip.add(new Line.Chip(run.letter()));
		if (run.reference()) {
			chip.add(new Line.Gap(Style.mm(1.0)));
			// Uppercasing with a fixed locale keeps the result independent of the default locale.
			chip.add(new Line.Text(Style.CAPS, Texts.get("kurz.referenz").toUpperCase(Locale.GERMAN)));
		}
		Content heading = Blocks.Stack.of(Line.of(chip),
				new Blocks.Space(Style.mm(1.2)),
				new Blocks.Para(NAME, Values.label(run.source()), 2));
		// An empty address yields a zero space instead of a paragraph, so the stack keeps the same
		// parts either way.
		String url = Values.targetUrl(run.source());
		return Blocks.Stack.of(
				new Blocks.Tagged(TagType.H3, heading),
				new Blocks.Space(Style.mm(0.4)),
				new Blocks.Tagged(TagType.P, Line.text(Style.SMALL, Values.targetName(run.source()))),
				url.isEmpty() ? new Blocks.Space(0) : new Blocks.Tagged(TagType.P, Line.text(URL, url)));
	}

	private Content metric(String label, boolean byUser, RunMetrics.Metric metric, Fit fit) {
		List<Content> parts = new ArrayList<>();
		Content labelText = new Blocks.Para(LABEL, label, fit.labelLines());
		parts.add(new Blocks.Tagged(TagType.P, byUser
				? new Blocks.Split(labelText, Line.of(new Line.Badge(Texts.get("kurz.nutzer").toUpperCase(Locale.GERMAN))))
				: labelText));
		parts.add(new Blocks.Space(Style.mm(1.0)));
		if (metric.empty()) {
			parts.add(new Blocks.Tagged(TagType.P, Line.text(BIG_EMPTY.size(fit.bigSize()), metric.value())));
		} else {
			parts.add(new Blocks.Tagged(TagType.P, valueLine(metric, BIG.size(fit.bigSize()), fit.shortUnit())));
			// A status distribution takes precedence over a fraction bar; a metric with neither
			// gets no bar.
			if (metric.status() != null) {
				parts.add(new Blocks.StatusBar(Style.mm(1.2), Style.mm(2.4), metric.status(), statusColors(), data.files));
			} else if (metric.fraction() != null) {
				parts.add(new Blocks.Bar(Style.mm(0.9), Style.mm(1.5), metric.fraction(), Style.INK));
			}
			// Der Durchsatzbalken bekommt eine Skala von 0 bis zum Maßstab der Reihe.
			if (label.equals(Texts.get("kurz.durchsatz")) && data.throughputScale() > 0) {
				// The throughput card is recognised by its label text, so no other label may have
				// the same text. The right end shows the scale rounded to a whole number.
				parts.add(new Blocks.Space(Style.mm(0.5)));
				// Die Skala ist nur Bild und wird nicht vorgelesen.
				parts.add(new Blocks.Artifact(new Blocks.Split(
						Line.text(Style.TINY, "0"),
						Line.text(Style.TINY, Format.count(Math.round(data.throughputScale()))))));
			}
		}
		if (!metric.cardText().isEmpty()) {
			parts.add(new Blocks.Space(Style.mm(0.9)));
			parts.add(new Blocks.Tagged(TagType.P,
					new Blocks.Para(SUB.size(fit.textSize()), metric.cardText(), fit.textLines())));
		}
		return new Blocks.Stack(parts);
	}

	/** Reihenfolge wie {@link ReportData#STATUS_ORDER} — die Statusleiste erwartet sie so. */
	static PdfColor[] statusColors() {
		// Colours follow STATUS_ORDER, the same order RunMetrics uses for the counts, so segment i
		// and count i belong together.
		return ReportData.STATUS_ORDER.stream().map(StatusLook::bar).toArray(PdfColor[]::new);
	}

}
