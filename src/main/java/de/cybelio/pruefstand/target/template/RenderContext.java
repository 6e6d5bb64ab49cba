/*
 * Bundles the job, variable and value maps, environment lookup and clock used to render a
 * template. It resolves var. names through a three-level cascade.
 */
package de.cybelio.pruefstand.target.template;

import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.job.Job;

import java.time.Clock;
import java.util.Map;
import java.util.Optional;

/** Everything a template needs for rendering. Placeholders missing from it stay verbatim. */
public record RenderContext(Job job,
                            Map<String, String> variables,
                            Map<String, String> values,
                            ValueLookup lookup,
                            Clock clock,
                            /** Variables per file type, consulted between file and job variables. */
                            Map<String, Map<String, String>> variablesByType) {

    /**
     * Leaves out per-type variables by passing an empty map.
     */
    public RenderContext(Job job, Map<String, String> variables, Map<String, String> values, ValueLookup lookup, Clock clock) {
        this(job, variables, values, lookup, clock, Map.of());
    }

    /**
     * Variablen-Kaskade für {@code {{var.<name>}}}: Datei > Dateityp > Auftrag.
     */
    public Optional<String> variable(String name, InputFile file) {
        // containsKey, not get, decides each level, so a key mapped to null still ends the cascade
        // with an empty result instead of falling through.
        if (file != null && file.details().variables().containsKey(name)) {
            return Optional.ofNullable(file.details().variables().get(name));
        }
        if (file != null && variablesByType != null) {
            // Looked up by file.type(). Example: a file without its own x, whose type maps to
            // {x=1}, yields 1.
            Map<String, String> ofType = variablesByType.get(file.type());
            if (ofType != null && ofType.containsKey(name)) {
                return Optional.ofNullable(ofType.get(name));
            }
        }
        return Optional.ofNullable(variables == null ? null : variables.get(name));
    }
}
