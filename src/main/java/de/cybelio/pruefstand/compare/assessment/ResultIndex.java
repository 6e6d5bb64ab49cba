package de.cybelio.pruefstand.compare.assessment;

import de.cybelio.pruefstand.compare.input.MatchKey;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Ein Index über ein Vergleichsergebnis: Quellen nach Id, Dateien nach Schlüssel und die Referenz.
 * Damit wird geprüft, ob eine Bewertung verwaist oder veraltet ist.
 */
final class ResultIndex {

	private final Map<String, Source> sources = new HashMap<>();
	private final Map<String, FileEntry> files = new HashMap<>();
	private final Source reference;

	ResultIndex(ComparisonResult result) {
		Source ref = null;
		for (var s : result.sources()) {
			sources.putIfAbsent(s.sourceId(), s);
			if (s.isReference() && ref == null) {
				ref = s;
			}
		}
		this.reference = ref;
		for (var f : result.files()) {
			files.putIfAbsent(fileKey(f), f);
		}
	}

	/** Der Bewertungsschlüssel eines Pfads, für Ergebnis- wie Fehlerpfade. */
	static String keyOfPath(String path) {
		return path == null ? null
				: MatchKey.isFailure(path) ? MatchKey.ofFailure(path) : MatchKey.ofResult(path);
	}

	/** Der Schlüssel einer Datei: ihr gespeicherter Schlüssel, sonst der aus ihrem Pfad. */
	static String fileKey(FileEntry file) {
		return file.key() != null ? file.key() : keyOfPath(file.path());
	}

	/** Der Schlüssel einer Bewertung aus Pfad und Quellen-Id, oder {@code null}, wenn eins fehlt. */
	static String entryKey(String path, String sourceId) {
		return path == null || sourceId == null ? null : keyOfPath(path) + "\u0000" + sourceId;
	}

	/** Die Quelle mit der Id, falls vorhanden. */
	Optional<Source> source(String sourceId) {
		return Optional.ofNullable(sourceId == null ? null : sources.get(sourceId));
	}

	/** Die erste Referenzquelle, falls vorhanden. */
	Optional<Source> reference() {
		return Optional.ofNullable(reference);
	}

	/** Die Datei zum Schlüssel des Pfads, falls vorhanden. */
	Optional<FileEntry> file(String path) {
		var key = keyOfPath(path);
		return Optional.ofNullable(key == null ? null : files.get(key));
	}

	/** Der Eintrag der Datei für die Quelle, gefunden über das Quellenkürzel. */
	static Optional<SourceFile> sourceFile(FileEntry file, Source source) {
		return file.perSource().stream()
				.filter(f -> Objects.equals(f.abbreviation(), source.abbreviation()))
				.findFirst();
	}

	/** Der Fingerabdruck einer Seite, oder {@code null} ohne Datei oder Messwerte. */
	static String sha(SourceFile file) {
		return file == null || file.metrics() == null ? null : file.metrics().sha256();
	}

	/** Verwaist: Quelle, Referenz oder Datei fehlen im Vergleichsergebnis. */
	boolean orphaned(AssessmentEntry entry) {
		return source(entry.sourceId()).isEmpty() || reference == null
				|| file(entry.path()).isEmpty();
	}

	/** Veraltet: verwaist, oder ein Fingerabdruck stimmt nicht mehr mit dem aktuellen Paar überein. */
	boolean stale(AssessmentEntry entry) {
		if (orphaned(entry)) {
			return true;
		}
		var file = file(entry.path()).orElseThrow();
		var source = source(entry.sourceId()).orElseThrow();
		return !Objects.equals(sha(sourceFile(file, reference).orElse(null)), entry.referenceSha256())
				|| !Objects.equals(sha(sourceFile(file, source).orElse(null)), entry.comparisonSha256());
	}
}
