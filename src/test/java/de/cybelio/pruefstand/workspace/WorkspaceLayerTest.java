package de.cybelio.pruefstand.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cybelio.pruefstand.workspace.history.RunFilesReader;
import de.cybelio.pruefstand.workspace.io.CsvWriter;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceLayerTest {

    @TempDir
    Path dir;

    @Test
    void runDirectoriesAreNumberedPerDayAndTargetNamesChecked() throws Exception {
        Workspace ws = new Workspace(dir);
        LocalDate day = LocalDate.of(2026, 3, 1);
        assertEquals("2026-03-01-01", ws.createRunDirectory(day).dir().getFileName().toString());
        assertEquals("2026-03-01-02", ws.createRunDirectory(day).dir().getFileName().toString());
        assertEquals(dir.resolve("ziele/alpha.ziel.yaml"), ws.targetFile("alpha"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ws.targetFile("../x"));
        assertEquals("Ungültiger Zielname: ../x", e.getMessage());
    }

    @Test
    void csvRowsReadBackWithQuotesAndFormulaGuard() throws Exception {
        Path file = dir.resolve("jobs.csv");
        try (CsvWriter csv = CsvWriter.create(file, List.of("a", "b", "c"))) {
            csv.writeRow(List.of("=1+2", "x;y", "say \"hi\""));
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        assertEquals("\uFEFFa;b;c", lines.get(0));
        assertEquals(List.of("=1+2", "x;y", "say \"hi\""), RunFilesReader.parseCsvLine(lines.get(1)));
        assertEquals("'=1+2", lines.get(1).substring(0, 5));
        assertEquals("1,5", CsvWriter.decimal(1.45, 1));
    }
}
