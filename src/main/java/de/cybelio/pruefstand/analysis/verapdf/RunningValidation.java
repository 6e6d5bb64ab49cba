package de.cybelio.pruefstand.analysis.verapdf;

import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.processor.reports.enums.JobEndStatus;

/**
 * Verbindet eine laufende Validierung mit ihrem Abbruch. Der Abbruch kann auch eintreffen,
 * bevor der Validator angelegt ist; er wird ihm dann beim Anh&auml;ngen weitergereicht.
 */
final class RunningValidation {

    private PDFAValidator validator;
    private JobEndStatus cancelled;

    /**
     * Every method is synchronized, so a cancel and an attach cannot interleave and miss each
     * other.
     */
    synchronized void attach(PDFAValidator created) {
        validator = created;
        // A cancel that arrived before the validator existed is replayed here, so a late validator
        // is still stopped.
        if (cancelled != null) {
            created.cancelValidation(cancelled);
        }
    }

    synchronized void cancel(VeraPdfThreads.Abort reason) {
        // A later cancel overwrites the status; the last reason wins.
        cancelled = reason == VeraPdfThreads.Abort.TIMEOUT ? JobEndStatus.TIMEOUT : JobEndStatus.CANCELLED;
        if (validator != null) {
            validator.cancelValidation(cancelled);
        }
    }

    synchronized boolean isCancelled() {
        return cancelled != null;
    }
}
