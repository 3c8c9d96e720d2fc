/*
 * Base for managers that keep one kind of record in an external DB with an in-memory DB in front
 * of it. Reads check the in-memory DB first; on a miss they fetch from the external DB and copy
 * the hits into memory. Writes and deletes go to the external DB first and reach memory only when
 * that succeeds, so the external DB is the source of truth. Temp data lives only in memory until
 * mergeAllTempData writes it through.
 */
package com.lanmeren.trinity.web.management;

import com.lanmeren.trinity.web.management.db.ExternalDBService;
import com.lanmeren.trinity.web.management.db.InMemoryDBService;
import com.lanmeren.trinity.web.management.db.impl.InMemoryDBServiceNoopImpl;
import com.lanmeren.trinity.web.management.model.WebServiceDTO;

import java.util.List;

import org.slf4j.Logger;

public abstract class AbstractManager<D extends WebServiceDTO> {
	protected abstract ExternalDBService getExternalDBService();

	protected abstract InMemoryDBService getInMemoryDBService();

	protected abstract String getDTOName();

	protected abstract Logger getLog();

	/**
	 * Marks the record as temp and stores it only in the in-memory DB. Returns the same object on
	 * success and null when the in-memory update fails.
	 */
	protected <T extends WebServiceDTO> T updateAsTempData(T dto) {
		dto.setTempData(true);
		if (getInMemoryDBService().update(dto)) {
			getLog().debug("Update " + getDTOName() + " as temp data to in-memory DB succeed.");
			return dto;
		}
		return null;
	}

	protected <T extends WebServiceDTO> List<T> getAllTemp() {
		List<WebServiceDTO> results = null;
		getLog().debug("Trying get " + getDTOName() + "s temp data from in-memory DB");
		String whereClause = "WHERE isTempData=true";
		results = getInMemoryDBService().getByWhereClause(whereClause);
		// The cast is unchecked, so callers must ask for the subtype this manager actually stores.
		return (results == null) ? null : (List<T>) results;
	}

	/**
	 * Each temp record loses its flag and is written through update, which goes to the external DB
	 * first. A failure is only logged, and the loop moves on to the next record.
	 */
	protected void mergeAllTempData() {
		List<WebServiceDTO> temps = getAllTemp();
		if (temps != null) {
			for (WebServiceDTO temp : temps) {
				temp.setTempData(false);
				if (update(temp) != null) {
					getLog().debug("Merge temp data succeed : " + temp);
				} else {
					getLog().error("Merge temp data failed : " + temp);
				}
			}
		}
	}

	protected <T extends WebServiceDTO> List<T> getByWhereClause(String whereClause, Object... args) {
		List<WebServiceDTO> results = null;

		// in-memory DB
		getLog().debug("Trying get " + getDTOName() + "s from in-memory DB");
		results = getInMemoryDBService().getByWhereClause(whereClause, args);

		// An empty list counts as a miss, so a where clause with no in-memory matches queries the
		// external DB on every call.
		if ((results == null) || (results.size() == 0)) {
			getLog().debug("No " + getDTOName() + "s in in-memory DB, trying to get from external DB");

			// External DB
			results = getExternalDBService().getByWhereClause(whereClause, args);
			if (results == null) {
				getLog().debug("Neither in-memory nor external DB has " + getDTOName() + "s");
			} else {
				// insert into in-memory DB
				getLog().debug("Found " + getDTOName() + "s in external DB, insert it into in-memory DB");
				// Any non-null external result, even an empty list, is batch-inserted into memory.
				getInMemoryDBService().batchInsert(results);
			}

		} else {
			getLog().debug("Found " + getDTOName() + "s in in-memory DB");
		}

		return (results == null) ? null : (List<T>) results;
	}

	protected <T extends WebServiceDTO> T getByPrimaryKey(String key) {
		WebServiceDTO result = null;

		// in-memory DB
		getLog().debug("Trying get " + getDTOName() + " from in-memory DB, sessionUid : " + key);
		result = getInMemoryDBService().getByPrimaryKey(key);

		if (result == null) {
			getLog().debug("No " + getDTOName() + " in in-memory DB, trying to get from external DB, sessionUid : " + key);

			// External DB
			result = getExternalDBService().getByPrimaryKey(key);
			if (result == null) {
				getLog().debug("Neither in-memory nor external DB has " + getDTOName() + " for sessionUid : " + key);
			} else {
				// insert into in-memory DB
				getLog().debug("Found " + getDTOName() + " in external DB, insert it into in-memory DB, sessionUid : " + key);
				// Storing the external hit lets the next lookup for the same key be served from
				// memory.
				getInMemoryDBService().insert(result);
			}
		} else {
			getLog().debug("Found " + getDTOName() + " in in-memory DB, sessionUid : " + key);
		}

		return (result == null) ? null : (T) result;
	}

	protected <T extends WebServiceDTO> List<T> getAll() {
		List<WebServiceDTO> results = null;

		getLog().debug("Trying get " + getDTOName() + "s from in-memory DB");

		// results is still null at this point, so every call reads the full set from the external
		// DB and batch-inserts it into memory.
		if ((results == null) || (results.size() == 0)) {
			getLog().debug("No " + getDTOName() + "s in in-memory DB, trying to get from external DB");

			// External DB
			results = getExternalDBService().getAll();
			if (results == null) {
				getLog().debug("Neither in-memory nor external DB has " + getDTOName() + "s");
			} else {
				// insert into in-memory DB
				getLog().debug("Found " + getDTOName() + "s in external DB, insert it into in-memory DB");
				getInMemoryDBService().batchInsert(results);
			}

		}

		return (results == null) ? null : (List<T>) results;
	}

	protected <T extends WebServiceDTO> T insert(T dto) {
		boolean etResult = getExternalDBService().insert(dto);

		if (etResult) {
			boolean imResult = getInMemoryDBService().insert(dto);
			// A false result from the no-op in-memory implementation is expected, so the warning
			// is logged only for a real in-memory store. The external write still counts as
			// success, and the same object is returned.
			if ((!imResult) && !(getInMemoryDBService() instanceof InMemoryDBServiceNoopImpl)) {
				getLog().warn("Insert " + getDTOName() + " to external DB succeed, but insert to in-memory DB failed.");
			}

			return dto;
		}

		return null;
	}

	protected <T extends WebServiceDTO> T update(T dto) {
		boolean etResult = getExternalDBService().update(dto);

		if (etResult) {
			boolean imResult = getInMemoryDBService().update(dto);
			if ((!imResult) && !(getInMemoryDBService() instanceof InMemoryDBServiceNoopImpl)) {
				getLog().warn("Update " + getDTOName() + " to external DB succeed, but update to in-memory DB failed.");
			}

			return dto;
		}

		return null;
	}

	protected boolean deleteByPrimaryKey(String key) {
		boolean etResult = getExternalDBService().deleteByPrimaryKey(key);

		if (etResult) {
			boolean imResult = getInMemoryDBService().deleteByPrimaryKey(key);
			if ((!imResult) && !(getInMemoryDBService() instanceof InMemoryDBServiceNoopImpl)) {
				getLog().warn("Delete " + getDTOName() + " to external DB succeed, but delete to in-memory DB failed.");
			}

			return true;
		}

		return false;
	}
}
