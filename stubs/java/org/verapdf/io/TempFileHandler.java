/*
 * Ersatz im Ordner stubs/, nicht der Code von veraPDF: Keine auf Maven Central
 * ausgelieferte veraPDF-Version (bis 1.30.2) enthält org.verapdf.io.TempFileHandler,
 * den analysis/verapdf/VeraPdfValidator aufruft. Die Klasse hält nur, was der Aufrufer
 * braucht: je Thread das Temp-Verzeichnis der laufenden Validierung. Die Bibliothek
 * selbst legt ihre Temp-Dateien weiter im Temp-Verzeichnis der JVM an.
 */
package org.verapdf.io;

import java.io.File;

/** Temp-Verzeichnis der Validierung im aktuellen Thread. */
public final class TempFileHandler {

    private static final ThreadLocal<File> TEMP_DIRECTORY = new ThreadLocal<>();

    private TempFileHandler() {
    }

    /** Setzt das Temp-Verzeichnis für die Validierungen dieses Threads. */
    public static void setTempDirectory(File directory) {
        TEMP_DIRECTORY.set(directory);
    }

    /** Vergisst das Temp-Verzeichnis dieses Threads wieder. */
    public static void clearTempDirectory() {
        TEMP_DIRECTORY.remove();
    }
}
