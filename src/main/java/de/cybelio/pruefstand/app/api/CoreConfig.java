package de.cybelio.pruefstand.app.api;

import de.cybelio.pruefstand.app.launch.AppOptions;
import de.cybelio.pruefstand.target.secret.SecretResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Gemeinsam genutzte Beans.
 */
@Configuration(proxyBeanMethods = false)
public class CoreConfig
{
    /**
     * Die Abbildung, die Anfrage- und Antwortdaten liest und schreibt.
     *
     * <p>Unbekannte Eigenschaften scheitern, damit ein nicht erkannter Schlüssel auffällt. Eingerückte Ausgabe ist
     * aus; Datumswerte werden nicht als Zeitstempel geschrieben und nicht an die Kontextzeitzone angepasst.</p>
     */
    @Bean
    JsonMapper jsonMapper()
    {
        // Because unknown properties fail, an extra field in a request body ends as the fixed 400
        // answer from ApiExceptionHandler.
        return JsonMapper.builder()
                .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(SerializationFeature.INDENT_OUTPUT)
                .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DateTimeFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
                .build();
    }

    /**
     * Der Auflöser der Geheimnisse aus der Umgebung der Startoptionen ({@link AppOptions}).
     */
    @Bean
    SecretResolver secretResolver(final AppOptions options)
    {
        // This one resolver is shared: ApiExceptionHandler uses it for log entries and
        // ResponseRedactor for responses.
        return new SecretResolver(options.env());
    }
}
