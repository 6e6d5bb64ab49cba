package de.cybelio.pruefstand.analysis.pdf.resources;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Collects the fonts reachable from the pages — their names and whether they are
 * embedded. Fonts only listed in the AcroForm default resources (/DR) are not visited.
 */
public final class FontCollector {

  // Subset fonts carry a random prefix: "ABCDEF+Arial" is the same font as "Arial".
  private static final Pattern SUBSET_PREFIX = Pattern.compile("^[A-Z]{6}\\+");

  // Type 3 fonts paint their own glyphs from PDF streams. There is no font program to
  // embed, so they are never reported as not embedded.
  private static final COSName TYPE3 = COSName.getPDFName("Type3");

  private FontCollector() {
  }

  /**
   * Names are kept in first-seen order without duplicates. Every name in notEmbedded is also in
   * the full list.
   */
  public static FontSummary collect(PDDocument doc) {
    Set<String> all = new LinkedHashSet<>();
    Set<String> notEmbedded = new LinkedHashSet<>();
    ResourceWalker.walk(doc, new ResourceWalker.Visitor() {
      @Override
      public void font(COSDictionary font) {
        // For Type 0 fonts, the first descendant supplies both the name and the embedding check.
        COSDictionary described = describedFont(font);
        String name = name(font, described);
        if (name == null) {
          return;
        }
        all.add(name);
        // The subtype is tested on the font that was visited, not on its descendant.
        if (!TYPE3.equals(font.getCOSName(COSName.SUBTYPE)) && !embedded(described)) {
          notEmbedded.add(name);
        }
      }
    });
    return new FontSummary(List.copyOf(all), List.copyOf(notEmbedded));
  }

  /** Type 0's own dictionary (/Encoding, /DescendantFonts) is no font descriptor. */
  private static COSDictionary describedFont(COSDictionary font) {
    if (COSName.TYPE0.equals(font.getCOSName(COSName.SUBTYPE))) {
      COSArray descendants = font.getCOSArray(COSName.DESCENDANT_FONTS);
      if (descendants != null && descendants.size() > 0
          && descendants.getObject(0) instanceof COSDictionary descendant) {
        return descendant;
      }
    }
    return font;
  }

  private static String name(COSDictionary font, COSDictionary described) {
    // Lookup order is the descendant's /BaseFont, then the font's own /BaseFont, then /Name. A
    // font without any of these is left out.
    String name = described.getNameAsString(COSName.BASE_FONT);
    if (name == null) {
      name = font.getNameAsString(COSName.BASE_FONT);
    }
    if (name == null) {
      name = font.getNameAsString(COSName.NAME);
    }
    if (name == null) {
      return null;
    }
    // "ABCDEF+Arial" becomes "Arial"; only the leading prefix is removed. A bare "ABCDEF+" turns
    // blank and is dropped.
    String plain = SUBSET_PREFIX.matcher(name).replaceFirst("");
    return plain.isBlank() ? null : plain;
  }

  private static boolean embedded(COSDictionary font) {
    // A missing descriptor counts as not embedded. Any one of /FontFile, /FontFile2 or /FontFile3
    // counts as embedded.
    COSDictionary descriptor = font.getCOSDictionary(COSName.FONT_DESC);
    return descriptor != null
        && (descriptor.containsKey(COSName.FONT_FILE)
        || descriptor.containsKey(COSName.FONT_FILE2)
        || descriptor.containsKey(COSName.FONT_FILE3));
  }
}
