package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.TagNode;
import de.cybelio.pruefstand.report.pdf.TagType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/// Tabellenwerk des Kurzberichts: Spalten fester oder flexibler Breite, Kopf- und Datenzeilen mit
/// Innenabstand und Trennlinien, getaggt als `Table` mit `THead` und `TBody`.
///
/// Jede Zelle wird gegen ihre Spaltenbreite abzüglich des seitlichen Innenabstands gemessen; die
/// höchste Zelle bestimmt die Zeilenhöhe.
final class Table {

  /// Spalte: feste Breite oder 0 für flexibel, optional mit Trennstrich links.
  record Column(float width, boolean divider) {
    /**
     * A fixed width of 0 cannot be told apart from flex() and is treated as flexible.
     */
    static Column fixed(float width) {
      return new Column(width, false);
    }

    static Column flex() {
      return new Column(0, false);
    }

    Column divided() {
      return new Column(width, true);
    }
  }

  /// Tabellenzelle.
  record Cell(Content content, int span, boolean head) {
    static Cell of(Content content) {
      return new Cell(content, 1, false);
    }

    static Cell head(Content content) {
      return new Cell(content, 1, true);
    }

    Cell span(int cols) {
      return new Cell(content, cols, head);
    }
  }

  /// Zellfolge einer Zeile mit Innenabstand oben und unten, Trennlinie und Zusammenhalt mit der
  /// nächsten Zeile.
  record Row(List<Cell> cells, float padTop, float padBottom, boolean ruled, boolean keep) {
    Row keepWithNext() {
      return new Row(cells, padTop, padBottom, ruled, true);
    }

    Row unruled() {
      return new Row(cells, padTop, padBottom, false, keep);
    }

    Row padding(float top, float bottom) {
      return new Row(cells, top, bottom, ruled, keep);
    }
  }

  private final List<Column> columns;

  private final float[] widths;

  private final float padX;

  private final List<Row> head = new ArrayList<>();

  private final List<Row> body = new ArrayList<>();

  /// Tabellen- und Body-Tag, einmal angelegt und für alle weiteren Zeilen wiederverwendet.
  private TagNode tableTag;
  /**
   * These tags tie one Table instance to one tagged output; drawRow reuses them on every later
   * call.
   */
  private TagNode bodyTag;

  Table(List<Column> columns, float width, float padX) {
    // Widths are computed once here from the given width; a different width needs a new table.
    this.columns = List.copyOf(columns);
    this.padX = padX;
    this.widths = widths(columns, width);
  }

  /// Kopfzeile mit 1 mm Innenabstand oben und unten.
  Table head(List<Cell> row) {
    // Head rows are ruled and kept with the next row.
    head.add(new Row(row, Style.mm(1), Style.mm(1), true, true));
    return this;
  }

  /// Tabellenzeile.
  Table row(Row row) {
    body.add(row);
    return this;
  }

  List<Row> body() {
    return body;
  }

  List<Row> headRows() {
    return head;
  }

  /// Zeile mit gleichem Innenabstand oben und unten.
  static Row row(List<Cell> cells, float pad) {
    // Body rows made here are ruled but not kept with the next row.
    return new Row(cells, pad, pad, true, false);
  }

  /// Höhe des Kopfes.
  float headHeight(Pen pen) {
    float h = 0;
    for (var row : head) {
      h += height(pen, row);
    }
    return h;
  }

  /// Zeilenhöhe aus der höchsten Zelle und dem Innenabstand.
  float height(Pen pen, Row row) {
    float content = 0;
    int column = 0;
    for (var cell : row.cells()) {
      // Advancing by span keeps later cells on their own column. A cell is measured against its
      // spanned columns minus padX on both sides.
      content = Math.max(content, cell.content().height(pen, inner(column, cell.span())));
      column += cell.span();
    }
    return row.padTop() + content + row.padBottom();
  }

  /// Zeichnet den Kopf; gibt seine Höhe zurück.
  float drawHead(Pen pen, TagNode parent, float x, float top, boolean tagged)
      throws IOException {
    TagNode headTag = null;
    if (tagged) {
      /// Das Tabellen-Tag wird hier angelegt; die Datenzeilen hängen später darunter.
      tableTag = parent.add(TagType.TABLE);
      // Each tagged call creates a new Table element; rows drawn afterwards hang under the latest
      // one.
      headTag = tableTag.add(TagType.THEAD);
    }
    float y = top;
    for (int i = 0; i < head.size(); i++) {
      var row = head.get(i);
      float h = height(pen, row);
      boolean last = i == head.size() - 1;
      // Untagged head drawing passes null down to every cell.
      drawCells(pen, headTag == null ? null : headTag.add(TagType.TR), row, x, y, h, true);
      y += h;
      /// Stark liegt unter der letzten Kopfzeile, schwach unter jeder anderen.
      pen.rule(x, x + total(), y, last ? Style.mm(0.3) : Style.mm(0.25),
               last ? Style.CTL : Style.LINE);
    }
    return y - top;
  }

  /// Zeichnet eine Datenzeile; gibt ihre Höhe zurück.
  float drawRow(Pen pen, TagNode parent, Row row, float x, float top) throws IOException {
    // Without a tagged head, the Table element is created on the first row, and only then is
    // parent used. drawRow always tags, so that first call needs a non-null parent.
    if (tableTag == null) {
      tableTag = parent.add(TagType.TABLE);
    }
    if (bodyTag == null) {
      bodyTag = tableTag.add(TagType.TBODY);
    }
    float h = height(pen, row);
    drawCells(pen, bodyTag.add(TagType.TR), row, x, top, h, false);
    if (row.ruled()) {
      // The body rule sits at the row's lower edge and is thinner than both head rules.
      pen.rule(x, x + total(), top + h, Style.mm(0.2), Style.LINE);
    }
    return h;
  }

  float total() {
    float sum = 0;
    for (float w : widths) {
      sum += w;
    }
    return sum;
  }

  private void drawCells(Pen pen, TagNode tr, Row row, float x, float top, float h, boolean headRow)
      throws IOException {
    int column = 0;
    float cx = x;
    for (var cell : row.cells()) {
      float w = span(column, cell.span());
      TagNode tag = tr == null ? null : cellTag(tr, cell, headRow);
      var content = cell.content();
      float inner = w - 2 * padX;
      float contentHeight = content.height(pen, inner);
      /// Kopfzellen sitzen unten an, Datenzellen oben.
      float y = headRow ? top + h - row.padBottom() - contentHeight : top + row.padTop();
      content.draw(pen, tag, cx + padX, y, inner);
      // A divider is a vertical line at the column's left edge spanning the full row height;
      // column 0 never draws one.
      if (columns.get(column).divider() && column > 0) {
        pen.canvas().line(cx, top, cx, top + h, Style.mm(0.25), Style.LINE);
      }
      cx += w;
      column += cell.span();
    }
  }

  private static TagNode cellTag(TagNode tr, Cell cell, boolean headRow) {
    // Cells in a head row are column headers. Body cells marked head become row headers, and all
    // others are TD.
    var tag = headRow
        ? tr.th(TagNode.Scope.COLUMN)
        : (cell.head() ? tr.th(TagNode.Scope.ROW) : tr.add(TagType.TD));
    return tag.colSpan(cell.span());
  }

  private float inner(int column, int span) {
    return span(column, span) - 2 * padX;
  }

  private float span(int column, int span) {
    float w = 0;
    // A span past the last column is cut off at the table edge.
    for (int i = column; i < Math.min(widths.length, column + span); i++) {
      w += widths[i];
    }
    return w;
  }

  /// Feste Spalten behalten ihre Breite, die Restbreite teilen sich die flexiblen Spalten.
  private static float[] widths(List<Column> columns, float width) {
    float fixed = 0;
    int flex = 0;
    for (var column : columns) {
      fixed += column.width();
      flex += column.width() == 0 ? 1 : 0;
    }
    // The remaining width is split evenly; e.g. 500 pt with 200 pt fixed and two flexible columns
    // gives 150 pt each. If the fixed widths exceed the width, flexible columns get 0, and with no
    // flexible columns total() can differ from the width.
    float share = flex == 0 ? 0 : Math.max(0, width - fixed) / flex;
    var out = new float[columns.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = columns.get(i).width() == 0 ? share : columns.get(i).width();
    }
    return out;
  }
}
