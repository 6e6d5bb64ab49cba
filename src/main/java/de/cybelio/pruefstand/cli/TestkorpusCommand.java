/*
 * Provides the testkorpus command group, whose bare invocation only prints usage, and its oeffnen
 * subcommand that turns corpus ZIPs into a run file. Open.call first resolves the workspace and
 * the target choice and checks that every ZIP exists. It then asks AuthenticityCheck, built on the
 * verifier from bundleVerifier, for an authenticity level. Only a level other than NONE,
 * confirmation for a malicious package and known categories lead on to unpacking into the
 * workspace corpus directory and writing the run file through CorpusRunFile. Results and checksums
 * go to stdout, as one JSON object with --json, while notes, progress and errors go to stderr;
 * every outcome maps to an ExitCode.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.runfile.CorpusRunFile;
import de.cybelio.pruefstand.corpus.runfile.CorpusSelection;
import de.cybelio.pruefstand.corpus.runfile.TargetChoice;
import de.cybelio.pruefstand.corpus.template.TargetKind;
import de.cybelio.pruefstand.corpus.unpack.CorpusUnpacker;
import de.cybelio.pruefstand.corpus.unpack.CorpusZip;
import de.cybelio.pruefstand.corpus.unpack.UnpackProgress;
import de.cybelio.pruefstand.corpus.unpack.UnpackedCorpus;
import de.cybelio.pruefstand.corpus.verify.Authenticity;
import de.cybelio.pruefstand.corpus.verify.AuthenticityCheck;
import de.cybelio.pruefstand.corpus.verify.AuthenticityLevel;
import de.cybelio.pruefstand.corpus.verify.BundleVerifier;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

/**
 * {@code testkorpus} — the test corpus. Its one subcommand {@code oeffnen} ("open") unpacks corpus
 * ZIPs and writes a run file.
 */
@Command(
        name = "testkorpus",
        resourceBundle = "de.cybelio.pruefstand.cli.messages",
        synopsisSubcommandLabel = "BEFEHL")
final class TestkorpusCommand implements Callable<Integer> {

    /**
     * The verification engine, a replaceable seam defaulting to {@link BundleVerifier#doconform()}.
     */
    static Supplier<BundleVerifier> bundleVerifier = BundleVerifier::doconform;

    /**
     * Picocli handles this flag itself and prints the usage; the field is not read by the code
     * here.
     */
    @Option(
            names = {"-h", "--help"},
            usageHelp = true,
            descriptionKey = "hilfe.option.hilfe")
    boolean help;

    /**
     * Injected by picocli with this command's model, so call can print usage through the owning
     * CommandLine.
     */
    @Spec
    CommandSpec spec;

    @Override
    public Integer call() {
        // Without a subcommand nothing runs: the usage goes to the error stream and the exit code
        // reports a usage error.
        spec.commandLine().usage(spec.commandLine().getErr());
        return ExitCode.USAGE.code();
    }

    /**
     * Builds the command tree, a fresh TestkorpusCommand with Open as its only subcommand; Open
     * gets env to reach the streams and the settings file.
     */
    static CommandLine commandLine(CliEnvironment env) {
        CommandLine testkorpus = new CommandLine(new TestkorpusCommand());
        testkorpus.addSubcommand(new Open(env));
        return testkorpus;
    }

    /**
     * Picocli fills the annotated fields before call runs; sortOptions = false keeps the options
     * in declaration order in the help.
     */
    @Command(
            name = "oeffnen",
            resourceBundle = "de.cybelio.pruefstand.cli.messages",
            sortOptions = false)
    static final class Open implements Callable<Integer> {

        /** The corpus ZIPs to open. */
        @Parameters(arity = "1..*", paramLabel = "<zip>", descriptionKey = "hilfe.testkorpus.zip")
        List<Path> zips;

        /**
         * Supplies --arbeitsordner; resolve picks the flag, else the remembered workspace, else
         * the default root, as an absolute path.
         */
        @Mixin
        WorkspaceOption workspace;

        /**
         * Comma-separated and repeatable; it starts empty, so an absent option means no category
         * filter, and selected strips entries and drops blank ones.
         */
        @Option(
                names = "--kategorie",
                split = ",",
                paramLabel = "NAME",
                descriptionKey = "hilfe.testkorpus.kategorie")
        List<String> categories = new ArrayList<>();

        /**
         * Either a template kind (doconform or rest), which needs --basis, or a saved target given
         * as path or name; with the doconform default, --basis is required unless a saved target
         * is named.
         */
        @Option(
                names = "--ziel",
                paramLabel = "ZIEL",
                defaultValue = "doconform",
                descriptionKey = "hilfe.testkorpus.ziel")
        String target;

        /**
         * Base URL for template targets; targetChoice requires it non-blank for them and rejects
         * it for saved targets.
         */
        @Option(
                names = "--basis",
                paramLabel = "URL",
                descriptionKey = "hilfe.testkorpus.basis")
        String base;

        /**
         * Optional expected checksum; when absent, AuthenticityCheck receives an empty Optional.
         */
        @Option(
                names = "--pruefsumme",
                paramLabel = "HEX",
                descriptionKey = "hilfe.testkorpus.pruefsumme")
        String checksum;

        /**
         * Must be set before a package named boesartig is unpacked; without it call stops with a
         * warning.
         */
        @Option(names = "--boesartig-bestaetigt", descriptionKey = "hilfe.testkorpus.boesartig")
        boolean maliciousConfirmed;

        /**
         * Switches stdout to one JSON object per run and silences the progress lines.
         */
        @Option(names = "--json", descriptionKey = "hilfe.testkorpus.json")
        boolean json;

        @Option(
                names = {"-h", "--help"},
                usageHelp = true,
                descriptionKey = "hilfe.option.hilfe")
        boolean help;

        /**
         * Gives the output and error streams and the settings file location.
         */
        private final CliEnvironment env;

        Open(CliEnvironment env) {
            this.env = env;
        }

        /**
         * Verifies, unpacks and writes the run file; anything for humans goes to stderr.
         * <p>Failure paths return before the run file is written.
         */
        @Override
        public Integer call() {
            // Resolved first so targetChoice can look up saved target names in this workspace.
            Workspace ws = new Workspace(workspace.resolve(env));
            try {
                // The target is checked before any ZIP is touched, so a bad --ziel or --basis
                // fails early.
                TargetChoice choice = targetChoice(ws);
                for (Path zip : zips) {
                    // All ZIPs are checked up front; the first one that is not a regular file ends
                    // the command with a usage error.
                    if (!Files.isRegularFile(zip)) {
                        return usage(Texts.get("testkorpus.zip.fehlt", zip));
                    }
                }
                // One check covers all ZIPs together and yields the level, package name, version
                // and per-file SHA-256 sums used by the later steps.
                Authenticity authenticity =
                        new AuthenticityCheck(bundleVerifier.get()).check(zips, Optional.ofNullable(checksum));
                // Without proof only the checksums are printed and nothing is unpacked.
                if (authenticity.level() == AuthenticityLevel.NONE) {
                    return withoutProof(authenticity);
                }
                // A malicious package needs explicit confirmation before anything is unpacked.
                if (authenticity.packageName().equals("boesartig") && !maliciousConfirmed) {
                    return usage(Texts.get("testkorpus.boesartig.warnung"));
                }
                // Unknown categories are rejected from the manifest alone, before anything is unpacked.
                CorpusRunFile.requireKnownCategories(CorpusZip.readManifest(zips), new CorpusSelection(selected()));
                // The throttled listener from progress receives each unpacked entry; the result
                // carries the directory, package, version and the reused flag shown in the report.
                UnpackedCorpus corpus = CorpusUnpacker.unpack(authenticity, ws.corpusDir(), progress());
                // selected() is rebuilt from the same option values, so the run file uses exactly
                // the categories checked against the manifest above.
                Path runFile = CorpusRunFile.write(corpus, new CorpusSelection(selected()), choice);
                // The workspace is remembered only once the run file exists; a failure there costs
                // just a warning.
                WorkspaceOption.remember(ws.root(), env);
                report(authenticity, corpus, runFile, ws);
                return ExitCode.OK.code();
            } catch (CorpusException e) {
                // Corpus errors, such as an invalid target, base or category, are user errors and
                // are reported by their message.
                return usage(e.getMessage());
            } catch (IOException | RuntimeException e) {
                // Anything else counts as an internal failure; ErrorChain.of renders the exception
                // and its causes for the message.
                env.err().println(Texts.get("testkorpus.io.fehler", ErrorChain.of(e)));
                return ExitCode.INTERNAL.code();
            }
        }

        /** Human text goes to stderr, so stdout stays machine-readable in JSON mode. */
        private int usage(String message) {
            env.err().println(message);
            return ExitCode.USAGE.code();
        }

        private Set<String> selected() {
            // A LinkedHashSet keeps the command-line order and drops duplicates; for example
            // --kategorie " a ,b,,a" yields [a, b].
            Set<String> keys = new LinkedHashSet<>();
            categories.stream().map(String::strip).filter(s -> !s.isEmpty()).forEach(keys::add);
            return keys;
        }

        private TargetChoice targetChoice(Workspace ws) throws CorpusException {
            // Only the two template names map to a TargetKind; any other value falls through to
            // the saved-target lookup.
            TargetKind kind = switch (target) {
                case "doconform" -> TargetKind.DOCONFORM;
                case "rest" -> TargetKind.REST;
                default -> null;
            };
            if (kind != null) {
                // A template kind needs a non-blank base, which requireValidBase then validates
                // before it goes into the choice.
                if (base == null || base.isBlank()) {
                    throw new CorpusException(CorpusException.Reason.SELECTION_INVALID,
                            Texts.get("testkorpus.basis.fehlt", target));
                }
                return new TargetChoice.Template(kind, CorpusRunFile.requireValidBase(base));
            }
            // A base given with a saved target is rejected, even a blank one, since only templates
            // take a base.
            if (base != null) {
                throw new CorpusException(CorpusException.Reason.SELECTION_INVALID,
                        Texts.get("testkorpus.basis.mit.ziel"));
            }
            // An existing file wins; a bare name without separators is looked up in the workspace.
            Path file = Path.of(target);
            // Example: --ziel shop that is not a file in the current directory has no separator,
            // so ws.targetFile("shop") is tried; --ziel dir/shop is only ever taken as a path.
            if (!Files.isRegularFile(file) && !target.contains("/") && !target.contains("\\")) {
                Path named = ws.targetFile(target);
                if (Files.isRegularFile(named)) {
                    file = named;
                }
            }
            // Neither the given path nor the workspace entry is a regular file, so the target is
            // unknown.
            if (!Files.isRegularFile(file)) {
                throw new CorpusException(CorpusException.Reason.SELECTION_INVALID,
                        Texts.get("testkorpus.ziel.unbekannt", target));
            }
            return new TargetChoice.Saved(file);
        }

        /**
         * Without proof no run file is written; the checksums are shown so the download can be
         * verified independently.
         */
        private int withoutProof(Authenticity authenticity) {
            // JSON mode prints stufe keine, package, version and a sha256 object keyed by file
            // name; plain mode prints each sum and file name separated by two spaces. Either way
            // the note goes to stderr and the exit code is a usage error.
            if (json) {
                var node = Mappers.json().createObjectNode();
                node.put("stufe", "keine");
                node.put("paket", authenticity.packageName());
                node.put("version", authenticity.version());
                // withObject creates the sha256 object on the first entry and returns the same
                // object for the later ones.
                authenticity.sha256().forEach((f, s) ->
                        node.withObject("/sha256").put(f.getFileName().toString(), s));
                env.out().println(Mappers.json().writeValueAsString(node));
            } else {
                authenticity.sha256().forEach((f, s) -> env.out().println(s + "  " + f.getFileName()));
            }
            env.err().println(Texts.get("testkorpus.ohne.beleg"));
            return ExitCode.USAGE.code();
        }

        /**
         * Throttled progress: one line per tenth of the entries when the total is known, otherwise one
         * per 50 entries. In {@code --json} mode nothing is printed.
         */
        private UnpackProgress progress() {
            return new UnpackProgress() {
                // Starts at -1 so the first entry, whose step is 0, is printed.
                private long lastStep = -1;

                @Override
                public void entry(long done, long total, long bytesDone, long bytesTotal) {
                    if (json) {
                        return;
                    }
                    // Example: total 200 and done 37 give step 1 (370 / 200); with the total
                    // unknown, done 120 gives step 2 (120 / 50).
                    long step = total > 0 ? done * 10 / total : done / 50;
                    // An entry is skipped when its step equals the last printed one; apart from
                    // the entry where done equals total, it is also skipped when its step is
                    // lower.
                    if (step == lastStep || done != total && step <= lastStep) {
                        return;
                    }
                    lastStep = step;
                    // With an unknown total the message shows only the count done.
                    env.err().println(total > 0
                            ? Texts.get("testkorpus.fortschritt", done, total)
                            : Texts.get("testkorpus.fortschritt.offen", done));
                }

                @Override
                public boolean cancelled() {
                    // This listener never asks the unpack to stop.
                    return false;
                }
            };
        }

        private void report(Authenticity authenticity, UnpackedCorpus corpus, Path runFile, Workspace ws) {
            var manifest = corpus.manifest();
            Set<String> chosen = selected();
            // Counts the cases the selection keeps, or all cases with no selection; a case with a
            // null or blank category counts as sonstige, so --kategorie sonstige selects it.
            long count = chosen.isEmpty()
                    ? manifest.cases().size()
                    : manifest.cases().stream().filter(c -> chosen.contains(
                            c.category() != null && !c.category().isBlank() ? c.category() : "sonstige")).count();
            // The run file path is shown absolute and normalized in both output modes.
            Path file = runFile.toAbsolutePath().normalize();
            if (json) {
                var node = Mappers.json().createObjectNode();
                node.put("stufe", levelKey(authenticity.level()));
                node.put("paket", corpus.packageName());
                node.put("version", corpus.version());
                node.put("faelle", count);
                node.put("faelle_gesamt", manifest.cases().size());
                node.put("ordner", corpus.dir().toString());
                node.put("wiederverwendet", corpus.reused());
                node.put("laufdatei", file.toString());
                var sums = node.putObject("sha256");
                authenticity.sha256().forEach((f, s) -> sums.put(f.getFileName().toString(), s));
                env.out().println(Mappers.json().writeValueAsString(node));
                return;
            }
            // Humans read the level as words.
            env.out().println(Texts.get("testkorpus.stufe", Texts.get("testkorpus.stufe." + levelKey(authenticity.level()))));
            // packageLabel turns the package name into the label shown to humans.
            env.out().println(Texts.get("testkorpus.paket", CorpusRunFile.packageLabel(corpus.packageName()), corpus.version()));
            env.out().println(Texts.get("testkorpus.faelle", count, manifest.cases().size()));
            env.out().println(Texts.get("testkorpus.ordner", corpus.dir()));
            if (corpus.reused()) {
                env.out().println(Texts.get("testkorpus.wiederverwendet"));
            }
            env.out().println(Texts.get("testkorpus.laufdatei", file));
            // The closing hint gets both the run file and the workspace root.
            env.out().println(Texts.get("testkorpus.weiter", file, ws.root()));
        }

        /**
         * Gives each level the key used as the JSON stufe value and as suffix of the
         * testkorpus.stufe.* messages; the switch has no default, so a new level fails to compile
         * here until it is mapped.
         */
        private static String levelKey(AuthenticityLevel level) {
            return switch (level) {
                case SIGNED_INDEX -> "signiert";
                case INDEX -> "index";
                case CHECKSUM_FILE -> "pruefsummendatei";
                case CONFIRMED -> "bestaetigt";
                case NONE -> "keine";
            };
        }
    }
}
