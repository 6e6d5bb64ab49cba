/*
 * Groups the input files sent together in one attempt with their job and pass numbers, and renders
 * a short description for logs.
 */
package de.cybelio.pruefstand.target.job;

import java.util.List;

/**
 * Ein Auftrag: die Dateien, die in einem Versuch gemeinsam an das Ziel gehen.
 *
 * @param number laufende Auftragsnummer, ab 1
 * @param pass   Nummer des Durchlaufs, ab 1
 * @param files  die Eingabedateien des Auftrags in ihrer Reihenfolge
 */
public record Job(long number, long pass, List<InputFile> files) {

    public Job {
        // Copying detaches the job from the caller's list and makes it unmodifiable. Null entries
        // are rejected.
        files = List.copyOf(files);
    }

    /** Kurze Beschreibung für Protokoll und Fehlerbericht: die relativen Pfade der Dateien. */
    public String description() {
        if (files.isEmpty()) {
            return "-";
        }
        String first = files.getFirst().relativePath();
        // Several files are named by the first one and their count, so log lines stay short.
        return files.size() == 1 ? first : first + " +" + (files.size() - 1);
    }
}
