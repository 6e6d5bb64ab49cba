package de.cybelio.pruefstand.app;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring-Boot-Anwendungsklasse des Prüfstands.
 */
@SpringBootApplication
public class PruefstandApplication
{
}
