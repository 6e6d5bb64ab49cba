/*
 * Validates a target spec's version source and its per-type variable declarations, adding each
 * problem to the shared Report instead of throwing, so one pass collects every finding. check runs
 * the source check first, then the per-type check. The source check counts the set sources,
 * matches the named step against the spec's steps and hands JSON or XML paths to PathSyntax.
 */
package de.cybelio.pruefstand.target.validation;

import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.format.VersionSourceSpec;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks the {@code versionsquelle} block (exactly one
 * source; {@code teil} only qualifies a JSON or XML source, never
 * replaces one; {@code schritt} names an existing step) and the
 * {@code variablen_je_typ} declarations (valid extension,
 * valid variable names).
 */
final class VersionSourceValidator {

    private static final String FIELD = "versionsquelle";
    private static final String BY_TYPE = "variablen_je_typ";
    /**
     * Lowercase letters and digits only, one to ten characters: "json" passes, "JSON" or an empty
     * key fails.
     */
    private static final Pattern EXTENSION = Pattern.compile("[a-z0-9]{1,10}");

    private VersionSourceValidator() {
    }

    static void check(TargetSpec spec, Report report) {
        checkSource(spec.versionSource(), spec.stepsOrEmpty(), report);
        checkByType(spec.variablesByTypeOrEmpty(), report);
    }

    private static void checkSource(
            VersionSourceSpec source, List<StepSpec> steps, Report report) {
        if (source == null) {
            return; // optional
        }
        // Zero sources and several sources, e.g. header plus json giving 2, both produce the same
        // single finding.
        int sources = (source.header() != null ? 1 : 0)
                + (source.json() != null ? 1 : 0)
                + (source.xml() != null ? 1 : 0);
        if (sources != 1) {
            report.add(FIELD, "versionsquelle.quelle");
        }
        // Also fires when teil stands beside a header alone or beside no source at all.
        if (source.part() != null && source.json() == null && source.xml() == null) {
            report.add("versionsquelle.teil", "versionsquelle.teil");
        }
        // The stripped name is looked up, but the finding reports the step as written.
        if (source.step() != null && !stepExists(source.step().strip(), steps)) {
            report.add("versionsquelle.schritt", "versionsquelle.schritt", source.step());
        }
        if (source.json() != null) {
            PathSyntax.checkJson(source.json()).ifPresent(reason ->
                    report.add("versionsquelle.json", "pfad.ungueltig", source.json(), reason));
        }
        if (source.xml() != null) {
            PathSyntax.checkXml(source.xml()).ifPresent(reason ->
                    report.add("versionsquelle.xml", "pfad.ungueltig", source.xml(), reason));
        }
    }

    private static boolean stepExists(String name, List<StepSpec> steps) {
        for (int i = 0; i < steps.size(); i++) {
            // Unnamed steps are addressed by position: schritt1, schritt2, ...
            String stepName = steps.get(i).name() != null && !steps.get(i).name().isBlank()
                    ? steps.get(i).name() : "schritt" + (i + 1);
            // Comparison is exact and case-sensitive, so "Schritt1" never matches an unnamed first
            // step.
            if (stepName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static void checkByType(
            Map<String, Map<String, String>> byType, Report report) {
        byType.forEach((type, variables) -> {
            // A null type is checked as the empty string, which the pattern rejects.
            String key = type == null ? "" : type;
            if (!EXTENSION.matcher(key).matches()) {
                report.add(BY_TYPE + "." + key, "typ.endung.ungueltig", key);
                // An invalid extension ends this type's check, so its variable names are not
                // examined.
                return;
            }
            if (variables == null) {
                return;
            }
            variables.keySet().forEach(name -> {
                String n = name == null ? "" : name;
                if (!VariableNames.isValid(n)) {
                    report.add(BY_TYPE + "." + key + "." + n, "typ.name.ungueltig", n);
                }
            });
        });
    }
}
