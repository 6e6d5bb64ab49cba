package de.cybelio.pruefstand.app.runs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Datenobjekte der Kennzahlen-Endpunkte.
 */
final class KeyFiguresDtos {
    private KeyFiguresDtos() {}

    /** Anfrage einer Auswertung. */
    record EvaluationRequest(@JsonProperty("soll_stufe") String level) {}

    /** Anfrage zum Nachtragen der Bedingungen. */
    record ConditionsRequest(@JsonProperty("bedingungen") Map<String, String> conditions) {}

    /** Phase einer Auswertung. */
    enum EvaluationPhase {
        /**
         * These codes are the JSON values of zustand, so changing one changes the API.
         */
        NONE("keine"),
        RUNNING("laeuft"),
        DONE("fertig"),
        CANCELLED("abgebrochen"),
        FAILED("fehler");

        private final String code;

        EvaluationPhase(String code) {
            this.code = code;
        }

        /** Der Code im JSON. */
        String code() {
            return code;
        }
    }

    /**
     * Der Zustand einer Auswertung, wie ihn die API liefert.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record EvaluationState(
            @JsonProperty("zustand") String state,
            @JsonProperty("erledigt") int done,
            @JsonProperty("gesamt") int total,
            @JsonProperty("meldung") String message) {
        /**
         * A null message is left out of the JSON because of NON_NULL.
         */
        static EvaluationState of(EvaluationPhase phase, int done, int total, String message) {
            return new EvaluationState(phase.code(), done, total, message);
        }
    }
}
