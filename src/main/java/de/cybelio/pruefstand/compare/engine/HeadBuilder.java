/*
 * Turns the scanned files of one comparison source into its Source header and derives the
 * comparison label from all headers. source reads run information only for runs. run copies that
 * information into RunData, masking the target address and dropping response times when none are
 * known.
 */
package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.compare.input.ComparisonSources;
import de.cybelio.pruefstand.compare.input.RunInfo;
import de.cybelio.pruefstand.compare.input.RunInfoReader;
import de.cybelio.pruefstand.compare.input.SourceFiles;
import de.cybelio.pruefstand.compare.model.RunData;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.TargetMask;

import java.nio.file.Path;
import java.util.List;

/** Baut die Kopfdaten der Quellen eines Abgleichs. */
final class HeadBuilder {

    private HeadBuilder() {/* nur statisch */
    }

	static Source source(String abbreviation, boolean reference, SourceFiles entries, LinkBuilder links) {
		Path dir = entries.spec().path().toAbsolutePath().normalize();
		// A run whose information can't be read still yields a Source, just with no run data and a
		// label built without it.
		RunInfo info = entries.run() ? RunInfoReader.read(dir).orElse(null) : null;
		String label = ComparisonSources.label(dir, info);

		// Runs are always marked as including subfolders; folders only when their spec asks for
		// it.
		return new Source(
			abbreviation, reference ? "referenz" : "vergleich",
			entries.run() ? "lauf" : "ordner",
			entries.sourceId(), dir.toString(), links.folder(dir),
			entries.run() || entries.spec().subfolders(),
			label, info == null ? null : run(info)
		);
	}

	/** Die Bezeichnung des Abgleichs aus der Vorgabe und den Bezeichnungen der Quellen. */
	static String label(String given, List<Source> sources) {
		return ComparisonSources.comparisonLabel(given, sources.stream().map(Source::label).toList());
	}

	/** Die Laufdaten einer Quelle; die Zieladresse wird dabei maskiert. */
	private static RunData run(RunInfo info) {
		RunData.Target target = info.target() == null
			? null
			: new RunData.Target(info.target().name(), TargetMask.maskUrl(info.target().base()), TargetMask.mask(info.target()));

		// Response times are kept when at least one percentile is present; the missing ones stay
		// null inside the record.
		RunData.ResponseTimes times = info.p50() == null && info.p95() == null && info.p99() == null
			? null
			: new RunData.ResponseTimes(info.p50(), info.p95(), info.p99());

		return new RunData(
			info.start(), info.end(), target, info.parameters(), info.counters(),
			times, info.throughputPerHour(), info.host()
		);
	}
}
