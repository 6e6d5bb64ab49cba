package de.cybelio.pruefstand.compare;

/** Die Toleranzen für Größe, Auflösung und Text. */
public record Tolerances(int size, int resolution, int text) {

	/** Obere Grenze für die Größen-Toleranz. */
	public static final int MAX_SIZE = 1000;
	/** Obere Grenze für die Auflösungs-Toleranz. */
	public static final int MAX_RESOLUTION = 1000;
	/** Obere Grenze für die Text-Toleranz. */
	public static final int MAX_TEXT = 100;

	/** Der Standardwert für die Größen-Toleranz. */
	public static final int DEFAULT_SIZE = 10;
	/** Der Standardwert für die Auflösungs-Toleranz. */
	public static final int DEFAULT_RESOLUTION = 10;
	/** Der Standardwert für die Text-Toleranz. */
	public static final int DEFAULT_TEXT = 1;

	/** Die Standard-Toleranzen. */
	public static Tolerances defaults() {
		return new Tolerances(DEFAULT_SIZE, DEFAULT_RESOLUTION, DEFAULT_TEXT);
	}

	/** Toleranzen mit dem Standardwert für jeden nicht gesetzten Wert. */
	public static Tolerances withDefaults(Integer size, Integer resolution, Integer text) {
		// Each null argument falls back to its own default independently. For example,
		// withDefaults(null, 20, null) gives size 10, resolution 20 and text 1.
		return new Tolerances(size != null ? size : DEFAULT_SIZE,
				resolution != null ? resolution : DEFAULT_RESOLUTION,
				text != null ? text : DEFAULT_TEXT);
	}
}
