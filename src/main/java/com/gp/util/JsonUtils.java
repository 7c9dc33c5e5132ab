/*
 * Wraps one shared Jackson ObjectMapper to write values as JSON and to read JSON objects into
 * string-keyed maps, rethrowing processing failures as unchecked exceptions.
 */
package com.gp.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Map;

public class JsonUtils {

	public static final ObjectMapper JSON_MAPPER = new ObjectMapper();

	public static String toJson(Object value) {
		try {
			return JSON_MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A mutable map of the JSON object text.
	 */
	public static <T> Map<String, T> toMap(String json, Class<T> valueClass) {
		try {
			// The map type makes Jackson convert each value to valueClass. With Object.class,
			// nested objects become maps and arrays become lists, which the settings lookups
			// depend on.
			return JSON_MAPPER.readValue(json,
					JSON_MAPPER.getTypeFactory().constructMapType(Map.class, String.class, valueClass));
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
