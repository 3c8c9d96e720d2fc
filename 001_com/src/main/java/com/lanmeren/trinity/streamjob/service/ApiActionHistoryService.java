/*
 * Service for action-history rows: it checks uid arguments with StrUtil.checkUUID, hands SQL to
 * the injected IDBApiActionHistory and converts between row maps and ApiActionHistoryDTO through
 * the AbstractService helpers. Every method works on the caller's Connection, so transaction
 * control and closing stay with the caller. Where a uid is checked, an invalid one raises
 * RuntimeException before the DAO is called; SQLException from the DAO propagates unchanged.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBApiActionHistory;
import com.lanmeren.trinity.streamjob.db.model.ApiActionHistoryDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;

public class ApiActionHistoryService extends AbstractService<ApiActionHistoryDTO> {

	private IDBApiActionHistory dbApiActionHistory;

	public ApiActionHistoryService(IDBApiActionHistory dbApiActionHistory) {
		this.dbApiActionHistory = dbApiActionHistory;
	}

	/**
	 * No uid check here, unlike the filtered lookups; the row map from the DAO goes straight into
	 * convertToDTO.
	 */
	public ApiActionHistoryDTO get(Connection con, String actionuid) throws SQLException {
		return convertToDTO(dbApiActionHistory.get(con, actionuid));
	}

	public List<ApiActionHistoryDTO> getAll(Connection con) throws SQLException {
		return convertToDTOs(dbApiActionHistory.getAll(con));
	}

	public List<ApiActionHistoryDTO> getByApi(Connection con, String apiuid) throws SQLException {
		if (!StrUtil.checkUUID(apiuid)) {
			throw new RuntimeException("Apiuid is invalid: " + apiuid);
		}
		return convertToDTOs(dbApiActionHistory.getByApi(con, apiuid));
	}

	public List<ApiActionHistoryDTO> getByBroker(Connection con, String brokeruid) throws SQLException {
		if (!StrUtil.checkUUID(brokeruid)) {
			throw new RuntimeException("Brokeruid is invalid: " + brokeruid);
		}
		return convertToDTOs(dbApiActionHistory.getByBroker(con, brokeruid));
	}

	public List<ApiActionHistoryDTO> getByApiAndBroker(Connection con, String apiuid, String brokeruid)
			throws SQLException {
		if (!StrUtil.checkUUID(apiuid)) {
			throw new RuntimeException("Apiuid is invalid: " + apiuid);
		}
		if (!StrUtil.checkUUID(brokeruid)) {
			throw new RuntimeException("Brokeruid is invalid: " + brokeruid);
		}
		return convertToDTOs(dbApiActionHistory.getByApiAndBroker(con, apiuid, brokeruid));
	}

	/**
	 * The caller supplies the actionuid, which must pass the UUID check and must not already
	 * exist; a non-empty result from get counts as a duplicate. The record's keys take the casing
	 * of COLUMN_NAMES before the insert.
	 */
	public String add(Connection con, ApiActionHistoryDTO apiActionHistory) throws SQLException {
		if (!StrUtil.checkUUID(apiActionHistory.getActionuid())) {
			throw new RuntimeException("Actionuid is invalid: " + apiActionHistory.getActionuid());
		}
		if (dbApiActionHistory.get(con, apiActionHistory.getActionuid()).size() > 0) {
			throw new RuntimeException("Action History already exist!");
		}
		dbApiActionHistory.insert(con, convertToRecord(apiActionHistory, IDBApiActionHistory.COLUMN_NAMES));
		return apiActionHistory.getActionuid();
	}

	/**
	 * Returns the DAO's delete count without first checking that the action exists.
	 */
	public int remove(Connection con, String actionuid) throws SQLException {
		if (!StrUtil.checkUUID(actionuid)) {
			throw new RuntimeException("Actionuid is invalid: " + actionuid);
		}
		return dbApiActionHistory.delete(con, actionuid);
	}

	public int removeByApi(Connection con, String apiuid) throws SQLException {
		if (!StrUtil.checkUUID(apiuid)) {
			throw new RuntimeException("Apiuid is invalid: " + apiuid);
		}
		return dbApiActionHistory.deleteByApi(con, apiuid);
	}

	public int removeByBroker(Connection con, String brokeruid) throws SQLException {
		if (!StrUtil.checkUUID(brokeruid)) {
			throw new RuntimeException("Brokeruid is invalid: " + brokeruid);
		}
		return dbApiActionHistory.deleteByBroker(con, brokeruid);
	}

	public int removeByApiAndBroker(Connection con, String apiuid, String brokeruid) throws SQLException {
		if (!StrUtil.checkUUID(apiuid)) {
			throw new RuntimeException("Apiuid is invalid: " + apiuid);
		}
		if (!StrUtil.checkUUID(brokeruid)) {
			throw new RuntimeException("Brokeruid is invalid: " + brokeruid);
		}
		return dbApiActionHistory.deleteByApiAndBroker(con, apiuid, brokeruid);
	}

	/**
	 * The date goes to the DAO unchecked; which rows it matches is decided by deleteByDate.
	 */
	public int removeByDate(Connection con, Date date) throws SQLException {
		return dbApiActionHistory.deleteByDate(con, date);
	}
}
