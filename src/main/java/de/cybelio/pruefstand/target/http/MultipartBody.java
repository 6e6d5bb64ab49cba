/*
 * builds the body as an ordered list of pieces that BodySource.concat joins, so list order is wire
 * order. Each part adds a text piece with its delimiter and headers, then its content piece.
 * Whether a delimiter gets a leading CRLF depends only on whether any piece came before it, so the
 * first part opens with "--boundary" and each later one closes the previous content first. The
 * closing delimiter is added last in build.
 */
package de.cybelio.pruefstand.target.http;

import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.template.BodySource;
import de.cybelio.pruefstand.target.template.RenderContext;
import de.cybelio.pruefstand.target.template.Template;
import de.cybelio.pruefstand.workspace.format.PartSpec;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

// multipart/form-data built from the step's part specs
// quotes, CR and LF in names are percent-escaped, line breaks dropped from content types
// fields_per_file emits the fields of a file as parts of their own
public final class MultipartBody {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CRLF = "\r\n";

    private MultipartBody() {
    }

    /**
     * 16 random bytes become a 32-character hex boundary.
     */
    public static String newBoundary() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    // the request's content type for a body with this boundary
    public static String contentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    // parts with per_file are repeated once for every file of the job;
    // field parts without per_file use only the first file, if there is one
    public static BodySource build(List<PartSpec> parts, RenderContext ctx, String boundary) {
        List<BodySource> pieces = new ArrayList<>();
        int fileCount = ctx.job().files().size();
        for (PartSpec spec : parts) {
            if (spec.fieldsPerFileOrDefault()) {
                // without per_file, fields go out for the first file only, and with no files for
                // none. E.g. 3 files gives 3 repeats with per_file and 1 without.
                int repeats = spec.perFileOrDefault() ? fileCount : Math.min(fileCount, 1);
                for (int index = 0; index < repeats; index++) {
                    addFields(pieces, spec, ctx.job().files().get(index), boundary);
                }
                continue;
            }
            // file parts take their content from the file, not a template, and always get a
            // filename from the default; other parts get one only when it is set.
            Template value = spec.fileOrDefault() ? null : Template.parse(nullToEmpty(spec.value()));
            String fileNameSource = spec.fileOrDefault() ? spec.fileNameOrDefault() : spec.fileName();
            Template fileName = fileNameSource == null ? null : Template.parse(fileNameSource);
            // parts that are not per_file render once, at index 0.
            int repeats = spec.perFileOrDefault() ? fileCount : 1;
            for (int index = 0; index < repeats; index++) {
                addPart(pieces, spec, value, fileName, ctx, index, boundary);
            }
        }
        // with no parts at all, the body is just "--boundary--" and CRLF, with no leading CRLF.
        pieces.add(text((pieces.isEmpty() ? "--" : CRLF + "--") + boundary + "--" + CRLF));
        return BodySource.concat(pieces);
    }

    private static void addPart(List<BodySource> pieces, PartSpec spec, Template value, Template fileName,
                                RenderContext ctx, int index, String boundary) {
        String contentType = spec.contentTypeOrDefault();
        BodySource content;
        if (spec.fileOrDefault()) {
            List<InputFile> files = ctx.job().files();
            // with per_file the index runs below the file count, and otherwise it is 0, which this
            // check keeps in range.
            if (files.isEmpty()) {
                return; // without files there is no file part
            }
            InputFile file = files.get(index);
            content = BodySource.ofFile(file.path(), file.size());
        } else {
            content = value.renderBody(ctx, contentType, index);
            // optional parts are dropped when they render empty
            if (spec.optionalOrDefault() && content.length() == 0) {
                return;
            }
        }
        // the filename is rendered with the same index as the content, so each repeat can name its
        // own file.
        String renderedName = fileName == null ? null : fileName.renderText(ctx, null, index);
        // the leading CRLF ends the previous part's content and belongs to this delimiter.
        String delimiter = (pieces.isEmpty() ? "--" : CRLF + "--") + boundary + CRLF;
        pieces.add(text(delimiter + headers(spec.name(), renderedName, contentType) + CRLF + CRLF));
        pieces.add(content);
    }

    // the fields of the file, unchanged, filtered by "only" when it is set
    private static void addFields(List<BodySource> pieces, PartSpec spec, InputFile file, String boundary) {
        List<String> only = spec.onlyOrEmpty();
        // fields go out in the map's own order, and the value is not rendered as a template.
        file.details().fields().forEach((name, value) -> {
            if (only.isEmpty() || only.contains(name)) {
                String delimiter = (pieces.isEmpty() ? "--" : CRLF + "--") + boundary + CRLF;
                pieces.add(text(delimiter + headers(name, null, spec.contentTypeOrDefault()) + CRLF + CRLF));
                pieces.add(text(value));
            }
        });
    }

    /**
     * returns the Content-Disposition line and the Content-Type line joined by CRLF. The caller
     * adds two more CRLFs: one ends the Content-Type line and one leaves the blank line before the
     * content.
     */
    private static String headers(String name, String fileName, String contentType) {
        StringBuilder out = new StringBuilder("Content-Disposition: form-data; name=\"")
                .append(quote(nullToEmpty(name))).append('"');
        if (fileName != null) {
            out.append("; filename=\"").append(quote(fileName)).append('"');
        }
        return out.append(CRLF).append("Content-Type: ").append(stripLineBreaks(contentType)).toString();
    }

    private static String quote(String value) {
        // e.g. a"b becomes a%22b, so a name cannot close its quoted value early or break the
        // header line.
        return value.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static String stripLineBreaks(String value) {
        // keeps a content type from starting a new header line.
        return value.replace("\r", "").replace("\n", "");
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static BodySource text(String text) {
        // the delimiter and header text is encoded as UTF-8.
        return BodySource.ofBytes(text.getBytes(StandardCharsets.UTF_8));
    }
}
