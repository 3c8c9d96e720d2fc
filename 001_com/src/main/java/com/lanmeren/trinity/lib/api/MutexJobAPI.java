/*
 * Links jobs to mutexes through IDBMutexJob records. Creation checks every job uid against IDBJob
 * before inserting any link. Update and delete go straight to the DAO, and each call uses one
 * connection.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBMutexJob;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MutexJobDTO;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class MutexJobAPI extends AbstractAPI<MutexJobDTO> {
	@Autowired
	private IDBMutexJob dbMutexJob;
	@Autowired
	private IDBJob dbJob;

	public MutexJobAPI() {
	}

	public List<MutexJobDTO> getMutexJobByMutexUid(String mutexuid) throws SQLException {
		try (Connection connection = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			// Fills records with one map per job linked to the given mutex uid. The uid is not
			// validated here.
			dbMutexJob.getJobsByMutex(connection, mutexuid, records);
			return records.stream().map(this::convertToDTO).collect(Collectors.toList());
		}
	}

	public void createMutex(@Valid List<MutexJobDTO> mutexJobDtoList) throws SQLException {
	    try (Connection connection = getConnection()) {
	        // One map is reused for every lookup. It is cleared on each pass so that an earlier
	        // job's fields cannot make a later, missing job look present.
	        Map<String, Object> record = new HashMap<>();

	        // Validate all jobs before inserting
	        for (MutexJobDTO mutexJobDto : mutexJobDtoList) {
	            record.clear();
	            dbJob.getRecord(connection, mutexJobDto.getJobuid(), record);
	            if (record.isEmpty()) {
	                throw new JCSRuntimeException("Job does not exist! jobuid : " + mutexJobDto.getJobuid());
	            }
	        }

	        // Insert mutex jobs if all validations pass
	        for (MutexJobDTO mutexJob : mutexJobDtoList) {
	            dbMutexJob.insert(connection, convertToRecord(mutexJob, IDBMutexJob.COLUMN_NAMES));
	        }
	    }
	}

	public void updateMutexJob(@Valid List<MutexJobDTO> mutexJobDtoList) throws SQLException {
		try (Connection connection = getConnection()) {
			for (MutexJobDTO mutexJob : mutexJobDtoList) {
				// Updates each DTO on its own, with no existence check. What happens to a link
				// that does not exist depends on the DAO.
				dbMutexJob.update(connection, convertToRecord(mutexJob, IDBMutexJob.COLUMN_NAMES));
			}
		}
	}

	public void deleteMutexJobByMutexUid(List<String> jobList, String mutex) throws SQLException {
		try (Connection connection = getConnection()) {
			// Removes the links between the given mutex and the listed job uids in one DAO call.
			// The mutex argument is passed before the job list.
			dbMutexJob.deleteByJobUidList(connection, mutex, jobList);
		}
	}
}
