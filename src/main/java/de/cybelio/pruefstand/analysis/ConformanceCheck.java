package de.cybelio.pruefstand.analysis;

/**
 * Abfrage nach Konformität: der Anspruch der Datei und ob sie eine wählbare
 * Stufe besteht.
 *
 * @param claimed       Anspruch ({@code PDF/A-3b}) oder {@code null}
 * @param achieved      die zum Anspruch erreichte Stufe oder {@code "keine"}
 * @param claimCompliant konform zum Anspruch; {@code null}, wenn nicht
 *                      prüfbar
 * @param targetCompliant konform zur gewählten Stufe; {@code null}, wenn keine
 *                      gewählt oder nicht prüfbar
 * @param error         warum die Prüfung nicht vollständig ist, oder
 *                      {@code null}
 * @param interrupted   die Prüfung wurde unterbrochen: kein Befund über die
 *                      Datei, sondern über die Ausführung
 */
public record ConformanceCheck(String claimed, String achieved, Boolean claimCompliant,
        Boolean targetCompliant, String error, boolean interrupted) {

    /**
     * For a check that could not run: achieved is always "keine", and both compliance flags stay
     * null, meaning not checkable rather than failed.
     */
    static ConformanceCheck failed(String claimed, String error, boolean interrupted) {
        return new ConformanceCheck(claimed, FileMetrics.NONE, null, null, error, interrupted);
    }
}
