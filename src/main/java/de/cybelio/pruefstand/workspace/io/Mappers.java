/*
 * Holds two process-wide Jackson mappers, one for JSON and one for YAML, each built once and
 * handed out by static accessors so that all callers share the same settings. Both indent their
 * output, reject unknown properties, write dates as text instead of numeric timestamps and leave
 * dates unadjusted to the context time zone.
 */
package de.cybelio.pruefstand.workspace.io;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.dataformat.yaml.YAMLMapper;
import tools.jackson.dataformat.yaml.YAMLWriteFeature;

/** Geteilte {@link ObjectMapper Jackson-Mapper} für die JSON- und YAML-Formate des Arbeitsplatzes. */
public final class Mappers {

	private static final ObjectMapper JSON = JsonMapper.builder()
			.enable(SerializationFeature.INDENT_OUTPUT)
			.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DateTimeFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
			.build();

	/**
	 * Unlike the JSON mapper, the YAML mapper also omits the leading document start marker.
	 */
	private static final ObjectMapper YAML = YAMLMapper.builder()
			.enable(SerializationFeature.INDENT_OUTPUT)
			.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DateTimeFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
			.disable(YAMLWriteFeature.WRITE_DOC_START_MARKER)
			.build();

	private Mappers() {
	}

	public static ObjectMapper json() {
		return JSON;
	}

	public static ObjectMapper yaml() {
		return YAML;
	}
}
