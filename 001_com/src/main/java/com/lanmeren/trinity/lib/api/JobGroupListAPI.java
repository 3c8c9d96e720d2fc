/*
 * Reads, inserts and deletes job-group list rows through the injected IDBJobGroupList. Each call
 * opens one connection, and try-with-resources closes it on return or on exception. Only the read
 * validates its group id; create and delete pass their arguments straight to the DAO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJobGroupList;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobGroupListDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobGroupListAPI extends AbstractAPI<JobGroupListDTO> {
	@Autowired
	private IDBJobGroupList dbJobGroupList;
	
	public List<JobGroupListDTO> getByJobGroupUid(String jobGroupUid) throws SQLException {
		// A malformed id is rejected before any connection is opened, so a bad request never
		// reaches the database.
		if (!StrUtil.checkUUID(jobGroupUid)) {
			throw new JCSRuntimeException("Invalid value of jobgroupuid : " + jobGroupUid);
		}
		
		try (Connection connection = getConnection()) {
			return convertToDTOs(dbJobGroupList.getRecordsByJobGroupUid(connection, jobGroupUid));
		}
	}
	
	public void createJobGroupListByJobUid(String jobgroupuid, List<String> jobUidList) throws SQLException {
		try (Connection connection = getConnection()) {
			dbJobGroupList.insertByList(connection, jobgroupuid, jobUidList);
		}
	}
	
	public void deleteJobGroupListByJobUid(String jobgroupuid, List<String> jobUidList) throws SQLException {
		try (Connection connection = getConnection()) {
			dbJobGroupList.deleteByJobUidList(connection, jobgroupuid, jobUidList);
		}
	}
}
