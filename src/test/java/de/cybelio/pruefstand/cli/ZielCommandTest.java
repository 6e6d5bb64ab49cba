package de.cybelio.pruefstand.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.KonverterDienstProzess;
import de.cybelio.pruefstand.target.catalog.TargetTemplates;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Die {@code ziel}-Befehle über den ganzen Befehlsbaum, gegen den Stand-in {@code stubs/KonverterDienst.java}. */
class ZielCommandTest {

    private static KonverterDienstProzess dienst;

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final Map<String, String> umgebung = new HashMap<>();

    @BeforeAll
    static void startDienst() throws Exception {
        dienst = KonverterDienstProzess.start();
    }

    @AfterAll
    static void stopDienst() throws Exception {
        dienst.close();
    }

    private int run(Object... args) {
        String[] texts = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
        return Main.run(texts, TestEnvironment.of(umgebung::get, out, err, dir));
    }

    private String out() {
        return out.toString(StandardCharsets.UTF_8);
    }

    private Path dokument() throws Exception {
        return Files.writeString(dir.resolve("brief.txt"), "Sehr geehrte Damen und Herren,\nanbei der Bericht.\n");
    }

    @Test
    void vorlagenListsEveryTemplateWithTitle() {
        assertEquals(ExitCode.OK.code(), run("ziel", "vorlagen"));
        TargetTemplates.list().forEach(e -> assertTrue(out().contains(e.id()) && out().contains(e.title()), e.id()));
    }

    @Test
    void neuWritesTheTemplateAndKeepsAnExistingFile() throws Exception {
        assertEquals(ExitCode.OK.code(), run("ziel", "neu", "soap", "mein-ziel", "--arbeitsordner", dir));
        assertEquals(TargetTemplates.yaml("soap"), Files.readString(dir.resolve("ziele/mein-ziel.ziel.yaml")));
        assertEquals(ExitCode.USAGE.code(), run("ziel", "neu", "soap", "mein-ziel", "--arbeitsordner", dir));
    }

    @Test
    void pruefenTellsValidFromInvalid() throws Exception {
        assertEquals(ExitCode.OK.code(), run("ziel", "pruefen", dienst.ziel("multipart", dir.resolve("gut.ziel.yaml"))));
        assertTrue(out().contains("in Ordnung"));
        // Die Vorlage, wie sie ist: ohne Basisadresse.
        Path ohneBasis = Files.writeString(dir.resolve("roh.ziel.yaml"), TargetTemplates.yaml("multipart"));
        assertEquals(ExitCode.USAGE.code(), run("ziel", "pruefen", ohneBasis));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Basisadresse (basis)"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"doconform-rest", "doconform-eingang", "rest-json", "multipart", "datei-als-body", "soap",
            "asynchron"})
    void testConvertsOneDocumentWithEachTemplate(String vorlage) throws Exception {
        umgebung.putAll(dienst.umgebung());
        Path ziel = dienst.ziel(vorlage, dir.resolve(vorlage + ".ziel.yaml"));
        assertEquals(ExitCode.OK.code(), run("ziel", "test", ziel, dokument()), out() + err);
        assertTrue(out().contains("Ergebnis: Dokument gefunden"));
    }

    @Test
    void refusedLoginEndsWithItsStatus() throws Exception {
        umgebung.putAll(dienst.umgebung());
        umgebung.put("ASYNC_CLIENT_SECRET", "falsch");
        Path ziel = dienst.ziel("asynchron", dir.resolve("asynchron.ziel.yaml"));
        assertEquals(ExitCode.FINDINGS.code(), run("ziel", "test", ziel, dokument()));
        assertTrue(out().contains("HTTP 401"));
    }

    @Test
    void unreachableTargetNamesTheRefusedConnection() throws Exception {
        Path ziel = Files.writeString(dir.resolve("weg.ziel.yaml"), TargetTemplates.yaml("multipart")
                .replace("basis: \"\"", "basis: \"http://127.0.0.1:" + KonverterDienstProzess.freePort() + "\""));
        assertEquals(ExitCode.FINDINGS.code(), run("ziel", "test", ziel, dokument()));
        assertTrue(out().contains("Ergebnis: kein Dokument (Verbindung abgelehnt)"));
    }
}
