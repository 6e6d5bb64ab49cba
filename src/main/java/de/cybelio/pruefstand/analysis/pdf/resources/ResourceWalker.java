package de.cybelio.pruefstand.analysis.pdf.resources;

import de.cybelio.pruefstand.analysis.pdf.limit.Abort;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Walks the complete resource tree of a document — page resources, form XObjects
 * (including pattern cells and group resources), annotation/widget appearance streams
 * and extended graphics state dictionaries — and hands every resource to a
 * {@link Visitor}. Resources shared between pages or streams are visited once.
 *
 * This walker tolerates broken input: a cyclical resource graph, excessive nesting or
 * broken entries skip the offending resource instead of aborting the whole traversal.
 * Single resources are guarded independently, so the remainder of the walk still
 * reaches the visitor.
 */
public final class ResourceWalker {

  /** Beyond this nesting depth chains are truncated (against deliberately deep graphs). */
  static final int MAX_DEPTH = 50;

  private static final System.Logger LOG = System.getLogger(ResourceWalker.class.getName());

  /**
   * Callback-Methoden laufen im Allgemeinen in einem Guard innerhalb des Walkers —
   * eine Ausnahme im Callback überspringt die Ressource, statt den ganzen Traversal abzubrechen.
   */
  public interface Visitor {

    default void page(PDPage page) {
    }

    default void form(COSStream form) {
    }

    /**
     * @param resources the resources the image was found in (needed to resolve named color
     *     spaces)
     */
    default void image(COSStream image, COSDictionary resources) {
    }

    default void font(COSDictionary font) {
    }

    default void graphicsState(COSDictionary state) {
    }
  }

  private final Visitor visitor;
  /**
   * An identity set: the same object reached through several pages, forms or categories is visited
   * once.
   */
  private final Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());

  private ResourceWalker(Visitor visitor) {
    this.visitor = visitor;
  }

  /**
   * The outer guard covers failures while iterating the page tree. The inner guard isolates each
   * page.
   */
  public static void walk(PDDocument doc, Visitor visitor) {
    ResourceWalker walker = new ResourceWalker(visitor);
    walker.guarded(() -> {
      for (PDPage page : doc.getPages()) {
        walker.guarded(() -> walker.page(page));
      }
    });
  }

  private void page(PDPage page) {
    // If this callback throws, the whole page is skipped, resources and annotations included.
    visitor.page(page);
    guarded(() -> {
      if (page.getResources() != null) {
        resources(page.getResources().getCOSObject(), 0);
      }
    });
    // Read raw and resolved one by one, so a single broken annotation skips only itself.
    COSArray annotations = page.getCOSObject().getCOSArray(COSName.ANNOTS);
    if (annotations != null) {
      for (COSBase annotation : annotations) {
        guarded(() -> annotation(resolve(annotation)));
      }
    }
  }

  private void annotation(COSBase annotation) {
    if (!(annotation instanceof COSDictionary dict)
        || !(dict.getDictionaryObject(COSName.AP) instanceof COSDictionary ap)) {
      return;
    }
    // /N, /R and /D share one entry shape: a stream or a state dictionary of streams.
    for (COSName kind : new COSName[]{COSName.N, COSName.R, COSName.D}) {
      COSBase entry = ap.getDictionaryObject(kind);
      if (entry instanceof COSStream stream) {
        // Appearance streams start at depth 1, one level below the page resources.
        form(stream, 1);
      } else if (entry instanceof COSDictionary states) {
        for (COSBase state : states.getValues()) {
          if (resolve(state) instanceof COSStream stream) {
            form(stream, 1);
          }
        }
      }
    }
  }

  private void form(COSStream form, int depth) {
    // Marked as seen before the visitor runs, so a form whose callback throws is not visited
    // again.
    if (depth > MAX_DEPTH || !seen.add(form)) {
      return; // too deep or already visited (covers self-reference)
    }
    visitor.form(form);
    ownResources(form, depth);
  }

  private void ownResources(COSDictionary owner, int depth) {
    if (owner.getDictionaryObject(COSName.RESOURCES) instanceof COSDictionary resources) {
      resources(resources, depth);
    }
  }

  private void resources(COSDictionary resources, int depth) {
    // A resource dictionary shared by several forms is walked only once.
    if (depth > MAX_DEPTH || !seen.add(resources)) {
      return;
    }
    // Every entry runs in its own guard, so one broken entry does not end the category.
    each(resources, COSName.XOBJECT, entry -> xObject(entry, resources, depth));
    each(resources, COSName.FONT, entry -> font(entry, depth));
    each(resources, COSName.EXT_G_STATE, entry -> graphicsState(entry, depth));
    // Only tiling patterns are streams. Shading patterns are dictionaries and are skipped here.
    // The pattern cell itself is not reported as a form, only its resources are walked.
    each(resources, COSName.PATTERN, entry -> {
      if (entry instanceof COSStream tiling) {
        ownResources(tiling, depth + 1);
      }
    });
  }

  private void xObject(COSBase entry, COSDictionary resources, int depth) {
    if (!(entry instanceof COSStream stream)) {
      return;
    }
    COSName subtype = stream.getCOSName(COSName.SUBTYPE);
    if (COSName.FORM.equals(subtype)) {
      form(stream, depth + 1);
    } else if (COSName.IMAGE.equals(subtype) && seen.add(stream)) {
      visitor.image(stream, resources);
    }
  }

  private void font(COSBase entry, int depth) {
    if (!(entry instanceof COSDictionary font)) {
      return;
    }
    // Fonts may carry their own /Resources (Type 3 glyph procedures).
    if (seen.add(font)) {
      visitor.font(font);
    }
    ownResources(font, depth + 1);
  }

  private void graphicsState(COSBase entry, int depth) {
    if (!(entry instanceof COSDictionary state)) {
      return;
    }
    if (seen.add(state)) {
      visitor.graphicsState(state);
    }
    // A soft mask's group /G is walked only for its resources and is not reported as a form.
    if (state.getDictionaryObject(COSName.SMASK) instanceof COSDictionary mask
        && mask.getDictionaryObject(COSName.G) instanceof COSStream group) {
      ownResources(group, depth + 1);
    }
  }

  /** Visits each member of the sub-dictionary whose members may be indirect. */
  private void each(COSDictionary resources, COSName category, Consumer<COSBase> action) {
    if (!(resources.getDictionaryObject(category) instanceof COSDictionary entries)) {
      return;
    }
    for (COSName name : entries.keySet()) {
      // getDictionaryObject resolves indirect members before the action sees them.
      guarded(() -> action.accept(entries.getDictionaryObject(name)));
    }
  }

  private static COSBase resolve(COSBase base) {
    return base instanceof COSObject object ? object.getObject() : base;
  }

  private void guarded(Runnable step) {
    // Interruptible between resources: the traversal is where a hostile structure
    // spends its wall-clock time.
    Abort.check();
    try {
      step.run();
    } catch (RuntimeException | StackOverflowError problem) {
      // StackOverflowError: deeply nested cyclical structures can exceed the stack
      // before the crawler runs out of new objects to visit.
      Abort.rethrowIfSignal(problem);
      LOG.log(System.Logger.Level.DEBUG, "Ressource nicht lesbar", problem);
    }
  }
}
