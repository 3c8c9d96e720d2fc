/*
 * A Spring service that reads stored job step versions. Each method validates its UUID argument
 * before touching the database, opens a connection through AbstractAPI, fills a map or vector
 * through IDBJobStepVersion, and converts the result with the inherited convertToDTO or
 * convertToDTOs.
 */
package com.lanmeren.trinity.lib.api.jobstep;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.db.IDBJobStepVersion;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobStepVersionDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobStepVersionAPI extends AbstractAPI<JobStepVersionDTO> {
	@Autowired private IDBJobStepVersion dbJobStepVersion;
	
	/**
	 * Returns one step version. A malformed uid throws JCSRuntimeException before any connection
	 * is opened.
	 */
	public JobStepVersionDTO getStepVersionByUid(String jobstepversionuid) throws SQLException {
		if (!StrUtil.checkUUID(jobstepversionuid)) {
			throw new JCSRuntimeException("Invalid value of jobstepversionuid : " + jobstepversionuid);
		}
		try (Connection con = getConnection()) {
			Map<String, Object> record = new HashMap<>();
			dbJobStepVersion.getRecord(con, jobstepversionuid, record);
			return convertToDTO(record);
		}
	}
	
	/**
	 * Returns every step version recorded for one job version, in the order the records are
	 * returned.
	 */
	public List<JobStepVersionDTO> getStepVersionsByJobVersion(String jobversionuid) throws SQLException {
		if (!StrUtil.checkUUID(jobversionuid)) {
			throw new JCSRuntimeException("Invalid value of jobversionuid : " + jobversionuid);
		}
		try (Connection con = getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			dbJobStepVersion.getRecords(con, jobversionuid, records);
			return convertToDTOs(records);
		}
	}
}
