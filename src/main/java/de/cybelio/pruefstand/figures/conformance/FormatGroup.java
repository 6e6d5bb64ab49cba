package de.cybelio.pruefstand.figures.conformance;

import de.cybelio.pruefstand.figures.text.Texts;
import de.cybelio.pruefstand.workspace.browse.FileFilter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Formatgruppen, nach denen die Konformitätszahlen aufgeschlüsselt werden.
 */
public enum FormatGroup {

	EMAIL_WEB("email_web", plus(FileFilter.EMAIL_WEB, "mhtml")),
	OFFICE("office", plus(FileFilter.OFFICE, "ods", "odp")),
	BILDER("bilder", FileFilter.BILDER.extensions()),
	PDF("pdf", Set.of("pdf")),
	TEXT("text", Set.of("txt", "csv", "log", "xml")),
	/**
	 * The empty set never matches, so this group is only ever the fallback.
	 */
	SONSTIGE("sonstige", Set.of());

	private final String code;
	private final Set<String> extensions;

	FormatGroup(String code, Set<String> extensions) {
		this.code = code;
		this.extensions = extensions;
	}

	/** Gruppe einer Datei nach Endung – oder {@link #SONSTIGE}, wo kein Muster greift. */
	public static FormatGroup of(String fileName) {
		String extension = extensionOf(fileName);
		// The first group in declaration order holding the extension wins, should two sets
		// overlap.
		for (FormatGroup group : values()) {
			if (group.extensions.contains(extension)) {
				return group;
			}
		}
		return SONSTIGE;
	}

	/** Kleingeschriebene Endung des Dateinamens, ohne Pfad. */
	static String extensionOf(String path) {
		// Cuts at the last slash or backslash, so both separators work; a null path is treated as
		// an empty name.
		String name = path == null ? "" : path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		return FileFilter.extensionOf(name).toLowerCase(Locale.ROOT);
	}

	/** Stabiles Kürzel für Speicher und Übergabe. */
	public String code() {
		return code;
	}

	public String label() {
		return Texts.get(labelKey());
	}

	public String labelKey() {
		// The label key is derived from the stable code, so renaming a code also needs a new text
		// key.
		return "gruppe." + code;
	}

	/** Endungen des Filters zuzüglich weiterer. */
	private static Set<String> plus(FileFilter filter, String... more) {
		var all = new HashSet<>(filter.extensions());
		all.addAll(Set.of(more));
		// Set.copyOf yields an unmodifiable set.
		return Set.copyOf(all);
	}
}
