/*
 * Counts navigation and interaction structures of an opened PDF into a shared PdfMetrics.Builder.
 * These are bookmarks from the outline, link annotations per page with their URI subset, and
 * terminal form fields plus the XFA flag. Bookmarks and form fields are walked with an explicit
 * deque and an identity set of visited dictionaries, so deep nesting does not recurse and repeated
 * references do not count twice.
 */
package de.cybelio.pruefstand.analysis.pdf;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;

final class StructureReader {

    private StructureReader() {
    }

    /**
     * Zählt die Lesezeichen; ohne Inhaltsverzeichnis sind es 0.
     */
    static void readBookmarks(PDDocument doc, PdfMetrics.Builder out) throws IOException {
        PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
        if (outline == null) {
            out.bookmarks = 0;
            return;
        }
        /*
         * Verweise können Zyklen bilden; bereits besuchte Einträge werden
         * übersprungen.
         */
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<PDOutlineItem> open = new ArrayDeque<>();
        pushFirst(outline, open);
        int count = 0;
        // Depth-first walk that pushes the first child and then the next sibling, so a sibling is
        // popped before the children. With items A (children A1, A2) and B, the pops run A, B, A1,
        // A2 and count ends at 4.
        while (!open.isEmpty()) {
            PDOutlineItem item = open.pop();
            // Items are compared by the identity of their underlying dictionary, not by equals, so
            // one dictionary reached twice counts once.
            if (!seen.add(item.getCOSObject())) {
                continue;
            }
            count++;
            pushFirst(item, open);
            PDOutlineItem next = item.getNextSibling();
            if (next != null) {
                open.push(next);
            }
        }
        out.bookmarks = count;
    }

    private static void pushFirst(PDOutlineNode node, Deque<PDOutlineItem> open) {
        PDOutlineItem first = node.getFirstChild();
        if (first != null) {
            open.push(first);
        }
    }

    /**
     * Zählt Link-Annotationen aller Seiten und darunter die mit URI-Aktion.
     */
    static void readLinks(PDDocument doc, PdfMetrics.Builder out) throws IOException {
        // Both totals start at zero, so a document without pages reports 0 rather than unknown.
        out.links = 0;
        out.linksUri = 0;
        for (PDPage page : doc.getPages()) {
            try {
                // Per-page counts are added only once all of the page's annotations are read, so a
                // page that fails midway adds nothing. A page with three link annotations, one
                // with a URI action, adds 3 to links and 1 to linksUri.
                int links = 0;
                int uriLinks = 0;
                for (PDAnnotation annotation : page.getAnnotations()) {
                    if (annotation instanceof PDAnnotationLink link) {
                        links++;
                        PDAction action = link.getAction();
                        if (action instanceof PDActionURI) {
                            uriLinks++;
                        }
                    }
                }
                out.links += links;
                out.linksUri += uriLinks;
            } catch (IOException | RuntimeException oneBrokenPage) {
                // Diese Seite bleibt unbekannt, alle bisherigen bleiben gezählt.
            }
        }
    }

    /**
     * Nur Anzahl der Formularfelder und ob XFA vorhanden ist.
     */
    static void readForm(PDDocument doc, PdfMetrics.Builder out) throws IOException {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            out.formFields = 0;
            out.xfa = false;
            return;
        }
        /*
         * Jedes Feldobjekt wird nur einmal besucht, auch wenn es mehrfach
         * erreichbar ist; gezählt werden nur Endfelder.
         */
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // addAll appends to the tail while pop takes from the head, so fields are visited
        // breadth-first; the order does not affect the count.
        Deque<PDField> open = new ArrayDeque<>(form.getFields());
        int fields = 0;
        while (!open.isEmpty()) {
            PDField field = open.pop();
            if (!seen.add(field.getCOSObject())) {
                continue;
            }
            // A group G with children F1 and F2 next to a field F3 yields 3, since G itself is not
            // counted.
            if (field instanceof PDNonTerminalField group) {
                open.addAll(group.getChildren());
            } else {
                fields++;
            }
        }
        out.formFields = fields;
        out.xfa = form.hasXFA();
    }
}
