/*
 * Judges step responses and writes result documents and attachments to temp files in tempDir.
 * evaluate fails on status 400 or above, choosing an error text from configured paths,
 * problem+json, a SOAP fault or a preview. It also fails on a status outside the expected list.
 * Otherwise, for the result step, it extracts by part, XML path, JSON path or whole root.
 * Extraction goes through copy for raw bytes or decode for Base64 values, and both end in
 * nonEmpty. Errors come back as Extracted.failed messages, and the temp file is deleted on each
 * failure path.
 */
package de.cybelio.pruefstand.target.extract;

import de.cybelio.pruefstand.target.response.ExtractionException;
import de.cybelio.pruefstand.target.response.JsonPaths;
import de.cybelio.pruefstand.target.response.MimePart;
import de.cybelio.pruefstand.target.response.Preview;
import de.cybelio.pruefstand.target.response.ProblemJson;
import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.target.response.SoapFault;
import de.cybelio.pruefstand.target.response.XmlPaths;
import de.cybelio.pruefstand.workspace.format.ExtractSpec;
import de.cybelio.pruefstand.workspace.format.StepSpec;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Wertet Antworten aus: den Erfolg (Status, erwartet-Liste, Fehlerangabe), das
 * Ergebnisdokument (Teil, JSON, XML, MTOM) und die Beilagen. Das Dokument wird in eine
 * temporäre Datei gestreamt, nie als Zeichenkette gehalten.
 */
public final class ResultExtractor {

    /** Eine extrahierte Beilage: Endung und temporäre Datei. */
    public record Attachment(String extension, Path file) {
    }

    /** Ergebnis der Beilagenextraktion: gefundene Beilagen plus Meldungen zu fehlenden. */
    public record AttachmentResult(List<Attachment> found, List<String> notes) {
    }

    /**
     * Either file and size with a null error, or failed with a null file and size 0; callers test
     * error first.
     */
    private record Extracted(Path file, long size, String error) {
        static Extracted failed(String message) {
            return new Extracted(null, 0, message);
        }
    }

    /**
     * Lambdas passed to decode write decoded Base64 into out; returning false makes decode delete
     * the file and report the path as missing.
     */
    @FunctionalInterface
    private interface Decoder {
        /** @return {@code false}, wenn die Stelle im Dokument fehlt. */
        boolean to(OutputStream out) throws ExtractionException;
    }

    private final Path tempDir;

    public ResultExtractor(Path tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * Wertet den Erfolg dieses Schritts aus: Status ab 400 oder außerhalb von {@code erwartet}
     * ergibt einen Fehler; sonst beim Ergebnisschritt das extrahierte Dokument. Beilagen
     * laufen über {@link #attachments}, nicht hier.
     */
    public StepEvaluation evaluate(ResponseFile response, StepSpec step, boolean resultStep) {
        int status = response.status();
        // Checked before the expected list, so a status of 400 or above fails even when listed;
        // with expected "404", a 404 still fails here.
        if (status >= 400) {
            return new StepEvaluation.Failure(httpMessage("http.fehler", status, errorText(response, step)));
        }
        // Parsed on every call; an empty list accepts 200–299, so a 302 without a list fails as
        // unexpected. A malformed entry makes parse throw IllegalArgumentException.
        if (!StatusRanges.parse(step.expectedOrDefault()).contains(status)) {
            return new StepEvaluation.Failure(httpMessage("http.unerwartet", status, Preview.shortened(response)));
        }
        if (!resultStep) {
            return new StepEvaluation.Passed();
        }
        // Without a result spec a default is used; if it names no part, XML or JSON path, extract
        // copies the whole root part.
        ExtractSpec spec = step.result() != null ? step.result()
                : new ExtractSpec(true, null, null, null, null);
        Extracted found = extract(response, spec);
        return found.error() != null
                ? new StepEvaluation.Failure(found.error())
                : new StepEvaluation.Document(found.file(), found.size());
    }

    /**
     * Extrahiert die Beilagen eines Schritts. Bei einem Fehlerstatus (≥ 400) gibt es keine
     * Beilagen. Gelungene Beilagen liegen als temporäre Dateien bereit; fehlende oder
     * ungültige führen je zu einer Meldung.
     */
    public AttachmentResult attachments(ResponseFile response, StepSpec step) {
        List<Attachment> found = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        // Error responses yield an empty result without looking at any attachment spec.
        if (response.status() >= 400) {
            return new AttachmentResult(found, notes);
        }
        for (ExtractSpec spec : step.attachmentsOrEmpty()) {
            Extracted one = extract(response, spec);
            if (one.error() != null) {
                // A failed attachment only adds a note; the remaining specs are still extracted,
                // in declaration order.
                notes.add(Texts.get("beilage.fehlt", label(spec), one.error()));
            } else {
                found.add(new Attachment(spec.attachmentExtension(), one.file()));
            }
        }
        // Returns immutable copies, so callers cannot change the lists.
        return new AttachmentResult(List.copyOf(found), List.copyOf(notes));
    }

    // ---- Fehlertext -------------------------------------------------------------------------

    private static String httpMessage(String key, int status, String text) {
        // Empty text switches to the ".leer" variant with the status only; for example,
        // "http.fehler" becomes "http.fehler.leer".
        return text.isEmpty()
                ? Texts.get(key + ".leer", String.valueOf(status))
                : Texts.get(key, String.valueOf(status), text);
    }

    /** Fehlerangabe in Prioritätsfolge: Angabe → {@code problem+json} → SOAP-Fault → Vorschau. */
    private static String errorText(ResponseFile response, StepSpec step) {
        // Configured code and text paths win; they are read quietly, so read errors fall through
        // to the next source.
        if (step.error() != null) {
            Optional<String> paths = PathValues.codeAndText(response, step.error().code(), step.error().text());
            if (paths.isPresent()) {
                return paths.get();
            }
        }
        try {
            Optional<String> problem = ProblemJson.message(response);
            if (problem.isPresent()) {
                return problem.get();
            }
            Optional<String> fault = SoapFault.find(response);
            if (fault.isPresent()) {
                return Texts.get("soap.fault", fault.get());
            }
        } catch (IOException e) {
            return Texts.get("antwort.lesefehler", e.getMessage());
        }
        return Preview.shortened(response);
    }

    // ---- Ergebnis- und Beilagenextraktion ---------------------------------------------------

    private Extracted extract(ResponseFile response, ExtractSpec spec) {
        try {
            // Precedence is part, then XML path, then JSON path, then whole root; a blank part
            // counts as unset.
            if (spec.part() != null && !spec.part().isBlank()) {
                Optional<MimePart> part = response.partByType(spec.part());
                return part.isPresent() ? copy(response, part.get())
                        : Extracted.failed(Texts.get("ergebnis.ohne.teil", spec.part().strip()));
            }
            if (spec.xml() != null) {
                return fromXml(response, spec.xml().strip());
            }
            if (spec.json() != null) {
                String path = spec.json().strip();
                return decode(response, path,
                        out -> JsonPaths.decodeBase64To(response, rootOf(response), path, out));
            }
            return copy(response, response.root());
        } catch (ExtractionException e) {
            return Extracted.failed(e.getMessage());
        } catch (IOException e) {
            return Extracted.failed(Texts.get("antwort.lesefehler", e.getMessage()));
        }
    }

    private Extracted fromXml(ResponseFile response, String path) throws ExtractionException, IOException {
        MimePart root = response.root();
        Optional<XmlPaths.XmlMatch> match = XmlPaths.find(response, root, path);
        // An XOP reference means MTOM, so the referenced part's bytes are copied instead of
        // decoding text.
        if (match.isPresent() && match.get().xopHref().isPresent()) {
            String id = match.get().xopHref().get();
            Optional<MimePart> part = response.partByContentId(id);
            return part.isPresent() ? copy(response, part.get())
                    : Extracted.failed(Texts.get("ergebnis.mtom.fehlt", id));
        }
        // A match without a reference is decoded from its Base64 text at the same path.
        if (match.isEmpty()) {
            return Extracted.failed(missing(response, path));
        }
        return decode(response, path, out -> XmlPaths.decodeBase64To(response, root, path, out));
    }

    /** Kopiert die Bytes eines MIME-Teils in eine Temporärdatei. */
    private Extracted copy(ResponseFile response, MimePart part) throws IOException {
        // The file exists before the stream opens; it is deleted and the exception rethrown on any
        // I/O or runtime failure.
        Path file = Files.createTempFile(tempDir, "ergebnis", ".bin");
        try (InputStream in = response.open(part)) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return nonEmpty(file);
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(file);
            throw e;
        }
    }

    /** Dekodiert einen Base64-Wert in eine Temporärdatei; {@code decoder} meldet Auffinden. */
    private Extracted decode(ResponseFile response, String path, Decoder decoder)
            throws ExtractionException, IOException {
        Path file = Files.createTempFile(tempDir, "ergebnis", ".bin");
        try {
            boolean found;
            // The stream is closed before checking found and sizing, so all buffered bytes reach
            // the file first.
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file))) {
                found = decoder.to(out);
            }
            // A missing path leaves a possibly partial file, which is deleted before the failure
            // is reported.
            if (!found) {
                Files.deleteIfExists(file);
                return Extracted.failed(missing(response, path));
            }
            return nonEmpty(file);
        } catch (ExtractionException | IOException | RuntimeException e) {
            Files.deleteIfExists(file);
            throw e;
        }
    }

    /** Prüft, dass das Extrahierte nicht leer ist – leeres Ergebnis gilt als Fehler. */
    private static Extracted nonEmpty(Path file) throws IOException {
        // Zero bytes, for example from an empty Base64 value, count as no document; the file is
        // deleted.
        long size = Files.size(file);
        if (size == 0) {
            Files.deleteIfExists(file);
            return Extracted.failed(Texts.get("ergebnis.kein.dokument"));
        }
        return new Extracted(file, size, null);
    }

    /** Wurzelteil der Antwort; Lesefehler werden zur {@link ExtractionException}. */
    private static MimePart rootOf(ResponseFile response) throws ExtractionException {
        try {
            // Needed inside the JSON decoder lambda, because Decoder may throw only
            // ExtractionException.
            return response.root();
        } catch (IOException e) {
            throw new ExtractionException(Texts.get("antwort.lesefehler", e.getMessage()), e);
        }
    }

    /** Meldung für eine nicht gefundene Stelle; bevorzugt einen SOAP-Fault, falls vorhanden. */
    private static String missing(ResponseFile response, String path) throws IOException {
        // A fault response reports the fault rather than a missing path; an IOException here is
        // turned into a read-error message by extract.
        Optional<String> fault = SoapFault.find(response);
        return fault.isPresent()
                ? Texts.get("soap.fault", fault.get())
                : Texts.get("ergebnis.nicht.gefunden", path);
    }

    /** Anzeigename einer Beilagen-Angabe für Meldungen. */
    private static String label(ExtractSpec spec) {
        // For labels, XML path comes first, then JSON path, then part, and "antwort" when none is
        // set.
        if (spec.xml() != null) {
            return spec.xml();
        }
        if (spec.json() != null) {
            return spec.json();
        }
        return spec.part() != null ? spec.part() : "antwort";
    }
}
