package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.PdfColor;
import de.cybelio.pruefstand.report.text.Texts;

/// Zeichen, Farbe und Text je Status und je Befund: übereinstimmende Status in INK, Abweichungen in
/// SIG, alles übrige in Stempelfarbe.
final class StatusLook {

  private StatusLook() {}

  /**
   * Any unlisted status, including "nicht_auswertbar", gets the HELP glyph. A null status throws
   * NullPointerException, as in every switch here.
   */
  static Icon icon(String status) {
    return switch (status) {
      case "identisch" -> Icon.EQUAL;
      case "gleichwertig" -> Icon.APPROX;
      case "abweichend" -> Icon.ALERT;
      case "unvollstaendig" -> Icon.PARTIAL;
      default -> Icon.HELP;
    };
  }

  static PdfColor color(String status) {
    return switch (status) {
      // Both matching states share INK; "unvollstaendig" and unknown values fall to STAMP.
      case "identisch", "gleichwertig" -> Style.INK;
      case "abweichend" -> Style.SIG;
      default -> Style.STAMP;
    };
  }

  /// Die Balkenfarbe je Status.
  static PdfColor bar(String status) {
    return switch (status) {
      case "identisch" -> Style.INK;
      case "gleichwertig" -> Style.INK_LIGHT;
      case "abweichend" -> Style.SIG;
      // "nicht_auswertbar" gets its own grey only for bars; anything else unlisted uses the track
      // colour.
      case "nicht_auswertbar" -> Style.CTL;
      default -> Style.TRACK;
    };
  }

  /// Der Status in Worten.
  static String label(String status) {
    // The text key is built from the raw status, so every status needs a "status." entry in the
    // texts.
    return Texts.get("status." + status);
  }

  /// Das Zeichen eines Befunds.
  static Icon verdictIcon(String verdict) {
    return switch (verdict) {
      case "besser" -> Icon.BETTER;
      case "gleichwertig" -> Icon.EQUIVALENT;
      case "schlechter" -> Icon.WORSE;
      // Every unlisted verdict is shown as unusable.
      default -> Icon.UNUSABLE;
    };
  }

}
