package de.cybelio.pruefstand.report.pdf;

/**
 * Die Strukturtypen, die ein Dokument verwenden kann, mit ihrem Namen im PDF und der Angabe, ob
 * sie Text tragen.
 */
public enum TagType {
    /** Dokumentwurzel */
    DOCUMENT("Document", false),
    /** Abschnitt */
    SECT("Sect", false),
    H1("H1", true),
    H2("H2", true),
    H3("H3", true),
    /** Absatz */
    P("P", true),
    /** Hervorhebung innerhalb eines Absatzes */
    SPAN("Span", true),
    TABLE("Table", false),
    /** Tabellenkopf — hier stehen die Spaltenüberschriften */
    THEAD("THead", false),
    TBODY("TBody", false),
    TR("TR", false),
    /**  Kopfzelle */
    TH("TH", true),
    TD("TD", true),
    /** Aufzählung */
    L("L", false),
    /** Listenpunkt */
    LI("LI", false),
    /** Markierung des Listenpunktes */
    LBL("Lbl", true),
    /**
     * LBODY and LBL take text directly, while LI only groups them.
     */
    LBODY("LBody", true),
    /** Grafik */
    FIGURE("Figure", false);

    private final String pdfName;
    private final boolean holdsText;

    TagType(String pdfName, boolean holdsText) {
        this.pdfName = pdfName;
        this.holdsText = holdsText;
    }

    /** Ob dieser Typ Text trägt statt Kindelemente. */
    public boolean holdsText() {
        return holdsText;
    }

    /** Der Strukturtyp so, wie er im PDF geschrieben wird. */
    public String pdfName() {
        return pdfName;
    }
}
