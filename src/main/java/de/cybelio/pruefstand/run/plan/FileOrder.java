package de.cybelio.pruefstand.run.plan;

import de.cybelio.pruefstand.target.validation.Finding;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Die Wahl der Dateireihenfolge für einen Lauf.
 *
 * <ul>
 *   <li>{@link Kind#NAME} — die Dateien nach Namen.
 *   <li>{@link Kind#MIXED} — die gemischte Reihenfolge mit Planlänge und Seed.
 *   <li>{@link Kind#LIST} — die Folge aus einer mitgelieferten Datei.
 * </ul>
 *
 * @param kind die gewählte Sorte; {@code null} bei einem unbekannten Code
 * @param seed der Seed der gemischten Reihenfolge; {@code null} nimmt {@link #DEFAULT_SEED}
 * @param planLength die Planlänge der gemischten Reihenfolge über alle Durchläufe; {@code null}
 *     wählt eine Voreinstellung ({@link #defaultPlanLength})
 * @param file der Pfad der Folgedatei bei {@link Kind#LIST}
 * @param unknownCode der unbekannte Code, wenn {@code kind} {@code null} ist; sonst {@code null}
 */
public record FileOrder(
    Kind kind, Long seed, Integer planLength, String file, String unknownCode) {

  /** Die Sorten der Reihenfolge mit ihren Codes. */
  public enum Kind {
    /**
     * parse matches these codes exactly and case-sensitively.
     */
    NAME("name"),
    MIXED("gemischt"),
    LIST("liste");

    private final String code;

    Kind(String code) {
      this.code = code;
    }

    /** Der Code der Sorte. */
    public String code() {
      return code;
    }

    /** Die Sorte aus ihrem Code; {@code empty} bei einem unbekannten Code. */
    public static Optional<Kind> parse(String code) {
      for (Kind kind : values()) {
        if (kind.code.equals(code)) {
          return Optional.of(kind);
        }
      }
      return Optional.empty();
    }
  }

  /** Der Seed der gemischten Reihenfolge, wenn keiner angegeben ist. */
  public static final long DEFAULT_SEED = 10L;

  /** Die obere Schranke einer Planlänge. */
  public static final int MAX_PLAN = 1_000_000;

  /** Die Planlänge eines Laufs ohne Durchlaufschranke. */
  public static final int DEFAULT_PLAN_UNLIMITED = 10_000;

  /** Eine Wahl ohne unbekannten Code. */
  public FileOrder(Kind kind, Long seed, Integer planLength, String file) {
    this(kind, seed, planLength, file, null);
  }

  /** Die Reihenfolge nach Dateinamen. */
  public static FileOrder byName() {
    return new FileOrder(Kind.NAME, null, null, null, null);
  }

  /**
   * Die Wahl aus ihrem Code; ohne Code nach Namen. Ein unbekannter Code bleibt stehen und wird von
   * {@link #validate} gemeldet.
   */
  public static FileOrder of(String code, Long seed, Integer planLength, String file) {
    // Without a code the order is by name. Seed, plan length and file are kept so that validate
    // can report them.
    if (code == null) {
      return new FileOrder(Kind.NAME, seed, planLength, file);
    }
    return Kind.parse(code)
        .<FileOrder>map(kind -> new FileOrder(kind, seed, planLength, file))
        .orElseGet(() -> new FileOrder(null, seed, planLength, file, code));
  }

  /** Der Seed; {@code null} nimmt {@link #DEFAULT_SEED}. */
  public long seedOrDefault() {
    return seed == null ? DEFAULT_SEED : seed;
  }

  /**
   * Die Planlänge eines Laufs mit {@code files} Dateien und {@code passes} Durchläufen; ohne
   * Vorgabe die Voreinstellung.
   */
  public int planLengthFor(int files, long passes) {
    return planLength != null ? planLength : defaultPlanLength(files, passes);
  }

  /**
   * Die Voreinstellung der Planlänge: Dateien mal Durchläufe, bei unbegrenzten Durchläufen
   * {@link #DEFAULT_PLAN_UNLIMITED}; über {@link #MAX_PLAN} die größte Zahl ganzer Durchläufe bis
   * dahin, mindestens aber die Dateizahl.
   */
  public static int defaultPlanLength(int files, long passes) {
    // With no files the plan length is 1.
    if (files < 1) {
      return 1;
    }
    // Example: 7 files and 3 passes give 21. With passes 0, the plan length is 10,000.
    long wanted = passes > 0 ? (long) files * passes : DEFAULT_PLAN_UNLIMITED;
    // The passes check also catches a product that overflowed long. Example: 7 files and 200,000
    // passes give 1,400,000, capped to 142,857 × 7 = 999,999.
    if (passes > MAX_PLAN || wanted > MAX_PLAN) {
      wanted = (long) (MAX_PLAN / files) * files; // die Obergrenze, immer ganze Durchläufe
    }
    // The file count is the floor. 12,000 files with unlimited passes give 12,000. More files than
    // MAX_PLAN give the file count, because MAX_PLAN / files is 0.
    return (int) Math.max(files, wanted);
  }

  /**
   * Die Prüfpunkte der Wahl: ein unbekannter Code allein; sonst Seed und Planlänge nur bei der
   * gemischten Sorte, der Bereich der Planlänge, Dateien je Auftrag bei der gemischten Sorte und
   * die angegebene Folgedatei nur und immer bei der Liste-Sorte.
   *
   * @param filesPerJob die Dateien je Auftrag; {@code 0} ist bei der gemischten Sorte ungültig
   */
  public List<Finding> validate(int filesPerJob) {
    List<Finding> findings = new ArrayList<>();
    if (kind == null) {
      findings.add(new Finding("reihenfolge", Texts.get("reihenfolge.unbekannt", unknownCode)));
      return findings; // ohne erkannte Sorte sind die übrigen Prüfungen sinnlos
    }
    if (kind != Kind.MIXED) {
      if (seed != null) {
        findings.add(new Finding("seed", Texts.get("reihenfolge.seed.nur.gemischt")));
      }
      if (planLength != null) {
        findings.add(new Finding("planlaenge", Texts.get("reihenfolge.planlaenge.nur.gemischt")));
      }
    } else {
      // The range is 1 to MAX_PLAN. The message numbers are fixed text that matches MAX_PLAN.
      if (planLength != null && (planLength < 1 || planLength > MAX_PLAN)) {
        findings.add(new Finding("planlaenge", Texts.get("reihenfolge.planlaenge.bereich", "1", "1.000.000")));
      }
      // One job per pass, written as 0, is rejected for the mixed order.
      if (filesPerJob == 0) {
        findings.add(new Finding("dateien_je_auftrag", Texts.get("reihenfolge.gemischt.dateien.je.auftrag")));
      }
    }
    if (kind == Kind.LIST) {
      if (file == null || file.isBlank()) {
        findings.add(new Finding("reihenfolge_datei", Texts.get("reihenfolge.datei.fehlt")));
      }
    } else if (file != null) {
      // eine Datei ohne Liste-Sorte bliebe ungelesen
      findings.add(new Finding("reihenfolge_datei", Texts.get("reihenfolge.datei.nur.liste")));
    }
    return findings;
  }
}
