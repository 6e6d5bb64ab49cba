package de.cybelio.pruefstand.app.status;

import de.cybelio.pruefstand.app.launch.AppOptions;
import de.cybelio.pruefstand.workspace.layout.Settings;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.springframework.stereotype.Component;

/**
 * The current workspace of the running app: the root from the app options, otherwise
 * the last workspace named in the settings, otherwise the default folder — the app
 * thus always starts with a workspace. The only place that may replace it
 * ({@link #choose}); all others read it with {@link #current()}.
 */
@Component
public class WorkspaceHolder {

    private final Settings settings;
    /**
     * It is volatile because current() reads without the lock while choose writes under it.
     */
    private volatile Workspace current;

    public WorkspaceHolder(AppOptions options) {
        this.settings = new Settings(options.settingsFile());
        Path root = options.workspace() != null ? options.workspace()
                : settings.lastWorkspace().orElseGet(Workspace::defaultRoot);
        // The start root is neither created nor remembered in the settings, so firstStart stays
        // true until a folder is chosen.
        this.current = new Workspace(root.toAbsolutePath());
    }

    /** The currently open workspace. */
    public Workspace current() { return current; }

    /** {@code true} when the settings name no last workspace yet. */
    public boolean firstStart() {
        return settings.lastWorkspace().isEmpty();
    }

    /**
     * Runs a workspace access under the lock that {@link #choose} also takes, so the
     * workspace cannot be replaced while the action runs.
     */
    public synchronized <T, E extends Exception> T withCurrent(WorkspaceAction<T, E> action)
            throws E {
        // The action runs under the lock, so a long action also blocks choose and other
        // withCurrent calls.
        return action.apply(current);
    }

    /**
     * Makes a chosen working folder current: creates its targets and runs directories
     * as needed and remembers it as last workspace. A folder that cannot be created
     * does not become current.
     *
     * @throws WorkspaceBusyException while a run is running
     * @throws IOException when the folder cannot be created
     */
    public synchronized Workspace choose(Path path, BooleanSupplier runningRun) throws IOException {
        // The run check and the replacement share one lock.
        if (runningRun.getAsBoolean()) throw new WorkspaceBusyException();
        Workspace chosen = new Workspace(path.toAbsolutePath().normalize());
        // The directories are created before the settings are written and the workspace is
        // swapped, so any failure along the way leaves the current workspace unchanged.
        Files.createDirectories(chosen.targetsDir());
        Files.createDirectories(chosen.runsDir());
        settings.rememberWorkspace(chosen.root());
        current = chosen;
        return chosen;
    }

    /** A workspace operation — its exception type is the operation's business. */
    @FunctionalInterface
    public interface WorkspaceAction<T, E extends Exception> {
        T apply(Workspace workspace) throws E;
    }
}
