package de.cybelio.pruefstand.corpus.verify;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ergebnis des Echtheitsnachweises für ein Paket: nach welcher Methode und
 * anhand welcher Prüfsummen die Pakete echt sind.
 *
 * @param expectedBytes gesamte Inhaltsgröße, aus dem Index; sonst {@code null}
 * @param cases Testfallzahl, aus dem Index; sonst {@code null}
 * @param indexFile maßgebliche Index-Datei, sonst {@code null}
 */
public record Authenticity(
    AuthenticityLevel level,
    String packageName,
    String version,
    List<Path> files,
    Map<Path, String> sha256,
    Long expectedBytes,
    Integer cases,
    Path indexFile) {

  /**
   * Both collections are copied, so later changes by the caller do not show here. files and sha256
   * must not be null, and sha256 keeps its iteration order.
   */
  public Authenticity {
    files = List.copyOf(files);
    sha256 = Collections.unmodifiableMap(new LinkedHashMap<>(sha256));
  }
}
