package de.cybelio.pruefstand.compare.rules;

import de.cybelio.pruefstand.compare.model.DifferenceEntry;

/** Ein einzelner Unterschied mit seiner Kategorie, seinem Schlüssel und seinem Text. */
public record Difference(Category category, String key, String text) {

  /** Die Ausgabeform dieses Unterschieds. */
  public DifferenceEntry entry() {
    return new DifferenceEntry(category.id(), key, text);
  }

  /**
   * The text also serves as the key, so such differences are told apart by their full wording.
   */
  static Difference ofText(Category category, String text) {
    return new Difference(category, text, text);
  }
}
