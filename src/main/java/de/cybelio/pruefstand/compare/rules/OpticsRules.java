package de.cybelio.pruefstand.compare.rules;

import de.cybelio.pruefstand.compare.model.OpticsPage;
import de.cybelio.pruefstand.compare.text.Texts;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;

/** Optikregeln: Runden des Flächenanteils, Schwellwertprüfung und Hinweistext. */
public final class OpticsRules {

  private OpticsRules() {}

  /** Auf zwei Stellen gerundet, damit eine Ausgabe nicht 13,659999999999998 zeigt. */
  public static double round(double sharePercent) {
    // BigDecimal.valueOf works on the decimal string of the double, so 13.655 rounds to 13.66
    // under HALF_UP.
    return BigDecimal.valueOf(sharePercent).setScale(2, RoundingMode.HALF_UP).doubleValue();
  }

  /** Ob irgendeine Seite über der Schwelle liegt. */
  public static boolean aboveThreshold(List<OpticsPage> pages, double thresholdPercent) {
    return pages.stream().anyMatch(page -> above(page, thresholdPercent));
  }

  /** Der Hinweis zu den Seiten über der Schwelle, oder leer, wenn keine Seite sie überschreitet. */
  public static Optional<Difference> difference(List<OpticsPage> pages, double thresholdPercent) {
    StringBuilder text = new StringBuilder();
    for (OpticsPage page : pages) {
      if (!above(page, thresholdPercent)) {
        continue;
      }
      String share = Fmt.share(page.sharePercent());
      String index = String.valueOf(page.page());
      // The first page above the threshold uses the leading text and later pages use the
      // continuation text, in list order, all joined into one difference.
      text.append(
          text.isEmpty()
              ? Texts.get("regel.optik", share, index)
              : Texts.get("regel.optik.weitere", share, index));
    }
    return text.isEmpty()
        ? Optional.empty()
        : Optional.of(
            new Difference(Category.QUALITY, Texts.get("art.optik"), text.toString()));
  }

  /** Hinweis, dass die Optik nicht geprüft wurde, abhängig von der Höchstzahl an Dateien. */
  public static String notChecked(int maxFiles) {
    // A maximum of exactly one file selects the singular wording.
    return maxFiles == 1
        ? Texts.get("optik.nicht.geprueft.eins")
        : Texts.get("optik.nicht.geprueft", Fmt.count(maxFiles));
  }

  private static boolean above(OpticsPage page, double thresholdPercent) {
    // A share must lie strictly above the threshold, and a missing share never counts.
    return page.sharePercent() != null && page.sharePercent() > thresholdPercent;
  }
}
