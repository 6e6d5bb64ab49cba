package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.analysis.render.PageRenderer;
import de.cybelio.pruefstand.analysis.render.PreviewException;
import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;

import jakarta.annotation.PreDestroy;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Gerenderte Vorschau-PNGs, begrenzt auf zwei Arten:
 *
 * <ul>
 *   <li><strong>Zu viele Bilder:</strong> 64 Einträge (LRU-Reihenfolge);</li>
 *   <li><strong>Zu viel Speicher:</strong> 256 MB.</li>
 * </ul>
 *
 * Gerendert wird <strong>außerhalb</strong> der Synchronisierung; gleichzeitig rendern höchstens
 * die <strong>drei Render-Slots</strong>. Dieselbe Seite wird nur einmal gerendert: wer sie
 * gleichzeitig anfragt, wartet auf das laufende Rendering und wird mitgezählt ({@link #waiters}).
 *
 * Vorgerendert wird in einem kleinen eigenen Hintergrund-Pool (zwei Threads, acht Plätze in der
 * Warteschlange, bei Überlauf fällt der älteste Auftrag weg), sofern der Aufrufer keinen
 * Executor mitbringt. Ein Vorrender nimmt nur einen Slot, wenn sofort einer frei ist.
 *
 * <p><strong>Generationen je Abgleich:</strong> {@link #evict} erhöht die Generation, so dass ein
 * danach fertig gewordenes altes Rendering nicht mehr in den Cache gelangt.
 */
@Component
class PreviewCache {

    /** Höchstzahl der Einträge. */
    static final int CAPACITY = 64;
    /** Obergrenze für den Speicher aller Bilder. */
    static final long MAX_BYTES = 256L * 1024 * 1024;
    /** Gleichzeitige Renderings gesamt. */
    static final int CONCURRENT_RENDERS = 3;

    /**
     * Size of the own background pool only; a passed-in executor is used as it is.
     */
    private static final int PREFETCH_THREADS = 2;
    /** Vorrender-Aufträge, die auf einen Thread warten dürfen. */
    private static final int PREFETCH_QUEUE = 8;

    private final Renderer renderer;
    private final Executor prefetcher;
    /** Der eigene Pool, falls kein {@link #prefetcher} mitgegeben wurde; sonst {@code null}. */
    private final ExecutorService ownPool;
    private final int capacity;
    private final long maxBytes;
    private final Semaphore renderSlots;

    /** Rendert eine Seite als Bild; wirft für ungültige oder fehlende Seiten {@link PreviewException}. */
    @FunctionalInterface
    interface Renderer {
        byte[] render(Path pdf, int pageIndex, int width) throws PreviewException;
    }

    /** Abgleich, Quelle, Datei-Zeile, Seite und Breite bestimmen ein Bild. */
    record Key(String comparison, String source, int index, int page, int width) { }

    /** Zugriffsgeordnet, für LRU. */
    private final Map<Key, byte[]> images = new LinkedHashMap<>(16, 0.75f, true);
    private long bytes;
    /** Laufende Renderings je Seite, samt Zähler der Wartenden. */
    private final Map<Key, Flight> inFlight = new ConcurrentHashMap<>();
    /** Generation je Abgleich, damit ein verspätetes altes Rendering nicht gespeichert wird. */
    private final Map<String, AtomicLong> generations = new ConcurrentHashMap<>();
    /** Tatsächliche Render-Aufrufe. */
    private final AtomicInteger renders = new AtomicInteger();

    /** Wie lange auf ein laufendes Rendering derselben Seite gewartet wird. */
    volatile long awaitMillis = 60_000;
    /**
     * Wie lange auf einen freien Render-Slot gewartet wird; sind die Slots danach noch belegt,
     * antwortet die Anfrage mit »belegt«.
     */
    volatile long slotMillis = 30_000;

    /** Für die Anwendung: rendert mit {@link PageRenderer} und nutzt den eigenen Hintergrund-Pool. */
    @Autowired
    PreviewCache() {
        // Passing null as the executor selects the own background pool.
        this(PageRenderer::render, CAPACITY, MAX_BYTES, CONCURRENT_RENDERS, null);
    }

    PreviewCache(Renderer renderer, int capacity, Executor prefetcher) {
        this(renderer, capacity, MAX_BYTES, CONCURRENT_RENDERS, prefetcher);
    }

    PreviewCache(Renderer renderer, int capacity, long maxBytes, int concurrentRenders, Executor prefetcher) {
        this.renderer = renderer;
        this.capacity = capacity;
        this.maxBytes = maxBytes;
        this.renderSlots = new Semaphore(concurrentRenders);
        if (prefetcher == null) {
            // Feste Größe; bei voller Warteschlange fällt der älteste Vorrender-Auftrag weg.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(PREFETCH_THREADS, PREFETCH_THREADS,
                    30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(PREFETCH_QUEUE),
                    task -> {
                        Thread thread = new Thread(task, "abgleich-vorschau");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.DiscardOldestPolicy());
            // Idle threads end after 30 seconds, so an unused pool holds no threads. Daemon
            // threads do not keep the JVM alive.
            pool.allowCoreThreadTimeOut(true);
            this.ownPool = pool;
            this.prefetcher = pool;
        } else {
            this.ownPool = null;
            this.prefetcher = prefetcher;
        }
    }

    /**
     * generation is the comparison's generation when the flight started. waiting counts threads
     * blocked in await, not the rendering thread.
     */
    private record Flight(long generation, CompletableFuture<byte[]> result, AtomicInteger waiting) { }

    /**
     * Das Bild einer Seite – gerendert oder aus dem Cache.
     *
     * @throws PreviewException {@code pageMissing}, wenn die PDF die Seite nicht hat
     */
    byte[] get(Key key, Path pdf) throws PreviewException {
        return obtain(key, pdf, false);
    }

    /**
     * Das Bild aus dem Cache, aus einem laufenden Rendering oder neu gerendert. Beim Vorrendern
     * (der Slot ist schon belegt) {@code null}, wenn die Seite bereits gerendert wird.
     */
    private byte[] obtain(Key key, Path pdf, boolean preRender) throws PreviewException {
        synchronized (images) {
            // The lookup needs the images lock because an access-ordered LinkedHashMap reorders
            // itself on get.
            byte[] hit = images.get(key);
            if (hit != null) {
                return hit;   // Lesen zählt als Zugriff (LRU).
            }
        }
        while (true) {
            // Read before registering the flight, so an evict after this point makes store drop
            // the result.
            long generation = generation(key.comparison()).get();
            Flight mine = new Flight(generation, new CompletableFuture<>(), new AtomicInteger());
            // putIfAbsent makes exactly one caller per key the renderer; all others see its
            // flight.
            Flight running = inFlight.putIfAbsent(key, mine);
            if (running == null) {
                return renderAndShare(key, pdf, mine, preRender);
            }
            // Ein Vorrender wartet nicht: läuft die Seite schon, ist er fertig.
            if (preRender) {
                return null;
            }
            // In the same generation the caller shares the running result. Otherwise the stale
            // flight is removed (only if it is still registered) and the loop tries again.
            if (running.generation() == generation) {
                return await(running);
            }
            // Ein Rendering aus einer älteren Generation wird verdrängt, statt darauf zu warten.
            inFlight.remove(key, running);
        }
    }

    /** Rendert, speichert und gibt das Ergebnis (oder den Fehler) an alle Wartenden weiter. */
    private byte[] renderAndShare(Key key, Path pdf, Flight mine, boolean preRender)
            throws PreviewException
    {
        try {
            // A prefetch already holds a slot taken in prefetchNow, so it must not take a second
            // one.
            byte[] image = preRender ? renderNow(pdf, key) : render(pdf, key);
            store(key, image, mine.generation());
            mine.result().complete(image);
            return image;
        } catch (Throwable failure) {
            // Waiters receive the same failure, so a missing page is reported to each of them.
            mine.result().completeExceptionally(failure);
            // Only PreviewException or unchecked exceptions can reach here, so Java's precise
            // rethrow fits the declared throws clause.
            throw failure;
        } finally {
            // The two-argument remove leaves in place a newer flight for the same key, such as one
            // registered after evict.
            inFlight.remove(key, mine);
        }
    }

    private byte[] render(Path pdf, Key key) throws PreviewException {
        boolean acquired;
        try {
            // A full wait of slotMillis (30 s by default) ends in 503 rather than blocking
            // indefinitely.
            acquired = renderSlots.tryAcquire(slotMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (!acquired) {
            throw new ApiException(HttpStatus.SERVICE_UNAVAILABLE,
                    ApiTexts.get("vorschau.belegt"), ApiTexts.get("vorschau.dauert.hinweis"));
        }
        try {
            return renderNow(pdf, key);
        } finally {
            renderSlots.release();
        }
    }

    /** Das eigentliche Rendern, ohne Slot; der Aufrufer hält bereits einen. */
    private byte[] renderNow(Path pdf, Key key) throws PreviewException {
        // Key pages are 1-based and the renderer's index is 0-based: seite=1 renders index 0.
        byte[] image = renderer.render(pdf, key.page() - 1, key.width());
        // Counted only after a render that returned.
        renders.incrementAndGet();
        return image;
    }

    private byte[] await(Flight flight) throws PreviewException {
        flight.waiting().incrementAndGet();
        try {
            return flight.result().get(awaitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (TimeoutException e) {
            throw new ApiException(HttpStatus.SERVICE_UNAVAILABLE,
                    ApiTexts.get("vorschau.dauert"), ApiTexts.get("vorschau.dauert.hinweis"));
        } catch (ExecutionException e) {
            // A PreviewException reaches each waiter unwrapped, so a missing page still becomes
            // 404. A 503 from the rendering thread passes through unchanged.
            if (e.getCause() instanceof PreviewException preview) {
                throw preview;
            }
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        } finally {
            flight.waiting().decrementAndGet();
        }
    }

    private void store(Key key, byte[] image, long generation) {
        synchronized (images) {
            // evict raises the generation under this same lock, so a rendering started before an
            // evict is never stored after it.
            if (generation(key.comparison()).get() != generation) {
                return;   // Ergebnis einer verworfenen Generation
            }
            byte[] old = images.put(key, image);
            bytes += image.length - (old == null ? 0 : old.length);
            // Iteration starts at the least recently used entry, while the new image sits at the
            // end. With capacity 64, the 65th image drops the eldest. A single 300 MB image drops
            // all others but stays itself.
            Iterator<Map.Entry<Key, byte[]>> eldest = images.entrySet().iterator();
            // Das letzte Bild bleibt, auch wenn es allein die Grenzen überschreitet.
            while ((images.size() > capacity || bytes > maxBytes)
                    && images.size() > 1 && eldest.hasNext()) {
                Map.Entry<Key, byte[]> entry = eldest.next();
                bytes -= entry.getValue().length;
                eldest.remove();
            }
        }
    }

    private AtomicLong generation(String comparison) {
        return generations.computeIfAbsent(comparison, c -> new AtomicLong());
    }

    /** Rendert eine Seite im Hintergrund vor, ohne die Anfrage aufzuhalten. */
    void prefetch(Key key, Path pdf) {
        synchronized (images) {
            // containsKey is not an access, so this check leaves the LRU order unchanged.
            if (images.containsKey(key)) {
                return;
            }
        }
        try {
            // With the own pool, a full queue drops the oldest queued task instead of throwing.
            prefetcher.execute(() -> prefetchNow(key, pdf));
        } catch (RuntimeException saturated) {
            // Best effort: ein abgelehnter Auftrag wird verworfen.
        }
    }

    private void prefetchNow(Key key, Path pdf) {
        // Nur mit sofort freiem Slot, damit das Vorrendern keine Anfrage blockiert.
        if (inFlight.containsKey(key) || !renderSlots.tryAcquire()) {
            return;
        }
        try {
            // With the slot held, obtain renders through renderNow. The slot is released in
            // finally whatever happens.
            obtain(key, pdf, true);
        } catch (PreviewException | RuntimeException missingOrMoved) {
            // Best effort: der Fehler zeigt sich erst, wenn die Seite wirklich angefragt wird.
        } finally {
            renderSlots.release();
        }
    }

    /** Wirft alle Bilder eines Abgleichs weg und verwirft seine laufenden Renderings. */
    void evict(String comparison) {
        synchronized (images) {
            // Raised first so that any rendering still finishing for this comparison fails the
            // generation check in store.
            generation(comparison).incrementAndGet();
            // Dropping the flights lets the next request start a fresh rendering instead of
            // waiting on an outdated one.
            inFlight.keySet().removeIf(key -> key.comparison().equals(comparison));
            Iterator<Map.Entry<Key, byte[]>> all = images.entrySet().iterator();
            while (all.hasNext()) {
                Map.Entry<Key, byte[]> entry = all.next();
                if (entry.getKey().comparison().equals(comparison)) {
                    bytes -= entry.getValue().length;
                    all.remove();
                }
            }
        }
    }

    /** Wie viele gerade auf dieses Bild warten – {@code 0}, wenn es nicht gerendert wird. */
    int waiters(Key key) {
        Flight flight = inFlight.get(key);
        // Also 0 once the flight has finished; the rendering thread itself is never counted.
        return flight == null ? 0 : flight.waiting().get();
    }

    boolean contains(Key key) {
        synchronized (images) {
            return images.containsKey(key);
        }
    }

    int size() {
        synchronized (images) {
            return images.size();
        }
    }

    long bytes() {
        synchronized (images) {
            return bytes;
        }
    }

    /** Wartende auf einen Render-Slot. */
    int slotQueue() {
        return renderSlots.getQueueLength();
    }

    /** Anzahl der tatsächlichen Renderings. */
    int renders() {
        return renders.get();
    }

    @PreDestroy
    void close() {
        if (ownPool != null) {
            // Only the own pool is shut down, interrupting running prefetches. A passed-in
            // executor stays with whoever supplied it.
            ownPool.shutdownNow();
        }
    }
}
