package de.cybelio.pruefstand.target.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.target.validation.TargetValidator;
import de.cybelio.pruefstand.workspace.format.AuthSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class TargetTemplatesTest {

    @Test
    void everyTemplateLoadsAndValidatesOnceBaseAndTokenAddressAreFilledIn() {
        List<TargetTemplates.Entry> entries = TargetTemplates.list();
        assertEquals(7, entries.size());
        for (TargetTemplates.Entry entry : entries) {
            String id = entry.id();
            assertFalse(entry.title().startsWith("!") || entry.description().startsWith("!"), id);
            TargetSpec spec = TargetTemplates.load(id);
            assertEquals(id, spec.name());
            assertEquals(id, spec.template());
            // As shipped, only the fields the user fills in are reported.
            for (Finding f : TargetValidator.validate(spec)) {
                assertTrue(f.field().matches("schritte\\[\\d]\\.url|auth\\.token_url"), id + ": " + f);
            }
            TargetSpec filled = filled(spec);
            assertEquals(List.of(), TargetValidator.validate(filled), id);
            // Every referenced environment variable set: ready to run.
            assertEquals(List.of(),
                    TargetValidator.validateForExecution(filled, name -> Optional.of("x"), 1), id);
            assertFalse(TargetValidator.referencedEnv(filled).isEmpty() && !id.equals("multipart"), id);
        }
        assertTrue(TargetValidator.supportsBatch(TargetTemplates.load("doconform-eingang")));
    }

    private static TargetSpec filled(TargetSpec t) {
        AuthSpec a = t.authOrDefault();
        AuthSpec auth = a.kindOrDefault().equals("oauth2")
                ? new AuthSpec(a.kind(), a.name(), a.value(), a.token(), a.user(), a.password(),
                        "https://anmeldung.example.org/oauth2/token", a.clientId(), a.clientSecret(),
                        a.scope(), a.parameters(), a.clientAuth())
                : t.auth();
        return new TargetSpec(t.format(), t.name(), t.description(), "https://dienst.example.org",
                t.variables(), auth, t.timeout(), t.retry(), t.caFile(), t.proxy(), t.steps(),
                t.template(), t.versionSource(), t.variablesByType());
    }
}
