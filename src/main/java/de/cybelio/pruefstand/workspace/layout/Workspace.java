package de.cybelio.pruefstand.workspace.layout;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

/** Die Arbeitsplatz-Wurzel und das Verzeichnis-Layout darunter. */
public final class Workspace {

	private final Path root;

	public Workspace(Path root) {
		this.root = root;
	}

	/** Die Wurzel des Arbeitsordners. */
	public Path root() {
		return root;
	}

	/** Der Zielordner {@code ziele/}. */
	public Path targetsDir() {
		return root.resolve("ziele");
	}

	/** Der Ordner der Läufe {@code laeufe/}. */
	public Path runsDir() {
		return root.resolve("laeufe");
	}

	/** Der Ordner {@code testkorpus/}. */
	public Path corpusDir() {
		return root.resolve("testkorpus");
	}

	/** Der Ordner der Zielabgleiche {@code abgleiche/}. */
	public Path comparisonsDir() {
		return root.resolve("abgleiche");
	}

	/** Standard-Wurzel: {@code $HOME/Pruefstand}. */
	public static Path defaultRoot() {
		// Depends on the "user.home" system property at the time of the call.
		return Path.of(System.getProperty("user.home"), "Pruefstand");
	}

	/**
	 * Datei eines Ziels unter {@code ziele/}. Namen, die leer sind, Pfadtrenner, {@code ..} oder NUL enthalten, werden
	 * mit einer {@link IllegalArgumentException} abgelehnt.
	 */
	public Path targetFile(String name) {
		// contains("..") rejects any name with two consecutive dots, e.g. "a..b", not only the
		// ".." segment.
		if (name == null || name.isBlank() || name.contains("/") || name.contains("\\")
				|| name.equals(".") || name.contains("..") || name.indexOf('\0') >= 0) {
			throw new IllegalArgumentException(Texts.get("ablage.zielname.ungueltig", String.valueOf(name)));
		}
		// "alpha" resolves to "ziele/alpha.ziel.yaml".
		return targetsDir().resolve(name + ".ziel.yaml");
	}

	/** Legt einen frischen Laufordner {@code laeufe/<datum>-<nn>/} mit Ergebnis- und Temp-Ordner an. */
	public RunDirectory createRunDirectory(LocalDate day) throws IOException {
		// The numbered folder is claimed first; if creating a subfolder fails, the empty numbered
		// folder remains.
		RunDirectory run = new RunDirectory(createNumbered(runsDir(), day, "ablage.laufordner.voll"));
		Files.createDirectories(run.resultsDir());
		Files.createDirectories(run.tempDir());
		return run;
	}

	/** Legt den nächsten freien Zielabgleichordner {@code abgleiche/<datum>-<nn>/} an. */
	public ComparisonDirectory createComparisonDirectory(LocalDate day) throws IOException {
		return new ComparisonDirectory(createNumbered(comparisonsDir(), day, "ablage.abgleichordner.voll"));
	}

	/**
	 * Legt den Ordner {@code <datum>-<nn>} mit der nächsten freien Nummer an; das atomare Anlegen entscheidet, ob eine
	 * Nummer frei ist. Wirft eine {@link IOException}, wenn keine Nummer frei ist.
	 */
	private static Path createNumbered(Path parent, LocalDate day, String fullMessageKey) throws IOException {
		Files.createDirectories(parent);
		int n = 1;
		while (n < 10_000) {
			// %02d pads only to two digits: 7 gives "-07", 123 gives "-123". At most 9999 folders
			// per day.
			Path dir = parent.resolve("%s-%02d".formatted(day, n));
			try {
				// createDirectory fails if the folder exists, which lets concurrent processes
				// claim a number atomically. Other IOExceptions propagate.
				Files.createDirectory(dir);
				return dir;
			} catch (FileAlreadyExistsException e) {
				// Each call scans from 1 upward, so a gap left by a deleted folder is reused.
				n++;
			}
		}
		throw new IOException(Texts.get(fullMessageKey, day.toString()));
	}
}
