package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.compare.input.DurationIndex;
import de.cybelio.pruefstand.compare.input.SourceFiles;

/** Eine Quelle des Abgleichs mit ihren Dateien, ihrer Analyse und ihren Dauern. */
record RunSource(String abbreviation, SourceFiles files, Analyzer analyzer, DurationIndex durations) {
}
