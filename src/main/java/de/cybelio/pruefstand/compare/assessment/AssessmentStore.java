package de.cybelio.pruefstand.compare.assessment;

import de.cybelio.pruefstand.compare.text.Texts;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.UnaryOperator;

import tools.jackson.core.JacksonException;

/**
 * Die Bewertungsdatei: eine atomar umgeschriebene JSON-Datei. Jeder Zugriff — Lesen ebenso wie
 * das Zurückschreiben — läuft unter derselben Sperre je Datei.
 */
final class AssessmentStore {

	/**
	 * Locks are keyed by the normalized absolute path and shared across instances, so two stores
	 * for the same file serialize. Entries are never removed from this map.
	 */
	private static final Map<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final Path file;

	AssessmentStore(Path file) {
		// Without normalizing, two spellings of one path would get different locks.
		this.file = file.toAbsolutePath().normalize();
	}

	/** Liest den aktuellen Bewertungsbestand; fehlt die Datei, ist das der leere Bestand. */
	AssessmentFile read() throws IOException {
		var lock = lock();
		lock.lock();
		try {
			// Reading takes the same lock, so a read waits for a running update to finish.
			return readUnlocked();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Lädt unter der Sperre, wendet die Änderung an und schreibt sofort zurück. Der neue Bestand wird
	 * zurückgegeben.
	 */
	AssessmentFile update(UnaryOperator<AssessmentFile> change) throws IOException {
		var lock = lock();
		lock.lock();
		try {
			// The change function runs while the lock is held. A nested update of the same file
			// from the same thread re-enters the lock.
			var changed = change.apply(readUnlocked());
			AtomicFiles.write(file,
					output -> Mappers.json().writeValue(output, changed));
			return changed;
		} finally {
			lock.unlock();
		}
	}

	private ReentrantLock lock() {
		return LOCKS.computeIfAbsent(file, key -> new ReentrantLock());
	}

	private AssessmentFile readUnlocked() throws IOException {
		if (!Files.isRegularFile(file)) {
			return AssessmentFile.empty();
		}
		try {
			var read = Mappers.json().readValue(file.toFile(), AssessmentFile.class);
			// A file with a different format number fails instead of being read with this schema.
			if (read.format() != AssessmentFile.FORMAT) {
				throw new IOException(
						Texts.get("bewertung.format.unbekannt",
								file.getFileName(), read.format()));
			}
			return read;
		} catch (JacksonException e) {
			// Parse errors reach callers as IOException, the same way as I/O failures.
			throw new IOException(e.getOriginalMessage(), e);
		}
	}
}
