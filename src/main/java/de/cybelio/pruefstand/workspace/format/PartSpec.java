package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Definition of one form part. {@code name} is the field name. Unset flags count as {@code false}; without
 * {@code fileName} the file name defaults to {@code {{name}}}, without {@code contentType} file parts are sent as
 * {@code application/octet-stream} and other parts as UTF-8 text. {@code only} restricts the part to the listed
 * values; unset, it is empty.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record PartSpec(
		@JsonProperty("name") String name,
		@JsonProperty("wert") String value,
		@JsonProperty("datei") Boolean file,
		@JsonProperty("dateiname") String fileName,
		@JsonProperty("content_type") String contentType,
		@JsonProperty("je_datei") Boolean perFile,
		@JsonProperty("optional") Boolean optional,
		@JsonProperty("felder_je_datei") Boolean fieldsPerFile,
		@JsonProperty("nur") List<String> only
) {
	/** Part definition without per-file fields and without restriction. */
	public PartSpec(String name, String value, Boolean file, String fileName, String contentType, Boolean perFile, Boolean optional) {
		// Per-file fields and the restriction stay null here. The OrDefault accessors then read
		// them as false and as an empty list.
		this(name, value, file, fileName, contentType, perFile, optional, null, null);
	}

	/**
	 * The null check has to come first. Unboxing a null Boolean would throw a
	 * NullPointerException.
	 */
	public boolean fileOrDefault() { return file != null && file; }

	public boolean perFileOrDefault() { return perFile != null && perFile; }

	public boolean optionalOrDefault() { return optional != null && optional; }

	public boolean fieldsPerFileOrDefault() { return fieldsPerFile != null && fieldsPerFile; }

	/**
	 * A set list is returned as stored. Only null is replaced, by an immutable empty list.
	 */
	public List<String> onlyOrEmpty() { return only != null ? only : List.of(); }

    /**
     * The placeholder is returned literally and is not resolved here.
     */
    public String fileNameOrDefault() { return fileName != null ? fileName : "{{name}}"; }

    public String contentTypeOrDefault() {
        if (contentType != null) {
            return contentType;
        }
        // The default follows the resolved file flag, so a part with "datei" unset is sent as
        // UTF-8 text.
        return fileOrDefault() ? "application/octet-stream" : "text/plain; charset=utf-8";
    }
}
