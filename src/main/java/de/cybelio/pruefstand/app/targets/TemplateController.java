/*
 * Exposes the built-in target templates of TargetTemplates read-only: a list of id, title and
 * description, and a single template as a parsed spec plus its YAML text. Nothing here reads the
 * workspace or redacts output.
 */
package de.cybelio.pruefstand.app.targets;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.target.catalog.TargetTemplates;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Die eingebauten Zielvorlagen: Liste und einzelne Vorlage samt YAML-Text. */
@RestController
@RequestMapping("/api/vorlagen")
class TemplateController {
  record Entry(
      String id,
      @JsonProperty("titel") String title,
      @JsonProperty("beschreibung") String description) {}

  /**
   * Carries the parsed spec and the raw YAML side by side, both taken from TargetTemplates for the
   * same id.
   */
  record Template(@JsonProperty("ziel") TargetSpec target, String yaml) {}

  @GetMapping
  List<Entry> list() {
    return TargetTemplates.list().stream()
        .map(t -> new Entry(t.id(), t.title(), t.description()))
        .toList();
  }

  @GetMapping("/{id}")
  Template one(@PathVariable String id) {
    // The id is checked against the list first, so load and yaml are called only with listed ids,
    // and an unknown id gives 404.
    if (TargetTemplates.list().stream()
        .noneMatch(t -> t.id().equals(id))) {
      throw new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("vorlage.fehlt"));
    }
    return new Template(
        TargetTemplates.load(id),
        TargetTemplates.yaml(id));
  }
}
