package de.cybelio.pruefstand.compare.input;

import de.cybelio.pruefstand.compare.SourceSpec;
import de.cybelio.pruefstand.compare.text.Texts;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import tools.jackson.databind.JsonNode;

/**
 * Scans one comparison source and assigns its files to match keys. A run
 * folder is scanned through its results folder, any other folder as a whole.
 * In a run, failure markers become failed entries and only results of the
 * run's inputs count; in a free folder, failure markers, the tool's own
 * outputs and evaluation folders are ignored. Several files on one key make
 * an ambiguous entry instead of failing the scan.
 */
public final class SourceScanner {

    /** Prefix in the file name of merged results. */
    private static final Pattern MERGE_PREFIX = Pattern.compile("^merge_[0-9]+_");

    /** Top-level folders that are ignored in free folders. */
    private static final Set<String> IGNORED_TOP_DIRS = Set.of("analyse", "optik");

    /** Upper bound for the one failure notice read per failure marker. */
    static final int MAX_ANSWER_BYTES = 1024 * 1024;

    private final Workspace workspace;

    public SourceScanner(Workspace workspace) {
        this.workspace = workspace;
    }

    /**
     * Scans one source.
     *
     * @throws IOException when the folder listing itself cannot be read.
     */
    public SourceFiles scan(SourceSpec spec) throws IOException {
        // Normalizing first lets sourceId compare the parent with the runs folder even when the
        // path was given relative or with "..".
        Path dir = spec.path().toAbsolutePath().normalize();
        RunDirectory runDir = new RunDirectory(dir);
        boolean run = ComparisonSources.isRun(dir);
        Path root = run ? runDir.resultsDir() : dir;
        // A run's results folder is always walked fully; a free folder only when subfolders are
        // requested.
        boolean deep = run || spec.subfolders();
        // Only runs filter by inputs; a free folder gets an empty set.
        Set<String> inputs = run ? inputsOf(dir) : Set.of();
        List<Candidate> candidates = collect(root, deep, run, inputs);
        // Candidates are grouped per match key; several on one key make one
        // ambiguous entry.
        Map<String, List<Candidate>> byKey = new TreeMap<>();
        for (Candidate c : candidates) {
            // Failure markers and results share one map. A marker and a result on the same key
            // therefore make an ambiguous entry, not a failed one.
            String key = c.failure() ? MatchKey.ofFailure(c.relativePath()) : MatchKey.ofResult(c.relativePath());
            byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
        }
        Map<String, SourceEntry> entries = new TreeMap<>();
        // The TreeMap keeps the entries sorted by key.
        byKey.forEach((key, list) -> entries.put(key, entry(list)));
        return new SourceFiles(spec, root, run, sourceId(dir, run), entries);
    }

    /**
     * The id of a source: the folder name for run folders lying directly in
     * the workspace's runs folder, the absolute path otherwise.
     */
    private String sourceId(Path dir, boolean run) {
        Path runs = workspace.runsDir().toAbsolutePath().normalize();
        // Only a direct child of the runs folder gets the short id. For a filesystem root,
        // getParent() is null and the absolute path is used.
        if (run && runs.equals(dir.getParent())) {
            return dir.getFileName().toString();
        }
        return dir.toString();
    }

    private static List<Candidate> collect(Path root, boolean deep, boolean run, Set<String> inputs)
            throws IOException {
        List<Candidate> found = new ArrayList<>();
        // Depth 1 covers only the root's own files. The root itself is also walked but is dropped
        // as not a regular file.
        try (Stream<Path> walk = Files.walk(root, deep ? Integer.MAX_VALUE : 1)) {
            // The cast turns the stream into an Iterable so it can drive a for-each loop.
            for (Path path : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                String relative = relative(root, path);
                String name = path.getFileName().toString();
                if (run) {
                    classifyInRun(relative, path, name, inputs, found);
                } else if (!ignoredInFreeFolder(relative, name)) {
                    found.add(new Candidate(relative, path, false));
                }
            }
        }
        // Sorting by relative path makes the first candidate of a key, and the paths listed for an
        // ambiguous key, independent of walk order.
        found.sort((a, b) -> a.relativePath().compareTo(b.relativePath()));
        return found;
    }

    private static void classifyInRun(String relative, Path path, String name, Set<String> inputs,
            List<Candidate> found) {
        if (MatchKey.isFailure(name)) {
            found.add(new Candidate(relative, path, true));
        } else if (MatchKey.hasResultExtension(name) && isResultOfInput(relative, inputs)) {
            found.add(new Candidate(relative, path, false));
        }
    }

    /**
     * Whether a result belongs to one of the run's inputs: its key matches an
     * input's key, either directly or after removing the merge prefix from
     * the file name.
     */
    private static boolean isResultOfInput(String relative, Set<String> inputs) {
        // This is the case, for example, when the run report is missing or lists no files.
        if (inputs.isEmpty()) {
            return true; // no known inputs: every result counts
        }
        String key = MatchKey.ofResult(relative);
        if (inputs.contains(key)) {
            return true;
        }
        // Example: for the key "a/merge_12_b", slash is 1 and the match ends at 9, so "a/b" is
        // looked up. Without a slash, slash is -1 and the whole key is stripped.
        int slash = key.lastIndexOf('/');
        Matcher merge = MERGE_PREFIX.matcher(key.substring(slash + 1));
        return merge.find() && inputs.contains(key.substring(0, slash + 1) + key.substring(slash + 1 + merge.end()));
    }

    /**
     * In a free folder, failure markers, files below the evaluation and
     * optics folders and the tool's own comparison outputs are not result
     * files.
     */
    private static boolean ignoredInFreeFolder(String relative, String name) {
        if (MatchKey.isFailure(name)) {
            return true;
        }
        // Only the first path segment decides, case-insensitively. Root files are judged by name
        // instead, so a tool output inside a subfolder is kept.
        if (relative.indexOf('/') >= 0) {
            String top = relative.substring(0, relative.indexOf('/')).toLowerCase(Locale.ROOT);
            return IGNORED_TOP_DIRS.contains(top) || top.startsWith("optik.neu-") || top.startsWith("optik.alt-");
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.startsWith("abgleich.") || lower.equals("bewertung.json")
                || lower.startsWith("abgleich_") && lower.endsWith(".html");
    }

    private static Set<String> inputsOf(Path runDir) {
        Set<String> inputs = new HashSet<>();
        // A missing report leaves the set empty, which lets every result of the run count.
        RunInfoReader.readReport(runDir).map(RunReport::files)
                .ifPresent(files -> files.forEach(f -> inputs.add(MatchKey.ofInput(f.path()))));
        return inputs;
    }

    /**
     * An ambiguous key takes precedence over failure and is represented by its first candidate in
     * path order.
     */
    private static SourceEntry entry(List<Candidate> list) {
        Candidate first = list.get(0);
        if (list.size() > 1) {
            String paths = String.join(", ", list.stream().map(Candidate::relativePath).toList());
            return new SourceEntry(first.relativePath(), first.file(), SourceEntry.State.AMBIGUOUS,
                    Texts.get("zuordnung.mehrdeutig", paths));
        }
        if (first.failure()) {
            return new SourceEntry(first.relativePath(), first.file(), SourceEntry.State.FAILED,
                    failureMessage(first.file()));
        }
        return new SourceEntry(first.relativePath(), first.file(), SourceEntry.State.PRESENT, null);
    }

    /** A found file with its path relative to the scanned root. */
    private record Candidate(String relativePath, Path file, boolean failure) {}

    /** Reads the message of a failure marker; otherwise the generic failure text. */
    private static String failureMessage(Path file) {
        // Reads at most one byte more than the limit to detect oversized files.
        try (InputStream in = Files.newInputStream(file)) {
            // Oversized markers are not parsed and get the generic text.
            byte[] content = in.readNBytes(MAX_ANSWER_BYTES + 1);
            if (content.length <= MAX_ANSWER_BYTES) {
                JsonNode node = Mappers.json()
                        .readTree(new String(content, StandardCharsets.UTF_8)).get("meldung");
                // Only a non-blank string field "meldung" is taken; a missing, non-string or blank
                // value falls back.
                if (node != null && node.isString() && !node.stringValue().isBlank()) {
                    return node.stringValue();
                }
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable or unexpected marker falls back to the generic text.
        }
        return Texts.get("zuordnung.fehlgeschlagen");
    }

    private static String relative(Path root, Path file) {
        // Backslashes become slashes so keys look the same on every platform.
        return root.relativize(file).toString().replace('\\', '/');
    }
}
