package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.run.plan.FileOrder;
import de.cybelio.pruefstand.run.plan.FileSequence;
import de.cybelio.pruefstand.run.plan.JobPlan;
import de.cybelio.pruefstand.run.selection.FileDetailsSummary;
import de.cybelio.pruefstand.run.selection.FileSelection;
import de.cybelio.pruefstand.target.exec.CompiledTarget;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.format.SourceSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Ein geprüfter und vollständig vorbereiteter Lauf: das Ziel, die übersetzte Gegenstelle, die
 * Parameter, die Quellen, die Dateiauswahl, die festgehaltenen Umgebungsbedingungen, die
 * Abruf-Reihenfolge und optional die Datei-Details.
 */
public record PreparedRun(TargetSpec target, CompiledTarget compiled, RunParameters parameters,
        List<SourceSpec> sources, FileSelection selection, Map<String, String> conditions,
        FileSequence sequence, FileDetailsSummary fileDetails) {

    /** Fassung des {@link RunSpec}-Formats. */
    private static final int FORMAT = 1;

    public PreparedRun {
        // The copy keeps later changes to the caller's list away from the run. List.copyOf rejects
        // a null list and null elements.
        sources = List.copyOf(sources);
        // Null becomes an empty map. The LinkedHashMap copy keeps the caller's insertion order.
        conditions = conditions == null ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(conditions));
        // OrderPreparation.sequence may return null, so callers must check its result before
        // building a run.
        Objects.requireNonNull(sequence, "sequence");
    }

    /** Ohne Datei-Details. */
    public PreparedRun(TargetSpec target, CompiledTarget compiled, RunParameters parameters,
            List<SourceSpec> sources, FileSelection selection, Map<String, String> conditions,
            FileSequence sequence) {
        this(target, compiled, parameters, sources, selection, conditions, sequence, null);
    }

    /** Die Protokollzeile zu den {@link #fileDetails() Datei-Details} oder {@code null}. */
    public String fileDetailsLine() {
        return StartLine.fileDetails(fileDetails);
    }

    /** Der Auftragsplan des Laufs. */
    public JobPlan plan() {
        // A new plan is built on every call.
        return new JobPlan(selection.files(), sequence, parameters.filesPerJob(), parameters.passes());
    }

    /**
     * Die Auftragsbeschreibung, die im Lauf-Ordner abgelegt wird. Bei der gemischten Reihenfolge
     * wird eine Planlänge über 1.000.000 nicht festgehalten.
     */
    public RunSpec toRunSpec() {
        RunParameters p = parameters;
        RunSpec spec = new RunSpec(FORMAT, p.label(), target, null, sources, p.workers(),
                (int) p.passes(), (int) p.duration().toSeconds(), (int) p.targetRatePerHour(),
                (int) p.pause().toMillis(), p.filesPerJob(), p.storeResults(),
                conditions.isEmpty() ? null : conditions);
        FileOrder order = p.order();
        RunSpec ordered = switch (order.kind()) {
            case NAME -> spec.withOrder(order.kind().code(), null, null, null);
            case MIXED -> spec.withOrder(order.kind().code(), order.seedOrDefault(),
                    sequence.length() > FileOrder.MAX_PLAN ? null : Integer.valueOf(sequence.length()), null);
            // Only the file name is stored for the list order. The entries are in the file that
            // OrderPreparation.writeList writes.
            case LIST -> spec.withOrder(order.kind().code(), null, null, OrderPreparation.LIST_FILE);
        };
        return ordered.withFieldsPerFile(fileDetails == null ? null : fileDetails.spec());
    }

}
