/*
 * Holds a validated target together with its compiled steps, its parsed base address and its
 * variable templates, and precomputes which step supplies the result and which the version.
 * Sessions opened from it read the steps, indexes and secrets through the package-private
 * accessors. Job variables are rendered per job in variables(job, clock), from the job, the
 * secrets and the clock only.
 */
package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.job.Job;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.target.template.RenderContext;
import de.cybelio.pruefstand.target.template.Template;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.format.VersionSourceSpec;
import de.cybelio.pruefstand.workspace.text.Redactor;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ein übersetztes, ausführbereites Prüfziel.
 *
 * <p>Der Aufbau parst Basisadresse und Variablen als Vorlagen und ermittelt die wirksame
 * Ergebnis- und Versionsquelle.
 */
public final class CompiledTarget {

    private final TargetSpec spec;
    private final SecretResolver secrets;
    private final List<CompiledStep> steps;
    private final boolean batch;
    private final Template base;
    private final Map<String, Template> variables;
    private final Map<String, Map<String, Template>> variablesByType;
    private final int resultIndex;
    private final int versionIndex;

    CompiledTarget(TargetSpec spec, SecretResolver secrets, List<CompiledStep> steps, boolean batch) {
        this.spec = spec;
        this.secrets = secrets;
        // Steps are copied as given; the positional index each step carries is expected to match
        // its place in this list, because resultIndex returns positions in one path and step
        // indexes in the other.
        this.steps = List.copyOf(steps);
        this.batch = batch;
        // A null or blank base leaves the field null, and base(ctx) then returns null so relative
        // step URLs get no base.
        this.base = spec.base() == null || spec.base().isBlank()
                ? null : Template.parse(spec.base().strip());
        this.variables = parse(spec.variablesOrEmpty());
        Map<String, Map<String, Template>> byType = new LinkedHashMap<>();
        // Type keys are stripped and lower-cased, so " JSON " and "json" land on the same key and
        // the later entry replaces the earlier one.
        spec.variablesByTypeOrEmpty().forEach((type, vars) ->
                byType.put(type.strip().toLowerCase(Locale.ROOT),
                        parse(vars == null ? Map.of() : vars)));
        this.variablesByType = Collections.unmodifiableMap(byType);
        // The result index must be computed first because the version index falls back to it.
        this.resultIndex = resultIndex(this.steps);
        this.versionIndex = versionIndex(spec.versionSource(), this.steps, resultIndex);
    }

    public TargetSpec spec() {
        return spec;
    }

    /** Ob das Ziel gebündelte Aufträge unterstützt. */
    public boolean supportsBatch() {
        return batch;
    }

    /** Redaktor mit den aufgelösten Geheimnissen. */
    public Redactor redactor() {
        return secrets.redactor();
    }

    /**
     * Öffnet eine Sitzung für dieses Ziel.
     *
     * @param tempDir  Arbeitsverzeichnis für Antwortdateien der Sitzung
     * @param workers  Anzahl paralleler Versuche
     * @return Sitzung
     */
    public TargetSession openSession(Path tempDir, int workers) {
        return new TargetSession(this, tempDir, workers);
    }

    List<CompiledStep> steps() {
        return steps;
    }

    int resultIndex() {
        return resultIndex;
    }

    int versionIndex() {
        return versionIndex;
    }

    SecretResolver secrets() {
        return secrets;
    }

    /** Rendert die allgemeinen und typspezifischen Auftragsvariablen für einen Auftrag. */
    JobVariables variables(Job job, Clock clock) {
        // Without any variables, no render context is built and the shared empty instance is
        // returned.
        if (variables.isEmpty() && variablesByType.isEmpty()) {
            return JobVariables.NONE;
        }
        // The step-value maps are empty here, so variable templates can draw only on the job, the
        // secrets and the clock.
        RenderContext ctx = new RenderContext(job, Map.of(), Map.of(), secrets, clock);
        Map<String, Map<String, String>> byType = new LinkedHashMap<>();
        variablesByType.forEach((type, templates) -> byType.put(type, render(templates, ctx)));
        return new JobVariables(render(variables, ctx), byType);
    }

    private static Map<String, Template> parse(Map<String, String> values) {
        Map<String, Template> out = new LinkedHashMap<>();
        values.forEach((name, value) -> out.put(name, Template.parse(value == null ? "" : value)));
        return Collections.unmodifiableMap(out);
    }

    private static Map<String, String> render(Map<String, Template> templates, RenderContext ctx) {
        Map<String, String> out = new LinkedHashMap<>();
        templates.forEach((name, template) -> out.put(name, template.renderText(ctx, null)));
        return out;
    }

    String base(RenderContext ctx) {
        return base == null ? null : base.renderText(ctx, null);
    }

    private static int versionIndex(VersionSourceSpec source, List<CompiledStep> steps,
                                    int resultIndex) {
        // Without a version source, -1 marks that no step supplies the version.
        if (source == null) {
            return -1;
        }
        // A blank step name, or, further down, a name that matches no step, falls back to the
        // result step.
        if (source.step() == null || source.step().isBlank()) {
            return resultIndex;
        }
        String name = source.step().strip();
        return steps.stream().filter(s -> s.name().equals(name))
                .mapToInt(CompiledStep::index).findFirst().orElse(resultIndex);
    }

    /**
     * The first step with an explicit result spec wins; otherwise the last step not marked always
     * is chosen, so for steps [a, b, c(always)] the result is 1. If every step is marked always,
     * the last index is used, and an empty list gives -1.
     */
    private static int resultIndex(List<CompiledStep> steps) {
        for (CompiledStep step : steps) {
            if (step.spec().result() != null) {
                return step.index();
            }
        }
        for (int i = steps.size() - 1; i >= 0; i--) {
            if (!steps.get(i).always()) {
                return i;
            }
        }
        return steps.size() - 1;
    }
}
