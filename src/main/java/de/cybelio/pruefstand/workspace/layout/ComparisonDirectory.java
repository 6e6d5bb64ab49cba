package de.cybelio.pruefstand.workspace.layout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** Arbeitsordner für einen Zielabgleich unter {@code abgleiche/<datum>-<nn>/}. */
public final class ComparisonDirectory {

	/** Prozessweite Sperren je Zielabgleichordner. */
	private static final ConcurrentHashMap<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	/** Präfix des Vorstufen-Ordners einer optischen Glättung. */
	public static final String OPTICS_STAGING_PREFIX = "optik.neu-";

	/** Präfix für das alte {@code optik/}-Verzeichnis. */
	public static final String OPTICS_OLD_PREFIX = "optik.alt-";

	/**
	 * One generator is shared by all instances; it only supplies staging-folder suffixes.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Path dir;

	public ComparisonDirectory(Path dir) {
		this.dir = dir;
	}

	public Path dir() {
		return dir;
	}

	/** Die Datei {@code abgleich.json}. */
	public Path json() {
		return dir.resolve("abgleich.json");
	}

	/** Die Datei {@code abgleich.html}. */
	public Path html() {
		return dir.resolve("abgleich.html");
	}

	/** Die Datei {@code abgleich.csv}. */
	public Path csv() {
		return dir.resolve("abgleich.csv");
	}

	/** Das Schema {@code abgleich.schema.json}. */
	public Path schema() {
		return dir.resolve("abgleich.schema.json");
	}

	/** Die Bewertungen {@code bewertung.json}. */
	public Path assessments() {
		return dir.resolve("bewertung.json");
	}

	/** Das Optik-Verzeichnis {@code optik/}. */
	public Path optics() {
		return dir.resolve("optik");
	}

	/** Ein Vorstufen-Ordner einer optischen Glättung mit zufälligem Suffix. */
	public Path opticsStaging() {
		// Each call returns a new name, so call it once and keep the result. The unsigned 64-bit
		// value in base 36 has at most 13 characters.
		return dir.resolve(OPTICS_STAGING_PREFIX + Long.toUnsignedString(RANDOM.nextLong(), 36));
	}

	/** Die Datei {@code abgleich.pdf}. */
	public Path pdf() {
		return dir.resolve("abgleich.pdf");
	}

	/** Die Prüfdatei {@code abgleich.pdfa.json}. */
	public Path pdfCheck() {
		return dir.resolve("abgleich.pdfa.json");
	}

	/**
	 * Führt {@code action} unter der prozessweiten Sperre dieses Ordners aus; eine {@link IOException} wird an den
	 * Aufrufer durchgereicht.
	 */
	public <T> T withLock(IoAction<T> action) throws IOException {
		// Keyed by the absolute normalized path, so instances that spell the same folder
		// differently share one lock. Entries are never removed; the map grows by one per folder
		// locked. The lock covers this process only, not other processes.
		ReentrantLock lock = LOCKS.computeIfAbsent(dir.toAbsolutePath().normalize(), key -> new ReentrantLock());
		// The lock is reentrant, so an action may call withLock on the same folder again from the
		// same thread.
		lock.lock();
		try {
			return action.run();
		} finally {
			lock.unlock();
		}
	}

	/** Ein I/O-Abschnitt, der unter der Ordnersperre läuft. */
	@FunctionalInterface
	public interface IoAction<T> {

		T run() throws IOException;
	}

	/** Markiert den Ordner als in Arbeit, indem die eigene PID in die Laufmarke geschrieben wird. */
	public void markActive() throws IOException {
		// Creates the folder first, so marking also works on a folder that does not exist yet. An
		// existing marker is overwritten with this process's PID.
		Files.createDirectories(dir);
		Files.writeString(dir.resolve(".laeuft"),
				Long.toString(ProcessHandle.current().pid()), StandardCharsets.UTF_8);
	}

	/** Entfernt die Laufmarke. */
	public void markInactive() throws IOException {
		Files.deleteIfExists(dir.resolve(".laeuft"));
	}

	/** Ob die Laufmarke dieses Ordners zu einem lebenden Prozess gehört. */
	public static boolean isActive(Path comparisonDir) {
		// Uses the same marker name and liveness check as run folders.
		return RunDirectory.markerProcessAlive(comparisonDir.resolve(".laeuft"));
	}

	/** Die ID — der Ordnername. */
	public String id() {
		return dir.getFileName().toString();
	}
}
