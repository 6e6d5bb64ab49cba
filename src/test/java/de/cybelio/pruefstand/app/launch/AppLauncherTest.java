/*
 * Starts the app on a free port and checks its status endpoint and start page. It then checks
 * that, with an explicit listen address, every request needs the token, which the printed address
 * hands over once as a cookie. options builds AppOptions with an empty environment and a settings
 * file in the temporary directory. get sends a GET request with an optional Cookie header.
 */
package de.cybelio.pruefstand.app.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

class AppLauncherTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final PrintStream console = new PrintStream(new ByteArrayOutputStream(), true);

    @TempDir
    Path dir;

    @Test
    void startsAndAnswersStatusAndPage() throws Exception {
        int port = freePort();
        Path workspace = dir.resolve("arbeit");
        try (RunningApp app = AppLauncher.start(options(workspace, port, null), console)) {
            // Without a listen address the app reports a plain loopback address that carries no
            // token.
            assertEquals(URI.create("http://127.0.0.1:" + port + "/"), app.address());

            HttpResponse<String> status = get(app.address().resolve("/api/status"), null);
            assertEquals(200, status.statusCode());
            JsonNode body = new JsonMapper().readTree(status.body());
            assertEquals(workspace.toAbsolutePath().toString(), body.get("arbeitsordner").asString());
            // With a new temporary directory, the status must report a first start.
            assertTrue(body.get("erster_start").asBoolean());

            HttpResponse<String> page = get(app.address(), null);
            assertEquals(200, page.statusCode());
            // The page is checked only for a reference to the status endpoint.
            assertTrue(page.body().contains("/api/status"));
        }
    }

    @Test
    void sharedAddressRefusesRequestsWithoutToken() throws Exception {
        int port = freePort();
        try (RunningApp app = AppLauncher.start(options(dir.resolve("arbeit"), port, "127.0.0.1:" + port), console)) {
            URI status = URI.create("http://127.0.0.1:" + port + "/api/status");
            // Without a cookie the API answers 401.
            assertEquals(401, get(status, null).statusCode());

            // The printed address carries the token; it is traded for a cookie.
            HttpResponse<String> login = get(app.address(), null);
            // Opening the printed address answers 303 and sets the cookie.
            assertEquals(303, login.statusCode());
            // Only the name=value part before the first ";" is sent back, and the cookie
            // attributes are dropped.
            String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            assertEquals(200, get(status, cookie).statusCode());
            // A wrong token value is refused in the same way as a missing one.
            assertEquals(401, get(status, "pruefstand_token=falsch").statusCode());
        }
    }

    private AppOptions options(Path workspace, int port, String listen) {
        // Map.of()::get returns null for every variable name.
        return new AppOptions(workspace, port, listen, false, dir.resolve("einstellungen.properties"),
                Map.<String, String>of()::get, null);
    }

    private static HttpResponse<String> get(URI uri, String cookie) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri);
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws IOException {
        // Unlike KonverterDienstProzess.freePort, this binds on all interfaces; the socket is
        // closed before the port is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
