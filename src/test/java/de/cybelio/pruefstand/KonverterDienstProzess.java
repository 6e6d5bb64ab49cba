/*
 * Runs the Java source file stubs/KonverterDienst.java as a separate process on a free loopback
 * port and gives tests its address, login environment and target files. start picks a port,
 * launches the process with the client id and secret as arguments, and polls until a TCP connect
 * succeeds; close stops the process. umgebung and ziel give the app under test the same
 * credentials and address that the process was started with, so both sides agree.
 */
package de.cybelio.pruefstand;

import de.cybelio.pruefstand.target.catalog.TargetTemplates;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Startet den Stand-in {@code stubs/KonverterDienst.java} für Tests als eigenen Prozess auf einem
 * freien Port an 127.0.0.1 und beendet ihn mit {@link #close()}.
 */
public final class KonverterDienstProzess implements AutoCloseable {

    public static final String CLIENT_ID = "pruefer";
    public static final String SECRET = "geheim-4711";

    private final Process process;
    private final int port;

    private KonverterDienstProzess(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** Startet den Dienst mit {@link #CLIENT_ID} und {@link #SECRET} und wartet, bis der Port antwortet. */
    public static KonverterDienstProzess start() throws IOException, InterruptedException {
        // The port is found here and passed to the process as its first argument.
        int port = freePort();
        // Reusing the current JVM's executable runs the child on the same Java runtime; "java"
        // from the PATH is used only when the command is unknown.
        String java = ProcessHandle.current().info().command().orElse("java");
        // Die Ausgabe geht in eine Datei: der Testprozess selbst verträgt keine fremden Zeilen.
        Path log = Files.createTempFile("konverterdienst-", ".log");
        log.toFile().deleteOnExit();
        // Given a .java file, the java launcher compiles and runs it in source-file mode; the
        // relative stubs path is resolved against the current working directory.
        Process process = new ProcessBuilder(java, Path.of("stubs", "KonverterDienst.java").toAbsolutePath().toString(),
                String.valueOf(port), CLIENT_ID, SECRET)
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        KonverterDienstProzess dienst = new KonverterDienstProzess(process, port);
        // Der Quelltextstart übersetzt erst; bis zu 60 s auf den Port warten.
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(100)) {
            // A process that has already exited ends the wait at once, and its log goes into the
            // message so a compile error becomes visible.
            if (!process.isAlive()) {
                throw new IOException("KonverterDienst beendet mit " + process.exitValue() + ": " + Files.readString(log));
            }
            // A successful connect is the readiness signal; the probe socket is closed at once and
            // the handle is returned.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return dienst;
            } catch (IOException notYet) {
                // noch nicht bereit
            }
        }
        // On timeout the process is stopped before the exception is thrown, so it does not outlive
        // the test.
        dienst.close();
        throw new IOException("KonverterDienst antwortet nicht auf Port " + port);
    }

    /** Ein Port an 127.0.0.1, der gerade frei ist. */
    public static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket is bound to loopback only and is closed again
        // before the number is returned.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public String basis() {
        return "http://127.0.0.1:" + port;
    }

    /** Die Umgebungsvariablen, die die Vorlagen für die Anmeldung am Dienst nennen. */
    public Map<String, String> umgebung() {
        // All eight variables map to one of the same two values, so whichever variable a template
        // names for its login, the process accepts it.
        return Map.of("KONVERTER_API_KEY", SECRET, "REST_TOKEN", SECRET,
                "DIENST_BENUTZER", CLIENT_ID, "DIENST_PASSWORT", SECRET,
                "SOAP_BENUTZER", CLIENT_ID, "SOAP_PASSWORT", SECRET,
                "ASYNC_CLIENT_ID", CLIENT_ID, "ASYNC_CLIENT_SECRET", SECRET);
    }

    /** Schreibt die Zielvorlage {@code vorlage} mit der Basis (und Tokenadresse) dieses Dienstes nach {@code file}. */
    public Path ziel(String vorlage, Path file) throws IOException {
        // Only entries written exactly as basis: "" and token_url: "" are filled in; a template
        // with other spacing or with a value already set stays unchanged.
        String yaml = TargetTemplates.yaml(vorlage)
                .replace("basis: \"\"", "basis: \"" + basis() + "\"")
                .replace("token_url: \"\"", "token_url: \"" + basis() + "/oauth2/token\"");
        return Files.writeString(file, yaml);
    }

    @Override
    public void close() throws InterruptedException {
        // destroy asks the process to end; if it has not exited after 10 seconds it is killed
        // forcibly.
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
