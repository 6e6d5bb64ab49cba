package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.workspace.layout.Settings;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Path;

import picocli.CommandLine.Option;

/**
 * {@code --arbeitsordner} as a mixin for commands.
 * The flag is the override for the current run; "last used" from the settings file is the default,
 * and the built-in default only enters where nothing was used yet.
 */
final class WorkspaceOption {

    @Option(
            names = "--arbeitsordner",
            paramLabel = "P",
            descriptionKey = "hilfe.option.arbeitsordner")
    Path path;

    /** The workspace root for this run, absolutized and normalized. */
    Path resolve(CliEnvironment env) {
        // An explicit flag always wins; the settings file is read only when the flag is absent.
        Path chosen = path != null ? path
                : new Settings(env.settingsFile()).lastWorkspace().orElseGet(Workspace::defaultRoot);
        // A relative --arbeitsordner is resolved against the current directory once, so the
        // remembered path does not depend on where a later run starts.
        return chosen.toAbsolutePath().normalize();
    }

    /**
     * Remembers the workspace as "last used" — best-effort: a failure costs a warning, not the work.
     */
    static void remember(Path root, CliEnvironment env) {
        try {
            new Settings(env.settingsFile()).rememberWorkspace(root);
        } catch (IOException | RuntimeException e) {
            env.err().println(Texts.get("arbeitsordner.nicht.gemerkt", ErrorChain.of(e)));
        }
    }
}
