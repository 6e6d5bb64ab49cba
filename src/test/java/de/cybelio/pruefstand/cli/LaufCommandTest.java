package de.cybelio.pruefstand.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.KonverterDienstProzess;
import de.cybelio.pruefstand.workspace.io.Mappers;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tools.jackson.databind.JsonNode;

/** Die Lauf-Befehle gegen den Stand-in-Dienst; die Vorlage datei-als-body lehnt leere Dateien ab. */
class LaufCommandTest {

    private static KonverterDienstProzess dienst;

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeAll
    static void startDienst() throws Exception {
        dienst = KonverterDienstProzess.start();
    }

    @AfterAll
    static void stopDienst() throws Exception {
        dienst.close();
    }

    private int run(String... args) {
        out.reset();
        err.reset();
        return Main.run(args, TestEnvironment.of(dienst.umgebung()::get, out, err, dir));
    }

    /** Quellordner mit den Dateien (Name → Inhalt), das Ziel und eine Laufdatei daneben. */
    private Path laufDatei(Map<String, String> dateien) throws Exception {
        Files.createDirectories(dir.resolve("quellen"));
        for (var datei : dateien.entrySet()) {
            Files.writeString(dir.resolve("quellen").resolve(datei.getKey()), datei.getValue());
        }
        dienst.ziel("datei-als-body", dir.resolve("dienst.ziel.yaml"));
        return Files.writeString(dir.resolve("lauf.yaml"), """
                format: 1
                bezeichnung: Probe
                ziel_datei: dienst.ziel.yaml
                quellen:
                  - pfad: quellen
                worker: 2
                durchlaeufe: 1
                """);
    }

    /** Startet einen Lauf mit {@code --json} im Arbeitsordner {@code ws}; liefert den Rückgabecode. */
    private int lauf(Path laufDatei, String... optionen) {
        List<String> args = new ArrayList<>(List.of("lauf", laufDatei.toString(),
                "--arbeitsordner", dir.resolve("ws").toString(), "--json", "--still"));
        args.addAll(List.of(optionen));
        return run(args.toArray(String[]::new));
    }

    /** Der Laufordner aus der JSON-Zusammenfassung des letzten Laufs. */
    private Path laufordner() {
        return Path.of(json().get("laufordner").asString());
    }

    private JsonNode json() {
        return Mappers.json().readTree(out.toString(StandardCharsets.UTF_8));
    }

    private static String csv(Path laufordner) throws Exception {
        return Files.readString(laufordner.resolve("auftraege.csv"));
    }

    @Test
    void laufSchicktJedeDateiUndSchreibtDenLaufordner() throws Exception {
        Path laufDatei = Files.writeString(dir.resolve("leer.yaml"), "format: 1\n");
        laufDatei(Map.of("brief.txt", "Zeile eins", "tabelle.csv", "a;b"));
        assertEquals(ExitCode.OK.code(), run("lauf", laufDatei.toString(), "--arbeitsordner", dir.resolve("ws").toString(),
                "--quelle", dir.resolve("quellen").toString(), "--ziel", dir.resolve("dienst.ziel.yaml").toString(),
                "--durchlaeufe", "2", "--worker", "3", "--json"), err.toString(StandardCharsets.UTF_8));
        JsonNode summary = json();
        assertEquals("beendet", summary.get("zustand").asString());
        assertEquals(4, summary.get("zaehler").get("konvertiert").asInt());
        assertEquals(4, summary.get("kennzahlen").get("ergebnisse").get("konvertiert").asInt());
        Path laufordner = Path.of(summary.get("laufordner").asString());
        for (String datei : new String[] {"lauf.yaml", "lauf.json", "lauf.html", "kennzahlen.json",
                "ergebnisse/brief.txt.pdf"}) {
            assertTrue(Files.isRegularFile(laufordner.resolve(datei)), datei);
        }
        assertTrue(Files.readString(laufordner.resolve("lauf.yaml")).contains("worker: 3"));
        assertEquals(4, csv(laufordner).lines().filter(zeile -> zeile.contains(";ok;200;HTTP 200, 1 KB;")).count());
    }

    @Test
    void auswertenPrueftDieErgebnisseDesLaufs() throws Exception {
        lauf(laufDatei(Map.of("brief.txt", "Zeile eins", "leer.txt", "")));
        Path laufordner = laufordner();
        assertEquals(ExitCode.OK.code(), run("lauf", "auswerten", laufordner.toString(), "--soll-stufe", "2b",
                "--erwarte", "konvertiert>=1", "--json", "--still"), err.toString(StandardCharsets.UTF_8));
        JsonNode gesamt = json().get("konformitaet").get("gesamt");
        assertEquals(2, gesamt.get("dateien").asInt());
        assertEquals(1, gesamt.get("konvertiert").asInt());
        assertTrue(json().get("erwartungen").get(0).get("erfuellt").asBoolean());
        assertEquals("2b", Mappers.json().readTree(laufordner.resolve("kennzahlen.json").toFile())
                .get("konformitaet").get("soll_stufe").asString());
    }

    @Test
    void exportSchreibtDasMesspaketMitLiesmich() throws Exception {
        assertEquals(ExitCode.OK.code(), lauf(laufDatei(Map.of("brief.txt", "Zeile eins"))));
        Path laufordner = laufordner();
        Path zip = dir.resolve("paket.zip");
        assertEquals(ExitCode.OK.code(), run("lauf", "export", laufordner.toString(), zip.toString()));
        try (ZipFile paket = new ZipFile(zip.toFile())) {
            String liesmich = new String(paket.getInputStream(paket.getEntry("LIESMICH.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(liesmich.contains("- Ordner quellen"), liesmich);
            assertTrue(liesmich.contains("DIENST_BENUTZER"), liesmich);
            assertFalse(liesmich.contains("{{"), liesmich);
            assertTrue(new String(paket.getInputStream(paket.getEntry("dateien.sha256")).readAllBytes(),
                    StandardCharsets.UTF_8).contains("  quellen/brief.txt"));
            assertTrue(new String(paket.getInputStream(paket.getEntry("lauf.yaml")).readAllBytes(),
                    StandardCharsets.UTF_8).contains("ziel_datei: \"ziel.yaml\""));
        }
    }

    @Test
    void fehlerUndErwartungenEntscheidenDenCode() throws Exception {
        Path laufDatei = laufDatei(Map.of("brief.txt", "Zeile eins", "leer.txt", ""));
        assertEquals(ExitCode.FINDINGS.code(), lauf(laufDatei));
        Path laufordner = laufordner();
        assertTrue(csv(laufordner).contains(";leer.txt;1;"));
        assertTrue(csv(laufordner).contains(";fehler;400;HTTP 400: Der Anfragekörper ist leer.;"));
        assertTrue(Files.readString(laufordner.resolve("lauf.html")).contains("Der Anfragekörper ist leer."));

        // Mit Erwartungen entscheiden allein sie, auch über die Fehler des Ziels hinweg.
        assertEquals(ExitCode.OK.code(), lauf(laufDatei, "--erwarte", "fehler<=1"));
        assertEquals(ExitCode.FINDINGS.code(), lauf(laufDatei, "--erwarte", "konvertiert>=2"));
        assertFalse(json().get("erwartungen").get(0).get("erfuellt").asBoolean());
        assertEquals(ExitCode.USAGE.code(), lauf(laufDatei, "--erwarte", "konvertiert>>2"));
    }

    @Test
    void eineUnbrauchbareLaufdateiStartetKeinenLauf() throws Exception {
        Path ws = dir.resolve("ws");
        assertEquals(ExitCode.USAGE.code(), run("lauf", dir.resolve("fehlt.yaml").toString(), "--arbeitsordner", ws.toString()));
        assertTrue(err.toString(StandardCharsets.UTF_8).startsWith("Der Lauf kann nicht starten: Die Datei fehlt:"));

        Path kaputt = Files.writeString(dir.resolve("kaputt.yaml"), "format: 1\nworker: [\n");
        assertEquals(ExitCode.USAGE.code(), run("lauf", kaputt.toString(), "--arbeitsordner", ws.toString()));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("kaputt.yaml ist ungültig: worker:"));

        Path ohneZiel = Files.writeString(dir.resolve("ohne-ziel.yaml"), "format: 1\nquellen:\n  - pfad: .\n");
        assertEquals(ExitCode.USAGE.code(), run("lauf", ohneZiel.toString(), "--arbeitsordner", ws.toString()));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Weder Ziel noch Zieldatei ist angegeben."));
        assertFalse(Files.exists(ws.resolve("laeufe")));
    }
}
