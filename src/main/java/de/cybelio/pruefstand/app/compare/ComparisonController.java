/*
 * Serves the comparison REST endpoints: listing, header and file views, start, restart from the
 * stored report, deletion, abort, a reference-run suggestion and a server-sent event stream.
 * Responses merge two sources: ComparisonStore for persisted directories and views, and
 * ComparisonJobs for work in progress. Whenever jobs.busy reports a directory busy, the stored
 * state is replaced by "laeuft" and any stored message is hidden. A directory without a stored
 * report is described from the job running in this process, or as "fehler" with the
 * incomplete-comparison text. Trees returned to the client pass through ResponseRedactor first.
 */
package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.app.api.ResponseRedactor;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.compare.ComparisonSpec;
import de.cybelio.pruefstand.compare.SourceSpec;
import de.cybelio.pruefstand.compare.Tolerances;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.workspace.history.RunHistory;
import de.cybelio.pruefstand.workspace.history.RunSummary;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Abgleich-Erzeugung, -Listung, -Anzeige, -Neuauflage und -Löschung.
 */
@RestController
@RequestMapping("/api/abgleiche")
class ComparisonController {

    /** Wartezeit bis zum erneuten Verbinden, solange der Abgleich ohne Auftrag in diesem Prozess läuft. */
    private static final long OTHER_PROCESS_RETRY_MILLIS = 30_000;

    /** Die JSON-Daten der Ereignisse werden als {@code text/plain} gesendet. */
    private static final MediaType JSON_TEXT =
            new MediaType("text", "plain", StandardCharsets.UTF_8);

    private final ComparisonStore store;
    private final ComparisonJobs jobs;
    private final WorkspaceHolder workspace;
    private final ResponseRedactor redactor;
    private final JsonMapper mapper;

    ComparisonController(ComparisonStore store, ComparisonJobs jobs, WorkspaceHolder workspace,
                         ResponseRedactor redactor, JsonMapper mapper) {
        this.store = store;
        this.jobs = jobs;
        this.workspace = workspace;
        this.redactor = redactor;
        this.mapper = mapper;
    }

    /** Alle Abgleiche als Listzeilen. */
    @GetMapping
    JsonNode list() {
        var entries = new ArrayList<ComparisonDtos.ListEntry>();
        for (var dir : store.all()) entries.add(entry(dir));
        return redactor.tree(entries);
    }

    /**
     * Die Listzeile einer Akte. Ein laufender Auftrag überdeckt den gespeicherten
     * Zustand und seine Meldung.
     */
    private ComparisonDtos.ListEntry entry(ComparisonDirectory dir) {
        // A directory can be busy and already have a stored row; the row then supplies the data
        // while state and message come from the busy flag.
        var running = jobs.busy(dir);
        var row = store.row(dir);
        if (row.isPresent())
            return ComparisonMapper.listEntry(row.get(),
                    running ? "laeuft" : row.get().state(),
                    running ? null : row.get().message(),
                    ComparisonMapper.shortReportConform(dir));
        // Without a stored row, the info of a job running in this process fills the line;
        // otherwise only the id and the directory time are known.
        var info = jobs.running(dir.id()).map(j -> j.info);
        if (info.isPresent())
            return ComparisonMapper.listEntry(info.get(), "laeuft", null, null);
        return ComparisonMapper.unknownEntry(dir.id(), ComparisonStore.directoryTime(dir),
                running ? "laeuft" : "fehler",
                running ? null : ApiTexts.get("abgleich.unvollstaendig"));
    }

    /**
     * Schlägt zu einem beendeten oder abgebrochenen Lauf den vorangehenden,
     * ebenso abgeschlossenen Lauf mit denselben Quellen als Referenz vor.
     */
    @GetMapping("/vorschlag")
    ComparisonDtos.Suggestion suggestion(@RequestParam("lauf") String run) {
        var history = new RunHistory(workspace.current());
        var own = history.find(run)
                .orElseThrow(() -> new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("lauf.fehlt")));
        // A suggestion needs the own run and the earlier run with the same sources to both be
        // finished or aborted; if either is not, the reference is null.
        var reference = finished(own)
                ? history.previousWithSameSources(own.id())
                        .filter(ComparisonController::finished)
                        .map(RunSummary::id)
                        .orElse(null)
                : null;
        return new ComparisonDtos.Suggestion(own.id(), reference);
    }

    private static boolean finished(RunSummary run) {
        // The literal-first equals treats a null state as not finished instead of throwing.
        return "beendet".equals(run.state()) || "abgebrochen".equals(run.state());
    }

    /** Antwortet {@code 202}, sobald der Auftrag gestartet ist. */
    @PostMapping
    @ResponseStatus(HttpStatus.ACCEPTED)
    ComparisonDtos.Started start(@RequestBody ComparisonDtos.StartRequest request) throws IOException {
        return jobs.start(StartRequests.toSpec(request, workspace.current()));
    }

    /**
     * Startet den Abgleich neu mit Beschriftung, Quellen und Parametern des
     * gespeicherten Berichts. Ohne gespeicherten Bericht antwortet er {@code 409}.
     */
    @PostMapping("/{id}/neu")
    @ResponseStatus(HttpStatus.ACCEPTED)
    ComparisonDtos.Started recompute(@PathVariable String id) throws IOException {
        var dir = store.require(id);
        // A directory without a stored view cannot be restarted and answers 409 with an additional
        // hint text.
        var head = store.view(dir).map(ComparisonStore.View::stored)
                .orElseThrow(() -> new ApiException(HttpStatus.CONFLICT,
                        ApiTexts.get("abgleich.unvollstaendig"), ApiTexts.get("abgleich.unvollstaendig.hinweis")));
        var spec = specOf(head);
        // The rebuilt spec passes the same check as a new start request before the job is
        // restarted.
        StartRequests.check(spec);
        return jobs.restart(dir, spec);
    }

    /**
     * Die Spezifikation des gespeicherten Berichts — Beschriftung, Quellen,
     * Parameter. Verschwundene Quellordner werden gesammelt als Einträge
     * einer Ablehnung gemeldet.
     */
    private static ComparisonSpec specOf(ComparisonResult head) {
        var sources = new ArrayList<SourceSpec>();
        var findings = new ArrayList<Findings.Entry>();
        // Every source is checked before rejecting, so one rejection lists each missing folder by
        // position, e.g. "quellen[2]".
        for (int i = 0; i < head.sources().size(); i++) {
            var source = head.sources().get(i);
            var path = Path.of(source.path());
            sources.add(new SourceSpec(path, source.subfolders()));
            if (!Files.isDirectory(path))
                findings.add(new Findings.Entry("quellen[" + i + "]",
                        ApiTexts.get("abgleich.quelle.ordner.weg", source.path())));
        }
        if (!findings.isEmpty()) throw new Findings.Rejected(findings);

        var parameters = head.parameters();
        // Reports without parameters fall back to default tolerances, no target level, PDF/UA off,
        // text excerpts on and no optics.
        var tolerances = parameters == null ? Tolerances.defaults() : new Tolerances(
                parameters.toleranceSize(), parameters.toleranceResolution(), parameters.toleranceText());
        // Optics settings are passed only when the optics flag is set; otherwise they are null
        // even if stored.
        var optics = parameters != null && parameters.optics() ? parameters.opticsSettings() : null;
        return new ComparisonSpec(head.label(), sources, 0, tolerances,
                parameters == null ? null : parameters.targetLevel(),
                parameters != null && parameters.pdfua(),
                // Ohne Parameter bleiben die Textauszüge eingeschaltet.
                parameters == null || parameters.textExcerpts(), optics);
    }

    /** Löscht den Abgleich. */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void delete(@PathVariable String id) throws IOException {
        jobs.delete(store.require(id));
    }

    /**
     * Der Kopf eines Abgleichs ohne Dateiliste; die Dateien liefert
     * {@code …/dateien}.
     */
    @GetMapping("/{id}")
    JsonNode detail(@PathVariable String id) {
        var dir = store.require(id);
        var running = jobs.busy(dir);
        var view = store.view(dir);
        if (view.isEmpty()) return unfinished(dir, running);
        // The files are emptied before redaction and the "dateien" key is then removed, so the
        // header carries no file field at all.
        var node = (ObjectNode) redactor.tree(view.get().current().withFiles(List.of()));
        node.remove("dateien");
        if (running) node.put("zustand", "laeuft");
        var conform = ComparisonMapper.shortReportConform(dir);
        // "kurzbericht_konform" appears only when ComparisonMapper reports a value; otherwise the
        // key is absent.
        if (conform != null) node.put("kurzbericht_konform", conform);
        return node;
    }

    /**
     * Die Detailansicht eines Abgleichs ohne gespeicherten Bericht: der laufende
     * Auftrag oder das Scheitern.
     */
    private ObjectNode unfinished(ComparisonDirectory dir, boolean running) {
        // Without a stored report there is nothing to serialize, so the node is built field by
        // field.
        var node = mapper.createObjectNode();
        var info = jobs.running(dir.id()).map(j -> j.info);
        node.put("id", dir.id());
        info.ifPresent(row -> {
            node.put("bezeichnung", redactor.text(row.label()));
            node.set("quellen", redactor.tree(row.sources()));
        });
        // Die Erstellzeit kommt aus dem laufenden Auftrag, sonst aus dem Verzeichnis.
        var created = info.map(ComparisonStore.Row::created)
                .orElseGet(() -> ComparisonStore.directoryTime(dir));
        // If neither the job nor the directory yields a time, "erstellt" is omitted; otherwise it
        // is written with milliseconds and a zone offset.
        if (created != null)
            node.put("erstellt", created.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")));
        node.put("zustand", running ? "laeuft" : "fehler");
        if (!running) node.put("meldung", ApiTexts.get("abgleich.unvollstaendig"));
        return node;
    }

    /** Die Dateiliste des fertigen Abgleichs. */
    @GetMapping("/{id}/dateien")
    JsonNode files(@PathVariable String id) {
        return redactor.tree(ComparisonMapper.fileRows(store.finished(store.require(id)).current()));
    }

    /** Eine Datei des fertigen Abgleichs samt ihrem Index. */
    @GetMapping("/{id}/dateien/{index}")
    JsonNode file(@PathVariable String id, @PathVariable int index) {
        var view = store.finished(store.require(id));
        var entry = view.file(index).orElseThrow(
                () -> new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("abgleich.datei.fehlt")));
        var node = mapper.createObjectNode();
        // "index" is put first and the entry's fields are merged over it, so an entry field with
        // the same name would replace it.
        node.put("index", index);
        node.setAll((ObjectNode) redactor.tree(entry));
        return node;
    }

    /**
     * Sendet den Stand eines Auftrags dieses Prozesses fortlaufend; sonst einmal
     * den gespeicherten Stand. Ist der Abgleich beschäftigt, ohne hier einen
     * Auftrag zu haben, erhält der Client eine Wiederverbindungszeit.
     */
    @GetMapping("/{id}/ereignisse")
    SseEmitter events(@PathVariable String id) throws IOException {
        var dir = store.require(id);
        // A timeout of 0 disables the emitter's timeout, so a stream following a long job is not
        // cut off.
        var sse = new SseEmitter(0L);
        var job = jobs.find(id);
        if (job.isPresent()) {
            // Each feed update is sent as a "stand" event, and the end of the feed completes the
            // emitter; completion, error or timeout interrupt the sender so it stops pushing.
            var sender = job.get().feed.subscribe(
                    json -> sse.send(event(json)), sse::complete);
            sse.onCompletion(sender::interrupt);
            sse.onError(thrown -> sender.interrupt());
            sse.onTimeout(sender::interrupt);
            return sse;
        }
        var view = store.view(dir);
        var running = jobs.busy(dir);
        // Busy without a job here means another process is working, so the stored state gives way
        // to "laeuft"; with neither a report nor work the state is "fehler".
        var state = running ? "laeuft" : view.map(v -> v.stored().state()).orElse("fehler");
        var stand = ComparisonMapper.storedStand(state, view.map(ComparisonStore.View::stored).orElse(null), !running);
        // With no report and no work, the stand is rebuilt with zero counts, an empty list and the
        // incomplete-comparison message.
        if (view.isEmpty() && !running)
            // Ohne gespeicherten Bericht und ohne Auftrag: als unvollständig melden.
            stand = new ComparisonDtos.Stand(state, stand.phase(), 0, 0, stand.status(), List.of(), null,
                    ApiTexts.get("abgleich.unvollstaendig"), true);
        var last = event(mapper.writeValueAsString(stand));
        // When another process is busy, the single event carries a 30-second reconnect time, so
        // the client reconnects later and can then see the newer state; in every case the stream
        // closes after this one event.
        sse.send(running ? last.reconnectTime(OTHER_PROCESS_RETRY_MILLIS) : last);
        sse.complete();
        return sse;
    }

    private static SseEmitter.SseEventBuilder event(String json) {
        // Every event is named "stand" and carries JSON text under the text/plain UTF-8 type.
        return SseEmitter.event().name("stand").data(json, JSON_TEXT);
    }

    /** Antwortet {@code 202}. */
    @PostMapping("/{id}/abbrechen")
    @ResponseStatus(HttpStatus.ACCEPTED)
    void abort(@PathVariable String id) {
        jobs.abort(store.require(id));
    }
}
