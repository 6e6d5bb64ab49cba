package de.cybelio.pruefstand.target.extract;

import java.nio.file.Path;

/** Auswertung eines einzelnen Schrittergebnisses: Erfolg, Fehler oder reiner Durchlauf. */
public sealed interface StepEvaluation
        permits StepEvaluation.Failure, StepEvaluation.Document, StepEvaluation.Passed {

    /** Fehlermeldung des Schritts. */
    record Failure(String message) implements StepEvaluation {
    }

    /** Ergebnisdokument: temporäre Datei und Größe in Bytes. */
    record Document(Path file, long size) implements StepEvaluation {
    }

    /** Zwischenschritt ohne Ergebnisauswertung. */
    record Passed() implements StepEvaluation {
    }
}
