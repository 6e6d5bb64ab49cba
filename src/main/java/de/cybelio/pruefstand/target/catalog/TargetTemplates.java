/*
 * Lists a fixed set of built-in target templates with localized titles and descriptions, and
 * returns or parses a template's YAML text from the classpath. The yaml method checks the id
 * against the same fixed list before reading the resource, and load parses the text that yaml
 * returns, so both accept only listed ids.
 */
package de.cybelio.pruefstand.target.catalog;

import de.cybelio.pruefstand.workspace.format.TargetFiles;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Built-in target templates. Each template ships as {@code .ziel.yaml}
 * in {@code /de/cybelio/pruefstand/target/vorlagen/}.
 */
public final class TargetTemplates {

    /** A template: id + localized title and description. */
    public record Entry(String id, String title, String description) {}

    /**
     * The order here fixes the order that list returns, and only ids in this list pass the check
     * in yaml and load.
     */
    private static final List<String> IDS = List.of(
            "doconform-rest", "doconform-eingang", "rest-json", "multipart",
            "datei-als-body", "soap", "asynchron");

    private TargetTemplates() {}

    /** All templates in a defined order. */
    public static List<Entry> list() {
        return IDS.stream()
                .map(id -> new Entry(id,
                        Texts.get("vorlage." + id + ".titel"),
                        Texts.get("vorlage." + id + ".beschreibung")))
                .toList();
    }

    /** The YAML document of a template. */
    public static String yaml(String id) {
        if (!IDS.contains(id)) {
            throw new IllegalArgumentException(Texts.get("vorlage.unbekannt", id));
        }
        // The resource path is the id plus ".ziel.yaml" under the template folder; a listed id
        // with no file gives a null stream.
        try (InputStream in = TargetTemplates.class.getResourceAsStream(
                "/de/cybelio/pruefstand/target/vorlagen/" + id + ".ziel.yaml")) {
            if (in == null) {
                throw new IllegalStateException(Texts.get("vorlage.fehlt", id));
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The template, parsed. */
    public static TargetSpec load(String id) {
        try {
            // The id goes to the parser along with the text, and a checked parsing IOException is
            // rethrown unchecked.
            return TargetFiles.parse(yaml(id), id);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
