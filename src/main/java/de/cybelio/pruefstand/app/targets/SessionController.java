/*
 * Stores a value for a named target variable in the SecretResolver's session store through PUT
 * /api/sitzung/variablen/{name}, answering 204 with no body. The name and the value are checked
 * before putSessionValue is called, so a rejected request stores nothing.
 */
package de.cybelio.pruefstand.app.targets;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.target.secret.SecretResolver;

import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die sitzungsweite Werteablage fuer Zielvariablen. Der Wert ist reine Eingabe der Anfrage; die
 * Antwort spiegelt ihn nicht zurueck.
 */
@RestController
@RequestMapping("/api/sitzung/variablen")
class SessionController {
  /**
   * matches() requires the whole name to fit: an ASCII letter or underscore, then letters, digits
   * or underscores. For example, API_TOKEN passes, while 1TOKEN and API-TOKEN are rejected.
   */
  private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

  private final SecretResolver secrets;

  SessionController(SecretResolver secrets) {
    this.secrets = secrets;
  }

  /** Einen Zielvariablen-Wert fuer die Sitzung setzen. */
  @PutMapping("/{name}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  void put(@PathVariable String name, @RequestBody Value body) {
    if (!NAME.matcher(name).matches()) {
      throw new Findings.Rejected("name", ApiTexts.get("variable.name.ungueltig"));
    }
    // Only a missing or null "wert" is rejected; an empty string is stored as given.
    if (body.value() == null) {
      throw new Findings.Rejected("wert", ApiTexts.get("variable.wert.fehlt"));
    }
    secrets.putSessionValue(name, body.value());
  }

  /** Der von außen gelieferte Wert samt {@code toString}-Sperre. */
  record Value(@JsonProperty("wert") String value) {
    /**
     * The generated record toString would print the component, so this override keeps the value
     * out of any log line or message that prints the record.
     */
    @Override
    public String toString() {
      return "Value[***]";
    }
  }
}
