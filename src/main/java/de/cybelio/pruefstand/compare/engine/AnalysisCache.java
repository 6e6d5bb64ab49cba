/*
 * Wraps another Analyzer with an on-disk cache keyed by the SHA-256 of the file content. analyze
 * hashes the file and tries lookup first. Only on a miss does it call the delegate, and it stores
 * the result when cacheable accepts it. An entry is a JSON file plus an optional gzip text file,
 * and the text is written first. Failures inside the cache never reach the caller: a failed read
 * counts as a miss, and a failed write is logged.
 */
package de.cybelio.pruefstand.compare.engine;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.analysis.AnalysisOptions;
import de.cybelio.pruefstand.analysis.AnalyzedFile;
import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.analysis.hash.Sha256;
import de.cybelio.pruefstand.analysis.verapdf.ValidationResult;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Zwischenspeicher für Analyseergebnisse, geschlüsselt nach dem SHA-256-Wert des Dateiinhalts.
 *
 * <p>Je Datei liegen ein JSON-Eintrag {@code <sha256>.json} und optional der Seitentext
 * gzip-komprimiert in {@code <sha256>.txt.gz}. Ein Eintrag gilt nur, wenn Format, Prüfstand- und
 * VeraPDF-Version sowie die Analyseoptionen übereinstimmen. Fehler beim Lesen oder Schreiben führen
 * lediglich zu einer erneuten Analyse.
 */
final class AnalysisCache implements Analyzer {

    private static final System.Logger LOG = System.getLogger(AnalysisCache.class.getName());

    /** Formatgeneration des Eintrags; geändert, werden alte Einträge nicht mehr gelesen. */
    private static final int FORMAT = 1;

    private final Analyzer delegate;

    private final Path dir;

    /**
     * These versions are written into each entry and must match on lookup, so a tool upgrade turns
     * old entries into misses.
     */
    private final String pruefstandVersion;

    private final String verapdfVersion;

    AnalysisCache(Analyzer delegate, Path dir, String pruefstandVersion, String verapdfVersion) {
        this.delegate = delegate;
        this.dir = dir;
        this.pruefstandVersion = pruefstandVersion;
        this.verapdfVersion = verapdfVersion;
    }

    @Override
    public AnalyzedFile analyze(Path file, AnalysisOptions options) {
        String sha;
        try {
            sha = Sha256.of(file);
        } catch (IOException | RuntimeException e) {
            // Without a hash there is no key, so the file is analyzed uncached and its result is
            // not stored.
            return delegate.analyze(file, options);
        }
        AnalyzedFile hit = lookup(sha, options);
        if (hit != null) {
            return hit;
        }
        AnalyzedFile result = delegate.analyze(file, options);
        if (cacheable(result)) {
            store(sha, options, result);
        }
        return result;
    }

    private AnalyzedFile lookup(String sha, AnalysisOptions options) {
        Path json = dir.resolve(sha + ".json");
        // A missing entry is an ordinary miss and is handled without an exception.
        if (!Files.isRegularFile(json)) {
            return null;
        }
        try {
            Entry entry = Mappers.json().readValue(json.toFile(), Entry.class);
            // An entry with another format, version, target level or PDF/UA setting, or without
            // metrics, is a miss. The following store overwrites it under the same name.
            if (!entry.valid(pruefstandVersion, verapdfVersion, options)) {
                return null;
            }
            // Text verlangt, aber weder gespeichert noch als gekürzt vermerkt: neu analysieren.
            if (options.withText() && entry.metrics().pdfMetrics() != null && !entry.text() && !entry.textTruncated()) {
                return null;
            }
            // Text is read only when it was both requested and stored. A missing or corrupt
            // .txt.gz throws inside the try and turns the hit into a miss. The truncation flag is
            // reported only when text was requested.
            return new AnalyzedFile(entry.metrics(), options.withText() && entry.text() ? readText(sha) : null, false,
                    options.withText() && entry.textTruncated());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private String readText(String sha) throws IOException {
        // readAllBytes holds the whole decompressed text in memory.
        try (InputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve(sha + ".txt.gz")))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void store(String sha, AnalysisOptions options, AnalyzedFile result) {
        try {
            boolean text = result.text() != null;
            if (text) {
                // The text file is written before the JSON entry, so a text file left without a
                // JSON entry is never read by lookup.
                AtomicFiles.write(dir.resolve(sha + ".txt.gz"), out -> {
                    try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                        gz.write(result.text().getBytes(StandardCharsets.UTF_8));
                    }
                });
            }
            // The target is stored through label, the same function valid uses, so a stored value
            // and a lookup always compare in the same form.
            Entry entry = new Entry(FORMAT, pruefstandVersion, verapdfVersion, label(options), options.pdfua(), text,
                    result.textTruncated(), result.metrics());
            AtomicFiles.write(dir.resolve(sha + ".json"), out -> Mappers.json().writeValue(out, entry));
        } catch (IOException | RuntimeException e) {
            // A failed write only loses the cache entry; analyze still returns the fresh result.
            LOG.log(System.Logger.Level.WARNING, "Zwischenspeicher nicht geschrieben: " + dir, e);
        }
    }

    /**
     * Only complete, error-free results are kept. Otherwise an interrupted run, a file error or a
     * failed validation would be served again on later runs instead of being retried.
     */
    static boolean cacheable(AnalyzedFile result) {
        FileMetrics metrics = result.metrics();
        if (result.interrupted() || metrics == null || metrics.error() != null) {
            return false;
        }
        var validations = metrics.validations();
        // A validation that was not run is null and does not block caching, and neither does an
        // absent validations block.
        return validations == null || Stream.of(validations.claimed(), validations.target(), validations.pdfua())
                .noneMatch(AnalysisCache::failed);
    }

    private static boolean failed(ValidationResult result) {
        return result != null && (result.error() != null || result.interrupted());
    }

    private static String label(AnalysisOptions options) {
        // Without a target level this yields null, which NON_NULL leaves out of the JSON. Reading
        // it back gives null again, so the entry still matches.
        return options.targetLevel() == null ? null : options.targetLevel().label();
    }

    /** JSON-Eintrag einer zwischengespeicherten Analyse. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record Entry(
            @JsonProperty("format") int format,
            @JsonProperty("pruefstand") String pruefstand,
            @JsonProperty("verapdf") String verapdf,
            @JsonProperty("soll") String target,
            @JsonProperty("pdfua") boolean pdfua,
            @JsonProperty("text") boolean text,
            @JsonProperty("text_gekuerzt") boolean textTruncated,
            @JsonProperty("kennzahlen") FileMetrics metrics) {

        /**
         * Objects.equals lets a null version or target match only a null stored value.
         */
        boolean valid(String pruefstandVersion, String verapdfVersion, AnalysisOptions options) {
            return format == FORMAT
                    && Objects.equals(pruefstand, pruefstandVersion)
                    && Objects.equals(verapdf, verapdfVersion)
                    && Objects.equals(target, label(options))
                    && pdfua == options.pdfua()
                    && metrics != null;
        }
    }
}
