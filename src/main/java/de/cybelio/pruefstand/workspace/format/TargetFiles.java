package de.cybelio.pruefstand.workspace.format;

import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import tools.jackson.core.JacksonException;

/**
 * Liest und schreibt {@code *.ziel.yaml} über Jackson. Fehlt das Feld
 * {@code name} in der Datei, wird der Name aus dem Dateinamen genommen
 * ({@code <Name>.ziel.yaml} → {@code <Name>}).
 */
public final class TargetFiles {
    private TargetFiles() {
    }

    public static TargetSpec read(Path file) throws IOException {
        String yaml = Files.readString(file, StandardCharsets.UTF_8);
        return parse(yaml, nameFromFile(file));
    }

    public static TargetSpec parse(String yaml, String nameIfMissing) throws IOException {
        TargetSpec spec;
        try {
            // Jackson parse errors are wrapped, so callers only see the format error type from
            // FormatErrors.
            spec = Mappers.yaml().readValue(yaml, TargetSpec.class);
        } catch (JacksonException e) {
            throw FormatErrors.wrap(e);
        }
        // The mapper can yield null instead of a spec, for example for a document without content.
        // This is reported as its own error rather than failing later.
        if (spec == null) {
            throw FormatErrors.empty();
        }
        // A blank name counts as missing. With nameIfMissing null, the spec is kept as read.
        if ((spec.name() == null || spec.name().isBlank()) && nameIfMissing != null) {
            spec = spec.withName(nameIfMissing);
        }
        return spec;
    }

    public static void write(Path file, TargetSpec spec) throws IOException {
        // NON_NULL omits absent fields, so defaults from the *OrDefault methods are never written
        // back into the file.
        String yaml = Mappers.yaml().writeValueAsString(spec);
        AtomicFiles.writeString(file, yaml);
    }

    /** Schneidet die Endung {@code .ziel.yaml} vom Dateinamen ab. */
    private static String nameFromFile(Path file) {
        String name = file.getFileName().toString();
        // "Abc.ziel.yaml" becomes "Abc". Any other file name is kept whole, extension included.
        return name.endsWith(".ziel.yaml")
                ? name.substring(0, name.length() - ".ziel.yaml".length())
                : name;
    }
}
