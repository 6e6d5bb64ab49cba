/*
 * Maps each comparison status to its text id, CSS classes and icon, and looks up the visible label
 * through `Texts` using the id.
 */
package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.report.text.Texts;

/** Status mit allen Darstellungsmerkmalen. */
public enum StatusStyle {

    IDENTICAL("identisch", "st-id", "s-id", "i-eq"),
    EQUIVALENT("gleichwertig", "st-gw", "s-gw", "i-approx"),
    DEVIATING("abweichend", "st-ab", "s-ab", "i-alert"),
    NOT_EVALUABLE("nicht_auswertbar", "st-na", "s-na", "i-help"),
    INCOMPLETE("unvollstaendig", "st-uv", "s-uv", "i-partial");

    private final String id;
    private final String stateClass;
    private final String groupClass;
    private final String icon;

    StatusStyle(String id, String stateClass, String groupClass, String icon) {
        this.id = id;
        this.stateClass = stateClass;
        this.groupClass = groupClass;
        this.icon = icon;
    }

    public String id() { return id; }

    public String stateClass() { return stateClass; }

    public String groupClass() { return groupClass; }

    public String icon() { return icon; }

    /** Die sichtbare Bezeichnung. */
    public String label() { return Texts.get("status." + id); }

    /**
     * Resolves a status id by exact match. An unknown or null id falls back to `NOT_EVALUABLE`, so
     * files with unrecognised statuses are counted and styled as not evaluable.
     */
    public static StatusStyle of(String id) {
        for (StatusStyle s : values()) if (s.id.equals(id)) return s;
        return NOT_EVALUABLE;
    }
}
