package de.cybelio.pruefstand.app.files;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Wire-Formate der Dateisystem-Schnittstelle.
 *
 * <p>Die Java-Namen sind englisch; auf dem Draht erscheinen die deutschen Feldnamen aus
 * {@link JsonProperty}.
 */
final class FileDtos {

    private FileDtos() {
    }

    /** Ein Einstiegspunkt der Navigation. */
    record Entry(String name, @JsonProperty("pfad") String path, @JsonProperty("art") String kind) {
    }

    /** Die Einstiegspunkte der Navigation. */
    record Entries(@JsonProperty("einstiege") List<Entry> entries) {
    }

    /** Ein Verzeichniseintrag. */
    record Item(String name, @JsonProperty("pfad") String path, @JsonProperty("ordner") boolean directory,
                @JsonProperty("endung") String extension,
                @JsonProperty("groesse") long size,
                @JsonProperty("geaendert") String modified) {
    }

    /** Ein Verzeichnis mit seinem Elternpfad ({@code null} an der Wurzel) und seinen Einträgen. */
    record Folder(@JsonProperty("pfad") String path, @JsonProperty("eltern") String parent,
                  @JsonProperty("eintraege") List<Item> items) {
    }

    /** Vervollständigungen einer Pfadeingabe. */
    record Suggestions(@JsonProperty("vorschlaege") List<String> suggestions) {
    }

    /** Eine Quelle in der Auswahl-Anfrage. Mehrere sind erlaubt. */
    record SourceRequest(@JsonProperty("pfad") String path, @JsonProperty("unterordner") boolean recursive) {
    }

    /** Anfrage an die Auswahl-Vorschau: die Quellen des nächsten Laufs (mehrere möglich). */
    record SelectionRequest(@JsonProperty("quellen") List<SourceRequest> sources) {
    }

    /** Eine Datei der Vorschau: Name, Typ, Größe, Pfad, relativer Pfad und Index der Quelle. */
    record SelectedFile(@JsonProperty("datei") String file,
                        @JsonProperty("typ") String type,
                        @JsonProperty("groesse") long size,
                        @JsonProperty("pfad") String path,
                        @JsonProperty("relativ") String relative,
                        @JsonProperty("quelle") int source) {
    }

    /** Die Auswahl-Vorschau. */
    record Selection(@JsonProperty("dateien") List<SelectedFile> files,
                     @JsonProperty("anzahl") int count,
                     @JsonProperty("gesamtgroesse") long totalSize,
                     @JsonProperty("gekuerzt") boolean truncated,
                     @JsonProperty("typen") Map<String, Integer> types,
                     @JsonProperty("uebersprungen") List<String> skipped) {
    }
}
