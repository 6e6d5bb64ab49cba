package de.cybelio.pruefstand.workspace.text;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

/**
 * Builds a single-line description of a thrown error including its cause chain.
 * Empty messages are skipped and an identical message is never repeated.
 */
public final class ErrorChain {

    /** Joins the descriptions of the error chain with an arrow. */
    private static final String SEPARATOR = " -> ";

    private ErrorChain() {
    }

    /**
     * Returns a single-line description of the exception {@code t} and its cause
     * chain. If the chain carries no usable message, a localized "unknown error"
     * text is returned instead.
     */
    public static String of(Throwable t) {
        List<String> parts = new ArrayList<>();
        // Identity set, so a cause chain that loops back to an earlier exception ends the walk
        // instead of running forever, even if an exception overrides equals.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = t;
        while (current != null && seen.add(current)) {
            parts.add(describe(current));
            current = current.getCause();
        }
        String result = join(parts);
        // Result is empty when t is null or every part is blank.
        return result.isEmpty() ? Texts.get("fehler.unbekannt") : result;
    }

    /**
     * Joins error-chain parts into a single line, eliminating empty parts and
     * exact duplicates (e.g. from a wrapper exception that re-states its
     * cause's message).
     */
    public static String join(List<String> parts) {
        // Insertion order keeps the outermost error first; a later identical text is dropped.
        Set<String> unique = new LinkedHashSet<>();
        for (String p : parts) {
            if (p != null && !p.isBlank()) {
                unique.add(p);
            }
        }
        return String.join(SEPARATOR, unique);
    }

    /**
     * Returns the description of the single error {@code t}, including a friendly
     * translation for common connection, resolution, and TLS error types;
     * otherwise the exception message, or the empty string.
     */
    private static String describe(Throwable t) {
        String msg = t.getMessage();
        boolean hasMsg = msg != null && !msg.isBlank();
        // Translate common JDK network/TLS exceptions individually so the user
        // sees a localized message instead of a raw JDK text.
        if (t instanceof HttpConnectTimeoutException) {
            // The JDK message is dropped here; only the localized text is shown.
            return Texts.get("fehler.verbindung.zeit");
        }
        if (t instanceof ConnectException) {
            return Texts.get("fehler.verbindung.abgelehnt");
        }
        if (t instanceof UnknownHostException || t instanceof UnresolvedAddressException) {
            // The raw message is kept because it usually names the host or address.
            return hasMsg
                    ? Texts.get("fehler.host.unbekannt.mit", msg)
                    : Texts.get("fehler.host.unbekannt");
        }
        if (t instanceof SSLHandshakeException) {
            return hasMsg
                    ? Texts.get("fehler.tls.mit", msg)
                    : Texts.get("fehler.tls");
        }
        // A blank message becomes the empty string, which join then drops.
        return hasMsg ? msg : "";
    }
}
