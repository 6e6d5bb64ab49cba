/*
 * Turns a ProbeReport into output lines in a fixed order. First comes each step's status or error
 * line with its values, then one result line, then the service error and suggestions of the
 * analysis, if any. The response headers and preview of each step come last. Seconds use German
 * formatting with one decimal place, and the document size is rounded up to whole KiB.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.target.probe.ProbeReport;
import de.cybelio.pruefstand.target.probe.ResponseAnalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Die Ausgabe von {@code pruefstand ziel test}: je Schritt eine Statuszeile mit Werten, das Ergebnis,
 * die Vorschläge der {@link ResponseAnalysis} und die Antwortdetails der Schritte.
 */
final class ProbeFormatter {

    private ProbeFormatter() {
    }

    /** Die Ausgabezeilen für einen beendeten Abruf. */
    static List<String> lines(ProbeReport report) {
        List<String> lines = new ArrayList<>();
        for (ProbeReport.ProbeStep step : report.steps()) {
            // A step with an error shows the error text instead of its HTTP status.
            lines.add(step.error() != null
                    ? Texts.get("probe.schritt.fehler", step.name(), seconds(step.seconds()), step.error())
                    : Texts.get("probe.schritt", step.name(), String.valueOf(step.httpStatus()),
                            seconds(step.seconds())));
            step.values().forEach((name, value) -> lines.add(Texts.get("probe.wert", name, value)));
        }
        // The size is rounded up to KiB: 1 byte gives 1, 1024 gives 1, 1025 gives 2.
        lines.add(report.documentFound()
                ? Texts.get("probe.ergebnis.gefunden", GermanFormat.integer((report.documentSize() + 1023L) / 1024L))
                : Texts.get("probe.ergebnis.keins", report.reason()));
        analysisLines(report.analysis(), lines);
        for (ProbeReport.ProbeStep step : report.steps()) {
            details(step, lines);
        }
        return lines;
    }

    /** Dienstfehler und Vorschläge der Antwortauswertung, falls es eine gibt. */
    private static void analysisLines(ResponseAnalysis analysis, List<String> lines) {
        if (analysis == null) {
            return;
        }
        if (analysis.serviceError() != null) {
            lines.add(Texts.get("probe.dienst", analysis.serviceError()));
        }
        for (ResponseAnalysis.Candidate candidate : analysis.candidates()) {
            lines.add(Texts.get("probe.vorschlag", candidate.description()));
        }
    }

    /** Kopfzeilen und Vorschau der Antwort eines Schritts, sofern vorhanden. */
    private static void details(ProbeReport.ProbeStep step, List<String> lines) {
        // A step with neither headers nor preview gets no response block at all.
        if (step.headers().isEmpty() && step.preview().isEmpty()) {
            return;
        }
        lines.add(Texts.get("probe.antwort", step.name()));
        if (!step.headers().isEmpty()) {
            lines.add("  " + Texts.get("probe.header"));
            for (Map.Entry<String, List<String>> header : step.headers().entrySet()) {
                // A header with several values produces one indented line per value.
                header.getValue().forEach(value -> lines.add("    " + header.getKey() + ": " + value));
            }
        }
        if (!step.preview().isEmpty()) {
            lines.add("  " + Texts.get("probe.vorschau"));
            // The preview is split into lines, and each line is indented by four spaces.
            step.preview().lines().forEach(line -> lines.add("    " + line));
        }
    }

    private static String seconds(double value) {
        // Locale.GERMANY uses a decimal comma, so 12.34 becomes "12,3".
        return String.format(Locale.GERMANY, "%.1f", value);
    }
}
