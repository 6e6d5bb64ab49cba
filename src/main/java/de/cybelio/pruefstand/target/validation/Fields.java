/*
 * Collects every non-empty text value of a target as a pair of a logical path, such as auth.token
 * or schritte[0].header.Accept, and its raw text. all walks the target-level fields, the variable
 * maps, the auth block and then each step through step, so list order follows that sequence. step
 * is also called on its own with the same index-based prefix. Callers parse these texts as
 * templates and use the path as the finding field.
 */
package de.cybelio.pruefstand.target.validation;

import de.cybelio.pruefstand.workspace.format.AuthSpec;
import de.cybelio.pruefstand.workspace.format.PartSpec;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Die nicht leeren Textfelder eines Ziels als Pfad+Text. */
final class Fields {

    /**
     * path uses the same naming as finding fields, so a finding raised for a template problem
     * points at the field the text came from.
     */
    record Field(String path, String text) {}

    private Fields() {}

    /** Alle mitgelieferten Felder des Ziels mit ihrem logischen Pfad. */
    static List<Field> all(TargetSpec spec) {
        List<Field> out = new ArrayList<>();
        add(out, "basis", spec.base());
        add(out, "proxy", spec.proxy());
        spec.variablesOrEmpty().forEach((k, v) -> add(out, "variablen." + k, v));
        // A type entry whose map is null is skipped rather than iterated.
        spec.variablesByTypeOrEmpty().forEach((type, vars) -> {
            if (vars != null) {
                vars.forEach((k, v) -> add(out, "variablen_je_typ." + type + "." + k, v));
            }
        });
        AuthSpec a = spec.auth();
        if (a != null) {
            add(out, "auth.name", a.name());
            add(out, "auth.wert", a.value());
            add(out, "auth.token", a.token());
            add(out, "auth.benutzer", a.user());
            add(out, "auth.passwort", a.password());
            add(out, "auth.token_url", a.tokenUrl());
            add(out, "auth.client_id", a.clientId());
            add(out, "auth.client_secret", a.clientSecret());
            add(out, "auth.scope", a.scope());
            Map<String, String> parameters = (a.parameters() != null)
                    ? a.parameters() : Map.of();
            parameters.forEach((k, v) -> add(out, "auth.parameter." + k, v));
        }
        List<StepSpec> steps = spec.stepsOrEmpty();
        // Step i gets the prefix schritte[i]., matching the prefix StepValidator builds for the
        // same index.
        for (int i = 0; i < steps.size(); i++) {
            out.addAll(step(i, steps.get(i)));
        }
        return out;
    }

    /** Die Textfelder eines einzelnen Schritts. */
    static List<Field> step(int index, StepSpec step) {
        String p = "schritte[" + index + "].";
        List<Field> out = new ArrayList<>();
        add(out, p + "url", step.url());
        step.headersOrEmpty().forEach((k, v) -> add(out, p + "header." + k, v));
        add(out, p + "anfrage", step.body());
        List<PartSpec> parts = step.multipartOrEmpty();
        for (int j = 0; j < parts.size(); j++) {
            add(out, p + "multipart[" + j + "].wert", parts.get(j).value());
            add(out, p + "multipart[" + j + "].dateiname", parts.get(j).fileName());
        }
        return out;
    }

    private static void add(List<Field> out, String path, String text) {
        // Only null and empty strings are dropped; whitespace-only text is kept and still parsed.
        if (text != null && !text.isEmpty()) {
            out.add(new Field(path, text));
        }
    }
}
