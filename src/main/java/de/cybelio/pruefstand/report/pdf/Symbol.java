package de.cybelio.pruefstand.report.pdf;

/** Die gezeichneten Symbole des Berichts. */
public enum Symbol {
    CIRCLE,
    SQUARE,
    DIAMOND,
    TRIANGLE,
    CHECK,
    CROSS
}
