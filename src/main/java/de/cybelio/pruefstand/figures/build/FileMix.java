package de.cybelio.pruefstand.figures.build;

import de.cybelio.pruefstand.workspace.format.KeyFigures;
import de.cybelio.pruefstand.workspace.format.RunReport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Die zwei Sichten auf die Dateien: Anzahl und Volumen je Dateiendung
 * sowie je Größenstufe ({@code unter_1_mib} … {@code ueber_20_mib}, in
 * ganzen Mebibyte).
 *
 * <p>Basis ist die Dateiliste des Laufs ({@code RunReport.files}).
 */
final class FileMix {

    private static final long MIB = 1024L * 1024;

    /** Größenstufen ab Untergrenze (Byte, ganze Mebibyte) — die Buckets-Reihenfolge. */
    private static final String[] BUCKETS = {
            "unter_1_mib", "1_bis_5_mib", "5_bis_20_mib", "ueber_20_mib"};
    /**
     * This array must stay parallel to BUCKETS and ascending.
     */
    private static final long[]   LOWER_LIMITS = {0, 1 * MIB, 5 * MIB, 20 * MIB};

    private FileMix() {
    }

    /**
     * Baut den Mix aus den Datei-Einträgen. Die Typ-Liste ist absteigend nach
     * Dateizahl, bei Gleichstand alphabetisch sortiert; die Größen-Liste kommt
     * in Stufen-Reihenfolge.
     */
    static KeyFigures.FileMix of(List<RunReport.FileEntry> files) {
        Map<String, long[]> byExtension = new HashMap<>();   // Endung → [Dateien, Bytes]
        long[][] bySize = new long[BUCKETS.length][2];       // Stufe → [Dateien, Bytes]
        long totalFiles = 0;
        long totalSize = 0;
        for (RunReport.FileEntry file : files == null ? List.<RunReport.FileEntry>of() : files) {
            // Negative sizes count as 0 bytes and land in the lowest bucket.
            long size = Math.max(0, file.size());
            long[] type = byExtension.computeIfAbsent(extension(file.path()), k -> new long[2]);
            type[0]++;
            type[1] += size;
            long[] bucket = bySize[bucket(size)];
            bucket[0]++;
            bucket[1] += size;
            totalFiles++;
            totalSize += size;
        }
        List<KeyFigures.TypeEntry> types = new ArrayList<>();
        byExtension.forEach((ext, counts) -> types.add(
                new KeyFigures.TypeEntry(ext, counts[0], counts[1])));
        types.sort(Comparator.comparingLong(KeyFigures.TypeEntry::files)
                .reversed()
                .thenComparing(KeyFigures.TypeEntry::extension));
        List<KeyFigures.SizeEntry> sizes = new ArrayList<>();
        // All four buckets always appear, even with zero files.
        for (int i = 0; i < BUCKETS.length; i++) {
            sizes.add(new KeyFigures.SizeEntry(BUCKETS[i], bySize[i][0], bySize[i][1]));
        }
        return new KeyFigures.FileMix(totalFiles, totalSize, types, sizes);
    }

    /**
     * Dateiendung ohne Punkt, klein geschrieben. Nur der Teil nach dem letzten
     * Schräg- oder Rückstrich zählt — Punkte in Verzeichnisnamen machen keine
     * Endung — und ein führender Punkt ist keine (Dateien wie {@code .profile}
     * haben keine). Ohne Endung → leere Zeichenkette.
     */
    static String extension(String path) {
        if (path == null) {
            return "";
        }
        // The larger of the two separator positions handles mixed separators. With neither
        // present, -1 + 1 starts at 0, and "a.b/c" gives "".
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        // A dot at index 0 marks a hidden file, not an extension. A trailing dot gives an empty
        // extension, so "x." groups with "x". Locale.ROOT makes "PDF" become "pdf" whatever the
        // default locale is.
        return dot <= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Index der Größenstufe — die größte Untergrenze, die die Datei erreicht. */
    private static int bucket(long size) {
        int bucket = 0;
        for (int i = 1; i < LOWER_LIMITS.length; i++) {
            // Limits are inclusive: exactly 1,048,576 bytes falls into 1_bis_5_mib, one byte less
            // into unter_1_mib. This relies on LOWER_LIMITS being ascending.
            if (size >= LOWER_LIMITS[i]) {
                bucket = i;
            }
        }
        return bucket;
    }
}
