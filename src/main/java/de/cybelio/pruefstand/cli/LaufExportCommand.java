/*
 * Exports one run of the workspace as a measurement package into a ZIP file. call first rejects
 * options or arguments given to the parent lauf command. It then resolves the run reference,
 * writes the package, prints one hint per neutralized item on stderr and the success line on
 * stdout. Unknown runs and ExportException return the usage code; I/O failures return the internal
 * code.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.figures.export.ExportException;
import de.cybelio.pruefstand.figures.export.MeasurementPackage;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pruefstand lauf export <lauf> <zip>}: ein Lauf als Messpaket in eine ZIP-Datei;
 * entschärfte Inhalte werden als Hinweise gemeldet.
 */
@CommandLine.Command(name = "export", resourceBundle = "de.cybelio.pruefstand.cli.messages", sortOptions = false)
final class LaufExportCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<lauf>", descriptionKey = "hilfe.export.lauf")
    String run;

    @CommandLine.Parameters(index = "1", paramLabel = "<zip>", descriptionKey = "hilfe.export.zip")
    Path zip;

    @CommandLine.Mixin
    WorkspaceOption workspace;

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, descriptionKey = "hilfe.option.hilfe")
    boolean help;

    /**
     * Injected by picocli and passed to misplacedBeforeSubcommand, which reaches the parent's
     * parse result through it.
     */
    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    private final CliEnvironment env;

    LaufExportCommand(CliEnvironment env) {
        this.env = env;
    }

    @Override
    public Integer call() {
        String misplaced = LaufCommand.misplacedBeforeSubcommand(spec);
        if (misplaced != null) {
            env.err().println(misplaced);
            return ExitCode.USAGE.code();
        }
        Workspace ws = new Workspace(workspace.resolve(env));
        // An empty result of RunRef.resolve means the reference matches no run and ends as a usage
        // error.
        RunDirectory dir = RunRef.resolve(run, ws).orElse(null);
        if (dir == null) {
            return usageError(Texts.get("lauf.unbekannt", run));
        }
        MeasurementPackage.Result result;
        try {
            result = MeasurementPackage.write(dir, zip);
        } catch (ExportException e) {
            return usageError(e.getMessage());
        } catch (IOException e) {
            env.err().println(Texts.get("export.fehler",
                    Texts.get("export.nicht.geschrieben", zip, ErrorChain.of(e))));
            return ExitCode.INTERNAL.code();
        }
        // Reached only after the package was written, so a failed export does not remember the
        // workspace.
        WorkspaceOption.remember(ws.root(), env);
        // The hints go to stderr, which leaves the absolute, normalized ZIP path as the only
        // stdout line.
        result.neutralized().forEach(change -> env.err().println(Texts.get("export.hinweis", change)));
        env.out().println(Texts.get("export.fertig", zip.toAbsolutePath().normalize()));
        return ExitCode.OK.code();
    }

    private int usageError(String message) {
        env.err().println(Texts.get("export.fehler", message));
        return ExitCode.USAGE.code();
    }
}
