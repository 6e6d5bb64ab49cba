package de.cybelio.pruefstand.figures.export;

import de.cybelio.pruefstand.analysis.hash.Sha256;
import de.cybelio.pruefstand.figures.store.KeyFiguresStore;
import de.cybelio.pruefstand.figures.text.Texts;
import de.cybelio.pruefstand.workspace.format.FieldsPerFileSpec;
import de.cybelio.pruefstand.workspace.format.KeyFigures;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.format.SourceSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Erzeugt das Messpaket eines Laufs als Zip-Datei.
 *
 * <p>Eingepackt werden:</p>
 * <ul>
 *   <li>{@code lauf.yaml} — die Angaben zum Lauf, neu geschrieben aus dem
 *       Modell, mit einem Kommentar zu den Bedingungen der Messung und nur
 *       mit den Quellen unter ihren Namen im Paket;</li>
 *   <li>{@code ziel.yaml} — das Ziel des Laufs, neutralisiert;</li>
 *   <li>{@code kennzahlen.json} — die Kennzahlen des Laufs;</li>
 *   <li>{@code dateien.sha256} — die Prüfsummen der Dateien aus dem
 *       Durchlaufbericht und der Quellen, dazu die der Tabelle der
 *       Feldindizes je Datei, wenn eine angegeben ist;</li>
 *   <li>{@code LIESMICH.txt} — erklärt die Quellen, die erwarteten
 *       Umgebungsvariablen und die im Ziel geänderten Zeilen;</li>
 *   <li>{@code reihenfolge.txt} — nur wenn eine Aufrufreihenfolge verwendet
 *       wurde; ihr Name steht in der {@code lauf.yaml} desselben Pakets.</li>
 * </ul>
 *
 * <p>Die Kennzahlen werden erzeugt, falls sie noch fehlen. Ein bereits
 * vorhandenes Ziel ist ein Fehler.</p>
 */
public final class MeasurementPackage {

    /** Name der eingepackten Angaben zum Lauf. */
    static final String RUN_SPEC = "lauf.yaml";
    /** Name der neutralisierten Angaben zum Ziel. */
    static final String TARGET = "ziel.yaml";
    /** Name der eingepackten Kennzahlen. */
    static final String KEY_FIGURES = "kennzahlen.json";
    /** Name der Prüfsummendatei. */
    static final String CHECKSUMS = "dateien.sha256";
    /** Name der beigelegten Erklärung. */
    static final String README = "LIESMICH.txt";
    /** Name der eingepackten Aufrufreihenfolge. */
    static final String ORDER_LIST = "reihenfolge.txt";

    /** Alle Namen, die ein Paket als eigene Einträge besitzt. */
    private static final Set<String> ENTRIES = Set.of(
            RUN_SPEC, TARGET, KEY_FIGURES, CHECKSUMS, README, ORDER_LIST);

    private static final String README_TEMPLATE = "/de/cybelio/pruefstand/figures/liesmich.txt";

    /** Einrückung der nummerierten Schritte im LIESMICH. */
    private static final String STEP_INDENT = "   ";

    /**
     * The group captures everything up to the first closing brace.
     */
    private static final Pattern ENV = Pattern.compile("\\$\\{env:([^}]+)}");

    private MeasurementPackage() {
    }

    /** Ergebnis der Ausführung: welche Zeilen des Ziels angepasst wurden. */
    public record Result(List<String> neutralized) {
        public Result {
            // List.copyOf makes the list immutable and throws NullPointerException for a null list
            // or null elements.
            neutralized = List.copyOf(neutralized);
        }
    }

    /** Alles, was in die Paketdateien geschrieben werden muss, vollständig. */
    private record Contents(
            RunSpec runSpec,
            String conditionsComment,
            TargetSpec target,
            Path keyFigures,
            List<String> checksums,
            String readme,
            List<String> neutralized,
            Path orderList) {
    }

    /** Erzeugt das Messpaket des Laufs als Zip-Datei. */
    public static Result write(RunDirectory run, Path zip) throws ExportException, IOException {
        // An absolute, normalized path has a parent folder, which writeZip relies on when it
        // creates the folder.
        Path target = zip.toAbsolutePath().normalize();
        // NOFOLLOW_LINKS also treats a dangling symbolic link as an existing target.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new ExportException(Texts.get("export.ziel.vorhanden", zip));
        }
        // All parts are collected and checked before any file is created, so a failed check leaves
        // nothing behind.
        Contents contents = collect(run);
        writeZip(target, zip, contents);
        // This runs only after the move, because the temporary file carried owner-only
        // permissions.
        readableLikeAnyFile(target);
        return new Result(contents.neutralized());
    }

    // ----- Zusammentragen der Teile -----------------------------------------

    private static Contents collect(RunDirectory run) throws ExportException, IOException {
        // Both the run spec and the report must be regular files. Otherwise the folder does not
        // count as a run.
        if (!Files.isRegularFile(run.runSpec()) || !Files.isRegularFile(run.report())) {
            throw new ExportException(Texts.get("export.kein.lauf", run.id()));
        }
        RunSpec spec;
        RunReport report;
        try {
            spec = RunFiles.readRunSpec(run.runSpec());
            report = RunFiles.readReport(run.report());
        } catch (IOException e) {
            throw new ExportException(Texts.get("export.lauf.unlesbar", run.id(), ErrorChain.of(e)));
        }
        KeyFigures figures = keyFigures(run);

        // The target from the run spec takes precedence over the one in the report. Having neither
        // is an error.
        TargetSpec original = spec.target() != null ? spec.target() : report.target();
        if (original == null) {
            throw new ExportException(Texts.get("export.ohne.ziel", run.id()));
        }
        HostNeutralizer.Neutralized neutral = HostNeutralizer.neutralize(original);

        List<InputFiles.Source> sources =
                InputFiles.sources(spec.sourcesOrEmpty(), run.dir(), ENTRIES);

        FieldsFile fieldsFile = fieldsFile(run, spec, figures, sources);

        // A report without a file list contributes no lines. The table's checksum is added only if
        // the run spec names a table.
        List<String> checksums = InputFiles.checksumLines(report.files() == null ? List.of() : report.files(),
                sources, fieldsFile == null ? Map.of() : Map.of(fieldsFile.exportName(), fieldsFile.sha256()));

        // Nur wenn eine Aufrufreihenfolge verwendet wurde — inklusive dem Nachweis,
        // dass die Datei noch dieselbe Reihenfolge enthält, die gemessen wurde.
        Path orderList = orderList(run, spec, figures);

        RunSpec exported = exportedRunSpec(spec, sources, fieldsFile);

        String readme = readme(sources, neutral, orderList != null, fieldsFile);

        return new Contents(exported, conditionsComment(figures.conditions()),
                neutral.target(), run.keyFigures(), checksums, readme,
                neutral.changes(), orderList);
    }

    /** Die Kennzahlen des Laufs, falls nötig jetzt erzeugt. */
    private static KeyFigures keyFigures(RunDirectory run) throws ExportException {
        // The message of an IllegalStateException is passed on unchanged. Only I/O failures get
        // the run-specific text.
        try {
            return KeyFiguresStore.ensure(run);
        } catch (IllegalStateException e) {
            throw new ExportException(e.getMessage());
        } catch (IOException e) {
            throw new ExportException(Texts.get("export.kennzahlen", run.id(), ErrorChain.of(e)));
        }
    }

    /**
     * Die Aufrufreihenfolge des Laufs, sofern er eine verwendet hat.
     *
     * <p>Geführt wird sie in der Paketdatei {@code reihenfolge.txt}, deren Name
     * in der {@code lauf.yaml} desselben Pakets steht.</p>
     *
     * @return die Datei, oder {@code null}, wenn keine Reihenfolge verwendet
     *         wurde
     * @throws ExportException wenn sie fehlt oder nicht mehr die gemessene ist
     */
    private static Path orderList(RunDirectory run, RunSpec spec, KeyFigures figures)
            throws ExportException, IOException {
        if (spec.orderFile() == null) {
            return null;
        }
        if (!Files.isRegularFile(run.orderList())) {
            throw new ExportException(
                    Texts.get("export.reihenfolge.fehlt", run.id(), ORDER_LIST));
        }
        // Sie darf sich nicht von der gemessenen unterscheiden; ist keine
        // Prüfsumme vermerkt, wird nicht verglichen.
        String measured = measuredOrderSha256(figures);
        // The case of the hex digits is ignored. With no recorded checksum, any content is
        // accepted.
        if (measured != null && !measured.equalsIgnoreCase(Sha256.of(run.orderList()))) {
            throw new ExportException(
                    Texts.get("export.reihenfolge.geaendert", ORDER_LIST));
        }
        return run.orderList();
    }

    /** Prüfsumme der gemessenen Reihenfolge aus den Kennzahlen, falls vermerkt. */
    private static String measuredOrderSha256(KeyFigures figures) {
        KeyFigures.MeasurementConditions measurement = figures.measurement();
        // Either a missing measurement block or a missing order record yields null, and then no
        // comparison takes place.
        return measurement != null && measurement.order() != null
                ? measurement.order().sha256() : null;
    }

    /**
     * Die Tabelle der Feldindizes je Datei, falls die Angaben eine nennen: ihr
     * Name im Paket, eindeutig gegenüber den Paketdateien und Quellen, und ihre
     * Prüfsumme.
     *
     * <p>Die Prüfsumme stammt aus den Kennzahlen, wenn dort vermerkt, sonst aus
     * der Datei im Laufordner; fehlt auch diese, ist das ein Fehler.</p>
     *
     * @return die Angaben, oder {@code null}, wenn keine Tabelle genannt ist
     */
    private static FieldsFile fieldsFile(RunDirectory run, RunSpec spec,
                                         KeyFigures figures,
                                         List<InputFiles.Source> sources)
            throws ExportException, IOException {
        FieldsPerFileSpec block = spec.fieldsPerFile();
        // A blank file name counts as no table at all.
        if (block == null || block.file() == null || block.file().isBlank()) {
            return null;
        }
        String name = bareName(block.file());
        Set<String> taken = new HashSet<>(ENTRIES);
        sources.forEach(source -> taken.add(source.exportName()));
        String unique = name;
        // The loop stops at the first candidate that is neither a package entry nor a source's
        // package name. This keeps the table from clashing with another zip entry. Numbering
        // starts at 2.
        for (int n = 2; taken.contains(unique); n++) {
            unique = InputFiles.numbered(name, n, true);
        }

        KeyFigures.MeasurementConditions measurement = figures.measurement();
        // A checksum recorded in the key figures takes precedence. In that case the file in the
        // run folder is neither read nor required.
        if (measurement != null && measurement.fieldsPerFile() != null) {
            return new FieldsFile(unique, measurement.fieldsPerFile().sha256());
        }
        Path file = run.dir().resolve(block.file());
        if (!Files.isRegularFile(file)) {
            // The message names the bare name, while the lookup uses the path exactly as written
            // in the run spec.
            throw new ExportException(Texts.get("export.felder.fehlt", run.id(), name));
        }
        // Keine gemessene Prüfsumme vermerkt: die Datei im Laufordner selbst prüfen.
        return new FieldsFile(unique, Sha256.of(file));
    }

    /** Der Dateiname ohne Ordner. */
    private static String bareName(String path) {
        try {
            // getFileName returns null for a root path, and then the stripped string is used as it
            // stands. For example, "tabellen/felder.csv" becomes "felder.csv".
            Path name = Path.of(path.strip()).getFileName();
            return name == null ? path.strip() : name.toString();
        } catch (InvalidPathException e) {
            return path.strip();
        }
    }

    /** Die Angaben zum Lauf in der Form des Pakets. */
    private static RunSpec exportedRunSpec(RunSpec spec, List<InputFiles.Source> sources,
                                           FieldsFile fieldsFile) {
        // In the package, each source keeps only its package name and its subfolder setting.
        List<SourceSpec> relative = sources.stream()
                .map(source -> new SourceSpec(source.exportName(), source.spec().subfolders()))
                .toList();
        // Das Ziel steht in einer eigenen Paketdatei, die Quellen unter ihren
        // Namen im Paket. Die Aufrufreihenfolge und die Tabelle der Feldindizes
        // verweisen auf ihre Namen im Paket.
        return new RunSpec(
                spec.format(),
                spec.label(),
                null,
                TARGET,
                relative,
                spec.workers(),
                spec.iterations(),
                spec.duration(),
                spec.targetRate(),
                spec.pause(),
                spec.filesPerJob(),
                spec.storeResults(),
                null)
                .withOrder(spec.order(), spec.seed(), spec.planLength(),
                        spec.orderFile() == null ? null : ORDER_LIST)
                .withFieldsPerFile(fieldsFile == null ? null
                        : spec.fieldsPerFile().withFile(fieldsFile.exportName()));
    }

    /** Die Tabelle der Feldindizes je Datei: Name im Paket und Prüfsumme. */
    private record FieldsFile(String exportName, String sha256) {
    }

    /** Die Bedingungen der Messung als Kommentarblock für die {@code lauf.yaml}. */
    private static String conditionsComment(Map<String, String> conditions) {
        // Without conditions, lauf.yaml starts directly with the YAML and has no header line.
        if (conditions == null || conditions.isEmpty()) {
            return "";
        }
        StringBuilder comment = new StringBuilder()
                .append("# ").append(Texts.get("lauf.bedingungen.original")).append('\n');
        // The TreeMap sorts the keys, so the comment comes out the same for the same conditions,
        // one line "#   key: value" each.
        new TreeMap<>(conditions)
                .forEach((key, value) ->
                        comment.append("#   ").append(key).append(": ").append(value).append('\n'));
        return comment.toString();
    }

    /** Das LIESMICH, die Platzhalter der Vorlage an die tatsächliche Lage angepasst. */
    private static String readme(List<InputFiles.Source> sources,
                                 HostNeutralizer.Neutralized neutral,
                                 boolean withOrderList,
                                 FieldsFile fieldsFile) throws IOException {
        String template;
        try (InputStream in = MeasurementPackage.class.getResourceAsStream(README_TEMPLATE)) {
            // A missing template resource is reported as an IOException that carries the resource
            // path.
            if (in == null) {
                throw new IOException(README_TEMPLATE);
            }
            template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        StringBuilder sourceLines = new StringBuilder();
        for (InputFiles.Source source : sources) {
            // A file source and a folder source get different texts, and folder sources are
            // further split by their subfolder setting.
            String key = source.file()
                    ? "liesmich.quelle.datei"
                    : source.spec().subfoldersOrDefault() ? "liesmich.quelle.unterordner" : "liesmich.quelle.ordner";
            sourceLines.append(STEP_INDENT).append(Texts.get(key, source.exportName())).append('\n');
        }

        StringBuilder variables = new StringBuilder();
        for (String name : envNames(neutral.target())) {
            variables.append(STEP_INDENT).append(Texts.get("liesmich.variable", name)).append('\n');
        }
        // An empty list still gets one line, so the section in the LIESMICH never stays empty.
        if (variables.isEmpty()) {
            variables.append(STEP_INDENT).append(Texts.get("liesmich.keine.variablen")).append('\n');
        }

        StringBuilder changes = new StringBuilder();
        for (String change : neutral.changes()) {
            changes.append(Texts.get("liesmich.geaendert", change)).append('\n');
        }
        if (changes.isEmpty()) {
            changes.append(Texts.get("liesmich.nichts.geaendert")).append('\n');
        }

        String fields = fieldsFile == null ? "" : STEP_INDENT
                + Texts.get("liesmich.felder", fieldsFile.exportName()) + '\n';
        String fieldsElsewhere = fieldsFile == null ? ""
                : Texts.get("liesmich.felder.nachmessen", fieldsFile.exportName()) + '\n';
        // Each placeholder is replaced together with its line break, so an empty replacement
        // removes the whole line from the template instead of leaving a blank one.
        return template
                .replace("{{reihenfolge}}\n",
                        withOrderList ? Texts.get("liesmich.reihenfolge") + '\n' : "")
                .replace("{{quellen}}\n", sourceLines.toString())
                .replace("{{felder_je_datei}}\n", fields)
                .replace("{{felder_je_datei_nachmessen}}\n", fieldsElsewhere)
                .replace("{{umgebungsvariablen}}\n", variables.toString())
                .replace("{{geaendert}}\n", changes.toString());
    }

    /** Die Namen aller Umgebungsvariablen, die das Ziel erwartet (geordnet). */
    private static Set<String> envNames(TargetSpec target) {
        Set<String> names = new TreeSet<>();
        // The variable names are found by serializing the neutralized target to YAML and scanning
        // the text. For example, ${env:DB_HOST} yields DB_HOST. The TreeSet removes duplicates and
        // sorts the names, and ${env:} without a name is not matched.
        Matcher m = ENV.matcher(Mappers.yaml().writeValueAsString(target));
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    // ----- Zip-Datei --------------------------------------------------------

    private static void writeZip(Path target, Path given, Contents contents)
            throws ExportException, IOException {
        Path dir = target.getParent();
        Files.createDirectories(dir);
        // The temporary file sits in the target's own folder, so the final move stays on one file
        // system. On POSIX systems Files.createTempFile creates it readable by the owner only,
        // which is why write widens the permissions afterwards.
        Path temp = Files.createTempFile(dir, target.getFileName().toString() + ".", ".tmp");
        try {
            try (ZipOutputStream out = new ZipOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temp)), StandardCharsets.UTF_8)) {
                entry(out, RUN_SPEC, contents.conditionsComment()
                        + Mappers.yaml().writeValueAsString(contents.runSpec()));
                entry(out, TARGET, Mappers.yaml().writeValueAsString(contents.target()));
                // The key figures file is copied byte for byte from the run folder rather than
                // being serialized again.
                out.putNextEntry(new ZipEntry(KEY_FIGURES));
                Files.copy(contents.keyFigures(), out);
                out.closeEntry();
                out.putNextEntry(new ZipEntry(CHECKSUMS));
                for (String line : contents.checksums()) {
                    out.write((line + '\n').getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
                entry(out, README, contents.readme());
                // The order entry exists only if the run spec names an order file. This matches
                // the ORDER_LIST reference written into lauf.yaml.
                if (contents.orderList() != null) {
                    out.putNextEntry(new ZipEntry(ORDER_LIST));
                    Files.copy(contents.orderList(), out);
                    out.closeEntry();
                }
            }
            // Without options, the move fails with FileAlreadyExistsException if the target
            // appeared after the check in write, so an existing file is never overwritten.
            Files.move(temp, target);
        } catch (FileAlreadyExistsException e) {
            // Das Ziel ist erst nach der Prüfung in write entstanden.
            deleteQuietly(temp, e);
            throw new ExportException(Texts.get("export.ziel.vorhanden", given));
        } catch (IOException | RuntimeException | Error e) {
            deleteQuietly(temp, e);
            throw e;
        }
    }

    /** Setzt die üblichen Leserechte; wo POSIX-Rechte fehlen, bleibt alles, wie es ist. */
    private static void readableLikeAnyFile(Path zip) {
        try {
            // rw-r--r-- is mode 0644. On file systems without POSIX permissions the zip keeps
            // whatever the platform gave it.
            Files.setPosixFilePermissions(zip, PosixFilePermissions.fromString("rw-r--r--"));
        } catch (UnsupportedOperationException | IOException e) {
        }
    }

    private static void entry(ZipOutputStream out, String name, String content) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /**
     * A failed delete is attached to the original cause as a suppressed exception, so it does not
     * hide the cause.
     */
    private static void deleteQuietly(Path temp, Throwable cause) {
        try {
            Files.deleteIfExists(temp);
        } catch (IOException suppressed) {
            cause.addSuppressed(suppressed);
        }
    }
}
