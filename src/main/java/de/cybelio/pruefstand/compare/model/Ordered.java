package de.cybelio.pruefstand.compare.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Copies string-keyed maps in a preferred key order. */
final class Ordered {

    private Ordered() {
    }

    /** The source map in the preferred key order, with surplus keys behind it. */
    static <V> Map<String, V> copy(Map<String, V> source, List<String> preferred) {
        // A null map gives an empty immutable map.
        if (source == null) {
            return Map.of();
        }
        Map<String, V> out = new LinkedHashMap<>();
        for (String key : preferred) {
            if (source.containsKey(key)) {
                out.put(key, source.get(key));
            }
        }
        // putIfAbsent appends the remaining keys in the source's iteration order without touching
        // the preferred ones.
        source.forEach(out::putIfAbsent);
        // The unmodifiable view wraps a private copy, so the source can change afterwards without
        // effect.
        return Collections.unmodifiableMap(out);
    }
}
