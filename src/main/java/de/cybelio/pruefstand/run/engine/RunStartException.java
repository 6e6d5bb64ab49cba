/*
 * Reports why a run could not start, as USAGE for bad input or a run already in progress, or as
 * INTERNAL. findings holds the field-level problems. missingVariables and otherFindings carry the
 * split RunPreparation makes when environment variables are absent. All three lists are immutable
 * copies and transient, so they are not kept when the exception is serialised.
 */
package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.target.validation.Finding;

import java.util.List;

public final class RunStartException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Kind {
		USAGE, INTERNAL
	}

	private final Kind kind;
	private final transient List<Finding> findings;
	private final transient List<String> missingVariables;
	private final transient List<Finding> otherFindings;

	private RunStartException(Kind kind, String reason, List<Finding> findings,
			List<String> missingVariables, List<Finding> otherFindings, Throwable cause) {
		super(Texts.get("start.fehler", reason), cause);
		this.kind = kind;
		// List.copyOf rejects null lists and null elements, so the factories pass empty lists
		// rather than null.
		this.findings = List.copyOf(findings);
		this.missingVariables = List.copyOf(missingVariables);
		this.otherFindings = List.copyOf(otherFindings);
	}

	/**
	 * Without a variable split, otherFindings is the same as findings.
	 */
	static RunStartException findings(List<Finding> findings) {
		return findings(findings, List.of(), findings);
	}

	static RunStartException findings(List<Finding> findings, List<String> missingVariables,
			List<Finding> otherFindings) {
		// A single finding's message is used as the reason unchanged. Several are listed after a
		// heading, one per line as field: message.
		String reason = findings.size() == 1
				? findings.getFirst().message()
				: Texts.get("start.befunde") + String.join("",
						findings.stream().map(f -> "\n" + f.field() + ": " + f.message()).toList());
		return new RunStartException(Kind.USAGE, reason, findings,
				missingVariables, otherFindings, null);
	}

	static RunStartException usage(String reason, Throwable cause) {
		return new RunStartException(Kind.USAGE, reason, List.of(), List.of(), List.of(), cause);
	}

	static RunStartException internal(String reason, Throwable cause) {
		return new RunStartException(Kind.INTERNAL, reason, List.of(), List.of(), List.of(), cause);
	}

	public Kind kind() {
		return kind;
	}

	public List<Finding> findings() {
		return findings;
	}

	public List<String> missingVariables() {
		return missingVariables;
	}

	public List<Finding> otherFindings() {
		return otherFindings;
	}
}
