package de.cybelio.pruefstand.app.security;

import de.cybelio.pruefstand.app.config.AppProperties;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringJoiner;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * The access token. When one is configured, every request needs a valid cookie; a GET
 * carrying the token as parameter receives the cookie and a redirect to the same
 * address without the token. All other requests are answered with `401`.
 */
@Component
@Order(30)
class TokenFilter extends OncePerRequestFilter {

    static final String COOKIE = "pruefstand_token";
    private static final String PARAMETER = "token";

    private final AccessToken token;

    TokenFilter(AppProperties properties) {
        // Without a configured token, every request passes this filter.
        this.token = properties.token() == null ? null : new AccessToken(properties.token());
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        if (token == null || hasValidCookie(request)) {
            chain.doFilter(request, response);
            return;
        }
        // Only a GET is turned into a cookie; the token as a parameter of any other method does
        // not authenticate.
        if (token.matches(request.getParameter(PARAMETER)) && "GET".equals(request.getMethod())) {
            // Set the cookie and redirect to the token-free address, so the token
            // does not stay in the address bar.
            response.addHeader("Set-Cookie",
                    COOKIE + "=" + token.value() + "; Path=/; HttpOnly; SameSite=Strict");
            // no-store keeps this response, which sets the cookie, out of caches.
            response.setHeader("Cache-Control", "no-store");
            // 303 makes the browser follow with a GET to the token-free address.
            response.setStatus(HttpServletResponse.SC_SEE_OTHER);
            response.setHeader("Location", withoutToken(request));
            return;
        }
        // A token in any other method is treated like a missing cookie.
        Rejections.reject(request, response, HttpServletResponse.SC_UNAUTHORIZED,
                Rejections.TEXTS.get("token.fehlt"));
    }

    private boolean hasValidCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        // Several cookies with this name may arrive; one that matches is enough.
        return cookies != null && Arrays.stream(cookies)
                .filter(cookie -> COOKIE.equals(cookie.getName()))
                .anyMatch(cookie -> token.matches(cookie.getValue()));
    }

    /** Request path (normalized against protocol-relative `//evil.example` locations)
     *  followed by all parameters except the token. */
    private static String withoutToken(HttpServletRequest request) {
        StringJoiner query = new StringJoiner("&");
        // Every value of a repeated parameter is kept, and every `token` value is dropped. Names
        // and values are re-encoded as UTF-8 form encoding, so a space becomes `+`.
        request.getParameterMap().forEach((name, values) -> {
            if (!PARAMETER.equals(name)) {
                for (String value : values) query.add(encode(name) + "=" + encode(value));
            }
        });
        // A path like `//evil.example/x` would be a protocol-relative Location pointing to another
        // host. Collapsing the leading slashes keeps the redirect on this host: `/evil.example/x`.
        String path = request.getRequestURI().replaceFirst("^/{2,}", "/");
        return query.length() == 0 ? path : path + "?" + query;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
