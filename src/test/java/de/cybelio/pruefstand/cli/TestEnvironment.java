package de.cybelio.pruefstand.cli;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.util.function.Function;

/** Das Umfeld für {@link Main#run} in Tests: Ausgaben in Puffer, Einstellungen im Testordner, kein Terminal. */
final class TestEnvironment {

    private TestEnvironment() {
    }

    static CliEnvironment of(Function<String, String> variables, ByteArrayOutputStream out,
            ByteArrayOutputStream err, Path dir) {
        return new CliEnvironment(variables, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8), InputStream.nullInputStream(),
                dir.resolve("einstellungen.properties"), Clock.systemUTC(), false);
    }
}
