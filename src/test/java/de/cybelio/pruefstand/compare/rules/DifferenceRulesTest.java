/*
 * Feeds pairs of PDF metrics, parsed from the same JSON the analysis cache writes, through
 * DifferenceRules.compare and checks which difference keys come out. It then checks how
 * StatusRules turns source entries into a pair status and pair statuses into a file status. The
 * helpers give both sides one page and distinct checksums, so only the fields under test can
 * trigger or suppress a rule.
 */
package de.cybelio.pruefstand.compare.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.compare.Tolerances;
import de.cybelio.pruefstand.compare.input.SourceEntry;
import de.cybelio.pruefstand.compare.status.FileStatus;
import de.cybelio.pruefstand.compare.status.PairStatus;
import de.cybelio.pruefstand.compare.status.StatusRules;
import de.cybelio.pruefstand.compare.text.Texts;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.util.List;

import org.junit.jupiter.api.Test;

class DifferenceRulesTest {

    /**
     * The assertions below rest on these values: a size or resolution change of exactly 10 % and 1
     * missing word in 100 must stay unreported.
     */
    private static final Tolerances TEN = new Tolerances(10, 10, 1);

    /** Ohne PDF-Kennzahlen greift keine Regel; eine Seite haben alle. */
    private static final String ONE_PAGE = "\"seiten\":1,";

    @Test
    void tolerancesReportOnlyChangesBeyondThem() {
        // Exactly at the tolerance nothing is reported, just beyond it is.
        assertEquals(List.of(), keys("\"groesse\":1000", "\"groesse\":1100"));
        // 1000 to 1100 is exactly 10 % and yields nothing; 1101 is 10.1 % and yields the size key.
        assertEquals(List.of(Texts.get("art.dateigroesse")), keys("\"groesse\":1000", "\"groesse\":1101"));
        assertEquals(List.of(), keys("\"aufloesung_min_dpi\":300", "\"aufloesung_min_dpi\":270"));
        // A drop in resolution counts the same way: 300 to 270 is 10 %, 269 is beyond it.
        assertEquals(List.of(Texts.get("art.aufloesung")), keys("\"aufloesung_min_dpi\":300", "\"aufloesung_min_dpi\":269"));
        // Image data: 16 % more, but not above the minimum of 10 KiB.
        assertEquals(List.of(), keys("\"bilddaten_bytes\":50000", "\"bilddaten_bytes\":58000"));
        // 8000 bytes more is 16 % but below 10 KiB (10240 bytes), so nothing is reported; 20000
        // bytes more clears both the share and the minimum.
        assertEquals(List.of(Texts.get("art.bilddaten")), keys("\"bilddaten_bytes\":50000", "\"bilddaten_bytes\":70000"));
        // A zero reference has no share and is reported without one.
        var zero = compare("\"groesse\":0", "\"groesse\":4096", null, null).differences();
        // The expected text arguments are 0 and 4 for a reference of 0 bytes and a comparison of
        // 4096 bytes.
        assertEquals(Texts.get("regel.groesse.ohne.anteil", "0", "4"), zero.get(0).text());
    }

    @Test
    void textThresholdIsExclusive() {
        // 99 copies of "wort " plus "ende" make 100 words, matching the woerter count of 100.
        String reference = "wort ".repeat(99) + "ende";
        // 1 of 100 words missing is exactly the 1 % tolerance; 2 are beyond it.
        assertEquals(List.of(), compare("\"woerter\":100", "\"woerter\":99", reference, "wort ".repeat(99)).differences());
        // Dropping to 98 words is 2 %, beyond the 1 % tolerance, and yields exactly one text
        // difference.
        var text = compare("\"woerter\":100", "\"woerter\":98", reference, "wort ".repeat(98)).differences();
        assertEquals(List.of(Texts.get("art.text")), text.stream().map(Difference::key).toList());
    }

    @Test
    void pairAndFileStatus() {
        // Equal checksums end the comparison, whatever else differs.
        assertEquals(PairComparison.Outcome.IDENTICAL,
                DifferenceRules.compare(metrics("x", "\"seiten\":1"), null, metrics("x", "\"seiten\":2"), null, TEN,
                        false).outcome());
        // An error field on the comparison side makes the pair not evaluable, and its message
        // becomes the first difference text.
        PairComparison failed = DifferenceRules.compare(metrics("a", ""), null,
                metrics("b", "\"fehler\":\"kaputt\""), null, TEN, false);
        assertEquals(PairComparison.Outcome.NOT_EVALUABLE, failed.outcome());
        assertEquals(Texts.get("abbruch.vergleich", "kaputt"), failed.differences().get(0).text());

        // The three entries share the path and differ only in state and message.
        SourceEntry present = new SourceEntry("a.pdf", null, SourceEntry.State.PRESENT, null);
        SourceEntry ambiguous = new SourceEntry("a.pdf", null, SourceEntry.State.AMBIGUOUS, "zwei");
        SourceEntry failedEntry = new SourceEntry("a.pdf", null, SourceEntry.State.FAILED, "Fehler");
        // A file missing on one side makes the pair incomplete; ambiguity wins over a failure.
        assertEquals(PairStatus.INCOMPLETE, StatusRules.pairStatus(present, null, null));
        assertEquals(PairStatus.NOT_EVALUABLE, StatusRules.pairStatus(failedEntry, ambiguous, null));
        // One incomplete pair makes the file incomplete even when the others are identical or
        // equivalent, while a deviating pair outranks an incomplete one.
        assertEquals(FileStatus.INCOMPLETE,
                StatusRules.fileStatus(List.of(PairStatus.EQUIVALENT, PairStatus.INCOMPLETE, PairStatus.IDENTICAL)));
        assertEquals(FileStatus.DEVIATING,
                StatusRules.fileStatus(List.of(PairStatus.DEVIATING, PairStatus.INCOMPLETE)));
    }

    /**
     * Reduces a comparison to its difference keys, so the assertions don't depend on the wording
     * of the messages.
     */
    private static List<String> keys(String reference, String comparison) {
        return compare(reference, comparison, null, null).differences().stream().map(Difference::key).toList();
    }

    /**
     * Prepends ONE_PAGE to both field lists, so callers must pass a non-empty field string; an
     * empty one would leave a trailing comma in the JSON.
     */
    private static PairComparison compare(String reference, String comparison, String refText, String cmpText) {
        return DifferenceRules.compare(metrics("r", ONE_PAGE + reference), refText, metrics("c", ONE_PAGE + comparison), cmpText,
                TEN, false);
    }

    /** Messwerte eines PDFs aus JSON, wie sie der Analysezwischenspeicher schreibt. */
    private static FileMetrics metrics(String sha, String fields) {
        // The checksum and the PDF flag are always present; further fields are appended only when
        // given, so an empty string still yields valid JSON with just those two.
        String json = "{\"sha256\":\"" + sha + "\",\"ist_pdf\":true" + (fields.isEmpty() ? "" : "," + fields) + "}";
        return Mappers.json().readValue(json, FileMetrics.class);
    }
}
