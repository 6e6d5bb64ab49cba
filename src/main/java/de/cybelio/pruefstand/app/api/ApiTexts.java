package de.cybelio.pruefstand.app.api;

import de.cybelio.pruefstand.workspace.text.Messages;

/**
 * Nutzertexte der API aus dem Bündel {@code de.cybelio.pruefstand.app.api.messages}.
 */
public final class ApiTexts
{
    /**
     * The bundle is loaded once, when the class is initialised, and is shared by all callers.
     */
    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.app.api.messages");

    private ApiTexts()
    {
    }

    /**
     * Der Text des Schlüssels, gestaltet mit den angegebenen Argumenten je {@code {0}}, {@code {1}}, …
     */
    public static String get(final String key, final Object... args)
    {
        // Arguments fill the placeholders in order: args[0] goes into {0}, and so on.
        return MESSAGES.get(key, args);
    }
}
