/*
 * Validates one step of a target against its own rules and against what earlier steps define,
 * adding findings to the shared Report under the prefix schritte[i].. TargetValidator creates one
 * instance per step and calls check once, passing the names of values defined by earlier steps.
 * check runs the URL, method and body, template, timeout, result, attachment, value, error and
 * polling checks in turn. Each helper only adds findings, so one problem does not stop the others.
 * JSON and XPath expressions go through path, which hands the syntax check to PathSyntax.
 */
package de.cybelio.pruefstand.target.validation;

import de.cybelio.pruefstand.target.template.Template;
import de.cybelio.pruefstand.workspace.format.ConditionSpec;
import de.cybelio.pruefstand.workspace.format.ExtractSpec;
import de.cybelio.pruefstand.workspace.format.PartSpec;
import de.cybelio.pruefstand.workspace.format.PollSpec;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.format.ValueSpec;
import de.cybelio.pruefstand.workspace.layout.ResultStore;

import java.util.List;
import java.util.Set;

/** Prüft einen einzelnen Schritt eines Ziels. */
final class StepValidator {
    /**
     * Only these four methods pass; PATCH, for example, yields methode.unbekannt.
     */
    private static final List<String> METHODS = List.of("GET", "POST", "PUT", "DELETE");

    private final Report report;
    private final TargetSpec target;
    /**
     * Prefix such as schritte[2]. placed before every field path this instance reports.
     */
    private final String prefix;
    private final StepSpec step;

    StepValidator(Report report, TargetSpec target, int index, StepSpec step) {
        this.report = report;
        this.target = target;
        this.prefix = "schritte[" + index + "].";
        this.step = step;
    }

    /**
     * earlier holds value names from preceding steps only; index must equal the one given to the
     * constructor, because checkTemplates rebuilds field paths from it and compares them with
     * prefix.
     */
    void check(int index, Set<String> earlier) {
        checkUrl();
        checkMethodAndBody();
        checkTemplates(index, earlier);
        // Bereichsregel: jede vorhandene Zahl in ihrem Bereich
        // A null timeout gives no finding.
        report.range(prefix + "timeout",
                step.timeout(), 10, 7200, "10", "7200");
        // The result needs exactly one form, while its paths are checked separately, so a bad path
        // is reported even when the form count is also wrong.
        checkResultForm(step.result(), prefix + "ergebnis");
        checkExtract(step.result(), prefix + "ergebnis");
        for (int i = 0; i < step.attachmentsOrEmpty().size(); i++) {
            checkExtract(step.attachmentsOrEmpty().get(i), prefix + "beilagen[" + i + "]");
            checkAttachmentExtension(
                    step.attachmentsOrEmpty().get(i),
                    prefix + "beilagen[" + i + "].endung");
        }
        // each value needs a name and exactly one source: json, xml or header
        for (int i = 0; i < step.valuesOrEmpty().size(); i++) {
            ValueSpec value = step.valuesOrEmpty().get(i);
            String field = prefix + "werte[" + i + "]";
            if (value.name() == null || value.name().isBlank()) {
                report.add(field + ".name", "feld.fehlt", field + ".name");
            }
            // Sources are counted by non-null, so an empty json string still counts; a value with
            // both json and header set counts 2 and is reported.
            int sources = count(value.json(), value.xml(), value.header());
            if (sources != 1) {
                report.add(field, "quelle.genau.eine", field);
            }
            path(field + ".json", value.json(), true);
            path(field + ".xml", value.xml(), false);
        }
        if (step.error() != null) {
            // Error code and text paths pick JSON or XPath from a leading $ rather than from a
            // fixed form.
            codePath(prefix + "fehler.code", step.error().code());
            codePath(prefix + "fehler.text", step.error().text());
        }
        if (step.poll() != null) {
            checkPoll(step.poll());
        }
    }

    private void checkUrl() {
        String field = prefix + "url";
        String url = step.url();
        if (url == null || url.isBlank()) {
            report.add(field, "url.fehlt");
            return;
        }
        // Eine mit einem Token beginnende URL wird nicht weiter geprüft
        if (Urls.startsWithToken(url)) {
            return;
        }
        // With a scheme the URL must itself be absolute HTTP and the base is ignored.
        if (Urls.hasScheme(url)) {
            if (!Urls.isAbsoluteHttp(url)) {
                report.add(field, "url.ungueltig", url);
            }
            return;
        }
        // Eine relative URL braucht eine Basis
        String base = target.base();
        if (base == null || base.isBlank()) {
            report.add(field, "url.basis.fehlt");
        } else if (Urls.isAbsoluteHttp(base) && !Urls.resolvesAbsolute(base, url)) {
            report.add(field, "url.ungueltig", url);
        }
    }

    private void checkMethodAndBody() {
        String method = step.methodOrDefault();
        if (!METHODS.contains(method)) {
            report.add(prefix + "methode", "methode.unbekannt", method);
        }
        // A whitespace-only body counts as missing.
        boolean hasBody = step.body() != null && !step.body().isBlank();
        boolean hasMultipart = !step.multipartOrEmpty().isEmpty();
        if (hasBody && hasMultipart) {
            report.add(prefix + "multipart", "anfrage.und.multipart");
        }
        // POST and PUT need content: a step with neither body nor multipart parts is reported,
        // while GET and DELETE are not required to send any.
        if ((method.equals("POST") || method.equals("PUT")) && !hasBody && !hasMultipart) {
            report.add(prefix + "anfrage", "anfrage.leer");
        }
        List<PartSpec> parts = step.multipartOrEmpty();
        for (int i = 0; i < parts.size(); i++) {
            checkPart(parts.get(i), prefix + "multipart[" + i + "]");
        }
    }

    private void checkPart(PartSpec part, String field) {
        if (part.fieldsPerFileOrDefault()) {
            checkFieldsPerFilePart(part, field);
            return;
        }
        if (part.name() == null || part.name().isBlank()) {
            report.add(field + ".name", "feld.fehlt", field + ".name");
        }
        boolean hasValue = part.value() != null;
        // Exactly one source is allowed: a value with fileOrDefault false, or no value with
        // fileOrDefault true; an empty string value still counts as set.
        if (hasValue == part.fileOrDefault()) { // both or neither
            report.add(field, "multipart.quelle", field);
        }
        // nur belongs only on fields-per-file parts, so setting it on a single part is reported.
        if (part.only() != null) {
            report.add(field + ".nur", "multipart.nur.ohne.felder");
        }
    }

    private void checkFieldsPerFilePart(PartSpec part, String field) {
        // a fields-per-file part must not set the keys of a single part
        if (part.name() != null) {
            report.add(field + ".name", "multipart.felder.schluessel", "name");
        }
        if (part.value() != null) {
            report.add(field + ".wert", "multipart.felder.schluessel", "wert");
        }
        if (part.fileOrDefault()) {
            report.add(field + ".datei", "multipart.felder.schluessel", "datei");
        }
        if (part.fileName() != null) {
            report.add(field + ".dateiname", "multipart.felder.schluessel", "dateiname");
        }
        List<String> only = part.onlyOrEmpty();
        for (int j = 0; j < only.size(); j++) {
            // Each blank entry is reported with its own index, e.g. multipart[0].nur[2].
            if (only.get(j) == null || only.get(j).isBlank()) {
                report.add(field + ".nur[" + j + "]", "feld.fehlt", field + ".nur[" + j + "]");
            }
        }
    }

    private void checkTemplates(int index, Set<String> earlier) {
        // Fields.step builds paths with the same prefix, so the url and header tests below can
        // compare against prefix directly.
        for (Fields.Field f : Fields.step(index, step)) {
            Template template = Template.parse(f.text());
            // each referenced value must come from an earlier step
            for (String name : template.referencedValues()) {
                // Values of the current step are added to earlier only after check returns, so a
                // step cannot reference its own values.
                if (!earlier.contains(name)) {
                    report.add(f.path(), "wert.unbekannt", name);
                }
            }
            // Inhalt nie in URL oder Header
            boolean urlOrHeader = f.path().equals(prefix + "url") || f.path().startsWith(prefix + "header.");
            if (urlOrHeader && template.usesContent()) {
                report.add(f.path(), "inhalt.verboten");
            }
        }
    }

    private void checkResultForm(ExtractSpec result, String field) {
        if (result == null) {
            return;
        }
        // genau eine Form
        int forms = (result.wholeResponse() ? 1 : 0) + count(result.part(), result.xml(), result.json());
        if (forms != 1) {
            report.add(field, "ergebnis.form");
        }
    }

    private void checkExtract(ExtractSpec extract, String field) {
        if (extract == null) {
            return;
        }
        path(field + ".json", extract.json(), true);
        path(field + ".xml", extract.xml(), false);
    }

    /** Prüft die Beilagen-Dateinamenendung: nicht leer, nicht mit einem Ergebnis-Speichernamen kollidierend. */
    private void checkAttachmentExtension(ExtractSpec attachment, String field) {
        if (attachment == null) {
            return;
        }
        // Removing the dots before the blank test treats "." or " .. " as missing; the reserved
        // test then uses attachmentExtension from the spec instead of raw.
        String raw = attachment.extension() == null ? "" : attachment.extension().strip();
        if (raw.replace(".", "").isBlank()) {
            report.add(field, "beilage.endung.fehlt");
        } else if (ResultStore.isReservedExtension(attachment.attachmentExtension())) {
            report.add(field, "beilage.endung.reserviert", attachment.attachmentExtension());
        }
    }

    private void checkPoll(PollSpec poll) {
        String field = prefix + "wiederholen";
        // Interval must lie between 0.2 and 600 inclusive; the bound text uses a decimal comma for
        // the message.
        report.range(field + ".intervall",
                poll.interval(), 0.2, 600, "0,2", "600");
        report.range(field + ".gesamt",
                poll.total(), 1, 86400, "1", "86400");
        if (poll.until() == null) {
            report.add(field + ".bis", "polling.bis.fehlt");
        } else {
            checkCondition(poll.until(), field + ".bis");
            // until must also carry at least one expected value; an until without equal entries is
            // reported even when its source is valid.
            if (poll.until().equalToOrEmpty().isEmpty()) {
                report.add(field + ".bis", "bedingung.gleich");
            }
        }
        if (poll.failure() != null) {
            checkCondition(poll.failure(), field + ".fehler");
            codePath(field + ".fehler.code", poll.failure().code());
            codePath(field + ".fehler.text", poll.failure().text());
        }
    }

    private void checkCondition(ConditionSpec c, String field) {
        // genau eine Quelle; der HTTP-Status zählt mit
        int sources = count(c.json(), c.xml(), c.header()) + (c.onStatus() ? 1 : 0);
        if (sources != 1) {
            report.add(field, "quelle.genau.eine", field);
        }
        path(field + ".json", c.json(), true);
        path(field + ".xml", c.xml(), false);
    }

    private void codePath(String field, String path) {
        if (path != null) {
            // A null path is skipped; otherwise a leading $ selects JSONPath and anything else
            // XPath.
            path(field, path, PathSyntax.isJsonPath(path));
        }
    }

    /** Prüft einen Auswahlausdruck nach seiner Pfadform. */
    private void path(String field, String path, boolean json) {
        // Only null skips the check; a blank path reaches PathSyntax and is reported with the
        // reason leer.
        if (path == null) {
            return;
        }
        (json ? PathSyntax.checkJson(path) : PathSyntax.checkXml(path))
                .ifPresent(reason -> report.add(field, "pfad.ungueltig", path, reason));
    }

    /**
     * Counts non-null arguments; blank strings count as present.
     */
    private static int count(String... values) {
        int n = 0;
        for (String v : values) {
            if (v != null) {
                n++;
            }
        }
        return n;
    }
}
