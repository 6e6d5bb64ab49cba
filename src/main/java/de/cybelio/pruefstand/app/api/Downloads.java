/*
 * Assembles HTTP responses for files: Content-Disposition headers, and for HTML reports a
 * Content-Security-Policy whose script-src admits exactly one script by its hash. Both policies
 * are computed once, when the class loads, from the current script texts, so the browser blocks a
 * stored report whose embedded script differs. hasCurrentScript lets a caller detect that case
 * beforehand by searching the file for the script's marker.
 */
package de.cybelio.pruefstand.app.api;

import de.cybelio.pruefstand.report.html.Assets;
import de.cybelio.pruefstand.report.run.RunReportWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Auslieferung von Dateien als Download oder zur Ansicht: Kopfzeilen für den Dateinamen und die
 * HTML-Berichte mit ihrer Inhaltsrichtlinie.
 */
public final class Downloads
{
    /** Inhaltsrichtlinie des Abgleichsberichts: nur sein eingebettetes Skript läuft. */
    public static final String COMPARISON_REPORT_CSP = reportPolicy(Assets.inlineScript());

    /** Inhaltsrichtlinie des Laufberichts: nur sein Druckskript läuft. */
    public static final String RUN_REPORT_CSP = reportPolicy(RunReportWriter.PRINT_SCRIPT);

    private Downloads()
    {
    }

    /**
     * Ein Bericht bringt Stile, Schriften und Symbole eingebettet mit; von außen lädt er nichts. Das Skript ist über
     * seinen Hash zugelassen, ein Bericht mit älterem Skript läuft daher nicht.
     */
    private static String reportPolicy(final String script)
    {
        // default-src 'none' blocks anything not listed. Styles may be inline, images and fonts
        // may come only from data: URLs, and base-uri and form-action 'none' stop a report from
        // redirecting relative links or submitting forms. The single quotes wrap the value from
        // Assets.hashOf.
        return "default-src 'none'; script-src '" + Assets.hashOf(script) + "'; style-src 'unsafe-inline'; "
                + "img-src data:; font-src data:; base-uri 'none'; form-action 'none'";
    }

    /** Die Kopfzeile {@code Content-Disposition} der Art {@code inline} oder {@code attachment}. */
    public static String disposition(final String type, final String fileName)
    {
        // With the UTF-8 charset, Spring's ContentDisposition encodes file names that contain
        // non-ASCII characters instead of writing them raw.
        return ContentDisposition.builder(type).filename(fileName, StandardCharsets.UTF_8).build().toString();
    }

    /** Die Kopfzeile {@code Content-Disposition} eines Anhangs. */
    public static String attachment(final String fileName)
    {
        return disposition("attachment", fileName);
    }

    /** Ein HTML-Bericht zur Ansicht, unter der Richtlinie {@code policy}; gespeichert heißt er {@code fileName}. */
    public static ResponseEntity<Resource> html(final Path file, final String policy, final String fileName,
                                                final HttpServletResponse response)
    {
        // The policy is set directly on the servlet response, while the other headers travel in
        // the ResponseEntity; both end up in the same response.
        response.setHeader("Content-Security-Policy", policy);
        // noCache makes the browser revalidate on every visit, so a regenerated report replaces a
        // cached one, and nosniff keeps the browser from treating the body as another content
        // type.
        return ResponseEntity.ok()
                .contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
                .cacheControl(CacheControl.noCache())
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition("inline", fileName))
                .header("X-Content-Type-Options", "nosniff")
                .body(new FileSystemResource(file));
    }

    /** Ob der Bericht die Skript-Markierung des aktuellen Skripts trägt. */
    public static boolean hasCurrentScript(final Path html, final String script) throws IOException
    {
        // Files.readString loads the whole report as UTF-8 and throws an IOException if the file
        // is not valid UTF-8.
        return Files.readString(html).contains(Assets.scriptMarker(script));
    }
}
