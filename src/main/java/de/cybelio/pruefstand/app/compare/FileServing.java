package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.analysis.render.PageRenderer;
import de.cybelio.pruefstand.analysis.render.PreviewException;
import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Downloads;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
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
 * Dateien eines abgeschlossenen Abgleichs für den Bericht:
 *
 * <ul>
 *   <li>{@code GET /api/abgleiche/{id}/datei?quelle=&index=} — die Originaldatei einer Quelle, inline
 *       ausgeliefert;</li>
 *   <li>{@code GET /api/abgleiche/{id}/vorschau?quelle=&index=&seite=&breite=} — ein PNG einer
 *       PDF-Seite aus dem {@link PreviewCache};</li>
 *   <li>{@code GET /api/abgleiche/{id}/report/{datei}} — die Berichtsdateien des Abgleichs als
 *       Download.</li>
 * </ul>
 *
 * {@code quelle} ist das Kürzel einer Quelle dieses Abgleichs, {@code index} die Zeile der
 * Datei-Tabelle.
 *
 * <p>Jeder Pfad wird relativ zum Wurzelordner der Quelle (bei einem Lauf dessen Ergebnisordner)
 * aufgelöst und muss darunter bleiben ({@link #locate}).
 */
@RestController
@RequestMapping("/api/abgleiche/{id}")
class FileServing {

    /**
     * Package-visible so the annotation default below can use it. DEFAULT_WIDTH + "" is the
     * compile-time constant "800", which an annotation value must be.
     */
    static final int DEFAULT_WIDTH = 800;
    private static final int MIN_WIDTH = 16;

    private final ComparisonStore store;
    private final ComparisonReports reports;
    private final ComparisonJobs jobs;
    private final PreviewCache previews;

    FileServing(ComparisonStore store, ComparisonReports reports, ComparisonJobs jobs,
                PreviewCache previews) {
        this.store = store;
        this.reports = reports;
        this.jobs = jobs;
        this.previews = previews;
    }

    /** Das Original der Datei, inline ausgeliefert. */
    @GetMapping("/datei")
    ResponseEntity<Resource> file(@PathVariable String id,
                                  @RequestParam("quelle") String source,
                                  @RequestParam("index") int index) {
        ComparisonStore.View view = store.finished(store.require(id));
        // Every reason locate gives up ends in the same 404: unknown row or source, missing file,
        // or a path outside the root.
        Path file = locate(view, source, index).orElseThrow(FileServing::notFound);
        // nosniff keeps the browser to the declared type instead of guessing one from the content.
        return ResponseEntity.ok()
                .contentType(contentType(file.getFileName().toString()))
                .header(HttpHeaders.CONTENT_DISPOSITION, Downloads.disposition("inline", file.getFileName().toString()))
                .header("X-Content-Type-Options", "nosniff")
                .body(new FileSystemResource(file));
    }

    /**
     * Eine PDF-Seite als PNG, {@code breite} in Pixeln (Standard {@value #DEFAULT_WIDTH}, begrenzt auf
     * 16 bis 1600).
     */
    @GetMapping("/vorschau")
    ResponseEntity<byte[]> preview(@PathVariable String id,
                                   @RequestParam("quelle") String source,
                                   @RequestParam("index") int index,
                                   @RequestParam(value = "seite", defaultValue = "1") int page,
                                   @RequestParam(value = "breite", defaultValue = DEFAULT_WIDTH + "") int width) {
        ComparisonStore.View view = store.finished(store.require(id));
        // Out-of-range widths are clamped, not rejected. breite=5000 renders at 1600; breite=0 or
        // a negative value renders at 16.
        int clampedWidth = Math.max(MIN_WIDTH, Math.min(PageRenderer.MAX_WIDTH, width));
        // Der Anzeigename der Quelle dient nur der Fehlermeldung.
        String sourceLabel = view.source(source).map(Source::label).orElse(source);
        Path pdf = locate(view, source, index).orElse(null);
        if (pdf == null) {
            // »Seite fehlt« nur, wenn Zeile und Quelle existieren; sonst fehlt die Datei selbst.
            if (view.file(index).isEmpty() || view.source(source).isEmpty()) {
                throw notFound();
            }
            throw pageMissing(page, sourceLabel);
        }
        byte[] png;
        // The key holds the clamped width, so requests for 2000 and 3000 pixels share one cached
        // image at 1600.
        PreviewCache.Key key = new PreviewCache.Key(id, source, index, page, clampedWidth);
        try {
            png = previews.get(key, pdf);
        } catch (PreviewException e) {
            // Only a page the PDF lacks becomes 404. Any other render failure is answered with 422
            // and the exception's message.
            throw e.pageMissing()
                    ? pageMissing(page, sourceLabel)
                    : new ApiException(HttpStatus.UNPROCESSABLE_CONTENT, e.getMessage());
        }
        // Reached only after this page came from the cache or was rendered, so a failing page
        // starts no prefetching.
        prefetch(view, key);
        return ResponseEntity.ok()
                .contentType(MediaType.IMAGE_PNG)
                // Ein PNG ist pro (Abgleich, Quelle, Datei, Seite, Breite) eindeutig und wird kurz
                // privat zwischengespeichert.
                .cacheControl(CacheControl.maxAge(Duration.ofMinutes(5)).cachePrivate())
                .body(png);
    }

    /**
     * Rendert im Hintergrund vor: die nächste Seite derselben PDF, sofern es sie gibt, und je Quelle
     * (die Referenz zuerst) die erste Seite der nächsten PDF in den folgenden Zeilen. Best effort.
     */
    private void prefetch(ComparisonStore.View view, PreviewCache.Key key) {
        // Pages are 1-based. At page 3 of 5, page 4 is queued; at page 5 nothing is. Without a
        // measured page count (0) there is no next-page prefetch.
        if (key.page() < pages(view, key.source(), key.index())) {
            locate(view, key.source(), key.index())
                    .ifPresent(pdf -> previews.prefetch(next(key, key.page() + 1, key.index()), pdf));
        }
        // Nächste Datei derselben Quelle, die Referenz zuerst …
        String reference = view.reference().map(Source::abbreviation).orElse(null);
        // When the requested source is the reference itself, it is scanned once, not twice.
        List<String> sources = reference != null && !reference.equals(key.source())
                ? List.of(reference, key.source()) : List.of(key.source());
        // … und zwar die nächste PDF, höchstens PREFETCH_SCAN Zeilen weiter.
        for (String candidate : sources) {
            // The scan is bounded: from row 11 it looks at rows 12 to 61 at most, and never past
            // the end of the file table.
            for (int i = key.index() + 1; i < view.current().files().size() && i <= key.index() + PREFETCH_SCAN; i++) {
                // locate accepts any file type, so non-PDFs are skipped here by name. Only the
                // first PDF per source is queued, at page 1 and the same width.
                Optional<Path> next = locate(view, candidate, i).filter(FileServing::isPdf);
                if (next.isPresent()) {
                    previews.prefetch(new PreviewCache.Key(key.comparison(), candidate, i, 1, key.width()),
                            next.get());
                    break;
                }
            }
        }
    }

    private static final int PREFETCH_SCAN = 50;

    /** Seitenzahl einer PDF-Datei, {@code 0} wenn keine vermessen ist. */
    private static int pages(ComparisonStore.View view, String source, int index) {
        // A missing row, a source without this file, or a file without PDF metrics all give 0.
        return view.file(index).flatMap(entry -> view.pair(entry, source))
                .map(SourceFile::metrics)
                .map(metrics -> metrics.pdfMetrics() == null ? null : metrics.pdfMetrics().pages())
                .orElse(0);
    }

    private static PreviewCache.Key next(PreviewCache.Key key, int page, int index) {
        return new PreviewCache.Key(key.comparison(), key.source(), index, page, key.width());
    }

    /** Die Berichtsdateien des Abgleichs; HTML über {@link Downloads#html}, die übrigen als Anhang. */
    @GetMapping("/report/{datei}")
    ResponseEntity<Resource> report(@PathVariable String id, @PathVariable("datei") String name,
                                    HttpServletResponse servletResponse) throws IOException {
        ComparisonDirectory dir = store.require(id);
        // Only these four fixed names reach resolve, so the path variable cannot name any other
        // file.
        if (!REPORTS.contains(name)) {
            throw reportMissing();
        }
        Path wanted = dir.dir().resolve(name);
        Path file;
        if (jobs.busy(dir)) {
            // Während der Abgleich läuft, wird nur ausgeliefert, was schon auf der Platte liegt.
            if (!Files.isRegularFile(wanted)) {
                throw new ApiException(HttpStatus.CONFLICT, ApiTexts.get("abgleich.laeuft.noch"),
                        ApiTexts.get("abgleich.laeuft.hinweis"));
            }
            file = wanted;
        } else {
            file = reports.current(dir, wanted); // null: kein Bericht vorhanden
        }
        if (file == null) {
            throw reportMissing();
        }
        // Every allowed name contains a dot, so this yields the suffix. "abgleich.csv" gives "csv"
        // and the download name "abgleich-<id>.csv".
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String downloadName = "abgleich-" + id + "." + extension;
        if ("html".equals(extension)) {
            return Downloads.html(file, Downloads.COMPARISON_REPORT_CSP, downloadName, servletResponse);
        }
        if ("pdf".equals(extension)) {
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_PDF)
                    .header(HttpHeaders.CONTENT_DISPOSITION, Downloads.disposition("attachment", downloadName))
                    .header("X-Content-Type-Options", "nosniff")
                    .body(new FileSystemResource(file));
        }
        // Anything not JSON is served as CSV. Of the allowed names, only abgleich.csv is left at
        // this point.
        MediaType type = "json".equals(extension)
                ? new MediaType("application", "json", StandardCharsets.UTF_8)
                : new MediaType("text", "csv", StandardCharsets.UTF_8);
        return ResponseEntity.ok()
                .contentType(type)
                .header(HttpHeaders.CONTENT_DISPOSITION, Downloads.disposition("attachment", downloadName))
                .header("X-Content-Type-Options", "nosniff")
                .body(new FileSystemResource(file));
    }

    private static final List<String> REPORTS =
            List.of("abgleich.html", "abgleich.json", "abgleich.csv", "abgleich.pdf");

    /**
     * Löst {@code quelle}/{@code index} zum Pfad der Datei auf – oder leer, wenn die Quelle die
     * Datei nicht hat, sie fehlt oder der Pfad über den Wurzelordner hinausweist.
     */
    static Optional<Path> locate(ComparisonStore.View view, String sourceAbbreviation, int index) {
        Optional<FileEntry> entry = view.file(index);
        Optional<Source> source = view.source(sourceAbbreviation);
        // Both the row and the source must exist in this comparison before the pair is looked up.
        if (entry.isEmpty() || source.isEmpty()) {
            return Optional.empty();
        }
        SourceFile pair = view.pair(entry.get(), sourceAbbreviation).orElse(null);
        // A pair marked "fehlt" yields empty even if it records a file name.
        if (pair == null || pair.file() == null || "fehlt".equals(pair.state())) {
            return Optional.empty();
        }
        try {
            Path base = Path.of(source.get().path());
            // For kind "lauf", file paths are relative to the run's results folder, not to the run
            // folder itself.
            if ("lauf".equals(source.get().kind())) {
                base = new RunDirectory(base).resultsDir();
            }
            // Throws, and so yields empty, if the root does not exist. This real path is the
            // boundary compared against below.
            Path root = base.toRealPath();
            // normalize removes ".." only lexically; the real-path check below is what decides.
            Path file = base.resolve(pair.file()).normalize();
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            // toRealPath folgt Symlinks: auch ein Verweis nach außen muss unter dem Wurzelordner landen.
            Path real = file.toRealPath();
            // Path.startsWith compares whole name elements, so a sibling folder whose name merely
            // begins with the root's name does not pass.
            return real.startsWith(root) ? Optional.of(real) : Optional.empty();
        } catch (IOException | InvalidPathException e) {
            // A malformed stored path or an I/O failure counts as not found.
            return Optional.empty();
        }
    }

    private static boolean isPdf(Path file) {
        // Locale.ROOT keeps the lowercasing independent of the server locale, so ".PDF" matches
        // everywhere.
        return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    private static MediaType contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".pdf")) {
            return MediaType.APPLICATION_PDF;
        }
        if (lower.endsWith(".zip")) {
            return MediaType.parseMediaType("application/zip");
        }
        if (lower.endsWith(".tif") || lower.endsWith(".tiff")) {
            return MediaType.parseMediaType("image/tiff");
        }
        if (lower.endsWith(".json")) {
            return MediaType.APPLICATION_JSON;
        }
        // Unknown suffixes go out as octet-stream, with nosniff so the browser does not guess
        // another type.
        return MediaType.APPLICATION_OCTET_STREAM;
    }

    private static ApiException notFound() {
        return new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("abgleich.datei.fehlt"));
    }

    private static ApiException reportMissing() {
        return new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("report.fehlt"),
                ApiTexts.get("report.fehlt.hinweis"));
    }

    private static ApiException pageMissing(int page, String source) {
        return new ApiException(HttpStatus.NOT_FOUND,
                ApiTexts.get("vorschau.seite.fehlt", String.valueOf(page), source));
    }
}
