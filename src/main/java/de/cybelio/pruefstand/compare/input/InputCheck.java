/*
 * Validates a ComparisonSpec up front without throwing. It collects Findings that pair a field
 * path, such as "quellen[2]" or "parameter.optik_einstellungen.dpi", with a message text, and
 * check reduces the same list to its messages in order. The source checks form a chain: too many
 * or too few sources, then the first missing folder, and only when all folders exist are
 * duplicates, active runs and the reference index checked. Parameter checks always run as well, so
 * one call can report both source and parameter problems.
 */
package de.cybelio.pruefstand.compare.input;

import de.cybelio.pruefstand.compare.ComparisonSpec;
import de.cybelio.pruefstand.compare.SourceSpec;
import de.cybelio.pruefstand.compare.Tolerances;
import de.cybelio.pruefstand.compare.model.OpticsParameters;
import de.cybelio.pruefstand.compare.text.Texts;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Prüft die Eingabe eines Abgleichs und nennt die Mängel, bevor die Prüfung beginnt. */
public final class InputCheck {

    private InputCheck() {
    }

    /** Ein Mangel und das Feld der Eingabe, dem er gilt. */
    public record Finding(String field, String message) {
    }

    /** Die Mängel als Meldungstexte, nacheinander; leer, wenn alles passt. */
    public static List<String> check(ComparisonSpec spec) {
        return checkFields(spec).stream().map(Finding::message).toList();
    }

    /** Dieselben Mängel, jeweils mit dem Feld der Eingabe. */
    public static List<Finding> checkFields(ComparisonSpec spec) {
        List<Finding> findings = new ArrayList<>();
        // A null source list is treated like an empty one and checked against the minimum count
        // like any other list.
        List<SourceSpec> sources = spec.sources() == null ? List.of() : spec.sources();
        // Computed before the count check but used only when the count is within range. Only the
        // first missing folder is reported, with the "too few" message and its index as the field.
        int missing = firstMissing(sources);
        if (sources.size() > ComparisonSpec.MAX_SOURCES) {
            findings.add(new Finding("quellen", Texts.get("eingabe.zu.viele")));
        } else if (sources.size() < ComparisonSpec.MIN_SOURCES) {
            findings.add(new Finding("quellen", Texts.get("eingabe.zu.wenig")));
        } else if (missing >= 0) {
            findings.add(new Finding("quellen[" + missing + "]", Texts.get("eingabe.zu.wenig")));
        } else {
            findings.addAll(checkFolders(sources));
            // The reference index is checked against the list as given, before any reordering puts
            // the reference first.
            if (spec.referenceIndex() < 0 || spec.referenceIndex() >= sources.size()) {
                findings.add(new Finding("referenz", Texts.get("eingabe.referenz")));
            }
        }
        findings.addAll(checkParameters(spec));
        return findings;
    }

    /** Der erste Ordner-Eintrag, der kein vorhandener Ordner ist, sonst -1 (fehlt oder zeigt auf eine Datei). */
    private static int firstMissing(List<SourceSpec> sources) {
        for (int i = 0; i < sources.size(); i++) {
            SourceSpec s = sources.get(i);
            // A null path, a path that does not exist, and a path to a regular file are all
            // treated as missing.
            if (s.path() == null || !Files.isDirectory(s.path())) {
                return i;
            }
        }
        return -1;
    }

    /** Meldet mehrfach angegebene Ordner und Ordner mit einem laufenden Lauf. */
    private static List<Finding> checkFolders(List<SourceSpec> sources) {
        List<Finding> findings = new ArrayList<>();
        // Keys are real paths and values are the first spelling seen. putIfAbsent returns that
        // earlier spelling, so "./a" followed by "a" yields a finding on the second entry that
        // names both.
        Map<Path, Path> firstByReal = new HashMap<>();
        for (int i = 0; i < sources.size(); i++) {
            SourceSpec source = sources.get(i);
            Path real = realPath(source.path());
            Path first = firstByReal.putIfAbsent(real, source.path());
            String field = "quellen[" + i + "]";
            if (first != null) {
                findings.add(new Finding(field,
                        Texts.get("eingabe.derselbe.ordner", first.toString(), source.path().toString())));
            } else if (RunDirectory.isActive(source.path())) {
                findings.add(new Finding(field,
                        Texts.get("eingabe.lauf.laeuft", source.path().getFileName().toString())));
            }
        }
        return findings;
    }

    private static List<Finding> checkParameters(ComparisonSpec spec) {
        List<Finding> findings = new ArrayList<>();
        // Missing tolerances fall back to defaults. Each bound is inclusive, so 0 and the maximum
        // are both valid.
        Tolerances t = spec.tolerances() == null ? Tolerances.defaults() : spec.tolerances();
        if (t.size() < 0 || t.size() > Tolerances.MAX_SIZE) {
            findings.add(new Finding("parameter.toleranz_groesse_prozent", Texts.get("eingabe.toleranz.groesse")));
        }
        if (t.resolution() < 0 || t.resolution() > Tolerances.MAX_RESOLUTION) {
            findings.add(new Finding("parameter.toleranz_aufloesung_prozent", Texts.get("eingabe.toleranz.aufloesung")));
        }
        if (t.text() < 0 || t.text() > Tolerances.MAX_TEXT) {
            findings.add(new Finding("parameter.toleranz_text_prozent", Texts.get("eingabe.toleranz.text")));
        }
        findings.addAll(checkOptics(spec.optics()));
        String level = spec.targetLevel();
        // Only null or an empty string means no target level. A value made only of spaces is not
        // empty, so it is checked against TARGET_LEVELS and reported.
        if (level != null && !level.isEmpty() && !ComparisonSpec.TARGET_LEVELS.contains(level)) {
            findings.add(new Finding("parameter.soll_stufe",
                    Texts.get("eingabe.stufe", level, String.join(", ", ComparisonSpec.TARGET_LEVELS))));
        }
        return findings;
    }

    /** Prüft die Grenzen der Optik-Einstellungen, sofern welche angegeben sind. */
    private static List<Finding> checkOptics(OpticsParameters o) {
        List<Finding> findings = new ArrayList<>();
        if (o == null) {
            return findings;
        }
        String prefix = "parameter.optik_einstellungen.";
        // All optics bounds are inclusive, and each violated field gets its own finding under the
        // optics prefix.
        if (o.pages() < OpticsParameters.MIN_PAGES || o.pages() > OpticsParameters.MAX_PAGES) {
            findings.add(new Finding(prefix + "seiten", Texts.get("eingabe.optik.seiten")));
        }
        if (o.dpi() < OpticsParameters.MIN_DPI || o.dpi() > OpticsParameters.MAX_DPI) {
            findings.add(new Finding(prefix + "dpi", Texts.get("eingabe.optik.dpi")));
        }
        if (o.colorDistance() < OpticsParameters.MIN_COLOR_DISTANCE
                || o.colorDistance() > OpticsParameters.MAX_COLOR_DISTANCE) {
            findings.add(new Finding(prefix + "farbabstand", Texts.get("eingabe.optik.farbabstand")));
        }
        // The negated comparisons make a NaN threshold fail both tests, so it is reported. A value
        // within range with more than two decimals is reported as well.
        if (!(o.thresholdPercent() >= OpticsParameters.MIN_THRESHOLD_PERCENT)
                || !(o.thresholdPercent() <= OpticsParameters.MAX_THRESHOLD_PERCENT) || !o.thresholdHasAtMostTwoDecimals()) {
            findings.add(new Finding(prefix + "schwelle_prozent", Texts.get("eingabe.optik.schwelle")));
        }
        if (o.maxFiles() < OpticsParameters.MIN_MAX_FILES || o.maxFiles() > OpticsParameters.MAX_MAX_FILES) {
            findings.add(new Finding(prefix + "hoechstens_dateien", Texts.get("eingabe.optik.dateien")));
        }
        return findings;
    }

    /** Der echte Pfad, damit verschiedene Schreibweisen desselben Ordners erkannt werden; sonst der normalisierte. */
    private static Path realPath(Path path) {
        // toRealPath resolves links and requires the path to exist. When it throws, the absolute
        // normalized path is compared instead, so two spellings can then only match after
        // normalization.
        try {
            return path.toRealPath();
        } catch (IOException e) {
            return path.toAbsolutePath().normalize();
        }
    }
}
