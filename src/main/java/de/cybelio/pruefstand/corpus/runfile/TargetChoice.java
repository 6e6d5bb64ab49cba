package de.cybelio.pruefstand.corpus.runfile;

import de.cybelio.pruefstand.corpus.template.TargetKind;

import java.nio.file.Path;

/** Das Ziel, auf das die Laufdatei zeigt. */
public sealed interface TargetChoice permits TargetChoice.Template, TargetChoice.Saved {

    /**
     * Adressvorlage für eine Zielart. Die Zieldatei wird direkt im Testkorpus angelegt; die
     * Basis wird in die Vorlage gesetzt.
     *
     * @param baseUrl Basisadresse des Ziels; wird beim Schreiben geprüft
     */
    record Template(TargetKind kind, String baseUrl) implements TargetChoice {}

    /** Eine bereits vorhandene Zieldatei; wird nicht verändert. */
    record Saved(Path targetFile) implements TargetChoice {}
}
