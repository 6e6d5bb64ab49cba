package de.cybelio.pruefstand.analysis.pdf.text;

import de.cybelio.pruefstand.analysis.pdf.limit.Abort;

import java.io.IOException;
import java.lang.System.Logger.Level;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Extrahiert den Text eines PDF-Dokuments als W&ouml;rter, getrennt durch je ein einzelnes Leerzeichen.
 *
 * <p>Die Extraktion ist tolerant: Eine einzelne kaputte Seite kostet nur ihren eigenen Text.
 * Verschachtelte Formen sind je Seite gedeckelt, damit Seiten mit sehr vielen Formen
 * nicht beliebig lange rechnen.
 */
public final class TextExtractor {

    /**
     * Obergrenze des gepufferten Texts in Zeichen.
     */
    public static final int MAX_CHARS = 5_000_000;

    /**
     * Obergrenze f&uuml;r verschachtelte Formen je Seite.
     */
    public static final int FORM_BUDGET = 100_000;

    private static final System.Logger LOG = System.getLogger(TextExtractor.class.getName());

    private TextExtractor() {
    }

    /**
     * Extrahiert den Text des Dokuments.
     *
     * <p>{@code keepText} steuert, ob der Text selbst gepuffert wird; gez&auml;hlt werden die
     * W&ouml;rter immer.
     *
     * @param keepText Puffert den Extrakt (bis {@link #MAX_CHARS})
     * @throws IOException nur, wenn &uuml;berhaupt kein Wort herauskam
     */
    public static TextSummary extract(PDDocument doc, boolean keepText) throws IOException {
        return extract(doc, keepText, MAX_CHARS, FORM_BUDGET);
    }

    /**
     * Kernlogik mit w&auml;hlbaren Obergrenzen.
     */
    public static TextSummary extract(PDDocument doc, boolean keepText, int maxChars, int formBudget) throws IOException {
        // The normalizer counts words even when nothing is buffered, so the word count below
        // decides whether a failure loses everything or keeps a partial result.
        var out = new WhitespaceNormalizer(keepText, maxChars);
        try {
            new TolerantStripper(formBudget).writeText(doc, out);
        } catch (IOException | RuntimeException e) {
            // This runs before the partial-result rule, so an abort is not swallowed as if it were
            // an ordinary partial read.
            Abort.rethrowIfSignal(e);
            if (out.words() == 0) {
                // Kein einziges Wort gelesen: Fehler weitergeben.
                throw e;
            }
            // Teilergebnis behalten.
            LOG.log(Level.DEBUG, "Text nur teilweise lesbar", e);
        }
        return new TextSummary(out.words(), out.text(), out.truncated());
    }

    /**
     * Stripper, der kaputte Seiten &uuml;berspringt, statt den ganzen Text zu verlieren.
     */
    private static final class TolerantStripper extends PDFTextStripper {

        private final int formBudget;
        /**
         * This is an identity set: forms are matched by their COSStream object, not by equals, so
         * a stream reached again on the current nesting path is recognised.
         */
        private final Set<COSBase> formsOnStack = Collections.newSetFromMap(new IdentityHashMap<>());
        private int formsLeft;

        TolerantStripper(int formBudget) {
            this.formBudget = formBudget;
        }

        @Override
        public void processPage(PDPage page) throws IOException {
            Abort.check();
            // The budget and the stack are reset for each page, so the form cap applies per page,
            // not to the whole document.
            formsLeft = formBudget;
            formsOnStack.clear();
            // StackOverflowError is caught too, so a deeply nested page is skipped like any other
            // broken page instead of ending the extraction.
            try {
                super.processPage(page);
            } catch (IOException | RuntimeException | StackOverflowError e) {
                // Kaputte Seite &uuml;berspringen, den &uuml;brigen Text behalten.
                Abort.rethrowIfSignal(e);
                LOG.log(Level.DEBUG, "Seitentext nicht lesbar", e);
            }
        }

        @Override
        public void showForm(PDFormXObject form) throws IOException {
            enter(form, () -> super.showForm(form));
        }

        @Override
        public void showTransparencyGroup(PDTransparencyGroup group) throws IOException {
            // Transparency groups share the form budget and the cycle check with ordinary forms.
            enter(group, () -> super.showTransparencyGroup(group));
        }

        private void enter(PDFormXObject form, Body body) throws IOException {
            COSStream cosObject = form.getCOSObject();
            if (formsOnStack.contains(cosObject)) {
                return; // Selbstbezug im PDF: Endlosschleife sonst
            }
            if (formsLeft <= 0) {
                // After the first refusal formsLeft goes negative, and only the step from 0 to -1
                // logs, so each page warns at most once.
                if (formsLeft-- == 0) { // genau einmal je Seite melden
                    LOG.log(Level.WARNING, "Zu viele Formen auf einer Seite; Text nur teilweise erfasst");
                }
                return;
            }
            formsLeft--;
            // The form is added before its content runs and removed in finally, so the set holds
            // only the current nesting path; a form drawn twice side by side is processed both
            // times.
            formsOnStack.add(cosObject);
            try {
                body.run();
            } finally {
                formsOnStack.remove(cosObject);
            }
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            Abort.check(); // Abbruch auch mitten in einer Seite pr&uuml;fen
            super.processOperator(operator, operands);
        }

        private interface Body {
            void run() throws IOException;
        }
    }
}
