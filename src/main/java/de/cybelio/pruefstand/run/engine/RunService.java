/*
 * Starts prepared runs one at a time. start re-checks the parameters and selection, then claims
 * the busy flag and opens and launches a RunEngine; current exposes the live handle. The busy flag
 * is released by the engine's completion callback, or at once if opening or launching fails, so a
 * failed start never blocks later ones.
 */
package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class RunService {

	private final Workspace ws;
	private final Clock clock;
	private final EngineSettings settings;
	private final AtomicBoolean busy = new AtomicBoolean();
	private final AtomicReference<RunHandle> current = new AtomicReference<>();

	public RunService(Workspace ws, Clock clock) {
		this(ws, clock, EngineSettings.DEFAULT);
	}

	RunService(Workspace ws, Clock clock, EngineSettings settings) {
		this.ws = Objects.requireNonNull(ws, "ws");
		this.clock = Objects.requireNonNull(clock, "clock");
		this.settings = Objects.requireNonNull(settings, "settings");
	}

	public RunHandle start(PreparedRun run, RunObserver observer) throws RunStartException {
		Objects.requireNonNull(run, "run");
		Objects.requireNonNull(observer, "observer");
		var findings = new ArrayList<Finding>(run.parameters().validate());
		if (run.selection().files().isEmpty()) {
			findings.add(new Finding("quellen", Texts.get("start.keine.dateien")));
		}
		if (!findings.isEmpty()) {
			throw RunStartException.findings(findings);
		}

		// compareAndSet makes checking and claiming one atomic step, so two concurrent starts
		// cannot both get past this point.
		if (!busy.compareAndSet(false, true)) {
			throw RunStartException.usage(Texts.get("start.laeuft.schon"), null);
		}
		boolean launched = false;
		RunEngine engine = null;
		try {
			engine = RunEngine.open(run, ws, clock, observer, settings);
			var handle = new RunHandle(engine);
			current.set(handle);
			// The callback clears current only if it still holds this run's handle, then frees the
			// service for the next start.
			engine.launch(() -> {
				current.compareAndSet(handle, null);
				busy.set(false);
			});
			launched = true;
			return handle;
		} finally {
			// If anything throws before launch returns, the half-opened engine is abandoned and
			// both the handle and the busy flag are reset.
			if (!launched) {
				if (engine != null) {
					engine.abandonStart();
				}
				current.set(null);
				busy.set(false);
			}
		}
	}

	public Optional<RunHandle> current() {
		return Optional.ofNullable(current.get());
	}
}
