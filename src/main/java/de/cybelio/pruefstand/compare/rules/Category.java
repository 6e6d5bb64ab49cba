/*
 * Four difference categories, declared in summary order so values() and compareTo follow it; each
 * carries a fixed text id that id() returns.
 */
package de.cybelio.pruefstand.compare.rules;

/** Kategorie eines Unterschieds; die Reihenfolge ist die der Zusammenfassung. */
public enum Category {
  SIZE("groesse"),
  QUALITY("qualitaet"),
  CONFORMANCE("konformitaet"),
  ACCESSIBILITY("barrierefreiheit");

  private final String id;

  Category(String id) {
    this.id = id;
  }

  /** Kennung der Kategorie, z. B. "konformitaet". */
  public String id() {
    return id;
  }
}
