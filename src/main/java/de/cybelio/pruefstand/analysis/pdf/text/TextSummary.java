package de.cybelio.pruefstand.analysis.pdf.text;

/**
 * Ergebnis der Textextraktion.
 *
 * @param words     Anzahl der W&ouml;rter (immer gez&auml;hlt)
 * @param text      Der Extrakt oder <code>null</code>, wenn nicht gepuffert wurde oder die Obergrenze &uuml;berschritten ist
 * @param truncated Der Text &uuml;berschritt die Obergrenze und wurde verworfen
 */
public record TextSummary(int words, String text, boolean truncated) {
}
