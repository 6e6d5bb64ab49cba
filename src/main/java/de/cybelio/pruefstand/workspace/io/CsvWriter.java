/*
 * Appends semicolon-separated rows to one file, so repeated runs keep extending the same table.
 * create decides once, before opening, whether the file is new, and only a new file gets the BOM
 * and the header row. writeRow cleans and quotes each field, then writes and flushes the row. It
 * is synchronized so rows from several threads never interleave. decimal turns numbers into
 * comma-decimal field text.
 */
package de.cybelio.pruefstand.workspace.io;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/** Schreibt CSV mit Semikolon als Trenner und Komma als Dezimalzeichen, UTF-8 mit BOM. */
public final class CsvWriter implements Closeable {

    private final BufferedWriter writer;

    private CsvWriter(BufferedWriter writer) {
        this.writer = writer;
    }

    /** Legt die Datei an, oder hängt an eine vorhandene an; die Kopfzeile nur in eine neue. */
    public static CsvWriter create(Path file, List<String> header) throws IOException {
        // This is checked before opening, because opening with CREATE makes the file exist; an
        // existing empty file also counts as new and gets the BOM and header.
        boolean fresh = !Files.exists(file) || Files.size(file) == 0;
        CsvWriter csv = new CsvWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND));
        if (fresh) {
            // The UTF-8 writer encodes this character as the three bytes EF BB BF at the very
            // start of the file.
            csv.writer.write('\uFEFF');
            csv.writeRow(header);
        }
        return csv;
    }

    /** Schreibt eine Zeile; Felder mit Trenner oder Anführungszeichen stehen in Anführungszeichen. */
    public synchronized void writeRow(List<String> fields) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                line.append(';');
            }
            // One row stays one line; a leading formula character gets the ' guard that readers remove.
            String f = fields.get(i) == null ? "" : fields.get(i).replaceAll("\\R", " ");
            // Example: "-5" becomes "'-5", and "=A1;B1" becomes "'=A1;B1" and is then quoted
            // because of its semicolon.
            if (!f.isEmpty() && "=+-@\t\r".indexOf(f.charAt(0)) >= 0) {
                f = "'" + f;
            }
            if (f.indexOf(';') >= 0 || f.indexOf('"') >= 0) {
                // Inner quotes are doubled, so the field a"b is written as "a""b" including the
                // outer quotes.
                f = '"' + f.replace("\"", "\"\"") + '"';
            }
            line.append(f);
        }
        writer.write(line.append("\r\n").toString());
        // Flushing after every row keeps the file complete up to the last written row even if
        // close is never reached.
        writer.flush();
    }

    /** Eine Zahl mit fester Nachkommazahl und Komma. */
    public static String decimal(double value, int places) {
        // NaN and the infinities give an empty field, because BigDecimal.valueOf throws
        // NumberFormatException for them.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "";
        }
        // BigDecimal.valueOf starts from the double's shortest decimal form, so 2.675 with 2
        // places rounds half up to "2,68". toPlainString avoids exponent notation, so 1e-7 with 8
        // places gives "0,00000010".
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
