package de.cybelio.pruefstand.figures.export;

/**
 * Der Beleg wird nicht erstellt, weil eine Eingangsdatei nicht mehr zum Befund passt.
 */
public final class ExportException extends Exception {

    /**
     * Fixed value; change it only if the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public ExportException(String message) {
        super(message);
    }
}
