package de.cybelio.pruefstand.app.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Betriebsgrößen der Anwendung unter dem Präfix {@code pruefstand}.
 *
 * @param token geteiltes Geheimnis zwischen Browserseite und Programmkern
 * @param listenHost Abhörschnittstelle
 */
@ConfigurationProperties("pruefstand")
public record AppProperties(String token, String listenHost) {

  /** Nur die Abhörschnittstelle; das Geheimnis selbst gehört nicht in ein Protokoll. */
  @Override
  public String toString() {
    // The token is left out, so logging the record never prints the secret.
    return "AppProperties[listenHost=" + listenHost + "]";
  }
}
