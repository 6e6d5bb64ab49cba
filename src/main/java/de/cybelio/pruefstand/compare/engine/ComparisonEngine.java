package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.analysis.AnalysisOptions;
import de.cybelio.pruefstand.analysis.FileAnalyzer;
import de.cybelio.pruefstand.analysis.verapdf.PdfaLevel;
import de.cybelio.pruefstand.analysis.verapdf.VeraPdfValidator;
import de.cybelio.pruefstand.compare.ComparisonSpec;
import de.cybelio.pruefstand.compare.SourceSpec;
import de.cybelio.pruefstand.compare.input.ComparisonSources;
import de.cybelio.pruefstand.compare.input.DurationIndex;
import de.cybelio.pruefstand.compare.input.SourceFiles;
import de.cybelio.pruefstand.compare.input.SourceScanner;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.workspace.Version;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Führt einen Abgleich aus: Quellen einlesen, alle Dateien nebenläufig analysieren und
 * vergleichen, optional die Optik prüfen und das Ergebnis in das Abgleichsverzeichnis schreiben.
 */
public final class ComparisonEngine {

	/** Obergrenze der Analyse-Threads. */
	public static final int MAX_THREADS = 4;

	/** Wie lange nach dem Herunterfahren höchstens auf die Arbeits-Threads gewartet wird. */
	public static final Duration SHUTDOWN_WAIT = Duration.ofSeconds(30);

	private static final System.Logger LOG = System.getLogger(ComparisonEngine.class.getName());

	/** Wartezeit zwischen zwei Prüfungen auf Abbruch. */
	private static final long POLL_MILLIS = 50;

	private final Workspace workspace;

	/** {@code null} bedeutet: je Abgleich wird ein eigener {@link FileAnalyzer} erzeugt. */
	private final Analyzer analyzer;

	private final int threads;

	private final PageComparer comparer;

	/** Zeitgrenze der Optikphase je Datei. */
	private final Duration opticsLimit;

	public ComparisonEngine(Workspace workspace) {
		this(workspace, null, defaultThreads());
	}

	ComparisonEngine(Workspace workspace, Analyzer analyzer, int threads) {
		this(workspace, analyzer, threads, PageComparer.REAL, OpticsPhase.FILE_LIMIT);
	}

	ComparisonEngine(Workspace workspace, Analyzer analyzer, int threads, PageComparer comparer, Duration opticsLimit) {
		this.workspace = workspace;
		this.analyzer = analyzer;
		// Clamped to 1..MAX_THREADS; for example, 0 becomes 1 and 8 becomes 4.
		this.threads = Math.max(1, Math.min(MAX_THREADS, threads));
		this.comparer = comparer;
		this.opticsLimit = opticsLimit;
	}

	static int defaultThreads() {
		return Math.min(MAX_THREADS, Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Führt einen Abgleich aus und schreibt das Ergebnis in das Abgleichsverzeichnis.
	 *
	 * @param observer erhält Fortschritt, Abschluss oder Fehlschlag
	 * @throws IOException wenn der Abgleich nicht gestartet oder ausgeführt werden kann; ein
	 * Fehlerzustand wird dann nach Möglichkeit festgehalten
	 */
	public ComparisonResult run(
			ComparisonSpec spec, ComparisonDirectory abgleich, ComparisonObserver observer, AtomicBoolean cancel) throws IOException {
		// Truncated to milliseconds, so finer digits never reach the recorded start time.
		OffsetDateTime started = OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS);
		Cancellation cancellation = new Cancellation(cancel);

		try
		{
			// If marking fails nothing has run yet, so no failure result is written; only the
			// observer is told.
			abgleich.markActive();
		}
		catch (IOException | RuntimeException e)
		{
			observer.failed(ErrorChain.of(e));
			throw e;
		}

		ComparisonResult result;
		try
		{
			result = compute(spec, abgleich, observer, cancellation, started);
		}
		catch (IOException | RuntimeException e)
		{
			// The failure is written to the result file unless a finished result is already there,
			// then rethrown.
			String chain = ErrorChain.of(e);
			recordFailure(spec, abgleich, started, chain);
			observer.failed(chain);
			throw e;
		}
		finally
		{
			try
			{
				// A marker removal failure is only logged, so it cannot hide the result or the
				// original exception.
				abgleich.markInactive();
			}
			catch (IOException e)
			{
				LOG.log(System.Logger.Level.WARNING, "Marker nicht entfernt: " + abgleich.dir(), e);
			}
			// Unterbrechung des Aufrufers wiederherstellen.
			if (cancellation.wasCallerInterrupted())
			{
				Thread.currentThread().interrupt();
			}
		}
		// A cancelled run also reaches here, with a result in state abgebrochen.
		observer.finished(result);
		return result;
	}

	private ComparisonResult compute(
			ComparisonSpec spec, ComparisonDirectory abgleich, ComparisonObserver observer, Cancellation cancel,
			OffsetDateTime started
						  ) throws IOException
	{
		// Optikbilder entstehen zunächst in einem Zwischenverzeichnis.
		Path staging = spec.optics() == null ? null : abgleich.opticsStaging().toAbsolutePath().normalize();
		try
		{
			// try-with-resources skips a null resource, so only a FileAnalyzer created here is
			// closed; an injected analyzer stays open.
			try (FileAnalyzer real = analyzer == null ? new FileAnalyzer() : null)
			{
				Analyzer base = analyzer != null ? analyzer : real::analyze;
				ComparisonResult result = execute(spec, abgleich, observer, cancel, base, started, staging);

				// Ein bereits beendetes Ergebnis wird nicht durch ein unvollständiges überschrieben.
				return abgleich.withLock(() -> {
					if (result.finished())
					{
						// Optikbilder übernehmen; gelingt das nicht, wird das Ergebnis ohne Bilder geschrieben.
						ComparisonResult[] written = {result};
						// The callback learns whether the staged images were installed. If not,
						// images are removed from the entries before writing.
						OpticsStorage.DEFAULT.commit(abgleich, staging, installed -> {
							written[0] = installed ? result : result.withFiles(OpticsPhase.withoutImages(result.files()));
							written[0].write(abgleich.json());
						});
						return written[0];
					}
					if (!hasFinishedResult(abgleich))
					{
						result.write(abgleich.json());
					}
					return result;
				});
			}
		}
		finally
		{
			// Reste des Zwischenverzeichnisses entfernen.
			OpticsStorage.discard(staging);
		}
	}

	/** Hält den Fehlerzustand fest, sofern noch kein beendetes Ergebnis vorliegt. */
	private void recordFailure(ComparisonSpec spec, ComparisonDirectory abgleich, OffsetDateTime started, String chain) {
		try
		{
			abgleich.withLock(() -> {
				if (!hasFinishedResult(abgleich))
				{
					LinkBuilder links = new LinkBuilder(workspace.root(), abgleich.dir());
					ResultAssembler.failure(abgleich.id(), started, spec, links, chain).write(abgleich.json());
				}
				return null;
			});
		}
		catch (IOException | RuntimeException e)
		{
			LOG.log(System.Logger.Level.WARNING, "Fehlerzustand nicht geschrieben: " + abgleich.dir(), e);
		}
	}

	private static boolean hasFinishedResult(ComparisonDirectory abgleich) {
		if (!Files.isRegularFile(abgleich.json()))
		{
			return false;
		}
		try
		{
			return ComparisonResult.read(abgleich.json()).finished();
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
	}

	private ComparisonResult execute(
			ComparisonSpec spec, ComparisonDirectory abgleich, ComparisonObserver observer, Cancellation cancel,
			Analyzer base, OffsetDateTime started, Path staging
		) throws IOException
	{
		// An unparsable target level becomes null, the same as giving none.
		AnalysisOptions options = new AnalysisOptions(
			spec.targetLevel() == null ? null : PdfaLevel.parse(spec.targetLevel()).orElse(null),
			spec.pdfua(),
			true
		);
		LinkBuilder links = new LinkBuilder(workspace.root(), abgleich.dir());

		var sources = this.scan(spec, base);

		List<Source> head = new ArrayList<>();
		for (int i = 0; i < sources.size(); i++)
		{
			// The first source in order is the reference; all others are comparisons.
			head.add(HeadBuilder.source(sources.get(i).abbreviation(), i == 0, sources.get(i).files(), links));
		}

		// Sorted union of file keys over all sources. Its order fixes each entry's index and the
		// result order.
		Set<String> keys = new TreeSet<>();
		sources.forEach(s -> keys.addAll(s.files().entries().keySet()));

		ComparisonProgress progress = new ComparisonProgress(keys.size(), observer);
		List<FileEntry> files = this.compareAll(keys, sources, options, spec, links, cancel, progress);
		if (files != null && spec.optics() != null)
		{
			files = new OpticsPhase(spec.optics(), sources, staging, this.threads, this.comparer, this.opticsLimit, cancel, progress)
				.run(files);
		}

		String label = HeadBuilder.label(spec.label(), head);
		// A null file list means cancellation: state abgebrochen, no summary and no entries.
		return files == null
			? ResultAssembler.assemble(abgleich.id(), started, label, spec, head, "abgebrochen", null, null, List.of())
			: ResultAssembler.assemble(abgleich.id(), started, label, spec, head, "beendet", null, SummaryBuilder.build(head, files), files);
	}

	/**
	 * Liest die Quellen in Abgleichsreihenfolge ein. Läufe im Laufverzeichnis des Arbeitsbereichs
	 * erhalten einen Analysezwischenspeicher.
	 */
	private List<RunSource> scan(ComparisonSpec spec, Analyzer base) throws IOException {
		SourceScanner look = new SourceScanner(workspace);
		List<SourceSpec> ordered = ComparisonSources.ordered(spec);
		List<RunSource> out = new ArrayList<>();
		for (int i = 0; i < ordered.size(); i++)
		{
			SourceFiles source = look.scan(ordered.get(i));
			Path dir = ordered.get(i).path().toAbsolutePath().normalize();
			// Only a run directly inside the workspace's runs directory gets a cache, kept in its
			// analyse subfolder.
			boolean own = source.run() && workspace.runsDir().toAbsolutePath().normalize().equals(dir.getParent());
			Analyzer analyzer = own
				? new AnalysisCache(base, dir.resolve("analyse"), Version.current(), VeraPdfValidator.version())
				: base;
			// Dauern aus jobs.csv gibt es nur bei Läufen.
			DurationIndex durations = source.run()
				? DurationIndex.read(new RunDirectory(dir).jobsCsv())
				: DurationIndex.empty();
			out.add(new RunSource(ComparisonSources.abbreviation(i), source, analyzer, durations));
		}
		return out;
	}

	/**
	 * Analysiert und vergleicht alle Schlüssel nebenläufig.
	 *
	 * @return alle Einträge in Schlüsselreihenfolge, oder {@code null} bei Abbruch
	 */
	private List<FileEntry> compareAll(
			Set<String> keys, List<RunSource> sources, AnalysisOptions options, ComparisonSpec spec, LinkBuilder links, Cancellation cancel,
			ComparisonProgress progress
	) {
		// Daemon-Threads halten die Anwendung nicht am Leben.
		AtomicInteger counter = new AtomicInteger();
		ExecutorService pool = Executors.newFixedThreadPool(
				this.threads, runnable -> {
					Thread thread = new Thread(runnable, "abgleich-" + counter.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				});
		try
		{
			List<Future<FileEntry>> futures = new ArrayList<>();
			int position = 0;
			for (String key : keys)
			{
				// The position is captured per task, so progress reports key order even though
				// tasks finish out of order.
				int index = position++;
				KeyJob job = new KeyJob(key, sources, options, spec.tolerances(), spec.textExcerpts(), links, cancel);
				futures.add(
							   pool.submit(
							   () -> {
								   FileEntry entry = job.call();
								   if (entry != null)
								   {
									   progress.advance(index, entry);
								   }
								   return entry;
							   }
							   ));
			}

			List<FileEntry> files = new ArrayList<>();
			// Futures are awaited in submission order, so the list keeps key order whatever the
			// completion order.
			for (Future<FileEntry> future : futures)
			{
				FileEntry entry = await(future, cancel);
				// A null here means cancellation or a job that returned null; either one aborts
				// the whole comparison.
				if (entry == null)
				{
					return null;
				}
				files.add(entry);
			}
			// Checked again so that a cancel arriving after the last result still yields null.
			return cancel.requested() ? null : files;
		}
		finally
		{
			// Laufende Aufträge unterbrechen und begrenzt auf ihr Ende warten.
			pool.shutdownNow();
			awaitTermination(pool, cancel);
		}
	}

	/** Wartet auf das Ergebnis und prüft dabei regelmäßig den Abbruch; {@code null} bei Abbruch. */
	static <T> T await(Future<T> future, Cancellation cancel) {
		// Waits in 50 ms slices, so a cancel request is noticed without waiting for the job to
		// end.
		while (!cancel.requested())
		{
			try
			{
				return future.get(POLL_MILLIS, TimeUnit.MILLISECONDS);
			}
			catch (TimeoutException e)
			{
				// Noch nicht fertig: erneut auf Abbruch prüfen.
			}
			catch (InterruptedException e)
			{
				// Catching the exception cleared the interrupt status; it is noted here and
				// restored at the end of run.
				cancel.callerInterrupted();
				return null;
			}
			catch (ExecutionException e)
			{
				// A failing job aborts the comparison; run records the failure and rethrows it.
				throw new IllegalStateException(e.getCause());
			}
		}
		return null;
	}

	/**
	 * Wartet höchstens {@link #SHUTDOWN_WAIT} auf das Ende des Pools; Unterbrechungen werden als
	 * Abbruch des Aufrufers vermerkt.
	 */
	static void awaitTermination(ExecutorService pool, Cancellation cancel) {
		// Unterbrechungsstatus löschen, damit das Warten möglich ist; er wird am Ende wiederhergestellt.
		if (Thread.interrupted())
		{
			cancel.callerInterrupted();
		}

		// The nanoTime deadline ignores wall-clock changes, and repeated interrupts never extend
		// the 30 s limit.
		long deadline = System.nanoTime() + SHUTDOWN_WAIT.toNanos();
		while (true)
		{
			long left = deadline - System.nanoTime();
			if (left <= 0)
			{
				return;
			}
			try
			{
				if (!pool.awaitTermination(left, TimeUnit.NANOSECONDS))
				{
					// False means the time ran out; the next pass sees left <= 0 and returns.
					continue;
				}
				return;
			}
			catch (InterruptedException e)
			{
				// The interrupt is noted and the wait resumes until the deadline.
				cancel.callerInterrupted();
			}
		}
	}
}
