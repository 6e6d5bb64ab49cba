/*
 * Turns a run's conformance key figures into the human-readable output and reports live evaluation
 * progress. `lines` writes a heading, then a padded table, then optional notes. The table has a
 * header row, one row per format group and a total row. The header and every row are built with
 * the same `withTarget` flag, so all rows have the same number of cells. The nested `Progress`
 * writes throttled progress lines and per-file failures to the stream it is given.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.figures.conformance.ConformanceProgress;
import de.cybelio.pruefstand.figures.conformance.FormatGroup;
import de.cybelio.pruefstand.workspace.format.KeyFigures;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

/**
 * Formats the conformance evaluation for humans: a German number table with one row
 * per format group and a total row, followed by notes on claimed-but-invalid and
 * unverifiable files. Also renders the live progress on stderr.
 */
final class ConformancePrinter {

    /**
     * Separator written before every column except the first, so adjacent columns are always at
     * least two spaces apart.
     */
    private static final String GAP = "  ";

    private ConformancePrinter() {}

    static List<String> lines(String runId, KeyFigures.Conformance c) {
        List<String> lines = new ArrayList<>();
        lines.add(Texts.get("auswertung.kopf", runId, c.verapdfVersion()));
        // The header and each row are built from this one flag; `table` takes its column count
        // from the header, so a row with fewer cells would throw an
        // ArrayIndexOutOfBoundsException.
        boolean withTarget = c.targetLevel() != null;
        List<String[]> rows = new ArrayList<>();
        rows.add(header(withTarget ? c.targetLevel() : null));
        // With no groups, the table has only the header and the total row.
        if (c.groups() != null) {
            for (KeyFigures.GroupCounts g : c.groups()) {
                rows.add(row(groupLabel(g.group()), g.files(), g.converted(), g.valid(), g.atLeastTarget(),
                        g.levels(), withTarget));
            }
        }
        KeyFigures.Counts t = c.total();
        rows.add(row(Texts.get("auswertung.gesamt"), t.files(), t.converted(), t.valid(), t.atLeastTarget(),
                t.levels(), withTarget));
        lines.addAll(table(rows));
        // Each note appears only when its total count is positive; a zero count adds no line.
        if (t.claimedInvalid() > 0) {
            lines.add(Texts.get("auswertung.beansprucht.ungueltig", GermanFormat.integer(t.claimedInvalid())));
        }
        if (t.unverifiable() > 0) {
            lines.add(Texts.get("auswertung.nicht.pruefbar", GermanFormat.integer(t.unverifiable())));
        }
        return lines;
    }

    private static String[] header(String targetLevel) {
        List<String> cells = new ArrayList<>(List.of(Texts.get("auswertung.spalte.format"),
                Texts.get("auswertung.spalte.dateien"), Texts.get("auswertung.spalte.konvertiert"),
                Texts.get("auswertung.spalte.gueltig")));
        if (targetLevel != null) {
            cells.add(Texts.get("auswertung.spalte.soll", targetLevel));
        }
        cells.add(Texts.get("auswertung.spalte.stufen"));
        return cells.toArray(String[]::new);
    }

    private static String[] row(String label, long files, long converted, long valid, Long atLeastTarget,
            Map<String, Long> levels, boolean withTarget) {
        List<String> cells = new ArrayList<>(List.of(label, GermanFormat.integer(files), GermanFormat.integer(converted),
                GermanFormat.integer(valid)));
        if (withTarget) {
            // A null count still adds an empty cell, so this row keeps the same width as the
            // header.
            cells.add(atLeastTarget == null ? "" : GermanFormat.integer(atLeastTarget));
        }
        cells.add(levels(levels));
        return cells.toArray(String[]::new);
    }

    /** Level counts as {@code level: count}, comma-separated; empty without levels. */
    static String levels(Map<String, Long> levels) {
        if (levels == null || levels.isEmpty()) {
            return "";
        }
        // Entries follow the map's iteration order, and the key `kein_pdfa` is replaced by its
        // localized text; for example, {"2b"=3, "kein_pdfa"=1} gives "2b: 3, " followed by that
        // text and ": 1".
        return levels.entrySet().stream()
                .map(e -> ("kein_pdfa".equals(e.getKey())
                        ? Texts.get("auswertung.kein.pdfa") : e.getKey()) + ": " + GermanFormat.integer(e.getValue()))
                .collect(Collectors.joining(", "));
    }

    private static String groupLabel(String code) {
        // Searches the enum values for a matching code; a code with no matching group is shown
        // unchanged.
        return Arrays.stream(FormatGroup.values()).filter(g -> g.code().equals(code))
                .findFirst().map(FormatGroup::label).orElse(code);
    }

    /** Right-aligned columns, left-aligned first (name) and last (levels). */
    private static List<String> table(List<String[]> rows) {
        // The header row is first, so it fixes the column count for every row.
        int columns = rows.getFirst().length;
        int[] widths = new int[columns];
        for (String[] row : rows) {
            for (int i = 0; i < columns; i++) {
                widths[i] = Math.max(widths[i], row[i].length());
            }
        }
        List<String> lines = new ArrayList<>();
        for (String[] row : rows) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < columns; i++) {
                boolean left = i == 0 || i == columns - 1;
                // The padding makes up the difference to the widest cell; a cell "12" in a column
                // 5 wide gets 3 spaces before it when right-aligned, or after it when
                // left-aligned.
                String pad = " ".repeat(widths[i] - row[i].length());
                line.append(i == 0 ? "" : GAP).append(left ? row[i] + pad : pad + row[i]);
            }
            // Removes the padding of the left-aligned last column, and the gap left by an empty
            // levels cell.
            lines.add(line.toString().stripTrailing());
        }
        return lines;
    }

    /** The live progress line on stderr: the first file, then at most once per interval, and the last. */
    static final class Progress implements ConformanceProgress {

        static final Duration INTERVAL = Duration.ofSeconds(10L);

        private final PrintStream err;
        private final boolean enabled;
        private final LongSupplier nanos;
        /**
         * `nanos` value at the last printed line; it is only compared once `printedAny` is true.
         */
        private long last;
        private boolean printedAny;

        Progress(PrintStream err, boolean enabled, LongSupplier nanos) {
            this.err = err;
            this.enabled = enabled;
            this.nanos = nanos;
        }

        @Override
        public void fileDone(int done, int total) {
            if (!enabled) {
                return;
            }
            long now = nanos.getAsLong();
            // The first call always prints, and so does the final one (`done == total`); a call in
            // between prints only if 10 seconds have passed since the last line. For example,
            // lines at 0 s and 11 s are printed, but a call at 4 s is skipped.
            if (!printedAny || done == total || now - last >= INTERVAL.toNanos()) {
                err.println(Texts.get("auswertung.fortschritt", GermanFormat.integer(done), GermanFormat.integer(total),
                        (long) total));
                last = now;
                printedAny = true;
            }
        }

        @Override
        public void fileFailed(String relativePath, String message) {
            // Unlike `fileDone`, this ignores `enabled`, so failure lines appear even when
            // progress output is switched off.
            err.println(Texts.get("auswertung.datei.nicht.pruefbar", relativePath, message));
        }
    }
}
