package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Downloads;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Optics;
import de.cybelio.pruefstand.compare.model.OpticsPage;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Locale;
import java.util.Optional;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die Seitenbilder der <strong>Optik</strong> eines Abgleichs (unter {@code optik/} im
 * Abgleichsordner), für die Ansicht und für den statischen Bericht.
 *
 * Wie bei {@link FileServing} bekommt der Browser nur einen Pfad, und <strong>der Server
 * allein</strong> entscheidet, ob er ausgeliefert wird ({@link #locate}).
 */
@RestController
@RequestMapping("/api/abgleiche/{id}")
class OpticsServing {

    private static final String PNG = ".png";

    private final ComparisonStore store;

    OpticsServing(ComparisonStore store) {
        this.store = store;
    }

    /** Ein Seitenbild der Optik einer Datei. */
    @GetMapping("/optik")
    ResponseEntity<Resource> image(@PathVariable String id,
                                   @RequestParam("quelle") String source,
                                   @RequestParam("index") int index,
                                   @RequestParam("seite") int page) {
        ComparisonStore.View view = store.finished(store.require(id));
        // A missing row and a source without this file give the same 404.
        FileEntry entry = view.file(index).orElseThrow(() -> fileMissing());
        SourceFile pair = view.pair(entry, source).orElseThrow(() -> fileMissing());
        Optics optics = pair.optics();
        if (optics == null) {
            throw new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("optik.fehlt"));
        }
        // A page not listed in the optics leaves image null. locate turns that into empty, which
        // becomes the 404 naming the page.
        String image = optics.pages().stream()
                .filter(p -> p.page() == page).findFirst()
                .map(OpticsPage::image).orElse(null);
        Path file = locate(view.dir(), image)
                .orElseThrow(() -> new ApiException(HttpStatus.NOT_FOUND,
                        ApiTexts.get("optik.bild.fehlt", String.valueOf(page))));
        return png(file);
    }

    /**
     * Dieselben Bilder für den <strong>statischen Bericht</strong>; {@code rest} ist der Pfad
     * unterhalb von {@code optik}.
     */
    @GetMapping("/report/optik/{*rest}")
    ResponseEntity<Resource> reportImage(@PathVariable String id,
                                         @PathVariable("rest") String rest) {
        ComparisonDirectory dir = store.require(id);
        // The {*rest} capture keeps its leading slash. /report/optik/a/s1.png gives rest
        // "/a/s1.png" and so "optik/a/s1.png".
        Path file = locate(dir, "optik" + rest)
                .orElseThrow(() -> new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("optik.datei.fehlt")));
        return png(file);
    }

    /**
     * Löst einen Pfad relativ zum Abgleichsordner auf eine PNG unter {@code optik/} auf – oder
     * leer, wenn er dort nicht hinführt.
     *
     * <p><strong>Zwei Grenzen, nicht eine:</strong> die Datei muss unter {@code optik/} liegen
     * <em>und</em> {@code optik/} selbst darf kein Verweis aus dem Abgleichsordner hinaus sein
     * ({@code toRealPath}).
     */
    static Optional<Path> locate(ComparisonDirectory dir, String relative) {
        // Also covers the null image name of a page the optics do not list.
        if (relative == null || relative.isBlank()) {
            return Optional.empty();
        }
        try {
            // toRealPath folgt Symlinks; normalize() allein genügt nicht.
            Path folder = dir.optics().toAbsolutePath().normalize();
            Path relativePath = Path.of(relative);
            // An absolute path would replace the base in resolve, so it is refused before any
            // resolving.
            if (relativePath.isAbsolute() || !Files.isDirectory(folder)) {
                return Optional.empty();
            }
            Path realFolder = folder.toRealPath();
            // optik must be exactly the folder of that name inside the real comparison folder. An
            // optik that is itself a link to elsewhere fails here.
            if (!realFolder.equals(dir.dir().toRealPath().resolve(folder.getFileName()))) {
                return Optional.empty();
            }
            // After normalize, a "../" that climbs out of optik/ fails the lexical startsWith
            // below. Links are caught by the real-path check at the end.
            Path file = dir.dir().toAbsolutePath().normalize().resolve(relativePath).normalize();
            // The folder itself and any name not ending in ".png" (in any case) are refused.
            if (!file.startsWith(folder) || file.equals(folder)
                    || !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(PNG)
                    || !Files.isRegularFile(file)) {
                return Optional.empty();
            }
            Path real = file.toRealPath();
            // Compared with the real folder, so a link inside optik/ must still resolve to a place
            // under it.
            return real.startsWith(realFolder) ? Optional.of(real) : Optional.empty();
        } catch (IOException | InvalidPathException e) {
            return Optional.empty();
        }
    }

    private static ResponseEntity<Resource> png(Path file) {
        FileTime modified;
        try {
            // This time feeds Last-Modified, which the no-cache header below makes the browser
            // revalidate against.
            modified = Files.getLastModifiedTime(file);
        } catch (IOException gone) {
            // Die Datei kann zwischen Auflösen und Lesen verschwunden sein – dann 404 statt 500.
            throw fileMissing();
        }
        return ResponseEntity.ok()
                .contentType(MediaType.IMAGE_PNG)
                .cacheControl(CacheControl.noCache().cachePrivate()) // erlaubt Vorhalten, verlangt neu anfragen
                .lastModified(modified.toMillis()) // … geprüft über Last-Modified
                .header(HttpHeaders.CONTENT_DISPOSITION, Downloads.disposition("inline", file.getFileName().toString()))
                .header("X-Content-Type-Options", "nosniff")
                .body(new FileSystemResource(file));
    }

    private static ApiException fileMissing() {
        return new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("abgleich.datei.fehlt"));
    }
}
