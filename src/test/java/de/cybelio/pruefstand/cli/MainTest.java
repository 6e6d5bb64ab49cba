package de.cybelio.pruefstand.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.workspace.Version;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private int run(String... args) {
        return Main.run(args, TestEnvironment.of(name -> null, out, err, dir));
    }

    @Test
    void versionNamesTheProductVersion() {
        assertEquals(ExitCode.OK.code(), run("--version"));
        assertEquals("Prüfstand " + Version.current(), out.toString(StandardCharsets.UTF_8).strip());
    }

    @Test
    void wrongCallsEndWithUsageCode() {
        assertEquals(ExitCode.USAGE.code(), run("lauf", "--gibt-es-nicht"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Unbekannte Option: --gibt-es-nicht"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("pruefstand lauf --help"));

        err.reset();
        assertEquals(ExitCode.USAGE.code(),
                run("lauf", "export", "fehlt", dir.resolve("x.zip").toString(), "--arbeitsordner", dir.toString()));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Der Lauf fehlt ist unbekannt."));
    }
}
