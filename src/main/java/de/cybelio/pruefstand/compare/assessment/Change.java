package de.cybelio.pruefstand.compare.assessment;

/**
 * Eine Änderung an einer gespeicherten Bewertung, feldweise. {@code null} als gesetzter Wert
 * bedeutet {@code CLEARED}; ein fehlendes Update bedeutet {@code UNCHANGED}.
 */
public record Change(Change.Update<Verdict> verdict, Change.Update<String> note) {

	public record Update<T>(Update.Kind kind, T value) {

		public enum Kind {
			UNCHANGED, SET, CLEARED
		}

		/**
		 * Shared instances; the unchecked casts below hold because their value is always null.
		 */
		private static final Update<?> UNCHANGED = new Update<>(Kind.UNCHANGED, null);
		private static final Update<?> CLEARED = new Update<>(Kind.CLEARED, null);

		@SuppressWarnings("unchecked")
		public static <T> Update<T> unchanged() {
			return (Update<T>) UNCHANGED;
		}

		@SuppressWarnings("unchecked")
		public static <T> Update<T> cleared() {
			return (Update<T>) CLEARED;
		}

		public static <T> Update<T> set(T value) {
			// set(null) equals cleared(), so replace(null, null) clears both fields.
			return value == null ? cleared() : new Update<>(Kind.SET, value);
		}
	}

	public Change {
		// A missing update means the field stays as stored.
		verdict = verdict == null ? Update.unchanged() : verdict;
		note = note == null ? Update.unchanged() : note;
	}

	/** Ersetzt Urteil und Notiz; {@code null} räumt das jeweilige Feld. */
	public static Change replace(Verdict verdict, String note) {
		return new Change(Update.set(verdict), Update.set(note));
	}

	/** Nur das Urteil ändern — die Notiz bleibt unangetastet. */
	public static Change verdict(Update<Verdict> verdict) {
		return new Change(verdict, Update.unchanged());
	}

	/** Nur die Notiz ändern — das Urteil bleibt unberührt. */
	public static Change note(Update<String> note) {
		return new Change(Update.unchanged(), note);
	}
}
