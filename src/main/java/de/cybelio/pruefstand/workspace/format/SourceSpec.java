package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Eine Quelle in der Auftragsdatei.
 *
 * @param path Pfad
 * @param subfolders ob Unterordner mitgenommen werden
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SourceSpec(
    @JsonProperty("pfad") String path,
    @JsonProperty("unterordner") Boolean subfolders) {

  /** Ob Unterordner mitgenommen werden sollen; Vorgabe {@code false}. */
  public boolean subfoldersOrDefault() {
    // Absent counts as false; checking null first keeps the Boolean from being unboxed while null.
    return subfolders != null && subfolders;
  }
}
