package de.cybelio.pruefstand.cli;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Übersetzt {@code INT}- und {@code TERM}-Signale in Abbruchsemantik.
 *
 * <p>{@code sun.misc.Signal} wird per Reflexion gesucht und ohne harte Typabhängigkeit aufgerufen.
 * Lässt sich kein Signal registrieren, fällt die Behandlung auf
 * {@link Runtime#addShutdownHook(Thread)} zurück.
 */
final class SignalHandling implements AutoCloseable {

    /**
     * The names have no "SIG" prefix, which is the form sun.misc.Signal takes.
     */
    private static final List<String> SIGNALS = List.of("INT", "TERM");

    /**
     * One counter covers INT and TERM together, and close never resets it.
     */
    private final AtomicInteger count = new AtomicInteger();
    private final Runnable onFirst;
    private final Runnable onSecond;
    private final List<Installed> installed = new ArrayList<>();
    private Method handleMethod;
    private Thread shutdownHook;
    /** Gibt beim {@link #close()} das Warten des Stopp-Hakens aus {@link #aborting} frei. */
    private CountDownLatch ended;

    private SignalHandling(Runnable onFirst, Runnable onSecond) {
        this.onFirst = onFirst;
        this.onSecond = onSecond;
    }

    /**
     * Registriert Signale, oder — wenn keines registriert werden konnte — einen
     * {@link Runtime}-Stopp-Haken als Rückfall. {@code onFirst} läuft beim ersten Signal,
     * {@code onSecond} bei jedem weiteren; {@code onShutdown} dient nur dem Rückfall.
     */
    static SignalHandling install(Runnable onFirst, Runnable onSecond, Runnable onShutdown) {
        SignalHandling handling = new SignalHandling(onFirst, onSecond);
        handling.installSignals();
        // The hook is added only if no signal could be registered; if just one of the two works,
        // there is no hook.
        if (handling.installed.isEmpty()) {
            handling.shutdownHook = new Thread(onShutdown, "pruefstand-stopp");
            Runtime.getRuntime().addShutdownHook(handling.shutdownHook);
        }
        return handling;
    }

    /**
     * Behandlung für einen Befehl, der beim ersten Signal {@code abort} ausführt; ein zweites Signal
     * beendet den Prozess sofort. Im Rückfall meldet der Stopp-Haken den Abbruch, führt {@code abort}
     * aus und wartet bis zum {@link #close()}, höchstens aber {@code shutdownWait}.
     *
     * @param signalKey der Katalogschlüssel der Meldung beim ersten Signal
     * @param shutdownKey der Katalogschlüssel der Meldung im Stopp-Haken
     * @param shutdownWait die längste Wartezeit des Stopp-Hakens
     */
    static SignalHandling aborting(CliEnvironment env, Runnable abort, String signalKey, String shutdownKey,
            Duration shutdownWait) {
        CountDownLatch done = new CountDownLatch(1);
        SignalHandling handling = install(() -> {
            env.err().println(Texts.get(signalKey));
            abort.run();
        }, () -> halt(env), () -> {
            // This runs inside JVM shutdown. It waits on done so the teardown in the main thread
            // can finish, and close releases it.
            env.err().println(Texts.get(shutdownKey));
            abort.run();
            // Der Stopp-Haken wartet höchstens shutdownWait auf das Ende des Abbaus.
            awaitQuietly(done, shutdownWait);
        });
        // Set after install; the hook uses the captured done, so it does not depend on this
        // assignment.
        handling.ended = done;
        return handling;
    }

    /** {@link #aborting}, das beim Abbruch das übergebene Flag setzt. */
    static SignalHandling cancelling(CliEnvironment env, AtomicBoolean cancel, String signalKey, String shutdownKey,
            Duration shutdownWait) {
        return aborting(env, () -> cancel.set(true), signalKey, shutdownKey, shutdownWait);
    }

    /**
     * Beendet den Prozess sofort per {@link Runtime#halt}. Ausgaben werden vorher geleert, weil
     * {@code halt} sie sonst abschneidet.
     */
    static void halt(CliEnvironment env) {
        // Both streams are flushed first, because halt runs no hooks and flushes nothing.
        env.err().flush();
        env.out().flush();
        Runtime.getRuntime().halt(ExitCode.STOPPED.code());
    }

    /** Wartet begrenzt auf das Ende des Nachlaufs und stellt eine Unterbrechung wieder her. */
    private static void awaitQuietly(CountDownLatch done, Duration limit) {
        try {
            // A timeout returns without notice; the hook then ends and the JVM exits even if
            // teardown is still running.
            done.await(limit.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the hook thread keeps its interrupted state.
            Thread.currentThread().interrupt();
        }
    }

    /** Ob mindestens ein Signal erfolgreich registriert wurde. */
    boolean usesSignals() {
        return !installed.isEmpty();
    }

    /** Verarbeitet ein eingehendes Signal: das erste ruft {@code onFirst}, jedes weitere {@code onSecond}. */
    void signal() {
        // incrementAndGet is atomic, so even with signals at the same moment only one caller ever
        // sees 1.
        if (count.incrementAndGet() == 1) {
            onFirst.run();
        } else {
            onSecond.run();
        }
    }

    private void installSignals() {
        try {
            Class<?> signalClass = Class.forName("sun.misc.Signal");
            Class<?> handlerClass = Class.forName("sun.misc.SignalHandler");
            Constructor<?> constructor = signalClass.getConstructor(String.class);
            handleMethod = signalClass.getMethod("handle", signalClass, handlerClass);
            // A dynamic proxy implements SignalHandler without a compile-time dependency on
            // sun.misc.
            Object handler = Proxy.newProxyInstance(handlerClass.getClassLoader(),
                    new Class<?>[] {handlerClass},
                    (proxy, method, args) -> switch (method.getName()) {
                        case "handle" -> {
                            signal();
                            yield null;
                        }
                        // Proxy also sends Object methods here, so hashCode and equals are
                        // answered by identity.
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        // Only toString reaches this branch, as SignalHandler declares no other
                        // method.
                        default -> "SignalHandling";
                    });
            for (String name : SIGNALS) {
                install(constructor, handler, name);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Ohne registrierte Signale greift der Stopp-Haken.
        }
    }

    private void install(Constructor<?> constructor, Object handler, String name)
            throws ReflectiveOperationException {
        try {
            // If the constructor or handle throws, the error arrives wrapped in
            // InvocationTargetException; that signal is skipped and the next is still tried.
            Object signal = constructor.newInstance(name);
            // The previous handler is kept so close can put it back.
            Object previous = handleMethod.invoke(null, signal, handler);
            installed.add(new Installed(signal, previous));
        } catch (InvocationTargetException e) {
            // Dieses Signal ist hier nicht verfügbar.
        }
    }

    @Override
    public void close() {
        for (Installed entry : installed) {
            try {
                handleMethod.invoke(null, entry.signal(), entry.previous());
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Die vorherige Behandlung lässt sich nicht wiederherstellen.
            }
        }
        // After clearing, a second close does nothing here and usesSignals returns false.
        installed.clear();
        if (shutdownHook != null) {
            try {
                // removeShutdownHook throws IllegalStateException once shutdown has begun.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ignored) {
                // Die JVM wird bereits beendet.
            }
            shutdownHook = null;
        }
        // Gibt das Warten des Stopp-Hakens aus aborting frei.
        if (ended != null) {
            // Counting down an already released latch has no effect, so repeated close calls are
            // harmless.
            ended.countDown();
        }
    }

    private record Installed(Object signal, Object previous) {}
}
