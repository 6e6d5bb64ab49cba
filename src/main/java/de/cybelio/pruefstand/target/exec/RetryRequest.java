package de.cybelio.pruefstand.target.exec;

import java.time.Duration;

/**
 * Wiederholungswunsch aus einem Fehlversuch.
 *
 * @param delay        Verzögerung bis zur Wiederholung
 * @param continuation Fortsetzung, mit der die Wiederholung beginnt
 */
public record RetryRequest(Duration delay, Continuation continuation) {
}
