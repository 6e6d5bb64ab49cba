package de.cybelio.pruefstand.app.launch;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Ein Spring-Kontext als {@link RunningApp}.
 *
 * <p>Das Gehäuse wird schon vor {@code run()} als Bean eingetragen; Kontext und Adresse kommen erst
 * danach hinzu. Es hält den Kontext, seine Adresse und das Ende der Laufzeit.
 */
final class SpringRunningApp implements RunningApp {

    /** Der laufende Spring-Kontext. */
    private final AtomicReference<ConfigurableApplicationContext> context = new AtomicReference<>();

    /** Der Schalter, der mit dem Schließen umgelegt wird. */
    private final CountDownLatch finished = new CountDownLatch(1);

    /** Vorzeigbare Adresse des Servers. */
    private volatile URI address;

    /**
     * This is called only after run(). Until then address() returns null and close() does not
     * close any context.
     */
    void started(ConfigurableApplicationContext started, URI where) {
        address = where;
        context.set(started);
    }

    @Override
    public URI address() {
        return address;
    }

    @Override
    public void awaitShutdown() throws InterruptedException {
        // Returns once close() has run, from any thread.
        finished.await();
    }

    @Override
    public void close() {
        // getAndSet(null) ensures only the first close() shuts down the context; later calls only
        // release the latch again, which has no effect.
        ConfigurableApplicationContext running = context.getAndSet(null);
        try {
            if (running != null) {
                running.close();
            }
        } finally {
            // The latch is released even if closing the context throws, so awaitShutdown() cannot
            // hang on a failed close.
            finished.countDown();
        }
    }
}
