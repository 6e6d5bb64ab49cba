package de.cybelio.pruefstand.target.probe;

import java.util.List;
import java.util.Map;

/**
 * Ergebnis eines vollständigen Probelaufs: Verlauf je Schritt, ob das Endprodukt zustande
 * kam, sein Umfang oder die Begründung für sein Ausbleiben sowie die Auswertung einer
 * auswertbaren Antwort. {@code steps} ist eine unveränderliche Kopie der übergebenen Liste.
 */
public record ProbeReport(List<ProbeStep> steps, boolean documentFound, long documentSize,
        String reason, ResponseAnalysis analysis) {

    public ProbeReport {
        // Copying makes the report independent of later changes to the caller's list. List.copyOf
        // also throws a NullPointerException for a null list or a null step.
        steps = List.copyOf(steps);
    }

    /**
     * Ein Probelauf-Schritt mit zusammengefasstem Ausgang.
     *
     * @param name        Name des Schritts
     * @param httpStatus  HTTP-Status des Schritts
     * @param seconds     Dauer in Sekunden
     * @param error       Fehlermeldung, sofern der Schritt fehlgeschlagen ist
     * @param values      Ergebniswerte des Schritts
     * @param headers     Antwort-Header des Schritts
     * @param preview     gekürzte Inspektion der Antwort, bereits geschwärzt
     */
    public record ProbeStep(String name, int httpStatus, double seconds, String error,
            Map<String, String> values, Map<String, List<String>> headers, String preview) {}
}
