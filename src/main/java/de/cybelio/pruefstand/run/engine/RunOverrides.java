/*
 * Carries optional replacements for the values a run specification supplies. A null component
 * means the specification's value is kept. RunParameters.withOverrides and RunPreparation read it
 * one component at a time.
 */
package de.cybelio.pruefstand.run.engine;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public record RunOverrides(Integer workers,
		Long passes,
		Duration duration,
		Long ratePerHour,
		String label,
		Map<String, String> conditions,
		List<Path> sources,
		Path targetFile,
		String order,
		Long seed,
		Integer planLength,
		Path orderFile,
		Path fieldsFile) {

	/**
	 * Twelve-argument form that leaves fieldsFile null.
	 */
	public RunOverrides(Integer workers, Long passes, Duration duration, Long ratePerHour, String label,
			Map<String, String> conditions, List<Path> sources, Path targetFile, String order, Long seed,
			Integer planLength, Path orderFile) {
		this(workers, passes, duration, ratePerHour, label, conditions, sources, targetFile, order, seed, planLength,
				orderFile, null);
	}

	/**
	 * Every component is null, so each setting falls back to the specification; RunPreparation
	 * uses this when it is given null overrides.
	 */
	public static RunOverrides none() {
		return new RunOverrides(null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Copy with only fieldsFile replaced; every other component is carried over as is.
	 */
	public RunOverrides withFieldsFile(Path newFieldsFile) {
		return new RunOverrides(workers, passes, duration, ratePerHour, label, conditions, sources, targetFile,
				order, seed, planLength, orderFile, newFieldsFile);
	}
}
