package de.cybelio.pruefstand.workspace.text;

/**
 * Functional interface to scrub sensitive information out of a text.
 */
@FunctionalInterface
public interface Redactor {

    /** A no-op redactor that returns the input unchanged. */
    Redactor NONE = t -> t;

    /**
     * Returns the input text with sensitive information redacted.
     * @param text the raw text
     * @return the redacted text
     */
    String redact(String text);
}
