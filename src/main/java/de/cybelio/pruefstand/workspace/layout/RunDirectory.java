package de.cybelio.pruefstand.workspace.layout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Pfade innerhalb eines Laufordners {@code laeufe/<datum>-<nn>/}. */
public final class RunDirectory {

	/** Name der Laufmarke, die die PID des laufenden Prozesses enthält ({@link #markActive}). */
	static final String MARKER = ".laeuft";

	private final Path dir;

	public RunDirectory(Path dir) {
		this.dir = dir;
	}

	public Path dir() {
		return dir;
	}

	/** Die Laufbeschreibung {@code lauf.yaml}. */
	public Path runSpec() {
		return dir.resolve("lauf.yaml");
	}

	/** Der Bericht {@code lauf.json}. */
	public Path report() {
		return dir.resolve("lauf.json");
	}

	/** Die Kennzahlen {@code kennzahlen.json}. */
	public Path keyFigures() {
		return dir.resolve("kennzahlen.json");
	}

	/** Die Reihenfolge {@code reihenfolge.txt}. */
	public Path orderList() {
		return dir.resolve("reihenfolge.txt");
	}

	/** Die Auftragsliste {@code auftraege.csv}. */
	public Path jobsCsv() {
		return dir.resolve("auftraege.csv");
	}

	/** Das Laufprotokoll {@code protokoll.log}. */
	public Path log() {
		return dir.resolve("protokoll.log");
	}

	/** Der Ergebnisordner {@code ergebnisse/}. */
	public Path resultsDir() {
		return dir.resolve("ergebnisse");
	}

	/** Der Ordner für Temp-Dateien {@code temp/}. */
	public Path tempDir() {
		return dir.resolve("temp");
	}

	/** Markiert den Laufordner als laufend, indem die eigene PID in die Laufmarke geschrieben wird. */
	public void markActive() throws IOException {
		// Unlike the comparison folder, this does not create the folder; it must already exist. An
		// existing marker is overwritten.
		Files.writeString(dir.resolve(MARKER),
				Long.toString(ProcessHandle.current().pid()), StandardCharsets.UTF_8);
	}

	/** Entfernt die Laufmarke. */
	public void markInactive() throws IOException {
		Files.deleteIfExists(dir.resolve(MARKER));
	}

	/**
	 * Der wirksame Zustand eines Laufs: Ein Lauf im Zustand {@code laeuft}, dessen Laufmarke zu keinem lebenden Prozess
	 * gehört, gilt als {@code unterbrochen}.
	 */
	public static String effectiveState(Path runDir, String state) {
		// Only "laeuft" is checked again; every other state, including null, is returned
		// unchanged.
		if (!"laeuft".equals(state)) {
			return state;
		}
		return markerProcessAlive(runDir.resolve(MARKER)) ? state : "unterbrochen";
	}

	/** Ob die Laufmarke des Laufordners zu einem lebenden Prozess gehört. */
	public static boolean isActive(Path runDir) {
		return markerProcessAlive(runDir.resolve(MARKER));
	}

	/** Ob die PID in der Marke zu einem lebenden Prozess gehört; eine fehlende oder unlesbare Marke ergibt {@code false}. */
	static boolean markerProcessAlive(Path marker) {
		try {
			// trim tolerates a trailing newline in the marker file.
			long pid = Long.parseLong(Files.readString(marker, StandardCharsets.UTF_8).trim());
			// An empty handle means no process with this PID is known, so the result is false.
			return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/** Die Lauf-ID — der Ordnername. */
	public String id() {
		return dir.getFileName().toString();
	}
}
