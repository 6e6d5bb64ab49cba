package de.cybelio.pruefstand.figures.export;

import de.cybelio.pruefstand.analysis.hash.Sha256;
import de.cybelio.pruefstand.figures.text.Texts;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.format.SourceSpec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Löst die {@code source:}-Einträge einer Zielliste gegen die im Befund gespeicherten Dateinamen auf und bildet daraus
 * die Zeilen einer {@code sha256sums}-Datei.
 * <p>
 * Die Reihenfolge der Quellen und die Wahl des Namens müssen dieselben sein wie beim Einlesen, sonst stünde die
 * Prüfsumme einer Datei neben einem falschen Namen.
 */
final class InputFiles {

    /**
     * Wo eine Quelle liegt; ein Eintrag der {@code source:}-Liste.
     *
     * @param file      ob ein einzelner Dateipfad und nicht ein Ordner gemeint ist
     * @param spec      die Quelle so, wie {@code run.yaml} sie führt
     */
    record Source(Path path, boolean file, String exportName, SourceSpec spec) {
    }

    /**
     * Die Quellen als Pfade, jede mit einem eindeutigen Namen für den Export; leere oder ungültige Pfade werden
     * übergangen.
     */
    static List<Source> sources(List<SourceSpec> specs, Path runDir, Set<String> reserved) {
        // A copy, so reserved is not changed. Reserved names can never be given to a source.
        var taken = new HashSet<>(reserved);
        List<Source> sources = new ArrayList<>();
        for (SourceSpec spec : specs) {
            if (spec == null || spec.path() == null || spec.path().isBlank()) {
                continue;
            }
            Path path;
            try {
                // Relative paths resolve against runDir; absolute ones stay as they are.
                path = runDir.resolve(spec.path().strip()).toAbsolutePath().normalize();
            } catch (InvalidPathException e) {
                continue;
            }
            boolean file = Files.isRegularFile(path);
            // A root path has no file name, so "quelle" is used.
            String name = path.getFileName() == null ? "quelle" : path.getFileName().toString();
            String unique = name;
            int n = 2;
            // Numbering starts at 2. A second "data.csv" becomes "data-2.csv" and a second folder
            // "in" becomes "in-2". A missing path counts as a folder.
            while (!taken.add(unique)) {
                unique = numbered(name, n, file);
                n++;
            }
            sources.add(new Source(path, file, unique, spec));
        }
        return sources;
    }

    /**
     * Prüft die Dateien gegen ihre Größe im Befund und berechnet ihre Prüfsummen; die Einträge aus {@code extra}
     * kommen mit ihrer gegebenen Prüfsumme dazu. Die Zeilen sind nach Pfad sortiert.
     */
    static List<String> checksumLines(List<RunReport.FileEntry> files, List<Source> sources, Map<String, String> extra)
            throws ExportException, IOException {
        record ChecksumLine(String path, String text) {}
        // A missing or resized file aborts the export before any checksum is computed.
        List<Located> located = locateAll(files, sources);
        var lines = new ArrayList<ChecksumLine>();
        for (Located file : located) {
            lines.add(new ChecksumLine(file.line(), sha256sumLine(Sha256.of(file.file()), file.line())));
        }
        // Extra entries get no size check; their hex is written as given.
        extra.forEach((path, hex) -> lines.add(new ChecksumLine(path, sha256sumLine(hex, path))));
        // Sorted by String order (UTF-16 code units), not by locale.
        lines.sort(Comparator.comparing(ChecksumLine::path));
        return lines.stream().map(ChecksumLine::text).toList();
    }

    /* --------------- ordnen --------------- */

    /** Eine zum Befundeintrag gehörende Datei: wo sie liegt und unter welchem Namen sie in den Beleg eingeht. */
    private record Located(Path file, String line, String prefix) {
    }

    /**
     * Ordnet die Befundeinträge den Quellen zu, in der Reihenfolge, in der sie eingelesen wurden.
     */
    private static List<Located> locateAll(List<RunReport.FileEntry> files, List<Source> sources) throws ExportException,
            IOException {
        // With one source, report paths carry no source prefix. With several, folder entries start
        // with "<name>/".
        boolean several = sources.size() > 1;
        List<Located> result = new ArrayList<>();
        int index = 0;
        String lockedPrefix = null;
        for (RunReport.FileEntry entry : files) {
            Located found = null;
            // The search resumes at the current source and never goes back, so report entries must
            // follow source order.
            int at = index;
            for (; at < sources.size() && found == null; at++) {
                // The prefix lock applies only to the source that the previous entry matched.
                found = match(sources.get(at), entry.path(), several, at == index ? lockedPrefix : null);
            }
            if (found == null) {
                throw new ExportException(Texts.get("export.datei.fehlt", entry.path()));
            }
            // Only the size is compared; an edit that keeps the size passes.
            if (Files.size(found.file()) != entry.size()) {
                throw new ExportException(Texts.get("export.datei.geaendert", entry.path()));
            }
            result.add(found);
            // Ein Ordner kann viele Dateien führen, ein einzelner Pfad genau eine.
            var source = sources.get(at - 1);
            // A file source is used up by its one entry; a folder stays current for the next
            // entry.
            index = source.file() ? at : at - 1;
            // Locking the prefix keeps a folder's entries together. After "in/a", the entry
            // "in-2/c" fails here and moves on to the next source.
            lockedPrefix = source.file() ? null : found.prefix();
        }
        return result;
    }

    /** Wo dieser Befundeintrag liegt, oder {@code null}. Der Befundpfad ist immer relativ zur Quelle. */
    private static Located match(Source source, String relative, boolean several, String lockedPrefix) {
        if (relative == null || relative.isEmpty()) {
            return null;
        }
        if (source.file()) {
            String name = source.path().getFileName().toString();
            // With several sources, a file may appear under a numbered name such as "data-2.csv".
            // Any number is accepted.
            boolean fits = relative.equals(name) || several && isNumbered(relative, name, true);
            return fits ? new Located(source.path(), source.exportName(), null) : null;
        }
        String prefix = null;
        String within = relative;
        if (several) {
            int slash = relative.indexOf('/');
            // A missing slash, or one at position 0, means the path cannot belong to a folder when
            // there are several sources.
            if (slash <= 0) {
                return null;
            }
            prefix = relative.substring(0, slash);
            within = relative.substring(slash + 1);
            // An empty name for a root path, so only a locked prefix can match it.
            String name = source.path().getFileName() == null ? "" : source.path().getFileName().toString();
            boolean fits = lockedPrefix != null
                    ? prefix.equals(lockedPrefix)
                    : prefix.equals(name) || isNumbered(prefix, name, false);
            if (!fits) {
                return null;
            }
        }
        Path file;
        try {
            file = source.path().resolve(within).normalize();
        } catch (InvalidPathException e) {
            return null;
        }
        // Ein Befundpfad mit ".." darf nicht aus der Quelle führen.
        if (!file.startsWith(source.path()) || !Files.isRegularFile(file)) {
            return null;
        }
        // The line uses the export name, e.g. "in-2/sub/x.txt", not the report's prefix.
        return new Located(file, source.exportName() + "/" + within, prefix);
    }

    /** Der Name mit der Nummer {@code n}; bei einer Datei steht sie vor der Endung. */
    static String numbered(String name, int n, boolean file) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps dot files whole: ".env" becomes ".env-2", while "a.tar.gz" becomes
        // "a.tar-2.gz".
        if (file && dot > 0) {
            return name.substring(0, dot) + "-" + n + name.substring(dot);
        }
        return name + "-" + n;
    }

    /** Ob {@code candidate} eine nummerierte Fassung von {@code name} ist. */
    private static boolean isNumbered(String candidate, String name, boolean file) {
        int dot = name.lastIndexOf('.');
        String stem = file && dot > 0 ? name.substring(0, dot) : name;
        String extension = file && dot > 0 ? name.substring(dot) : "";
        // Stem and extension are quoted, so dots and other regex characters in names match
        // literally.
        return Pattern.compile(Pattern.quote(stem) + "-[0-9]+" + Pattern.quote(extension)).matcher(candidate)
                .matches();
    }

    /* --------------- Zeilen --------------- */

    /**
     * Eine {@code sha256sums}-Zeile im {@code sha256sum -c}-Format: GNU schreibt Name-Zeilen als
     * {@code hex␣␣name} und hängt ein {@code \} davor, sobald im Namen ein Backslash oder ein Zeilenumbruch steckt;
     * dann werden im Namen {@code \}, Zeilenumbruch und Wagenrücklauf als {@code \\}, {@code \n} und {@code \r}
     * geschrieben.
     */
    static String sha256sumLine(String hex, String path) {
        // Only a backslash, newline or carriage return triggers escaping. Path "a\b" becomes
        // "\<hex>  a\\b".
        if (path.indexOf('\\') < 0 && path.indexOf('\n') < 0 && path.indexOf('\r') < 0) {
            return hex + "  " + path;
        }
        String escaped = path.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
        return "\\" + hex + "  " + escaped;
    }
}
