package de.cybelio.pruefstand.target.probe;

import de.cybelio.pruefstand.target.exec.AttemptOutcome;
import de.cybelio.pruefstand.target.exec.CompiledTarget;
import de.cybelio.pruefstand.target.exec.StepTrace;
import de.cybelio.pruefstand.target.exec.TargetSession;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.job.Job;
import de.cybelio.pruefstand.target.response.Preview;
import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.text.Redactor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Führt einen vollständigen Probelauf einer kompilierten Aktion aus und fasst das Ergebnis
 * zu einem {@link ProbeReport} zusammen: Verlauf je Schritt, ob das Endprodukt zustande kam,
 * sein Umfang oder die Begründung für sein Ausbleiben sowie die Auswertung einer Antwort.
 * Vorschauen und Dienstfehler werden geschwärzt.
 *
 * <p>Ausgewertet wird die letzte lesbare Antwort des Schritts mit {@code result:}-Bezug,
 * sonst die letzte lesbare Antwort überhaupt; Aufräumschritte bleiben außen vor.
 */
public final class TargetProbe {

    private TargetProbe() {
    }

    /**
     * Einen Probelauf mit einer einzigen Eingabedatei durchführen.
     *
     * @param target   zu analysierende kompilierte Aktion
     * @param file     Eingabedatei für den Probelauf
     * @param tempDir  Basisverzeichnis für das Arbeitsverzeichnis des Probelaufs
     * @param abort    Abbruchsignal
     * @throws IOException wenn der Probelauf fehlschlägt
     */
    public static ProbeReport run(CompiledTarget target, Path file, Path tempDir, AbortSignal abort)
            throws IOException {
        // Files.size fails early with an IOException if the input file cannot be read.
        Job job = new Job(1L, 1L, List.of(new InputFile(file, String.valueOf(file.getFileName()), Files.size(file))));
        // report reads the step response bodies, so it must run before the outcome and the session
        // close.
        try (TargetSession session = target.openSession(tempDir, 1);
                AttemptOutcome outcome = session.execute(job, abort)) {
            return report(target, outcome);
        }
    }

    private static ProbeReport report(CompiledTarget target, AttemptOutcome outcome) {
        Redactor redactor = target.redactor();
        List<StepSpec> specs = target.spec().stepsOrEmpty();
        // Steps flagged as always-run count as cleanup and are left out of error attribution and
        // analysis.
        Set<String> cleanup = specs.stream().filter(StepSpec::alwaysOrDefault)
                .map(StepSpec::name).collect(Collectors.toSet());
        List<StepTrace> traces = outcome.steps();
        // The whole error chain is attached to the last non-cleanup step; without an error, no
        // step receives it.
        int failing = outcome.errorChain().isEmpty() ? -1 : lastMain(traces, cleanup);
        List<ProbeReport.ProbeStep> steps = new ArrayList<>();
        for (int i = 0; i < traces.size(); i++) {
            StepTrace trace = traces.get(i);
            steps.add(new ProbeReport.ProbeStep(trace.name(), trace.httpStatus(),
                    trace.durationNanos() / 1_000_000_000.0,
                    i == failing ? outcome.errorChain() : null,
                    trace.values(), trace.headers(), redactor.redact(preview(trace))));
        }
        boolean found = outcome.document().isPresent();
        // documentSize is only read when a document exists. The reason is empty on success and the
        // outcome message otherwise.
        return new ProbeReport(steps, found, found ? outcome.documentSize() : 0L,
                found ? "" : outcome.message(), analysis(target, traces, cleanup, redactor));
    }

    /** Index des letzten Schritts, der kein Aufräumschritt ist, oder -1. */
    private static int lastMain(List<StepTrace> traces, Set<String> cleanup) {
        // Searches from the end; if every step is cleanup, -1 means no step receives the error.
        for (int i = traces.size() - 1; i >= 0; i--) {
            if (!cleanup.contains(traces.get(i).name())) {
                return i;
            }
        }
        return -1;
    }

    private static ResponseFile response(StepTrace trace) {
        // Uses the first Content-Type value, or an empty type when the header is absent.
        String type = trace.headers().getOrDefault("Content-Type", List.of()).stream()
                .findFirst().orElse("");
        return new ResponseFile(trace.responseBody(), type, trace.headers(), trace.httpStatus());
    }

    /** Gekürzte Kurzinspektion der Antwort, leer ohne lesbare Antwort. */
    private static String preview(StepTrace trace) {
        // Steps without a response body file give an empty preview instead of failing.
        if (trace.responseBody() == null || !Files.isRegularFile(trace.responseBody())) {
            return "";
        }
        return Preview.of(response(trace), Preview.TEST_CALL_BYTES);
    }

    /**
     * Auswertung der letzten lesbaren Antwort des {@code result:}-Schritts; gibt es keine,
     * die der letzten lesbaren Antwort, die nicht aus einem Aufräumschritt stammt.
     * {@code null}, wenn keine Antwort in Frage kommt oder sie nicht lesbar ist.
     */
    private static ResponseAnalysis analysis(CompiledTarget target, List<StepTrace> traces,
            Set<String> cleanup, Redactor redactor) {
        // Only the first step with a result reference counts as the producing step.
        String producing = target.spec().stepsOrEmpty().stream().filter(step -> step.result() != null)
                .map(StepSpec::name).findFirst().orElse(null);
        StepTrace chosen = null;
        for (StepTrace trace : traces) {
            boolean usable = trace.responseBody() != null && Files.isRegularFile(trace.responseBody())
                    && !cleanup.contains(trace.name());
            // A later usable trace replaces the choice unless the current one is producing and
            // this one is not. So the last producing response wins, otherwise the last usable one.
            if (usable && (chosen == null || trace.name().equals(producing)
                    || !chosen.name().equals(producing))) {
                chosen = trace;
            }
        }
        if (chosen == null) {
            return null;
        }
        try {
            ResponseAnalysis analysis = ResponseAnalyzer.analyze(response(chosen));
            // The analysis is rebuilt only to redact the service error; all other fields pass
            // through unchanged.
            return new ResponseAnalysis(analysis.status(), analysis.contentType(),
                    analysis.headers(), analysis.parts(), analysis.candidates(),
                    analysis.serviceError() == null ? null : redactor.redact(analysis.serviceError()));
        } catch (IOException unreadable) {
            return null;
        }
    }
}
