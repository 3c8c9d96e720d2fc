/*
 * Adds to DBService a flag for whether a schedule should run, plus a per-table check and marker
 * for initialization.
 */
package com.lanmeren.trinity.web.management.db;

import com.lanmeren.trinity.web.management.model.WebServiceDTO;

public interface InMemoryDBService<T extends WebServiceDTO> extends DBService<T> {
	public boolean needRunSchedule();
	public boolean needInit(String table);
	public void setInitedFlag(String table);
}
