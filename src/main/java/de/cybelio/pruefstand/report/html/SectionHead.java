/*
 * Writes a section heading block containing an optional number, the title and an optional hint.
 */
package de.cybelio.pruefstand.report.html;

/** Der Abschnittskopf aus Nummer, Titel und Hinweis. */
final class SectionHead {

    private SectionHead() {}

    static void write(HtmlWriter w, String number, String title, String hint) {
        w.open("div", "class", "sh");
        if (number != null) w.el("span", number, "class", "no");
        w.el("h2", title);
        if (hint != null) w.el("span", hint, "class", "hint");
        w.close("div");
    }
}
