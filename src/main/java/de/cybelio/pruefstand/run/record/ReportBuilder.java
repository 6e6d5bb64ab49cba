/*
 * Assembles the final run report from the run directory, target spec, parameters, input files, a
 * statistics snapshot and host information. The shorter overload passes no file details, so the
 * per-file field ends up null. Counters and statistics are public, so a snapshot can also be
 * mapped on its own. Statistics, time-series points and token fetches are each copied field by
 * field into the report's own types, and durations held in nanoseconds are converted to seconds.
 */
package de.cybelio.pruefstand.run.record;

import de.cybelio.pruefstand.run.selection.FileDetailsSummary;
import de.cybelio.pruefstand.run.stats.DurationSummary;
import de.cybelio.pruefstand.run.stats.StatsSnapshot;
import de.cybelio.pruefstand.run.stats.TimeSeries;
import de.cybelio.pruefstand.target.auth.TokenStats;
import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.workspace.HostInfo;
import de.cybelio.pruefstand.workspace.Version;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Baut aus dem Stand einer Messung das Abschlussdokument
 * ({@link RunReport}).
 */
public final class ReportBuilder {

    private static final int FORMAT = 1;
    /**
     * Divisor from nanoseconds to seconds, e.g. 2_500_000_000 total token nanoseconds become 2.5.
     */
    private static final double NANOS = 1_000_000_000.0;

    private ReportBuilder() {
    }

    public static RunReport build(RunDirectory dir, String targetName, String state,
                                  OffsetDateTime started, OffsetDateTime finished,
                                  TargetSpec target, RunReport.Parameters parameters,
                                  List<InputFile> files, StatsSnapshot s, HostInfo host,
                                  List<String> serviceVersions) {
        // Delegates with null file details, which fieldsPerFile turns into a null field.
        return build(dir, targetName, state, started, finished, target, parameters, files, s,
                host, serviceVersions, null);
    }

    public static RunReport build(RunDirectory dir, String targetName, String state,
                                  OffsetDateTime started, OffsetDateTime finished,
                                  TargetSpec target, RunReport.Parameters parameters,
                                  List<InputFile> files, StatsSnapshot s, HostInfo host,
                                  List<String> serviceVersions,
                                  FileDetailsSummary fileDetails) {
        // Backslashes become '/', so "in\\a.pdf" is recorded as "in/a.pdf" whatever separator the
        // platform used.
        List<RunReport.FileEntry> fileEntries = files.stream()
                .map(f -> new RunReport.FileEntry(
                        f.relativePath().replace('\\', '/'), f.size()))
                .toList();
        // A host without its own version falls back to the version of the running program.
        String hostVersion = host.version() != null ? host.version() : Version.current();
        // The arguments follow the component order of RunReport, so swapping two fields of the
        // same type would still compile but mislabel them.
        return new RunReport(FORMAT,
                dir.id(),
                targetName,
                state,
                started,
                finished,
                hostVersion,
                host,
                target,
                parameters,
                fileEntries,
                counters(s),
                statistics(s),
                tokens(s.tokens()),
                // Ohne beobachtete Versionen fehlt das Feld
                serviceVersions != null && !serviceVersions.isEmpty()
                        ? List.copyOf(serviceVersions) : null,
                fieldsPerFile(fileDetails));
    }

    private static RunReport.FieldsPerFile fieldsPerFile(FileDetailsSummary details) {
        // Without details the report carries no per-file entry.
        if (details == null) return null;
        return new RunReport.FieldsPerFile(details.fileName(), details.sha256(),
                details.filesWithEntry(), details.files());
    }

    /**
     * Copies the snapshot counters one to one, including the throughput, rate and mean values that
     * were already computed.
     */
    public static RunReport.Counters counters(StatsSnapshot s) {
        return new RunReport.Counters(
                s.jobsTotal(), s.jobsDone(), s.attempts(), s.openCalls(),
                s.converted(), s.errors(), s.timeouts(), s.aborted(), s.retries(),
                s.elapsedSeconds(), s.throughputPerHour(), s.throughput60sPerHour(),
                s.targetRate(), s.actualRate(), s.meanSeconds());
    }

    public static RunReport.Statistics statistics(StatsSnapshot s) {
        List<RunReport.Slice> series = s.series().stream()
                .map(ReportBuilder::slice)
                .toList();
        // Successful attempts and all attempts are summarised separately, followed by the slice
        // interval and the series in snapshot order.
        return new RunReport.Statistics(stats(s.successful()), stats(s.all()),
                s.intervalSeconds(), series);
    }

    private static RunReport.Stats stats(DurationSummary d) {
        return new RunReport.Stats(d.count(), d.min(), d.p50(), d.p95(),
                d.p99(), d.max(), d.mean());
    }

    private static RunReport.Slice slice(TimeSeries.Point p) {
        return new RunReport.Slice(p.startSeconds(), p.p50(), p.p95(), p.p99(),
                p.throughputPerHour(), p.openCalls(), p.errors(), p.timeouts());
    }

    private static RunReport.TokenFetches tokens(TokenStats t) {
        // Missing token statistics yield zeros rather than null, so the token entry is present in
        // every report built here.
        if (t == null) return new RunReport.TokenFetches(0L, 0.0, 0L);
        // Count and failures are passed through, and only the total time is converted to seconds.
        return new RunReport.TokenFetches(t.count(), t.totalNanos() / NANOS, t.failures());
    }
}
