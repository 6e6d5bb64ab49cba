/*
 * Holds one step of an endpoint target as read from YAML with German keys, and supplies defaults
 * so callers need not test for null. Each OrDefault or OrEmpty helper resolves one component.
 * timeoutOrDefault reaches into the owning TargetSpec when the step sets no timeout. With
 * NON_NULL, components left null are dropped when the record is written back, so the defaults are
 * not stored.
 */
package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ein Endpoint-{@link TargetSpec Prüfziel} deklariert seine HTTP-Interaktionen
 * als ein oder mehrere Schritte.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record StepSpec(
        @JsonProperty("name") String name,
        @JsonProperty("methode") String method,
        @JsonProperty("url") String url,
        @JsonProperty("content_type") String contentType,
        @JsonProperty("header") Map<String, String> headers,
        @JsonProperty("anfrage") String body,
        @JsonProperty("multipart") List<PartSpec> multipart,
        @JsonProperty("erwartet") List<String> expected,
        @JsonProperty("werte") List<ValueSpec> values,
        @JsonProperty("ergebnis") ExtractSpec result,
        @JsonProperty("beilagen") List<ExtractSpec> attachments,
        @JsonProperty("fehler") ErrorPathsSpec error,
        @JsonProperty("wiederholen") PollSpec poll,
        @JsonProperty("immer") Boolean always,
        @JsonProperty("auth") Boolean auth,
        @JsonProperty("timeout") Integer timeout) {

    public static final String DEFAULT_CONTENT_TYPE = "text/xml; charset=utf-8";

    /** HTTP-Verb in GROSSSCHRIFT – Standard {@code POST}. */
    public String methodOrDefault() {
        // Null or blank gives POST; otherwise the verb is uppercased with Locale.ROOT, so "get"
        // becomes "GET" whatever the default locale is.
        return (method != null && !method.isBlank()) ? method.toUpperCase(Locale.ROOT) : "POST";
    }

    public String contentTypeOrDefault() {
        // Only null falls back to the text/xml default; an empty or blank string is returned
        // unchanged, unlike in methodOrDefault.
        return contentType != null ? contentType : DEFAULT_CONTENT_TYPE;
    }

    /** Timeout je Anfrage: Vorgabe des Schritts, sonst die des Ziels. */
    public int timeoutOrDefault(TargetSpec target) {
        // The target must not be null when the step has no timeout. With both unset the result is
        // TargetSpec's 1800 seconds.
        return timeout != null ? timeout : target.timeoutOrDefault();
    }

    public boolean alwaysOrDefault() {
        // Null means false; the null test comes first so the Boolean is never unboxed while null.
        return always != null && always;
    }

    /** Authentifizierung mitsenden; Standard: ja. */
    public boolean authOrDefault() {
        // Null means true, so only an explicit false stops authentication from being sent.
        return auth == null || auth;
    }

    /** Erwartete Statuscodes; Standard {@code 200-299}. */
    public List<String> expectedOrDefault() {
        // An empty list counts as missing, and the default is a single range entry "200-299".
        return (expected == null || expected.isEmpty()) ? List.of("200-299") : expected;
    }

    public Map<String, String> headersOrEmpty() {
        // A non-null map is returned as the record holds it, not copied; the empty fallback is
        // immutable.
        return headers != null ? headers : Map.of();
    }

    public List<PartSpec> multipartOrEmpty() {
        return multipart != null ? multipart : List.of();
    }

    public List<ValueSpec> valuesOrEmpty() {
        return values != null ? values : List.of();
    }

    public List<ExtractSpec> attachmentsOrEmpty() {
        return attachments != null ? attachments : List.of();
    }

    /**
     * These explicit accessors repeat the component keys, so reading and writing use the same
     * German names.
     */
    @JsonProperty("name")
    public String name() { return name; }

    @JsonProperty("methode")
    public String method() { return method; }

    @JsonProperty("url")
    public String url() { return url; }

    @JsonProperty("content_type")
    public String contentType() { return contentType; }

    @JsonProperty("header")
    public Map<String, String> headers() { return headers; }

    @JsonProperty("anfrage")
    public String body() { return body; }

    @JsonProperty("multipart")
    public List<PartSpec> multipart() { return multipart; }

    @JsonProperty("erwartet")
    public List<String> expected() { return expected; }

    @JsonProperty("werte")
    public List<ValueSpec> values() { return values; }

    @JsonProperty("ergebnis")
    public ExtractSpec result() { return result; }

    @JsonProperty("beilagen")
    public List<ExtractSpec> attachments() { return attachments; }

    @JsonProperty("fehler")
    public ErrorPathsSpec error() { return error; }

    @JsonProperty("wiederholen")
    public PollSpec poll() { return poll; }

    @JsonProperty("immer")
    public Boolean always() { return always; }

    @JsonProperty("auth")
    public Boolean auth() { return auth; }

    @JsonProperty("timeout")
    public Integer timeout() { return timeout; }
}
