package de.cybelio.pruefstand.analysis.pdf.resources;

import de.cybelio.pruefstand.analysis.pdf.limit.Abort;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;

/**
 * PDFBox content-stream engine that reports every image placement including its
 * CTM-derived size, for the page content and the appearances of visible annotations.
 *
 * All path operators are inert; only the CTM matters here.
 */
final class ImagePlacementEngine extends PDFGraphicsStreamEngine {

  private static final System.Logger LOG = System.getLogger(ImagePlacementEngine.class.getName());

  /** Total budget of form invocations per page; exhaustion is logged. */
  static final int FORM_BUDGET = 100_000;
  /**
   * BI is never passed to the superclass; inlineImage handles it instead.
   */
  private static final String INLINE_IMAGE = "BI";

  /** Text operators are skipped; they would only resolve fonts. */
  private static final Set<String> TEXT_OPERATORS =
      Set.of("Tf", "Tj", "TJ", "'", "\"", "d0", "d1");

  /**
   * A reported placement: {@code N} paint operators reusing one image are
   * {@code N} placements.
   *
   * @param inline non-null for inline images ({@code BI/ID/EI}), see {@link #inlineImage}.
   */
  record Placement(COSDictionary image, int pxWidth, int pxHeight,
                   double widthPt, double heightPt, Inline inline) {
  }

  /**
   * @param rawBytes length of the raw image data between {@code ID} and {@code EI}
   * @param resources the resources current at the inline image, or {@code null}
   */
  record Inline(int rawBytes, COSDictionary resources) {
  }

  /** Receives every reported placement; failures of the implementation propagate. */
  interface Sink {

    void placed(Placement placement) throws IOException;
  }

  private final Sink sink;
  /** Form XObjects currently being executed (recursion guard; entry is removed after use). */
  private final Set<COSBase> formsOnStack = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Counts down with each form invocation and may go negative once exhausted.
   */
  private int formBudget;

  ImagePlacementEngine(PDPage page, Sink sink, int formBudget) {
    super(page);
    this.sink = sink;
    this.formBudget = formBudget;
  }

  /** Page content plus the appearances of visible annotations. */
  void run() throws IOException {
    // Page content and annotations share one budget and one recursion guard.
    processPage(getPage());
    // Hidden and NoView annotations are not displayed.
    for (PDAnnotation annotation : getPage().getAnnotations()) {
      if (!annotation.isHidden() && !annotation.isNoView()) {
        showAnnotation(annotation);
      }
    }
  }

  /** Named XObject draw; every repetition of the same object counts as a placement. */
  @Override
  public void drawImage(PDImage image) throws IOException {
    // A missing /Width or /Height yields -1, which the collector's pixel gate discards.
    if (image.getCOSObject() instanceof COSDictionary dict) {
      place(dict, dict.getInt(COSName.WIDTH), dict.getInt(COSName.HEIGHT), null);
    }
  }

  /**
   * {@code BI}: the parameters are read from the operator's image dictionary, the data
   * length is measured from the raw data of the operator.
   */
  private void inlineImage(Operator operator) throws IOException {
    COSDictionary params = operator.getImageParameters();
    byte[] data = operator.getImageData();
    // Without parameters or data, no placement is reported at all.
    if (params == null || data == null || data.length == 0) {
      return; // broken inline image — nothing can be claimed about the object
    }
    // Stored so the collector can resolve named colour spaces for the inline image.
    COSDictionary resources = getResources() == null ? null : getResources().getCOSObject();
    // Abbreviated keys /W and /H are tried before the full names. If both are missing the result
    // is -1.
    place(params, params.getInt(COSName.W, COSName.WIDTH, -1),
        params.getInt(COSName.H, COSName.HEIGHT, -1), new Inline(rawLength(data), resources));
  }

  /**
   * Strips the end-of-line or single whitespace byte before {@code EI} (CR LF, or one
   * LF, CR or space), which belongs to the operator syntax and not to the data.
   */
  static int rawLength(byte[] data) {
    int n = data.length;
    // Example: 10 bytes ending in CR LF give 8. Only one delimiter is removed, so data that really
    // ends in whitespace loses at most that byte.
    if (n >= 2 && data[n - 2] == '\r' && data[n - 1] == '\n') {
      return n - 2;
    }
    if (n >= 1 && (data[n - 1] == '\n' || data[n - 1] == '\r' || data[n - 1] == ' ')) {
      return n - 1;
    }
    return n;
  }

  private void place(COSDictionary image, int pxWidth, int pxHeight, Inline inline)
      throws IOException {
    // The matrix current at the paint operator; it already includes enclosing form matrices.
    Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
    // Image space spans the unit square; the lengths of the transformed unit vectors
    // give width and height in points.
    double width = Math.hypot(ctm.getValue(0, 0), ctm.getValue(0, 1));
    double height = Math.hypot(ctm.getValue(1, 0), ctm.getValue(1, 1));
    sink.placed(new Placement(image, pxWidth, pxHeight, width, height, inline));
  }

  // --- Recursion: forms and groups; loops and nesting bombs are neutered ---

  @Override
  public void showForm(PDFormXObject form) throws IOException {
    enter(form, () -> super.showForm(form));
  }

  @Override
  public void showTransparencyGroup(PDTransparencyGroup group) throws IOException {
    enter(group, () -> super.showTransparencyGroup(group));
  }

  private void enter(PDFormXObject form, Body body) throws IOException {
    COSStream cosObject = form.getCOSObject();
    // Identity comparison on the stream; only forms that are still executing are refused.
    if (formsOnStack.contains(cosObject)) {
      return; // already being executed (cycle)
    }
    // After exhaustion every skipped form decrements again, so the warning is logged only on the
    // step from 0 to -1.
    if (formBudget <= 0) {
      if (formBudget-- == 0) {
        LOG.log(System.Logger.Level.WARNING,
            "Zu viele Formen auf einer Seite; Bilder nur teilweise erfasst");
      }
      return;
    }
    // Counts invocations, not distinct forms: one form drawn ten times uses ten.
    formBudget--;

    // Removed in finally so a sibling may draw the same form again, even after an exception.
    formsOnStack.add(cosObject);
    try {
      body.run();
    } finally {
      formsOnStack.remove(cosObject);
    }
  }

  private interface Body {

    void run() throws IOException;
  }

  @Override
  protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
    // Abort point per operator, so long or deeply nested content stays interruptible.
    Abort.check();
    if (INLINE_IMAGE.equals(operator.getName())) {
      inlineImage(operator);
    } else if (!TEXT_OPERATORS.contains(operator.getName())) {
      super.processOperator(operator, operands);
    }
  }

  // --- All other operators are inert ---

  @Override
  public void appendRectangle(Point2D first, Point2D second, Point2D third, Point2D fourth) {
    // inert
  }

  @Override
  public void clip(int windingRule) {
    // inert
  }

  @Override
  public void moveTo(float x, float y) {
    // inert
  }

  @Override
  public void lineTo(float x, float y) {
    // inert
  }

  @Override
  public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    // inert
  }

  @Override
  public Point2D getCurrentPoint() {
    // A fresh origin point on every call; path tracking is not needed for image sizes.
    return new Point2D.Float();
  }

  @Override
  public void closePath() {
    // inert
  }

  @Override
  public void endPath() {
    // inert
  }

  @Override
  public void strokePath() {
    // inert
  }

  @Override
  public void fillPath(int windingRule) {
    // inert
  }

  @Override
  public void fillAndStrokePath(int windingRule) {
    // inert
  }

  @Override
  public void shadingFill(COSName shadingName) {
    // inert
  }
}
