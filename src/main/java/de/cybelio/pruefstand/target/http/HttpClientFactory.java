package de.cybelio.pruefstand.target.http;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Executor;

// builds the http client: version, connect timeout, redirect policy, proxy
// and trust store
public final class HttpClientFactory {

    /**
     * This only limits connecting. The exchange as a whole is bounded by the request's own
     * timeout.
     */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(60);

    // one virtual thread per task, so that many may block on a socket at once
    private static final Executor VIRTUAL_THREADS = task ->
            Thread.ofVirtual().name("pruefstand-http").start(task);

    private HttpClientFactory() {
    }

    // workers is only checked to be at least 1
    public static HttpClient create(String proxy, Path caFile, int workers) {
        if (workers < 1) {
            throw new IllegalArgumentException("workers < 1: " + workers);
        }
        // The client must not follow redirects, because HttpTransport follows them itself and
        // adjusts method, body and headers per hop.
        HttpClient.Builder builder = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .proxy(proxySelector(proxy))
                .executor(VIRTUAL_THREADS);
        if (caFile != null) {
            // Without a CA file, the client's default trust applies.
            builder.sslContext(TrustStores.withAdditionalAnchors(caFile));
        }
        return builder.build();
    }

    // "direkt" (also null or empty), "system", or an http://host[:port] proxy
    static ProxySelector proxySelector(String proxy) {
        // Keywords are matched after trimming and ignoring case, so " System " selects the system
        // proxy.
        String value = proxy == null ? "direkt" : proxy.trim();
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.isEmpty() || lower.equals("direkt")) {
            return HttpClient.Builder.NO_PROXY;
        }
        if (lower.equals("system")) {
            // no system-wide selector means no proxy
            ProxySelector system = ProxySelector.getDefault();
            return system == null ? HttpClient.Builder.NO_PROXY : system;
        }
        try {
            // The untrimmed-case value is parsed, so the host keeps its case.
            URI uri = new URI(value);
            if ("http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && blankPath(uri)) {
                int port = uri.getPort() < 0 ? 80 : uri.getPort();
                return ProxySelector.of(new InetSocketAddress(uri.getHost(), port));
            }
        } catch (URISyntaxException ignored) {
            // handled below
        }
        // Anything else, an https proxy or an unparsable value included, is rejected.
        throw new IllegalArgumentException(Texts.get("proxy.ungueltig", value));
    }

    private static boolean blankPath(URI uri) {
        return (uri.getRawPath() == null || uri.getRawPath().isEmpty() || uri.getRawPath().equals("/"))
                && uri.getRawQuery() == null
                && uri.getRawUserInfo() == null;
    }
}
