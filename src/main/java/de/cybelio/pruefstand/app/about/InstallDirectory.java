package de.cybelio.pruefstand.app.about;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.workspace.io.Mappers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import tools.jackson.core.JacksonException;

/**
 * Liest die Lizenzinhalte zur <strong>Laufzeit</strong> aus dem Installationsverzeichnis.
 *
 * <p>Der Pfad kommt über die Eigenschaft {@value #PROPERTY}. Ohne sie oder bei fehlenden Dateien liefert jede Methode
 * einen leeren Wert. Verstanden wird nur die flache Form ({@code LIZENZ.txt} und {@code lizenzen/komponenten.json}
 * direkt unter dem Verzeichnis).
 *
 * <p>Die Dateigrößen sind gedeckelt; übergroße Dateien gelten als nicht vorhanden.
 */
public record InstallDirectory(Path home)
{
    /** Systemeigenschaft mit dem Pfad des Installationsverzeichnisses. */
    public static final String PROPERTY = "pruefstand.home";

    /** Deckel für {@code LIZENZ.txt}. */
    static final long MAX_LICENSE_BYTES = 1024 * 1024;

    /** Deckel für {@code lizenzen/komponenten.json}. */
    static final long MAX_COMPONENTS_BYTES = 4 * 1024 * 1024;

    /**
     * Ein Eintrag aus {@code lizenzen/komponenten.json}.
     *
     * @param name der Komponentenname
     * @param version die Version der Komponente
     * @param license die Lizenz der Komponente
     * @param source die Quelle der Komponente
     */
    public record Component(
            String name,
            String version,
            @JsonProperty("lizenz") String license,
            @JsonProperty("quelle") String source)
    {
    }

    /** Leitet den Ort des Installationsverzeichnisses aus der Eigenschaft {@value #PROPERTY} ab. */
    public static InstallDirectory fromSystemProperty()
    {
        final String value = System.getProperty(PROPERTY);
        if (value == null || value.isBlank())
        {
            // A null home makes every reader return an empty value instead of throwing.
            return new InstallDirectory(null);
        }
        try
        {
            return new InstallDirectory(Path.of(value));
        }
        catch (final InvalidPathException e)
        {
            // A property value that is not a valid path counts the same as a missing property.
            return new InstallDirectory(null);
        }
    }

    /** Der Inhalt der {@code LIZENZ.txt}, falls lesbar und nicht übergroß. */
    public Optional<String> licenseText()
    {
        return read(home == null ? null : home.resolve("LIZENZ.txt"), MAX_LICENSE_BYTES)
                .map(bytes -> new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Die Komponenten aus {@code lizenzen/komponenten.json}; leer ohne die Datei.
     *
     * <p>Übergroße oder fehlerhafte Dateien liefern ebenfalls leere Listen.
     */
    public List<Component> components()
    {
        final Optional<byte[]> bytes =
                read(home == null ? null : home.resolve("lizenzen").resolve("komponenten.json"),
                        MAX_COMPONENTS_BYTES);
        if (bytes.isEmpty())
        {
            return List.of();
        }
        try
        {
            // A malformed or unmappable file yields an empty list instead of an error.
            return List.of(Mappers.json().readValue(bytes.get(), Component[].class));
        }
        catch (JacksonException e)
        {
            return List.of();
        }
    }

    private static Optional<byte[]> read(final Path file, final long limit)
    {
        // Missing paths and directories count as absent without being opened.
        if (file == null || !Files.isRegularFile(file))
        {
            return Optional.empty();
        }
        try (InputStream in = Files.newInputStream(file))
        {
            // Ein Byte über dem Deckel lesen, um übergroße Dateien zu erkennen.
            final byte[] bytes = in.readNBytes((int) limit + 1);
            // Reading limit + 1 bytes tells "exactly at the cap" from "over it". With the 1 MiB
            // cap, 1,048,576 bytes are accepted and 1,048,577 are rejected. The int cast holds
            // because both caps are at most 4 MiB.
            return bytes.length > limit ? Optional.empty() : Optional.of(bytes);
        }
        catch (IOException | SecurityException e)
        {
            // Unreadable files and denied access count as absent, like a missing file.
            return Optional.empty();
        }
    }
}
