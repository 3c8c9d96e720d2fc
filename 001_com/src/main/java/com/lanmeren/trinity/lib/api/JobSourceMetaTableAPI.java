/*
 * Manages the links between a job and its source meta tables. Spring method validation checks the
 * UUID and non-empty constraints on parameters and @Valid DTOs when the methods are called through
 * the Spring proxy. Create and update first call jobAPI.inspectCheckOutStatus for the DTO's job,
 * then open a connection and confirm the referenced row exists. They then write a record built
 * from IDBJobSourceMetaTable.COLUMN_NAMES. The read and delete methods pass their ids straight to
 * the DAO without the checkout call.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJobSourceMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaEntity;
import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobSourceMetaTableDTO;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class JobSourceMetaTableAPI extends AbstractAPI<JobSourceMetaTableDTO> {
	@Autowired
	private IDBJobSourceMetaTable dbJobSourceMetaTable;
	@Autowired
	private IDBMetaTable dbMetaTable;
	@Autowired
	private IDBMetaEntity dbMetaEntity;
	@Autowired
	private JobAPI jobAPI;
	
	/**
	 * getRecords fills the vector in place, so a job with no links gives an empty list.
	 */
	public List<JobSourceMetaTableDTO> getJobSourceMetaTablesByJobUid(@NotNull @Uuid String jobUid) throws SQLException {
		try (Connection connection = getConnection()) {
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbJobSourceMetaTable.getRecords(connection, jobUid, records);
			return convertToDTOs(records);
		}
	}
	
	public JobSourceMetaTableDTO createJobSourceMetaTalbe(@Valid JobSourceMetaTableDTO jobSourceMetaTable) throws SQLException {
		// Called before any connection is opened, so whatever it throws aborts the create before
		// the existence checks or the insert.
		jobAPI.inspectCheckOutStatus(jobSourceMetaTable.getJobuid());
		
		try (Connection connection = getConnection()) {
			// The type decides where metatableuid must exist: "D" checks meta tables, "M" checks
			// meta entities, and any other value, even "d", is rejected. A null type would make
			// the string switch itself throw NullPointerException.
			switch (jobSourceMetaTable.getType()) {
			case "D":
				if (!dbMetaTable.isUidExisting(connection, jobSourceMetaTable.getMetatableuid())) {
					throw new JCSRuntimeException(
							"MetaTable does not exist! metetableuid : " + jobSourceMetaTable.getMetatableuid());
				}
				break;
			case "M":
				if (!dbMetaEntity.isUidExisting(connection, jobSourceMetaTable.getMetatableuid())) {
					throw new JCSRuntimeException(
							"MetaEntity dose not exist! metaentityuid : " + jobSourceMetaTable.getMetatableuid());
				}
				break;
			default:
				throw new JCSRuntimeException(
						"Invald type for sourceMetaTable: " + jobSourceMetaTable.getType());
			}
			dbJobSourceMetaTable.insert(connection, convertToRecord(jobSourceMetaTable, IDBJobSourceMetaTable.COLUMN_NAMES));
			
			// The DTO passed in is returned unchanged, and nothing produced by the insert is read
			// back.
			return jobSourceMetaTable;
		}
	}
	
	public JobSourceMetaTableDTO updateJobSourceMetaTable(@Valid JobSourceMetaTableDTO jobSourceMetaTable) throws SQLException {
		jobAPI.inspectCheckOutStatus(jobSourceMetaTable.getJobuid());

		try (Connection connection = getConnection()) {
			Map<String, Object> record = new HashMap<String, Object>();
			// The existing row is found by the job and meta table pair, so an update can change
			// other columns but never which pair it targets.
			dbJobSourceMetaTable.getRecord(connection,
					jobSourceMetaTable.getJobuid(), jobSourceMetaTable.getMetatableuid(), record);
			if (record.isEmpty()) {
				throw new JCSRuntimeException("JobSourceMetaTable does not exist! jobuid : "
						+ jobSourceMetaTable.getJobuid() + ", metatableuid : " + jobSourceMetaTable.getMetatableuid());
			}

			dbJobSourceMetaTable.update(connection, convertToRecord(jobSourceMetaTable, IDBJobSourceMetaTable.COLUMN_NAMES));
		}
		return jobSourceMetaTable;
	}
	
	public void deleteJobSourceMetaTablesByJobUidAndMetaTableUid(@NotNull @Uuid String jobUid, 
			@NotNull @Uuid String metaTableUid) throws SQLException {
		try (Connection connection = getConnection()) {
			dbJobSourceMetaTable.delete(connection, jobUid, metaTableUid);
		}
	}
	
	public void deleteJobSourceMetaTablesByJobUidAndMetaTableUids(@NotNull @Uuid String jobUid, 
			@NotEmpty Set<@Uuid String> metaTableUids) throws SQLException {
		try (Connection connection = getConnection()) {
			dbJobSourceMetaTable.delete(connection, jobUid, metaTableUids);
		}
	}
}
