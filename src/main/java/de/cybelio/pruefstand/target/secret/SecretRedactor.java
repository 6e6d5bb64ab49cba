package de.cybelio.pruefstand.target.secret;

import de.cybelio.pruefstand.workspace.text.Redactor;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Maskiert bekannte Geheimnis-Werte in Text. Längste zuerst: stünden {@code s} und
 * {@code xs} beide, dürfte {@code s} (der kürzere) {@code xs} nicht zerschneiden. Werte unter
 * 4 Zeichen werden gar nicht erst aufgenommen.
 */
public final class SecretRedactor implements Redactor {

    static final int MIN_LENGTH = 4;
    private static final String MASK = "***";

    private final Set<String> known = new LinkedHashSet<>();
    /**
     * The list is replaced as a whole under the lock, so redact reads a consistent longest-first
     * snapshot without locking.
     */
    private volatile List<String> sorted = List.of();

    /** Merkt einen Geheimnis-Wert; zu kurze nimmt er nicht auf. */
    public synchronized void add(String value) {
        // Duplicates and short values return early and skip the re-sort.
        if (value == null || value.length() < MIN_LENGTH || !known.add(value)) {
            return;
        }
        sorted = known.stream().sorted(
                        Comparator.<String>comparingInt(String::length).reversed())
                .toList();
    }

    @Override
    public String redact(String text) {
        if (text == null) {
            return "";
        }
        String result = text;
        for (String secret : sorted) {
            result = result.replace(secret, MASK);
        }
        return result;
    }
}
