package de.cybelio.pruefstand.report.html;

import java.util.List;

import tools.jackson.databind.json.JsonMapper;

/**
 * Kleiner JSON-Serialisierer für den Berichtsbedarf auf Basis von Jackson.
 */
final class Json {

  /**
   * One shared mapper; Jackson mappers are thread-safe once built.
   */
  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  private Json() {}

  /** Stringliste als JSON-Array. */
  static String array(List<String> values) {
    return write(values);
  }

  /** Kompaktes JSON ohne Umbrüche. */
  static String write(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (RuntimeException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Kompaktes JSON, das in einem {@code script}-Block sicher einliegen darf. */
  static String forScript(Object value) {
    // "<" → "\u003c" macht eine schließende Scriptmarkierung im Inhalt unmöglich.
    return write(value).replace("<", "\\u003c");
  }
}
