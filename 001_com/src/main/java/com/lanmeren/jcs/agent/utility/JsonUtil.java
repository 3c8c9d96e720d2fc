/*
 * Both parsers go through field, which parses the whole text on each call and rejects fields that
 * are absent or JSON null, so callers see only IllegalArgumentException.
 */
package com.lanmeren.jcs.agent.utility;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads one top-level field of a JSON object text. Bad text or a missing field throws
 * IllegalArgumentException.
 */
public class JsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtil() {
	}

	private static JsonNode field(String key, String json) throws IllegalArgumentException {
		JsonNode node;
		try {
			node = MAPPER.readTree(json);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
		}
		// A null tree is treated the same as a missing field.
		JsonNode n = node == null ? null : node.get(key);
		if (n == null || n.isNull()) {
			throw new IllegalArgumentException("Missing field: " + key);
		}
		return n;
	}

	public static String parseString(String key, String json) throws IllegalArgumentException {
		return field(key, json).asText();
	}

	public static int parseInteger(String key, String json) throws IllegalArgumentException {
		JsonNode n = field(key, json);
		// Numbers that fit an int and numeric strings are accepted, so {"n":42} and {"n":"42"}
		// both give 42, while 3.5 passes and is truncated to 3 by intValue.
		if (!n.canConvertToInt() && !n.isTextual()) {
			throw new IllegalArgumentException("Not an integer: " + key);
		}
		try {
			return n.isTextual() ? Integer.parseInt(n.asText().trim()) : n.intValue();
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not an integer: " + key, e);
		}
	}
}
