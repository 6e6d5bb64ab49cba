/*
 * Turns a run specification into a PreparedRun. It resolves the target, merges overrides into
 * parameters, conditions and sources, and selects the input files. It then optionally reads
 * per-file fields, builds the file sequence and compiles the target. Every step appends to one
 * shared findings list instead of stopping, so later steps still run on partial input such as a
 * null target or an empty selection. One RunStartException then reports all problems. Only with no
 * findings is a default label filled in and the run returned.
 */
package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.run.plan.FileSequence;
import de.cybelio.pruefstand.run.selection.FileDetailsReader;
import de.cybelio.pruefstand.run.selection.FileDetailsSummary;
import de.cybelio.pruefstand.run.selection.FileSelection;
import de.cybelio.pruefstand.run.selection.FileSelector;
import de.cybelio.pruefstand.run.selection.Source;
import de.cybelio.pruefstand.target.exec.CompiledTarget;
import de.cybelio.pruefstand.target.exec.InvalidTargetException;
import de.cybelio.pruefstand.target.exec.TargetCompiler;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.target.template.ValueLookup;
import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.target.validation.TargetValidator;
import de.cybelio.pruefstand.workspace.format.Conditions;
import de.cybelio.pruefstand.workspace.format.FieldsPerFileSpec;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.format.SourceSpec;
import de.cybelio.pruefstand.workspace.format.TargetFiles;
import de.cybelio.pruefstand.workspace.format.TargetFormatException;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class RunPreparation {

	private static final int FORMAT = 1;
	private static final DateTimeFormatter LABEL_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	// Treats every variable as set, so the remaining checks run even when secrets are missing.
	private static final ValueLookup ALL_SET = name -> Optional.of("");

	private RunPreparation() {
	}

	public static PreparedRun prepare(RunSpec spec, Path specDir, Workspace ws,
			SecretResolver secrets, RunOverrides overrides) throws RunStartException {
		return prepare(spec, specDir, ws, secrets, overrides, Clock.systemDefaultZone());
	}

	public static PreparedRun prepare(RunSpec spec, Path specDir, Workspace ws,
			SecretResolver secrets, RunOverrides overrides, Clock clock) throws RunStartException {
		// Substituting an all-null RunOverrides lets later steps read components without null
		// checks.
		RunOverrides given = overrides != null ? overrides : RunOverrides.none();
		var findings = new ArrayList<Finding>();
		// Only format 1 is accepted; a missing format is reported the same way as a wrong one.
		if (spec.format() == null || spec.format() != FORMAT) {
			findings.add(new Finding("format", Texts.get("start.format")));
		}

		// A target file given in the overrides takes precedence over any target the spec embeds or
		// names.
		TargetSpec target = given.targetFile() != null
				? readTargetFile(given.targetFile().toAbsolutePath(), findings)
				: resolveTarget(spec, specDir, ws, findings);
		RunParameters parameters = RunParameters.from(spec).withOverrides(given);
		findings.addAll(parameters.validate());

		Map<String, String> conditions = conditions(spec, given, findings);
		// Override sources are already absolute, so resolving them against specDir leaves them as
		// they are.
		List<SourceSpec> sources = absoluteSources(sources(spec, given), specDir, findings);
		FileSelection selection = FileSelector.select(sources.stream()
				.map(s -> new Source(Path.of(s.path()), s.subfoldersOrDefault()))
				.toList());
		// An empty selection is recorded as a finding, but preparation continues so that other
		// problems are reported as well.
		if (selection.files().isEmpty()) {
			findings.add(new Finding("quellen", Texts.get("start.keine.dateien")));
		}
		FileDetailsSummary fileDetails = null;
		FieldsPerFileSpec fieldsPerFile = fieldsPerFile(spec, given, findings);
		if (fieldsPerFile != null) {
			// The per-file details may replace the selection, and the replacement is what the
			// ordering and the returned run use.
			var details = FileDetailsReader.read(fieldsPerFile, specDir, selection);
			findings.addAll(details.findings());
			selection = details.selection();
			fileDetails = details.summary();
		}

		// The sequence is built only after the per-file details, so it orders the final selection.
		FileSequence sequence = OrderPreparation.sequence(parameters, selection.files(), specDir, findings);

		// missing and other give the exception a second view. When environment variables are
		// missing, other holds a copy of the findings so far, plus validation run with every
		// variable treated as set. This shows what would still fail once the secrets are supplied.
		// Without missing variables, other is the same list as findings.
		List<String> missing = List.of();
		List<Finding> other = findings;
		CompiledTarget compiled = null;
		if (target != null) {
			missing = TargetValidator.missingEnv(target, secrets);
			if (!missing.isEmpty()) {
				other = new ArrayList<>(findings);
				other.addAll(TargetValidator.validateForExecution(target, ALL_SET, parameters.filesPerJob()));
			}
			// Compilation runs even when variables are missing. Its findings go to findings only,
			// not to the copy already taken for other.
			try {
				compiled = TargetCompiler.compile(target, secrets, parameters.filesPerJob());
			} catch (InvalidTargetException e) {
				findings.addAll(e.findings());
			}
		}

		// Any finding from any step aborts the run here, with the target-related lists left empty
		// if no target was read.
		if (!findings.isEmpty()) {
			throw RunStartException.findings(findings, missing, other);
		}
		// target is non-null here, because every path that leaves it null also adds a finding. The
		// default label is the target name, a space and the clock's current date as
		// day.month.year.
		if (parameters.label() == null) {
			parameters = parameters.withLabel(targetName(target) + " " + LABEL_DATE.format(LocalDate.now(clock)));
		}
		return new PreparedRun(target, compiled, parameters, sources, selection, conditions, sequence, fileDetails);
	}

	/**
	 * An overriding fields file only replaces the file of an existing block. Without a block in
	 * the spec, it becomes a finding, and no per-file fields are read.
	 */
	private static FieldsPerFileSpec fieldsPerFile(RunSpec spec, RunOverrides overrides,
			List<Finding> findings) {
		FieldsPerFileSpec block = spec.fieldsPerFile();
		if (overrides.fieldsFile() == null) {
			return block;
		}
		if (block == null) {
			findings.add(new Finding("felder_je_datei", Texts.get("start.felder.ohne.block")));
			return null;
		}
		return block.withFile(overrides.fieldsFile().toAbsolutePath().toString());
	}

	/**
	 * A missing or blank target name falls back to a localised placeholder text.
	 */
	static String targetName(TargetSpec target) {
		return target.name() == null || target.name().isBlank() ? Texts.get("start.ziel.ohne.name") : target.name();
	}

	/**
	 * Exactly one of an embedded target or a non-blank target file name is required; having both
	 * or neither is a finding. A named file is looked up through locateTargetFile.
	 */
	private static TargetSpec resolveTarget(RunSpec spec, Path specDir, Workspace ws, List<Finding> findings) {
		boolean embedded = spec.target() != null;
		boolean file = spec.targetFile() != null && !spec.targetFile().isBlank();
		if (embedded == file) {
			findings.add(new Finding("ziel", Texts.get(embedded ? "start.ziel.doppelt" : "start.ziel.fehlt")));
			return null;
		}
		if (embedded) {
			return spec.target();
		}
		String name = spec.targetFile().strip();
		Path path = locateTargetFile(name, specDir, ws);
		if (path == null) {
			findings.add(new Finding("ziel_datei", Texts.get("start.zieldatei.fehlt", name)));
			return null;
		}
		return readTargetFile(path, findings);
	}

	/**
	 * Not being a regular file, a format error, an I/O error or a runtime error each becomes a
	 * finding on ziel_datei and returns null. RunSpecResolver calls this with a throwaway list.
	 */
	static TargetSpec readTargetFile(Path path, List<Finding> findings) {
		if (!Files.isRegularFile(path)) {
			findings.add(new Finding("ziel_datei", Texts.get("start.zieldatei.fehlt", path)));
			return null;
		}
		try {
			return TargetFiles.read(path);
		} catch (TargetFormatException e) {
			findings.add(new Finding("ziel_datei", Texts.get("start.zieldatei.ungueltig", path, e.getMessage())));
		} catch (IOException | RuntimeException e) {
			findings.add(new Finding("ziel_datei", Texts.get("start.zieldatei.nicht.lesbar", path, ErrorChain.of(e))));
		}
		return null;
	}

	/**
	 * Looks first relative to specDir, then in the workspace, returning null if neither is a
	 * regular file. A name the file system rejects returns null at once. A name containing a slash
	 * or backslash is never looked up in the workspace.
	 */
	static Path locateTargetFile(String name, Path specDir, Workspace ws) {
		try {
			Path relative = specDir.resolve(name);
			if (Files.isRegularFile(relative)) {
				return relative;
			}
		} catch (InvalidPathException e) {
			return null;
		}
		if (name.contains("/") || name.contains("\\")) {
			return null;
		}
		try {
			Path inWorkspace = ws.targetFile(name);
			return Files.isRegularFile(inWorkspace) ? inWorkspace : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Override conditions are laid over the spec's, replacing values with the same key while spec
	 * keys keep their original order. A problem with an empty key is reported on the bedingungen
	 * field itself.
	 */
	private static Map<String, String> conditions(RunSpec spec, RunOverrides overrides, List<Finding> findings) {
		var merged = new LinkedHashMap<String, String>(spec.conditionsOrEmpty());
		if (overrides.conditions() != null) {
			merged.putAll(overrides.conditions());
		}
		for (Conditions.Problem problem : Conditions.validate(merged)) {
			String field = problem.key().isEmpty() ? "bedingungen" : "bedingungen." + problem.key();
			findings.add(new Finding(field, problem.message()));
		}
		return merged;
	}

	/**
	 * Override paths replace the spec sources entirely, and an empty override list keeps the
	 * spec's. Subfolder flags are copied by position only when both lists have the same length;
	 * otherwise every new source includes subfolders. For example, two spec sources with three
	 * override paths give three sources, all with subfolders.
	 */
	private static List<SourceSpec> sources(RunSpec spec, RunOverrides overrides) {
		List<SourceSpec> fromFile = spec.sourcesOrEmpty();
		List<Path> replaced = overrides.sources();
		if (replaced == null || replaced.isEmpty()) {
			return fromFile;
		}
		boolean samePositions = replaced.size() == fromFile.size();
		List<SourceSpec> sources = new ArrayList<>();
		for (int i = 0; i < replaced.size(); i++) {
			SourceSpec old = samePositions ? fromFile.get(i) : null;
			boolean subfolders = old == null || old.subfoldersOrDefault();
			sources.add(new SourceSpec(replaced.get(i).toAbsolutePath().toString(), subfolders));
		}
		return sources;
	}

	/**
	 * Missing, blank or unparsable paths become findings named quellen[i].pfad and are skipped.
	 * The index therefore follows the input list, not the returned one.
	 */
	private static List<SourceSpec> absoluteSources(List<SourceSpec> given, Path specDir, List<Finding> findings) {
		var sources = new ArrayList<SourceSpec>();
		for (int i = 0; i < given.size(); i++) {
			SourceSpec source = given.get(i);
			String field = "quellen[" + i + "].pfad";
			if (source == null || source.path() == null || source.path().isBlank()) {
				findings.add(new Finding(field, Texts.get("start.quelle.pfad")));
				continue;
			}
			try {
				// Relative paths resolve against specDir and are then normalised, so ../data from
				// /runs/a becomes /runs/data.
				Path absolute = specDir.resolve(source.path().strip()).toAbsolutePath().normalize();
				sources.add(new SourceSpec(absolute.toString(), source.subfoldersOrDefault()));
			} catch (InvalidPathException e) {
				findings.add(new Finding(field, Texts.get("start.quelle.ungueltig", source.path())));
			}
		}
		return sources;
	}
}
