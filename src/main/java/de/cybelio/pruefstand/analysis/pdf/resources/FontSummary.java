package de.cybelio.pruefstand.analysis.pdf.resources;

import java.util.List;

public record FontSummary(
    /** Alle verwendeten Fonts (ohne Subset-Prefix), dedupliziert. */
    List<String> fonts,
    /** Davon die, deren Schriftdatei nicht eingebettet ist. Leer ist gut. */
    List<String> notEmbedded) {

  /**
   * List.copyOf rejects null lists and null elements and keeps both lists unmodifiable.
   */
  public FontSummary {
    fonts = List.copyOf(fonts);
    notEmbedded = List.copyOf(notEmbedded);
  }
}
