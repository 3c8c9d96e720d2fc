package com.lanmeren.dm.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared by the parts of one job thread (rule parsing state, flags).
 */
public class DMContext {

	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(DMContext::defaults);

	private static Map<String, Object> defaults() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("PRINT_ERROR_TRACE", false);
		map.put("ERROR_LINE", -1);
		map.put("ERROR_INDEX", -1);
		map.put("DEBUG", false);
		return map;
	}

	public static Object get(String key) {
		return CONTEXT.get().get(key);
	}

	public static void put(String key, Object value) {
		CONTEXT.get().put(key, value);
	}

	public static void reset() {
		CONTEXT.set(defaults());
	}
}
