package de.cybelio.pruefstand.target.template;

import java.util.Optional;

/** Lookup for {@code ${env:NAME}} expansion. */
public interface ValueLookup {

    /**
     * Empty means unset; the reference then stays verbatim.
     */
    Optional<String> env(String name);
}
