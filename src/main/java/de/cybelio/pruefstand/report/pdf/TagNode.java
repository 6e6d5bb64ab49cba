package de.cybelio.pruefstand.report.pdf;

import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.taggedpdf.PDTableAttributeObject;

/**
 * Ein Knoten im Strukturbaum: Container nehmen andere Knoten auf, Blätter tragen Inhalte.
 */
public final class TagNode {

    /** Wofür eine Kopfzelle steht: ihre Spalte oder ihre Zeile. */
    public enum Scope {
        COLUMN("Column"),
        ROW("Row");

        private final String pdfName;

        Scope(String pdfName) {
            this.pdfName = pdfName;
        }
    }

    private final TagType tagType;
    private final PDStructureElement element;
    private PDTableAttributeObject tableAttribute;

    TagNode(TagType tagType, PDStructureElement element) {
        this.tagType = tagType;
        this.element = element;
    }

    /**
     * Hängt einen Kindknoten unterhalb dieses Knotens an. Kopfzellen, Grafiken und die
     * Dokumentwurzel entstehen nicht hierüber.
     */
    public TagNode add(TagType type) {
        // TH, FIGURE and DOCUMENT have their own entry points: a header cell needs a scope, a
        // figure needs alternative text, and the root is not a child. Every other type is accepted
        // under any parent without a check.
        if (type == TagType.TH || type == TagType.FIGURE || type == TagType.DOCUMENT) {
            throw new IllegalArgumentException(
                    type.pdfName() + " entsteht nicht über add()");
        }
        return child(type);
    }

    /** Hängt eine Kopfzelle an. */
    public TagNode th(Scope scope) {
        TagNode cell = child(TagType.TH);
        // The stored name, "Column" or "Row", becomes the value of the cell's Scope attribute.
        cell.tableAttribute().setScope(scope.pdfName);
        return cell;
    }

    /**
     * Lässt diese Zelle über mehrere Spalten reichen; nur für TH und TD. Eine Spanne von 1 wird
     * nicht eingetragen.
     */
    public TagNode colSpan(int columns) {
        // This checks the type of this node, so colSpan() must be called on the cell itself.
        if (tagType != TagType.TH && tagType != TagType.TD) {
            throw new IllegalArgumentException(
                    "Spaltenspanne nur für TH und TD, nicht " + type());
        }
        if (columns < 1) {
            throw new IllegalArgumentException("Spaltenspanne ab 1");
        }
        // A span of 1 writes nothing. A plain TD therefore gets no table attribute object at all.
        if (columns > 1) {
            tableAttribute().setColSpan(columns);
        }
        return this;
    }

    /** Hängt eine Grafik an. Ein nicht leerer Alternativtext ist Pflicht. */
    public TagNode figure(String alternativeText) {
        if (alternativeText == null || alternativeText.isBlank()) {
            throw new IllegalArgumentException("Eine Grafik braucht einen Alternativtext");
        }
        TagNode figure = child(TagType.FIGURE);
        figure.element.setAlternateDescription(alternativeText);
        return figure;
    }

    /** Der Strukturtyp dieses Knotens. */
    public String type() {
        return tagType.pdfName();
    }

    public TagType tagType() {
        return tagType;
    }

    /** Nur für die Zeichenfläche, die Inhalte an den Knoten bindet. */
    PDStructureElement element() {
        return element;
    }

    /**
     * The attribute object is created once and attached once. A TH that later gets colSpan()
     * stores scope and span in the same object, not in two.
     */
    private PDTableAttributeObject tableAttribute() {
        if (tableAttribute == null) {
            tableAttribute = new PDTableAttributeObject();
            element.addAttribute(tableAttribute);
        }
        return tableAttribute;
    }

    private TagNode child(TagType type) {
        // The child refers to this element as its parent and is appended last, so children keep
        // the order of the calls.
        PDStructureElement child = new PDStructureElement(type.pdfName(), element);
        element.appendKid(child);
        return new TagNode(type, child);
    }
}
