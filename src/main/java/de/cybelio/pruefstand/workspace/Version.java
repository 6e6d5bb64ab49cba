package de.cybelio.pruefstand.workspace;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Die Produktversion des Prüfstands, gelesen aus {@code version.properties}. Sie ist die
 * Grundlage des {@code User-Agent}-Headers {@code Doconform-Pruefstand/<version>}.
 */
public final class Version {

    /** Rückfallversion, wenn die Produktversion nicht eingespielt ist. */
    private static final String FALLBACK = "dev";

    /**
     * Loaded once at class initialisation, so every call returns the same value for the lifetime
     * of the process.
     */
    private static final String CURRENT = load();

    private Version() {
    }

    /** Die Produktversion dieses Builds. */
    public static String current() {
        return CURRENT;
    }

    /** Der {@code User-Agent}-Header für ausgehende Anfragen des Prüfstands. */
    public static String userAgent() {
        return "Doconform-Pruefstand/" + CURRENT;
    }

    private static String load() {
        // The resource name is relative, so the file is looked up in this class's package.
        try (InputStream in = Version.class
                .getResourceAsStream("version.properties")) {
            if (in == null) {
                return FALLBACK;
            }
            Properties properties = new Properties();
            properties.load(in);
            String value = properties.getProperty("version", FALLBACK).trim();
            // A blank value or one still containing "$" yields "dev" instead, so such a value
            // never reaches the User-Agent.
            return value.isEmpty() || value.contains("$") ? FALLBACK : value;
        } catch (IOException ignored) {
            return FALLBACK;
        }
    }
}
