/*
 * Single-method contract that turns a path and options into an AnalyzedFile, so analyzers such as
 * AnalysisCache can wrap each other.
 */
package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.analysis.AnalysisOptions;
import de.cybelio.pruefstand.analysis.AnalyzedFile;

import java.nio.file.Path;

/** Liefert das Analyseergebnis einer Datei. */
@FunctionalInterface
public interface Analyzer {

    AnalyzedFile analyze(Path pdf, AnalysisOptions options);
}
