/*
 * Splits template source into segments with one regex scan. Tokens inside an open {{#dateien}}
 * block are collected into a separate list, which becomes a FileBlock at the matching close. Only
 * one block can be open at a time.
 */
package de.cybelio.pruefstand.target.template;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses template source into {@link Segment}s in one pass. */
final class TemplateParser {

    /**
     * Group 1 takes any brace-free text between double braces. Group 2 takes an identifier after
     * env:, so ${env:1X} stays plain text.
     */
    private static final Pattern TOKEN =
            Pattern.compile("\\{\\{([^{}]+)}}|\\$\\{env:([A-Za-z_][A-Za-z0-9_]*)}");
    private static final String BLOCK_START = "#dateien";
    private static final String BLOCK_END = "/dateien";

    private TemplateParser() {
    }

    static List<Segment> parse(String source) {
        List<Segment> top = new ArrayList<>();
        List<Segment> block = null;
        int last = 0;
        Matcher matcher = TOKEN.matcher(source);
        while (matcher.find()) {
            List<Segment> target = block != null ? block : top;
            addLiteral(target, source.substring(last, matcher.start()));
            last = matcher.end();
            String raw = matcher.group();
            if (matcher.group(2) != null) {
                target.add(new Segment.EnvRef(matcher.group(2), raw));
                continue;
            }
            // Trimming lets {{ name }} match, while raw keeps the original spelling for verbatim
            // output.
            String name = matcher.group(1).trim();
            if (name.equals(BLOCK_START) && block == null) {
                block = new ArrayList<>();
            } else if (name.equals(BLOCK_END) && block != null) {
                top.add(new Segment.FileBlock(block));
                block = null;
            } else if (name.equals(BLOCK_START) || name.equals(BLOCK_END)) {
                // an unbalanced block marker renders verbatim
                addLiteral(target, raw);
            } else {
                target.add(new Segment.Placeholder(name, raw));
            }
        }
        addLiteral(block != null ? block : top, source.substring(last));
        // The marker is re-added as {{#dateien}} rather than its raw spelling. Example:
        // a{{#dateien}}b yields the literals a, {{#dateien}} and b.
        if (block != null) {
            // unclosed block: the marker stays literal and its contents render at top level
            addLiteral(top, "{{#dateien}}");
            top.addAll(block);
        }
        return top;
    }

    private static void addLiteral(List<Segment> target, String text) {
        // Empty text between adjacent tokens adds no segment.
        if (!text.isEmpty()) {
            target.add(new Segment.Literal(text));
        }
    }
}
