package de.cybelio.pruefstand.app.runs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.run.record.ReportBuilder;
import de.cybelio.pruefstand.run.stats.StatsSnapshot;
import de.cybelio.pruefstand.workspace.format.RunReport;

import java.util.List;

/** Wire form of the statistics. */
final class StatsDtos {

    /**
     * Holds only static factories and is never instantiated.
     */
    private StatsDtos() {}

    /** A statistics picture; `restzeit_s` is left out when it is missing. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record StatsDto(@JsonProperty("zaehler") RunReport.Counters counters,
                    @JsonProperty("erfolgreich") RunReport.Stats successful,
                    @JsonProperty("alle") RunReport.Stats all,
                    @JsonProperty("intervall_s") int intervalSeconds,
                    @JsonProperty("zeitreihe") List<RunReport.Slice> series,
                    @JsonProperty("restzeit_s") Double remainingSeconds,
                    @JsonProperty("auftraege_gesamt") long jobsTotal) {}

    static StatsDto of(StatsSnapshot s) {
        if (s == null) return null;
        RunReport.Statistics st = ReportBuilder.statistics(s);
        // An absent remaining time becomes null, so NON_NULL leaves `restzeit_s` out of the JSON.
        Double rest = s.remainingSeconds().isPresent()
                ? s.remainingSeconds().getAsDouble() : null;
        return new StatsDto(ReportBuilder.counters(s), st.successful(), st.all(),
                st.intervalSeconds(), st.series(), rest, s.jobsTotal());
    }

    /**
     * The picture of a past run: its counters and what remains of the statistics.
     * A run without statistics is answered from its counters alone. `null` when the
     * report has no counters.
     */
    static StatsDto of(RunReport report) {
        RunReport.Counters counters = report.counters();
        if (counters == null) return null;
        RunReport.Statistics st = report.statistics();
        if (st == null) {
            // Without statistics, `erfolgreich` and `alle` are omitted, `intervall_s` is 0 and
            // `zeitreihe` is empty. A past run never carries `restzeit_s`.
            return new StatsDto(counters, null, null, 0, List.of(), null, counters.jobsTotal());
        }
        // A missing series is sent as an empty list, so `zeitreihe` always appears as an array and
        // is not dropped by NON_NULL.
        List<RunReport.Slice> series = st.series() != null ? st.series() : List.of();
        return new StatsDto(counters, st.successful(), st.all(), st.intervalSeconds(),
                series, null, counters.jobsTotal());
    }
}
