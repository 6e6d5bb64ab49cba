package de.cybelio.pruefstand.run.stats;

/** Dauerwerte in Sekunden. */
public record DurationSummary(long count, double min, double p50, double p95, double p99, double max, double mean) {}
