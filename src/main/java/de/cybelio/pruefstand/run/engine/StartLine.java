/*
 * Builds the localized opening line of a run protocol, plus a separate file-details line, by
 * turning each run setting into text through Texts. The method of fills the protokoll.start
 * message from the run parameters, the job plan's jobs per pass, the target name, and the helpers
 * duration and order. A value of zero for passes, target rate or duration reads as unlimited or
 * none rather than as a number.
 */
package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.run.plan.FileOrder;
import de.cybelio.pruefstand.run.plan.FileSequence;
import de.cybelio.pruefstand.run.plan.JobPlan;
import de.cybelio.pruefstand.run.selection.FileDetailsSummary;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Die erste Zeile eines Prüflaufs: die Vorgaben des Laufs im Klartext. */
final class StartLine {

  private StartLine() {}

  static String of(PreparedRun run, JobPlan plan) {
    RunParameters p = run.parameters();
    String workers = Texts.get("protokoll.start.worker", Texts.number(p.workers()));
    // The singular text is used for exactly one job per pass; any other count gets the plural text
    // with the number.
    String jobs =
        plan.jobsPerPass() == 1
            ? Texts.get("protokoll.start.auftrag")
            : Texts.get("protokoll.start.auftraege", Texts.number(plan.jobsPerPass()));
    String passes =
        p.passes() == 0L
            ? Texts.get("protokoll.start.unbegrenzt")
            : (p.passes() == 1L
                ? Texts.get("protokoll.start.durchlauf")
                : Texts.get("protokoll.start.durchlaeufe", Texts.number(p.passes())));
    String rate =
        p.targetRatePerHour() == 0L
            ? Texts.get("protokoll.start.rate.keine")
            : Texts.get("protokoll.start.rate", Texts.number(p.targetRatePerHour()));
    // The argument order must match the placeholders of the protokoll.start message.
    return Texts.get(
        "protokoll.start",
        RunPreparation.targetName(run.target()),
        workers,
        jobs,
        passes,
        duration(p.duration()),
        rate,
        order(p.order(), run.sequence()));
  }

  /** Die gewählte Dateireihenfolge als Text. */
  static String order(FileOrder order, FileSequence sequence) {
    return switch (order.kind()) {
      case NAME -> Texts.get("protokoll.start.reihenfolge.name");
      // The seed goes through Long.toString without grouping, while the length uses German
      // grouping: seed 12345 stays "12345", and length 10000 becomes "10.000".
      case MIXED ->
          Texts.get(
              "protokoll.start.reihenfolge.gemischt",
              Long.toString(order.seedOrDefault()),
              Texts.number(sequence.length()));
      case LIST ->
          sequence.length() == 1
              ? Texts.get("protokoll.start.reihenfolge.liste.eins")
              : Texts.get(
                  "protokoll.start.reihenfolge.liste", Texts.number(sequence.length()));
    };
  }

  /** Die Zusammenfassung der Dateiangaben als Zeile; {@code null} ohne Angaben. */
  static String fileDetails(FileDetailsSummary details) {
    // Without details the caller gets null instead of a line.
    if (details == null) {
      return null;
    }
    String key =
        details.files() == 1 ? "protokoll.start.felder.eine" : "protokoll.start.felder";
    return Texts.get(
        key,
        details.fileName(),
        Texts.number(details.filesWithEntry()),
        Texts.number(details.files()));
  }

  static String duration(Duration d) {
    if (d.isZero()) {
      return Texts.get("protokoll.start.unbegrenzt");
    }
    List<String> parts = new ArrayList<>();
    // Only toHours counts whole hours, possibly more than 24; minutes and seconds are the
    // remainders. Zero parts are left out, so 1 h 0 min 30 s prints as "1 h 30 s".
    if (d.toHours() > 0) {
      parts.add(Texts.number(d.toHours()) + " h");
    }
    if (d.toMinutesPart() > 0) {
      parts.add(d.toMinutesPart() + " min");
    }
    if (d.toSecondsPart() > 0) {
      parts.add(d.toSecondsPart() + " s");
    }
    return String.join(" ", parts);
  }
}
