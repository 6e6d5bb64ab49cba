/*
 * Rewrites a RunSpec so its source paths, order file and per-file fields file are resolved against
 * the spec directory and normalised. A target file that can be found and read is embedded in place
 * of its reference. It always returns a spec and never reports errors: findings from reading the
 * target are discarded, and a target that cannot be used stays as a file reference.
 */
package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.workspace.format.FieldsPerFileSpec;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.format.SourceSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class RunSpecResolver {

	private RunSpecResolver() {
	}

	public static RunSpec resolve(RunSpec spec, Path specDir, Workspace ws) {
		Path dir = specDir.toAbsolutePath().normalize();
		RunSpec resolved = spec.withSources(sources(spec.sources(), dir))
				.withOrder(spec.order(), spec.seed(), spec.planLength(), absolute(spec.orderFile(), dir))
				.withFieldsPerFile(fieldsPerFile(spec.fieldsPerFile(), dir));
		// A readable target file is embedded and its reference dropped. An unreadable one is kept
		// as an absolute path. A missing bare name is kept as given, while a missing path
		// containing a separator is made absolute.
		if (spec.target() == null && spec.targetFile() != null && !spec.targetFile().isBlank()) {
			Path file = RunPreparation.locateTargetFile(spec.targetFile().strip(), dir, ws);
			if (file == null) {
				String name = spec.targetFile().strip();
				boolean bareName = !name.contains("/") && !name.contains("\\");
				return resolved.withTarget(null, bareName ? name : absolute(name, dir));
			}
			String absoluteFile = file.toAbsolutePath().normalize().toString();
			TargetSpec target = RunPreparation.readTargetFile(file, new ArrayList<>());
			return target == null ? resolved.withTarget(null, absoluteFile) : resolved.withTarget(target, null);
		}
		return resolved;
	}

	/**
	 * A null list stays null and null entries stay null, so positions stay aligned with the input.
	 */
	private static List<SourceSpec> sources(List<SourceSpec> given, Path dir) {
		if (given == null) {
			return null;
		}
		var sources = new ArrayList<SourceSpec>(given.size());
		for (SourceSpec source : given) {
			sources.add(source == null
					? null
					: new SourceSpec(absolute(source.path(), dir), source.subfolders()));
		}
		return sources;
	}

	private static FieldsPerFileSpec fieldsPerFile(FieldsPerFileSpec block, Path dir) {
		return block == null ? null : block.withFile(absolute(block.file(), dir));
	}

	/**
	 * Null, blank or unparsable paths are returned unchanged. Others are stripped, resolved and
	 * normalised, so an already absolute path is only normalised.
	 */
	private static String absolute(String path, Path dir) {
		if (path == null || path.isBlank()) {
			return path;
		}
		try {
			return dir.resolve(path.strip()).normalize().toString();
		} catch (InvalidPathException e) {
			return path;
		}
	}
}
