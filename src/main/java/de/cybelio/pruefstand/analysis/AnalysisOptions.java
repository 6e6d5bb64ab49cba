package de.cybelio.pruefstand.analysis;

import de.cybelio.pruefstand.analysis.verapdf.PdfaLevel;

/**
 * Was pro Datei geprüft wird: optionale Zielstufe, PDF/UA-Prüfung und ob der
 * Text mit ausgelesen wird.
 */
public record AnalysisOptions(PdfaLevel targetLevel, boolean pdfua, boolean withText) {

    /**
     * No target level, no PDF/UA check and no text extraction; only a declared claim gets
     * validated.
     */
    public static AnalysisOptions defaults() {
        return new AnalysisOptions(null, false, false);
    }
}
