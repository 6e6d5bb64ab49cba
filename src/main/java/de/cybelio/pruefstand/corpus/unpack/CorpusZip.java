package de.cybelio.pruefstand.corpus.unpack;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.manifest.CorpusManifest;
import de.cybelio.pruefstand.corpus.manifest.ManifestReader;
import de.cybelio.pruefstand.corpus.text.Texts;

import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Strukturprüfung der Zip-Dateien eines Korpuspakets und Lesen seines Manifests.
 */
public final class CorpusZip {

  /** Lesegrenze des Manifests (64 MiB). */
  public static final long MANIFEST_LIMIT = 67108864L;

  /** Gemeinsame Wurzel des Korpuspakets ({@code testkorpus-<name>-<x.y.z>}). */
  private static final java.util.regex.Pattern ROOT_PATTERN =
      java.util.regex.Pattern.compile("testkorpus-[a-z]+-\\d+\\.\\d+\\.\\d+");

  private CorpusZip() {
  }

  /**
   * Prüft alle Einträge aller Zip-Dateien: sichere Namen, eine gemeinsame Korpuswurzel, keine
   * doppelten Dateinamen über alle Zip-Dateien, höchstens 1 000 000 Einträge, genau ein
   * {@code manifest.json}; liest dieses Manifest.
   *
   * @param zips die Zip-Dateien des Korpuspakets
   * @return einziges Manifest des Korpuspakets
   * @throws CorpusException Layoutabweichung ({@link CorpusException.Reason#LAYOUT LAYOUT}),
   *     ungültiges ZIP ({@link CorpusException.Reason#LAYOUT LAYOUT}), doppelter oder
   *     unsicherer Eintragsname ({@link CorpusException.Reason#UNSAFE_ENTRY UNSAFE_ENTRY}),
   *     zu viele Einträge ({@link CorpusException.Reason#TOO_LARGE TOO_LARGE})
   * @throws java.io.IOException defekte Lesequelle
   */
  public static CorpusManifest readManifest(List<Path> zips)
      throws CorpusException, java.io.IOException {
    String root = null;
    CorpusManifest manifest = null;
    // The set is shared across zips, so the same file name in two zips is a duplicate too.
    // Directory entries are never added.
    java.util.Set<String> seen = new java.util.HashSet<>(); // globale Duplikatprüfung
    for (Path zip : zips) {
      try (ZipFile file = new ZipFile(zip.toFile())) {
        java.util.Enumeration<? extends ZipEntry> entries = file.entries();
        while (entries.hasMoreElements()) {
          ZipEntry entry = entries.nextElement();
          // parse throws on an unsafe segment before the root or duplicate checks run.
          EntryName name = EntryName.parse(entry.getName());
          // eine gemeinsame Korpuswurzel über alle Zip-Dateien
          root = checkRoot(name, entry.getName(), root);
          // The limit is checked before the current entry is added, and seen holds file names
          // only.
          if (seen.size() >= ZipExtractor.MAX_ENTRIES) {
            throw new CorpusException(CorpusException.Reason.TOO_LARGE,
                Texts.get("entpacken.zu.viele"));
          }
          if (!name.directory() && !seen.add(name.relative())) {
            // derselbe Dateiname darf in keiner Zip-Datei ein zweites Mal vorkommen
            throw new CorpusException(CorpusException.Reason.UNSAFE_ENTRY,
                Texts.get("entpacken.eintrag.doppelt", EntryName.display(entry.getName())));
          }
          // genau ein manifest.json direkt unter der Korpuswurzel
          if (!name.directory() && name.relative().equals("manifest.json")) {
            // A second manifest fails even when it sits in a different zip.
            if (manifest != null) {
              throw new CorpusException(CorpusException.Reason.LAYOUT,
                  Texts.get("entpacken.manifest.mehrfach"));
            }
            try (java.io.InputStream in = file.getInputStream(entry)) {
              manifest = ManifestReader.read(in, MANIFEST_LIMIT);
            }
          }
        }
      } catch (java.util.zip.ZipException | IllegalArgumentException invalid) {
        // ZipFile reports malformed archives with ZipException and undecodable entry names with
        // IllegalArgumentException; both become LAYOUT.
        throw invalidZip(zip, invalid);
      }
    }
    // No manifest in any zip is LAYOUT, and this includes an empty list of zips.
    if (manifest == null) {
      throw new CorpusException(CorpusException.Reason.LAYOUT,
          Texts.get("entpacken.manifest.fehlt"));
    }
    return manifest;
  }

  /**
   * Korpuswurzel-Wächter: der erste Eintrag legt sie fest ({@link #ROOT_PATTERN}), jeder
   * weitere muss dieselbe Wurzel haben.
   */
  static String checkRoot(EntryName name, String entryName, String expected)
      throws CorpusException {
    // The first entry of the first zip fixes the root: testkorpus-rest-1.2.0 matches,
    // testkorpus-Rest-1.2 does not.
    if (expected == null) {
      if (!ROOT_PATTERN.matcher(name.root()).matches()) {
        throw new CorpusException(CorpusException.Reason.LAYOUT,
            Texts.get("entpacken.aufbau.wurzel.frei", EntryName.display(entryName)));
      }
      return name.root();
    }
    // Later roots are compared as exact strings, including case.
    if (!name.root().equals(expected)) {
      throw new CorpusException(CorpusException.Reason.LAYOUT,
          Texts.get("entpacken.aufbau.wurzel", EntryName.display(entryName), expected));
    }
    return expected;
  }

  /** Fehler für eine ungültige Zip-Datei. */
  static CorpusException invalidZip(Path zip, Exception cause) {
    return new CorpusException(CorpusException.Reason.LAYOUT,
        Texts.get("entpacken.zip.ungueltig", zip.getFileName(), cause.getMessage()), cause);
  }
}
