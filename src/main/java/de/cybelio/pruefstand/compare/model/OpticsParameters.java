/*
 * Holds the settings of the optical comparison together with constants for their limits and
 * standard values. defaults builds the standard set, and withDefaults fills each missing boxed
 * argument from those standard values. thresholdHasAtMostTwoDecimals checks the precision of the
 * threshold.
 */
package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The settings of the optical comparison, with their bounds and standard
 * values.
 */
public record OpticsParameters(@JsonProperty("seiten") int pages, @JsonProperty("dpi") int dpi,
        @JsonProperty("farbabstand") int colorDistance, @JsonProperty("schwelle_prozent") double thresholdPercent,
        @JsonProperty("hoechstens_dateien") int maxFiles) {

    /**
     * These are limit pairs for each setting that callers can check against; the record's
     * constructor itself accepts any value.
     */
    public static final int MIN_PAGES = 1;
    public static final int MAX_PAGES = 50;
    public static final int MIN_DPI = 36;
    public static final int MAX_DPI = 300;
    public static final int MIN_COLOR_DISTANCE = 0;
    public static final int MAX_COLOR_DISTANCE = 255;
    public static final double MIN_THRESHOLD_PERCENT = 0.0;
    public static final double MAX_THRESHOLD_PERCENT = 100.0;
    public static final int MIN_MAX_FILES = 0;
    public static final int MAX_MAX_FILES = 100_000;

    // The standard values.
    public static final int DEFAULT_PAGES = 3;
    public static final int DEFAULT_DPI = 72;
    public static final int DEFAULT_COLOR_DISTANCE = 32;
    public static final double DEFAULT_THRESHOLD_PERCENT = 0.5;
    public static final int DEFAULT_MAX_FILES = 100;

    /** The standard settings. */
    public static OpticsParameters defaults() {
        return new OpticsParameters(DEFAULT_PAGES,
                DEFAULT_DPI,
                DEFAULT_COLOR_DISTANCE,
                DEFAULT_THRESHOLD_PERCENT,
                DEFAULT_MAX_FILES);
    }

    /** The given values where present, the standard values where not. */
    public static OpticsParameters withDefaults(Integer pages, Integer dpi, Integer colorDistance,
            Double thresholdPercent, Integer maxFiles) {
        // Each null argument falls back on its own, so withDefaults(null, 150, null, null, null)
        // gives 3 pages, 150 dpi, color distance 32, threshold 0.5 and 100 files.
        return new OpticsParameters(pages == null ? DEFAULT_PAGES : pages,
                dpi == null ? DEFAULT_DPI : dpi,
                colorDistance == null ? DEFAULT_COLOR_DISTANCE : colorDistance,
                thresholdPercent == null ? DEFAULT_THRESHOLD_PERCENT : thresholdPercent,
                maxFiles == null ? DEFAULT_MAX_FILES : maxFiles);
    }

    /** Whether the threshold has at most two decimals. */
    public boolean thresholdHasAtMostTwoDecimals() {
        // Scaling by 100 moves two decimals in front of the point: 0.25 becomes 25.0, which is
        // whole and passes, while 0.125 becomes 12.5 and fails.
        double scaled = thresholdPercent * 100.0;
        // The 1e-6 tolerance absorbs binary rounding; 0.29 * 100, for example, yields
        // 28.999999999999996 rather than 29.
        return Math.abs(scaled - Math.rint(scaled)) < 1.0e-6;
    }
}
