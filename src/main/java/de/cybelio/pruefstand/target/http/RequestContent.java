package de.cybelio.pruefstand.target.http;

import de.cybelio.pruefstand.target.template.BodySource;
import de.cybelio.pruefstand.target.template.RenderContext;
import de.cybelio.pruefstand.target.template.Template;
import de.cybelio.pruefstand.workspace.format.StepSpec;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

// the content of a request: the rendered headers and the body
public record RequestContent(Map<String, String> headers, BodySource body) {

    public static final String CONTENT_TYPE = "Content-Type";

    // a url with a scheme of its own stays as it is; anything else is a path
    // and gets the base in front
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:.*");

    public RequestContent {
        // Header names that differ only in case collapse to a single entry.
        TreeMap<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(headers);
        headers = Collections.unmodifiableMap(copy);
    }

    // a multipart body takes precedence over the body template
    // boundary is only asked for a multipart body
    public static RequestContent of(StepSpec spec, Map<String, Template> headers, Template body,
                                    RenderContext ctx, Supplier<String> boundary) {
        Map<String, String> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.forEach((name, template) -> out.put(name, template.renderText(ctx, null)));
        BodySource source = null;
        // A multipart body wins even when a body template is given.
        if (!spec.multipartOrEmpty().isEmpty()) {
            String separator = boundary.get();
            source = MultipartBody.build(spec.multipartOrEmpty(), ctx, separator);
            // the content type must name the boundary, so it replaces any
            // content type the headers set
            out.put(CONTENT_TYPE, MultipartBody.contentType(separator));
        } else if (body != null) {
            // a content type from the headers wins, else the step's default
            String contentType = out.computeIfAbsent(CONTENT_TYPE, k -> spec.contentTypeOrDefault());
            source = body.renderBody(ctx, contentType);
        }
        // With neither a multipart body nor a body template, the body is null.
        return new RequestContent(out, source);
    }

    // a relative url is appended to the base url; without a base it is
    // returned unchanged
    public static String resolveUrl(String base, String url) {
        // The scheme test also matches host:port/path, which therefore stays unchanged.
        if (SCHEME.matcher(url).matches() || base == null) {
            return url;
        }
        String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return b + "/" + (url.startsWith("/") ? url.substring(1) : url);
    }
}
