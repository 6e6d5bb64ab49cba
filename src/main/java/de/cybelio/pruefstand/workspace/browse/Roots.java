package de.cybelio.pruefstand.workspace.browse;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ablageort-Ziele für die Schnellzugriff-Leiste des Dateiauswahl-Panels: auf Windows je
 * verfügbares Laufwerk, sonst die Dateisystem-Wurzeln; dazu immer der Benutzerordner.
 * Alleinstehend und rein über {@link FileSystems} — keine Fremdabhängigkeit.
 */
public final class Roots {

    private Roots() {
    }

    /** Ein Schnellzugriff: Anzeigename, Zielpfad, Art für das Symbol. Art ist einer von wurzel/benutzer/laufwerk. */
    public record Root(String name, Path path, String kind) {
    }

    /** Schnellzugriff-Ziele des aktuellen Systems, zusammen mit dem Benutzerordner. */
    public static List<Root> list() {
        List<Root> roots = new ArrayList<>();
        // Windows is detected by "win" appearing anywhere in os.name.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        for (Path p : FileSystems.getDefault().getRootDirectories()) {
            // Only on Windows are roots that are not directories skipped; elsewhere every root is
            // listed.
            if (windows && !Files.isDirectory(p)) {
                continue;   // unverfügbares Laufwerk (Floppy usw.) überspringen
            }
            roots.add(new Root(p.toString(), p, windows ? "laufwerk" : "wurzel"));
        }
        // The home folder is always appended, even if it is also one of the roots.
        Path home = Path.of(System.getProperty("user.home"));
        roots.add(new Root(home.toString(), home, "benutzer"));
        return roots;
    }
}
