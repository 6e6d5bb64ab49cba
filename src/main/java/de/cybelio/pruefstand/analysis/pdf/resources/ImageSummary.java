package de.cybelio.pruefstand.analysis.pdf.resources;

import java.util.List;

public record ImageSummary(
    /** Anzahl der Einbindungen (jede Instanz zählt). */
    int placements,
    /** Summe aller Bilddatenlängen. */
    long dataBytes,
    /** Niedrigste/höchste Auflösung (DPI); null ohne ausreichend große Bilder. */
    Double minDpi,
    Double maxDpi,
    List<String> compression,
    List<String> colorSpaces,
    /** Niedrigste Bittiefe/Komponente; null, wenn kein Bild eine Bittiefe hat. */
    Integer minBitsPerComponent) {

  /**
   * Only the lists need copying; minDpi, maxDpi and minBitsPerComponent stay null when nothing
   * qualified.
   */
  public ImageSummary {
    compression = List.copyOf(compression);
    colorSpaces = List.copyOf(colorSpaces);
  }
}
