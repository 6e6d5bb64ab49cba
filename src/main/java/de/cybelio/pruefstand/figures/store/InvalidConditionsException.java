/*
 * Rejects invalid run conditions as an IllegalArgumentException whose message, taken from the text
 * table, joins every distinct problem message with single spaces, so two problems with the same
 * message appear once.
 */
package de.cybelio.pruefstand.figures.store;

import de.cybelio.pruefstand.figures.text.Texts;
import de.cybelio.pruefstand.workspace.format.Conditions;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Die {@link de.cybelio.pruefstand.workspace.format.Conditions Bedingungen} eines Laufs sind ungültig;
 * die Meldung fasst die einzelnen Befunde zusammen.
 */
public final class InvalidConditionsException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serialization skips this list and a deserialized instance holds null here.
     */
    private final transient List<Conditions.Problem> problems;

    public InvalidConditionsException(List<Conditions.Problem> problems) {
        super(Texts.get("bedingungen.ungueltig",
                problems.stream().map(Conditions.Problem::message).distinct()
                        .collect(Collectors.joining(" "))));
        // Copied so later changes to the caller's list do not reach this exception.
        this.problems = List.copyOf(problems);
    }

    /** Die einzelnen Befunde. */
    public List<Conditions.Problem> problems() {
        return problems;
    }
}
