package de.cybelio.pruefstand.target.response;

import de.cybelio.pruefstand.workspace.text.Messages;

/// A failed extraction from a [ResponseFile], such as unreadable or non-JSON responses, invalid paths and base64 problems.
///
/// Texts are localized: the static factories look up the key and its arguments in the `messages` bundle.
public final class ExtractionException extends Exception {

    private static final long serialVersionUID = 1L;

    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.target.messages");

    public ExtractionException(String message) {
        super(message);
    }

    public ExtractionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Key and arguments go to the messages bundle as given.
     */
    static ExtractionException of(String key, Object... args) {
        return new ExtractionException(MESSAGES.get(key, args));
    }

    /**
     * The cause is attached as a suppressed exception, not as the cause, so getCause() stays null;
     * a null cause attaches nothing.
     */
    static ExtractionException of(Throwable cause, String key, Object... args) {
        var e = new ExtractionException(MESSAGES.get(key, args));
        if (cause != null) {
            e.addSuppressed(cause);
        }
        return e;
    }

    /**
     * The localized text alone, for callers that need a message without an exception.
     */
    static String text(String key, Object... args) {
        return MESSAGES.get(key, args);
    }
}
