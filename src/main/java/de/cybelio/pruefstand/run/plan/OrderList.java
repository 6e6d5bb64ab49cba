package de.cybelio.pruefstand.run.plan;

import de.cybelio.pruefstand.target.job.InputFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Liest und schreibt die Folgedatei der {@code liste}-Sorte. */
public final class OrderList {

  /** So viele unbekannte Einträge werden einzeln genannt. */
  private static final int MAX_MISSING_SHOWN = 5;

  /**
   * Das Ergebnis: die aufgelösten Dateiindizes, die ersten unbekannten Einträge, die Zahl aller
   * unbekannten Einträge und ob die Datei zu lang war.
   */
  public record Result(int[] entries, List<String> missing, int missingCount, boolean tooLong) {}

  private OrderList() {}

  /**
   * Liest die Folgedatei als UTF-8, ein relativer Pfad je Zeile; Leerzeilen und Zeilen mit
   * {@code #} zählen nicht.
   *
   * @param indexByRelativePath die relativen Pfade der Eingangsdateien mit ihrem Index
   */
  public static Result read(Path file, Map<String, Integer> indexByRelativePath) throws IOException {
    // The array starts at 256 and doubles, but never beyond MAX_PLAN. count is at most total,
    // which is at most MAX_PLAN, so it always fits.
    int[] entries = new int[256];
    int count = 0;
    int total = 0;
    List<String> missing = new ArrayList<>();
    int missingCount = 0;
    try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      int lineNumber = 0;
      for (String raw = reader.readLine(); raw != null; raw = reader.readLine()) {
        lineNumber++;
        String line = raw;
        // A byte-order mark is removed only from the first line.
        if (lineNumber == 1 && line.startsWith("\ufeff")) {
          line = line.substring(1); // Byte-Order-Mark überspringen
        }
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) {
          continue; // Leerzeilen und Kommentare
        }
        if (++total > FileOrder.MAX_PLAN) {
          // zu lange Datei: abbrechen
          return new Result(new int[0], List.copyOf(missing), missingCount, true);
        }
        // The lookup uses forward slashes, so a path written with backslashes resolves to the same
        // key.
        String path = line.replace('\\', '/'); // Windows-Trennzeichen vereinheitlichen
        Integer index = indexByRelativePath.get(path);
        if (index == null) {
          missingCount++;
          // Only the first five unknown paths are named, each with its line number. missingCount
          // counts all of them.
          if (missing.size() < MAX_MISSING_SHOWN) {
            missing.add(Texts.get("reihenfolge.datei.zeile", String.valueOf(lineNumber), path));
          }
        } else {
          if (count == entries.length) {
            entries = Arrays.copyOf(entries, (int) Math.min((long) count * 2, FileOrder.MAX_PLAN));
          }
          entries[count++] = index;
        }
      }
    }
    return new Result(Arrays.copyOf(entries, count), List.copyOf(missing), missingCount, false);
  }

  /** Schreibt eine Folge als relative Pfade, eine Zeile je Eintrag. */
  public static void write(Path file, int[] entries, List<InputFile> files) throws IOException {
    // Writes no comments or blank lines and always ends lines with '\n'. read therefore yields the
    // same indices as long as every path is in its map.
    try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
      for (int entry : entries) {
        out.write(files.get(entry).relativePath());
        out.write('\n');
      }
    }
  }
}
