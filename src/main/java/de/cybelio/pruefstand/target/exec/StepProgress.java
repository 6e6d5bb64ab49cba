/*
 * Mutable record of one running step, filled by the step runner and the polling loop and read
 * afterwards. It keeps the resolved URL, the last exchange and its size, and the poll count. Byte
 * counts are summed over every send, including token-renewal resends and polls. A failure is
 * reported here instead of being thrown.
 */
package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.http.Exchange;

/**
 * Fortschritt des gerade laufenden Schritts.
 */
final class StepProgress {

    /**
     * The URL stays empty until the runner has resolved it.
     */
    private String url = "";
    private Exchange last;
    private long lastSize;
    private int polls;
    private long bytesSent;
    private long bytesReceived;
    private AttemptStatus failure;
    private String message;

    void url(String value) {
        this.url = value;
    }

    void counted(Exchange exchange) {
        // The counts add up, so a resend after a 401 counts both requests.
        bytesSent += exchange.bytesSent();
        bytesReceived += exchange.bytesReceived();
    }

    void last(Exchange exchange, long size) {
        this.last = exchange;
        this.lastSize = size;
    }

    void polled() {
        polls++;
    }

    void fail(AttemptStatus status, String text) {
        // A later call replaces an earlier failure and message.
        this.failure = status;
        this.message = text;
    }

    String url() {
        return url;
    }

    Exchange last() {
        return last;
    }

    long lastSize() {
        return lastSize;
    }

    int polls() {
        return polls;
    }

    long bytesSent() {
        return bytesSent;
    }

    long bytesReceived() {
        return bytesReceived;
    }

    /**
     * Vom Schritt gemeldeter Ausfall.
     *
     * @return Ausgang, {@code null} ohne gemeldeten Ausfall
     */
    AttemptStatus failure() {
        return failure;
    }

    String message() {
        return message;
    }
}
