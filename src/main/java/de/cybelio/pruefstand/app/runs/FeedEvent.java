package de.cybelio.pruefstand.app.runs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Ein Ereignis des Live-Feeds.
 *
 * <p>Normale Events tragen nur den Zuwachs seit dem letzten Abruf; ein Voll-Event
 * ({@link #full() voll}) traegt den gesamten gepufferten Stand. Ein Abschluss-Event
 * ist als {@link #complete() komplett} markiert.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
record FeedEvent(
        @JsonProperty("zustand") String state,
        @JsonProperty("statistik") StatsDtos.StatsDto stats,
        @JsonProperty("auftraege") List<RunDtos.AttemptRowDto> rows,
        @JsonProperty("protokoll") List<RunDtos.LogDto> log,
        @JsonProperty("voll") boolean full,
        @JsonProperty("komplett") boolean complete) {

    /**
     * The lists are copied so an event cannot change after it is built. List.copyOf throws
     * NullPointerException for a null list or a null element.
     */
    FeedEvent {
        rows = List.copyOf(rows);
        log = List.copyOf(log);
    }

    /** Dasselbe Ereignis, als Abschluss markiert. */
    FeedEvent asComplete() {
        // The full flag is kept; only complete changes. The lists pass through the constructor and
        // are copied again.
        return new FeedEvent(this.state, this.stats, this.rows, this.log, this.full, true);
    }
}
