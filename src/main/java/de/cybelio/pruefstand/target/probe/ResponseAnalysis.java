package de.cybelio.pruefstand.target.probe;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Strukturierte Auswertung einer Antwort für den Auswerteassistenten: die Bestandteile bei
 * mehrteiligen Antworten, die erkannten Kandidaten und ein etwaiger Dienstfehler
 * ({@code serviceError}). {@code headers} ist eine unveränderliche, Groß- und Kleinschreibung
 * nicht unterscheidende Kopie, {@code parts} und {@code candidates} sind unveränderliche
 * Kopien der übergebenen Listen.
 */
public record ResponseAnalysis(int status, String contentType,
        Map<String, List<String>> headers, List<PartInfo> parts,
        List<Candidate> candidates, String serviceError) {

    public ResponseAnalysis {
        // A case-insensitive TreeMap lets "content-type" and "Content-Type" find the same entry.
        // Header names that differ only in case collapse into one entry, and the one put last
        // wins.
        TreeMap<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Each value list is copied as well, so the record stays unmodifiable even if the caller's
        // lists change. Null value lists or null entries throw.
        headers.forEach((name, values) -> copy.put(name, List.copyOf(values)));
        headers = Collections.unmodifiableMap(copy);
        parts = List.copyOf(parts);
        candidates = List.copyOf(candidates);
    }

    /**
     * Ein Bestandteil einer mehrteiligen Antwort.
     *
     * @param contentType Medientyp des Bestandteils
     * @param contentId   Content-ID, sofern vorhanden
     * @param size        Umfang in Byte
     */
    public record PartInfo(String contentType, String contentId, long size) {}

    /**
     * Auffälligkeit mit dem Ort, an dem sie gefunden wurde.
     *
     * @param kind          Art des Kandidaten: {@code antwort}, {@code teil}, {@code json}, {@code xml},
     *                      {@code mtom} oder {@code mehrstufig}
     * @param path          XML-Elementpfad, JSONPath, Bestandteil-Typ oder HTTP-Kopf
     * @param description   menschenlesbare Kurzbeschreibung
     * @param jsonAttachments {@code true}, wenn die Antwort neben dem Dokumentteil einen JSON-Teil enthält
     */
    public record Candidate(String kind, String path, String description,
            boolean jsonAttachments) {

        /**
         * Shorthand that leaves jsonAttachments false.
         */
        public Candidate(String kind, String path, String description) {
            this(kind, path, description, false);
        }
    }
}
