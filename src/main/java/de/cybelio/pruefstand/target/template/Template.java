/*
 * Answers questions about a parsed template and renders it for a job. render() walks the top-level
 * segments: a file block is repeated for every file in the job with its own 1-based FileContext,
 * and every other segment uses the current file picked by fileIndex. renderSimple() turns each
 * segment into calls on an Output, so the same walk produces either a String (renderText) or a
 * streaming BodySource (renderBody). Placeholders resolve through value(), which checks prefixes,
 * then job-wide names, then file names. Anything unresolved is written as its raw token.
 */
package de.cybelio.pruefstand.target.template;

import de.cybelio.pruefstand.target.job.InputFile;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Renders a body template: {{platzhalter}} and ${env:NAME} escaped per target format,
 * {{#dateien}}...{{/dateien}} looped per file. Unknown placeholders and unset environment
 * variables stay verbatim. Body-less templates ({{binaer}}) send the current file 1:1.
 */
public final class Template {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String CONTENT = "inhalt";

    /**
     * The raw source is kept because isBinary() inspects it rather than the segments.
     */
    private final String source;
    private final List<Segment> segments;

    private Template(String source, List<Segment> segments) {
        this.source = source;
        this.segments = segments;
    }

    public static Template parse(String source) {
        return new Template(source, TemplateParser.parse(source));
    }

    /** {@code {{binaer}}} – the body is the current source file 1:1. */
    public boolean isBinary() {
        // Only a trimmed source exactly equal to the token counts, so {{ binaer }} with inner
        // spaces, or any surrounding text, is rendered as an ordinary template.
        return source.trim().equals("{{binaer}}");
    }

    /** {@code {{#dateien}}} loop present. */
    public boolean usesFileBlock() {
        return segments.stream().anyMatch(Segment.FileBlock.class::isInstance);
    }

    /** {{inhalt}} present. */
    public boolean usesContent() {
        return placeholders().anyMatch(p -> p.name().equals(CONTENT));
    }

    /** Names of the {{wert.NAME}} references. */
    public Set<String> referencedValues() {
        var names = new LinkedHashSet<String>();
        // The length check drops a bare {{wert.}}, which would give an empty name.
        placeholders().filter(p -> p.name().startsWith("wert.") && p.name().length() > 5)
                .forEach(p -> names.add(p.name().substring(5)));
        return names;
    }

    /** Names of the ${env:NAME} references. */
    public Set<String> referencedEnv() {
        var names = new LinkedHashSet<String>();
        flatten().filter(Segment.EnvRef.class::isInstance)
                .map(Segment.EnvRef.class::cast)
                .forEach(e -> names.add(e.name()));
        return names;
    }

    /**
     * Renders to text, escaping placeholder values for the content type. Base64 content is not
     * embedded; its placeholder is written as {@code {{inhalt}}}.
     */
    public String renderText(RenderContext ctx, String contentType) {
        return renderText(ctx, contentType, 0);
    }

    public String renderText(RenderContext ctx, String contentType, int fileIndex) {
        var out = new StringBuilder();
        render(ctx, contentType, current(ctx, fileIndex), new Output() {
            @Override
            public void text(String text) {
                out.append(text);
            }

            @Override
            public void base64Content(InputFile file) {
                out.append("{{inhalt}}");
            }
        });
        return out.toString();
    }

    /** Renders to a source that can be re-opened — files are streamed, never loaded. */
    public BodySource renderBody(RenderContext ctx, String contentType) {
        return renderBody(ctx, contentType, 0);
    }

    /**
     * As {@link #renderBody(RenderContext, String)}, but for the file at the 0-based
     * {@code fileIndex}; its {@code nr} counts from 1.
     */
    public BodySource renderBody(RenderContext ctx, String contentType, int fileIndex) {
        FileContext current = current(ctx, fileIndex);
        if (isBinary()) {
            // With no files, a binary template sends an empty body. Otherwise the chosen file is
            // streamed unchanged, without Base64.
            return current == null
                    ? BodySource.ofBytes(new byte[0])
                    : BodySource.ofFile(current.file().path(), current.file().size());
        }
        var out = new BodyOutput();
        render(ctx, contentType, current, out);
        return out.build();
    }

    /** The file being worked on in a per-file job iteration. */
    private static FileContext current(RenderContext ctx, int fileIndex) {
        List<InputFile> files = ctx.job().files();
        // An empty file list gives null, so file placeholders and {{inhalt}} outside a block stay
        // verbatim, and fileIndex is not checked.
        if (files.isEmpty()) {
            return null;
        }
        // Any other out-of-range fileIndex throws IndexOutOfBoundsException. Example: with 3
        // files, index 2 is valid and gives nr 3.
        Objects.checkIndex(fileIndex, files.size());
        return new FileContext(files.get(fileIndex), fileIndex + 1);
    }

    private void render(RenderContext ctx, String contentType, FileContext current, Output out) {
        List<InputFile> files = ctx.job().files();
        for (Segment segment : segments) {
            if (segment instanceof Segment.FileBlock block) {
                // Runs independently of current, so a block always covers all files and renders
                // nothing when there are none.
                for (int i = 0; i < files.size(); i++) {
                    FileContext file = new FileContext(files.get(i), i + 1);
                    block.body().forEach(s -> renderSimple(s, ctx, file, contentType, out));
                }
            } else {
                renderSimple(segment, ctx, current, contentType, out);
            }
        }
    }

    private void renderSimple(Segment segment, RenderContext ctx, FileContext file, String contentType, Output out) {
        switch (segment) {
            case Segment.Literal literal -> out.text(literal.text());
            // An unset variable or a missing lookup writes the raw ${env:NAME} token unescaped.
            case Segment.EnvRef env -> out.text(env(env, ctx)
                    .map(v -> Escaping.escape(v, contentType))
                    .orElse(env.raw()));
            case Segment.Placeholder p -> {
                // Without a current file, {{inhalt}} goes to value(), which finds no match, so the
                // raw token is written.
                if (p.name().equals(CONTENT) && file != null) {
                    out.base64Content(file.file());
                } else {
                    out.text(value(p.name(), ctx, file)
                            .map(v -> Escaping.escape(v, contentType))
                            .orElse(p.raw()));
                }
            }
            // The parser adds file blocks only at top level, and render() expands those. This case
            // keeps the switch over the sealed type complete and renders the body once with the
            // given file.
            case Segment.FileBlock block -> block.body().forEach(s -> renderSimple(s, ctx, file, contentType, out));
        }
    }

    private static Optional<String> env(Segment.EnvRef env, RenderContext ctx) {
        return ctx.lookup() == null ? Optional.empty() : ctx.lookup().env(env.name());
    }

    private static Optional<String> value(String name, RenderContext ctx, FileContext file) {
        if (name.startsWith("var.")) {
            // The var. prefix goes through the RenderContext cascade. A null file skips the file
            // and type levels.
            return ctx.variable(name.substring(4), file == null ? null : file.file());
        }
        if (name.startsWith("wert.")) {
            return Optional.ofNullable(ctx.values() == null ? null : ctx.values().get(name.substring(5)));
        }
        return switch (name) {
            case "anzahl" -> Optional.of(String.valueOf(ctx.job().files().size()));
            case "durchlauf" -> Optional.of(String.valueOf(ctx.job().pass()));
            case "auftrag" -> Optional.of(String.valueOf(ctx.job().number()));
            // Formats the clock's local time to the second, without zone or fraction.
            case "zeit" -> Optional.of(LocalDateTime.now(ctx.clock()).format(TIME));
            // A fresh random value per occurrence, so two {{guid}} tokens, or two renderings of
            // the same template, differ.
            case "guid" -> Optional.of(UUID.randomUUID().toString());
            // Names not known job-wide are tried as file names only when a file is set.
            default -> file == null ? Optional.empty() : fileValue(name, file);
        };
    }

    private static Optional<String> fileValue(String name, FileContext context) {
        InputFile file = context.file();
        return switch (name) {
            case "nr" -> Optional.of(String.valueOf(context.number()));
            case "name" -> Optional.of(file.name());
            case "basis" -> Optional.of(file.baseName());
            case "typ" -> Optional.of(file.type());
            case "pfad" -> Optional.of(file.relativePath());
            case "groesse" -> Optional.of(String.valueOf(file.size()));
            default -> Optional.empty();
        };
    }

    private Stream<Segment> flatten() {
        // Expands one level only, which reaches every segment because the parser never nests
        // blocks.
        return segments.stream()
                .flatMap(s -> s instanceof Segment.FileBlock b ? b.body().stream() : Stream.of(s));
    }

    private Stream<Segment.Placeholder> placeholders() {
        return flatten().filter(Segment.Placeholder.class::isInstance).map(Segment.Placeholder.class::cast);
    }
}
