/*
 * Keeps the last used workspace as one key in a properties file. The file is read fresh on every
 * query and rewritten whole on every change. rememberWorkspace loads the current properties, sets
 * the key and writes everything back through AtomicFiles, so other keys in the file survive. A
 * missing or unreadable file behaves exactly like an empty one.
 */
package de.cybelio.pruefstand.workspace.layout;

import de.cybelio.pruefstand.workspace.io.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/** Die Einstellungen des Benutzers, zurzeit der zuletzt benutzte Arbeitsordner. */
public final class Settings {

    private static final String LAST_WORKSPACE = "arbeitsordner.zuletzt";

    private final Path file;

    public Settings(Path file) {
        this.file = file;
    }

    /** {@code $HOME/.pruefstand/einstellungen.properties}. */
    public static Path defaultFile() {
        return Path.of(System.getProperty("user.home"), ".pruefstand", "einstellungen.properties");
    }

    /** Der zuletzt benutzte Arbeitsordner; leer ohne Einstellungen. */
    public Optional<Path> lastWorkspace() {
        String value = load().getProperty(LAST_WORKSPACE);
        // A key that is present but blank is treated like a missing key.
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(Path.of(value));
    }

    /** Merkt sich den Arbeitsordner für den nächsten Start. */
    public synchronized void rememberWorkspace(Path root) throws IOException {
        // Loading first and then writing the full set preserves unrelated keys; synchronized keeps
        // two calls within this process from interleaving that read and write.
        Properties properties = load();
        // Normalizing removes "." and ".." segments, so "arbeit" and "arbeit/../arbeit" are stored
        // as the same absolute path.
        properties.setProperty(LAST_WORKSPACE, root.toAbsolutePath().normalize().toString());
        StringWriter text = new StringWriter();
        // Storing into a Writer leaves non-Latin-1 path characters unescaped and adds a date
        // comment line; the text is then saved as UTF-8, which matches the UTF-8 reader in load.
        properties.store(text, null);
        AtomicFiles.writeString(file, text.toString());
    }

    private Properties load() {
        Properties properties = new Properties();
        // A missing path or a directory gives empty properties without any attempt to read.
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(in);
            } catch (IOException e) {
                // An unreadable file counts as no settings.
            }
        }
        return properties;
    }
}
