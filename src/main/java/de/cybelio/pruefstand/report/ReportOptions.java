package de.cybelio.pruefstand.report;

/**
 * Welche der optionalen Berichtsformen neben JSON und CSV erzeugt werden
 * sollen.
 */
public record ReportOptions(boolean html, boolean pdf) {
}
