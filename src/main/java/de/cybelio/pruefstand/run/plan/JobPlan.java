package de.cybelio.pruefstand.run.plan;

import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.job.Job;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

/**
 * Der Arbeitsplan eines Laufs: welche Dateien in welchem Auftrag stehen.
 *
 * <p>Die Aufträge werden nicht gespeichert, sondern aus ihrem Index und der Folge berechnet.
 */
public final class JobPlan {

  private final List<InputFile> files;
  private final FileSequence sequence;
  private final int filesPerJob;
  private final long passes;
  private final int passLength;
  private final int jobsPerPass;

  /**
   * Ein Plan mit den Dateien in Namensreihenfolge.
   *
   * @param files die Eingangsdateien
   * @param filesPerJob Dateien je Auftrag, {@code 0} für einen Auftrag je Durchlauf
   * @param passes Durchläufe, {@code 0} für unbegrenzt
   */
  public JobPlan(List<InputFile> files, int filesPerJob, long passes) {
    this(files, FileSequence.byName(files.size()), filesPerJob, passes);
  }

  /** Ein Plan aus einer gegebenen Folge. */
  public JobPlan(List<InputFile> files, FileSequence sequence, int filesPerJob, long passes) {
    if (filesPerJob < 0 || passes < 0) {
      throw new IllegalArgumentException("filesPerJob und passes dürfen nicht negativ sein");
    }
    // An empty sequence is allowed only with an empty file list, which then has no jobs.
    if (sequence == null || (!files.isEmpty() && sequence.length() == 0)) {
      throw new IllegalArgumentException("sequence fehlt oder ist leer");
    }
    this.files = List.copyOf(files);
    this.sequence = sequence;
    this.passLength = sequence.passLength();
    // Once 0 is replaced here, filesPerJob is always at least 1 when passLength is above 0.
    this.filesPerJob = filesPerJob == 0 ? passLength : filesPerJob; // 0: ein Auftrag je Durchlauf
    this.passes = passes;
    // Ceiling division. Example: passLength 10 and 4 files per job give 3 jobs of 4, 4 and 2
    // files.
    this.jobsPerPass =
        passLength == 0
            ? 0
            : (int) ((passLength + (long) this.filesPerJob - 1) / this.filesPerJob);
  }

  public int jobsPerPass() {
    return jobsPerPass;
  }

  /** Die Gesamtzahl der Aufträge; leer, wenn die Durchlaufzahl unbegrenzt ist. */
  public OptionalLong totalJobs() {
    // The product is not checked for overflow.
    return passes == 0 ? OptionalLong.empty() : OptionalLong.of(passes * (long) jobsPerPass);
  }

  /** Der Auftrag mit dem gegebenen 0-basierten Index; derselbe Index liefert denselben Auftrag. */
  public Job jobAt(long index) {
    if (index < 0) {
      throw new IllegalArgumentException("index < 0");
    }
    if (jobsPerPass == 0) {
      throw new IllegalStateException("Die Dateiliste ist leer.");
    }
    // Example: passLength 10, 4 files per job, index 5 → pass 1, block 2, from 18, count min(10,
    // 12) − 8 = 2. The result is job number 6 in pass 2.
    long pass = index / jobsPerPass;
    int block = (int) (index % jobsPerPass);
    long from = pass * passLength + (long) block * filesPerJob;
    int count = (int) (Math.min(passLength, (long) (block + 1) * filesPerJob) - (long) block * filesPerJob);
    List<InputFile> selected = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      // at() wraps, so positions past the sequence length start over at its beginning.
      selected.add(files.get(sequence.at(from + i)));
    }
    return new Job(index + 1, pass + 1, selected);
  }
}
