package de.cybelio.pruefstand.target.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.job.Job;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class EscapingTest {

    @Test
    void placeholderValuesAreEscapedForTheBodyFormat() {
        Job job = new Job(4, 2, List.of(new InputFile(Path.of("x"), "dir/a\"b&c<\n.pdf", 1)));
        RenderContext ctx = new RenderContext(job, Map.of(), Map.of(), null, Clock.systemUTC());
        Template t = Template.parse("{{name}}|{{auftrag}}/{{durchlauf}}");
        assertEquals("a\\\"b&c<\\n.pdf|4/2", t.renderText(ctx, "application/json; charset=utf-8"));
        assertEquals("a\\\"b&c<\\n.pdf|4/2", t.renderText(ctx, "application/problem+json"));
        assertEquals("a&quot;b&amp;c&lt;\n.pdf|4/2", t.renderText(ctx, "text/xml; charset=utf-8"));
        assertEquals("a&quot;b&amp;c&lt;\n.pdf|4/2", t.renderText(ctx, "application/soap+xml"));
        assertEquals("a%22b%26c%3C%0A.pdf|4/2", t.renderText(ctx, "application/x-www-form-urlencoded"));
        // Text parts, addresses and headers take the value as it is.
        assertEquals("a\"b&c<\n.pdf|4/2", t.renderText(ctx, "text/plain"));
        assertEquals("a\"b&c<\n.pdf|4/2", t.renderText(ctx, null));
        assertEquals("\\u0001", Template.parse("${env:X}").renderText(
                new RenderContext(job, Map.of(), Map.of(), n -> java.util.Optional.of("\u0001"),
                        Clock.systemUTC()), "application/json"));
    }
}
