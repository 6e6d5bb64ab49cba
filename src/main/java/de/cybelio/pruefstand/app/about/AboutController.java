package de.cybelio.pruefstand.app.about;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.workspace.Version;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die {@code Über}-Ansicht: Version, die Lizenz dieses Werkzeugs und Herkunft sowie Lizenz jeder eingesammelten
 * Komponente.
 *
 * <p>Die Inhalte stammen aus dem <strong>Installationsverzeichnis</strong>. Fehlt das Verzeichnis, meldet der
 * Endpunkt fehlende Inhalte statt eines Fehlers.
 */
@RestController
class AboutController
{
    private final About about;

    AboutController()
    {
        // The directory is read once, when the controller is built, so later changes to the
        // property or to the files show only after a restart.
        final var install = InstallDirectory.fromSystemProperty();
        final var license = install.licenseText().orElse(null);
        final var components = install.components();
        // The installed flag is true exactly when the licence text was read, but components can
        // still be listed without it.
        about = new About(Version.current(), license != null, license, components);
    }

    @GetMapping("/api/ueber")
    About about()
    {
        return about;
    }

    /**
     * @param version die Version dieses Werkzeugs
     * @param installed ob eine Lizenz im Installationsverzeichnis gefunden wurde
     * @param license die Lizenz dieses Werkzeugs, wenn vorhanden
     * @param components die Herkunft und Lizenz jeder eingesammelten Komponente
     */
    record About(
            String version,
            @JsonProperty("installiert") boolean installed,
            @JsonProperty("lizenz") String license,
            @JsonProperty("komponenten") List<InstallDirectory.Component> components)
    {
    }
}
