package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.compare.model.Assessment;
import de.cybelio.pruefstand.compare.model.ComparisonParameters;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.DifferenceEntry;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Quota;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.compare.model.SourceSummary;
import de.cybelio.pruefstand.compare.text.Texts;
import de.cybelio.pruefstand.report.html.Format;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the short report draws on, gathered once.
 *
 * <p>The per-run figures are counted over the compared files; the overall status
 * counts and the file count come from the summary when there is one.
 */
final class ReportData {

    /** The status's column order, as its identifier. */
    static final List<String> STATUS_ORDER =
            List.of("identisch", "gleichwertig", "abweichend", "nicht_auswertbar", "unvollstaendig");

    /** The categories' column order. */
    static final List<String> CATEGORIES =
            List.of("groesse", "qualitaet", "konformitaet", "barrierefreiheit");

    private static final String WORSE = "schlechter";
    private static final String UNUSABLE = "unbrauchbar";

    final ComparisonResult result;
    final List<RunFigures> runs;
    /** The comparison's overall status counts, by identifier. */
    final Map<String, Integer> status;
    final int files;

    final Notes notes = new Notes();
    final Ranking ranking;
    /** The number of assessments marked stale. */
    final int staleVerdicts;

    private ReportData(ComparisonResult result, List<RunFigures> runs, Map<String, Integer> status,
                       int files, Ranking ranking, int staleVerdicts) {
        this.result = result;
        this.runs = runs;
        this.status = status;
        this.files = files;
        this.ranking = ranking;
        this.staleVerdicts = staleVerdicts;
    }

    /** The report's figures for the given comparison. */
    static ReportData of(ComparisonResult result) {
        List<Source> sources = result.sources();
        List<Source> comparisons = sources.stream().filter(s -> !s.isReference()).toList();
        // These arrays are indexed by position in sources, reference included. The ranking's pairs
        // use comparison positions only.
        int[] present = new int[sources.size()];
        int[][] pairStatus = new int[sources.size()][STATUS_ORDER.size()];
        int[] opticsDiffer = new int[sources.size()];
        int[] opticsCompared = new int[sources.size()];
        Map<String, Integer> counted = new LinkedHashMap<>();
        Ranking ranking = new Ranking(comparisons);
        String opticsKey = Texts.get("art.optik");
        List<Notes.Note> notes = new ArrayList<>();
        int stale = 0;

        for (FileEntry file : result.files()) {
            counted.merge(file.status(), 1, Integer::sum);
            List<SourceFile> pairs = new ArrayList<>(comparisons.size());
            for (int i = 0; i < sources.size(); i++) {
                SourceFile pair = pairOf(file, sources.get(i), i);
                if (pair != null && "vorhanden".equals(pair.state())) {
                    // Presence is counted for the reference too, before the reference is skipped
                    // below.
                    present[i]++;
                }
                if (sources.get(i).isReference()) {
                    continue;
                }
                // Null pairs are kept so the list stays aligned with the comparisons for the
                // ranking.
                pairs.add(pair);
                if (pair == null) {
                    continue;
                }
                int index = STATUS_ORDER.indexOf(pair.pairStatus());
                if (index >= 0) {
                    // A pair status outside STATUS_ORDER is not counted in any column.
                    pairStatus[i][index]++;
                }
                if (pair.differences().stream().map(DifferenceEntry::key).anyMatch(opticsKey::equals)) {
                    opticsDiffer[i]++;
                }
                if (compared(pair)) {
                    opticsCompared[i]++;
                }
                Assessment a = pair.assessment();
                // Stale assessments are only counted; observations are collected only for
                // worse and unusable verdicts.
                if (a != null && a.stale()) {
                    // A stale assessment yields no note, even when its verdict is worse or
                    // unusable.
                    stale++;
                } else if (a != null && ("schlechter".equals(a.verdict()) || "unbrauchbar".equals(a.verdict()))
                        && a.note() != null && !a.note().isBlank()) {
                    // The run stored here is the index in sources, with the reference included.
                    notes.add(new Notes.Note(file.path(), sources.get(i).abbreviation(), i, a.verdict(), a.note()));
                }
            }
            ranking.add(file, pairs);
        }

        List<RunFigures> runs = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            Source source = sources.get(i);
            runs.add(new RunFigures(source, summaryOf(result, source), present[i], pairStatus[i],
                    opticsDiffer[i], opticsCompared[i],
                    pairStatus[i][STATUS_ORDER.indexOf(ReportData.DEVIATING)], quotaOf(result, source)));
        }

        // The summary's status counts take precedence over the ones counted from the
        // files when the summary carries any.
        Map<String, Integer> status = result.summary() != null && !result.summary().status().isEmpty()
                ? result.summary().status() : counted;
        // The file count follows the summary whenever there is one, even when its status map is
        // empty and the counted statuses are used.
        int files = result.summary() == null ? result.files().size() : result.summary().files();
        ReportData data = new ReportData(result, List.copyOf(runs), status, files, ranking, stale);
        // The notes go into the final field that was created along with the object.
        notes.forEach(data.notes::add);
        return data;
    }

    /** Whether the comparison file carries an assessment at all. */
    boolean assessed() {
        return result.assessment() != null;
    }

    /** Whether the comparison's parameters carry optics settings. */
    boolean optics() {
        ComparisonParameters p = result.parameters();
        return p != null && p.opticsSettings() != null;
    }

    /** The runs in column order, without the reference. */
    List<RunFigures> comparisons() {
        return runs.stream().filter(r -> !r.reference()).toList();
    }

    /** The reference run; the first run when none is marked, null when there are no runs. */
    RunFigures reference() {
        return runs.stream().filter(RunFigures::reference).findFirst()
                .orElse(runs.isEmpty() ? null : runs.get(0));
    }

    /** Whether the runs with parameters give more than one document order. */
    boolean ordersDiffer() {
        // Runs without parameters are ignored. With one such run or none, the orders never differ.
        return runs.stream()
                .filter(r -> r.source().run() != null && r.source().run().parameters() != null)
                .map(r -> Format.order(r.source().run().parameters()))
                .distinct().count() > 1;
    }

    /** The throughput axis's end: the fastest run's throughput, rounded up to a step of
     *  half its decade. Zero when no run reported any. */
    double throughputScale() {
        double max = runs.stream().map(r -> r.source().run())
                .filter(r -> r != null && r.throughputPerHour() != null)
                .mapToDouble(r -> r.throughputPerHour()).max().orElse(0);
        if (max <= 0) {
            return 0;
        }
        // The step is half the leading power of ten. A maximum of 3700 gives a step of 500 and an
        // axis end of 4000. A maximum of 80 gives a step of 5 and stays 80.
        double step = Math.pow(10, Math.floor(Math.log10(max))) / 2;
        return Math.ceil(max / step) * step;
    }

    /** The overall status's count, zero when the identifier does not occur. */
    int status(String id) {
        return status.getOrDefault(id, 0);
    }

    /** A pair counts as optically compared when at least one page share was measured. */
    private static boolean compared(SourceFile pair) {
        return pair.optics() != null
                && pair.optics().pages().stream().anyMatch(p -> p.sharePercent() != null);
    }

    /** The file's pair for the source: the one at its index when the abbreviation matches,
     *  otherwise the first with that abbreviation. */
    private static SourceFile pairOf(FileEntry file, Source source, int index) {
        List<SourceFile> pairs = file.perSource();
        // This is the fast path when perSource follows source order. Otherwise the first pair with
        // a matching abbreviation is used, or null when there is none.
        if (index < pairs.size() && source.abbreviation().equals(pairs.get(index).abbreviation())) {
            return pairs.get(index);
        }
        return pairs.stream().filter(p -> source.abbreviation().equals(p.abbreviation())).findFirst().orElse(null);
    }

    /** The comparison-wide figures of the source; null without a summary. */
    private static SourceSummary summaryOf(ComparisonResult result, Source source) {
        // A source that is absent from the summary's per-source map also gives null.
        return result.summary() == null ? null : result.summary().perSource().get(source.abbreviation());
    }

    /** The assessment's quota for the source; null for the reference or without an assessment. */
    private static Quota quotaOf(ComparisonResult result, Source source) {
        return result.assessment() != null && !source.isReference()
                ? result.assessment().quotas().get(source.abbreviation()) : null;
    }

    private static final String DEVIATING = "abweichend";
}
