package de.cybelio.pruefstand.run.record;

import de.cybelio.pruefstand.target.exec.AttemptOutcome;
import de.cybelio.pruefstand.target.exec.StepTrace;
import de.cybelio.pruefstand.target.job.Job;
import de.cybelio.pruefstand.workspace.format.FailureReport;
import de.cybelio.pruefstand.workspace.text.Redactor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stellt einen fehlgeschlagenen Versuch als maschinenlesbaren Bericht
 * zusammen: je Schritt Methode, Adresse, HTTP-Status, Antwort-Header, Dauer
 * und der Anfang der Antwort.
 * <p>
 * Das Schreiben wird durch {@code RunRecorder} in einer Semaphore begrenzt,
 * vgl. {@code RunRecorder.FAILURE_REPORT_PERMITS}.
 * <p>
 * Vor dem Sichern wird alles durch den {@link Redactor} geschleust;
 * Zugangs-Header werden ganz entfernt.
 */
public final class FailureReports {

    /**
     * Eine Schrittantwort wird höchstens bis zu dieser Größe gesichert.
     */
    static final int BODY_LIMIT = 1 << 20;

    private static final int FORMAT = 1;

    private FailureReports() {
    }

    /**
     * Übersetzt den Ablauf des Versuchs in den Bericht.
     *
     * @param job       der mißlungene Auftrag
     * @param attempt       die Nummer des mißlungenen Versuchs
     * @param started       der Zeitpunkt des Versuchs
     * @param outcome    das Ergebnis des Versuchs
     * @param redactor  schwärzt Namen und Bezeichner
     * @param dropHeaders zusätzlich zu den immer entfernten Headern
     */
    public static FailureReport build(Job job, int attempt, OffsetDateTime started,
                                      AttemptOutcome outcome, Redactor redactor,
                                      Set<String> dropHeaders) {
        // Header-Namen werden ohne Rücksicht auf Groß- und Kleinschreibung verglichen
        Set<String> dropped = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // The set ignores case, so "authorization" or "COOKIE" in a trace is dropped as well.
        dropped.addAll(ALWAYS_DROPPED);
        dropped.addAll(dropHeaders);
        List<FailureReport.Step> steps = new ArrayList<>();
        for (StepTrace trace : outcome.steps()) {
            steps.add(step(trace, redactor, dropped));
        }
        // A null or blank error chain becomes null in the report, not an empty string.
        String chain = outcome.errorChain();
        return new FailureReport(FORMAT,
                outcome.status().code(),
                redactor.redact(outcome.message()),
                chain == null || chain.isBlank() ? null : redactor.redact(chain),
                redactor.redact(job.number() + " (" + job.description() + ")"),
                attempt,
                started,
                outcome.durationNanos() / 1_000_000_000.0,
                List.copyOf(steps));
    }

    /**
     * Die Header, die in keinem Fall in den Bericht gehören.
     */
    private static final Set<String> ALWAYS_DROPPED =
            Set.of("Authorization", "Proxy-Authorization", "Cookie", "Set-Cookie");

    private static FailureReport.Step step(StepTrace trace, Redactor redactor, Set<String> dropped) {
        Map<String, String> headers = new LinkedHashMap<>();
        trace.headers().forEach((name, values) -> {
            if (!dropped.contains(name)) {
                // Repeated header values are merged into one entry, e.g. ["a", "b"] becomes "a,
                // b", and are redacted like every other field.
                headers.put(name, redactor.redact(String.join(", ", values)));
            }
        });
        Body body = readBody(trace.responseBody(), trace.responseSize(), redactor);
        return new FailureReport.Step(redactor.redact(trace.name()),
                trace.method(),
                redactor.redact(trace.url()),
                trace.httpStatus() > 0 ? trace.httpStatus() : null,
                headers,
                trace.durationNanos() / 1_000_000_000.0,
                trace.polls(),
                body.text(),
                body.encoding(),
                body.truncated());
    }

    private record Body(String text, String encoding, boolean truncated) {
        static final Body NONE = new Body(null, null, false);
    }

    /**
     * Liest die gesicherte Antwort höchstens bis {@link #BODY_LIMIT}. Gültiges
     * UTF-8 wird geschwärzt als Text übernommen, alles andere Base64-kodiert.
     */
    private static Body readBody(Path file, long size, Redactor redactor) {
        if (file == null) return Body.NONE;
        byte[] head;
        int length;
        boolean truncated;
        try (InputStream in = Files.newInputStream(file)) {
            // Der Puffer ist nie größer als die Datei oder die Obergrenze
            head = new byte[(int) Math.min(BODY_LIMIT, Math.max(0, Files.size(file)))];
            // Fewer bytes than the buffer holds may arrive if the file shrank, so only length is
            // used from here on.
            length = in.readNBytes(head, 0, head.length);
            // Gekürzt, wenn die Antwort größer war oder die Datei noch weitere Bytes enthält
            truncated = size > BODY_LIMIT || in.read() >= 0;
        } catch (IOException e) {
            return Body.NONE;
        }
        int textLength = validUtf8Length(head, length, truncated);
        if (textLength >= 0) {
            return new Body(redactor.redact(
                    new String(head, 0, textLength, StandardCharsets.UTF_8)),
                    "text", truncated);
        }
        // Copies only when the buffer was not filled, so Base64 never encodes trailing zero bytes.
        byte[] bytes = length == head.length ? head : Arrays.copyOf(head, length);
        return new Body(Base64.getEncoder().encodeToString(bytes), "base64", truncated);
    }

    /**
     * Länge des gültigen UTF-8-Anfangs. Bei einer gekürzten Sicherung darf am
     * Ende ein angeschnittenes Zeichen von höchstens drei Bytes stehen, das
     * weggelassen wird. Eine vollständig gelesene Sicherung darf keinen
     * unvollendeten Rest enthalten.
     *
     * @return die Anzahl der Textbytes, {@code -1}, sobald die Sicherung kein
     *         gültiges UTF-8 ist
     */
    private static int validUtf8Length(byte[] bytes, int length, boolean truncated) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteBuffer in = ByteBuffer.wrap(bytes, 0, length);
        // The decoded characters are never used, because only validity matters. The 8192-char
        // buffer is cleared on every overflow, so memory stays fixed whatever the body size.
        CharBuffer out = CharBuffer.allocate(8192);
        while (true) {
            // endOfInput is passed as false for a cut-off copy. An incomplete sequence at the end
            // then stays in the input as underflow instead of being reported as malformed.
            CoderResult result = decoder.decode(in, out, !truncated);
            if (result.isError()) return -1;
            if (result.isUnderflow()) {
                if (!truncated) {
                    out.clear();
                    // A complete copy must also flush cleanly; only then is the whole length text.
                    return decoder.flush(out).isError() ? -1 : length;
                }
                // With a cut-off copy, up to three bytes of an incomplete trailing character may
                // remain and are dropped. For example, 1000 bytes ending in the first two bytes of
                // a three-byte character give 998. Any longer remainder counts as not UTF-8.
                return in.remaining() > 3 ? -1 : length - in.remaining();
            }
            out.clear();
        }
    }
}
