package de.cybelio.pruefstand.analysis.pdf.resources;

/**
 * Detected <em>live</em> transparency, by the place where it was found.
 */
public record TransparencySummary(
    /** A page with a transparency group ({@code /Group} with {@code /S /Transparency}). */
    boolean pageGroup,
    /** An ExtGState with an opacity {@code ca/CA} below 1.0 or a soft mask. */
    boolean graphicsState,
    /** An image with a soft-mask image ({@code /SMask}). */
    boolean imageSoftMask,
    /** A form XObject with a {@code /Group} dictionary. */
    boolean formGroup) {

  /**
   * All false when no page was reachable or every resource failed to read.
   */
  public boolean any() {
    return pageGroup || graphicsState || imageSoftMask || formGroup;
  }
}
