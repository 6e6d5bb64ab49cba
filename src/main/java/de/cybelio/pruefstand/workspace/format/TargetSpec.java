/*
 * Describes a test target as bound from a *.ziel.yaml file and hands callers non-null defaults
 * through its OrDefault and OrEmpty helpers. JsonPropertyOrder fixes the key order on writing,
 * which differs from the component order; for example, vorlage is written right after name.
 * TargetFiles.parse falls back to withName when the file sets no name. StepSpec.timeoutOrDefault
 * defers to timeoutOrDefault here when a step has no timeout of its own.
 */
package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Map;

/**
 * Format eines Prüfziels ({@code *.ziel.yaml}). Die Feldnamen bleiben auf Deutsch
 * und werden per Annotation gebunden. Fehlt ein optionales Feld, greift sein
 * Standardwert aus den Hilfsmethoden.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "format", "name", "vorlage", "beschreibung", "basis", "variablen", "variablen_je_typ",
        "auth", "timeout", "wiederholung", "ca_datei", "proxy",
        "versionsquelle", "schritte" })
public record TargetSpec(
        @JsonProperty("format") Integer format,
        @JsonProperty("name") String name,
        @JsonProperty("beschreibung") String description,
        @JsonProperty("basis") String base,
        @JsonProperty("variablen") Map<String, String> variables,
        @JsonProperty("auth") AuthSpec auth,
        @JsonProperty("timeout") Integer timeout,
        @JsonProperty("wiederholung") RetrySpec retry,
        @JsonProperty("ca_datei") String caFile,
        @JsonProperty("proxy") String proxy,
        @JsonProperty("schritte") List<StepSpec> steps,
        @JsonProperty("vorlage") String template,
        @JsonProperty("versionsquelle") VersionSourceSpec versionSource,
        @JsonProperty("variablen_je_typ") Map<String, Map<String, String>> variablesByType) {

    /** Timeout in Sekunden, wenn nichts angegeben ist. */
    public static final int DEFAULT_TIMEOUT_S = 1800;

    /** Timeout in Sekunden. Standard 1800 (30 Minuten). */
    public int timeoutOrDefault() {
        // 1800 seconds is thirty minutes, and this value also becomes the timeout of each step of
        // this target that sets none.
        return timeout != null ? timeout : DEFAULT_TIMEOUT_S;
    }

    /** Wiederholungsregel; ohne Angabe eine Regel ohne gesetzte Felder. */
    public RetrySpec retryOrDefault() {
        // Never null: without a wiederholung block, each call builds a fresh RetrySpec whose four
        // components are all null.
        return retry != null ? retry : new RetrySpec(null, null, null, null);
    }

    /** Proxy-Auswahl; Standard {@code direkt}. */
    public String proxyOrDefault() {
        // Null, empty or whitespace-only text such as "  " resolves to direkt; any other text is
        // returned untrimmed.
        return (proxy == null || proxy.isBlank()) ? "direkt" : proxy;
    }

    /** Authentifizierung, mit {@code keine} ersetzt, wenn nichts angegeben ist. */
    public AuthSpec authOrDefault() {
        // A missing auth block yields a new AuthSpec with "keine" as its first component and the
        // eleven others null.
        return auth != null ? auth
                : new AuthSpec("keine", null, null, null, null, null, null, null, null, null, null, null);
    }

    public Map<String, String> variablesOrEmpty() {
        // Returned as the record holds it, not copied; the Map.of fallback is immutable, so
        // callers must not add to it.
        return variables != null ? variables : Map.of();
    }

    /** Variablen je Typ; leer, wenn das Ziel keinen Typ-Block führt. */
    public Map<String, Map<String, String>> variablesByTypeOrEmpty() {
        return variablesByType != null ? variablesByType : Map.of();
    }

    public List<StepSpec> stepsOrEmpty() {
        return steps != null ? steps : List.of();
    }

    /** Kopie mit anderem Namen (etwa der aus dem Dateinamen abgeleitete Name). */
    public TargetSpec withName(String newName) {
        // Passes all fourteen components by position with only the name swapped. A new component
        // must be added here in the same order, or the copy loses or shifts it.
        return new TargetSpec(format, newName, description, base, variables, auth,
                timeout, retry, caFile, proxy, steps, template, versionSource, variablesByType);
    }

    // The explicit accessors keep the annotated German keys on the getter side as well.
    @JsonProperty("format")
    public Integer format() {
        return format;
    }

    @JsonProperty("name")
    public String name() {
        return name;
    }

    @JsonProperty("beschreibung")
    public String description() {
        return description;
    }

    @JsonProperty("basis")
    public String base() {
        return base;
    }

    @JsonProperty("variablen")
    public Map<String, String> variables() {
        return variables;
    }

    @JsonProperty("auth")
    public AuthSpec auth() {
        return auth;
    }

    @JsonProperty("timeout")
    public Integer timeout() {
        return timeout;
    }

    @JsonProperty("wiederholung")
    public RetrySpec retry() {
        return retry;
    }

    @JsonProperty("ca_datei")
    public String caFile() {
        return caFile;
    }

    @JsonProperty("proxy")
    public String proxy() {
        return proxy;
    }

    @JsonProperty("schritte")
    public List<StepSpec> steps() {
        return steps;
    }

    /** Name der Vorlage. */
    @JsonProperty("vorlage")
    public String template() {
        return template;
    }

    @JsonProperty("versionsquelle")
    public VersionSourceSpec versionSource() {
        return versionSource;
    }

    @JsonProperty("variablen_je_typ")
    public Map<String, Map<String, String>> variablesByType() {
        return variablesByType;
    }
}
