/*
 * Groups the JSON records used by TargetController; the private constructor keeps the class a pure
 * namespace. Components without @JsonProperty, namely name and yaml, are serialised under their
 * record component names.
 */
package de.cybelio.pruefstand.app.targets;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.time.Instant;
import java.util.List;

import tools.jackson.databind.JsonNode;

/** Wire-Typen der Ziel-Familie. */
final class TargetDtos {
  private TargetDtos() {}

  /** Eine Zeile der Ziele-Liste: Kurzanzeige samt Aenderungszeitpunkt und Befundanzahl. */
  record ListEntry(
      String name,
      @JsonProperty("beschreibung") String description,
      @JsonProperty("basis") String base,
      @JsonProperty("anmeldung") String auth,
      @JsonProperty("schritte") int steps,
      @JsonProperty("befunde") int findings,
      @JsonProperty("geaendert") Instant modified) {}

  /** Ein Ziel mit allen Sichten: als Objekt, als YAML-Text und mit seinen Befunden. */
  record Detail(
      @JsonProperty("ziel") JsonNode target,
      String yaml,
      @JsonProperty("befunde") List<Findings.Entry> findings) {}

  /** Ein zu speicherndes Ziel. */
  record SaveRequest(@JsonProperty("ziel") TargetSpec target) {}

  /** Die gespeicherte (maskierte) Gestalt. */
  record Saved(@JsonProperty("ziel") JsonNode target) {}

  /** Vor-Lauf-Diagnose eines Ziels gegen einen konkreten Auftrag. */
  record CheckRequest(
      @JsonProperty("ziel") TargetSpec target,
      @JsonProperty("dateien_je_auftrag") Integer filesPerJob) {}

  /** Eine Zielvariable und ihr Zustand — bewusst ohne ihren Wert. */
  record Variable(String name, @JsonProperty("zustand") String state) {}

  /** Das vollstaendige Ergebnis einer Vor-Lauf-Diagnose. */
  record CheckReply(
      @JsonProperty("befunde") List<Findings.Entry> findings,
      @JsonProperty("variablen") List<Variable> variables) {}
}
