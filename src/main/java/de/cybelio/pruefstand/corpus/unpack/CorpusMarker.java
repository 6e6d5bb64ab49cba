package de.cybelio.pruefstand.corpus.unpack;

import de.cybelio.pruefstand.corpus.json.BoundedJson;
import de.cybelio.pruefstand.corpus.verify.Authenticity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Der Korpus-Marker {@code korpus.json}: beim Entpacken einmalig geschrieben und danach nicht
 * mehr geändert. Enthält Paket, Version, Prüfstufe, Entpackzeitpunkt und je Zip-Datei die
 * Prüfsumme laut Authenticity.
 */
final class CorpusMarker {

  static final String FILE = "korpus.json";

  /** Obergrenze für das Lesen von {@code korpus.json}. */
  private static final long LIMIT = 1024 * 1024;

  /**
   * Indented output keeps the marker readable. matches parses it as JSON, so the layout does not
   * affect the comparison.
   */
  private static final JsonMapper MAPPER = JsonMapper.builder()
      .enable(SerializationFeature.INDENT_OUTPUT).build();

  private CorpusMarker() {
  }

  /** Dateiname → SHA-256 für alle Zip-Dateien der Authenticity. */
  static Map<String, String> files(Authenticity auth) {
    // Keys are bare file names, so two zips with the same name in different folders keep only the
    // later hash.
    Map<String, String> files = new LinkedHashMap<>();
    auth.sha256().forEach((zip, hash) -> files.put(zip.getFileName().toString(), hash));
    return files;
  }

  /**
   * Schreibt den Marker (einmalig: {@code CREATE_NEW}).
   *
   * @throws IOException beim Schreiben
   */
  static void write(Path dir, Authenticity auth) throws IOException {
    Map<String, Object> marker = new LinkedHashMap<>();
    marker.put("paket", auth.packageName());
    marker.put("version", auth.version());
    marker.put("dateien", files(auth));
    marker.put("pruefung", auth.level().name().toLowerCase(Locale.ROOT));
    marker.put("entpackt", Instant.now().toString());
    // CREATE_NEW fails if korpus.json already exists, so an existing marker is never overwritten.
    Files.writeString(dir.resolve(FILE), MAPPER.writeValueAsString(marker),
        StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
  }

  /**
   * Trifft der vorhandene Marker auf die Authenticity zu? Ein unlesbarer oder nicht passender
   * Marker heißt „nein".
   *
   * @return {@code true}, wenn {@code korpus.json} existiert und Paket, Version und die
   *     Dateiname→Prüfsummen-Menge exakt so beschreibt wie die Authenticity
   */
  static boolean matches(Path dir, Authenticity auth) {
    Path file = dir.resolve(FILE);
    // Because of NOFOLLOW_LINKS, a symlink named korpus.json counts as no marker.
    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
      return false;
    }
    try (InputStream in = Files.newInputStream(file)) {
      JsonNode node = BoundedJson.read(in, LIMIT);
      // Only package, version and the file map are compared. The check level and the unpack time
      // are ignored, so a marker written at another level still matches.
      if (!auth.packageName().equals(node.path("paket").asString(null))
          || !auth.version().equals(node.path("version").asString(null))
          || !node.path("dateien").isObject()) {
        return false;
      }
      Map<String, String> found = new LinkedHashMap<>();
      node.path("dateien").properties()
          .forEach(entry -> found.put(entry.getKey(), entry.getValue().asString("")));
      // Map equality ignores order, but any extra, missing or differing file makes the result
      // false.
      return found.equals(files(auth));
    } catch (IOException | RuntimeException broken) {
      // unlesbarer oder defekter Marker gilt als nicht passend
      return false;
    }
  }
}
