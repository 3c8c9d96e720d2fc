package com.lanmeren.trinity.ignite;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The tables that the Ignite cluster keeps in step between web service instances. TABLE_KEY maps
 * each table to its primary key columns joined by "::"; TABLE_COMPARE_EXCLUDE names, per table,
 * the columns that don't count when a cached row is compared with the stored one. Each table has
 * a trigger tg_TABLE_sync that queues its changes in syncqueue (sql/10-streams.sql).
 */
public class TablePrimaryKeyDictionary {

	public static final Map<String, String> TABLE_KEY;

	public static final Map<String, Set<String>> TABLE_COMPARE_EXCLUDE;

	static {
		Map<String, String> keys = new LinkedHashMap<>();
		keys.put("ws.client", "clientuid");
		keys.put("ws.config", "configname");
		keys.put("ws.session", "sessionuid");
		TABLE_KEY = Collections.unmodifiableMap(keys);

		Map<String, Set<String>> excludes = new HashMap<>();
		excludes.put("ws.session", Set.of("lastaccess"));
		TABLE_COMPARE_EXCLUDE = Collections.unmodifiableMap(excludes);
	}

	private TablePrimaryKeyDictionary() {
	}
}
