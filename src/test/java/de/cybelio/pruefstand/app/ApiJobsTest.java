/*
 * Drives the app's JSON API over HTTP against a separately launched conversion service. The first
 * test builds a target from a template, runs two conversions of one source folder with a file
 * changed in between, and compares the runs. The second test checks that the app rejects unknown
 * ids, unknown body keys, a token passed as a query parameter on a POST, and a foreign Origin.
 * send performs each request and asserts its status. await polls a resource until a state field
 * reaches the expected value.
 */
package de.cybelio.pruefstand.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import de.cybelio.pruefstand.KonverterDienstProzess;
import de.cybelio.pruefstand.app.launch.AppLauncher;
import de.cybelio.pruefstand.app.launch.AppOptions;
import de.cybelio.pruefstand.app.launch.RunningApp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/** Die Aufträge der App über ihre JSON-Schnittstelle, so wie die Seite sie ruft. */
class ApiJobsTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final JsonMapper JSON = new JsonMapper();

    /**
     * The app's console output goes into a buffer that is never read.
     */
    private final PrintStream console = new PrintStream(new ByteArrayOutputStream(), true);

    @TempDir
    Path dir;

    @Test
    void runsAgainstStandInAndComparesTheResults() throws Exception {
        Path sources = Files.createDirectories(dir.resolve("quellen"));
        Files.writeString(sources.resolve("a.txt"), "Erste Zeile\n");
        Files.writeString(sources.resolve("b.txt"), "Bleibt gleich\n");
        // The app gets the service's credentials as its environment and has no listen address set,
        // so these requests pass without the token cookie that the second test needs.
        try (KonverterDienstProzess dienst = KonverterDienstProzess.start();
             RunningApp app = AppLauncher.start(options(null, KonverterDienstProzess.freePort(), dienst.umgebung()), console)) {
            // Das Ziel entsteht aus einer Vorlage; der Schlüssel kommt aus der Umgebung der App.
            ObjectNode target = (ObjectNode) send(app, "GET", "/api/vorlagen/doconform-rest", null, 200).get("ziel");
            // The template's base address is replaced by the running service's address before the
            // target is stored under the name dienst.
            target.put("basis", dienst.basis());
            send(app, "PUT", "/api/ziele/dienst", JSON.createObjectNode().set("ziel", target).toString(), 200);
            // Encoding the path as a JSON string escapes backslashes and quotes, so Windows paths
            // survive inside the body.
            String run = """
                    {"lauf": {"ziel_datei": "dienst", "quellen": [{"pfad": %s}], "worker": 1, "durchlaeufe": 1}}"""
                    .formatted(JSON.writeValueAsString(sources.toString()));
            String first = finishedRun(app, run);
            // Only a.txt changes between the two runs, so the comparison must find exactly one
            // differing file and one identical file.
            Files.writeString(sources.resolve("a.txt"), "Erste Zeile\nund eine zweite dazu\n");
            String second = finishedRun(app, run);

            // For the later run, the suggestion endpoint must propose the earlier run as its
            // reference.
            assertEquals(first, send(app, "GET", "/api/abgleiche/vorschlag?lauf=" + second, null, 200)
                    .get("referenz").asString());
            // referenz 0 points at the first entry of quellen, the first run; status 202 means the
            // comparison was accepted, and its result is then polled.
            String comparison = send(app, "POST", "/api/abgleiche", """
                    {"quellen": [{"lauf": "%s"}, {"lauf": "%s"}], "referenz": 0}""".formatted(first, second), 202)
                    .get("id").asString();
            await(app, "/api/abgleiche/" + comparison, "zustand", "beendet");
            JsonNode files = send(app, "GET", "/api/abgleiche/" + comparison + "/dateien", null, 200);
            // The assertions rely on a.txt being listed before b.txt.
            assertEquals("abweichend", files.get(0).get("status").asString());
            assertEquals("identisch", files.get(1).get("status").asString());
        }
    }

    @Test
    void refusesUnknownIdsForeignRequestsAndBadBodies() throws Exception {
        int port = KonverterDienstProzess.freePort();
        try (RunningApp app = AppLauncher.start(options("127.0.0.1:" + port, port, Map.of()), console)) {
            // The printed address carries the token as its only query parameter, so cutting off
            // "token=" leaves the value.
            String token = app.address().getQuery().substring("token=".length());
            String cookie = "pruefstand_token=" + token;
            // With a valid cookie, unknown run and comparison ids give 404 rather than 401.
            send(app, "GET", "/api/laeufe/2000-01-01-01", null, 404, "Cookie", cookie);
            send(app, "DELETE", "/api/abgleiche/2000-01-01-01", null, 404, "Cookie", cookie);
            // Ein unbekannter Schlüssel im Körper fällt auf.
            send(app, "POST", "/api/laeufe", "{\"lauf\": {\"unbekannt\": 1}}", 400, "Cookie", cookie);
            // Der Marker als Parameter gilt nur für ein GET.
            send(app, "POST", "/api/laeufe?token=" + token, "{}", 401);
            // A valid cookie is not enough with a foreign Origin: the shutdown request is refused
            // with 403.
            send(app, "POST", "/api/beenden", null, 403, "Cookie", cookie, "Origin", "http://fremd.example");
        }
    }

    private AppOptions options(String listen, int port, Map<String, String> env) {
        // env::get turns the map into a lookup that returns null for unknown names; the workspace
        // and the settings file lie in the temporary directory.
        return new AppOptions(dir.resolve("arbeit"), port, listen, false,
                dir.resolve("einstellungen.properties"), env::get, null);
    }

    /** Startet den Lauf, wartet auf sein Ende und liefert seine Kennung. */
    private static String finishedRun(RunningApp app, String body) throws Exception {
        String id = send(app, "POST", "/api/laeufe", body, 201).get("id").asString();
        JsonNode summary = await(app, "/api/laeufe/" + id, "uebersicht", null).get("uebersicht");
        // Each run must convert two files, one per source file; the summary goes into the failure
        // message.
        assertEquals(2, summary.get("konvertiert").asInt(), summary.toString());
        return id;
    }

    /** Fragt {@code path}, bis {@code field} den Wert {@code value} hat ({@code null}: bis der Lauf beendet ist). */
    private static JsonNode await(RunningApp app, String path, String field, String value) throws Exception {
        // At most 300 polls 100 ms apart, about 30 seconds in total.
        for (int i = 0; i < 300; i++) {
            JsonNode body = send(app, "GET", path, null, 200);
            // With value null the state sits one level deeper, under field/zustand, and must reach
            // beendet; otherwise field itself is compared with value.
            JsonNode node = value == null ? body.get(field).get("zustand") : body.get(field);
            if ((value == null ? "beendet" : value).equals(node.asString())) {
                return body;
            }
            Thread.sleep(100);
        }
        // fail throws, so the return below is never reached.
        fail(path + " wurde nicht fertig");
        return null;
    }

    /** {@code headers}: Paare aus Name und Wert. */
    private static JsonNode send(RunningApp app, String method, String path, String body, int expected,
                                 String... headers) throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + app.address().getPort() + path);
        // Content-Type is set on every request, including GET requests without a body.
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are read two at a time: index i is the name and i + 1 is the value.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(expected, response.statusCode(), method + " " + path + ": " + response.body());
        // An empty body gives null, so callers chain get only on responses that carry JSON.
        return response.body().isEmpty() ? null : JSON.readTree(response.body());
    }
}
