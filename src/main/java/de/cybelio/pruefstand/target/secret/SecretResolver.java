package de.cybelio.pruefstand.target.secret;

import de.cybelio.pruefstand.target.template.UriText;
import de.cybelio.pruefstand.target.template.ValueLookup;
import de.cybelio.pruefstand.workspace.text.Redactor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Löst Geheimnisse zur Laufzeit auf: zuerst aus den Sitzungswerten, dann aus der
 * übergebenen Umgebung. Jeder aufgelöste Wert wird sofort im Redactor registriert.
 */
public final class SecretResolver implements ValueLookup {

    private final Function<String, String> environment;
    /**
     * ConcurrentHashMap rejects null, so a null name or value in putSessionValue throws
     * NullPointerException.
     */
    private final Map<String, String> session = new ConcurrentHashMap<>();
    private final SecretRedactor redactor = new SecretRedactor();

    public SecretResolver(Function<String, String> environment) {
        this.environment = environment;
    }

    /** Setzt einen Sitzungswert; er hat Vorrang vor der Umgebung und wird maskiert. */
    public void putSessionValue(String name, String value) {
        session.put(name, value);
        registerSecret(value);
    }

    public boolean hasSessionValue(String name) {
        return session.containsKey(name);
    }

    @Override public Optional<String> env(String name) {
        // Sitzungswerte überschreiben die Umgebung.
        String value = session.get(name);
        if (value == null) {
            // The environment function returns null for a name it does not know.
            value = environment.apply(name);
        }
        if (value == null) {
            return Optional.empty();
        }
        // Registering again on every lookup is harmless, because the redactor ignores values it
        // already holds.
        registerSecret(value); // ab jetzt im Protokoll maskiert
        return Optional.of(value);
    }

    public Redactor redactor() {
        return redactor;
    }

    /** Registriert einen Wert roh und in seinen kodierten Gestalten zum Maskieren. */
    public void registerSecret(String value) {
        if (value == null) {
            return;
        }
        redactor.add(value);                                          // roh
        // Form encoding turns a space into "+", so "a b&c" becomes "a+b%26c". Forms equal to the
        // raw value, or under four characters, are dropped by the redactor.
        redactor.add(URLEncoder.encode(value, StandardCharsets.UTF_8)); // Formularkodierung
        redactor.add(UriText.encodeIllegal(value));                   // Pfadkodierung
    }

    /** Registriert das Passwort eines Basic-Logins und die Base64-Form von {@code user:password}. */
    public void registerBasicCredentials(String user, String password) {
        registerSecret(password);
        // Null parts become empty. For user "u" and password "pw" this registers "dTpwdw==", even
        // though "pw" alone is too short to mask.
        String pair = (user == null ? "" : user) + ":" + (password == null ? "" : password);
        redactor.add(Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
    }
}
