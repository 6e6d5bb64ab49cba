/*
 * Walks the document's resources once through ResourceWalker and sets four flags on live
 * transparency: a page transparency group, an ExtGState with alpha below 1 or a soft-mask
 * dictionary, an image carrying a soft-mask stream, or a form with any group dictionary. Flags
 * only ever switch on, so the visit order never changes the result.
 */
package de.cybelio.pruefstand.analysis.pdf.resources;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/** Detects live transparency — see {@link TransparencySummary}. */
public final class TransparencyCollector {

  private static final COSName TRANSPARENCY = COSName.getPDFName("Transparency");

  private TransparencyCollector() {
  }

  public static TransparencySummary collect(PDDocument doc) {
    // Index order matches the summary constructor: 0 page group, 1 graphics state, 2 image mask, 3
    // form group; an array because the visitor callbacks cannot reassign captured locals.
    boolean[] found = new boolean[4];
    ResourceWalker.walk(doc, new ResourceWalker.Visitor() {
      @Override
      public void page(PDPage page) {
        found[0] |= isTransparencyGroup(page.getCOSObject().getDictionaryObject(COSName.GROUP));
      }

      @Override
      public void graphicsState(COSDictionary state) {
        // Checks both stroking (/CA) and non-stroking (/ca) alpha.
        found[1] |= below1(state.getDictionaryObject(COSName.CA))
            || below1(state.getDictionaryObject(COSName.CA_NS))
            || isSoftMask(state.getDictionaryObject(COSName.SMASK));
      }

      @Override
      public void image(COSStream image, COSDictionary resources) {
        found[2] |= image.getDictionaryObject(COSName.SMASK) instanceof COSStream;
      }

      @Override
      public void form(COSStream form) {
        // Unlike pages, any group dictionary counts here, whatever its /S.
        found[3] |= form.getDictionaryObject(COSName.GROUP) instanceof COSDictionary;
      }
    });
    return new TransparencySummary(found[0], found[1], found[2], found[3]);
  }

  private static boolean isTransparencyGroup(COSBase group) {
    return group instanceof COSDictionary dict && TRANSPARENCY.equals(dict.getCOSName(COSName.S));
  }

  /** Below 1.0 counts as active; a missing or non-numeric alpha does not. */
  private static boolean below1(COSBase alpha) {
    return alpha instanceof COSNumber number && number.floatValue() < 1f;
  }

  // Any soft-mask dictionary counts; /SMask /None is a name and does not.
  private static boolean isSoftMask(COSBase mask) {
    return mask instanceof COSDictionary;
  }
}
