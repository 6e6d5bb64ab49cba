/*
 * Holds one stored response: the body file, content type, status and a case-insensitive copy of
 * the headers. It hands out MimePart ranges over that file. parts parses the multipart structure
 * once and caches it. root, partByType and partByContentId pick from that list, and root falls
 * back to the whole body when there are no parts. open streams exactly one part's bytes.
 */
package de.cybelio.pruefstand.target.response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * An immutable, disk-backed response evidence record.
 *
 * <p>The header map is an unmodifiable copy of the received headers with case-insensitive lookup.
 * The file contains the byte-exact HTTP body. Parts are {@link MimePart} byte ranges into that
 * file.</p>
 */
public final class ResponseFile {
    /**
     * Buffer size for the streams returned by open.
     */
    private static final int BUFFER = 64 * 1024;

    private final Path file;
    private final String contentType;
    private final Map<String, List<String>> headers;
    private final int status;
    /**
     * Filled lazily by parts() under the instance lock; null until the first successful parse.
     */
    private List<MimePart> parts;

    public ResponseFile(Path file, String contentType, Map<String, List<String>> headers, int status) {
        this.file = Objects.requireNonNull(file, "file");
        this.contentType = Objects.requireNonNullElse(contentType, "");
        // Names that differ only in case collapse into one entry: the later value list wins and
        // the first spelling stays as key. A null value list makes List.copyOf throw.
        var copy = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            headers.forEach((name, values) -> copy.put(name, List.copyOf(values)));
        }
        this.headers = Collections.unmodifiableMap(copy);
        this.status = status;
    }

    public Path file() {
        return file;
    }

    /**
     * Read from the file system on each call; no size is cached.
     */
    public long size() throws IOException {
        return Files.size(file);
    }

    public String contentType() {
        return contentType;
    }

    public int status() {
        return status;
    }

    /** Unchanged response headers; names keep their received case, matching is case-insensitive. */
    public Map<String, List<String>> headers() {
        return headers;
    }

    public Optional<String> header(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
    }

    public synchronized List<MimePart> parts() throws IOException {
        if (parts == null) {
            // A failed parse throws and leaves parts null, so the next call tries again.
            parts = List.copyOf(MimeParts.parse(file, contentType));
        }
        return parts;
    }

    /** Start part for multipart, otherwise the complete body. */
    public MimePart root() throws IOException {
        List<MimePart> all = parts();
        if (all.isEmpty()) {
            return whole();
        }
        // The start parameter and each Content-ID are normalized the same way before comparing;
        // without a match the first part is used.
        Optional<String> start = ContentTypes.parameter(contentType, "start").map(ContentTypes::normalizeId);
        if (start.isPresent()) {
            for (MimePart part : all) {
                if (ContentTypes.normalizeId(part.contentId()).equals(start.get())) {
                    return part;
                }
            }
        }
        return all.get(0);
    }

    MimePart whole() throws IOException {
        // Covers the whole file with the response's own headers and an empty id.
        return new MimePart(headers, contentType, "", 0, size());
    }

    public InputStream open(MimePart part) throws IOException {
        return new BufferedInputStream(new RangeInputStream(file, part.offset(), part.length()), BUFFER);
    }

    public Optional<MimePart> partByType(String type) throws IOException {
        String wanted = ContentTypes.mediaType(type);
        // For a non-multipart body, only root, which is then the whole body, is checked.
        List<MimePart> all = parts().isEmpty() ? List.of(root()) : parts();
        return all.stream().filter(part -> part.mediaType().equals(wanted)).findFirst();
    }

    public Optional<MimePart> partByContentId(String contentId) throws IOException {
        String wanted = ContentTypes.normalizeId(contentId);
        // An empty id is refused at once, so parts without a Content-ID, whose id is empty, never
        // match.
        if (wanted.isEmpty()) {
            return Optional.empty();
        }
        return parts().stream()
                .filter(part -> ContentTypes.normalizeId(part.contentId()).equals(wanted))
                .findFirst();
    }
}
