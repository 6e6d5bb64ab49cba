package de.cybelio.pruefstand.corpus.unpack;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.text.Texts;

/**
 * Zerlegter Eintragsname eines Zip-Archivs: das erste Segment ist die Wurzel, der Rest der
 * relative Name.
 *
 * @param root Eintragswurzel (erstes Segment)
 * @param relative Name unterhalb der Eintragswurzel ({@code ""} für die Wurzelzeile)
 * @param directory {@code true} bei Verzeichniszeilen
 */
record EntryName(String root, String relative, boolean directory) {

  /**
   * Zerlegt einen Eintragsnamen; jedes Segment muss portabel sicher sein ({@link PortableName}).
   * Eine Datei direkt auf Wurzelebene und ein mitgelieferter Korpus-Marker sind nicht erlaubt.
   *
   * @throws CorpusException {@link CorpusException.Reason#UNSAFE_ENTRY UNSAFE_ENTRY} bei
   *     unsicherem oder reserviertem Namen, {@link CorpusException.Reason#LAYOUT LAYOUT} bei
   *     einer Datei auf Wurzelebene
   */
  static EntryName parse(String name) throws CorpusException {
    // A trailing slash marks a directory entry and is removed before splitting.
    boolean directory = name.endsWith("/");
    String body = directory ? name.substring(0, name.length() - 1) : name;
    // Limit -1 keeps empty segments, so "a//b", a leading slash or "a/b//" yields an empty part
    // that fails the check.
    String[] parts = body.split("/", -1);
    for (String part : parts) {
      if (!PortableName.isSafeSegment(part)) {
        throw unsafe(name);
      }
    }
    // "x.txt" alone is a root-level file and is rejected, while "root/" is the root directory line
    // with relative "".
    if (parts.length == 1 && !directory) {
      // eine Datei direkt auf Wurzelebene ist nicht erlaubt
      throw new CorpusException(CorpusException.Reason.LAYOUT,
          Texts.get("entpacken.aufbau.wurzel.frei", display(name)));
    }
    // "testkorpus-rest-1.2.0/data/a.json" gives root "testkorpus-rest-1.2.0" and relative
    // "data/a.json".
    String relative = String.join("/", java.util.Arrays.copyOfRange(parts, 1, parts.length));
    // der Korpus-Marker ist vom Produkt geschrieben, nicht mitgeliefert
    if (!directory && relative.equalsIgnoreCase("korpus.json")) {
      throw new CorpusException(CorpusException.Reason.UNSAFE_ENTRY,
          Texts.get("entpacken.eintrag.reserviert", display(name)));
    }
    return new EntryName(parts[0], relative, directory);
  }

  /** {@code UNSAFE_ENTRY} mit dem anzeigbaren Eintragsnamen. */
  static CorpusException unsafe(String name) {
    return new CorpusException(CorpusException.Reason.UNSAFE_ENTRY,
        Texts.get("entpacken.eintrag.unsicher", display(name)));
  }

  /** Anzeigbarer Eintragsname: höchstens 200 Zeichen, Steuerzeichen durch {@code ?} ersetzt. */
  static String display(String name) {
    StringBuilder out = new StringBuilder(name.length());
    // Names are cut at 200 characters, and control characters and DEL become '?' so a name cannot
    // break a message line.
    for (int i = 0; i < name.length() && i < 200; i++) {
      char c = name.charAt(i);
      out.append(c < 0x20 || c == 0x7f ? '?' : c);
    }
    return out.toString();
  }
}
