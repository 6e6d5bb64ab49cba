/*
 * Checks how FileDetailsReader attaches variables and fields from a JSON entry file to the files
 * chosen by FileSelector. Each entry is matched to a selected file by the path found in it.
 * Problems are tallied per field into findings, and the summary counts files and entries only when
 * reading succeeds.
 */
package de.cybelio.pruefstand.run.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.workspace.format.FieldsPerFileSpec;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDetailsReaderTest {

    @TempDir
    Path dir;

    /**
     * Every call rewrites the two input files and the entry file, then selects the files under in;
     * entry paths are relative to dir, hence in/b.pdf.
     */
    private FileDetailsReader.Result read(String json) throws Exception {
        Files.createDirectories(dir.resolve("in"));
        Files.writeString(dir.resolve("in/a.pdf"), "a");
        Files.writeString(dir.resolve("in/b.pdf"), "b");
        Files.writeString(dir.resolve("faelle.json"), json);
        FileSelection selection = FileSelector.select(List.of(new Source(dir.resolve("in"), true)));
        var spec = new FieldsPerFileSpec("faelle.json", "$.cases[*]", "$.file.path",
                Map.of("profil", "$.doconform.profile"), "$.doconform.fields");
        return FileDetailsReader.read(spec, dir, selection);
    }

    @Test
    void entriesAreMatchedByPathAgainstTheEntryFile() throws Exception {
        var result = read("""
                {"cases": [
                  {"file": {"path": "in/b.pdf"}, "doconform": {"profile": "PDF/A-2b", "fields": {"seiten": 3}}},
                  {"file": {"path": "in/fremd.pdf"}, "doconform": {"profile": "x"}}
                ]}""");
        // An entry whose path matches no selected file is ignored and produces no finding.
        assertEquals(List.of(), result.findings());
        List<InputFile> files = result.selection().files();
        // a.pdf has no entry and keeps empty variables; b.pdf gets the profile, and the number 3
        // in its fields arrives as the string "3".
        assertEquals(Map.of(), files.get(0).details().variables());
        assertEquals(Map.of("profil", "PDF/A-2b"), files.get(1).details().variables());
        assertEquals(Map.of("seiten", "3"), files.get(1).details().fields());
        // One of the two files has an entry, and both entries in the JSON are counted.
        assertEquals(List.of(1, 2, 2), List.of(result.summary().filesWithEntry(), result.summary().files(),
                result.summary().entries()));
    }

    @Test
    void problemsAreTalliedPerFieldAndNothingMatchingIsAFinding() throws Exception {
        var result = read("""
                {"cases": [
                  {"file": {"path": "in/a.pdf"}, "doconform": {"profile": ["a"], "fields": {"": 1}}},
                  {"file": {"path": "in/b.pdf"}, "doconform": {"profile": {"b": 1}}}
                ]}""");
        // With findings present, the summary is null.
        assertNull(result.summary());
        // An array and an object both count as non-simple values, so the two bad profiles fold
        // into one finding from entry 1, counted twice; the empty field name is a finding of its
        // own.
        assertEquals(List.of(
                new Finding("felder_je_datei.variablen.profil",
                        "Die Variable profil ist kein einfacher Wert (ab Eintrag 1, 2-mal)."),
                new Finding("felder_je_datei.felder", "Ungültiger Feldname (ab Eintrag 1, 1-mal).")),
                result.findings());
        var none = read("{\"cases\": [{\"file\": {\"path\": \"anderswo.pdf\"}}]}");
        // When no entry matches any selected file, the finding is filed under the top-level field.
        assertEquals("felder_je_datei", none.findings().getFirst().field());
    }
}
