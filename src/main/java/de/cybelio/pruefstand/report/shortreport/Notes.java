package de.cybelio.pruefstand.report.shortreport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The observations written beside the verdicts, collected for the report.
 */
final class Notes {

    /** One observation, with the file, the run and the verdict it belongs to. */
    record Note(String path, String letter, int run, String verdict, String text) {}

    static final int LIMIT = 20;

    static final Comparator<Note> ORDER = Comparator.comparing(Note::path).thenComparingInt(Note::run);

    private final List<Note> all = new ArrayList<>();

    void add(Note note) {
        all.add(note);
    }

    int total() {
        return all.size();
    }

    /** The number of runs that wrote at least one observation. */
    int floor() {
        return (int) all.stream().map(Note::run).distinct().count();
    }

    /** Up to {@code count} observations, taken round-robin over the runs so that no
     *  run owns the selection, then sorted by path and run. */
    List<Note> pick(int count) {
        Map<Integer, List<Note>> perRun = new LinkedHashMap<>();
        // Sorting by run first makes the map's run order ascending and leaves each run's list
        // ordered by path.
        all.stream().sorted(Comparator.comparingInt(Note::run).thenComparing(Note::path))
                .forEach(n -> perRun.computeIfAbsent(n.run(), k -> new ArrayList<>()).add(n));
        List<Note> out = new ArrayList<>();
        // Capping the limit at the total guarantees the loop ends, since each round adds at least
        // one note while any remain. With runs holding 3 and 1 notes and count 3, round 0 takes
        // one from each run and round 1 takes the second note of the first run.
        int limit = Math.min(count, all.size());
        for (int round = 0; out.size() < limit; round++) {
            for (List<Note> notes : perRun.values()) {
                if (round < notes.size() && out.size() < limit) {
                    out.add(notes.get(round));
                }
            }
        }
        out.sort(ORDER);
        return out;
    }
}
