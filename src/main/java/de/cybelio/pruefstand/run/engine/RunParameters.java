/*
 * Holds the settings of one run and its file order. They are built from a RunSpec and then
 * adjusted by RunOverrides. The constructor rejects only a null duration, pause or order. Range
 * limits are checked by validate, which returns findings instead of throwing, so callers can
 * collect every problem before refusing a start. toReport flattens the settings into the report
 * form, adding ordering details that depend on the order kind.
 */
package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.run.plan.FileOrder;
import de.cybelio.pruefstand.run.plan.FileSequence;
import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.format.RunSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record RunParameters(String label,
		int workers,
		long passes,
		Duration duration,
		long targetRatePerHour,
		Duration pause,
		int filesPerJob,
		boolean storeResults,
		FileOrder order) {

	/**
	 * Inclusive upper bounds used by validate; each lower bound is 0, except workers, which must
	 * be at least 1.
	 */
	static final int MAX_WORKERS = 200;
	static final long MAX_PASSES = 100_000;
	static final Duration MAX_DURATION = Duration.ofDays(7);
	static final long MAX_RATE = 1_000_000;
	static final Duration MAX_PAUSE = Duration.ofMinutes(10);
	static final int MAX_FILES_PER_JOB = 10_000;

	public RunParameters {
		Objects.requireNonNull(duration, "duration");
		Objects.requireNonNull(pause, "pause");
		Objects.requireNonNull(order, "order");
	}

	public RunParameters(String label, int workers, long passes, Duration duration, long targetRatePerHour,
			Duration pause, int filesPerJob, boolean storeResults) {
		this(label, workers, passes, duration, targetRatePerHour, pause, filesPerJob, storeResults, FileOrder.byName());
	}

	/**
	 * A missing or blank label becomes null, and RunPreparation later fills it from the target
	 * name and date; otherwise surrounding whitespace is stripped.
	 */
	public static RunParameters from(RunSpec spec) {
		String label = spec.label() == null || spec.label().isBlank() ? null : spec.label().strip();
		return new RunParameters(label, spec.workersOrDefault(), spec.iterationsOrDefault(),
				Duration.ofSeconds(spec.durationOrDefault()), spec.targetRateOrDefault(),
				Duration.ofMillis(spec.pauseOrDefault()), spec.filesPerJobOrDefault(), spec.storeResultsOrDefault(),
				FileOrder.of(spec.order(), spec.seed(), spec.planLength(), spec.orderFile()));
	}

	/**
	 * A null argument returns this unchanged. Only the label, workers, passes, duration, rate and
	 * order settings can be overridden; pause, filesPerJob and storeResults always keep their
	 * current values.
	 */
	public RunParameters withOverrides(RunOverrides o) {
		if (o == null) {
			return this;
		}
		String newLabel = o.label() == null || o.label().isBlank() ? label : o.label().strip();
		// Override durations are rounded up to whole seconds, so 1.2 s becomes 2 s while 3 s stays
		// 3 s.
		Duration newDuration = o.duration() == null ? duration : wholeSeconds(o.duration());
		return new RunParameters(newLabel,
				o.workers() != null ? o.workers() : workers,
				o.passes() != null ? o.passes() : passes,
				newDuration,
				o.ratePerHour() != null ? o.ratePerHour() : targetRatePerHour,
				pause,
				filesPerJob,
				storeResults,
				orderWith(order, o));
	}

	public RunParameters withLabel(String newLabel) {
		return new RunParameters(newLabel, workers, passes, duration, targetRatePerHour, pause, filesPerJob,
				storeResults, order);
	}

	/**
	 * Bounds are inclusive: workers of 0 or 201 yields a finding, while 1 and 200 do not. Findings
	 * are collected for every field rather than stopping at the first.
	 */
	public List<Finding> validate() {
		var findings = new ArrayList<Finding>();
		range(findings, "worker", workers, 1, MAX_WORKERS, "");
		range(findings, "durchlaeufe", passes, 0, MAX_PASSES, "");
		range(findings, "dauer", duration.toSeconds(), 0, MAX_DURATION.toSeconds(), Texts.get("start.sekunden"));
		range(findings, "zielrate", targetRatePerHour, 0, MAX_RATE, "");
		range(findings, "pause", pause.toMillis(), 0, MAX_PAUSE.toMillis(), Texts.get("start.millisekunden"));
		range(findings, "dateien_je_auftrag", filesPerJob, 0, MAX_FILES_PER_JOB, "");
		// The order check receives filesPerJob, because whether an order is acceptable can depend
		// on how many files go into one job.
		findings.addAll(order.validate(filesPerJob));
		return findings;
	}

	public RunReport.Parameters toReport(FileSequence sequence) {
		// A seed is reported only for MIXED order, a plan length for every kind except NAME, and a
		// file name only for LIST.
		String kind = order.kind().code();
		Long seed = order.kind() == FileOrder.Kind.MIXED ? order.seedOrDefault() : null;
		Integer planLength = order.kind() == FileOrder.Kind.NAME ? null : sequence.length();
		String file = order.kind() == FileOrder.Kind.LIST ? "reihenfolge.txt" : null;
		// Narrowing casts to int. Within the validated maximums, every value fits; for example, 7
		// days is 604800 seconds and 10 minutes is 600000 ms.
		return new RunReport.Parameters(workers, (int) passes, (int) duration.toSeconds(),
				(int) targetRatePerHour, (int) pause.toMillis(), filesPerJob, storeResults,
				kind, seed, planLength, file);
	}

	/**
	 * Merges order overrides onto the base order. If the override names a kind different from the
	 * base's code, the base seed, plan length and file are dropped unless they are overridden too.
	 * This keeps a mixed order's seed from leaking into a switch to list order. An unrecognised
	 * base kind is compared by its raw code.
	 */
	private static FileOrder orderWith(FileOrder base, RunOverrides o) {
		String baseCode = base.kind() != null ? base.kind().code() : base.unknownCode();
		boolean switched = o.order() != null && !o.order().equals(baseCode);
		String kind = o.order() != null ? o.order() : baseCode;
		Long seed = o.seed() != null ? o.seed() : (switched ? null : base.seed());
		Integer planLength = o.planLength() != null ? o.planLength() : (switched ? null : base.planLength());
		// An overriding order file is made absolute against the process working directory, not the
		// spec directory.
		String file = o.orderFile() != null ? o.orderFile().toAbsolutePath().toString()
				: (switched ? null : base.file());
		return FileOrder.of(kind, seed, planLength, file);
	}

	private static void range(List<Finding> findings, String field, long value,
			long min, long max, String unit) {
		if (value < min || value > max) {
			// The unit is appended to the maximum only. For the duration field, for example, this
			// yields 0 and 604800 followed by the seconds text.
			String number = Texts.number(max) + (unit.isEmpty() ? "" : " " + unit);
			findings.add(new Finding(field, Texts.get("start.bereich", field, Texts.number(min), number)));
		}
	}

	private static Duration wholeSeconds(Duration d) {
		// Negative durations pass through untouched, so validate can still report them as below
		// the minimum.
		if (d.isNegative()) {
			return d;
		}
		Duration truncated = Duration.ofSeconds(d.getSeconds());
		// Any fractional part rounds up: PT2.001S becomes PT3S, and PT2S stays PT2S.
		return d.getNano() > 0 ? truncated.plusSeconds(1) : truncated;
	}
}
