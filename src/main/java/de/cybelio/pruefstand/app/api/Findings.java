package de.cybelio.pruefstand.app.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.workspace.text.Redactor;

import java.util.List;

/**
 * Prüfbefunde als API-Antwort.
 */
public final class Findings
{
    private Findings()
    {
    }

    /** Ein Befund: das betroffene Feld und die Meldung dazu. */
    public record Entry(@JsonProperty("feld") String field, @JsonProperty("meldung") String message)
    {
    }

    /**
     * @param findings die Befunde der Prüfung
     * @param missingVariables die Namen der fehlenden Variablen, oder {@code null}, wenn keine fehlen
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Body(
            @JsonProperty("befunde") List<Entry> findings,
            @JsonProperty("fehlende_variablen") List<String> missingVariables)
    {
    }

    /**
     * Eine von der API mit Befunden verweigerte Anfrage.
     */
    public static final class Rejected extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * The body is transient, so it is lost if the exception is serialised and is null after
         * deserialisation.
         */
        private final transient Body body;

        /** Ohne fehlende Variablen. */
        public Rejected(final List<Entry> findings)
        {
            this(findings, null);
        }

        /** Mit fehlenden Variablen; eine leere Liste gilt als keine. */
        public Rejected(final List<Entry> findings, final List<String> missingVariables)
        {
            // The exception message is fixed. The details live only in the body.
            super("Prüfbefunde");
            // Null and empty both become null, so the key is left out of the JSON. The copy keeps
            // later changes to the caller's list out of the body.
            this.body = new Body(findings,
                    missingVariables == null || missingVariables.isEmpty()
                            ? null : List.copyOf(missingVariables));
        }

        public Rejected(final String field, final String message)
        {
            this(List.of(new Entry(field, message)));
        }

        Body body()
        {
            return body;
        }
    }

    /**
     * Übersetzt Prüfbefunde in Einträge mit geschwärzten Meldungen.
     */
    public static List<Entry> of(final List<Finding> findings, final Redactor redactor)
    {
        // Only messages are redacted. Field names pass through unchanged.
        return findings.stream()
                .map(f -> new Entry(f.field(), redactor.redact(f.message())))
                .toList();
    }
}
