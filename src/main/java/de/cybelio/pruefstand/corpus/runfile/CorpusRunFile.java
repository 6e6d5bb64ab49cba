/*
 * Builds a run file for an unpacked corpus. The selection becomes a source list: either the whole
 * faelle folder, or, for each chosen case, its own subfolder or its file. The target choice fixes
 * the run template kind, the target file name and the kind word in the file name. The run template
 * is parsed as a RunSpec before target, sources and label are set on it. A template target's file
 * is written with its base line replaced, and only then is the run file written. The validation
 * helpers throw CorpusException with SELECTION_INVALID.
 */
package de.cybelio.pruefstand.corpus.runfile;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.manifest.CorpusManifest;
import de.cybelio.pruefstand.corpus.manifest.ManifestCase;
import de.cybelio.pruefstand.corpus.template.CorpusTemplates;
import de.cybelio.pruefstand.corpus.template.TargetKind;
import de.cybelio.pruefstand.corpus.text.Texts;
import de.cybelio.pruefstand.corpus.unpack.UnpackedCorpus;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.format.SourceSpec;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class CorpusRunFile {

    /** Einfaches http(s)-Muster ohne Leerraum. */
    private static final Pattern BASE_URL = Pattern.compile("^https?://[^\\s/][^\\s]*$");

    /** Die Basiszeile der Adressvorlagen; ihr Wert wird gegen die gewählte Adresse ersetzt. */
    private static final Pattern BASE_LINE = Pattern.compile("(?m)^basis:.*$");

    private static final String SEPARATOR = " · ";

    private CorpusRunFile() {}

    /**
     * Erzeugt die Laufdatei {@code testkorpus-Paket-Art.lauf.yaml} neben dem Korpus, bei der
     * Zieladressvorlage zusätzlich die Zieldatei, und gibt den Pfad der Laufdatei zurück.
     */
    public static Path write(UnpackedCorpus corpus, CorpusSelection selection, TargetChoice target)
            throws CorpusException, IOException {
        List<SourceSpec> sources = sources(corpus, selection);

        // A saved target has no kind of its own, so its run spec starts from the DOCONFORM run
        // template.
        TargetKind kind = target instanceof TargetChoice.Template t ? t.kind() : TargetKind.DOCONFORM;
        String targetText = null;
        String targetFile;
        String kindName;
        switch (target) {
            case TargetChoice.Template t -> {
                // The address is validated before the template is filled, so an invalid address
                // writes nothing.
                targetText = withBase(CorpusTemplates.targetTemplate(t.kind()), requireValidBase(t.baseUrl()));
                targetFile = t.kind().targetFileName();
                kindName = t.kind().name().toLowerCase(Locale.ROOT);
            }
            case TargetChoice.Saved s -> {
                if (!Files.isRegularFile(s.targetFile())) {
                    throw new CorpusException(
                            CorpusException.Reason.SELECTION_INVALID,
                            Texts.get("laufdatei.ziel.fehlt", s.targetFile().toAbsolutePath().normalize()));
                }
                // Storing the absolute, normalized path lets the run file find the existing target
                // independently of where it lies.
                targetFile = s.targetFile().toAbsolutePath().normalize().toString();
                kindName = "ziel";
            }
        }

        RunSpec spec = Mappers.yaml()
                .readValue(CorpusTemplates.runTemplate(kind), RunSpec.class)
                .withTarget(null, kindName.equals("ziel") ? targetFile : kind.targetFileName())
                .withSources(sources);
        spec = spec.withLabel(label(corpus, kindName, selection));

        // Only template targets create a target file; a saved target file is left untouched.
        if (targetText != null) {
            AtomicFiles.writeString(corpus.dir().resolve(targetFile), targetText);
        }
        // For example, package "basis" with kind REST gives "testkorpus-basis-rest.lauf.yaml", and
        // a saved target gives "testkorpus-basis-ziel.lauf.yaml".
        Path file = corpus.dir().resolve("testkorpus-" + corpus.packageName() + "-" + kindName + ".lauf.yaml");
        RunFiles.writeRunSpec(file, spec);
        return file;
    }

    /** Die Adresse ohne Leerraum und Endschrägstriche, oder eine Fehlermeldung für das Eingabefeld. */
    public static String requireValidBase(String given) throws CorpusException {
        String url = given == null ? "" : given.strip();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!BASE_URL.matcher(url).matches() || !hasHost(url)) {
            throw new CorpusException(
                    CorpusException.Reason.SELECTION_INVALID, Texts.get("laufdatei.adresse.ungueltig", given));
        }
        return url;
    }

    private static boolean hasHost(String url) {
        try {
            return new URI(url).getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static String withBase(String template, String url) {
        Matcher matcher = BASE_LINE.matcher(template);
        // Only the first line starting with "basis:" is replaced, and a template without one stays
        // unchanged. Quoting keeps "$" or "\" in the address from being read as group references.
        return matcher.replaceFirst(Matcher.quoteReplacement("basis: " + url));
    }

    /** Verweigert eine Auswahl mit Kategorien, die das Manifest nicht kennt. */
    public static void requireKnownCategories(CorpusManifest manifest, CorpusSelection selection)
            throws CorpusException {
        // The error lists the labels of all categories known to the manifest, in that map's key
        // order.
        Map<String, Integer> known = manifest.countByCategory();
        for (String category : selection.categories()) {
            if (!known.containsKey(category)) {
                String list = known.keySet().stream().map(CategoryNames::label).collect(Collectors.joining(", "));
                throw new CorpusException(
                        CorpusException.Reason.SELECTION_INVALID,
                        Texts.get("laufdatei.kategorie.unbekannt", category, list));
            }
        }
    }

    private static List<SourceSpec> sources(UnpackedCorpus corpus, CorpusSelection selection)
            throws CorpusException {
        // With no categories chosen, the whole faelle folder is a single source, and the manifest
        // is not consulted.
        if (selection.all()) {
            return List.of(new SourceSpec("faelle", true));
        }

        CorpusManifest manifest = corpus.manifest();
        requireKnownCategories(manifest, selection);
        List<ManifestCase> chosen = new ArrayList<>();
        // Counts chosen cases per subfolder, so that a folder is only used for a case that is its
        // sole chosen member.
        Map<String, Integer> perFolder = new HashMap<>();
        for (ManifestCase c : manifest.cases()) {
            // Cases without a text category are grouped under "sonstige", so they can only be
            // chosen by that name.
            String category = c.category() == null || c.category().isBlank() ? "sonstige" : c.category();
            if (selection.categories().contains(category)) {
                chosen.add(c);
                String folder = parentFolder(c.path());
                if (folder != null) {
                    perFolder.merge(folder, 1, Integer::sum);
                }
            }
        }

        List<SourceSpec> sources = new ArrayList<>();
        for (ManifestCase c : chosen) {
            String folder = parentFolder(c.path());
            // Den Elternordner nur fassen, wenn er genau den gewählten Fall und sonst nichts enthält.
            boolean own = folder != null
                    && perFolder.get(folder) == 1
                    && holdsOnly(corpus.dir(), c.path(), folder);
            // Sources keep the manifest's case order.
            sources.add(new SourceSpec(own ? folder : c.path(), null));
        }
        return sources;
    }

    /** {@code faelle/<name>} für einen Fall in einem Unterordner, sonst {@code null}. */
    private static String parentFolder(String path) {
        // The limit -1 keeps trailing empty parts. "faelle/a/b.eml" gives "faelle/a", while
        // "faelle/b.eml", "faelle/a/b/c.eml" and "faelle/a/" give null.
        String[] parts = path.split("/", -1);
        if (parts.length != 3 || !parts[0].equals("faelle") || parts[1].isEmpty() || parts[2].isEmpty()) {
            return null;
        }
        return parts[0] + "/" + parts[1];
    }

    private static boolean holdsOnly(Path corpusDir, String casePath, String folder) {
        Path dir = corpusDir.resolve(folder);
        Path expected = corpusDir.resolve(casePath).normalize();
        // Links are not followed, so a symlinked folder is never taken as a whole.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        int count = 0;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path entry : entries) {
                // Any subfolder, link or other file in the folder makes it unusable as a source.
                if (!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)
                        || !entry.normalize().equals(expected)) {
                    return false;
                }
                count++;
            }
        } catch (IOException | RuntimeException e) {
            return false; // nicht lesbar: Fall einzeln führen
        }
        // Requiring exactly one entry also rejects an empty folder whose expected case file is
        // missing.
        return count == 1;
    }

    /** Der Laufname der Laufdatei. */
    private static String label(UnpackedCorpus corpus, String kindName, CorpusSelection selection) {
        // For example: "Testkorpus Basis 1.0 · REST · PDF, Bilder".
        StringBuilder label = new StringBuilder("Testkorpus ")
                .append(packageLabel(corpus.packageName()))
                .append(' ')
                .append(corpus.version())
                .append(SEPARATOR);
        String kindLabel =
                switch (kindName) {
                    case "doconform" -> "Doconform";
                    case "rest" -> "REST";
                    // Kinds other than doconform and rest also fall to this default label.
                    default -> "Gespeichertes Ziel";
                };
        label.append(kindLabel);
        if (!selection.all()) {
            StringJoiner names = new StringJoiner(", ");
            // Category names follow the manifest's category key order, not the order of the
            // selection.
            corpus.manifest().countByCategory().keySet().stream()
                    .filter(selection.categories()::contains)
                    .forEach(k -> names.add(CategoryNames.label(k)));
            label.append(SEPARATOR).append(names);
        }
        return label.toString();
    }

    /** Der Paketname mit großem Anfangsbuchstaben; „boesartig“ wird zu „Bösartig“. */
    public static String packageLabel(String name) {
        if (name.equals("boesartig")) {
            return "Bösartig";
        }
        // Only the first character is uppercased, so "basis" becomes "Basis", and an empty name
        // stays empty.
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }
}
