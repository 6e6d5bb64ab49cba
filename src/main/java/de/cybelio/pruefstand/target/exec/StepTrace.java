package de.cybelio.pruefstand.target.exec;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Spur eines ausgeführten Schritts.
 *
 * @param name          Schrittname
 * @param method        Methode
 * @param url           Ziel-Adresse
 * @param httpStatus    HTTP-Statuscode
 * @param headers       Antwortkopfzeilen
 * @param durationNanos Dauer in Nanosekunden
 * @param polls         Anzahl der Wiederholungen
 * @param bytesSent     versendete Bytes
 * @param bytesReceived empfangene Bytes
 * @param responseBody  letzte Antwortdatei
 * @param responseSize  Größe der letzten Antwortdatei in Byte
 * @param values        entnommene Werte
 */
public record StepTrace(String name, String method, String url, int httpStatus,
                         Map<String, List<String>> headers, long durationNanos, int polls,
                         long bytesSent, long bytesReceived, Path responseBody, long responseSize,
                         Map<String, String> values) {

    public StepTrace {
        // Headers go into a case-insensitive map with immutable lists. Names that differ only in
        // case merge, and the later one is kept.
        TreeMap<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.forEach((key, list) -> copy.put(key, List.copyOf(list)));
        headers = Collections.unmodifiableMap(copy);
        // Values are copied in insertion order and made read-only.
        values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * Returns a copy with the new values; every other field is unchanged.
     */
    StepTrace withValues(Map<String, String> found) {
        return new StepTrace(name, method, url, httpStatus, headers, durationNanos, polls,
                bytesSent, bytesReceived, responseBody, responseSize, found);
    }
}
