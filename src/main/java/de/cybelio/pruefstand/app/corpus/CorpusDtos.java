/*
 * Holds the JSON request and response records of the test-corpus endpoints, with German property
 * names that the interface uses and English component names used in Java. CheckRequest feeds the
 * check step and OpenRequest the open step, which also carries categories, target and the
 * malicious confirmation. Checked reports the verification result, Started returns the job id, and
 * State is what CorpusJobs builds for polling. State leaves out null fields, so totals that are
 * not yet known and an absent run file or message do not appear. Checked has no such setting, so
 * its nullable fields (unpacked size, index) are written as null.
 */
package de.cybelio.pruefstand.app.corpus;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.corpus.verify.AuthenticityLevel;

import java.util.List;
import java.util.Map;

/**
 * Körper der Testkorpus-Bereitstellung: das Prüfergebnis trägt, was die
 * Prüfung an den Tag brachte — Echtheitsstufe, Prüfsummen, Kategorien.
 */
final class CorpusDtos {

    /**
     * Only a namespace for the nested records and levelName; never instantiated.
     */
    private CorpusDtos() {
    }

    /**
     * Prüfen: die Archivdateien als absolute Pfade; {@code pruefsumme} ist
     * eine optional bestätigte Prüfsumme, mit der das Archiv als
     * <em>bestätigte</em> Quelle antritt.
     */
    record CheckRequest(
            @JsonProperty("dateien") List<String> files,
            @JsonProperty("pruefsumme") String checksum) {
    }

    /** Das Ziel des Öffnens, an das die Laufdatei gebunden wird. */
    record Target(
            @JsonProperty("art") String kind,
            @JsonProperty("basis") String base,
            @JsonProperty("name") String name) {
    }

    /** Entpacken plus Schreiben: die Auswahl des Prüfens gebunden. */
    record OpenRequest(
            @JsonProperty("dateien") List<String> files,
            @JsonProperty("pruefsumme") String checksum,
            @JsonProperty("kategorien") List<String> categories,
            @JsonProperty("ziel") Target target,
            @JsonProperty("boesartig_bestaetigt")
            Boolean maliciousConfirmed) {
    }

    /** Der Befund der technischen Prüfung, als Daten. */
    record Checked(
            @JsonProperty("stufe") String level,
            @JsonProperty("paket") String packageName,
            @JsonProperty("version") String version,
            @JsonProperty("faelle") int cases,
            @JsonProperty("groesse_entpackt") Long unpackedBytes,
            @JsonProperty("sha256") Map<String, String> sha256,
            @JsonProperty("index") String index,
            @JsonProperty("kategorien") List<Category> categories,
            @JsonProperty("boesartig") boolean malicious,
            @JsonProperty("ziel_ordner") String targetFolder,
            @JsonProperty("vorhanden") boolean present) {
    }

    /** Eine Kategorie mit Anzeigename und Fallzahl. */
    record Category(
            @JsonProperty("schluessel") String key,
            @JsonProperty("name") String name,
            @JsonProperty("faelle") int cases) {
    }

    /** Was {@code /oeffnen} zurückgibt — der gestartete Auftrag. */
    record Started(@JsonProperty("auftrag") String job) {
    }

    /**
     * Der Zustand einer Öffnung zur Laufzeit: Fortschritt (Einträge und
     * Bytes), die entstandene Laufdatei nach Erfolg, die Meldung nach einem
     * Fehler.
     */
    @com.fasterxml.jackson.annotation.JsonInclude(
            com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
    record State(
            @JsonProperty("zustand") String state,
            @JsonProperty("eintraege") long entries,
            @JsonProperty("eintraege_gesamt") Long entriesTotal,
            @JsonProperty("bytes") long bytes,
            @JsonProperty("bytes_gesamt") Long bytesTotal,
            @JsonProperty("laufdatei") String runFile,
            @JsonProperty("meldung") String message) {
    }

    /** Der Stufenname der Oberfläche — die Zuordnung steht an einer Stelle. */
    static String levelName(AuthenticityLevel level) {
        // The switch names every AuthenticityLevel constant and has no default, so a new level
        // will not compile here until it gets an interface name.
        return switch (level) {
            case SIGNED_INDEX -> "signiert";
            case INDEX -> "index";
            case CHECKSUM_FILE -> "pruefsummendatei";
            case CONFIRMED -> "bestaetigt";
            case NONE -> "keine";
        };
    }
}
