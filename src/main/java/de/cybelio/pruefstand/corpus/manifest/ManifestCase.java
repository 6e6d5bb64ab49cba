package de.cybelio.pruefstand.corpus.manifest;

/**
 * Ein Eintrag aus dem {@code cases}-Array des Manifests. Nur die für Auswahl und Läufe benötigten
 * Felder ({@code id}, {@code file.path}, {@code category}); unbekannte Schlüssel werden ignoriert.
 *
 * @param id kanonische Fall-Id
 * @param path relativer Dateipfad unter {@code faelle/}
 * @param category Kategorie aus dem Feld {@code category}, oder {@code null}, wenn sie nicht als Text angegeben ist
 */
public record ManifestCase(String id, String path, String category) {}
