package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.report.pdf.PdfaDocument;
import de.cybelio.pruefstand.report.pdf.TaggedCanvas;
import de.cybelio.pruefstand.workspace.Version;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/// Der Kurzbericht als PDF/A-Dokument: eine Titelseite, dahinter höchstens zwei Folgeseiten mit dem
/// Beweisanhang aus [Evidence].
///
/// Passt der Anhang nicht auf zwei Folgeseiten, werden zuerst Hinweise bis zu ihrer Untergrenze,
/// dann Dateien und zuletzt die übrigen Hinweise gekürzt.
public final class ShortReport {

  private ShortReport() {}

  /// Titelseite plus höchstens zwei Folgeseiten.
  public static final int MAX_PAGES = 3;

  /// Was der Kurzbericht geschrieben hat.
  public record Outcome(int pages, int notesShown, int notesTotal, int filesShown, int filesTotal,
      /// Unterkante des Inhalts der Titelseite.
      float frontBottom,
      /// Je Folgeseite die Unterkante ihres Fließinhalts.
      List<Float> flowBottoms,
      /// Die Unterkante des Satzraums.
      float limit) { }

  public static Outcome write(ComparisonResult result, Path target)
      throws IOException {
    var data = ReportData.of(result);
    // try-with-resources closes the document even when setting a page or saving fails.
    try (var doc = PdfaDocument.create("Abgleich konvertierter Dateien", Instant.now())) {
      var pen = new Pen(doc.fonts());
      /// Das Budget steht fest, bevor die erste Seite gesetzt wird: die Seitenzahl im Fuß hängt davon ab.
      var budget = Budget.fit(pen, data);

      // Front page plus the flow pages of the plan. This exceeds MAX_PAGES only if the budget had
      // nothing left to cut.
      var pages = 1 + Flow.pages(budget.plan());
      /// Front page.
      TaggedCanvas page = doc.addPage();
      pen.page(page);
      float frontBottom = new FrontPage(data, pen, doc.root()).draw();
      var version = Version.current();
      Sheet.footer(pen, version, result.id(), 1, pages);

      // One entry per flow page; index 0 is the second sheet.
      var bottoms = new Float[pages - 1];
      for (int blatt = 0; blatt < pages - 1; blatt++) {
        pen.page(doc.addPage());
        Sheet.runningHead(pen, result.id());
        // Every placement carries its page index, so the whole plan is scanned once per page.
        for (var placement : budget.plan()) {
          if (placement.page() == blatt) {
            placement.draw(pen, doc.root(), Sheet.LEFT);
          }
        }
        bottoms[blatt] = Flow.bottom(pen, budget.plan(), blatt);
        // Page numbers start at 1 with the front page, so flow index 0 is page 2.
        Sheet.footer(pen, version, result.id(), blatt + 2, pages);
      }
      doc.save(target);
      // Shown counts come from the budget and totals from the data. The file total is the
      // ranking's candidates, not the size of top().
      return new Outcome(pages, budget.notes(), data.notes.total(), budget.files(),
                         data.ranking.candidates(),
                         frontBottom, List.of(bottoms), Sheet.BOTTOM);
    }
  }

  /// Sucht die größte Zahl an Hinweisen und Dateien (je höchstens 20), deren Fließsatz auf zwei
  /// Folgeseiten passt.
  private record Budget(int notes, int files, List<Flow.Placement> plan) {
    static Budget fit(Pen pen, ReportData data) {
      // Both start at a cap of 20, or lower if fewer exist.
      int notes = Math.min(Notes.LIMIT, data.notes.total());
      int files = Math.min(Ranking.LIMIT, data.ranking.top().size());
      /// Hinweise werden zuerst nur bis zu dieser Untergrenze gekürzt.
      int floor = Math.min(notes, data.notes.floor());
      // Each pass lowers notes or files by one or returns, so the loop ends after at most notes +
      // files + 1 plans.
      while (true) {
        // The plan is rebuilt from scratch each pass with the reduced counts.
        var plan = Flow.plan(pen, Evidence.units(data, notes, files), Sheet.FLOW_TOP, Sheet.BOTTOM);
        if (Flow.pages(plan) <= 2) {
          return new Budget(notes, files, plan);
        }
        if (notes > floor) {
          notes--;
        } else if (files > 0) {
          files--;
        } else if (notes > 0) {
          /// Keine Dateien mehr übrig: nun auch die Hinweise unter der Untergrenze kürzen.
          notes--;
        } else {
          /// Nichts mehr zu kürzen.
          return new Budget(notes, files, plan);
        }
      }
    }
  }
}
