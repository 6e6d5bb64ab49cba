package de.cybelio.pruefstand.workspace.browse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Verzeichnis-Inhalt fürs Dateiauswahl-Panel: Ordner zuerst (alphabetisch), dann
 * gefilterte Dateien. Alleinstehend und rein über Dateisystem-Abfragen — keine Fremdabhängigkeit.
 */
public final class DirectoryListing {

    /**
     * Negating directory() sorts folders first, because false orders before true. Names are then
     * compared case-insensitively, with the exact name as a tie-breaker so "a.txt" and "A.txt"
     * keep a stable order.
     */
    private static final Comparator<Entry> ORDER =
            Comparator.<Entry, Boolean>comparing(e -> !e.directory())
                    .thenComparing(e -> e.name().toLowerCase(Locale.ROOT))
                    .thenComparing(Entry::name);

    private DirectoryListing() {
    }

    /** Inhalt von {@code dir}, gefiltert durch {@code filter}; Ordner immer enthalten. */
    public static List<Entry> list(Path dir, FileFilter filter) throws IOException {
        List<Entry> entries = new ArrayList<>();
        // Failing to open dir itself propagates as IOException; a single unreadable entry is only
        // skipped.
        try (var stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                Entry entry = entry(p, filter);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        entries.sort(ORDER);
        return entries;
    }

    /** Eintrag zu {@code p}, oder {@code null}, wenn er nicht gezeigt werden soll (unlesbar, ausgefiltert). */
    private static Entry entry(Path p, FileFilter filter) {
        try {
            // readAttributes follows symbolic links by default, so a link to a folder is listed as
            // a folder and a dangling link is skipped.
            BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
            String name = p.getFileName().toString();
            if (attrs.isDirectory()) {
                // Folders bypass the filter and report an empty extension and size 0, as Entry
                // documents.
                return new Entry(name, p, true, "", 0L, attrs.lastModifiedTime().toInstant());
            }
            // Anything that is neither a folder nor a regular file is never shown.
            if (attrs.isRegularFile() && filter.accepts(name)) {
                return new Entry(name, p, false, FileFilter.extensionOf(name), attrs.size(),
                        attrs.lastModifiedTime().toInstant());
            }
        } catch (IOException | RuntimeException ignored) {
            // unlesbar oder geschützt: nicht zeigen
        }
        return null;
    }

    /**
     * Pfad-Vervollständigung für die Pfadzeile: Unterverzeichnisse, deren Name mit
     * dem getippten letzten Segment beginnt — bis zu {@code max}, alphabetisch. Endet die
     * Eingabe auf einen Trenner, gilt das ganze Verzeichnis; sonst ist das letzte Segment der
     * Anfang. Best effort ohne Werfen.
     */
    public static List<Path> complete(String input, int max) {
        if (input == null || input.isBlank() || max <= 0) {
            return List.of();
        }
        try {
            Path parent;
            String prefix;
            // With a trailing separator, e.g. "/home/", every subfolder of that folder is offered.
            if (input.endsWith("/") || input.endsWith("\\")) {
                parent = Path.of(input);
                prefix = "";
            } else {
                Path typed = Path.of(input);
                // Input without any separator, e.g. "doc", has no parent and yields an empty
                // result.
                parent = typed.getParent();
                prefix = typed.getFileName() == null ? "" : typed.getFileName().toString();
            }
            if (parent == null || !Files.isDirectory(parent)) {
                return List.of();
            }
            String lower = prefix.toLowerCase(Locale.ROOT);
            List<Path> found = new ArrayList<>();
            try (var stream = Files.newDirectoryStream(parent)) {
                for (Path p : stream) {
                    // Prefix matching ignores case, and an empty prefix matches every subfolder.
                    if (Files.isDirectory(p) && p.getFileName().toString()
                            .toLowerCase(Locale.ROOT).startsWith(lower)) {
                        found.add(p);
                    }
                }
            }
            found.sort(Comparator.comparing(
                    p -> p.getFileName().toString().toLowerCase(Locale.ROOT)));
            // For example, 30 matches with max 10 return the first 10 as an immutable copy;
            // otherwise the mutable list itself is returned.
            return found.size() > max ? List.copyOf(found.subList(0, max)) : found;
        } catch (IOException | InvalidPathException | SecurityException ignored) {
            return List.of();
        }
    }
}
