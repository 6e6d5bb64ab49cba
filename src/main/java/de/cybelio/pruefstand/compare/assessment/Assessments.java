package de.cybelio.pruefstand.compare.assessment;

import de.cybelio.pruefstand.compare.model.Assessment;
import de.cybelio.pruefstand.compare.model.AssessmentSummary;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Quota;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.compare.status.PairStatus;
import de.cybelio.pruefstand.compare.text.Texts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Der Zugang zu den Bewertungen eines Vergleichs: Schreiben und Lesen der JSON-Datei, Zusammenführen
 * mit einem Vergleichsergebnis, verwaiste Einträge und die Quoten je Quelle.
 */
public final class Assessments {

	/** Die Höchstlänge einer Notiz. */
	public static final int MAX_NOTE_LENGTH = 2000;

	/** Der Standardfilter: alle Paarzustände außer identisch. */
	public static final Set<PairStatus> DEFAULT_FILTER = Set.copyOf(EnumSet.complementOf(EnumSet.of(PairStatus.IDENTICAL)));

	private final de.cybelio.pruefstand.compare.assessment.AssessmentStore store;
	private final ComparisonResult result;

	private Assessments(de.cybelio.pruefstand.compare.assessment.AssessmentStore store, ComparisonResult result) {
		this.store = store;
		this.result = result;
	}

	/** Öffnet die Bewertungsdatei <code>bewertung.json</code> im Vergleichsverzeichnis. */
	public static Assessments load(Path dir, ComparisonResult result) {
		return new Assessments(new de.cybelio.pruefstand.compare.assessment.AssessmentStore(dir.resolve("bewertung.json")), result);
	}

	// ----- Schreiben ----------------------------------------------------------------------

	/**
	 * Ersetzt Urteil und Notiz je Dateipaar und Quelle; {@code null} räumt das jeweilige Feld. Trägt
	 * der Eintrag danach weder Urteil noch Notiz, wird er entfernt.
	 */
	public AssessmentEntry set(String path, String sourceId, Verdict verdict, String note) throws IOException {
		return set(path, sourceId, Change.replace(verdict, note));
	}

	/**
	 * Wendet eine feldweise Änderung auf die Bewertung eines Dateipaars an und gibt den gespeicherten
	 * Eintrag zurück, oder {@code null}, wenn er ohne Urteil und Notiz weggefallen ist.
	 */
	public AssessmentEntry set(String path, String sourceId, Change change) throws IOException {
		// Only a SET note is stripped and length-checked. The limit applies after stripping, so
		// 2000 characters plus surrounding whitespace pass.
		var note = change.note().kind() == Change.Update.Kind.SET ? change.note().value().strip() : null;
		if (note != null && note.length() > MAX_NOTE_LENGTH) {
			throw new IllegalArgumentException(
					Texts.get("bewertung.notiz.zu.lang", MAX_NOTE_LENGTH));
		}
		// Quelle und Datei werden geprüft, bevor die Datei gesperrt und umgeschrieben wird.
		var index = new ResultIndex(result);
		var source = index.source(sourceId)
				.orElseThrow(() -> new IllegalArgumentException(Texts.get("bewertung.quelle.unbekannt", sourceId)));
		// A verdict is always about a pair with the reference, so the reference source itself
		// cannot be assessed.
		if (source.isReference()) {
			throw new IllegalArgumentException(Texts.get("bewertung.quelle.referenz"));
		}
		var file = index.file(path)
				.orElseThrow(() -> new IllegalArgumentException(Texts.get("bewertung.datei.unbekannt", path)));
		// Getrennte Fingerabdrücke je Seite: Referenz und Vergleichsquelle werden einzeln geprüft.
		var referenceSha = ResultIndex.sha(index.sourceFile(file, index.reference().orElseThrow()).orElse(null));
		var comparisonSha = ResultIndex.sha(index.sourceFile(file, source).orElse(null));
		var key = ResultIndex.entryKey(path, sourceId);
		// The single-element array carries the stored entry out of the lambda. It stays null if
		// the entry was removed.
		var saved = new AssessmentEntry[1];
		// Lesen, Mischen und der atomare Rückschreibvorgang bleiben unter einer Sperre.
		store.update(current -> {
			var old = current.entries().stream()
					.filter(e -> key.equals(ResultIndex.entryKey(e.path(), e.sourceId())))
					.findFirst().orElse(null);
			var entry = apply(old, path, sourceId, change, note, referenceSha, comparisonSha);
			saved[0] = entry.empty() ? null : entry;
			return replace(current, key, entry);
		});
		return saved[0];
	}

	/**
	 * Baut den neuen Eintrag aus dem alten und der Änderung. Bleibt das Urteil unverändert, behält ein
	 * bestehender Eintrag seine Fingerabdrücke.
	 */
	private static AssessmentEntry apply(AssessmentEntry old, String path, String sourceId, Change change,
			String note, String referenceSha, String comparisonSha) {
		var verdict = old == null ? null : old.verdict();
		var existingNote = old == null ? null : old.note();
		// Setting or clearing the verdict refreshes both fingerprints, so a new verdict applies to
		// the current pair. A note-only change keeps the old fingerprints, so a stale verdict
		// stays stale.
		var keepShas = old != null && change.verdict().kind() == Change.Update.Kind.UNCHANGED;

		switch (change.verdict().kind()) {
			case SET -> verdict = change.verdict().value().id();
			case CLEARED -> verdict = null;
			default -> {
			}
		}
		switch (change.note().kind()) {
			case SET -> existingNote = note;
			case CLEARED -> existingNote = null;
			default -> {
			}
		}
		// Eine Notiz nur aus Leerraum gilt als geräumt.
		if (existingNote != null && existingNote.isBlank()) {
			existingNote = null;
		}

		// The change timestamp is renewed on every change, including note-only ones.
		return new AssessmentEntry(path, sourceId, verdict, existingNote, now(),
				keepShas ? old.referenceSha256() : referenceSha,
				keepShas ? old.comparisonSha256() : comparisonSha);
	}

	// ----- Identische Paare -----------------------------------------------------------------

	/** Speichert, ob identische Paare in den Quoten als gleichwertig zählen. */
	public void setIdenticalAsEquivalent(boolean value) throws IOException {
		// The entries are kept unchanged, and the file is always written in the current format.
		store.update(current -> new AssessmentFile(AssessmentFile.FORMAT, value, current.entries()));
	}

	/** Ob identische Paare in den Quoten als gleichwertig zählen. */
	public boolean identicalAsEquivalent() throws IOException {
		return read().identicalAsEquivalent();
	}

	/** Die Bewertungen in Dateireihenfolge. */
	public List<AssessmentEntry> entries() throws IOException {
		return read().entries();
	}

	/** Die gespeicherte Bewertung eines Dateipaars, falls vorhanden. */
	public Optional<AssessmentEntry> find(String path, String sourceId) throws IOException {
		var key = ResultIndex.entryKey(path, sourceId);
		return read().entries().stream()
				.filter(e -> key.equals(ResultIndex.entryKey(e.path(), e.sourceId())))
				.findFirst();
	}

	// ----- Lesen gegen den aktuellen Bestand ------------------------------------------------

	/** Die Bewertungen, deren Fingerabdrücke nicht mehr zum Vergleichsstand passen oder die verwaist sind. */
	public Set<AssessmentEntry> staleness(ComparisonResult current) throws IOException {
		Set<AssessmentEntry> stale = new LinkedHashSet<>();
		var index = new ResultIndex(current);
		for (var entry : read().entries()) {
			if (index.stale(entry)) {
				stale.add(entry);
			}
		}
		return stale;
	}

	/** Die Quoten je Quelle; ohne Bewertungen eine leere Zuordnung. */
	public Map<String, Quota> quotas(ComparisonResult current, boolean identicalAsEquivalent)
			throws IOException {
		var entries = read().entries();
		// Without entries this returns an empty map even when sources exist, whereas summary
		// always computes quotas.
		return entries.isEmpty() ? Map.of() : Quotas.compute(current, entries, identicalAsEquivalent);
	}

	/** Die erste Datei, deren Paar mit der Quelle noch kein gültiges Urteil hat, mit dem Standardfilter. */
	public Optional<FileEntry> firstUnassessed(String sourceId)
			throws IOException {
		return firstUnassessed(sourceId, DEFAULT_FILTER);
	}

	/** Wie {@link #firstUnassessed(String)}, aber nur für Paare mit einem Zustand aus {@code filter}. */
	public Optional<FileEntry> firstUnassessed(String sourceId, Set<PairStatus> filter)
			throws IOException {
		var index = new ResultIndex(result);
		var source = index.source(sourceId).orElse(null);
		if (source == null || source.isReference()) {
			return Optional.empty();
		}
		// Schlüssel der Dateien mit einem gültigen, nicht veralteten Urteil für diese Quelle.
		Set<String> valid = new HashSet<>();
		for (var entry : read().entries()) {
			if (sourceId.equals(entry.sourceId())
					&& entry.verdictValue() != null
					&& !index.stale(entry)) {
				// Keyed by path key only, since the source is already filtered above.
				valid.add(ResultIndex.keyOfPath(entry.path()));
			}
		}
		// "First" means the order of this object's result files, not of a newer result.
		for (var file : result.files()) {
			var pair = index.sourceFile(file, source).orElse(null);
			// Pairs without a status cannot be assessed, so they are skipped, like pairs that
			// already have a valid verdict.
			if (pair == null || pair.pairStatus() == null || valid.contains(ResultIndex.fileKey(file))) {
				continue;
			}
			// The pair status is stored as an id string, so it is matched against the ids of the
			// filter's states.
			if (filter.stream().anyMatch(status -> status.id().equals(pair.pairStatus()))) {
				return Optional.of(file);
			}
		}
		return Optional.empty();
	}

	/** Die Zusammenfassung: Haltung zu identischen Paaren, Quoten je Quelle und verwaiste Einträge. */
	public AssessmentSummary summary(ComparisonResult current) throws IOException {
		var data = read();
		var index = new ResultIndex(current);
		List<AssessmentSummary.Orphan> orphans = new ArrayList<>();
		for (var e : data.entries()) {
			if (index.orphaned(e)) {
				orphans.add(new AssessmentSummary.Orphan(e.path(), e.sourceId(), e.verdict(), e.note(), e.changed()));
			}
		}
		return new AssessmentSummary(
				data.identicalAsEquivalent(),
				Quotas.compute(current, data.entries(), data.identicalAsEquivalent()),
				orphans);
	}

	// ----- Zusammenführen -------------------------------------------------------------------

	/**
	 * Führt gespeicherte Bewertungen in ein Vergleichsergebnis ein: Treffer über den Bewertungsschlüssel
	 * werden an die Paare gehängt, verwaiste Einträge gehen in die Zusammenfassung.
	 */
	public ComparisonResult mergeInto(ComparisonResult current) {
		AssessmentFile data;
		try {
			data = read();
		} catch (IOException e) {
			// This method declares no checked exceptions, so read failures are wrapped.
			throw new UncheckedIOException(e);
		}
		if (data.entries().isEmpty()) {
			// Without entries the result is returned as is, with no assessment summary attached.
			return current;
		}
		var index = new ResultIndex(current);
		Map<String, AssessmentEntry> byKey = new HashMap<>();
		List<AssessmentSummary.Orphan> orphans = new ArrayList<>();
		for (var e : data.entries()) {
			if (index.orphaned(e)) {
				orphans.add(new AssessmentSummary.Orphan(e.path(), e.sourceId(), e.verdict(), e.note(), e.changed()));
			} else {
				// For duplicate keys the later entry wins, the same rule Quotas applies.
				byKey.put(ResultIndex.entryKey(e.path(), e.sourceId()), e);
			}
		}
		List<FileEntry> files = new ArrayList<>();
		for (var f : current.files()) {
			files.add(merge(current, index, f, byKey));
		}
		// Quotas see all entries, orphans included; orphans match no file, so they never count.
		return current.withFiles(files).withAssessment(new AssessmentSummary(
				data.identicalAsEquivalent(),
				Quotas.compute(current, data.entries(), data.identicalAsEquivalent()),
				orphans));
	}

	private static FileEntry merge(ComparisonResult current, ResultIndex index, FileEntry file,
			Map<String, AssessmentEntry> byKey) {
		List<SourceFile> merged = new ArrayList<>();
		for (var pair : file.perSource()) {
			// Pairs carry only an abbreviation, so the source is found by abbreviation to get its
			// id.
			var source = current.sources().stream()
					.filter(s -> Objects.equals(s.abbreviation(), pair.abbreviation()))
					.findFirst().orElse(null);
			var entry = source == null ? null
					: byKey.get(ResultIndex.entryKey(file.path(), source.sourceId()));
			merged.add(entry == null ? pair
					: pair.withAssessment(
							new Assessment(entry.verdict(), entry.note(), entry.changed(), index.stale(entry))));
		}
		return new FileEntry(file.path(), file.key(), file.status(), merged);
	}

	// ----- intern ---------------------------------------------------------------------------

	private de.cybelio.pruefstand.compare.assessment.AssessmentFile read() throws IOException {
		return store.read();
	}

	private static de.cybelio.pruefstand.compare.assessment.AssessmentFile replace(de.cybelio.pruefstand.compare.assessment.AssessmentFile current, String key, AssessmentEntry entry) {
		// File order is kept. The new entry takes the old one's place or is appended; an empty
		// entry removes the old one and is not added.
		List<AssessmentEntry> entries = new ArrayList<>();
		boolean replaced = false;
		for (var old : current.entries()) {
			if (key.equals(ResultIndex.entryKey(old.path(), old.sourceId()))) {
				replaced = true;
				if (!entry.empty()) {
					entries.add(entry);
				}
			} else {
				entries.add(old);
			}
		}
		if (!replaced && !entry.empty()) {
			entries.add(entry);
		}
		return new de.cybelio.pruefstand.compare.assessment.AssessmentFile(de.cybelio.pruefstand.compare.assessment.AssessmentFile.FORMAT, current.identicalAsEquivalent(), entries);
	}

	/**
	 * Local time with offset and millisecond precision. The XXX pattern writes Z for a zero
	 * offset.
	 */
	private static String now() {
		return OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS)
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
	}
}
