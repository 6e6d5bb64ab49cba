package de.cybelio.pruefstand.target.probe;

import de.cybelio.pruefstand.target.response.MimePart;
import de.cybelio.pruefstand.target.response.Preview;
import de.cybelio.pruefstand.target.response.ProblemJson;
import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.target.response.SoapFault;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Bestimmt aus einer Antwort, wonach ein geübtes Auge hinsehen würde — Dokument-Signaturen,
 * Dokumentteile, Base64-Inhalte in XML oder JSON, MTOM-Verweise, Mehrschritt-Spuren und
 * Dienstfehler.
 */
public final class ResponseAnalyzer {

    /** Größe, bis zu der in einer Antwort nach Kandidaten gesucht wird. */
    static final long MAX_BYTES = 256L * 1024 * 1024;

    /** Anzahl Byte, die zur Signatur-Erkennung gelesen werden. */
    private static final int SNIFF_BYTES = 64;

    private ResponseAnalyzer() {}

    /**
     * Fasst eine Antwort zu ihrem Überblick zusammen — Bestandteile, Kandidaten, Fehler.
     * Bei Dienstfehlern und übergroßen Antworten werden keine Kandidaten gesucht.
     *
     * @throws IOException wenn die Antwort nicht gelesen werden kann
     */
    public static ResponseAnalysis analyze(ResponseFile response) throws IOException {
        List<MimePart> mimeParts = response.parts();
        List<ResponseAnalysis.PartInfo> parts = mimeParts.stream()
                .map(part -> new ResponseAnalysis.PartInfo(part.contentType(), part.contentId(), part.length()))
                .toList();
        Optional<String> serviceError = serviceError(response);
        List<ResponseAnalysis.Candidate> candidates = new ArrayList<>();
        // Candidates are only searched when there is no service error and the size is at most
        // MAX_BYTES (268,435,456 bytes). Otherwise the list stays empty, but parts and the error
        // are still reported.
        if (serviceError.isEmpty() && response.size() <= MAX_BYTES) {
            collect(response, mimeParts, candidates);
        }
        return new ResponseAnalysis(response.status(), response.contentType(), response.headers(),
                parts, candidates, serviceError.orElse(null));
    }

    /** SOAP-Fault oder HTTP-Fehlerstatus mit Fault, {@code problem+json}-Meldung oder gekürztem Text. */
    private static Optional<String> serviceError(ResponseFile response) throws IOException {
        Optional<String> fault = SoapFault.find(response);
        // From status 400 on there is always an error text: the fault if present, else a
        // problem+json message, else a shortened preview. Below 400, only a fault counts.
        if (response.status() >= 400) {
            String text = fault.map(value -> Texts.get("analyse.fehler.fault", value))
                    .or(() -> problem(response))
                    .orElseGet(() -> Preview.shortened(response));
            return Optional.of(Texts.get("analyse.fehler.http", String.valueOf(response.status()), text));
        }
        return fault.map(value -> Texts.get("analyse.fehler.fault", value));
    }

    /** Die {@code problem+json}-Meldung der Antwort, leer wenn keine lesbar ist. */
    private static Optional<String> problem(ResponseFile response) {
        // An unreadable problem+json body must not abort the analysis, so the caller falls back to
        // the preview instead.
        try {
            return ProblemJson.message(response);
        } catch (IOException unreadable) {
            return Optional.empty();
        }
    }

    /** Einsammeln der Kandidaten. */
    private static void collect(ResponseFile response, List<MimePart> parts,
            List<ResponseAnalysis.Candidate> out) throws IOException {
        MimePart root = response.root();
        // A single-part response with a recognised signature is reported alone and skips the
        // structure scan. Without a signature it falls through to the XML/JSON check.
        if (parts.isEmpty()) {
            // Eine einteilige Antwort mit erkannter Dokument-Signatur ist selbst der Kandidat.
            byte[] head = head(response, root);
            String kind = Signatures.kind(head);
            if (kind != null) {
                out.add(new ResponseAnalysis.Candidate("antwort", "",
                        Texts.get("analyse.antwort", kind)));
                return;
            }
        } else {
            collectParts(response, parts, out);
        }
        // XML takes precedence, so a root passing both tests is scanned only as XML. The head is
        // read again for each check that runs.
        boolean looksXml = Structures.looksLikeXml(root, head(response, root));
        boolean looksJson = !looksXml && Structures.looksLikeJson(root, head(response, root));
        if (looksJson) {
            out.addAll(Structures.scanJson(response, root));
        } else if (looksXml) {
            out.addAll(Structures.scanXml(response, root));
        }
        // Der Location-Kopf gilt nur als Spur, wenn der Scan keinen Mehrschritt-Kandidaten fand.
        boolean pathKnown = out.stream().anyMatch(candidate -> candidate.kind().equals("mehrstufig"));
        // JSON scans report multi-step fields themselves, so the Location fallback applies only to
        // non-JSON roots with status 201 or 202.
        if (!looksJson && !pathKnown && isAccepted(response)
                && response.header("Location").isPresent()) {
            out.add(new ResponseAnalysis.Candidate("mehrstufig", "Location",
                    Texts.get("analyse.location")));
        }
    }

    /** Bestätigung für einen Mehrschritt-Job (z. B. {@code 202 Accepted}). */
    private static boolean isAccepted(ResponseFile response) {
        return response.status() == 201 || response.status() == 202;
    }

    /** Kandidaten bei mehrteiligen Antworten: PDF-Teile, markiert wenn ein JSON-Teil dabei ist. */
    private static void collectParts(ResponseFile response, List<MimePart> parts,
            List<ResponseAnalysis.Candidate> out) throws IOException {
        // A single part with json in its media type marks every PDF candidate of this response.
        boolean hasJsonCompanion = parts.stream().anyMatch(part -> part.mediaType().contains("json"));
        for (MimePart part : parts) {
            // A part counts as PDF by its declared type or by its first bytes. The head is only
            // read when the type does not already say PDF.
            if (!part.mediaType().equals("application/pdf")
                    && !"PDF".equals(Signatures.kind(head(response, part)))) {
                continue;
            }
            out.add(new ResponseAnalysis.Candidate("teil", part.mediaType(),
                    Texts.get(hasJsonCompanion ? "analyse.teil.beilage" : "analyse.teil", part.mediaType()),
                    hasJsonCompanion));
        }
    }

    /** Bis zu {@value #SNIFF_BYTES} Byte vom Anfang des Bestandteils. */
    static byte[] head(ResponseFile response, MimePart part) throws IOException {
        // A short part yields fewer than 64 bytes and an empty part an empty array. Each call
        // opens and closes its own stream.
        try (InputStream in = response.open(part)) {
            return in.readNBytes(SNIFF_BYTES);
        }
    }
}
