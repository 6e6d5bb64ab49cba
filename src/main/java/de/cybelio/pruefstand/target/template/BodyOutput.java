package de.cybelio.pruefstand.target.template;

import de.cybelio.pruefstand.target.job.InputFile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link Output} that builds a streaming {@link BodySource}: text is buffered minimally
 * and each base64 token contributes a lazily-encoded file part — nothing is ever loaded in full.
 */
final class BodyOutput implements Output {

    private final List<BodySource> parts = new ArrayList<>();
    private final StringBuilder pending = new StringBuilder();

    @Override
    public void text(String text) {
        pending.append(text);
    }

    @Override
    public void base64Content(InputFile file) {
        // Pending text becomes its own part before the file part, so the parts stay in render
        // order.
        flush();
        parts.add(BodySource.ofBase64File(file.path(), file.size()));
    }

    private void flush() {
        // Empty text adds no part.
        if (!pending.isEmpty()) {
            parts.add(BodySource.ofBytes(pending.toString().getBytes(StandardCharsets.UTF_8)));
            pending.setLength(0);
        }
    }

    BodySource build() {
        // Trailing text after the last file must still become a part.
        flush();
        return BodySource.concat(parts);
    }
}
