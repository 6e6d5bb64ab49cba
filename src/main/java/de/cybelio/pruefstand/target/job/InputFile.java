package de.cybelio.pruefstand.target.job;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Eine Eingabedatei samt der zu ihr ermittelten {@link FileDetails}.
 */
public record InputFile(Path path, String relativePath, long size, FileDetails details) {

    public InputFile {
        // A null value becomes NONE, so details() never returns null.
        details = details != null ? details : FileDetails.NONE;
    }

    /** Datei ohne Angaben. */
    public InputFile(final Path path, final String relativePath, final long size) {
        this(path, relativePath, size, FileDetails.NONE);
    }

    /** Dieselbe Datei mit anderen Angaben. */
    public InputFile withDetails(final FileDetails newDetails) {
        return new InputFile(path, relativePath, size, newDetails);
    }

    /** Dateiname samt Endung, ohne Verzeichnisanteil der relativen Form. */
    public String name() {
        // A blank relativePath falls back to the path's last element. String.valueOf turns a
        // missing element into "null" rather than throwing.
        final String source = relativePath != null && !relativePath.isBlank()
                ? relativePath : String.valueOf(path.getFileName());
        // Both separators are checked. With neither present, cut is -1 and the whole string is
        // kept, e.g. "a/b\c.PDF" gives "c.PDF".
        final int cut = Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\'));
        return source.substring(cut + 1);
    }

    /** Dateiname ohne Endung. */
    public String baseName() {
        final String name = name();
        final int dot = name.lastIndexOf('.');
        // dot > 0 keeps leading-dot names whole: ".env" has base name ".env" and type "".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Endung in Kleinbuchstaben; leer bei fehlender Endung. */
    public String type() {
        final String name = name();
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}
