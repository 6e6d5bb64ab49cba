package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.workspace.layout.Settings;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Everything a command needs from the outside world, injected so the CLI is testable without a
 * shell or a real terminal: environment, standard streams, interactive input, the settings file,
 * and the clock.
 *
 * <p>{@code PRUEFSTAND_EINSTELLUNGEN} overrides the default location of the settings file. It is
 * read once when the system environment is created: variables changed at runtime have no effect.
 *
 * @param env looks up an environment variable by name
 * @param out standard output — the machine-readable main output, clean of logs
 * @param err standard error — progress, diagnostics, dialogues
 * @param in standard input — answers of the hidden interactive dialogues
 * @param settingsFile the settings file to read and write
 * @param clock the time source for default names
 * @param interactiveConsole whether hidden prompts may be asked at all
 */
public record CliEnvironment(Function<String, String> env,
                             PrintStream out,
                             PrintStream err,
                             InputStream in,
                             Path settingsFile,
                             Clock clock,
                             boolean interactiveConsole) {

    static final String SETTINGS_VARIABLE = "PRUEFSTAND_EINSTELLUNGEN";

    /** All components but the console flag are required. */
    public CliEnvironment {
        Objects.requireNonNull(env, "env");
        Objects.requireNonNull(out, "out");
        Objects.requireNonNull(err, "err");
        Objects.requireNonNull(in, "in");
        Objects.requireNonNull(settingsFile, "settingsFile");
        Objects.requireNonNull(clock, "clock");
    }

    /** The real process environment, streams, settings location, and clock. */
    static CliEnvironment system() {
        // The variable is read once, here. Later changes to the process environment are not seen.
        String settings = System.getenv(SETTINGS_VARIABLE);
        // A blank value counts as unset and falls back to the default settings file.
        Path settingsFile = settings == null || settings.isBlank()
                ? Settings.defaultFile()
                : Path.of(settings);
        Console console = System.console();
        return new CliEnvironment(System::getenv,
                System.out,
                System.err,
                System.in,
                settingsFile,
                Clock.systemDefaultZone(),
                console != null && console.isTerminal());
    }

    /**
     * Reads one answer without echo from the terminal, or one line from standard input when it is
     * redirected. Empty without an interactive console, at the end of the input, or for an empty
     * answer.
     */
    Optional<String> askHidden(String prompt) {
        if (!interactiveConsole) {
            return Optional.empty();
        }
        Console console = System.console();
        String value;
        // On a terminal the answer is read without echo. Otherwise the prompt goes to stderr so
        // that stdout stays free of it.
        if (console != null && console.isTerminal()) {
            char[] chars = console.readPassword("%s", prompt);
            // `readPassword` returns null at the end of input, which here becomes an empty answer.
            value = chars == null ? null : new String(chars);
        } else {
            err.print(prompt);
            err.flush();
            value = readLine();
        }
        // An empty answer is treated the same as no answer.
        return value == null || value.isEmpty() ? Optional.empty() : Optional.of(value);
    }

    /** One line byte by byte — a redirection must not be read ahead and bytes of the next line lost. */
    private String readLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b = in.read();
            // End of input before any byte yields null. End of input after some bytes yields the
            // partial line.
            if (b < 0) {
                return null;
            }
            for (; b >= 0 && b != '\n'; b = in.read()) {
                line.write(b);
            }
        } catch (IOException e) {
            return null;
        }
        // Bytes are collected first and decoded once, so a multi-byte character is never split.
        String text = line.toString(Charset.defaultCharset());
        // A CRLF line ending leaves a trailing "\r", which is dropped.
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
