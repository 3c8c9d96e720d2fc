/*
 * Records and queries status history entries that link a stream job to a broker, using the job and
 * broker database objects to confirm that both exist before inserting or filtered reading. Reads
 * map each row through a private converter that copies six named columns into the DTO, rather than
 * through the inherited convertToDTO. The remove methods delete by log id, job, broker or time
 * without validation or existence checks and return the delete count.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobStatusHistory;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.StreamJobStatusHistoryDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StreamJobStatusHistoryService extends AbstractService<StreamJobStatusHistoryDTO> {
	
	private IDBStreamJobStatusHistory streamJobStatusHistory;
	private IDBStreamStreamJob streamStreamJob;
	private IDBStreamBroker streamBroker;
	

	public StreamJobStatusHistoryService(IDBStreamJobStatusHistory streamJobStatusHistory,
			IDBStreamStreamJob streamStreamJob, IDBStreamBroker streamBroker) {
		this.streamJobStatusHistory = streamJobStatusHistory;
		this.streamStreamJob = streamStreamJob;
		this.streamBroker = streamBroker;

	}

	/**
	 * Insert checks that the job and broker exist but, unlike the reads, does not check their uid
	 * format first; the returned Integer is whatever the insert call returns.
	 */
	public Integer insertJobStatusHistory(Connection con, StreamJobStatusHistoryDTO jobStatusHistoryDTO) throws Exception {
		if (streamStreamJob.getRecord(con, jobStatusHistoryDTO.getJobuid()).size() < 1) {
			throw new RuntimeException("Target streamJob not exist!");
		}
		if (streamBroker.getRecord(con, jobStatusHistoryDTO.getBrokeruid()).size() < 1) {
			throw new RuntimeException("Target broker not exist!");
		}
		Map<String, Object> map = convertToRecord(jobStatusHistoryDTO,IDBStreamJobStatusHistory.JOBSTATUSHISTORY_COLUMN_NAMES);
		return streamJobStatusHistory.insert(con, map);		
	}
	
	public List<StreamJobStatusHistoryDTO> getAllJobStatusHistory(Connection con) throws Exception{
		List<Map<String, Object>> records = streamJobStatusHistory.getAll(con);
		return records.stream().map(this::convertHistoryStatusToDTO).collect(Collectors.toList());
	}
	
	public List<StreamJobStatusHistoryDTO> getJobStatusHistory(Connection con, String jobuid, String brokeruid) throws Exception{
		if (!StrUtil.checkUUID(jobuid)) {
			throw new RuntimeException("JobUid is invalid: " + jobuid);
		}
		if (!StrUtil.checkUUID(brokeruid)) {
			throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
		}
		if (streamStreamJob.getRecord(con, jobuid).size() < 1) {
			throw new RuntimeException("Target streamJob not exist!");
		}
		if (streamBroker.getRecord(con, brokeruid).size() < 1) {
			throw new RuntimeException("Target broker not exist!");
		}
		
		// Both uids are validated and both targets confirmed before the combined query runs, so a
		// bad uid or missing target throws rather than giving an empty list.
		List<Map<String, Object>> records = streamJobStatusHistory.getRecords(con, jobuid, brokeruid);
		
		return records.stream().map(this::convertHistoryStatusToDTO).collect(Collectors.toList());
	}
	
	public List<StreamJobStatusHistoryDTO> getJobStatusHistoryByJob(Connection con, String jobuid) throws Exception{
		if (!StrUtil.checkUUID(jobuid)) {
			throw new RuntimeException("JobUid is invalid: " + jobuid);
		}
		if (streamStreamJob.getRecord(con, jobuid).size() < 1) {
			throw new RuntimeException("Target streamJob not exist!");
		}
		
		List<Map<String, Object>> records = streamJobStatusHistory.getRecordsByJob(con, jobuid);
		
		return records.stream().map(this::convertHistoryStatusToDTO).collect(Collectors.toList());
	}
	
	public List<StreamJobStatusHistoryDTO> getJobStatusHistoryByBroker(Connection con, String brokeruid) throws Exception{
		if (!StrUtil.checkUUID(brokeruid)) {
			throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
		}
		if (streamBroker.getRecord(con, brokeruid).size() < 1) {
			throw new RuntimeException("Target broker not exist!");
		}
		
		List<Map<String, Object>> records = streamJobStatusHistory.getRecordsByBroker(con, brokeruid);
				
		return records.stream().map(this::convertHistoryStatusToDTO).collect(Collectors.toList());
	}
	
	public int removeJobStatusHistoryByLogid(Connection con, Integer logid) throws Exception{
		return streamJobStatusHistory.delete(con, logid);
	}

	public int removeJobStatusHistoryByStreamJob(Connection con, String jobuid) throws Exception{
		return streamJobStatusHistory.deleteByStreamJob(con, jobuid);
	}

	public int removeJobStatusHistoryByBroker(Connection con, String brokeruid) throws Exception{
		return streamJobStatusHistory.deleteByBroker(con, brokeruid);
	}

	public int removeJobStatusHistoryByTime(Connection con, String logtime) throws Exception{
		 Date time;
		try {
			// The pattern takes a two-digit year, which SimpleDateFormat places within the window
			// from 80 years before to 20 years after the time the formatter is created; parsing is
			// lenient by default, uses the JVM time zone, and ignores text after the matched
			// prefix.
			time = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(logtime);
		} catch (ParseException e) {
			// The ParseException is not chained, so the caller sees only this message.
			throw new RuntimeException("Remove falied! Time format is invalid.");
		}

		return streamJobStatusHistory.deleteByTime(con, time);
	}
	
	/**
	 * Each cast requires the column type to match: logid must come back as an Integer and logtime
	 * as a java.util.Date or subclass, otherwise a ClassCastException is thrown.
	 */
	private StreamJobStatusHistoryDTO convertHistoryStatusToDTO(Map<String, Object> record) {
		StreamJobStatusHistoryDTO dto = new StreamJobStatusHistoryDTO((Integer) record.get("logid"));
		dto.setJobuid((String) record.get("jobuid"));
		dto.setBrokeruid((String) record.get("brokeruid"));
		dto.setLogcontent((String) record.get("logcontent"));
		dto.setStatus((String) record.get("status"));
		dto.setLogtime((Date) record.get("logtime"));
		return dto;
	}
	

}
