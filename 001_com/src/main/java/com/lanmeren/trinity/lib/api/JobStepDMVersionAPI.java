/*
 * Reads one job step DM version record by its uid and returns it as a DTO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJobStepDMVersion;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobStepDMVersionDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobStepDMVersionAPI extends AbstractAPI<JobStepDMVersionDTO> {
	
	@Autowired
	private IDBJobStepDMVersion dbJobStepDMVersion;
	
	/**
	 * A uid that fails StrUtil.checkUUID is rejected before any connection is opened. Otherwise
	 * getRecord fills a fresh map, and convertToDTO maps it onto the DTO.
	 */
	public JobStepDMVersionDTO getStepDMVersionByUid(String jobstepversionuid) throws SQLException {
		if (!StrUtil.checkUUID(jobstepversionuid)) {
			throw new JCSRuntimeException("Invalid value of jobstepversionuid : " + jobstepversionuid);
		}
		try (Connection con = getConnection()) {
			Map<String, Object> record = new HashMap<String, Object>();
			dbJobStepDMVersion.getRecord(con, jobstepversionuid, record);
			return convertToDTO(record);
		}
	}
}
