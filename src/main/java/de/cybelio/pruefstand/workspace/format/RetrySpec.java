package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wiederholungs-Regel.
 *
 * @param on          Schalter
 * @param maxCount    Höchstzahl, Vorgabe 3
 * @param waitSeconds Wartezeit in Sekunden, Vorgabe 5
 * @param ceiling     Obergrenze, Vorgabe 300
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record RetrySpec(
    @JsonProperty("an") Boolean on,
    @JsonProperty("hoechstzahl") Integer maxCount,
    @JsonProperty("wartezeit") Integer waitSeconds,
    @JsonProperty("obergrenze") Integer ceiling) {

  public boolean enabled() {
    // A missing switch counts as off; the null check comes first so a null Boolean is never
    // unboxed.
    return on != null && on;
  }

  /**
   * Defaults fill in only absent values; an explicit value, even 0 or negative, is returned
   * unchanged.
   */
  public int maxCountOrDefault() {
    return maxCount != null ? maxCount : 3;
  }

  public int waitOrDefault() {
    return waitSeconds != null ? waitSeconds : 5;
  }

  public int ceilingOrDefault() {
    return ceiling != null ? ceiling : 300;
  }
}
