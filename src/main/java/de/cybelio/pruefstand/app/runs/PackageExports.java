/*
 * Allows at most one message-package export at a time by guarding it with a single-permit
 * semaphore. exclusive takes the permit without waiting, runs the export and gives the permit
 * back, and active reports busy while the permit is held.
 */
package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.status.BackgroundWork;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/** Erlaubt hoechstens einen Messpaket-Export zugleich. */
@Component
class PackageExports implements BackgroundWork {

  private final Semaphore slot = new Semaphore(1);

  @Override
  public boolean active() {
    // Zero free permits means an export holds the slot, so this background work counts as running
    // until it releases the slot.
    return slot.availablePermits() == 0;
  }

  /** Haelt die Sperre, solange der Export laeuft; ist sie schon belegt, wird mit 409 abgewiesen. */
  <T, E extends Exception> T exclusive(Export<T, E> export) throws E, IOException {
    if (!slot.tryAcquire()) {
      throw new ApiException(
          HttpStatus.CONFLICT,
          ApiTexts.get("messpaket.laeuft.schon"),
          ApiTexts.get("messpaket.laeuft.schon.hinweis"));
    }
    try {
      return export.write();
    } finally {
      // The slot is released even when write throws, so a failed export does not block every later
      // one.
      slot.release();
    }
  }

  @FunctionalInterface
  interface Export<T, E extends Exception> {
    T write() throws E, IOException;
  }
}
