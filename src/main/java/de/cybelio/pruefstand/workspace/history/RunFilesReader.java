package de.cybelio.pruefstand.workspace.history;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Liest das Ende der {@code jobs.csv} und des Laufprotokolls, ohne die Dateien
 * ganz zu laden. Die CSV ist Semikolon-getrennt mit Anführungszeichen; die
 * Kopfzeile kann mit einem BOM beginnen.
 */
public final class RunFilesReader {

    /** Blockgröße beim Lesen von hinten. */
    private static final int CHUNK = 64 * 1024;
    /**
     * After UTF-8 decoding, a BOM is this single char at the start of the text.
     */
    private static final char BOM = 0xFEFF;

    private RunFilesReader() {
    }

    /**
     * Die letzten {@code max} Datenzeilen der CSV ohne Kopfzeile, jeweils in
     * Felder zerlegt.
     */
    public static List<List<String>> lastJobRows(Path csv, int max) throws IOException {
        // A missing file or a non-positive max returns an empty list without opening anything.
        if (max <= 0 || !Files.exists(csv)) {
            return List.of();
        }
        // One extra line is requested so that max data rows remain after a header is dropped.
        Tail tail = tail(csv, max + 1); // +1 für eine mögliche Kopfzeile
        List<String> lines = tail.lines();
        // atStart is true only if the file was read from its start and nothing was trimmed. Only
        // then is the first line the header.
        if (tail.atStart() && !lines.isEmpty()) {
            lines = lines.subList(1, lines.size()); // Kopfzeile überspringen
        }
        // If the header was not in the window, up to max+1 lines arrive; keep the last max.
        if (lines.size() > max) {
            lines = lines.subList(lines.size() - max, lines.size());
        }
        List<List<String>> rows = new ArrayList<>(lines.size());
        for (String line : lines) {
            rows.add(parseCsvLine(line));
        }
        return rows;
    }

    /**
     * time is null when the line has no readable timestamp.
     */
    public record LogEntry(OffsetDateTime time, String text) {
    }

    /**
     * Die letzten {@code max} Zeilen des Laufprotokolls. Protokollzeilen beginnen
     * mit einem Zeitstempel; eine Zeile ohne lesbaren Zeitstempel wird als
     * Rohtext geliefert.
     */
    public static List<LogEntry> lastLogLines(Path log, int max) throws IOException {
        if (max <= 0 || !Files.exists(log)) {
            return List.of();
        }
        List<LogEntry> entries = new ArrayList<>();
        for (String line : tail(log, max).lines()) {
            entries.add(parseLogLine(line));
        }
        return entries;
    }

    static LogEntry parseLogLine(String line) {
        // The stamp is the text before the first space, in ISO offset form. A leading space, no
        // space, or an unparsable stamp gives the whole line as raw text.
        int space = line.indexOf(' ');
        if (space > 0) {
            try {
                return new LogEntry(OffsetDateTime.parse(line.substring(0, space)),
                        line.substring(space + 1));
            } catch (DateTimeParseException ignored) {
                // kein Protokollstempel
            }
        }
        return new LogEntry(null, line);
    }

    /**
     * Zerlegt eine Kopfzeile und entfernt ein BOM vor der ersten Spalte, sonst
     * hinge es am Namen der ersten Spalte.
     */
    public static List<String> parseCsvHeader(String line) {
        // A BOM is only looked for at the very first char.
        String text = !line.isEmpty() && line.charAt(0) == BOM ? line.substring(1) : line;
        return parseCsvLine(text);
    }

    /**
     * Zerlegt eine mit Semikola getrennte Zeile mit Anführungszeichen in ihre
     * Felder; doppelte Anführungszeichen in Anführungszeichen stehen für eines.
     */
    public static List<String> parseCsvLine(String line) {
        // Example: a;"b;c";"d""e" gives [a, b;c, d"e]. Quotes may open mid-field, so x"y"z gives
        // xyz. An unclosed quote takes the rest of the line.
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ';') {
                fields.add(unprotect(field));
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added: n semicolons give n+1 fields, and an empty line gives
        // [""].
        fields.add(unprotect(field));
        return fields;
    }

    /**
     * Entfernt den vorangestellten {@code '} eines Formel-Schutzes, wenn ihm
     * {@code =}, {@code +}, {@code -}, {@code @}, Tab oder CR folgt.
     */
    private static String unprotect(StringBuilder field) {
        // "'=1" becomes "=1"; a lone "'" and "'abc" stay as they are. This also applies to fields
        // that were quoted.
        if (field.length() > 1 && field.charAt(0) == '\''
                && "=+-@\t\r".indexOf(field.charAt(1)) >= 0) {
            return field.substring(1);
        }
        return field.toString();
    }

    private record Tail(List<String> lines, boolean atStart) {
    }

    /**
     * Die letzten {@code wanted} Zeilen einer Textdatei, ohne sie vollständig in den
     * Arbeitsspeicher zu lesen: von hinten in Blöcken, bis genug Zeilenumbrüche da
     * sind. Eine angebrochene erste Zeile wird verworfen, außer die Datei passt
     * ganz ins Fenster - dann war der Anfang lückenlos.
     */
    private static Tail tail(Path file, int wanted) throws IOException {
        Deque<byte[]> chunks = new ArrayDeque<>();
        try (SeekableByteChannel ch = Files.newByteChannel(file)) {
            long pos = ch.size();
            int newlines = 0;
            long total = 0;
            // Stops after wanted+1 newlines. With a trailing newline, that covers wanted full
            // lines plus the break before them.
            while (pos > 0 && newlines <= wanted) {
                // Blocks are at most 64 KiB; the first block read is the file's tail.
                int len = (int) Math.min(CHUNK, pos);
                pos -= len;
                ch.position(pos);
                ByteBuffer buf = ByteBuffer.allocate(len);
                // A read can return fewer bytes than requested; keep reading until the block is
                // full or the stream ends.
                while (buf.hasRemaining() && ch.read(buf) >= 0) { /* Block kann in Teilen kommen */ }
                byte[] bytes = buf.array();
                for (byte b : bytes) {
                    if (b == '\n') {
                        newlines++;
                    }
                }
                total += len;
                chunks.addFirst(bytes);
            }
            // pos == 0 means the window reaches the start of the file.
            return decode(chunks, total, pos == 0, wanted);
        }
    }

    /** Fügt die Blöcke zusammen, verwirft bei angebrochenem Anfang bis zum
     * ersten Zeilenumbruch und liefert höchstens die letzten {@code wanted} Zeilen. */
    private static Tail decode(Deque<byte[]> chunks, long total, boolean atStart, int wanted) {
        byte[] all = new byte[(int) total];
        int off = 0;
        for (byte[] c : chunks) {
            System.arraycopy(c, 0, all, off, c.length);
            off += c.length;
        }
        int from = 0;
        // The cut before the first '\n' byte happens before decoding. '\n' never occurs inside a
        // UTF-8 multibyte sequence, so a character split at the block edge is never decoded. With
        // no '\n' at all, from runs past the end and the text is empty.
        if (!atStart) {
            while (from < all.length && all[from] != '\n') {
                from++;
            }
            from++; // hinter den Zeilenumbruch
        }
        String text = from >= all.length ? "" : new String(all, from, all.length - from, StandardCharsets.UTF_8);
        if (atStart && !text.isEmpty() && text.charAt(0) == BOM) {
            text = text.substring(1); // BOM nicht in die erste Zelle wandern lassen
        }
        List<String> lines = new ArrayList<>();
        // With the limit -1, trailing empty pieces are kept. Empty lines are dropped below anyway,
        // and "\r" is stripped so CRLF files work.
        for (String line : text.split("\n", -1)) {
            String l = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            if (!l.isEmpty()) {
                lines.add(l);
            }
        }
        // Marked complete only if no line was trimmed, so the caller may treat the first line as
        // the header.
        boolean complete = atStart && lines.size() <= wanted;
        if (lines.size() > wanted) {
            lines = lines.subList(lines.size() - wanted, lines.size());
        }
        return new Tail(lines, complete);
    }
}
