package de.cybelio.pruefstand.corpus.unpack;

/**
 * Fortschrittsmeldung und Abbruchabfrage des Entpackens.
 */
public interface UnpackProgress {

  /**
   * Meldet den Fortschritt nach einem entpackten Eintrag.
   *
   * @param entries bisher entpackte Einträge
   * @param totalEntries Einträge über alle Zip-Dateien, {@code -1} wenn unbekannt
   * @param bytes bisher entpackte Bytes
   * @param totalBytes Größenobergrenze des Entpackens
   */
  void entry(long entries, long totalEntries, long bytes, long totalBytes);

  /**
   * Abbruchabfrage.
   *
   * @return {@code true}, wenn das Entpacken abgebrochen werden soll
   */
  boolean cancelled();
}
