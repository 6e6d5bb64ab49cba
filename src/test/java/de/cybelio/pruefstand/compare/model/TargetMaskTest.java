package de.cybelio.pruefstand.compare.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.io.Mappers;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class TargetMaskTest {

    @Test
    void secretsAreMaskedButPlaceholdersStay() {
        TargetSpec target = Mappers.yaml().readValue("""
                name: dienst
                basis: https://nutzer:geheim@dienst.example/api
                auth:
                  art: api-key
                  name: X-Key
                  wert: klartext-schluessel
                schritte:
                  - name: senden
                    url: /umwandeln
                    header:
                      Authorization: Bearer ${env:TOKEN}
                      X-Api-Key: noch-ein-geheimnis
                """, TargetSpec.class);
        JsonNode masked = TargetMask.mask(target);
        assertEquals("https://***@dienst.example/api", masked.get("basis").stringValue());
        assertEquals("***", masked.get("auth").get("wert").stringValue());
        assertEquals("X-Key", masked.get("auth").get("name").stringValue());
        JsonNode headers = masked.get("schritte").get(0).get("header");
        assertEquals("Bearer ${env:TOKEN}", headers.get("Authorization").stringValue());
        assertEquals("***", headers.get("X-Api-Key").stringValue());
        assertEquals("https://***@dienst.example/api", TargetMask.maskUrl(target.base()));
    }
}
