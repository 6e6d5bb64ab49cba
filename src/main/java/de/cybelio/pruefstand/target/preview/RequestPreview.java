package de.cybelio.pruefstand.target.preview;

import de.cybelio.pruefstand.target.http.RequestContent;
import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.job.Job;
import de.cybelio.pruefstand.target.secret.SecretRedactor;
import de.cybelio.pruefstand.target.template.BodySource;
import de.cybelio.pruefstand.target.template.RenderContext;
import de.cybelio.pruefstand.target.template.Template;
import de.cybelio.pruefstand.target.template.UriText;
import de.cybelio.pruefstand.target.template.ValueLookup;
import de.cybelio.pruefstand.workspace.Version;
import de.cybelio.pruefstand.workspace.format.AuthSpec;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Erzeugt eine Vorschau auf die <em>erste</em> HTTP-Anfrage eines Ziels.
 *
 * <p><strong>Sicherheitskern:</strong> die Vorschau löst Platzhalter über einen beobachtenden {@link
 * ValueLookup} auf, der für jede Umgebungsvariable {@code ***} liefert und zugleich notiert, welche Namen
 * nachgeschlagen wurden. Die echten Werte dieser Namen und der in den Auth-Feldern benannten werden
 * anschließend über {@link SecretRedactor} zusätzlich maskiert. Es wird nichts gesendet.
 *
 * <p>Ohne Beispieldatei dient eine synthetische Datei {@code beispiel.pdf} als Quelle.
 */
public final class RequestPreview {

    /** Höchstlänge der Vorschau; längerer Text wird gekürzt. */
    static final int MAX_CHARS = 8_192;

    private static final String MASK = "***";
    private static final String SAMPLE_NAME = "beispiel.pdf";
    private static final long SAMPLE_SIZE = 48 * 1024L;
    private static final String BOUNDARY = "pruefstand-vorschau";

    private static final String AUTHORIZATION = "Authorization";

    private RequestPreview() {
    }

    /**
     * Eine aufbereitete Vorschau.
     *
     * @param stepName Name des ersten Schritts
     * @param text     maskierte HTTP-Rohanfrage, nötigenfalls gekürzt
     */
    public record Preview(String stepName, String text) {
    }

    /** Erzeugt die Vorschau; ohne Schritte ein leeres Ergebnis. */
    public static Preview render(final TargetSpec spec, final Path sampleFileOrNull, final ValueLookup env) {
        // Without steps, the name and text are both empty, not null.
        if (spec.stepsOrEmpty().isEmpty()) {
            return new Preview("", "");
        }
        // Only the first step is previewed. An unnamed step is shown as "schritt1".
        final StepSpec step = spec.stepsOrEmpty().getFirst();
        final String name = step.name() == null || step.name().isBlank() ? "schritt1" : step.name();

        // Beobachtender ValueLookup: liefert überall ***, notiert aber jeden nachgeschlagenen Umgebungsnamen.
        final Set<String> envNames = new LinkedHashSet<>();
        // The masking lookup never returns a real value, so no secret enters the rendered text.
        // The recorded names are used later to redact real values.
        final ValueLookup masked = e -> {
            envNames.add(e);
            return Optional.of(MASK);
        };

        final Job job = new Job(1L, 1L, List.of(sample(sampleFileOrNull)));
        // The variables and the render context share one clock.
        final Clock clock = Clock.systemDefaultZone();
        final RenderContext ctx = new RenderContext(job,
                variables(spec.variablesOrEmpty(), job, masked, clock), Map.of(), masked, clock,
                variablesByType(spec, job, masked, clock));

        final String text = request(spec, step, ctx);

        // Echte Werte der beobachteten und der Auth-Umgebungsnamen zusätzlich maskieren.
        authEnvNames(spec.authOrDefault()).forEach(envNames::add);
        final SecretRedactor redactor = redactor(envNames, env);
        // Redaction runs before cut, so a secret that crosses the cut point is still matched whole
        // and never left partly visible.
        return new Preview(name, cut(redactor.redact(text)));
    }

    /** Reale Probe-Datei oder synthetische Näherung, wenn kein Beispieldateipfad vorliegt. */
    private static InputFile sample(final Path sampleFileOrNull) {
        if (sampleFileOrNull == null) {
            return new InputFile(Path.of(SAMPLE_NAME), SAMPLE_NAME, SAMPLE_SIZE);
        }
        final String fileName = String.valueOf(sampleFileOrNull.getFileName());
        long size;
        try {
            size = Files.size(sampleFileOrNull);
        } catch (final IOException exception) {
            // An unreadable file still produces a preview. Its size then shows as 0 KB.
            size = 0;
        }
        return new InputFile(sampleFileOrNull, fileName, size);
    }

    /** Löst einen Variablensatz mit dem (maskierten) Kontext auf. */
    private static Map<String, String> variables(final Map<String, String> values, final Job job,
                                                 final ValueLookup lookup, final Clock clock) {
        final RenderContext ctx = new RenderContext(job, Map.of(), Map.of(), lookup, clock);
        final Map<String, String> out = new java.util.LinkedHashMap<>();
        // A null value renders as an empty string.
        values.forEach((key, value) -> out.put(key,
                Template.parse(value == null ? "" : value).renderText(ctx, null)));
        return out;
    }

    /** Löst die typspezifischen Variablen (Endung → Name → Wert) auf. */
    private static Map<String, Map<String, String>> variablesByType(final TargetSpec spec, final Job job,
                                                                   final ValueLookup lookup, final Clock clock) {
        final Map<String, Map<String, String>> out = new java.util.LinkedHashMap<>();
        // Type keys are trimmed and lowercased like InputFile.type(), e.g. " PDF " becomes "pdf".
        spec.variablesByTypeOrEmpty().forEach((type, values) ->
                out.put(type.strip().toLowerCase(java.util.Locale.ROOT),
                        variables(values == null ? Map.of() : values, job, lookup, clock)));
        return out;
    }

    /** Baut die Rohanfrage (mit Platzhalter-Auflösung) als HTTP/1.1-Text. */
    private static String request(final TargetSpec spec, final StepSpec step, final RenderContext ctx) {
        final String base = spec.base() == null || spec.base().isBlank()
                ? null : Template.parse(spec.base().strip()).renderText(ctx, null);
        final String url = Template.parse(step.url() == null ? "" : step.url())
                .renderText(ctx, null).strip();

        final Map<String, Template> headerTemplates = new LinkedHashMap<>();
        step.headersOrEmpty().forEach((name, value) ->
                headerTemplates.put(name, Template.parse(value == null ? "" : value)));
        // An empty body counts as no body, so neither Content-Length nor body text is written.
        final Template body = step.body() == null || step.body().isEmpty() ? null : Template.parse(step.body());
        // A fixed boundary keeps multipart previews identical from one run to the next.
        final RequestContent content = RequestContent.of(step, headerTemplates, body, ctx,
                () -> BOUNDARY);

        // The case-insensitive map lets an auth header replace a step header that differs only in
        // case. Output is sorted by name.
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(content.headers());
        if (step.authOrDefault()) {
            headers.putAll(authHeaders(spec.authOrDefault()));
        }

        final StringBuilder out = new StringBuilder();
        startLine(out, step.methodOrDefault(), RequestContent.resolveUrl(base, url));
        headers.forEach((name, value) -> out.append(name).append(": ").append(oneLine(value)).append('\n'));
        // The default User-Agent is added only when no header of that name is present.
        if (headers.keySet().stream().noneMatch(k -> k.equalsIgnoreCase("User-Agent"))) {
            out.append("User-Agent: ").append(Version.userAgent()).append('\n');
        }
        if (content.body() != null) {
            out.append("Content-Length: ").append(content.body().length()).append('\n');
        }
        out.append('\n');
        if (content.body() != null) {
            body(out, content.body());
        }
        return out.toString();
    }

    /** Startzeile und Host: zerlegt die aufgelöste URL, zeigt aber den vollständigen Pfad/die Query. */
    private static void startLine(final StringBuilder out, final String method, final String rawUrl) {
        URI uri = null;
        try {
            uri = new URI(UriText.encodeIllegal(rawUrl));
        } catch (final URISyntaxException ignored) {
        }
        // An unparsable URL or one without a host lands here.
        if (uri == null || uri.getHost() == null) {
            // Kein erkennbarer Host: die Vorschau darf nicht scheitern; gezeigt wird die aufgelöste URL
            // ohne Host-Zeile.
            out.append(method).append(' ').append(rawUrl).append(" HTTP/1.1\n");
            return;
        }
        // A missing path is shown as "/". The query is appended only if present.
        final String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        final String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        out.append(method).append(' ').append(path).append(query).append(" HTTP/1.1\n");
        out.append("Host: ").append(uri.getHost())
                .append(uri.getPort() >= 0 ? ":" + uri.getPort() : "").append('\n');
    }

    /** Maskierte Auth-Kopfzeile passend zur Auth-Art; bei Art {@code header} ohne Namen keine. */
    private static Map<String, String> authHeaders(final AuthSpec auth) {
        return switch (auth.kindOrDefault().toLowerCase(java.util.Locale.ROOT)) {
            // OAuth2 is shown as a Bearer header.
            case "bearer", "oauth2" -> Map.of(AUTHORIZATION, "Bearer " + MASK);
            case "basic" -> Map.of(AUTHORIZATION, "Basic " + MASK);
            // Unknown kinds and a header kind without a name add no header.
            case "header" -> auth.name() == null || auth.name().isBlank() ? Map.of() : Map.of(auth.name(), MASK);
            default -> Map.of();
        };
    }

    /** Welche Umgebungsnamen in den Auth-Feldern referenziert werden. */
    private static Stream<String> authEnvNames(final AuthSpec auth) {
        return Stream.of(auth.value(), auth.token(), auth.user(), auth.password(),
                        auth.clientId(), auth.clientSecret())
                .filter(s -> s != null && !s.isEmpty())
                .flatMap(s -> Template.parse(s).referencedEnv().stream());
    }

    /** Redaktor mit allen über den echten Lookup aufgelösten beobachteten Umgebungswerten. */
    private static SecretRedactor redactor(final Set<String> envNames, final ValueLookup env) {
        final SecretRedactor redactor = new SecretRedactor();
        // Without a real lookup, nothing beyond the inline masks is redacted.
        if (env != null) {
            envNames.forEach(name -> env.env(name).ifPresent(redactor::add));
        }
        return redactor;
    }

    /** Hängt den Nachrichtentext an; Datei-/Base64-Daten werden zu Größenplatzhaltern statt Bytes. */
    private static void body(final StringBuilder out, final BodySource body) {
        body.describe(new BodySource.Description() {
            @Override
            public void text(final byte[] bytes) {
                // Text parts are skipped once the builder has passed MAX_CHARS.
                if (out.length() <= MAX_CHARS) {
                    // Zeilenenden als LF.
                    out.append(new String(bytes, StandardCharsets.UTF_8).replace("\r\n", "\n"));
                }
            }

            @Override
            public void file(final long fileSize, final boolean base64) {
                // File and Base64 parts show only their size. Their bytes are never read into the
                // preview.
                out.append(Texts.get(base64 ? "vorschau.base64" : "vorschau.datei", kilobytes(fileSize)));
            }
        });
    }

    /** Größe in Kilobyte, aufgerundet (ab 1 Byte wenigstens 1 KB). */
    private static String kilobytes(final long bytes) {
        // Rounds up and formats with German grouping: 0 → 0, 1 → 1, 1024 → 1, 1025 → 2, 12_640_000
        // → "12.344".
        return String.format(Locale.GERMAN, "%,d", (bytes + 1023) / 1024);
    }

    /** Kopfzeilenwerte für die Vorschau einzeilig halten (Benutzerdaten können Zeilenumbrüche enthalten). */
    private static String oneLine(final String value) {
        // A line break in a value would otherwise look like an extra header line in the preview.
        return value == null ? "" : value.replace("\r", "").replace("\n", " ");
    }

    /** Begrenzt die Ausgabe und hängt bei Kürzung einen Hinweis an. */
    private static String cut(final String text) {
        if (text.length() <= MAX_CHARS) {
            return text;
        }
        // Keeps the first 8 192 chars, then adds a newline and a notice, so the result can be
        // longer than MAX_CHARS.
        return text.substring(0, MAX_CHARS) + "\n" + Texts.get("vorschau.gekuerzt");
    }
}
