/*
 * Compares the words of two texts as multisets. Both texts are counted into one shared map, and
 * each word's surplus in the reference counts as missing and its surplus in the comparison counts
 * as new. Each sum is taken as a share of its own text's total word count, and a quality
 * difference is reported when either share is above the threshold. Example lists are built only on
 * request and are capped at MAX_SAMPLES.
 */
package de.cybelio.pruefstand.compare.rules;

import de.cybelio.pruefstand.compare.text.Texts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Mengenvergleich der Wörter zweier Texte: fehlende und neue Vorkommen je Wort.
 *
 * <p>Grundlage der Anteile sind die Gesamtanzahlen aller Vorkommen, nicht die der verschiedenen
 * Wörter. Ab dem Schwellenwert 0 gilt bereits eine Abweichung. Beispiele sind nach Häufigkeit
 * absteigend sortiert.
 */
public final class TextComparison {

  public static final int MAX_SAMPLES = 30;

  private TextComparison() {
  }

  /** Vergleicht die Wörter der beiden Texte. */
  public static TextResult compare(String refText, String cmpText, double threshold,
      boolean examples) {
    // Slot 0 holds reference counts and slot 1 comparison counts, so a word found in only one text
    // keeps 0 in the other slot.
    Map<String, int[]> countsByWord = new HashMap<>();
    int refWords = count(refText, countsByWord, 0);
    int cmpWords = count(cmpText, countsByWord, 1);

    long missingCount = 0;
    long newCount = 0;
    List<Surplus> missing = new ArrayList<>();
    List<Surplus> added = new ArrayList<>();

    for (Map.Entry<String, int[]> entry : countsByWord.entrySet()) {
      // For "a a b" against "a c": a gives 2-1=1 missing, b gives 1 missing, c gives 1 new, so 2
      // of 3 reference words are missing (66.67%) and 1 of 2 comparison words is new (50%).
      int difference = entry.getValue()[0] - entry.getValue()[1];
      if (difference > 0) {
        missingCount += difference;
        collect(missing, entry.getKey(), difference, examples);
      } else if (difference < 0) {
        newCount -= difference;
        collect(added, entry.getKey(), -difference, examples);
      }
    }

    // A null or empty text yields 0% instead of dividing by zero.
    double missingPercent = refWords == 0 ? 0 : missingCount * 100.0 / refWords;
    double newPercent = cmpWords == 0 ? 0 : newCount * 100.0 / cmpWords;

    // The comparison is strict, so a share equal to the threshold is not flagged.
    Optional<Difference> difference = missingPercent > threshold || newPercent > threshold
        ? Optional.of(new Difference(Category.QUALITY, Texts.get("art.text"),
            Texts.get("regel.text.anteil", Fmt.percent(missingPercent), Fmt.percent(newPercent),
                Fmt.count(refWords), Fmt.count(cmpWords))))
        : Optional.empty();

    return new TextResult(missingPercent, newPercent, refWords, cmpWords, missingCount, newCount,
        samples(missing), samples(added), difference);
  }

  /**
   * A word is a maximal run of characters that are neither whitespace nor Unicode space
   * characters, so no-break spaces also separate words. Case and punctuation stay part of the
   * word.
   */
  private static int count(String text, Map<String, int[]> countsByWord, int column) {
    if (text == null) {
      return 0;
    }
    int words = 0;
    int start = -1;
    // Running up to index == length treats the end of the text as a separator, which closes the
    // last word.
    for (int index = 0; index <= text.length(); index++) {
      boolean end = index == text.length() || Character.isWhitespace(text.charAt(index))
          || Character.isSpaceChar(text.charAt(index));
      if (end && start >= 0) {
        countsByWord.computeIfAbsent(text.substring(start, index), word -> new int[2])[column]++;
        words++;
        start = -1;
      } else if (!end && start < 0) {
        start = index;
      }
    }
    return words;
  }

  /**
   * The length is counted in code points, so a single character stored as a surrogate pair is also
   * skipped. Skipped words still count toward the totals.
   */
  private static void collect(List<Surplus> list, String word, int surplus, boolean examples) {
    // Beispiele nur für Wörter mit mehr als einem Zeichen.
    if (examples && word.codePointCount(0, word.length()) > 1) {
      list.add(new Surplus(word, surplus));
    }
  }

  /**
   * Higher surplus comes first, and ties are ordered by String.compareTo. Surpluses above 1 use
   * the multiple-occurrence message.
   */
  private static List<String> samples(List<Surplus> words) {
    return words.stream()
        .sorted((left, right) -> left.count() != right.count()
            ? Integer.compare(right.count(), left.count())
            : left.word().compareTo(right.word()))
        .limit(MAX_SAMPLES)
        .map(surplus -> surplus.count() > 1
            ? Texts.get("regel.text.beispiel.mehrfach", surplus.word(), surplus.count())
            : surplus.word())
        .toList();
  }

  private record Surplus(String word, int count) {
  }
}
