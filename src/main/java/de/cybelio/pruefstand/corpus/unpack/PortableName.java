package de.cybelio.pruefstand.corpus.unpack;

/**
 * Portable Dateinamenprüfung: Pfadtrennzeichen, Windows-Metazeichen, Steuerzeichen,
 * abschließender Punkt oder Leerzeichen und Windows-Gerätenamen sind verboten.
 */
final class PortableName {

  /** Windows-Gerätebasisnamen, gegen den großgeschriebenen Namen <em>vor</em> dem ersten Punkt getestet. */
  private static final java.util.regex.Pattern DEVICE =
      java.util.regex.Pattern.compile("(CON|PRN|AUX|NUL|CONIN\\$|CONOUT\\$|COM[0-9¹²³]|LPT[0-9¹²³])");

  private PortableName() {
  }

  /**
   * Genau ein portabel sicherer Dateinamensteil: nicht leer, nicht Punkt/Zweipunkt, ohne
   * Steuerzeichen, Pfadtrennzeichen und Windows-Metazeichen, nicht mit Punkt/Leerzeichen
   * endend, kein Windows-Gerätename.
   */
  static boolean isSafeSegment(String s) {
    // null, empty, "." and ".." are rejected before any character check.
    if (s == null || s.isEmpty() || s.equals(".") || s.equals("..")) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < 0x20 || c == 0x7f || "\\/:<>\"|?*".indexOf(c) >= 0) {
        return false;
      }
    }
    // Windows drops a trailing dot or space, so "a." and "a " would name the same file as "a".
    if (s.endsWith(".") || s.endsWith(" ")) {
      return false;
    }
    int dot = s.indexOf('.');
    // "nul.txt" has base "NUL", and "CON .log" has base "CON" after stripping, so both are
    // rejected.
    String base = dot < 0 ? s : s.substring(0, dot);
    base = base.stripTrailing();
    return !DEVICE.matcher(base.toUpperCase(java.util.Locale.ROOT)).matches();
  }
}
