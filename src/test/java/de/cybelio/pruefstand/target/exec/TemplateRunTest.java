package de.cybelio.pruefstand.target.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.cybelio.pruefstand.target.catalog.TargetTemplates;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.job.Job;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Built-in templates run against a small local service that answers their request shapes. */
class TemplateRunTest {

    private static final String PDF = "%PDF-1.7\n% Probe\n%%EOF\n";

    @TempDir
    Path dir;

    private HttpServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void converterRestTemplateKeepsThePdfPartTheNoteAndTheVersion() throws Exception {
        serve("/api/v1/konvertierung", ex -> {
            String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = "geheim".equals(ex.getRequestHeaders().getFirst("X-API-Key"))
                    && "profil=pdfa-2b".equals(ex.getRequestURI().getQuery())
                    && request.contains("name=\"datei\"; filename=\"brief.docx\"") && request.contains("Inhalt");
            ex.getResponseHeaders().add("Content-Type", "multipart/mixed; boundary=\"g-1\"");
            return ok ? "--g-1\r\nContent-Type: application/json\r\n\r\n{\"version\": \"4.2\"}\r\n"
                    + "--g-1\r\nContent-Type: application/pdf\r\nContent-ID: <pdf>\r\n\r\n" + PDF + "\r\n--g-1--\r\n" : null;
        });
        try (TargetSession session = compile("doconform-rest", Map.of("KONVERTER_API_KEY", "geheim"));
             AttemptOutcome outcome = session.execute(job("brief.docx"), new AbortSignal())) {
            assertEquals(AttemptStatus.OK, outcome.status(), outcome.message());
            assertEquals(PDF, Files.readString(outcome.document().orElseThrow()));
            assertEquals(".vermerk.json", outcome.attachments().getFirst().extension());
            assertEquals("{\"version\": \"4.2\"}", Files.readString(outcome.attachments().getFirst().file()));
            assertEquals(Optional.of("4.2"), outcome.serviceVersion());
        }
    }

    @Test
    void soapTemplateSendsTheEscapedEnvelopeAndDecodesTheDocument() throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString("nutzer:pw".getBytes(StandardCharsets.UTF_8));
        serve("/soap/konverter", ex -> {
            String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = basic.equals(ex.getRequestHeaders().getFirst("Authorization"))
                    && request.contains("<k:Dateiname>a&amp;b.docx</k:Dateiname>")
                    && request.contains("<k:Inhalt>" + Base64.getEncoder().encodeToString("Inhalt".getBytes()) + "</k:Inhalt>");
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            return ok ? "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>"
                    + "<KonvertierenAntwort><Dokument>\n" + Base64.getMimeEncoder().encodeToString(PDF.getBytes())
                    + "\n</Dokument></KonvertierenAntwort></e:Body></e:Envelope>" : null;
        });
        try (TargetSession session = compile("soap", Map.of("SOAP_BENUTZER", "nutzer", "SOAP_PASSWORT", "pw"));
             AttemptOutcome outcome = session.execute(job("a&b.docx"), new AbortSignal())) {
            assertEquals(AttemptStatus.OK, outcome.status(), outcome.message());
            assertEquals(PDF, Files.readString(outcome.document().orElseThrow()));
        }
    }

    /** Answers one path; a null body means the request was not the expected one (HTTP 400). */
    private void serve(String path, Handler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, ex -> {
            String body = handler.answer(ex);
            byte[] bytes = (body == null ? "falsche Anfrage" : body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 400 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
    }

    private TargetSession compile(String template, Map<String, String> env) throws Exception {
        TargetSpec t = TargetTemplates.load(template);
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        TargetSpec spec = new TargetSpec(t.format(), t.name(), t.description(), base, t.variables(), t.auth(),
                t.timeout(), t.retry(), t.caFile(), t.proxy(), t.steps(), t.template(), t.versionSource(),
                t.variablesByType());
        return TargetCompiler.compile(spec, new SecretResolver(env::get), 1).openSession(dir, 1);
    }

    private Job job(String name) throws IOException {
        Path file = Files.writeString(dir.resolve("quelle.bin"), "Inhalt");
        return new Job(1, 1, List.of(new InputFile(file, "ordner/" + name, Files.size(file))));
    }

    @FunctionalInterface
    private interface Handler {
        String answer(HttpExchange exchange) throws IOException;
    }
}
