package de.cybelio.pruefstand.target.http;

import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.target.template.BodySource;
import de.cybelio.pruefstand.workspace.Version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

// sends requests, follows redirects by hand, and cancels in-flight
// exchanges when the run is aborted
public final class HttpTransport implements AutoCloseable {

    /**
     * Five redirects are followed; the sixth redirect response fails the exchange, so at most six
     * requests are sent.
     */
    static final int MAX_REDIRECTS = 5;

    // the headers the client fills in itself and that may not be set
    // by hand, content-length among them
    private static final Set<String> RESTRICTED = Set.of(
            "connection", "content-length", "expect", "host", "upgrade");

    /**
     * Other 3xx statuses, such as 300 or 304, are final responses.
     */
    private static final Set<Integer> REDIRECTS = Set.of(301, 302, 303, 307, 308);

    private final HttpClient client;
    private final Path tempDir;

    public HttpTransport(HttpClient client, Path tempDir) {
        this.client = client;
        this.tempDir = tempDir;
    }

    public static HttpTransport open(String proxy, Path caFile, int workers, Path tempDir) {
        return new HttpTransport(HttpClientFactory.create(proxy, caFile, workers), tempDir);
    }

    // one request of the redirect chain
    private record Hop(String method, URI uri, BodySource body, boolean bodyDropped) {

        Hop next(int status, URI target) {
            // 303 turns every method but HEAD into GET, 301 and 302 only POST;
            // everything else keeps method and body
            boolean toGet = (status == 303 && !method.equals("HEAD"))
                    || ((status == 301 || status == 302) && method.equals("POST"));
            // bodyDropped sticks once set. For example, a POST turned into GET by a 302 still
            // drops Content-Type after a following 307.
            return toGet ? new Hop("GET", target, null, bodyDropped || body != null)
                         : new Hop(method, target, body, bodyDropped);
        }
    }

    private record Response(HttpResponse<Path> response, Path file, long sent, long received) {
    }

    // follows redirects and returns the last response in the chain
    // all requests of one exchange share a single timeout
    public Exchange send(ExchangeRequest request, AbortSignal abort)
            throws IOException, HttpTimeoutException, AbortedException, InterruptedException {
        if (abort.isAborted()) {
            throw new AbortedException();
        }
        long start = System.nanoTime();
        // One deadline covers the whole chain, so each hop waits only for what remains of it.
        long deadline = start + request.timeout().toNanos();
        // The method is upper-cased so that the comparisons with "POST" and "HEAD" in Hop match
        // any spelling.
        Hop hop = new Hop(request.method().toUpperCase(Locale.ROOT), request.uri(), request.body(), false);
        boolean crossedOrigin = false;
        long sent = 0;
        long received = 0;
        int redirects = 0;

        while (true) {
            // Each hop writes its own temp file, and a redirect's file is deleted before the next
            // hop.
            Response response = exchange(request, hop, crossedOrigin, deadline, abort);
            sent += response.sent();
            received += response.received();
            Optional<URI> target;
            try {
                target = redirectTarget(response.response(), hop.uri());
            } catch (IOException e) {
                // An invalid Location ends the exchange, so the file that would have been returned
                // is deleted here.
                deleteQuietly(response.file());
                throw e;
            }
            if (target.isEmpty()) {
                // The duration runs from before the first hop and so includes every redirect.
                return toExchange(response, sent, received, System.nanoTime() - start);
            }
            deleteQuietly(response.file());
            if (redirects == MAX_REDIRECTS) {
                throw new IOException(Texts.get("http.weiterleitungen"));
            }
            hop = hop.next(response.response().statusCode(), target.get());
            // Origin is compared with the first request, not the previous hop. Once crossed, it
            // stays crossed even if a later hop returns.
            crossedOrigin |= !sameOrigin(request.uri(), target.get());
            redirects++;
        }
    }

    // exactly one request, into its own temp file
    // every path out of it that does not return the response deletes the file
    private Response exchange(ExchangeRequest request, Hop hop, boolean crossedOrigin, long deadline,
                              AbortSignal abort) throws IOException, AbortedException, InterruptedException {
        // every body stream opened for this request, closed when it is done
        List<CountingInputStream> streams = new CopyOnWriteArrayList<>();
        // The streams list is copy-on-write because the client may add body streams from its own
        // threads while this thread sums and closes them.
        HttpRequest httpRequest = build(request, hop, crossedOrigin, streams);
        // The file is created before sending because the body subscriber opens it with WRITE only.
        Path file = Files.createTempFile(tempDir, "antwort-", ".tmp");
        AtomicReference<HttpResponse.BodySubscriber<Path>> subscriber = new AtomicReference<>();
        AtomicReference<CompletableFuture<HttpResponse<Path>>> pending = new AtomicReference<>();
        AbortSignal.Registration registration = null;
        boolean done = false;
        try {
            // The subscriber is kept so that discard can delete the file again once late writes
            // end.
            CompletableFuture<HttpResponse<Path>> future = client.sendAsync(httpRequest, info -> {
                HttpResponse.BodySubscriber<Path> created =
                        HttpResponse.BodySubscribers.ofFile(file, StandardOpenOption.WRITE);
                subscriber.set(created);
                return created;
            });
            // The abort is registered only after the future exists, so an abort that already came
            // cancels it at once. The wait is max(0, deadline - now), so a deadline already past
            // is a zero wait.
            pending.set(future);
            // an abort cancels the request in flight
            registration = abort.onAbort(() -> future.cancel(true));
            // wait no longer than what is left of the exchange's timeout
            HttpResponse<Path> response = future.get(
                    Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            // The bytes sent are the sum over every body stream the client opened for this
            // request.
            Response result = new Response(response, file, sum(streams), Files.size(file));
            done = true;
            return result;
        } catch (TimeoutException e) {
            // The request is cancelled before reporting the timeout, which is given in whole
            // seconds.
            pending.get().cancel(true);
            throw new HttpTimeoutException(Texts.get("http.timeout", seconds(request.timeout())));
        } catch (CancellationException e) {
            // The only cancel that can reach get here is the one registered on abort.
            throw new AbortedException();
        } catch (ExecutionException e) {
            if (abort.isAborted()) {
                // the failure is a consequence of the cancel
                throw new AbortedException();
            }
            throw asIoException(e.getCause(), streams);
        } catch (InterruptedException e) {
            pending.get().cancel(true);
            throw e;
        } finally {
            // Closing the registration removes the cancel action, so the signal's set does not
            // grow with every request.
            if (registration != null) {
                registration.close();
            }
            // The body streams are closed on every path, success included.
            streams.forEach(HttpTransport::closeQuietly);
            // done is set only right before the return, so every exception path discards the file.
            if (!done) {
                discard(file, subscriber.get());
            }
        }
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
            // already gone is gone
        }
    }

    private static HttpRequest build(ExchangeRequest request, Hop hop, boolean crossedOrigin,
                                     List<CountingInputStream> streams)
            throws IOException {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(hop.uri())
                    .method(hop.method(), publisher(hop.body(), streams));
            boolean userAgent = false;
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                String lower = header.getKey().toLowerCase(Locale.ROOT);
                // The client rejects its restricted headers, and fromPublisher supplies the
                // content length. Content-Type is left out once the body is dropped, and sensitive
                // headers after an origin change when the request asks for that.
                boolean skip = RESTRICTED.contains(lower)
                        || header.getValue() == null
                        || (hop.bodyDropped() && lower.equals("content-type"))
                        || (crossedOrigin && request.sameOriginOnlyHeaders()
                                && isSensitive(request, lower));
                if (!skip) {
                    // The name was lower-cased, so a User-Agent in any case counts as set.
                    userAgent |= lower.equals("user-agent");
                    builder.header(header.getKey(), header.getValue());
                }
            }
            if (!userAgent) {
                // the default User-Agent unless the request set one
                builder.header("User-Agent", Version.userAgent());
            }
            return builder.build();
        } catch (IllegalArgumentException e) {
            // An invalid method, uri or header from the builder surfaces as an IOException.
            throw new IOException(Texts.get("http.anfrage.ungueltig", e.getMessage()), e);
        }
    }

    private static boolean isSensitive(ExchangeRequest request, String lowerName) {
        // Sensitive names are compared without regard to case.
        return request.sensitiveHeaders().stream()
                .anyMatch(s -> s.toLowerCase(Locale.ROOT).equals(lowerName));
    }

    // opens a fresh counting stream each time the client asks for the body
    // fromPublisher carries the announced length into the content-length header
    private static HttpRequest.BodyPublisher publisher(BodySource body, List<CountingInputStream> streams) {
        // A null or zero-length body opens no stream, so the bytes sent stay 0. fromPublisher
        // needs a positive length.
        if (body == null || body.length() == 0) {
            return HttpRequest.BodyPublishers.noBody();
        }
        return HttpRequest.BodyPublishers.fromPublisher(
                HttpRequest.BodyPublishers.ofInputStream(() -> {
                    try {
                        // Each call opens the source again, so every stream the client asks for
                        // reads from the start.
                        CountingInputStream stream =
                                new CountingInputStream(body.open(), body.length());
                        streams.add(stream);
                        return stream;
                    } catch (IOException e) {
                        // a stream that fails on first read fails the exchange
                        // with the cause attached
                        return failing(e);
                    }
                }),
                body.length());
    }

    private static InputStream failing(IOException error) {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                throw error;
            }
        };
    }

    private static long sum(List<CountingInputStream> streams) {
        return streams.stream().mapToLong(CountingInputStream::count).sum();
    }

    // empty unless this response is a redirect with a location
    // a location that is no http(s) uri with a host is an error
    private static Optional<URI> redirectTarget(HttpResponse<Path> response, URI current)
            throws IOException {
        if (!REDIRECTS.contains(response.statusCode())) {
            return Optional.empty();
        }
        Optional<String> location = response.headers().firstValue("Location");
        if (location.isEmpty() || location.get().isBlank()) {
            // with no destination named, the redirect is the final response
            return Optional.empty();
        }
        try {
            // The Location is resolved against the current hop, so relative targets work.
            URI target = current.resolve(new URI(location.get().trim()));
            String scheme = target.getScheme() == null
                    ? "" : target.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https") || target.getHost() == null) {
                throw new IOException(Texts.get("http.weiterleitung.ungueltig", location.get()));
            }
            return Optional.of(target);
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException(Texts.get("http.weiterleitung.ungueltig", location.get()));
        }
    }

    // scheme, host and port — an absent port counts as its scheme's default
    // scheme and host are matched case-insensitively
    static boolean sameOrigin(URI a, URI b) {
        return a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && port(a) == port(b);
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        // Any scheme other than https counts as port 80.
        return uri.getScheme().equalsIgnoreCase("https") ? 443 : 80;
    }

    private static Exchange toExchange(Response response, long sent, long received, long durationNanos) {
        HttpResponse<Path> http = response.response();
        // A case-insensitive map lets callers find a header by any spelling.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        http.headers().map().forEach((name, values) -> headers.put(name, List.copyOf(values)));
        Map<String, List<String>> readOnly = Collections.unmodifiableMap(headers);
        // A response without Content-Type gets an empty content type.
        String contentType = http.headers().firstValue("Content-Type").orElse("");
        ResponseFile body = new ResponseFile(response.file(), contentType, readOnly, http.statusCode());
        // http.uri() is the uri of the last hop, not of the first request.
        return new Exchange(http.uri(), http.statusCode(), readOnly,
                body, sent, received, durationNanos);
    }

    // a body that did not match its announced length takes precedence over
    // whatever the client reported
    private static IOException asIoException(Throwable cause, List<CountingInputStream> streams) {
        // The first stream with a length mismatch wins.
        for (CountingInputStream stream : streams) {
            if (stream.mismatch() != null) {
                return stream.mismatch();
            }
        }
        if (cause instanceof IOException) {
            return (IOException) cause;
        }
        // Non-IO causes are wrapped with their message; a null cause gives a null message.
        return new IOException(cause == null ? null : cause.getMessage(), cause);
    }

    // whole seconds, rounded up so that a sub-second timeout does not read 0
    private static String seconds(Duration timeout) {
        // For example, 1500 ms reads 2, 200 ms reads 1, and 0 ms reads 0.
        return String.valueOf((timeout.toMillis() + 999) / 1000);
    }

    private static void discard(Path file, HttpResponse.BodySubscriber<Path> subscriber) {
        deleteQuietly(file);
        if (subscriber != null) {
            // the subscriber may still write the file — delete again once it is done
            subscriber.getBody().whenComplete((path, error) -> deleteQuietly(file));
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // a temp file that stays behind is not worth a failure
        }
    }

    @Override
    public void close() {
        // shutdownNow ends exchanges still in flight instead of waiting for them.
        client.shutdownNow();
    }
}
