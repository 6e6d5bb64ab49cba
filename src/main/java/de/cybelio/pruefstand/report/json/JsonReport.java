/*
 * Turns a comparison result into a JSON tree, optionally strips its text excerpts, and writes the
 * tree through AtomicFiles. A second entry point copies the schema bundled on the classpath to a
 * file. Both writers use the shared mapper from Mappers. Stripping works on the tree, so the
 * result object itself is left unchanged.
 */
package de.cybelio.pruefstand.report.json;

import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Schreibt den Abgleich als JSON. Ohne Textauszüge werden die Wortlisten und
 * der Titel aus den Kennzahlen entfernt, die übrigen Zahlen bleiben.
 */
public final class JsonReport {

    /** Im Paket liegende Fassung des Schemas. */
    public static final String SCHEMA_RESOURCE =
            "/de/cybelio/pruefstand/report/abgleich.schema.json";

    private JsonReport() {}

    public static void write(ComparisonResult result, Path target) throws IOException {
        ObjectNode tree = Mappers.json().valueToTree(result);
        // A null parameter block keeps the excerpts; only an explicit false strips them.
        if (result.parameters() != null && !result.parameters().textExcerpts()) {
            removeDocumentText(tree);
        }
        AtomicFiles.write(target, out -> Mappers.json().writeValue(out, tree));
    }

    /** Legt das gebündelte Schema offen. */
    public static void writeSchema(Path target) throws IOException {
        byte[] schema;
        try (InputStream in = JsonReport.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            if (in == null) throw new IOException("Das Schema fehlt in der Anwendung.");
            // The schema is read completely before anything is written, so the resource stream is
            // closed before the target is opened.
            schema = in.readAllBytes();
        }
        AtomicFiles.write(target, out -> out.write(schema));
    }

    /**
     * Word lists are replaced by empty arrays rather than removed, so their keys stay present. A
     * missing "dateien" key, a missing "je_quelle" (path yields an empty missing node) or a
     * non-object cell is skipped.
     */
    private static void removeDocumentText(ObjectNode tree) {
        JsonNode files = tree.get("dateien");
        if (files == null) return;
        for (JsonNode file : files) {
            for (JsonNode cell : file.path("je_quelle")) {
                if (cell instanceof ObjectNode c) {
                    c.set("woerter_fehlend", Mappers.json().createArrayNode());
                    c.set("woerter_neu", Mappers.json().createArrayNode());
                    if (c.get("kennzahlen") instanceof ObjectNode m) m.remove("titel");
                }
            }
        }
    }
}
