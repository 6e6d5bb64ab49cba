package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Polling of the job status. Without values, {@code interval} defaults to 2.0 and {@code total} to 1800.
 *
 * @param until poll until this condition is met
 * @param failure if this condition is met, the job has failed
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record PollSpec(
		@JsonProperty("bis") ConditionSpec until,
		@JsonProperty("fehler") ConditionSpec failure,
		@JsonProperty("intervall") Double interval,
		@JsonProperty("gesamt") Integer total
) {
	/**
	 * Only null falls back to 2.0. An explicit zero or negative value is kept.
	 */
	public double intervalOrDefault() { return interval != null ? interval : 2.0; }

	/**
	 * Only null falls back to 1800. An explicit zero is kept.
	 */
	public int totalOrDefault() { return total != null ? total : 1800; }
}
