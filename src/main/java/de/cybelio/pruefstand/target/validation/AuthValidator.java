/*
 * Checks the authentication block of a target and adds findings to the shared Report. check first
 * rejects an unknown kind. It then applies the required-field rules of that kind, handing oauth2
 * to oauth, and finally runs the env-reference rule over each secret field that is set. A secret
 * passes only when its stripped text is exactly one ${env:NAME} reference. A null block yields no
 * finding.
 */
package de.cybelio.pruefstand.target.validation;

import de.cybelio.pruefstand.workspace.format.AuthSpec;

import java.util.List;
import java.util.regex.Pattern;

/** Prüft den Authentisierungs-Block eines Ziels. */
final class AuthValidator {
    /**
     * Matches the whole stripped value, so "${env:API_TOKEN}" passes while "Bearer ${env:T}" or
     * two references in one value fail; NAME must start with a letter or underscore.
     */
    private static final Pattern ENV_ONLY = Pattern.compile("\\$\\{env:[A-Za-z_][A-Za-z0-9_]*}");
    private static final List<String> KINDS = List.of("keine", "header", "bearer", "basic", "oauth2");

    private AuthValidator() {}

    static void check(AuthSpec auth, Report report) {
        if (auth == null) {
            return;
        }
        String kind = auth.kindOrDefault();
        // An unknown kind ends the check early, so none of its secret fields are checked for
        // plaintext.
        if (!KINDS.contains(kind)) {
            report.add("auth.art", "auth.art.unbekannt", kind);
            return;
        }
        switch (kind) {
            case "header" -> {
                required(report, "auth.name", auth.name());
                secret(report, "auth.wert", auth.value(), true);
            }
            case "bearer" -> secret(report, "auth.token", auth.token(), true);
            case "basic" -> {
                required(report, "auth.benutzer", auth.user());
                secret(report, "auth.passwort", auth.password(), true);
            }
            case "oauth2" -> oauth(auth, report);
            default -> { /* keine: keine Felder nötig */ }
        }
        // Secret-Klartext-Regel für alle mitgelieferten Geheimniswerte
        secret(report, "auth.wert", auth.value(), false);
        // These run for every known kind, including keine, so a secret that is set but unused by
        // the kind must still be an env reference; a field already flagged above is not listed
        // twice because Report drops repeated field and message pairs.
        secret(report, "auth.token", auth.token(), false);
        secret(report, "auth.passwort", auth.password(), false);
        secret(report, "auth.client_secret", auth.clientSecret(), false);
    }

    private static void oauth(AuthSpec auth, Report report) {
        if (isBlank(auth.tokenUrl())) {
            report.add("auth.token_url", "feld.fehlt", "auth.token_url");
        } else if (!Urls.isAbsoluteHttp(auth.tokenUrl())) {
            report.add("auth.token_url", "url.ungueltig", auth.tokenUrl());
        }
        required(report, "auth.client_id", auth.clientId());
        secret(report, "auth.client_secret", auth.clientSecret(), true);
        String clientAuth = auth.clientAuthOrDefault();
        if (!clientAuth.equals("basic") && !clientAuth.equals("body")) {
            report.add("auth.client_auth", "auth.client_auth.ungueltig", clientAuth);
        }
    }

    private static void required(Report report, String field, String value) {
        if (isBlank(value)) {
            report.add(field, "feld.fehlt", field);
        }
    }

    /** Hinterlegte Geheimnisse nur als {@code ${env:NAME}}; Pflichtfelder müssen vorhanden sein. */
    private static void secret(Report report, String field, String value, boolean required) {
        // A blank value is reported only when the kind requires it, and then under the same
        // message key as plaintext.
        if (isBlank(value)) {
            if (required) {
                report.add(field, "secret.klartext");
            }
            return;
        }
        if (!ENV_ONLY.matcher(value.strip()).matches()) {
            report.add(field, "secret.klartext");
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
