package de.cybelio.pruefstand.target.auth;

import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.http.AbortedException;
import de.cybelio.pruefstand.target.http.Exchange;
import de.cybelio.pruefstand.target.http.ExchangeRequest;
import de.cybelio.pruefstand.target.http.HttpTransport;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.target.template.BodySource;
import de.cybelio.pruefstand.workspace.format.AuthSpec;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * Beschafft Bearer-Tokens per OAuth2 client_credentials und teilt sie
 * zwischen allen Aufrufern.
 *
 * <p>Laeuft das Token ab, beschafft genau ein Aufrufer ein neues; die
 * uebrigen warten auf das Lock und lesen es danach mit.
 */
public final class OAuth2TokenProvider {

    /** Timeout eines Tokenabrufs. */
    static final Duration FETCH_TIMEOUT = Duration.ofSeconds(60);

    /** Hoechster Vorlauf, mit dem ein Token vor seinem Ablauf erneuert wird. */
    private static final Duration MAX_RENEW_MARGIN = Duration.ofSeconds(30);

    /** Groessenkappe der Tokenantwort. */
    private static final long MAX_RESPONSE_BYTES = 1024 * 1024;

    /** Obergrenze fuer die Lebensdauer aus {@code expires_in}. */
    static final Duration MAX_LIFETIME = Duration.ofDays(3650);

    /**
     * expiresAt and lifetime are either both null or both set, as built in parse().
     */
    private record Current(String value, Instant expiresAt, Duration lifetime) {

        /** Ob das Token noch fuer einen Request genuegt. */
        boolean usable(Instant now) {
            if (expiresAt == null) {
                return true; // ohne Ablaufzeit gilt es, bis es invalidiert wird
            }
            // The renewal margin is a tenth of the lifetime, at most 30 s. Example: 60 s gives 6
            // s; 3600 s gives 360 s, capped to 30 s.
            Duration margin = lifetime.dividedBy(10);
            if (margin.compareTo(MAX_RENEW_MARGIN) > 0) {
                margin = MAX_RENEW_MARGIN;
            }
            // The token is unusable once less than the margin remains, so it is not sent just
            // before it expires.
            return Duration.between(now, expiresAt).compareTo(margin) >= 0;
        }
    }

    /**
     * generation is the completedFetches value at the failure. It is compared with the value a
     * waiter read before locking.
     */
    private record Failure(long generation, TokenFetchException error) {
    }

    private final AuthSpec spec;
    private final SecretResolver secrets;
    private final HttpTransport transport;
    private final Clock clock;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Read without the lock on the fast path. Set only under the lock, but invalidate() clears it
     * via compareAndSet without the lock.
     */
    private final AtomicReference<Current> current = new AtomicReference<>();

    /** Zaehlt abgeschlossene Beschaffungsversuche, erfolgreiche wie fehlgeschlagene. */
    private final AtomicLong completedFetches = new AtomicLong();

    /** Letzter fehlgeschlagener Beschaffungsversuch; {@code null} nach einem Erfolg. */
    private volatile Failure lastFailure;

    /**
     * Statistics only; aborted fetches are left out, see fetch().
     */
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong totalNanos = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();

    /** Zeit, die der jeweilige Thread in {@link #token} verbracht hat, Warten auf das Lock inklusive. */
    private final ThreadLocal<long[]> threadNanos = ThreadLocal.withInitial(() -> new long[1]);

    public OAuth2TokenProvider(AuthSpec spec, SecretResolver secrets,
            HttpTransport transport, Clock clock) {
        this.spec = spec;
        this.secrets = secrets;
        this.transport = transport;
        this.clock = clock;
    }

    /**
     * Liefert ein nutzbares Token; beschafft zuerst ein neues, wenn das alte
     * abgelaufen ist.
     *
     * @param abort meldet einen Abbruch, auch waehrend auf das Lock gewartet wird
     * @throws TokenFetchException  wenn das Beschaffen fehlschlug
     * @throws AbortedException     wenn abgebrochen wurde
     */
    public String token(AbortSignal abort) throws TokenFetchException, AbortedException {
        // Schneller Pfad ohne Lock.
        Current now = current.get();
        if (now != null && now.usable(clock.instant())) {
            return now.value();
        }
        // Stand vor dem Warten: Fehlschlaege danach gelten auch fuer diesen Aufruf.
        long seen = completedFetches.get();
        // Measured from before the lock wait, so waiting time counts towards the thread's total.
        long start = System.nanoTime();
        try {
            return fetchLocked(abort, seen);
        } finally {
            // Added on every exit, including failures and aborts.
            threadNanos.get()[0] += System.nanoTime() - start;
        }
    }

    /**
     * Die Zeit, die der aufrufende Thread seit dem letzten
     * {@link #resetThreadNanos()} in {@link #token} verbracht hat.
     */
    public long fetchNanosOfCurrentThread() {
        return threadNanos.get()[0];
    }

    public void resetThreadNanos() {
        // Resets only the calling thread's total.
        threadNanos.get()[0] = 0;
    }

    private String fetchLocked(AbortSignal abort, long seen)
            throws TokenFetchException, AbortedException {
        // acquire() either returns holding the lock or throws holding none. So the finally below
        // only runs with the lock held.
        acquire(abort);
        try {
            // Ein anderer Aufrufer kann waehrend des Wartens bereits beschafft haben.
            Current existing = current.get();
            if (existing != null && existing.usable(clock.instant())) {
                return existing.value();
            }
            // Ist ein Versuch fehlgeschlagen, waehrend dieser Aufruf wartete,
            // gilt dessen Fehler auch hier.
            Failure failure = lastFailure;
            // A failure from before this caller read the counter is not reused; this caller then
            // tries again itself.
            if (failure != null && failure.generation() > seen) {
                throw failure.error();
            }
            // Only the thread holding the lock reaches this request.
            return fetch(abort).value();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wartet in Schritten von 50 ms auf das Lock, damit ein Abbruch
     * bemerkt wird.
     */
    private void acquire(AbortSignal abort) throws AbortedException, TokenFetchException {
        while (true) {
            try {
                // A timed tryLock instead of lock() lets the abort signal be polled every 50 ms.
                if (lock.tryLock(50, TimeUnit.MILLISECONDS)) {
                    break;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before wrapping, so callers further up still see
                // it.
                throw new TokenFetchException(Texts.get("auth.token.warten"), e);
            }
            if (abort.isAborted()) {
                throw new AbortedException();
            }
        }
        // Auch nach erfolgreichem Sperren auf Abbruch pruefen.
        if (abort.isAborted()) {
            // Released here because the finally in fetchLocked is not yet active.
            lock.unlock();
            throw new AbortedException();
        }
    }

    /**
     * Verwirft ein Token, das der Server des Ziels abgewiesen hat, damit das
     * naechste beschafft wird - vorausgesetzt, das aktuelle ist noch das abgewiesene.
     */
    public void invalidate(String token) {
        Current seen = current.get();
        if (seen != null && seen.value().equals(token)) {
            // compareAndSet, so a token another thread fetched meanwhile is not discarded.
            current.compareAndSet(seen, null);
        }
    }

    /** Anzahl, Gesamtdauer und Fehlschlaege aller Beschaffungen. */
    public TokenStats stats() {
        return new TokenStats(count.get(), totalNanos.get(), failures.get());
    }

    private Current fetch(AbortSignal abort)
            throws TokenFetchException, AbortedException {
        // Expiry is counted from before the request, so transfer time shortens the lifetime rather
        // than extending it.
        Instant requested = clock.instant();
        long start = System.nanoTime();
        try {
            Current fetched = request(abort, requested);
            // Das Token als Secret melden, damit es geschwaerzt wird.
            secrets.registerSecret(fetched.value());
            // Published only after registration, so no caller receives a token that is not yet
            // redacted.
            current.set(fetched);
            // Clearing the failure makes later waiters fetch again instead of rethrowing it.
            lastFailure = null;
            completedFetches.incrementAndGet();
            return fetched;
        } catch (AbortedException e) {
            // Aborts are not recorded as failures, so one caller's abort never fails the waiting
            // callers.
            throw e;
        } catch (TokenFetchException e) {
            throw failed(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw failed(new TokenFetchException(Texts.get("auth.token.warten"), e));
        } catch (IOException e) {
            throw failed(new TokenFetchException(ErrorChain.of(e), e));
        } finally {
            // Abgebrochene Versuche gehen nicht in die Statistik ein.
            if (!abort.isAborted()) {
                // count includes failed fetches; failures are counted separately in failed().
                count.incrementAndGet();
                totalNanos.addAndGet(System.nanoTime() - start);
            }
        }
    }

    /** Zaehlt den Fehlschlag und merkt ihn fuer wartende Aufrufer vor. */
    private TokenFetchException failed(TokenFetchException error) {
        failures.incrementAndGet();
        // Advancing the counter here hands this error to every waiter whose seen value is lower.
        lastFailure = new Failure(completedFetches.incrementAndGet(), error);
        return error;
    }

    private Current request(AbortSignal abort, Instant requested)
            throws IOException, InterruptedException, AbortedException, TokenFetchException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "application/json");

        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        // A blank scope is omitted from the form.
        if (spec.scope() != null && !spec.scope().isBlank()) {
            form.put("scope", spec.scope());
        }
        if (spec.parameters() != null) {
            // Put after grant_type and scope, so a parameter with the same name replaces them.
            spec.parameters().forEach(
                    (name, value) -> form.put(name, EnvText.resolve(value, secrets)));
        }

        String clientId = EnvText.resolve(spec.clientId(), secrets);
        String clientSecret = EnvText.resolve(spec.clientSecret(), secrets);
        // Client-Authentifizierung im Formular oder per Basic-Header.
        if (spec.clientAuthOrDefault().equals("body")) {
            form.put("client_id", clientId);
            form.put("client_secret", clientSecret);
        } else {
            // Both parts are URL-encoded before joining, so a colon in the id cannot move the
            // split point.
            String pair = encode(clientId) + ":" + encode(clientSecret);
            String basic = "Basic " + Base64.getEncoder()
                    .encodeToString(pair.getBytes(StandardCharsets.UTF_8));
            // Header und kodierte Zugangsdaten als Secrets melden.
            secrets.registerSecret(basic);
            secrets.registerBasicCredentials(encode(clientId), encode(clientSecret));
            headers.put("Authorization", basic);
        }

        byte[] body = formBody(form).getBytes(StandardCharsets.UTF_8);
        ExchangeRequest request = new ExchangeRequest("POST", URI.create(spec.tokenUrl()), headers,
                BodySource.ofBytes(body), FETCH_TIMEOUT, true,
                Set.of("Authorization"));
        Exchange exchange = transport.send(request, abort);
        try {
            return parse(exchange, requested);
        } finally {
            // The body file is deleted whether parsing succeeds or throws.
            Files.deleteIfExists(exchange.body().file());
        }
    }

    private Current parse(Exchange exchange, Instant requested)
            throws IOException, TokenFetchException {
        long size = exchange.body().size();
        // Size is checked before reading, so an oversized reply is never parsed.
        if (size > MAX_RESPONSE_BYTES) {
            throw new TokenFetchException(
                    Texts.get("auth.token.zugross", MAX_RESPONSE_BYTES));
        }
        // Read before the status check, so error replies can supply error_description.
        JsonNode json = readJson(exchange);

        if (exchange.status() < 200 || exchange.status() > 299) {
            throw new TokenFetchException(httpMessage(exchange.status(), json));
        }
        if (json == null || !json.isObject()) {
            throw new TokenFetchException(Texts.get("auth.token.ungueltig"));
        }
        // A missing access_token yields an empty string and is rejected as blank.
        String token = json.path("access_token").asString("");
        if (token.isBlank()) {
            throw new TokenFetchException(Texts.get("auth.token.fehlt"));
        }
        Duration lifetime = lifetime(json.path("expires_in"));
        // Without a usable expires_in, the token stays until invalidated.
        return new Current(token, lifetime == null ? null : requested.plus(lifetime), lifetime);
    }

    /** Liest den Antwortkoerper als JSON; {@code null}, wenn er kein JSON ist. */
    private static JsonNode readJson(Exchange exchange) throws IOException {
        try (InputStream in = Files.newInputStream(exchange.body().file())) {
            return Mappers.json().readTree(in);
        } catch (JacksonException e) {
            return null;
        }
    }

    /** Bildet eine Fehlerantwort als lesbare, geschwaerzte Meldung ab. */
    private String httpMessage(int status, JsonNode json) {
        String detail = "";
        if (json != null && json.isObject()) {
            String description = json.path("error_description").asString("");
            // error_description is preferred; error is used only when the description is blank.
            detail = description.isBlank() ? json.path("error").asString("") : description;
        }
        String text = detail.isBlank()
                ? Texts.get("auth.token.http", status)
                : Texts.get("auth.token.http.detail", status, detail);
        // Redacted because the server may echo registered secrets back.
        return secrets.redactor().redact(text);
    }

    /**
     * Liest {@code expires_in} als Sekundenzahl, als Zahl oder als Text.
     * Liefert {@code null} bei fehlendem, ungueltigem oder nicht positivem
     * Wert; Werte ab {@link #MAX_LIFETIME} werden darauf gekappt.
     */
    private static Duration lifetime(JsonNode node) {
        if (node.isMissingNode() || node.isNull()) {
            return null;
        }
        double seconds;
        try {
            // Example: 3600 as a number and " 3600 " as text both give one hour.
            seconds = node.isNumber() ? node.asDouble() : Double.parseDouble(node.asString("").trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // NaN passes the first test but is caught by isFinite.
        if (seconds <= 0 || !Double.isFinite(seconds)) {
            return null;
        }
        // Example: 1.5 gives 1500 ms. Fractions of a millisecond are dropped.
        return seconds >= MAX_LIFETIME.toSeconds() ? MAX_LIFETIME
                : Duration.ofMillis((long) (seconds * 1000));
    }

    private static String formBody(Map<String, String> form) {
        StringBuilder out = new StringBuilder();
        form.forEach((name, value) -> {
            // Pairs are joined by '&' in insertion order.
            if (!out.isEmpty()) {
                out.append('&');
            }
            out.append(encode(name)).append('=').append(encode(value));
        });
        return out.toString();
    }

    private static String encode(String value) {
        // Form encoding, where a space becomes '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
