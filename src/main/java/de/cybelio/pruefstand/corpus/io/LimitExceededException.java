/*
 * IOException subtype signalling that a LimitedInputStream delivered more than its byte limit; the
 * message names the limit.
 */
package de.cybelio.pruefstand.corpus.io;

import java.io.IOException;

/** {@link LimitedInputStream} hat die Obergrenze überschritten. */
public final class LimitExceededException extends IOException {

    private static final long serialVersionUID = 1L;

    public LimitExceededException(long limit) {
        super("Mehr als " + limit + " Bytes");
    }
}
