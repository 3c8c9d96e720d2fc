package com.lanmeren.dm.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared by the parts of one job thread (rule parsing state, flags).
 */
public class DMContext {

	/** Statistics of the task: records read, inserted, updated, deleted and rejected (three kinds). */
	public static volatile long record_read = 0;
	public static volatile long record_insert = 0;
	public static volatile long record_update = 0;
	public static volatile long record_delete = 0;
	public static volatile long record_error1 = 0;
	public static volatile long record_error2 = 0;
	public static volatile long record_error3 = 0;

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
