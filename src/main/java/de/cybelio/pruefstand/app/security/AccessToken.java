/*
 * Holds the shared secret of the released mode: generate draws fresh bytes from one SecureRandom,
 * and matches compares a presented text against the stored value.
 */
package de.cybelio.pruefstand.app.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Der Zugangsmarker des freigegebenen Betriebs: ein zufälliges Geheimnis, das jede Anfrage führen
 * muss.
 *
 * @param value der Marker, URL-tauglich
 */
public record AccessToken(String value) {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Ein neuer Marker aus 32 Zufallsbytes, Base64url ohne Auffüllung. */
    public static AccessToken generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 bytes give 43 Base64url characters, using only letters, digits, '-' and '_', so the
        // token can sit in a URL unchanged.
        return new AccessToken(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
    }

    /** Ob der Kandidat dieser Marker ist; {@code null} passt nie. */
    public boolean matches(String candidate) {
        // The comparison takes the same time wherever the texts differ.
        return candidate != null && MessageDigest.isEqual(value.getBytes(StandardCharsets.UTF_8),
                candidate.getBytes(StandardCharsets.UTF_8));
    }
}
