package de.cybelio.pruefstand.target.extract;

import java.util.ArrayList;
import java.util.List;

/**
 * Prüfung, ob ein HTTP-Status in der erwarteten Liste liegt. Einträge sind einzelne Codes
 * (404) oder geschlossene Bereiche ("418-419"). Ist die Liste leer, gilt nur 2xx als erwartet.
 */
public final class StatusRanges {

    /**
     * Both bounds are inclusive.
     */
    private record Range(int from, int to) {
    }

    private final List<Range> ranges;

    private StatusRanges(List<Range> ranges) {
        this.ranges = ranges;
    }

    /** Baut die Prüfung aus der Liste der Konfig-Angaben ({@code erwartet}). */
    public static StatusRanges parse(List<String> spec) {
        List<Range> result = new ArrayList<>();
        if (spec != null) {
            for (String entry : spec) {
                result.add(range(entry));
            }
        }
        // A null or empty list, e.g. erwartet: [], falls back to 200 through 299.
        if (result.isEmpty()) {
            result.add(new Range(200, 299));
        }
        return new StatusRanges(List.copyOf(result));
    }

    /** {@code true}, wenn {@code status} in einem erwarteten Bereich liegt. */
    public boolean contains(int status) {
        return ranges.stream().anyMatch(r -> status >= r.from && status <= r.to);
    }

    private static Range range(String entry) {
        // A null entry becomes "", which fails to parse and is rejected like any other malformed
        // entry.
        String text = entry == null ? "" : entry.strip();
        try {
            // The text is split at the first dash, e.g. "418-419" gives 418 through 419, and "404"
            // gives 404 through 404.
            int dash = text.indexOf('-');
            if (dash < 0) {
                int n = Integer.parseInt(text);
                return new Range(n, n);
            }
            int from = Integer.parseInt(text.substring(0, dash).strip());
            int to = Integer.parseInt(text.substring(dash + 1).strip());
            // Reversed bounds are rejected; equal bounds are allowed.
            if (from > to) {
                throw new IllegalArgumentException(Texts.get("bereich.ungueltig", text));
            }
            return new Range(from, to);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(Texts.get("bereich.ungueltig", text), e);
        }
    }
}
