/*
 * Writes small HTML fragments through HtmlWriter. A status chip combines a class given by the
 * caller with the style's class, icon and label. A verdict is shown with an icon only for the four
 * known values; null or any other value produces a "not assessed" note. Category names come from
 * the compare text table, and other labels from the report text table.
 */
package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.compare.text.Texts;

/**
 * Kleine Anzeigeelemente: Status-Chips, Urteilsanzeige, Kategorien, Lauf- und
 * Nutzer-Chips. Ohne Urteil steht statt des Symbols ein Hinweistext.
 */
final class Chips {

    private Chips() {
    }

    static String category(String id) {
        return Texts.get("kategorie." + id);
    }

    static void run(HtmlWriter w, String abbreviation) {
        w.el("span", abbreviation, "class", "lk");
    }

    static void status(HtmlWriter w, StatusStyle style, String kind) {
        w.open("span", "class", kind + " " + style.stateClass())
                .icon(style.icon()).text(style.label()).close("span");
    }

    /**
     * Because verdictIcon() returns null for any unknown verdict, an unexpected value is shown
     * exactly like a missing assessment, with the "ju-none" class.
     */
    static void verdict(HtmlWriter w, String verdict) {
        String icon = verdictIcon(verdict);
        if (icon == null) {
            w.el("span", de.cybelio.pruefstand.report.text.Texts.get("dateien.nicht.bewertet"),
                    "class", "ju ju-none");
            return;
        }
        w.open("span", "class", "ju").icon(icon)
                .text(de.cybelio.pruefstand.report.text.Texts.get("urteil." + verdict))
                .close("span");
    }

    /**
     * Returns the icon id, or null to signal that no valid verdict was given.
     */
    static String verdictIcon(String verdict) {
        return verdict == null ? null : switch (verdict) {
            case "besser" -> "j-bes";
            case "gleichwertig" -> "j-gw";
            case "schlechter" -> "j-sch";
            case "unbrauchbar" -> "j-unb";
            default -> null;
        };
    }

    static void byUser(HtmlWriter w) {
        // The inline SVG refers by href to the symbol id "i-user", so that symbol must be present
        // on the page for the icon to appear.
        w.open("span", "class", "byuser")
                .raw("<svg class=\"ico\" aria-hidden=\"true\" style=\"width:12px;height:12px\"><use href=\"#i-user\"/></svg>")
                .text(de.cybelio.pruefstand.report.text.Texts.get("nutzer")).close("span");
    }
}
