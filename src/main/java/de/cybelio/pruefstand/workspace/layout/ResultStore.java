package de.cybelio.pruefstand.workspace.layout;

import de.cybelio.pruefstand.workspace.format.FailureReport;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.text.Redactor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Atomare Ablage der Antworten eines Laufs unter {@code ergebnisse/}.
 *
 * <p>Ein Dokument liegt unter {@code ergebnisse/<relativerPfad><endung>}, die Endung wird aus den ersten Bytes
 * bestimmt. Ein Fehlschlag ersetzt das Dokument durch {@code ergebnisse/<relativerPfad>.antwort.json}. Beisätze liegen
 * neben dem Dokument unter {@code <relativerPfad><endung>}.
 */
public final class ResultStore {

	/** Die Endungen, die {@link #extensionFor} vergeben kann. */
	private static final List<String> DOCUMENT_EXTENSIONS = List.of(".pdf", ".zip", ".tif", ".bin");

	/** Endung der Fehlschlagsantwort an einem Vorgangspfad. */
	private static final String FAILURE_SUFFIX = ".antwort.json";

	/** Anzahl der Sperrstreifen. */
	private static final int STRIPES = 64;

	private final Path resultsDir;
	private final Redactor redactor;
	/**
	 * Striped locks: different paths on the same stripe also wait for each other, but the number
	 * of locks stays fixed at 64.
	 */
	private final ReentrantLock[] locks = new ReentrantLock[STRIPES];

	public ResultStore(Path resultsDir) {
		this(resultsDir, Redactor.NONE);
	}

	/**
	 * @param resultsDir der Ordner {@code ergebnisse/} innerhalb eines Laufordners
	 * @param redactor   wird beim Schreiben von Fehlschlagsantworten angewendet
	 */
	public ResultStore(Path resultsDir, Redactor redactor) {
		// Normalized once here, so the startsWith check in checkedInside compares paths of the
		// same form.
		this.resultsDir = resultsDir.toAbsolutePath().normalize();
		this.redactor = redactor;
		for (int i = 0; i < STRIPES; i++) {
			locks[i] = new ReentrantLock();
		}
	}

	/** Endung des Inhalts aus der Dateisignatur der ersten Bytes; unbekannte Inhalte erhalten {@code .bin}. */
	public static String extensionFor(byte[] firstBytes) {
		if (startsWith(firstBytes, '%', 'P', 'D', 'F')) {
			return ".pdf";
		}
		if (startsWith(firstBytes, 'P', 'K')) {
			return ".zip";
		}
		// Little-endian TIFF is matched on three bytes, big-endian only on "MM".
		if (startsWith(firstBytes, 'I', 'I', '*') || startsWith(firstBytes, 'M', 'M')) {
			return ".tif";
		}
		return ".bin";
	}

	private static boolean startsWith(byte[] bytes, char... prefix) {
		// Input shorter than the prefix never matches, so an empty file gets ".bin".
		if (bytes.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (bytes[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ablage einer fertig geschriebenen Antwort: bestimmt die Endung, verschiebt die Datei atomar an ihren Pfad und
	 * entfernt andere Dokumentendungen, eine frühere Fehlschlagsantwort sowie veraltete Beisätze am selben Pfad.
	 *
	 * @param relativePath           der Pfad innerhalb von {@code ergebnisse/}
	 * @param source                 eine bereits geschriebene Temp-Datei
	 * @param mergedCount            ab zwei wird das Dokument unter {@code Merge_<anzahl>_<name>} abgelegt
	 * @param staleAttachmentExtensions Endungen veralteter Beisätze, die entfernt werden
	 * @return der Laufordner-relative Pfad der abgelegten Datei
	 */
	public Path storeDocument(String relativePath, Path source, int mergedCount, Collection<String> staleAttachmentExtensions)
			throws IOException {
		// Path validation and signature detection run before the lock; an invalid path throws
		// before the source is touched.
		Path base = resolveBase(relativePath, mergedCount);
		// The signature must be read before the move, because the source path no longer exists
		// afterwards.
		String extension = detectExtension(source);
		return locked(base, () -> {
			// The new document is placed before older variants are deleted, so a failed move
			// leaves the previous result in place.
			Path placed = place(source, sibling(base, extension));
			// Andere Dokumentendungen am selben Pfad entfernen.
			for (String other : DOCUMENT_EXTENSIONS) {
				if (!other.equals(extension)) {
					Files.deleteIfExists(sibling(base, other));
				}
			}
			// A stored document replaces an earlier failure at the same path.
			Files.deleteIfExists(sibling(base, FAILURE_SUFFIX));
			deleteAttachments(base, staleAttachmentExtensions);
			return placed;
		});
	}

	/** Ob die Endung einem Dokument oder der Fehlschlagsantwort vorbehalten ist und für Beisätze nicht zulässig ist. */
	public static boolean isReservedExtension(String extension) {
		if (extension == null) {
			return false;
		}
		// Case and surrounding whitespace are ignored, so ".PDF " also counts as reserved. Null is
		// not reserved.
		String lowered = extension.strip().toLowerCase(Locale.ROOT);
		return DOCUMENT_EXTENSIONS.contains(lowered) || lowered.equals(FAILURE_SUFFIX);
	}

	/**
	 * Legt einen Beisatz unter {@code ergebnisse/<relativerPfad><endung>} ab.
	 *
	 * @param relativePath der Pfad des zugehörigen Dokuments innerhalb von {@code ergebnisse/}
	 * @param extension    die Endung des Beisatzes; vorbehaltene Endungen werden abgelehnt
	 * @param source       eine bereits geschriebene Temp-Datei
	 * @param mergedCount  wie bei {@link #storeDocument}
	 * @return der Laufordner-relative Pfad des Beisatzes
	 */
	public Path storeAttachment(String relativePath, String extension, Path source, int mergedCount) throws IOException {
		if (isReservedExtension(extension)) {
			throw new IOException(Texts.get("ablage.endung.reserviert", extension));
		}
		Path base = resolveBase(relativePath, mergedCount);
		Path target = checkedInside(sibling(base, extension));
		return locked(base, () -> place(source, target));
	}

	/**
	 * Ablage einer Fehlschlagsantwort unter {@code ergebnisse/<relativerPfad>.antwort.json}: schreibt den Bericht und
	 * entfernt danach alle Dokumente und die angegebenen Beisätze am selben Pfad. Liefert den Laufordner-relativen Pfad
	 * der Antwort.
	 */
	public Path storeFailure(String relativePath, FailureReport report, int mergedCount,
			Collection<String> attachmentExtensions) throws IOException {
		Path base = resolveBase(relativePath, mergedCount);
		return locked(base, () -> {
			Path target = sibling(base, FAILURE_SUFFIX);
			// The report is written before documents are deleted; if writing fails, the earlier
			// documents remain.
			RunFiles.writeFailure(target, report, redactor);
			for (String other : DOCUMENT_EXTENSIONS) {
				Files.deleteIfExists(sibling(base, other));
			}
			deleteAttachments(base, attachmentExtensions);
			return relativeToRun(target);
		});
	}

	/** Entfernt eine Fehlschlagsantwort am angegebenen Pfad, falls vorhanden. */
	public void removeFailure(String relativePath, int mergedCount) throws IOException {
		Path base = resolveBase(relativePath, mergedCount);
		locked(base, () -> {
			Files.deleteIfExists(sibling(base, FAILURE_SUFFIX));
			return null;
		});
	}

	/** Entfernt die Beisätze mit den angegebenen Endungen; nur einfache Endungen werden berücksichtigt. */
	private void deleteAttachments(Path base, Collection<String> extensions) throws IOException {
		for (String extension : extensions) {
			// Entries that are not plain are skipped silently rather than raising an error.
			if (isPlainExtension(extension)) {
				Files.deleteIfExists(checkedInside(sibling(base, extension)));
			}
		}
	}

	/** Eine nicht leere Endung ohne Pfadtrenner und NUL, die weder Dokument- noch Fehlschlagsendung ist. */
	private static boolean isPlainExtension(String extension) {
		return extension != null && !extension.isEmpty()
				&& !extension.equals(FAILURE_SUFFIX)
				&& extension.indexOf('/') < 0 && extension.indexOf('\\') < 0 && extension.indexOf(0) < 0
				&& !DOCUMENT_EXTENSIONS.contains(extension);
	}

	private <T> T locked(Path base, IOSupplier<T> action) throws IOException {
		// floorMod keeps the index in 0..63 even for negative hash codes, e.g. -3 gives 61.
		ReentrantLock lock = locks[Math.floorMod(base.hashCode(), STRIPES)];
		lock.lock();
		try {
			return action.get();
		} finally {
			lock.unlock();
		}
	}

	private Path place(Path source, Path target) throws IOException {
		// Checked again here because storeDocument passes the sibling path unchecked.
		checkedInside(target);
		// Parent folders of nested relative paths are created on demand.
		Files.createDirectories(target.getParent());
		AtomicFiles.moveAtomically(source, target);
		return relativeToRun(target);
	}

	private static String detectExtension(Path source) throws IOException {
		// Eight bytes cover the longest signature, which is four bytes.
		byte[] head = new byte[8];
		int read;
		try (InputStream in = Files.newInputStream(source)) {
			read = in.readNBytes(head, 0, head.length);
		}
		// copyOf trims to the bytes actually read, so a short file is not matched against zero
		// padding.
		return extensionFor(Arrays.copyOf(head, read));
	}

	private Path resolveBase(String relativePath, int mergedCount) throws IOException {
		Path resolved = base(resultsDir, relativePath);
		// Counts of 1 or less, including 0 and negatives, use the plain path. For example, "a/doc"
		// with count 3 becomes "a/Merge_3_doc".
		if (mergedCount <= 1) {
			return resolved;
		}
		// The base lies strictly inside resultsDir, so the parent is never null.
		Path parent = resolved.getParent();
		return checkedInside(resultsDir,
				parent.resolve("Merge_" + mergedCount + "_" + resolved.getFileName()));
	}

	/**
	 * Sucht das Dokument zu einem Pfad in jeder Dokumentendung, nicht nur {@code .pdf}; ungültige Pfade ergeben ein
	 * leeres Ergebnis.
	 */
	public static Optional<Path> findDocument(Path resultsDir, String relativePath) {
		final Path base;
		try {
			base = base(resultsDir.toAbsolutePath().normalize(), relativePath);
		} catch (IOException e) {
			return Optional.empty();
		}
		// The order of DOCUMENT_EXTENSIONS decides which file wins if several exist; ".pdf" is
		// tried first.
		return DOCUMENT_EXTENSIONS.stream()
				.map(extension -> sibling(base, extension))
				.filter(Files::isRegularFile)
				.findFirst();
	}

	private static Path base(Path resultsDir, String relativePath) throws IOException {
		// Leere und absolute Pfade, Rückstriche, NUL-Bytes sowie leere, "." und ".." Segmente ablehnen.
		if (relativePath == null || relativePath.isBlank() || relativePath.indexOf('\0') >= 0
				|| relativePath.startsWith("/") || relativePath.contains("\\")) {
			throw new IOException(Texts.get("ablage.pfad.ungueltig", String.valueOf(relativePath)));
		}
		// The limit -1 keeps trailing empty segments, so "a/" and "a//b" are rejected.
		for (String segment : relativePath.split("/", -1)) {
			if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
				throw new IOException(Texts.get("ablage.pfad.ungueltig", relativePath));
			}
		}
		try {
			// InvalidPathException is unchecked; it is converted so callers only handle
			// IOException.
			return checkedInside(resultsDir, resultsDir.resolve(relativePath));
		} catch (InvalidPathException e) {
			throw new IOException(Texts.get("ablage.pfad.ungueltig", relativePath), e);
		}
	}

	private static Path sibling(Path base, String suffix) {
		// The suffix is appended, not swapped in: "a/doc" with ".pdf" becomes "a/doc.pdf".
		return base.resolveSibling(base.getFileName() + suffix);
	}

	private Path checkedInside(Path path) throws IOException {
		return checkedInside(resultsDir, path);
	}

	private static Path checkedInside(Path resultsDir, Path path) throws IOException {
		Path normalized = path.toAbsolutePath().normalize();
		// startsWith compares whole segments, so "ergebnisse2" is not inside "ergebnisse". The
		// folder itself is also rejected as a target.
		if (!normalized.startsWith(resultsDir) || normalized.equals(resultsDir)) {
			throw new IOException(Texts.get("ablage.pfad.ausserhalb", path.toString()));
		}
		return normalized;
	}

	private Path relativeToRun(Path target) {
		// Results are relative to the run folder, e.g. "ergebnisse/a/doc.pdf". Without a parent,
		// the absolute path is returned.
		Path runDir = resultsDir.getParent();
		return runDir != null ? runDir.relativize(target) : target;
	}

	@FunctionalInterface
	private interface IOSupplier<T> {

		T get() throws IOException;
	}
}
