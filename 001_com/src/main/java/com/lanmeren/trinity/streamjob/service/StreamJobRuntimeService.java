/*
 * Reads and maintains runtime records keyed by stream job uid, using the stream job database
 * object to confirm that a target job exists and the runtime database object for the records
 * themselves. Every single-uid operation first checks the uid format with StrUtil.checkUUID, and
 * create and edit additionally look up both the job and any existing runtime record before
 * writing.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobRuntime;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.StreamJobRuntimeDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class StreamJobRuntimeService extends AbstractService<StreamJobRuntimeDTO> {
	private IDBStreamStreamJob dbStreamJob;
	private IDBStreamJobRuntime dbStreamJobRuntime;

	public StreamJobRuntimeService(IDBStreamStreamJob dbStreamJob,
			IDBStreamJobRuntime dbStreamJobRuntime) {
		this.dbStreamJob = dbStreamJob;
		this.dbStreamJobRuntime = dbStreamJobRuntime;
	}

	public StreamJobRuntimeDTO get(Connection con, String jobuid)
			throws SQLException {

		if (!StrUtil.checkUUID(jobuid)) {
			throw new RuntimeException("JobUid is invalid.");
		}

		// Unlike create and edit, this read does no existence check; the fetched record is
		// converted whatever it contains.
		return convertToDTO(dbStreamJobRuntime.getRecord(con, jobuid));
	}

	public List<StreamJobRuntimeDTO> getAll(Connection con) throws SQLException {
		return convertToDTOs(dbStreamJobRuntime.getAllRecords(con));
	}

	public List<StreamJobRuntimeDTO> getByUids(Connection con,
			Set<String> jobuids) throws SQLException {
		// removeIf changes the caller's set in place, quietly dropping malformed uids instead of
		// failing; if every uid is malformed an empty set is passed to the query.
		jobuids.removeIf(jobuid -> !StrUtil.checkUUID(jobuid));
		return convertToDTOs(dbStreamJobRuntime.getRecordsByIds(con, jobuids));
	}

	public String create(Connection con, StreamJobRuntimeDTO dto)
			throws SQLException {
		if (!StrUtil.checkUUID(dto.getJobuid())) {
			throw new RuntimeException("JobUid is invalid.");
		}

		// The job must exist before runtime info can be attached to it.
		if (dbStreamJob.getRecord(con, dto.getJobuid()).size() < 1) {
			throw new RuntimeException("Target streamJob not exist.");
		}

		if (dbStreamJobRuntime.getRecord(con, dto.getJobuid()).size() > 1) {
			throw new RuntimeException("Streamjob runtime info has already existed.");
		}
		
		dbStreamJobRuntime.insert(con, convertToRecord(dto, IDBStreamJobRuntime.COLUMN_NAMES));
		return dto.getJobuid();
	}

	public int edit(Connection con, StreamJobRuntimeDTO dto)
			throws SQLException {
		if (!StrUtil.checkUUID(dto.getJobuid())) {
			throw new RuntimeException("JobUid is invalid.");
		}

		if (dbStreamJob.getRecord(con, dto.getJobuid()).size() < 1) {
			throw new RuntimeException("Target streamJob not exist.");
		}

		// Edit requires an existing runtime record, so it never inserts one.
		if (dbStreamJobRuntime.getRecord(con, dto.getJobuid()).size() < 1) {
			throw new RuntimeException("Streamjob runtime info not exist.");
		}

		return dbStreamJobRuntime.update(con, convertToRecord(dto, IDBStreamJobRuntime.COLUMN_NAMES));
	}

	/**
	 * Removal only checks the uid format and returns the delete count, which the caller can test
	 * for zero when nothing matched.
	 */
	public int remove(Connection con, String jobuid) throws SQLException {
		if (!StrUtil.checkUUID(jobuid)) {
			throw new RuntimeException("JobUid is invalid.");
		}

		return dbStreamJobRuntime.delete(con, jobuid);
	}
}
