/*
 * Checks job DAG UIDs and transaction-date fields, then reads or writes job DAG transaction-date
 * records through IDBJobDAGTxDate, and each public call opens and closes its own connection. Reads
 * turn raw column maps into DTOs with the Jackson ObjectMapper. Writes first confirm that the DAG
 * exists and pass the caller through the permission check. resetTxDate tries an update first and
 * falls back to an insert whose column map is built by reflecting the DTO's fields onto the known
 * column names.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBJobDAG;
import com.lanmeren.trinity.lib.db.IDBJobDAGTxDate;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.DateUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDAGTxDateDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

@Service
public class JobDAGTxDateAPI {
	@Autowired
	private IDBJobDAG dbJobDAG;

	@Autowired
	private IDBJobDAGTxDate dbJobDAGTxDate;

	@Autowired
	private AccessRightUtil accessRightUtil;

	@Autowired
	private DateUtil dateUtil;

	@Autowired
	private ObjectMapper mapper;

	public List<JobDAGTxDateDTO> getJobDAGTxDatesByJobDAGUids(Set<String> jobDAGUids) throws SQLException {
		// A single non-UUID entry fails the whole batch, and it does so before any connection is
		// opened.
		if (jobDAGUids.isEmpty() || jobDAGUids.stream().anyMatch(jobDAGUid -> !StrUtil.checkUUID(jobDAGUid))) {
			throw new JCSRuntimeException("Empty or contain invalid jobDAGUid : " + jobDAGUids);
		}
		try (Connection connection = ConnectionUtil.getConnection()) {
			// The list is fully collected inside the try block, so the connection closes only
			// after every row has been converted.
			return dbJobDAGTxDate.getRecordsByJobDAGUids(connection, jobDAGUids).stream().map(this::convertToDto).collect(Collectors.toList());
		}
	}

	public JobDAGTxDateDTO getJobDAGTxDateByJobDAGUid(String jobDAGUid) throws SQLException {
		if (!StrUtil.checkUUID(jobDAGUid)) {
			throw new JCSRuntimeException("Invalide value of jobDAGUid : " + jobDAGUid);
		}
		try (Connection connection = ConnectionUtil.getConnection()) {
			Map<String, Object> record = new HashMap<>();
			// The DAO fills the map passed in, and an empty map after the call means no row
			// matched, so the method returns null instead of a DTO.
			this.dbJobDAGTxDate.getRecordsByUuid(connection, jobDAGUid, record);
			if (record.isEmpty()) {
				return null;
			}
			return convertToDto(record);
		}
	}

	public int resetTxDate(JobDAGTxDateDTO jobDAGTxDateDto, User user) throws SQLException {
		// All validation, existence and permission checks happen here, so if any of them throws,
		// the insert below is never attempted.
		int executeCode = updateTxDate(jobDAGTxDateDto, user);
		// one updated row means the record already existed
		if (executeCode == 1) {
			return executeCode;
		}
		// Any other count, for example 0, leads to an insert on a second connection, so the update
		// and the insert do not share one connection.
		try (Connection connection = ConnectionUtil.getConnection()) {
			return dbJobDAGTxDate.insertRecord(connection, convertToMap(jobDAGTxDateDto));
		}
	}

	public int updateTxDate(JobDAGTxDateDTO jobDAGTxDateDto, User user) throws SQLException {
		String jobDAGUid = jobDAGTxDateDto.getJobdaguid();
		String txDate = jobDAGTxDateDto.getTxdate();
		Integer lastTaskDate = jobDAGTxDateDto.getLasttaskdate();
		Integer lastTaskTime = jobDAGTxDateDto.getLasttasktime();

		// Fields are checked in this order and only the first invalid one is reported.
		if (!StrUtil.checkUUID(jobDAGUid)) {
			throw new JCSRuntimeException("Invalid value of JobDAGUID : " + jobDAGUid);
		}
		if (!dateUtil.checkTxDate(txDate)) {
			throw new JCSRuntimeException("Invalid value of TxDate : " + txDate);
		}
		if (!dateUtil.checkTaskDate(lastTaskDate)) {
			throw new JCSRuntimeException("Invalid value of LastTaskDate : " + lastTaskDate);
		}
		if (!dateUtil.checkTaskTime(lastTaskTime)) {
			throw new JCSRuntimeException("Invalid value of LastTaskTime : " + lastTaskTime);
		}

		try (Connection connection = ConnectionUtil.getConnection()) {

			// Existence is checked before permission, so an unknown DAG yields JCSRuntimeException
			// rather than AccessDeniedException.
			if (!dbJobDAG.isJobDAGUidExisting(connection, jobDAGUid)) {
				throw new JCSRuntimeException("JobDAG does not exist!");
			}
			if (!accessRightUtil.checkJobDAGPermission(jobDAGUid, user, AccessRightUtil.RIGHT_RUN, AccessRightUtil.RIGHT_MODIFY)) {
				throw new AccessDeniedException("Permission deny!");

			}
			// The DAO's row count is returned as is, and resetTxDate treats exactly 1 as meaning
			// the record existed.
			return dbJobDAGTxDate.update(connection, jobDAGUid, txDate, lastTaskDate, lastTaskTime);
		}
	}

	private JobDAGTxDateDTO convertToDto(Map<String, Object> record) {
		return mapper.convertValue(record, JobDAGTxDateDTO.class);
	}

	private Map<String, Object> convertToMap(JobDAGTxDateDTO jobDAGTxDateDto) {
		// Only fields declared directly on JobDAGTxDateDTO are scanned, and each is matched
		// case-insensitively against COLUMN_NAMES, with the column's own spelling used as the key:
		// if COLUMN_NAMES held TxDate, a field txdate would become key TxDate. Fields with no
		// matching column are dropped.
		return Arrays.stream(JobDAGTxDateDTO.class.getDeclaredFields()).map(field -> {
			try {
				String name = field.getName();
				String match = Arrays.stream(IDBJobDAGTxDate.COLUMN_NAMES).filter(name::equalsIgnoreCase).findAny()
						.orElse(null);
				if (match == null) {
					return null;
				}

				// The fields may be private, so access is opened before reading the value.
				ReflectionUtils.makeAccessible(field);
				Object value = field.get(jobDAGTxDateDto);
				return new AbstractMap.SimpleEntry<>(match, value);
			} catch (IllegalAccessException e) {
				// A field that cannot be read is skipped rather than failing the whole conversion.
				e.printStackTrace();
				return null;
			}
		}).filter(Objects::nonNull).collect(HashMap::new, (m, entry) -> m.put(entry.getKey(), entry.getValue()),
				HashMap::putAll);
	}
}
