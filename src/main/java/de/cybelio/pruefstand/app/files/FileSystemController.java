/*
 * Serves the interface's file-system endpoints: navigation roots, a filtered directory listing,
 * path completion and a preview of the files a run would select. Each request first passes through
 * the private helpers parseFilter, existingFolder and parse. These turn bad input into an
 * ApiException carrying an HTTP status and texts from ApiTexts. Valid requests go to Roots,
 * DirectoryListing or FileSelector, whose results are mapped to the FileDtos records. The class
 * keeps no state besides its constants.
 */
package de.cybelio.pruefstand.app.files;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.run.selection.FileSelection;
import de.cybelio.pruefstand.run.selection.FileSelector;
import de.cybelio.pruefstand.run.selection.Source;
import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.workspace.browse.DirectoryListing;
import de.cybelio.pruefstand.workspace.browse.FileFilter;
import de.cybelio.pruefstand.workspace.browse.Roots;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die Dateisystem-Schnittstelle für die Oberfläche.
 *
 * <p>Die Logik steckt in {@code workspace.browse} und {@code run.selection}; diese Klasse übersetzt
 * Fehler in die vorzeigbaren Hinweise der Sprachtabelle und kennt das Wire-Format.
 */
@RestController
@RequestMapping("/api/dateisystem")
class FileSystemController {

    /** Die Einstiegspunkte der Navigation. */
    @GetMapping("/einstiege")
    FileDtos.Entries entries() {
        return new FileDtos.Entries(Roots.list().stream()
                .map(r -> new FileDtos.Entry(r.name(), r.path().toString(), r.kind())).toList());
    }

    /** Die Einträge eines Verzeichnisses, gefiltert nach dem Filtercode. */
    @GetMapping("/ordner")
    FileDtos.Folder folder(@RequestParam(name = "pfad", required = false) String path,
                           @RequestParam(name = "filter", required = false) String filter) {
        // The filter is parsed before the folder is checked, so an unknown filter code yields 400
        // even when the folder is missing.
        FileFilter fileFilter = parseFilter(filter);
        // existingFolder returns an absolute, normalized path, so pfad and eltern in the response
        // are always absolute.
        Path dir = existingFolder(path);
        try {
            List<FileDtos.Item> items = DirectoryListing.list(dir, fileFilter).stream()
                    .map(entry -> new FileDtos.Item(entry.name(), entry.path().toString(),
                            entry.directory(), entry.extension(), entry.size(),
                            entry.modified().toString()))
                    .toList();
            // getParent is null only at a file-system root, which gives the null parent that
            // FileDtos.Folder documents.
            Path parent = dir.getParent();
            return new FileDtos.Folder(dir.toString(),
                    parent == null ? null : parent.toString(), items);
        } catch (IOException | UncheckedIOException | DirectoryIteratorException
                | SecurityException e) {
            // Any read failure during the listing becomes 403 with the unreadable-folder hint,
            // including unchecked I/O errors and DirectoryIteratorException thrown while the
            // stream is consumed, and security exceptions.
            throw new ApiException(HttpStatus.FORBIDDEN, ApiTexts.get("ordner.nicht.lesbar"),
                    ApiTexts.get("ordner.nicht.lesbar.hinweis"));
        }
    }

    /** Vervollständigungen für eine Pfadeingabe, höchstens {@link #MAX_SUGGESTIONS}. */
    @GetMapping("/vervollstaendigen")
    FileDtos.Suggestions complete(@RequestParam(name = "eingabe", required = false) String input) {
        // The limit of 20 is passed on to DirectoryListing, and the returned paths are only
        // converted to strings.
        return new FileDtos.Suggestions(DirectoryListing.complete(input, MAX_SUGGESTIONS).stream()
                .map(Path::toString).toList());
    }

    /** Vorschau der Auswahl: welche Dateien der Lauf aus den angegebenen Quellen bearbeiten wird. */
    @PostMapping("/auswahl")
    FileDtos.Selection select(@RequestBody FileDtos.SelectionRequest request) {
        // An absent body, a null list or an empty list is rejected with 400 before any file
        // access.
        if (request == null || request.sources() == null || request.sources().isEmpty()) {
            throw new ApiException(HttpStatus.BAD_REQUEST, ApiTexts.get("auswahl.leer"),
                    ApiTexts.get("auswahl.leer.hinweis"));
        }
        List<Source> sources = new ArrayList<>();
        for (FileDtos.SourceRequest s : request.sources()) {
            // A single missing or blank entry rejects the whole request with 400; without this
            // check, parse would report it as a missing folder with 404.
            if (s == null || s.path() == null || s.path().isBlank()) {
                throw new ApiException(HttpStatus.BAD_REQUEST, ApiTexts.get("auswahl.pfad.fehlt"),
                        ApiTexts.get("auswahl.leer.hinweis"));
            }
            // A path with invalid syntax still fails inside parse with 400.
            sources.add(new Source(parse(s.path()), s.recursive()));
        }
        return summarize(FileSelector.select(sources));
    }

    private static FileDtos.Selection summarize(FileSelection selection) {
        Map<String, Integer> types = new TreeMap<>();
        List<FileDtos.SelectedFile> files = new ArrayList<>();
        long total = 0;
        // Every selected file is visited, so the count, the total size and the per-type counts
        // include files beyond the cap.
        for (int i = 0; i < selection.files().size(); i++) {
            InputFile f = selection.files().get(i);
            total += f.size();
            String name = f.path().getFileName().toString();
            String type = FileFilter.extensionOf(name);
            // The TreeMap keeps types sorted by extension; for example, two pdf files and one docx
            // give {docx=1, pdf=2}.
            types.merge(type, 1, Integer::sum);
            // Only the first MAX_FILES entries are listed, and index i stays aligned with
            // selection.sourceIndex(i).
            if (files.size() < MAX_FILES) {
                files.add(new FileDtos.SelectedFile(name, type, f.size(),
                        f.path().toString(), f.relativePath(), selection.sourceIndex(i)));
            }
        }
        // truncated is true only above 10_000 files; exactly 10_000 files are listed completely.
        return new FileDtos.Selection(files, selection.files().size(), total,
                selection.files().size() > MAX_FILES, types, selection.skipped());
    }

    /** Liest den Filtercode; ohne Code gelten alle Dateien, ein unbekannter Code ist ein Fehler. */
    private static FileFilter parseFilter(String code) {
        if (code == null || code.isBlank()) {
            return FileFilter.ALLE;
        }
        // The membership check trims and lowercases, so " Bilder " is accepted; the untrimmed
        // string is what goes on to FileFilter.of.
        if (!FILTERS.contains(code.trim().toLowerCase(Locale.ROOT))) {
            throw new ApiException(HttpStatus.BAD_REQUEST, ApiTexts.get("filter.unbekannt"),
                    ApiTexts.get("filter.unbekannt.hinweis"));
        }
        return FileFilter.of(code);
    }

    private static Path existingFolder(String path) {
        Path dir = parse(path);
        // Both a nonexistent path and a regular file give 404.
        if (!Files.isDirectory(dir)) {
            throw new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("ordner.fehlt"),
                    ApiTexts.get("ordner.fehlt.hinweis"));
        }
        // Normalization happens after the check, so relative input resolves against the process
        // working directory.
        return dir.toAbsolutePath().normalize();
    }

    private static Path parse(String path) {
        // A null or blank path counts as a missing folder, so /ordner without pfad answers 404.
        if (path == null || path.isBlank()) {
            throw new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("ordner.fehlt"),
                    ApiTexts.get("ordner.fehlt.hinweis"));
        }
        try {
            return Path.of(path);
        } catch (InvalidPathException e) {
            // Syntax that the platform's Path.of rejects is a bad request, not a missing folder.
            throw new ApiException(HttpStatus.BAD_REQUEST, ApiTexts.get("pfad.ungueltig"),
                    ApiTexts.get("pfad.ungueltig.hinweis"));
        }
    }

    /** Höchstzahl der Vervollständigungen. */
    private static final int MAX_SUGGESTIONS = 20;

    /** Höchstzahl der Dateien in der Vorschau; darüber wird gekürzt. */
    static final int MAX_FILES = 10_000;

    /** Die bekannten Filtercodes. */
    private static final Set<String> FILTERS = Set.of("alle", "office", "email_web", "bilder",
            "pdf_text");
}
