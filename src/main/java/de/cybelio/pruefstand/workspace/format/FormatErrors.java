/*
 * Turns Jackson read exceptions into TargetFormatException, each with a German message from the
 * shared bundle and a dotted field path. wrap() combines path(), which is built from the
 * exception's reference chain, with message(). message() checks the exception type in a fixed
 * order: unknown property first, then a type mismatch described via expected(), then syntax or
 * general errors with line and column when Jackson supplies them. empty() covers input without
 * content and carries an empty path.
 */
package de.cybelio.pruefstand.workspace.format;

import de.cybelio.pruefstand.workspace.text.Messages;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.TokenStreamLocation;
import tools.jackson.core.exc.StreamReadException;
import tools.jackson.databind.exc.MismatchedInputException;
import tools.jackson.databind.exc.UnrecognizedPropertyException;

/**
 * Übersetzung von Jackson-Ausnahmen in deutsche {@link TargetFormatException}s:
 * Syntaxfehler, unbekannte Felder und Typfehler erhalten je eine eigene Meldung mit Feldpfad
 * und — sofern Jackson einen liefert — Zeilen- und Spaltenangabe.
 */
final class FormatErrors {

    /** Bundle für die deutschen Fehlermeldungen dieser Modellschicht. */
    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.workspace.messages");

    private FormatErrors() {
    }

    /** Wandelt eine Lesestörung in eine {@link TargetFormatException} mit Feldpfad und Meldung. */
    static TargetFormatException wrap(JacksonException e) {
        return new TargetFormatException(path(e.getPath()), message(e), null);
    }

    /** Fehler für eine leere Eingabe. */
    static TargetFormatException empty() {
        return new TargetFormatException("", MESSAGES.get("format.leer"), null);
    }

    static String message(JacksonException e) {
        // UnrecognizedPropertyException is a subclass of MismatchedInputException in Jackson, so
        // it must be tested first; otherwise unknown fields would be reported as type errors.
        if (e instanceof UnrecognizedPropertyException unknown) {
            return MESSAGES.get("format.feld.unbekannt", unknown.getPropertyName());
        }
        if (e instanceof MismatchedInputException mismatch) {
            String expected = expected(mismatch.getTargetType());
            // With no matching wording for the target type, a generic value message is used
            // instead of a typed one.
            return expected == null ? MESSAGES.get("format.wert") : MESSAGES.get("format.typ", expected);
        }
        String base = e instanceof StreamReadException
                ? MESSAGES.get("format.syntax") : MESSAGES.get("format.allgemein");
        TokenStreamLocation location = e.getLocation();
        // A line number of 0 or less means Jackson has no location; the column is raised to at
        // least 1, so column 0 is shown as 1.
        if (location != null && location.getLineNr() > 0) {
            return MESSAGES.get("format.ort",
                    String.valueOf(location.getLineNr()), String.valueOf(Math.max(1, location.getColumnNr())), base);
        }
        return base;
    }

    /** Deutsche Beschreibung des erwarteten Typs, oder {@code null} ohne passende Formulierung. */
    private static String expected(Class<?> type) {
        if (type == null) {
            return null;
        }
        // Every primitive except boolean counts as a number, which includes char.
        if (Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != boolean.class)) {
            return MESSAGES.get("format.typ.zahl");
        }
        // Primitive boolean reaches this check because it was excluded from the number branch
        // above.
        if (type == Boolean.class || type == boolean.class) {
            return MESSAGES.get("format.typ.janein");
        }
        if (CharSequence.class.isAssignableFrom(type)) {
            return MESSAGES.get("format.typ.text");
        }
        if (Collection.class.isAssignableFrom(type) || type.isArray()) {
            return MESSAGES.get("format.typ.liste");
        }
        // Maps and records, such as this package's spec records, are both described as a section.
        if (Map.class.isAssignableFrom(type) || type.isRecord()) {
            return MESSAGES.get("format.typ.abschnitt");
        }
        return null;
    }

    /** Verdichtet die Feldreferenzen über die Punkt-/Klammerschreibweise ({@code schritte[0].http}). */
    static String path(List<JacksonException.Reference> references) {
        StringBuilder sb = new StringBuilder();
        for (JacksonException.Reference ref : references) {
            // Names are joined with dots and indexes appended in brackets, e.g. references
            // schritte, index 0, http give schritte[0].http; a reference with neither a name nor
            // an index of 0 or more adds nothing.
            if (ref.getPropertyName() != null) {
                if (!sb.isEmpty()) {
                    sb.append('.');
                }
                sb.append(ref.getPropertyName());
            } else if (ref.getIndex() >= 0) {
                sb.append('[').append(ref.getIndex()).append(']');
            }
        }
        return sb.toString();
    }
}
