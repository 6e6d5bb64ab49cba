/*
 * Turns one raw step description into a record whose URL, header values and body are parsed once
 * as templates. While parsing, it gathers every value name those templates reference into one
 * insertion-ordered set, including names in multipart part values and file names. A step without a
 * usable name is first rebuilt with a generated name, so name() never returns a blank name.
 */
package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.template.Template;
import de.cybelio.pruefstand.workspace.format.PartSpec;
import de.cybelio.pruefstand.workspace.format.StepSpec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ein Schritt mit geparsten Vorlagen.
 */
record CompiledStep(int index, StepSpec spec, Template url, Map<String, Template> headers,
        Template body, Set<String> referencedValues) {

    static CompiledStep of(int index, StepSpec raw) {
        // Naming runs before parsing so that the stored spec, not the raw one, carries the final
        // name.
        StepSpec spec = named(index, raw);
        Set<String> values = new LinkedHashSet<>();
        Template url = parse(spec.url(), values);
        Map<String, Template> headers = new LinkedHashMap<>();
        spec.headersOrEmpty().forEach((name, value) -> headers.put(name, parse(value, values)));
        // A null or empty body yields a null template, while a null URL is still parsed as an
        // empty template.
        Template body = spec.body() == null || spec.body().isEmpty() ? null : parse(spec.body(), values);
        // Multipart parts are parsed only to collect their referenced values; the resulting
        // templates are dropped here.
        for (PartSpec part : spec.multipartOrEmpty()) {
            parse(part.value(), values);
            parse(part.fileName(), values);
        }
        return new CompiledStep(index, spec, url, Collections.unmodifiableMap(headers), body,
                Collections.unmodifiableSet(values));
    }

    String name() {
        return spec.name();
    }

    boolean always() {
        return spec.alwaysOrDefault();
    }

    boolean multipart() {
        return !spec.multipartOrEmpty().isEmpty();
    }

    private static Template parse(String text, Set<String> values) {
        // Null text is treated as empty so that every field can go through the same
        // parse-and-collect path.
        Template template = Template.parse(text == null ? "" : text);
        values.addAll(template.referencedValues());
        return template;
    }

    /** Ohne vergebenen Namen erhält der Schritt die Kennung {@code schritt<Nummer>}. */
    private static StepSpec named(int index, StepSpec s) {
        if (s.name() != null && !s.name().isBlank()) {
            return s;
        }
        // The number is one-based, so the step at index 0 becomes schritt1; all other fields are
        // passed through unchanged.
        return new StepSpec("schritt" + (index + 1), s.method(), s.url(), s.contentType(),
                s.headers(), s.body(), s.multipart(), s.expected(), s.values(), s.result(),
                s.attachments(), s.error(), s.poll(), s.always(), s.auth(), s.timeout());
    }
}
