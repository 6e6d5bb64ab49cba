package de.cybelio.pruefstand.target.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cybelio.pruefstand.target.advice.NextStep;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.workspace.format.AuthSpec;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class EnvTextTest {

    @Test
    void secretsComeFromTheEnvironmentAndAnUnsetOneStopsWithAHint() throws Exception {
        AuthSpec header = new AuthSpec("header", "X-API-Key", "k-${env:KEY}$1", null, null, null,
                null, null, null, null, null, null);
        Map<String, String> env = Map.of("KEY", "a\\b");
        assertEquals(Map.of("X-API-Key", "k-a\\b$1"),
                new AuthApplier(header, new SecretResolver(env::get), null).headers(new AbortSignal()));

        AuthSpec bearer = new AuthSpec("bearer", null, null, "${env:TOKEN}", null, null,
                null, null, null, null, null, null);
        AuthApplier unset = new AuthApplier(bearer, new SecretResolver(name -> null), null);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> unset.headers(new AbortSignal()));
        assertEquals(Optional.of("Die fehlende Umgebungsvariable setzen und den Lauf neu starten."),
                NextStep.forFailure("IllegalStateException: " + e.getMessage(), 0));
    }
}
