package de.cybelio.pruefstand.run.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Die Folge der Dateiindizes eines Laufs: Position im Lauf zu Dateiindex. Die Folge wiederholt sich
 * nach ihrer Länge.
 *
 * <ul>
 *   <li>{@link #byName(int)} — die Dateien in Namensreihenfolge.
 *   <li>{@link #mixed(int, int, long)} — ein mit dem Seed gemischter Plan gegebener Länge.
 *   <li>{@link #of(int[], int)} — eine mitgelieferte Folge.
 * </ul>
 */
public final class FileSequence {

  private final int[] entries;
  /**
   * For a mixed plan this is the file count, while length() is the plan length.
   */
  private final int passLength;

  private FileSequence(int[] entries, int passLength) {
    this.entries = entries;
    this.passLength = passLength;
  }

  /** Die {@code files} Dateien in Namensreihenfolge; die Durchlauflänge ist die Dateizahl. */
  public static FileSequence byName(int files) {
    int[] entries = new int[files];
    for (int i = 0; i < files; i++) {
      entries[i] = i;
    }
    return new FileSequence(entries, files);
  }

  /**
   * Ein gemischter Plan der Länge {@code planLength}: jede Datei so oft, wie ganze Durchläufe
   * hineinpassen, der Rest mit verschiedenen, zufällig gewählten Dateien aufgefüllt, und das Ganze
   * mit dem Seed gemischt. Die Durchlauflänge ist die Dateizahl.
   */
  public static FileSequence mixed(int files, int planLength, long seed) {
    if (files < 1 || planLength < 1) {
      throw new IllegalArgumentException("Dateien und Planlänge müssen mindestens 1 sein.");
    }
    // The same seed, file count and plan length always give the same plan. The shuffle below draws
    // from the same Random after Collections.shuffle, so the call order matters.
    Random random = new Random(seed);
    int[] plan = new int[planLength];
    int p = 0;
    // Example: 3 files and plan length 8 give 2 whole passes, which is 6 entries. The remaining 2
    // are distinct files from the shuffled list. The remainder is always below the file count, so
    // indices.get stays in range.
    for (int d = 0; d < planLength / files; d++) { // ganze Durchläufe
      for (int i = 0; i < files; i++) {
        plan[p++] = i;
      }
    }
    // der Rest: verschiedene Dateien in zufälliger Auswahl
    List<Integer> indices = new ArrayList<>();
    for (int i = 0; i < files; i++) {
      indices.add(i);
    }
    Collections.shuffle(indices, random);
    for (int o = 0; p < planLength; o++) {
      plan[p++] = indices.get(o);
    }
    for (int i = planLength - 1; i > 0; i--) { // den ganzen Plan mischen
      int j = random.nextInt(i + 1);
      int t = plan[i];
      plan[i] = plan[j];
      plan[j] = t;
    }
    return new FileSequence(plan, files);
  }

  /** Eine Folge aus mitgelieferten Einträgen; die Einträge werden kopiert. */
  public static FileSequence of(int[] entries, int passLength) {
    if (passLength < 0) {
      throw new IllegalArgumentException("passLength < 0");
    }
    // Entries are not checked against any file count.
    return new FileSequence(entries.clone(), passLength);
  }

  public int length() {
    return entries.length;
  }

  /** Die Länge eines Durchlaufs. */
  public int passLength() {
    return passLength;
  }

  /** Der Dateiindex an der Stelle {@code position}; die Folge wiederholt sich nach ihrer Länge. */
  public int at(long position) {
    if (entries.length == 0) {
      throw new IllegalStateException("Die Folge ist leer.");
    }
    // floorMod wraps negative positions too. With length 4, position 9 gives entry 1 and position
    // -1 gives entry 3.
    return entries[(int) Math.floorMod(position, (long) entries.length)];
  }
}
