/*
 * Aggregates per-file comparison entries into one Summary: a count per status plus, for each
 * source position, validation counts, durations, sizes and change categories. Each FileEntry's
 * perSource list must be index-aligned with the sources list, with index 0 as the reference,
 * because source(i, files) reads both get(0) and get(i). Both maps are LinkedHashMaps pre-seeded
 * from the enums, so every known status and category appears in enum order, with 0 when unused.
 */
package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.analysis.verapdf.ValidationResult;
import de.cybelio.pruefstand.compare.model.DifferenceEntry;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Percent;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.compare.model.SourceSummary;
import de.cybelio.pruefstand.compare.model.Summary;
import de.cybelio.pruefstand.compare.rules.Category;
import de.cybelio.pruefstand.compare.status.FileStatus;
import de.cybelio.pruefstand.compare.status.PairStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Baut die Gesamt-Zusammenfassung: je Status eine Zahl und je Quelle Prüfergebnis, Größe, Dauer und Änderungsarten. */
final class SummaryBuilder {

    private SummaryBuilder() {
    }

    /** Zählt die Dateien je Status und fasst jede Quelle zusammen; Dateien ohne Messung zählen in der Quelle nicht mit. */
    static Summary build(List<Source> sources, List<FileEntry> files) {
        Map<String, Integer> byStatus = new LinkedHashMap<>();
        Arrays.stream(FileStatus.values()).forEach(s -> byStatus.put(s.id(), 0));
        // A status id outside FileStatus is not rejected: merge adds it as a new key after the
        // seeded ones.
        files.forEach(f -> byStatus.merge(f.status(), 1, Integer::sum));

        Map<String, SourceSummary> perSource = new LinkedHashMap<>();
        for (int i = 0; i < sources.size(); i++) {
            perSource.put(sources.get(i).abbreviation(), source(i, files));
        }
        return new Summary(files.size(), byStatus, perSource);
    }

    /**
     * The reference position contributes only validation counts and durations. Categories and
     * sizes are gathered only for positions greater than 0, because they describe a difference
     * from the reference.
     */
    private static SourceSummary source(int position, List<FileEntry> files) {
        Map<String, Integer> categories = new LinkedHashMap<>();
        Arrays.stream(Category.values()).forEach(c -> categories.put(c.id(), 0));
        long refSize = 0;
        long sourceSize = 0;
        boolean sized = false;
        int compliant = 0;
        int targetReached = 0;
        List<Double> durations = new ArrayList<>();
        for (FileEntry file : files) {
            SourceFile ref = file.perSource().get(0);
            SourceFile mine = file.perSource().get(position);
            FileMetrics m = mine.metrics();
            // A file without metrics for this source is left out of every count here, including
            // compliance and durations, though it still counts in the overall status totals.
            if (m == null) {
                continue;
            }
            // Only an explicit true counts; false and null, meaning not validated, both add
            // nothing. The first call reads the claimed result and the second the target result.
            compliant += Boolean.TRUE.equals(result(m, true)) ? 1 : 0;
            targetReached += Boolean.TRUE.equals(result(m, false)) ? 1 : 0;
            if (m.durationSeconds() != null) {
                durations.add(m.durationSeconds());
            }
            if (position > 0) {
                countCategories(mine, categories);
                // Sizes are summed only when both the reference and this source have one, so both
                // totals cover the same files. For example, reference 100 and 200 against 80 and
                // 250 gives 300 and 330, which go to Percent.change.
                if (ref.metrics() != null && ref.metrics().size() != null && m.size() != null) {
                    refSize += ref.metrics().size();
                    sourceSize += m.size();
                    sized = true;
                }
            }
        }
        boolean compared = position > 0;
        // With no file sized on both sides, the size totals and the percentage are null rather
        // than 0, so "no data" is not shown as "no change".
        Double percent = compared && sized ? Percent.change(sourceSize, refSize) : null;
        return new SourceSummary(
                compared ? categories : Map.of(),
                compared && sized ? refSize : null,
                compared && sized ? sourceSize : null,
                percent,
                compliant,
                targetReached,
                durations.isEmpty() ? null : durations.stream().mapToDouble(Double::doubleValue).sum(),
                durations.isEmpty() ? null : median(durations));
    }

    /** Prüfergebnis einer Datei; null, wo nicht geprüft wurde. */
    private static Boolean result(FileMetrics m, boolean selfReported) {
        // Null means not validated: either no validations at all, or no result of the requested
        // kind.
        if (m.validations() == null) {
            return null;
        }
        ValidationResult r = selfReported ? m.validations().claimed() : m.validations().target();
        return r == null ? null : r.compliant();
    }

    private static void countCategories(SourceFile source, Map<String, Integer> categories) {
        // Only files whose pair status is DEVIATING count. The set counts each category once per
        // file, so three differences in one category add 1, not 3.
        if (!PairStatus.DEVIATING.id().equals(source.pairStatus())) {
            return;
        }
        Set<String> seen = new HashSet<>();
        for (DifferenceEntry d : source.differences()) {
            seen.add(d.category());
        }
        seen.forEach(c -> categories.merge(c, 1, Integer::sum));
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. Callers pass only non-empty lists. For
     * example, [3, 1, 2] gives 2, and [4, 1, 3, 2] gives (2 + 3) / 2 = 2.5.
     */
    private static double median(List<Double> values) {
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int n = sorted.size();
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
    }
}
