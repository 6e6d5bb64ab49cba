/*
 * Walks the JSON tree of a target definition and overwrites secrets in place. Object properties
 * are judged by their lower-case name: a string under a secret name becomes "***" unless it
 * contains "${", and a string under an address name loses its login part. Anything else is
 * descended into, passing on whether the property was "auth", so that its "wert" field counts as
 * secret as well. Arrays are descended into element by element; other values stay as they are.
 */
package de.cybelio.pruefstand.compare.model;

import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Masks the secrets of a target definition before it goes into a comparison or a report: the
 * values of secret fields and headers, and the login in addresses. A value with a placeholder such
 * as {@code ${env:NAME}} holds no secret itself and stays.
 */
public final class TargetMask {

    /** The replacement for a masked value. */
    public static final String MASK = "***";

    /** Field and header names, in lower case, whose values are secret. */
    private static final Set<String> SECRET_NAMES = Set.of("token", "passwort", "password",
            "client_secret", "secret", "authorization", "proxy-authorization", "cookie", "x-api-key",
            "api-key", "apikey");

    /** In the authentication block the key value is secret too. */
    private static final String AUTH = "auth";
    private static final String AUTH_VALUE = "wert";

    /** Fields that hold an address. */
    private static final Set<String> URL_NAMES = Set.of("basis", "url", "token_url", "proxy");

    /** A placeholder such as {@code ${env:NAME}}: the value comes from elsewhere. */
    private static final String PLACEHOLDER = "${";

    /** The login part of an address: {@code scheme://user:password@}. */
    private static final Pattern USER_INFO = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://)[^/@?#]*@");

    private TargetMask() {
    }

    /** The address without its login; null stays null. */
    public static String maskUrl(String url) {
        return url == null ? null : USER_INFO.matcher(url).replaceFirst("$1" + Matcher.quoteReplacement(MASK) + "@");
    }

    /** The target definition as a masked tree; null stays null. */
    public static JsonNode mask(TargetSpec target) {
        // valueToTree builds a separate tree, so masking changes that tree and leaves the
        // TargetSpec itself as it was.
        return target == null ? null : mask((JsonNode) Mappers.json().valueToTree(target));
    }

    /** Masks the tree in place and returns it. */
    public static JsonNode mask(JsonNode node) {
        return mask(node, false);
    }

    private static JsonNode mask(JsonNode node, boolean auth) {
        if (node instanceof ObjectNode object) {
            // The loop runs over a copy of the names, so it does not depend on the live property
            // set while values are replaced.
            for (String name : List.copyOf(object.propertyNames())) {
                JsonNode value = object.get(name);
                String lower = name.toLowerCase(Locale.ROOT);
                // The auth flag holds only for direct children of an "auth" object: in
                // {"auth":{"wert":"abc"}} the value is masked, while a "wert" at top level or
                // inside an array below auth is not.
                boolean secret = SECRET_NAMES.contains(lower) || auth && AUTH_VALUE.equals(lower);
                // Only strings are masked; a secret name holding an object or array is descended
                // into instead, and "${env:TOKEN}" stays because the secret lives elsewhere.
                if (value.isString() && secret && !value.stringValue().contains(PLACEHOLDER)) {
                    object.put(name, MASK);
                } else if (value.isString() && URL_NAMES.contains(lower)) {
                    object.put(name, maskUrl(value.stringValue()));
                } else {
                    mask(value, AUTH.equals(lower));
                }
            }
        } else if (node != null && node.isArray()) {
            // Array elements never inherit the auth flag.
            node.forEach(element -> mask(element, false));
        }
        return node;
    }
}
