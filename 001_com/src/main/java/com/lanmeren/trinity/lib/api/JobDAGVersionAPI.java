/*
 * Fetches single job DAG version records and handles versions whose job DAG was deleted. It can
 * list those versions as restore items, or purge them through IVersionControl. Connections come
 * from the inherited getConnection, and conversion goes through the inherited convertToDTO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.db.IDBJobDAGVersion;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDAGVersionDTO;
import com.lanmeren.trinity.web.model.RestoreItemDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobDAGVersionAPI extends AbstractAPI<JobDAGVersionDTO> {
	@Autowired
	private IDBJobDAGVersion dbJobDAGVersion;

	@Autowired
	private IVersionControl versionControl;

	public JobDAGVersionDTO getJobDAGVerion(String jobDAGVersionUid) throws SQLException {
		if (!StrUtil.checkUUID(jobDAGVersionUid)) {
			throw new JCSRuntimeException("Invalid value of jobdagversionuid : " + jobDAGVersionUid);
		}
		try (Connection connection = getConnection()) {
			Map<String, Object> record = new HashMap<>();
			// The DAO fills the map, and it is converted as is with no empty check.
			this.dbJobDAGVersion.getRecord(connection, jobDAGVersionUid, record);
			return convertToDTO(record);
		}
	}

	public List<RestoreItemDTO> getJobDAGVersionWasDelete() throws SQLException {
		List<RestoreItemDTO> retList = new ArrayList<RestoreItemDTO>();
		RestoreItemDTO dto;
		try (Connection connection = getConnection()) {
			ArrayList<String> uidList = new ArrayList<String>();
			// The DAO fills uidList with the job UIDs that restore items are built from.
			dbJobDAGVersion.getRecordsByDeleteJobUID(connection, uidList);
			for (String jobuid : uidList) {
				Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
				// The item's name and description come from the first record getRecordsByOrder
				// returns, and records.get(0) throws ArrayIndexOutOfBoundsException if no rows
				// come back for a UID.
				dbJobDAGVersion.getRecordsByOrder(connection, jobuid, records);
				String jobnameItem = (String) records.get(0).get("DAGName");
				String descriptionItem = (String) records.get(0).get("Description");
				dto = new RestoreItemDTO();
				dto.setName(jobnameItem);
				dto.setUid(jobuid);
				dto.setDescription(descriptionItem);
				// This fixed type string marks each item as a job DAG for the restore list.
				dto.setType("jobdag");
				retList.add(dto);
			}
		}
		return retList;
	}

	public void cleanupJobDAGVersionWasDelete() throws Exception {
		try (Connection connection = getConnection()) {
			ArrayList<String> uidList = new ArrayList<String>();
			dbJobDAGVersion.getRecordsByDeleteJobUID(connection, uidList);
			// All collected UIDs go to versionControl in one call, and the connection here is used
			// only to gather them.
			versionControl.deleteJobDAGVersion(uidList);
		}
	}

	/**
	 * This skips the UID lookup and deletes versions for exactly the UIDs the caller supplies.
	 */
	public void cleanupJobDAGVersionWasDeleteByList(ArrayList<String> uidList) throws Exception {
		try (Connection connection = getConnection()) {
			versionControl.deleteJobDAGVersion(uidList);
		}
	}
}
