/*
 * Loads the run template and the target template for a TargetKind as classpath resources and
 * returns each whole file as UTF-8 text. The TargetKind supplies the file name, and read() fails
 * with IllegalStateException if that resource is absent.
 */
package de.cybelio.pruefstand.corpus.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Liest die mitgelieferten Vorlagen für Korpuslauf und Zielbeschreibung aus den Ressourcen.
 */
public final class CorpusTemplates {

  /**
   * The leading slash makes the path absolute on the classpath, so it does not resolve relative to
   * this class's package.
   */
  private static final String BASE = "/de/cybelio/pruefstand/corpus/vorlagen/";

  private CorpusTemplates() {
  }

  /** Korpuslauf-Vorlage dieses Zieltyps. */
  public static String runTemplate(TargetKind kind) {
    return read(kind.runFileName());
  }

  /** Zielbeschreibungs-Vorlage dieses Zieltyps. */
  public static String targetTemplate(TargetKind kind) {
    return read(kind.targetFileName());
  }

  private static String read(String name) {
    try (InputStream in = CorpusTemplates.class.getResourceAsStream(BASE + name)) {
      // getResourceAsStream returns null instead of throwing for a missing resource, so this check
      // is the only place a missing template is reported.
      if (in == null) {
        throw new IllegalStateException("Vorlage fehlt: " + name);
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
