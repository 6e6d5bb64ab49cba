package de.cybelio.pruefstand.target.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class UrlsTest {

    @Test
    void addressesAreCheckedWithPlaceholdersStandingInForValues() {
        assertTrue(Urls.isAbsoluteHttp("HTTPS://{{var.host}}:${env:PORT}/a b/{{wert.id}}"));
        assertFalse(Urls.isAbsoluteHttp("ftp://host/x"));
        assertFalse(Urls.isAbsoluteHttp("http:///x"));
        assertFalse(Urls.isAbsoluteHttp("${env:BASIS}"));
        assertTrue(Urls.startsWithToken(" {{wert.ort}}/status"));
        assertFalse(Urls.startsWithToken("/a/{{wert.ort}}"));
        assertTrue(Urls.resolvesAbsolute("http://h:8080/api/", "/v1/x?n={{name}}"));
        assertEquals("http://1:1", Urls.dummy("http://{{var.h}}:${env:P}"));

        // "host:port/path" counts as absolute at run time, so it is reported, not joined to the base.
        List<Finding> findings = TargetValidator.validate(target("http://h", "localhost:8080/x", Map.of()));
        assertEquals(List.of(new Finding("schritte[0].url", "Keine gültige HTTP(S)-Adresse: localhost:8080/x")),
                findings);
        assertEquals(List.of("schritte[0].url"), TargetValidator.validate(target(null, "/x", Map.of()))
                .stream().map(Finding::field).toList());
        // An address that starts with a placeholder needs no base.
        assertEquals(List.of(new Finding("schritte[0].url", "Der Wert ort stammt aus keinem früheren Schritt.")),
                TargetValidator.validate(target(null, "{{wert.ort}}/x", Map.of())));
    }

    @Test
    void variableNamesAreIdentifiers() {
        assertTrue(VariableNames.isValid("profil_2"));
        assertTrue(VariableNames.isValid("_x"));
        assertFalse(VariableNames.isValid("2x"));
        assertFalse(VariableNames.isValid("a.b"));
        assertFalse(VariableNames.isValid(""));
        assertFalse(VariableNames.isValid(null));
        assertEquals(List.of("variablen_je_typ.pdf.a-b"),
                TargetValidator.validate(target("http://h", "/x", Map.of("pdf", Map.of("a-b", "1")))).stream()
                        .map(Finding::field).toList());
    }

    private static TargetSpec target(String base, String url, Map<String, Map<String, String>> byType) {
        StepSpec step = new StepSpec(null, "GET", url, null, null, null, null, null, null, null, null,
                null, null, null, null, null);
        return new TargetSpec(1, "t", null, base, null, null, null, null, null, null, List.of(step),
                null, null, byType);
    }
}
