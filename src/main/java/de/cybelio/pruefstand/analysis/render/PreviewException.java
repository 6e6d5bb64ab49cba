package de.cybelio.pruefstand.analysis.render;

import java.io.Serial;

/**
 * Eine Vorschau ist nicht m&ouml;glich; {@link #pageMissing()} kennzeichnet eine nicht
 * vorhandene Seite.
 */
public final class PreviewException extends Exception {

    @Serial
    private static final long serialVersionUID = 1L;

    private final boolean pageMissing;

    /**
     * In PageRenderer, pageMissing is true only for an index outside the document; every other
     * failure, including a wrong password, passes false.
     */
    PreviewException(String message, boolean pageMissing, Throwable cause) {
        super(message, cause);
        this.pageMissing = pageMissing;
    }

    public boolean pageMissing() {
        return pageMissing;
    }
}
