package de.cybelio.pruefstand.app.security;

import de.cybelio.pruefstand.app.config.AppProperties;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * DNS-rebinding protection. Accepts only the own Host names and leaves only
 * own Origins to the non-read methods — so a fetch arriving under a foreign name
 * (rebinding) or from a foreign page (sent Origin header) is rejected before any
 * handler.
 */
@Component
@Order(20)
class HostOriginFilter extends OncePerRequestFilter {

    private static final Set<String> LOCAL_NAMES = Set.of("127.0.0.1", "localhost", "[::1]");
    private static final Set<String> SAFE = Set.of("GET", "HEAD", "OPTIONS");

    private final String listenHost;

    HostOriginFilter(AppProperties properties) { this.listenHost = properties.listenHost(); }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // The set is built per request because the port and the local address come from the
        // connection the request arrived on.
        Set<String> allowed = allowedHosts(request);

        String host = request.getHeader("Host");
        // The Host header must match `name:port` exactly, e.g. `localhost:8080` for a listener on
        // port 8080.
        if (host == null || !allowed.contains(host.toLowerCase(Locale.ROOT))) {
            Rejections.reject(request, response, HttpServletResponse.SC_FORBIDDEN,
                    Rejections.TEXTS.get("host.abgelehnt"));
            return;
        }
        String origin = request.getHeader("Origin");
        // Read methods skip the Origin check, and other methods are checked only when an Origin
        // header is present.
        if (!SAFE.contains(request.getMethod().toUpperCase(Locale.ROOT))
                && origin != null && !allowed.contains(stripScheme(origin))) {
            Rejections.reject(request, response, HttpServletResponse.SC_FORBIDDEN,
                    Rejections.TEXTS.get("origin.abgelehnt"));
            return;
        }
        chain.doFilter(request, response);
    }

    /** Own names as `host:port` (lowercase): the loopback names, and with a listen host
     *  also that host and the local address the request arrived on. */
    private Set<String> allowedHosts(HttpServletRequest request) {
        int port = request.getLocalPort();
        Set<String> names = new HashSet<>(LOCAL_NAMES);
        // Without a listen host only the loopback names are accepted. With one, the configured
        // name and the actual local address are added as well.
        if (listenHost != null) {
            names.add(bracket(listenHost.toLowerCase(Locale.ROOT)));
            names.add(bracket(request.getLocalAddr().toLowerCase(Locale.ROOT)));
        }
        Set<String> hosts = new HashSet<>();
        names.forEach(name -> hosts.add(name + ":" + port));
        return hosts;
    }

    private static String bracket(String address) {
        // IPv6 literals contain ':' and appear bracketed in a Host header, e.g. `::1` → `[::1]`.
        // Already bracketed ones stay as they are.
        return address.contains(":") && !address.startsWith("[") ? "[" + address + "]" : address;
    }

    /** `http://host:port` → `host:port`; another scheme never matches. */
    private static String stripScheme(String origin) {
        return origin.startsWith("http://")
                ? origin.substring("http://".length()).toLowerCase(Locale.ROOT) : "!" + origin;
    }
}
