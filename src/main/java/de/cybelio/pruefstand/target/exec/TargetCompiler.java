package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.target.validation.TargetValidator;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Übersetzt ein Ziel in ein ausführbereites {@link CompiledTarget}.
 */
public final class TargetCompiler {

    private TargetCompiler() {
    }

    /**
     * Übersetzt das Ziel.
     *
     * @param spec         Zielbeschreibung
     * @param secrets      aufgelöste Geheimnisse
     * @param filesPerJob  eingestellte Obergrenze der Dateien je Auftrag
     * @return übersetztes Ziel
     * @throws InvalidTargetException wenn die Prüfung Befunde liefert
     */
    public static CompiledTarget compile(TargetSpec spec, SecretResolver secrets, int filesPerJob)
            throws InvalidTargetException {
        // Validation runs first. No step is compiled if there is any finding, and all findings are
        // reported in one exception.
        List<Finding> findings = TargetValidator.validateForExecution(spec, secrets, filesPerJob);
        if (!findings.isEmpty()) {
            throw new InvalidTargetException(findings);
        }

        List<StepSpec> specs = spec.stepsOrEmpty();
        List<CompiledStep> steps = new ArrayList<>(specs.size());
        // The list position becomes the step index, which also numbers unnamed steps.
        for (int i = 0; i < specs.size(); i++) {
            steps.add(CompiledStep.of(i, specs.get(i)));
        }
        // Batch support is decided from the spec once, at compile time.
        return new CompiledTarget(spec, secrets, steps, TargetValidator.supportsBatch(spec));
    }
}
