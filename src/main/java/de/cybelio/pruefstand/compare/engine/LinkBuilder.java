package de.cybelio.pruefstand.compare.engine;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Links to a target. Within the workspace they are relative to the comparison
 * folder, outside of it they are absolute file URIs.
 */
final class LinkBuilder {

    private final Path root;
    private final Path base;

    LinkBuilder(Path workspaceRoot, Path comparisonDir) {
        this.root = workspaceRoot.toAbsolutePath().normalize();
        this.base = comparisonDir.toAbsolutePath().normalize();
    }

    String file(Path target) {
        return link(target, false);
    }

    /**
     * Like {@link #file(Path)}, but the link ends with a slash.
     */
    String folder(Path target) {
        return link(target, true);
    }

    private String link(Path target, boolean folder) {
        Path absolute = target.toAbsolutePath().normalize();
        String text;
        // A link is relative only when both the target and the comparison folder lie in the
        // workspace. Otherwise it is an absolute file URI, which stays valid wherever the
        // comparison folder sits.
        if (absolute.startsWith(root) && base.startsWith(root)) {
            List<String> parts = new ArrayList<>();
            for (Path part : base.relativize(absolute)) {
                parts.add(encode(part.toString()));
            }
            text = String.join("/", parts);
        } else {
            text = absolute.toUri().toString();
        }
        // The URI of an existing directory already ends in a slash, so one is added only when
        // missing.
        return folder && !text.endsWith("/") ? text + "/" : text;
    }

    /**
     * Percent-encodes one path segment; spaces become %20 instead of +.
     */
    private static String encode(String segment) {
        // URLEncoder uses form encoding, which turns spaces into + and a literal + into %2B. So
        // this replace only touches spaces, e.g. "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
