/*
 * Serves two PUT endpoints on a comparison's assessments: one sets or clears the verdict and note
 * of one file for one non-reference source, the other switches whether identical hits count as
 * equivalent. Both resolve the directory, require a finished view and write through
 * Assessments.load on the stored result stripped of its assessments. Both drop the store's cached
 * state in a finally block, even when the write throws, so the following store.finished rereads
 * from disk. The raw JSON body is checked field by field by the static helpers, and each bad field
 * raises a Findings.Rejected naming that field.
 */
package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.compare.assessment.Assessments;
import de.cybelio.pruefstand.compare.assessment.Change;
import de.cybelio.pruefstand.compare.assessment.Verdict;
import de.cybelio.pruefstand.compare.text.Texts;

import java.io.IOException;
import java.util.Optional;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

/**
 * Bewertungen und Abgleich-Einstellungen: das Urteil und seine Notiz setzen,
 * samt dem Schalter, identische Treffer als gleichwertig zu werten.
 *
 * <p>Die Antwort liest den Bestand nach dem Schreiben erneut.
 */
@RestController
@RequestMapping("/api/abgleiche/{id}/bewertungen")
class AssessmentController {

    private final ComparisonStore store;

    AssessmentController(ComparisonStore store) {
        this.store = store;
    }

    @PutMapping
    ComparisonDtos.AssessmentReply assess(
            @PathVariable String id, @RequestBody JsonNode body) throws IOException {
        var dir = store.require(id);
        var view = store.finished(dir);
        // The index is read again after the write, so the reply describes the same file position
        // in the reread view.
        var file = view.file(index(body))
                .orElseThrow(() -> new Findings.Rejected("index", ApiTexts.get("abgleich.datei.fehlt")));
        var abbreviation = text(body, "quelle", "bewertung.quelle.fehlt");
        var source = view.source(abbreviation)
                .orElseThrow(() -> new Findings.Rejected("quelle", ApiTexts.get("abgleich.quelle.unbekannt")));
        // A reference source is rejected before anything is written, so no assessment is ever
        // stored against it.
        if (source.isReference())
            throw new Findings.Rejected("quelle", Texts.get("bewertung.quelle.referenz"));
        var change = new Change(verdict(body), note(body));
        try {
            Assessments.load(dir.dir(), view.stored().withoutAssessments())
                    .set(file.path(), source.sourceId(), change);
        } catch (IllegalArgumentException e) {
            // A rule violation reported by Assessments as IllegalArgumentException becomes a
            // rejection on field "bewertung" carrying that exception's message.
            throw new Findings.Rejected("bewertung", e.getMessage());
        } finally {
            // Nach dem Schreibversuch ist der zwischengespeicherte Stand veraltet.
            store.invalidate(id);
        }
        var fresh = store.finished(dir);
        // If the file or its pair with this source is no longer found in the fresh view, the reply
        // carries a null assessment next to the quotas.
        var current = fresh.file(index(body))
                .flatMap(f -> fresh.pair(f, abbreviation))
                .map(p -> p.assessment())
                .orElse(null);
        return new ComparisonDtos.AssessmentReply(current, fresh.assessment().quotas());
    }

    @PutMapping("/einstellungen")
    ComparisonDtos.QuotasReply settings(
            @PathVariable String id, @RequestBody JsonNode body) throws IOException {
        var dir = store.require(id);
        var view = store.finished(dir);
        var value = body.get("identische_als_gleichwertig");
        // Only a JSON boolean passes, so a string "true" or the number 1 is rejected.
        if (value == null || !value.isBoolean())
            throw new Findings.Rejected("identische_als_gleichwertig", ApiTexts.get("bewertung.schalter.fehlt"));
        try {
            Assessments.load(dir.dir(), view.stored().withoutAssessments())
                    .setIdenticalAsEquivalent(value.asBoolean());
        } finally {
            store.invalidate(id); // s. assess: der zwischengespeicherte Stand ist veraltet
        }
        return new ComparisonDtos.QuotasReply(store.finished(dir).assessment().quotas());
    }

    /** Der Dateiindex aus dem Körper; fehlt er oder ist er keine ganze Zahl, wird abgelehnt. */
    private static int index(JsonNode body) {
        var value = body.get("index");
        // canConvertToInt also rejects integral values outside the int range, such as 3000000000.
        if (value == null || !value.isIntegralNumber() || !value.canConvertToInt())
            throw new Findings.Rejected("index", ApiTexts.get("bewertung.index.fehlt"));
        return value.asInt();
    }

    private static String text(JsonNode body, String field, String missingKey) {
        var value = body.get(field);
        // A whitespace-only value such as "  " counts as missing, just like an absent field or a
        // non-string.
        if (value == null || !value.isString() || value.asString().isBlank())
            throw new Findings.Rejected(field, ApiTexts.get(missingKey));
        return value.asString();
    }

    /** Fehlt das Feld, bleibt das Urteil; ein JSON-Null leert es. */
    private static Change.Update<Verdict> verdict(JsonNode body) {
        if (!body.has("urteil")) return Change.Update.unchanged();
        var value = body.get("urteil");
        if (value.isNull()) return Change.Update.cleared();
        // A non-string value and an id unknown to Verdict.fromId both end in the same "urteil"
        // rejection.
        var verdict = value.isString() ? Verdict.fromId(value.asString()) : Optional.<Verdict>empty();
        return Change.Update.set(verdict.orElseThrow(
                () -> new Findings.Rejected("urteil", ApiTexts.get("bewertung.urteil.unbekannt"))));
    }

    /** Fehlt das Feld, bleibt die Notiz; ein JSON-Null leert sie. */
    private static Change.Update<String> note(JsonNode body) {
        if (!body.has("notiz")) return Change.Update.unchanged();
        var value = body.get("notiz");
        if (value.isNull()) return Change.Update.cleared();
        if (!value.isString())
            throw new Findings.Rejected("notiz", ApiTexts.get("bewertung.notiz.ungueltig"));
        // The limit is checked on the stripped text while the unstripped string is stored, so
        // surrounding whitespace does not count toward MAX_NOTE_LENGTH.
        if (value.asString().strip().length() > Assessments.MAX_NOTE_LENGTH)
            throw new Findings.Rejected("notiz",
                    Texts.get("bewertung.notiz.zu.lang", Assessments.MAX_NOTE_LENGTH));
        return Change.Update.set(value.asString());
    }
}
