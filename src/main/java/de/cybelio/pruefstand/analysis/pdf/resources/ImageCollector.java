package de.cybelio.pruefstand.analysis.pdf.resources;

import de.cybelio.pruefstand.analysis.pdf.limit.Abort;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Summarises the images of a document: where they are drawn (DPI) and how they are
 * stored (compression, color space, bit depth).
 */
public final class ImageCollector {

  /** Ignore anything drawn smaller than this on either edge. */
  static final double MIN_DISPLAY_PT = 36.0; // half an inch

  /** Ignore images with fewer pixels than this on either edge. */
  static final int MIN_PIXELS = 32;

  private static final System.Logger LOG = System.getLogger(ImageCollector.class.getName());

  /** Pure ASCII encodings, which are no compression. */
  private static final Set<String> NO_COMPRESSION =
      Set.of("ASCII85Decode", "ASCIIHexDecode");

  /** Abbreviated filter names as used by inline images. */
  private static final Map<String, String> FILTER_ABBREVIATIONS = Map.of(
      "AHx", "ASCIIHexDecode",
      "A85", "ASCII85Decode",
      "LZW", "LZWDecode",
      "Fl", "FlateDecode",
      "RL", "RunLengthDecode",
      "CCF", "CCITTFaxDecode",
      "DCT", "DCTDecode");

  private static final Map<String, String> COLOR_ABBREVIATIONS = Map.of(
      "G", "DeviceGray", "RGB", "DeviceRGB", "CMYK", "DeviceCMYK", "I", "Indexed");

  private static final Set<String> COLOR_FAMILIES = Set.of(
      "DeviceGray", "DeviceRGB", "DeviceCMYK", "CalGray", "CalRGB",
      "Lab", "ICCBased", "Indexed", "Pattern", "Separation", "DeviceN");

  private ImageCollector() {
  }

  public static ImageSummary collect(PDDocument doc) {
    return collect(doc, ImagePlacementEngine.FORM_BUDGET);
  }

  // Package-private with an adjustable form budget per page.
  static ImageSummary collect(PDDocument doc, int formBudget) {
    // Two passes fill one tally. The walker sees each image XObject once and adds its bytes and
    // description. The page engine adds every placement, including inline images.
    Tally tally = new Tally();
    ResourceWalker.walk(doc, new ResourceWalker.Visitor() {
      @Override
      public void image(COSStream image, COSDictionary resources) {
        // A negative length counts as zero so it cannot reduce the total.
        tally.dataBytes += Math.max(0, image.getLength());
        tally.describe(image, resources);
      }
    });
    try {
      // Iterating the page tree can fail part-way. The outer catch keeps the placements already
      // gathered from earlier pages.
      for (PDPage page : doc.getPages()) {
        try {
          new ImagePlacementEngine(page, tally::placed, formBudget).run();
        } catch (Exception | StackOverflowError problem) {
          Abort.rethrowIfSignal(problem);
          LOG.log(System.Logger.Level.DEBUG, "Seiteninhalt nicht lesbar", problem);
        }
      }
    } catch (RuntimeException problem) {
      Abort.rethrowIfSignal(problem);
      LOG.log(System.Logger.Level.DEBUG, "Seitenbaum nicht lesbar", problem);
    }
    return tally.summary();
  }

  /** Running tallies; the placement bookkeeping is the sink of the page engine. */
  private static final class Tally {

    /**
     * Counted for every placement, including those the size gate later ignores for DPI.
     */
    int placements;
    long dataBytes;
    /**
     * minDpi, maxDpi and minBits stay null until the first qualifying value arrives.
     */
    Double minDpi;
    Double maxDpi;
    final Set<String> compression = new LinkedHashSet<>();
    final Set<String> colorSpaces = new LinkedHashSet<>();
    Integer minBits;

    void placed(ImagePlacementEngine.Placement placement) {
      placements++;
      if (placement.inline() != null) {
        // Count inline data before any size gate: it is in the file even if tiny.
        dataBytes += placement.inline().rawBytes();
        describe(placement.image(), placement.inline().resources());
      }
      int px = Math.min(placement.pxWidth(), placement.pxHeight());
      // The gate excludes small placements from DPI only. It also rules out division by zero:
      // widthPt and heightPt are at least 36 below.
      if (Math.min(placement.widthPt(), placement.heightPt()) < MIN_DISPLAY_PT
          || px < MIN_PIXELS) {
        return;
      }
      // Pixels per inch at 72 pt per inch. Example: 600 px over 144 pt gives 300 dpi. The smaller
      // of the two axes is kept.
      double dpi = Math.min(
          placement.pxWidth() / (placement.widthPt() / 72),
          placement.pxHeight() / (placement.heightPt() / 72));
      // One decimal place: 299.96 becomes 300.0.
      double rounded = Math.round(dpi * 10) / 10.0;
      minDpi = minDpi == null ? rounded : Math.min(minDpi, rounded);
      maxDpi = maxDpi == null ? rounded : Math.max(maxDpi, rounded);
    }

    /**
     * Filters, colour spaces and bit depth describe the image object and are recorded
     * regardless of the size cut-off applied to placements.
     */
    void describe(COSDictionary image, COSDictionary resources) {
      // Inline images use /F, and each filter of a chain is listed. ASCII encodings are skipped
      // because they do not compress.
      for (String filter : names(image.getDictionaryObject(COSName.FILTER, COSName.F))) {
        String full = FILTER_ABBREVIATIONS.getOrDefault(filter, filter);
        if (!NO_COMPRESSION.contains(full)) {
          compression.add(full);
        }
      }
      // Image masks have no colour space, so none is recorded for them.
      if (image.getBoolean(COSName.IMAGE_MASK, COSName.IM, false)) {
        bits(1); // ImageMasks are 1-bit bitmaps with no BPC entry
        return;
      }
      String colorSpace = ImageCollector.colorSpace(
          image.getDictionaryObject(COSName.COLORSPACE, COSName.CS), resources);
      if (colorSpace != null) {
        colorSpaces.add(colorSpace);
      }
      // A missing /BitsPerComponent yields -1 and is ignored, like any non-positive value.
      int bpc = image.getInt(COSName.BITS_PER_COMPONENT, COSName.BPC, -1);
      if (bpc > 0) {
        bits(bpc);
      }
    }

    private void bits(int bpc) {
      minBits = minBits == null ? bpc : Math.min(minBits, bpc);
    }

    ImageSummary summary() {
      return new ImageSummary(placements, dataBytes, minDpi, maxDpi,
          List.copyOf(compression), List.copyOf(colorSpaces), minBits);
    }
  }

  /**
   * Colour space family: an array by its first element, a name directly or via the
   * named colour spaces of the given resources.
   */
  private static String colorSpace(COSBase value, COSDictionary resources) {
    // An array is named by its first element, e.g. [/ICCBased stream] gives ICCBased.
    if (value instanceof COSArray array && array.size() > 0) {
      return colorSpace(array.getObject(0), null);
    }
    if (value instanceof COSName name) {
      // Inline images may use abbreviations such as /RGB or /I.
      String plain = COLOR_ABBREVIATIONS.getOrDefault(name.getName(), name.getName());
      if (COLOR_FAMILIES.contains(plain)) {
        return plain;
      }
      // A name outside the known families is looked up in the resources' /ColorSpace. The
      // recursion passes null resources, so at most one lookup happens and a self-referring name
      // cannot loop.
      if (resources != null
          && resources.getDictionaryObject(COSName.COLORSPACE) instanceof COSDictionary named) {
        return colorSpace(named.getDictionaryObject(name), null);
      }
      return null;
    }
    // Any other value type gives null and no colour space is recorded.
    return null;
  }

  private static List<String> names(COSBase value) {
    if (value instanceof COSName name) {
      return List.of(name.getName());
    }
    if (value instanceof COSArray array) {
      // Array members may be indirect, so they are resolved first. Entries that are not names are
      // dropped.
      return array.toList().stream()
          .map(ImageCollector::resolve)
          .filter(COSName.class::isInstance)
          .map(n -> ((COSName) n).getName())
          .toList();
    }
    return List.of();
  }

  private static COSBase resolve(COSBase base) {
    return base instanceof COSObject object ? object.getObject() : base;
  }
}
