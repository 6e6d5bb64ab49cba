package de.cybelio.pruefstand.cli;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.KonverterDienstProzess;
import de.cybelio.pruefstand.corpus.CorpusLayerTest;
import de.cybelio.pruefstand.corpus.verify.BundleVerifier;
import de.cybelio.pruefstand.workspace.io.Mappers;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Map;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tools.jackson.databind.JsonNode;

class TestkorpusCommandTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private int run(Map<String, String> variables, String... args) {
        out.reset();
        return Main.run(args, TestEnvironment.of(variables::get, out, err, dir));
    }

    private JsonNode json() {
        return Mappers.json().readTree(out.toString(UTF_8));
    }

    @Test
    void signedCorpusOpensAndItsRunFileRunsAgainstTheStandIn() throws Exception {
        KeyPair keys = CorpusLayerTest.keyPair();
        Map<String, String> files = CorpusLayerTest.corpusFiles();
        Path zip = CorpusLayerTest.zip(dir.resolve("download/testkorpus-rest-1.0.0.zip"), files);
        CorpusLayerTest.signedIndex(zip, files, CorpusLayerTest.sha(Files.readAllBytes(zip)), keys);
        String ws = dir.resolve("arbeit").toString();
        // Der Test signiert mit eigenem Schlüssel; sonst gilt der gepinnte.
        Supplier<BundleVerifier> pinned = TestkorpusCommand.bundleVerifier;
        TestkorpusCommand.bundleVerifier = () -> new BundleVerifier(keys.getPublic());
        try (KonverterDienstProzess dienst = KonverterDienstProzess.start()) {
            assertEquals(ExitCode.OK.code(), run(Map.of(), "testkorpus", "oeffnen", zip.toString(),
                    "--arbeitsordner", ws, "--kategorie", "pdf", "--basis", dienst.basis(), "--json"), err::toString);
            assertEquals("signiert", json().path("stufe").asString());
            String runFile = json().path("laufdatei").asString();

            assertEquals(ExitCode.OK.code(),
                    run(dienst.umgebung(), "lauf", runFile, "--arbeitsordner", ws, "--json"), err::toString);
            Path results = Path.of(json().path("laufordner").asString()).resolve("ergebnisse");
            assertTrue(Files.isRegularFile(results.resolve("a.pdf.pdf")));
            assertFalse(Files.exists(results.resolve("b.eml.pdf")));
        } finally {
            TestkorpusCommand.bundleVerifier = pinned;
        }
    }

    @Test
    void maliciousPackageIsUnpackedOnlyWithConfirmation() throws Exception {
        Path zip = CorpusLayerTest.zip(dir.resolve("testkorpus-boesartig-1.0.0.zip"), CorpusLayerTest.corpusFiles());
        String sha = CorpusLayerTest.sha(Files.readAllBytes(zip));
        Path ws = dir.resolve("arbeit");
        assertEquals(ExitCode.USAGE.code(), run(Map.of(), "testkorpus", "oeffnen", zip.toString(),
                "--arbeitsordner", ws.toString(), "--pruefsumme", sha, "--basis", "http://127.0.0.1:1"));
        assertTrue(err.toString(UTF_8).contains("--boesartig-bestaetigt"));
        assertFalse(Files.exists(ws.resolve("testkorpus")));
    }
}
