package de.cybelio.pruefstand.target.template;

import java.util.List;

/** A parsed, render-ready piece of a template. */
sealed interface Segment {

    /** Static text, copied verbatim. */
    record Literal(String text) implements Segment {
    }

    /** {{name}} – escaped per target format. */
    record Placeholder(String name, String raw) implements Segment {
    }

    /** ${env:NAME} – escaped per target format; stays verbatim when unset. */
    record EnvRef(String name, String raw) implements Segment {
    }

    /** {{#dateien}}...{{/dateien}} – body rendered once per file. */
    record FileBlock(List<Segment> body) implements Segment {
    }
}
