/*
 * Signals that validation produced findings; the message is a fixed text followed by one line per
 * finding in the form field: message.
 */
package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.validation.Finding;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Das Ziel ist nicht ausführbereit.
 */
public final class InvalidTargetException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the findings are not serialized, so after deserialization this field is
     * null while the message text survives.
     */
    private final transient List<Finding> findings;

    public InvalidTargetException(List<Finding> findings) {
        super(Texts.get("exec.ziel.ungueltig") + findings.stream()
                .map(f -> "\n" + f.field() + ": " + f.message())
                .collect(Collectors.joining()));
        this.findings = List.copyOf(findings);
    }

    public List<Finding> findings() {
        return findings;
    }
}
