package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.run.plan.FileOrder;
import de.cybelio.pruefstand.run.plan.FileSequence;
import de.cybelio.pruefstand.run.plan.OrderList;
import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Baut die Abruf-{@link FileSequence Reihenfolge} eines Laufs aus seiner Auswahl und seiner
 * {@link FileOrder Reihenfolge} ({@link #sequence}) und schreibt sie bei der Listen-Reihenfolge in
 * eine Datei ({@link #writeList}). Probleme mit der Reihenfolge-Datei landen als {@link Finding}s in
 * der Fehlerliste.
 */
final class OrderPreparation {

    /**
     * PreparedRun.toRunSpec records this name for the list order, so the spec names the file that
     * writeList produces.
     */
    static final String LIST_FILE = "reihenfolge.txt";

    private static final String FIELD = "reihenfolge_datei";
    /** Die Felder, deren Fehler die Abruf-Reihenfolge unauswertbar machen. */
    private static final Set<String> ORDER_FIELDS = Set.of("reihenfolge", "seed", "planlaenge", FIELD);

    private OrderPreparation() {}

    /**
     * Die Abruf-Reihenfolge zur Auswahl und zur Reihenfolge der Parameter. Liefert {@code null} bei
     * einer leeren Auswahl, bei einem schon gemeldeten Reihenfolge-Problem oder wenn die
     * Reihenfolge-Datei nicht brauchbar ist.
     */
    static FileSequence sequence(RunParameters parameters, List<InputFile> files, Path specDir,
            List<Finding> findings) {
        FileOrder order = parameters.order();
        // Any finding on an order field means the order cannot be evaluated. The result is then
        // null, and no further finding is added here.
        if (files.isEmpty() || order.validate(parameters.filesPerJob()).stream()
                .anyMatch(f -> ORDER_FIELDS.contains(f.field()))) {
            return null;
        }
        return switch (order.kind()) {
            case NAME -> FileSequence.byName(files.size());
            // The plan length is derived from the file count and the number of passes.
            case MIXED -> FileSequence.mixed(files.size(), order.planLengthFor(files.size(), parameters.passes()),
                    order.seedOrDefault());
            // The configured name is stripped, so surrounding whitespace does not become part of
            // the path.
            case LIST -> list(order.file().strip(), files, specDir, findings);
        };
    }

    /** Schreibt die Abruf-Reihenfolge in {@code file}, nur bei der Listen-Reihenfolge. */
    static void writeList(Path file, PreparedRun run) throws IOException {
        if (run.parameters().order().kind() != FileOrder.Kind.LIST) {
            return;
        }
        FileSequence sequence = run.sequence();
        int[] entries = new int[sequence.length()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = sequence.at(i);
        }
        OrderList.write(file, entries, run.selection().files());
    }

    /**
     * Die Abruf-Reihenfolge aus einer Datei relativ zu {@code specDir}; ihre Einträge werden über den
     * relativen Pfad den Dateien der Auswahl zugeordnet. Bei einem Problem {@code null} und ein
     * {@link Finding} in der Fehlerliste.
     */
    private static FileSequence list(String name, List<InputFile> files, Path specDir, List<Finding> findings) {
        Path path;
        try {
            // A relative name resolves against the spec folder, and an absolute name replaces it.
            // normalize removes "." and ".." segments before the existence check.
            path = specDir.resolve(name).toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            findings.add(new Finding(FIELD, Texts.get("reihenfolge.datei.ungueltig", name)));
            return null;
        }
        if (!Files.isRegularFile(path)) {
            findings.add(new Finding(FIELD, Texts.get("reihenfolge.datei.gibt.es.nicht", path)));
            return null;
        }
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < files.size(); i++) {
            // If several files share a relative path, putIfAbsent keeps the first one in the
            // selection.
            index.putIfAbsent(files.get(i).relativePath(), i);
        }
        OrderList.Result result;
        try {
            result = OrderList.read(path, index);
        } catch (IOException | RuntimeException e) {
            findings.add(new Finding(FIELD, Texts.get("reihenfolge.datei.nicht.lesbar", path, ErrorChain.of(e))));
            return null;
        }
        // Only the first matching problem is reported: too long, then entries outside the
        // selection, then empty.
        if (result.tooLong()) {
            findings.add(new Finding(FIELD, Texts.get("reihenfolge.datei.zu.lang", path,
                    Texts.number(FileOrder.MAX_PLAN))));
        } else if (result.missingCount() > 0) {
            findings.add(new Finding(FIELD, Texts.get("reihenfolge.datei.nicht.in.auswahl", path,
                    Texts.number(result.missingCount()), String.join("; ", result.missing()))));
        } else if (result.entries().length == 0) {
            findings.add(new Finding(FIELD, Texts.get("reihenfolge.datei.leer", path)));
        } else {
            // The entries are used as read, and the sequence length equals the number of entries.
            return FileSequence.of(result.entries(), result.entries().length);
        }
        return null;
    }
}
