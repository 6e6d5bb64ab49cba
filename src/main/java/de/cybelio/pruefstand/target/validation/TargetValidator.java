/*
 * Runs the business checks for a whole target and returns the findings as an immutable list. Each
 * validating method builds a fresh Report and runs checkTarget for target-wide settings and auth.
 * It then runs checkSteps, which walks the steps in order and gives each StepValidator the value
 * names defined so far. validateForExecution adds the checks that depend on the environment and on
 * files per job. referencedEnv and missingEnv only scan templates through Fields.all and raise no
 * findings.
 */
package de.cybelio.pruefstand.target.validation;

import de.cybelio.pruefstand.target.template.Template;
import de.cybelio.pruefstand.target.template.ValueLookup;
import de.cybelio.pruefstand.workspace.format.RetrySpec;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Fachliche Prüfung eines Ziels. */
public final class TargetValidator {

    private TargetValidator() {}

    /** Prüft ein Ziel fachlich, ohne Umgebungsvariablen aufzulösen. */
    public static List<Finding> validate(TargetSpec spec) {
        Report report = new Report();
        checkTarget(spec, report);
        checkSteps(spec, report);
        return report.findings();
    }

    /**
     * Prüft ein Ziel wie {@link #validate(TargetSpec)} und zusätzlich, ob jede
     * mit {@code ${env:NAME}} referenzierte Umgebungsvariable gesetzt ist.
     *
     * @param filesPerJob Dateien je Auftrag; bei einem Wert ungleich 1 muss das
     *     Ziel mehrere Dateien je Auftrag senden können.
     */
    public static List<Finding> validateForExecution(
            TargetSpec spec, ValueLookup env, int filesPerJob) {
        Report report = new Report();
        checkTarget(spec, report);
        checkSteps(spec, report);
        // Each field is reported separately, so one unset variable used in two fields gives two
        // findings with different paths.
        for (Fields.Field f : Fields.all(spec)) {
            for (String name : Template.parse(f.text()).referencedEnv()) {
                if (env.env(name).isEmpty()) {
                    report.add(f.path(), "env.fehlt", name);
                }
            }
        }
        // Any count other than 1, including 0 or a negative value, requires batch support.
        if (filesPerJob != 1 && !supportsBatch(spec)) {
            report.add("dateien_je_auftrag", "dateien.sammel");
        }
        return report.findings();
    }

    /**
     * Referenzierte Umgebungsvariablen, die in {@code env} nicht gesetzt sind,
     * in der Reihenfolge ihres ersten Auftretens.
     */
    public static List<String> missingEnv(TargetSpec spec, ValueLookup env) {
        // Keeps the order of referencedEnv and drops names whose lookup comes back empty.
        return referencedEnv(spec).stream()
                .filter((name) -> env.env(name).isEmpty())
                .toList();
    }

    /**
     * Alle von Feldern des Ziels referenzierten Umgebungsvariablen in der
     * Reihenfolge ihres ersten Auftretens, ohne Werte aufzulösen.
     */
    public static List<String> referencedEnv(TargetSpec spec) {
        // LinkedHashSet keeps first-occurrence order across the Fields.all sequence and removes
        // names used in several fields.
        Set<String> names = new LinkedHashSet<>();
        for (Fields.Field f : Fields.all(spec)) {
            names.addAll(Template.parse(f.text()).referencedEnv());
        }
        return List.copyOf(names);
    }

    private static void checkTarget(TargetSpec spec, Report report) {
        String base = spec.base();
        // A missing base is allowed here; relative step URLs report the missing base instead.
        if (base != null && !base.isBlank() && !Urls.isAbsoluteHttp(base)) {
            report.add("basis", "basis.ungueltig", base);
        }
        report.range("timeout",
                spec.timeout(), 10, 7200, "10", "7200");
        // Range checks use the retry settings from retryOrDefault; a null number in them yields no
        // finding.
        RetrySpec retry = spec.retryOrDefault();
        report.range("wiederholung.hoechstzahl",
                retry.maxCount(), 1, 20, "1", "20");
        report.range("wiederholung.wartezeit",
                retry.waitSeconds(), 0, 600, "0", "600");
        report.range("wiederholung.obergrenze",
                retry.ceiling(), 1, 3600, "1", "3600");
        checkCaFile(spec.caFile(), report);
        checkProxy(spec.proxy(), report);
        AuthValidator.check(spec.auth(), report);
        VersionSourceValidator.check(spec, report);
    }

    /** Prüft, ob die CA-Datei eine vorhandene Datei benennt. */
    private static void checkCaFile(String caFile, Report report) {
        if (caFile == null || caFile.isBlank()) {
            return;
        }
        try {
            // A relative path resolves against the working directory; a directory or a missing
            // file both fail, and a string that cannot form a path gets the same finding.
            if (!Files.isRegularFile(Path.of(caFile))) {
                report.add("ca_datei", "ca.fehlt", caFile);
            }
        } catch (InvalidPathException e) {
            report.add("ca_datei", "ca.fehlt", caFile);
        }
    }

    /** Prüft einen Proxy-Eintrag: Sonderwert oder HTTP-URL mit Host. */
    private static void checkProxy(String proxy, Report report) {
        if (proxy == null || proxy.isBlank()) {
            return;
        }
        // The special values match case-sensitively and unstripped, so " direkt" falls through to
        // the URL check.
        if (proxy.equals("direkt") || proxy.equals("system")) {
            return;
        }
        boolean valid;
        try {
            URI uri = new URI(Urls.dummy(proxy.strip()));
            // Only the plain http scheme with a host is accepted, so an https proxy is reported.
            valid = "http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (URISyntaxException e) {
            valid = false;
        }
        if (!valid) {
            report.add("proxy", "proxy.ungueltig", proxy);
        }
    }

    private static void checkSteps(TargetSpec spec, Report report) {
        List<StepSpec> steps = spec.stepsOrEmpty();
        // With no steps, only schritte.leer is reported and no step check runs.
        if (steps.isEmpty()) {
            report.add("schritte", "schritte.leer");
            return;
        }
        Set<String> names = new HashSet<>();
        Set<String> values = new HashSet<>();
        boolean resultSeen = false;
        for (int i = 0; i < steps.size(); i++) {
            StepSpec step = steps.get(i);
            // Unnamed steps get a 1-based default, so an explicit name schritt2 on any step
            // collides with an unnamed second step.
            String name = step.name() != null ? step.name() : "schritt" + (i + 1);
            if (!names.add(name)) {
                report.add("schritte[" + i + "].name", "schritt.name.doppelt", name);
            }
            // values is passed before the current step's value names are added, which keeps
            // references limited to earlier steps.
            new StepValidator(report, spec, i, step).check(i, values);
            if (step.result() != null) {
                // The first step with a result is accepted and every later one is flagged.
                if (resultSeen) {
                    report.add("schritte[" + i + "].ergebnis", "ergebnis.mehrfach");
                }
                resultSeen = true;
            }
            // Values without a name are skipped, so they cannot be referenced by later steps.
            step.valuesOrEmpty().stream().map(v -> v.name()).filter(n -> n != null).forEach(values::add);
        }
    }

    /**
     * Ob das Ziel mehrere Dateien je Auftrag senden kann: eine Anfrage mit
     * Dateiblock oder ein dateiweiser multipart-Teil ohne Felder je Datei.
     */
    public static boolean supportsBatch(TargetSpec spec) {
        // Returns at the first step that uses a file block in its body or has a per-file multipart
        // part that is not fields-per-file.
        for (StepSpec step : spec.stepsOrEmpty()) {
            if (step.body() != null
                    && Template.parse(step.body()).usesFileBlock()) {
                return true;
            }
            if (step.multipartOrEmpty().stream()
                    .anyMatch(p -> p.perFileOrDefault() && !p.fieldsPerFileOrDefault())) {
                return true;
            }
        }
        return false;
    }
}
