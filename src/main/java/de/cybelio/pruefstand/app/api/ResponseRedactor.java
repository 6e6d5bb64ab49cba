package de.cybelio.pruefstand.app.api;

import de.cybelio.pruefstand.target.secret.SecretResolver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.springframework.stereotype.Component;

import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Schwärzt Geheimnisse in Antworttexten, JSON-Bäumen und JSON-Strömen.
 */
@Component
public class ResponseRedactor
{
    private final JsonMapper mapper;
    private final SecretResolver secrets;

    public ResponseRedactor(final JsonMapper mapper, final SecretResolver secrets)
    {
        this.mapper = mapper;
        this.secrets = secrets;
    }

    /**
     * Schwärzt Geheimnisse in einem freien Text.
     */
    public String text(final String text)
    {
        return secrets.redactor().redact(text);
    }

    /**
     * Wandelt einen Wert in einen JSON-Baum und schwärzt jede Zeichenkette darin.
     */
    public JsonNode tree(final Object value)
    {
        // mask changes object and array nodes in place, so the tree built here is redacted
        // directly before it is returned.
        return mask(mapper.valueToTree(value));
    }

    /**
     * Kopiert JSON strömend von {@code in} nach {@code out} und schwärzt dabei jede Zeichenkette.
     */
    public void copyJson(final InputStream in, final OutputStream out)
    {
        try (final JsonParser parser = mapper.createParser(in);
             final JsonGenerator generator = mapper.writerWithDefaultPrettyPrinter().createGenerator(out))
        {
            for (JsonToken token = parser.nextToken(); token != null; token = parser.nextToken())
            {
                // Only string values are rewritten. Property names are copied unchanged by the
                // else branch.
                if (token == JsonToken.VALUE_STRING)
                {
                    generator.writeString(text(parser.getString()));
                }
                else
                {
                    // The exact copy writes floating-point numbers without rounding them through
                    // double.
                    generator.copyCurrentEventExact(parser);
                }
            }
        }
    }

    /**
     * Schwärzt jede Zeichenkette rekursiv in einem JSON-Knotenbaum; Objekt- und Array-Knoten werden dabei an Ort
     * und Stelle geändert.
     */
    private JsonNode mask(final JsonNode node)
    {
        if (node.isString())
        {
            // String nodes are replaced rather than changed, and the caller stores the new node in
            // the parent.
            return mapper.getNodeFactory().stringNode(text(node.asString()));
        }
        if (node instanceof final ObjectNode object)
        {
            // The keys are copied first because set writes into the object while it is being
            // walked.
            for (final String key : List.copyOf(object.propertyNames()))
            {
                object.set(key, mask(object.get(key)));
            }
        }
        else if (node instanceof final ArrayNode array)
        {
            for (int i = 0; i < array.size(); i++)
            {
                array.set(i, mask(array.get(i)));
            }
        }
        return node;
    }
}
