package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.compare.status.FileStatus;
import de.cybelio.pruefstand.report.text.Texts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The twenty files that deviate the most.
 *
 * <p>Ranked by the number of deviations summed over every comparison. The status
 * only breaks ties, so that of two files with the same count the one rated harsher
 * comes first; the path breaks the rest.
 */
final class Ranking {

    static final int LIMIT = 20;

    /** One ranked file.
     *
     *  <p>{@code counts} carries one entry per comparison, in the column order of the
     *  table; -1 stands for a run that did not deliver the file at all. */
    record Ranked(String path, String status, int[] counts, int sum, List<String> texts) {}

    /**
     * Severity compares FileStatus ordinals, so harsher statuses must be declared later in the
     * enum.
     */
    static final Comparator<Ranked> ORDER =
            Comparator.comparingInt(Ranked::sum).reversed()
                    .thenComparing(Comparator.comparingInt((Ranked r) -> severity(r.status())).reversed())
                    .thenComparing(Ranked::path);

    /**
     * The reversed order puts the weakest kept file at the head, so poll drops it once more than
     * LIMIT are held. top() restores ranking order.
     */
    private final PriorityQueue<Ranked> best = new PriorityQueue<>(ORDER.reversed());
    private final List<Source> comparisons;
    private int candidates;

    Ranking(List<Source> comparisons) {
        this.comparisons = comparisons;
    }

    /** Offers one file; files without a single deviation and with an identical or
     *  equivalent status stay out. */
    void add(FileEntry file, List<SourceFile> pairs) {
        int[] counts = new int[comparisons.size()];
        int sum = 0;
        // The set drops repeated texts and keeps them in first-seen order.
        Set<String> texts = new LinkedHashSet<>();
        // pairs holds one entry per non-reference run, in comparison order. This keeps the indexes
        // of counts and comparisons aligned.
        for (int i = 0; i < pairs.size(); i++) {
            SourceFile pair = pairs.get(i);
            // A run that lacks the file counts -1 and adds nothing to the sum.
            if (pair == null || "fehlt".equals(pair.state())) {
                counts[i] = -1;
                texts.add(Texts.get("kurz.datei.fehlt", comparisons.get(i).abbreviation()));
                continue;
            }
            counts[i] = pair.differences().size();
            sum += counts[i];
            if ("fehlgeschlagen".equals(pair.state())) {
                texts.add(Texts.get("kurz.datei.fehlgeschlagen", comparisons.get(i).abbreviation()));
            }
            pair.differences().forEach(d -> texts.add(d.text()));
        }
        // A file without a single listed difference still counts when its status is worse
        // than equivalent; an equivalent status with nothing to show stays out.
        if (sum == 0 && severity(file.status()) <= FileStatus.EQUIVALENT.ordinal()) {
            return;
        }
        // This counts every admitted file, including files later pushed out of the top twenty.
        candidates++;
        best.add(new Ranked(file.path(), file.status(), counts, sum, List.copyOf(texts)));
        if (best.size() > LIMIT) {
            best.poll();
        }
    }

    int candidates() {
        return candidates;
    }

    List<Ranked> top() {
        List<Ranked> out = new ArrayList<>(best);
        out.sort(ORDER);
        return out;
    }

    /** The ordinal of a status identifier; one that is not known takes the rank
     *  of a file that could not be evaluated. */
    static int severity(String status) {
        for (FileStatus value : FileStatus.values()) {
            if (value.id().equals(status)) {
                return value.ordinal();
            }
        }
        return FileStatus.NOT_EVALUABLE.ordinal();
    }
}
