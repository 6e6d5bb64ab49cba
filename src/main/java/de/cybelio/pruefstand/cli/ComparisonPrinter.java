package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.compare.engine.ComparisonObserver;
import de.cybelio.pruefstand.compare.engine.ComparisonPhase;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.report.pdf.PdfCheck;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Progress of the comparison on stderr: an update at most once per second, and always on a phase
 * change and when a phase is complete; the closing stdout output carries the summary. The clock is
 * injectable, so the throttling is reproducible.
 */
final class ComparisonPrinter implements ComparisonObserver {

    private static final long INTERVAL_NANOS = 1_000_000_000L;

    /** The status keys in the order of the summary. */
    private static final List<String> STATES = List.of(
            "identisch", "gleichwertig", "unvollstaendig", "abweichend", "nicht_auswertbar");

    private final PrintStream err;
    private final boolean enabled;
    private final LongSupplier nanos;

    /**
     * Starts at 0. The first call always prints anyway, because `lastPhase` is still null.
     */
    private long last;
    private ComparisonPhase lastPhase;

    ComparisonPrinter(PrintStream err, boolean enabled, LongSupplier nanos) {
        this.err = err;
        this.enabled = enabled;
        this.nanos = nanos;
    }

    @Override
    public void progress(int done, int total) {
        progress(ComparisonPhase.ANALYSIS, done, total);
    }

    @Override
    public void progress(ComparisonPhase phase, int done, int total) {
        if (!enabled) {
            return;
        }
        long now = nanos.getAsLong();
        // If the last print was at 0.4 s, a call at 1.3 s is skipped and one at 1.4 s prints. A
        // change of phase or a completed phase (done == total) always prints.
        if (phase != lastPhase || done == total || now - last >= INTERVAL_NANOS) {
            String key = phase == ComparisonPhase.OPTICS
                    ? "abgleich.fortschritt.optik" : "abgleich.fortschritt";
            err.println(Texts.get(key, GermanFormat.integer(done), GermanFormat.integer(total),
                    (long) total));
            last = now;
            lastPhase = phase;
        }
    }

    /**
     * Files with findings — everything that is neither identical nor equivalent; 0 without a
     * summary. The exit code is based on this number.
     */
    static int withFindings(ComparisonResult result) {
        if (result.summary() == null) {
            return 0;
        }
        Map<String, Integer> status = result.summary().status();
        // For 10 files with 6 identical and 2 equivalent, the result is 10 − 6 − 2 = 2. Missing
        // status keys count as 0.
        return result.summary().files()
                - status.getOrDefault("identisch", 0)
                - status.getOrDefault("gleichwertig", 0);
    }

    /** Closing stdout output in plain text: status summary, result folder. */
    static List<String> lines(ComparisonResult result, Path directory) {
        Map<String, Integer> status = result.summary().status();
        // The counts follow the order of `STATES`, which the message's placeholders rely on.
        Object[] counts = STATES.stream()
                .map(key -> GermanFormat.integer(status.getOrDefault(key, 0)))
                .toArray();
        return List.of(
                Texts.get("abgleich.status", counts),
                Texts.get("abgleich.abschluss", GermanFormat.integer(result.summary().files()),
                        GermanFormat.integer(withFindings(result)),
                        directory.toAbsolutePath().toString(), (long) result.summary().files()));
    }

    /** The same summary as JSON for {@code --json}. */
    static String json(ComparisonResult result, Path directory) {
        ObjectNode node = Mappers.json().createObjectNode();
        node.put("id", result.id());
        node.put("bezeichnung", result.label());
        node.put("zustand", result.state());
        node.put("abgleichordner", directory.toAbsolutePath().toString());
        ComparisonDirectory dir = new ComparisonDirectory(directory);
        // The short-report keys appear only when the PDF file exists.
        if (Files.isRegularFile(dir.pdf())) {
            node.put("kurzbericht", dir.pdf().toAbsolutePath().toString());
            // Only a present check result yields a conformity flag; an absent one is omitted
            // instead of inventing an outcome.
            PdfCheck.Verdict verdict = PdfCheck.verdict(dir.pdfCheck());
            if (verdict != PdfCheck.Verdict.ABSENT) {
                node.put("kurzbericht_konform", !verdict.failed());
            }
        }
        node.put("dateien", result.summary().files());
        node.put("mit_unterschieden", withFindings(result));
        ObjectNode status = node.putObject("status");
        // All five status keys are always written, with 0 for any the summary lacks, so consumers
        // see a fixed shape.
        STATES.forEach(key -> status.put(key, result.summary().status().getOrDefault(key, 0)));
        ArrayNode sources = node.putArray("quellen");
        for (Source source : result.sources()) {
            ObjectNode entry = sources.addObject();
            entry.put("kuerzel", source.abbreviation());
            entry.put("rolle", source.role());
            entry.put("art", source.kind());
            entry.put("quelle_id", source.sourceId());
            entry.put("pfad", source.path());
        }
        return Mappers.json().writeValueAsString(node);
    }
}
