package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.analysis.optics.OpticsSettings;
import de.cybelio.pruefstand.analysis.optics.PageDiff;
import de.cybelio.pruefstand.compare.input.SourceEntry;
import de.cybelio.pruefstand.compare.model.DifferenceEntry;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Optics;
import de.cybelio.pruefstand.compare.model.OpticsPage;
import de.cybelio.pruefstand.compare.model.OpticsParameters;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.compare.rules.Difference;
import de.cybelio.pruefstand.compare.rules.OpticsRules;
import de.cybelio.pruefstand.compare.status.PairStatus;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The optional visual comparison after the structural one. Compares PDF files
 * that deviate from the first source page by page, up to
 * {@value #MAX_WORKERS} files at a time, each within a time limit. Checkable
 * files beyond the configured maximum are marked as not checked.
 */
final class OpticsPhase {

    static final Duration FILE_LIMIT = Duration.ofSeconds(300);

    /**
     * The most files compared at a time, whatever thread count is requested.
     */
    static final int MAX_WORKERS = 2;

    /**
     * The first segment of the difference image links.
     */
    static final String FOLDER = "optik";

    private final OpticsParameters parameters;
    private final List<RunSource> sources;
    private final Path staging;
    private final int workers;
    private final PageComparer comparer;
    private final Duration limit;
    private final Cancellation cancel;
    private final ComparisonProgress progress;

    OpticsPhase(OpticsParameters parameters, List<RunSource> sources, Path staging,
            int threads, PageComparer comparer, Duration limit, Cancellation cancel,
            ComparisonProgress progress) {
        this.parameters = parameters;
        this.sources = sources;
        this.staging = staging;
        // Clamped to 1..MAX_WORKERS, e.g. 8 requested threads give 2 and 0 give 1.
        this.workers = Math.max(1, Math.min(MAX_WORKERS, threads));
        this.comparer = comparer;
        this.limit = limit;
        this.cancel = cancel;
        this.progress = progress;
    }

    /**
     * Compares the checkable files in list order, up to the configured
     * maximum (0 meaning all), and marks the remaining ones as not checked.
     *
     * @return the new list, or {@code null}, when the run was abandoned.
     */
    List<FileEntry> run(List<FileEntry> files) {
        // Indices into files of entries with at least one checkable source.
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (!checkable(files.get(i)).isEmpty()) {
                candidates.add(i);
            }
        }
        int max = parameters.maxFiles();
        // E.g. max 3 with 5 candidates compares the first 3 in list order and marks the other 2 as
        // not checked.
        int chosen = max == 0 ? candidates.size() : Math.min(max, candidates.size());
        List<FileEntry> out = new ArrayList<>(files);
        // One shared Optics without pages for every source that is skipped.
        Optics skipped = new Optics(List.of(), OpticsRules.notChecked(max), null);
        for (int c = chosen; c < candidates.size(); c++) {
            int index = candidates.get(c);
            out.set(index, mark(files.get(index), skipped));
        }
        // Nothing to compare: no pool is started and no progress is reported.
        if (chosen == 0) {
            return out;
        }
        return compareChosen(candidates.subList(0, chosen), out);
    }

    /**
     * Compares the chosen files, up to {@code workers} at a time and each
     * within the time limit, and writes the results into {@code out}.
     *
     * @return {@code out} with the results, or {@code null}, when the run was
     *         abandoned.
     */
    private List<FileEntry> compareChosen(List<Integer> chosen, List<FileEntry> out) {
        progress.startOptics(chosen.size());
        AtomicInteger counter = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(workers, runnable -> {
            Thread thread = new Thread(runnable, "abgleich-optik-arbeiter-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        try {
            List<Future<List<OpticsFileJob.Outcome>>> futures = new ArrayList<>();
            List<OpticsFileJob> jobs = new ArrayList<>();
            for (Integer candidate : chosen) {
                int index = candidate;
                OpticsFileJob job = job(out.get(index));
                jobs.add(job);
                // Each job runs its comparison in a thread of its own; the pool thread waits for
                // it, so at most workers comparisons run at a time.
                futures.add(pool.submit(() -> {
                    try {
                        List<OpticsFileJob.Outcome> result = job.run();
                        // Counted also when the job ended by timeout or failure, as long as it
                        // returned outcomes.
                        progress.advanceOptics();
                        return result;
                    } catch (InterruptedException e) {
                        // A pool thread interrupted by shutdownNow gives no outcomes; null is
                        // taken as an abandoned run.
                        return null;
                    }
                }));
            }
            for (int i = 0; i < chosen.size(); i++) {
                List<OpticsFileJob.Outcome> outcomes =
                        ComparisonEngine.await(futures.get(i), cancel);
                if (outcomes == null) {
                    return null;
                }
                int index = chosen.get(i);
                out.set(index, apply(out.get(index), jobs.get(i).pairs(), outcomes));
            }
            // A cancellation noticed after all results arrived still abandons the whole list.
            return cancel.requested() ? null : out;
        } finally {
            // Interrupts running jobs, which then give up their results and delete their images.
            pool.shutdownNow();
            ComparisonEngine.awaitTermination(pool, cancel);
        }
    }

    /**
     * The indices of the sources whose file deviates from the first source's
     * and, like it, is an available PDF; empty when the first source's file is
     * none.
     */
    private List<Integer> checkable(FileEntry file) {
        List<Integer> out = new ArrayList<>();
        // Source 0 is the reference; without a readable reference PDF, no pair of this file is
        // checkable.
        if (!pdf(file.perSource().get(0)) || entry(0, file) == null) {
            return out;
        }
        for (int i = 1; i < file.perSource().size(); i++) {
            SourceFile own = file.perSource().get(i);
            // Only sources whose file deviates from the reference are compared.
            if (PairStatus.DEVIATING.id().equals(own.pairStatus()) && pdf(own)
                    && entry(i, file) != null) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * A file counts as PDF only when it also has PDF metrics, not by the
     * marker alone.
     */
    private static boolean pdf(SourceFile file) {
        return file.metrics() != null && Boolean.TRUE.equals(file.metrics().pdf())
                && file.metrics().pdfMetrics() != null;
    }

    private SourceEntry entry(int source, FileEntry file) {
        // null when this source has no file under the entry's key.
        return sources.get(source).files().entries().get(file.key());
    }

    private FileEntry mark(FileEntry file, Optics optics) {
        List<SourceFile> perSource = new ArrayList<>(file.perSource());
        for (Integer candidate : checkable(file)) {
            int i = candidate;
            // Only the checkable sources get the not-checked optics; the difference passed is
            // null.
            perSource.set(i, perSource.get(i).withOptics(optics, null));
        }
        return new FileEntry(file.path(), file.key(), file.status(), perSource);
    }

    private OpticsFileJob job(FileEntry file) {
        // Not null here, because job is only built for candidates, whose reference entry exists.
        Path reference = entry(0, file).file();
        List<OpticsFileJob.Pair> pairs = new ArrayList<>();
        for (Integer candidate : checkable(file)) {
            int i = candidate;
            pairs.add(new OpticsFileJob.Pair(i, sources.get(i).abbreviation(),
                    reference, entry(i, file).file()));
        }
        OpticsSettings settings = new OpticsSettings(
                parameters.pages(), parameters.dpi(), parameters.colorDistance());
        // One image folder per file below the staging folder; the pair abbreviations keep the
        // sources apart in it.
        return new OpticsFileJob(pairs, staging.resolve(file.path()),
                settings, comparer, limit);
    }

    private FileEntry apply(FileEntry file, List<OpticsFileJob.Pair> pairs,
            List<OpticsFileJob.Outcome> outcomes) {
        List<SourceFile> perSource = new ArrayList<>(file.perSource());
        double threshold = parameters.thresholdPercent();
        for (int i = 0; i < pairs.size(); i++) {
            OpticsFileJob.Outcome outcome = outcomes.get(i);
            List<OpticsPage> pages = outcome.pages().stream().map(this::page).toList();
            // Without pages, e.g. when the comparison failed before the first page, the threshold
            // flag stays null.
            Optics optics = new Optics(pages, outcome.message(),
                    pages.isEmpty() ? null
                            : OpticsRules.aboveThreshold(pages, threshold));
            DifferenceEntry difference = OpticsRules.difference(pages, threshold)
                    .map(Difference::entry).orElse(null);
            // Outcome i belongs to pair i; the pair's source index picks the SourceFile to update.
            int source = pairs.get(i).source();
            perSource.set(source, perSource.get(source).withOptics(optics, difference));
        }
        return new FileEntry(file.path(), file.key(), file.status(), perSource);
    }

    private OpticsPage page(PageDiff diff) {
        return new OpticsPage(diff.page(),
                diff.sharePercent() == null ? null : OpticsRules.round(diff.sharePercent()),
                diff.dpi(), diff.image() == null ? null : link(diff.image()),
                diff.hint() == null ? null : diff.hint().label());
    }

    /**
     * The list with the difference image links removed from all optics pages.
     */
    static List<FileEntry> withoutImages(List<FileEntry> files) {
        // Keeps every optics field except the image links.
        return files.stream().map(f -> new FileEntry(f.path(), f.key(), f.status(),
                f.perSource().stream().map(s -> s.optics() == null ? s
                        : s.withOptics(new Optics(s.optics().pages().stream()
                                .map(p -> new OpticsPage(p.page(), p.sharePercent(), p.dpi(),
                                        null, p.hint())).toList(),
                                s.optics().message(), s.optics().aboveThreshold()), null))
                        .toList())).toList();
    }

    /**
     * The image link: {@link #FOLDER} followed by the image's path below the
     * staging folder.
     */
    private String link(Path image) {
        StringBuilder out = new StringBuilder(FOLDER);
        for (Path part : staging.relativize(image.toAbsolutePath().normalize())) {
            // Joined with '/' whatever the platform separator, e.g. staging/x/B-seite-2.png
            // becomes "optik/x/B-seite-2.png".
            out.append('/').append(part);
        }
        return out.toString();
    }

}
