package de.cybelio.pruefstand.workspace.format;

import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.text.Redactor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.StringNode;

/**
 * Lesen und Schreiben der Durchlauf-Dateien. Geschrieben wird über {@link AtomicFiles}.
 */
public final class RunFiles {

  /**
   * Only static methods; there are no instances.
   */
  private RunFiles() {}

  /** Auftrag lesen (YAML). Fehlt die Datei: {@link IOException}; eine leere Datei ist ein Fehler. */
  public static RunSpec readRunSpec(Path datei) throws IOException {
    try {
      // Files.readString throws an IOException for a missing file or for bytes that are not valid
      // UTF-8, before any YAML parsing starts.
      RunSpec spec =
          Mappers.yaml().readValue(Files.readString(datei, StandardCharsets.UTF_8), RunSpec.class);
      // The mapper can yield null for a document with no content. That becomes an error, so
      // callers never receive a null spec.
      if (spec == null) {
        throw FormatErrors.empty();
      }
      return spec;
    } catch (JacksonException e) {
      throw FormatErrors.wrap(e);
    }
  }

  /** Auftrag schreiben (YAML). */
  public static void writeRunSpec(Path datei, RunSpec spec) throws IOException {
    // The whole text is serialized first, so a serialization failure happens before AtomicFiles is
    // called.
    AtomicFiles.writeString(datei, Mappers.yaml().writeValueAsString(spec));
  }

  /** Ergebnis lesen (JSON). Fehlt die Datei: {@link IOException} (kein Ergebnis vorhanden). */
  public static RunReport readReport(Path datei) throws IOException {
    try {
      return Mappers.json().readValue(Files.readString(datei, StandardCharsets.UTF_8), RunReport.class);
    } catch (JacksonException e) {
      throw FormatErrors.wrap(e);
    }
  }

  /** Ergebnis schreiben (JSON). */
  public static void writeReport(Path datei, RunReport report) throws IOException {
    AtomicFiles.writeString(datei, Mappers.json().writeValueAsString(report));
  }

  /** Ergebnis schreiben (JSON), dabei mit {@code redactor} maskiert (siehe {@link #redactedJson}). */
  public static void writeReport(Path datei, RunReport report, Redactor redactor) throws IOException {
    AtomicFiles.writeString(datei, redactedJson(report, redactor));
  }

  /** Auswertungs-Kennzahlen lesen (JSON). Fehlt die Datei: {@link IOException} (noch keine Auswertung). */
  public static KeyFigures readKeyFigures(Path datei) throws IOException {
    try {
      return Mappers.json().readValue(Files.readString(datei, StandardCharsets.UTF_8), KeyFigures.class);
    } catch (JacksonException e) {
      throw FormatErrors.wrap(e);
    }
  }

  /** Auswertungs-Kennzahlen schreiben (JSON). */
  public static void writeKeyFigures(Path datei, KeyFigures figures) throws IOException {
    AtomicFiles.writeString(datei, Mappers.json().writeValueAsString(figures));
  }

  /** Fehlerbericht schreiben (JSON), mit {@link Redactor#NONE}. */
  public static void writeFailure(Path datei, FailureReport report) throws IOException {
    writeFailure(datei, report, Redactor.NONE);
  }

  /** Fehlerbericht schreiben (JSON), alle Zeichenketten mit {@code redactor} maskiert. */
  public static void writeFailure(Path datei, FailureReport report, Redactor redactor) throws IOException {
    // Redaction and serialization finish before AtomicFiles.write is called, so their failures
    // occur first.
    String json = redactedJson(report, redactor);
    AtomicFiles.write(
        datei,
        out -> {
          // Flushed but not closed: closing the writer would also close out, which AtomicFiles
          // hands in. Without the flush, text buffered in the writer might never reach out.
          Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
          writer.write(json);
          writer.flush();
        });
  }

  /**
   * Wandelt {@code report} in einen JSON-Baum, maskiert darin alle Zeichenketten mit
   * {@code redactor} und serialisiert ihn.
   */
  static String redactedJson(Object report, Redactor redactor) {
    // The tree comes from the same JSON mapper, so the JSON property names and NON_NULL apply.
    // Only values are redacted, never keys. Numbers, booleans and nulls pass through as they are.
    JsonNode tree = Mappers.json().valueToTree(report);
    return Mappers.json().writeValueAsString(redactStrings(tree, redactor));
  }

  private static JsonNode redactStrings(JsonNode node, Redactor redactor) {
    if (node.isString()) {
      // This returns a new node; the parent stores it in place of the old one.
      return StringNode.valueOf(redactor.redact(node.stringValue()));
    }
    if (node instanceof ObjectNode object) {
      for (Map.Entry<String, JsonNode> property : object.properties()) {
        property.setValue(redactStrings(property.getValue(), redactor));
      }
    } else if (node instanceof ArrayNode array) {
      for (int i = 0; i < array.size(); i++) {
        array.set(i, redactStrings(array.get(i), redactor));
      }
    }
    // Objects and arrays are changed in place and returned as the same node.
    return node;
  }
}
