/*
 * Returns the version history of one job DAG, either as extended raw maps from IHelpDAO with
 * lowercased keys or as DTOs from IDBJobDAGVersionHistory. Both paths reject a non-UUID jobDAGUid
 * before touching the database.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.IDBJobDAGVersionHistory;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDAGVersionHistoryDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobDAGVersionHistoryAPI extends AbstractAPI<JobDAGVersionHistoryDTO> {
	@Autowired
	private IDBJobDAGVersionHistory dbJobDAGVersionHistory;

	@Autowired
	private IHelpDAO helpDAO;

	public List<Map<String, Object>> getHistoriesExByJobDAGUid(String jobDAGUid) throws Exception {
		if (!StrUtil.checkUUID(jobDAGUid)) {
			throw new JCSRuntimeException("Invalid value of jobdaguid : " + jobDAGUid);
		}
		// No connection is opened here, and the inherited helper lowercases the keys of each
		// returned map.
		return convertMapsKeyToLowerCase(helpDAO.getDBJobDAGVersionHistoryRecordsEx(jobDAGUid));
	}

	public List<JobDAGVersionHistoryDTO> getHistoriesByJobDAGUid(String jobDAGUid) throws SQLException {
		if (!StrUtil.checkUUID(jobDAGUid)) {
			throw new JCSRuntimeException("Invalid value of jobdaguid : " + jobDAGUid);
		}
		// This opens its connection through ConnectionUtil directly rather than through the
		// inherited getConnection.
		try (Connection connection = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			// The DAO fills the Vector, and each record then becomes a DTO through the inherited
			// convertToDTOs.
			this.dbJobDAGVersionHistory.getRecords(connection, jobDAGUid, records);
			return convertToDTOs(records);
		}
	}
}
