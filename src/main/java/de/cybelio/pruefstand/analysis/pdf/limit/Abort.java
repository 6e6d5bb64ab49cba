package de.cybelio.pruefstand.analysis.pdf.limit;

/**
 * Cooperative abort for the PDF analysis.
 *
 * An interrupted worker thread has to observe the interrupt at defined points and stop:
 * {@link #check} turns the interrupt status into a {@link Signal}. Every engine that
 * catches and logs problems locally calls {@link #rethrowIfSignal} first, so the abort
 * is not swallowed.
 */
public final class Abort {

  private Abort() {
  }

  /** Unchecked and without stack trace; thrown by {@link #check}. */
  public static final class Signal extends RuntimeException {

    private static final long serialVersionUID = 1L;

    Signal() {
      // No cause, suppression and a writable stack trace are all disabled, so throwing this per
      // operator costs little.
      super("Analyse abgebrochen", null, false, false);
    }
  }

  /** Throws {@link Signal} once the current thread has been interrupted. Cheap. */
  public static void check() {
    // isInterrupted() leaves the interrupt flag set, so later checks and blocking calls still see
    // the interrupt.
    if (Thread.currentThread().isInterrupted()) {
      throw new Signal();
    }
  }

  /** Engines that catch and log must let our own abort through first. */
  public static void rethrowIfSignal(Throwable problem) {
    // Callers must call this before logging, or a caught Signal ends the abort silently.
    if (problem instanceof Signal signal) {
      throw signal;
    }
  }
}
