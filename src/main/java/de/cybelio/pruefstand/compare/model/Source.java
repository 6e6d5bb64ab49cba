/*
 * A JSON record of one comparison source with German property names. Null fields are left out,
 * while the primitive subfolders flag is always written. isReference is marked JsonIgnore so it
 * does not appear as a property.
 */
package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One source of a comparison: its letter, its role (reference or comparison), its kind (run or
 * folder), its id, path and link, whether subfolders count, its label and, for runs, the run
 * data.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Source(
        @JsonProperty("kuerzel") String abbreviation,
        @JsonProperty("rolle") String role,
        @JsonProperty("art") String kind,
        @JsonProperty("quelle_id") String sourceId,
        @JsonProperty("pfad") String path,
        @JsonProperty("link") String link,
        @JsonProperty("unterordner") boolean subfolders,
        @JsonProperty("bezeichnung") String label,
        @JsonProperty("lauf") RunData run) {

    /** The role of the reference source. */
    public static final String REFERENCE = "referenz";

    /** Whether this source is the reference. */
    @JsonIgnore
    public boolean isReference() {
        // Calling equals on the constant makes a null role yield false instead of throwing; every
        // role other than "referenz" counts as not the reference.
        return REFERENCE.equals(role);
    }
}
