package de.cybelio.pruefstand.target.auth;

/**
 * Zaehlwerte aus der Token-Beschaffung.
 *
 * @param count      Anzahl der Beschaffungen
 * @param totalNanos Gesamtdauer aller Beschaffungen in Nanosekunden
 * @param failures   Anzahl fehlgeschlagener Beschaffungen
 */
public record TokenStats(long count, long totalNanos, long failures) {
}
