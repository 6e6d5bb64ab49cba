/*
 * Parses checksum listings into an insertion-ordered map from file name to lowercase SHA-256
 * digest. Reads from a path first reject files whose reported size exceeds the cap. Every read
 * then goes through a LimitedInputStream, so input longer than the cap becomes a TOO_LARGE
 * CorpusException instead of an unbounded read. Parsing stops at the first malformed line or
 * repeated name and reports CHECKSUM_MISMATCH.
 */
package de.cybelio.pruefstand.corpus.index;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.CorpusException.Reason;
import de.cybelio.pruefstand.corpus.io.LimitExceededException;
import de.cybelio.pruefstand.corpus.io.LimitedInputStream;
import de.cybelio.pruefstand.corpus.text.Texts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Liest Prüfsummendateien im Format {@code <sha256> <name>} bzw.
 * {@code <sha256> *<name>} und liefert die Zuordnung Name → Prüfsumme
 * (kleingeschrieben) in Dateireihenfolge.
 */
public final class ChecksumFile {

    /** Obergrenze für das Lesen aus einem Strom. */
    public static final long STREAM_LIMIT = 16L * 1024 * 1024;

    /**
     * The 64 hex digits must be followed by a space and then a space or asterisk; group 2 is the
     * rest of the line, so names may contain spaces.
     */
    private static final Pattern LINE = Pattern.compile("([0-9a-fA-F]{64}) [ *](.+)");

    private ChecksumFile() {
    }

    /** Liest eine Prüfsummendatei. */
    public static Map<String, String> read(Path file) throws CorpusException, IOException {
        // Paths get a 64 MiB cap, four times the cap used for plain streams.
        return read(file, 64L * 1024 * 1024);
    }

    static Map<String, String> read(Path file, long maxBytes) throws CorpusException, IOException {
        String name = file.getFileName().toString();
        // Rejects by reported size before opening; the limit is shown in whole MiB by integer
        // division.
        if (Files.size(file) > maxBytes) {
            throw new CorpusException(Reason.TOO_LARGE,
                    Texts.get("datei.zu.gross", name, maxBytes / (1024 * 1024)));
        }
        try (InputStream in = Files.newInputStream(file)) {
            // The stream cap still applies here, in case the file delivers more bytes than its
            // size reported.
            return read(in, name, maxBytes);
        }
    }

    /** Liest eine Prüfsummendatei aus einem Strom, immer auf {@link #STREAM_LIMIT} begrenzt. */
    public static Map<String, String> read(InputStream in, String name) throws CorpusException, IOException {
        return read(in, name, STREAM_LIMIT);
    }

    static Map<String, String> read(InputStream in, String name, long limit) throws CorpusException, IOException {
        try {
            // The limit is hit in the middle of parsing and translated here; Math.max keeps a
            // limit under 1 MiB from being reported as 0, e.g. 500000 bytes gives 0 and is shown
            // as 1.
            return parse(new LimitedInputStream(in, limit), name);
        } catch (LimitExceededException e) {
            throw new CorpusException(Reason.TOO_LARGE,
                    Texts.get("datei.zu.gross", name, Math.max(1, limit / (1024 * 1024))), e);
        }
    }

    private static Map<String, String> parse(InputStream in, String name) throws CorpusException, IOException {
        var sums = new LinkedHashMap<String, String>();
        var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Counts blank lines too, so error messages refer to physical line numbers.
        int number = 0;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            number++;
            if (line.isBlank()) {
                continue;
            }
            Matcher matcher = LINE.matcher(line);
            if (!matcher.matches()) {
                throw new CorpusException(Reason.CHECKSUM_MISMATCH, Texts.get("pruefsumme.zeile", name, number));
            }
            // Doppelte Dateinamen sind mehrdeutig und werden abgewiesen.
            if (sums.put(matcher.group(2), matcher.group(1).toLowerCase(Locale.ROOT)) != null) {
                throw new CorpusException(Reason.CHECKSUM_MISMATCH,
                        Texts.get("pruefsumme.doppelt", name, matcher.group(2)));
            }
        }
        // Empty or blank-only input yields an empty map rather than an error.
        return sums;
    }
}
