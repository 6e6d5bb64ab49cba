/*
 * Checks that RunPreparation.prepare validates a whole RunSpec before refusing it, so that one
 * RunStartException of kind USAGE lists a finding for every faulty field rather than only the
 * first.
 */
package de.cybelio.pruefstand.run.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunPreparationTest {

    @Test
    void everyProblemOfTheSpecIsReportedAtOnce(@TempDir Path dir) throws Exception {
        // The source folder exists but is empty, and the spec names no target at all.
        Files.createDirectories(dir.resolve("leer"));
        RunSpec spec = Mappers.yaml().readValue("""
                format: 2
                worker: 0
                reihenfolge: zufall
                quellen:
                  - pfad: leer
                """, RunSpec.class);
        // The secret resolver answers null for every name, and the last argument is left null.
        RunStartException e = assertThrows(RunStartException.class, () -> RunPreparation.prepare(
                spec, dir, new Workspace(dir.resolve("ws")), new SecretResolver(name -> null), null));
        assertEquals(RunStartException.Kind.USAGE, e.kind());
        // The findings come in this field order, one per field, and the missing target is among
        // them.
        assertEquals(List.of("format", "ziel", "worker", "reihenfolge", "quellen"),
                e.findings().stream().map(Finding::field).toList());
        // Index 2 is the worker finding; 0 lies outside the allowed range of 1 to 200.
        assertEquals("worker muss zwischen 1 und 200 liegen.", e.findings().get(2).message());
        assertEquals("Der Lauf startet nicht: Die Angaben haben mehrere Mängel:",
                e.getMessage().lines().findFirst().orElseThrow());
    }
}
