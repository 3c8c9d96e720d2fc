/*
 * Manages exclude frequencies, which are named records that each own a list of start and end time
 * pairs, and their links to jobs, job flows, job DAGs and frequencies. The data is stored through
 * DB helper objects that take a JDBC Connection and read or write Map records. Each public method
 * takes its own connection from ConnectionUtil and closes it in a finally block. The is*Existing
 * helpers each open and close a further connection of their own while the caller's connection
 * stays open. Create and edit validate the DTO, upper-case the name, write the main row and then
 * write the time rows with a running seq. The record with uid "global" and name "GLOBAL" is
 * reserved: the link add and remove methods skip it, and the get*Exclude readers delete link rows
 * whose ends no longer exist.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBExcludeFrequency;
import com.lanmeren.trinity.lib.db.IDBExcludeFrequencyList;
import com.lanmeren.trinity.lib.db.IDBFreqExclude;
import com.lanmeren.trinity.lib.db.IDBFrequency;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobDAG;
import com.lanmeren.trinity.lib.db.IDBJobDAGExclude;
import com.lanmeren.trinity.lib.db.IDBJobExclude;
import com.lanmeren.trinity.lib.db.IDBJobFlow;
import com.lanmeren.trinity.lib.db.IDBJobFlowExclude;
import com.lanmeren.trinity.lib.db.impl.DBExcludeFrequency;
import com.lanmeren.trinity.lib.db.impl.DBExcludeFrequencyList;
import com.lanmeren.trinity.lib.db.impl.DBFreqExclude;
import com.lanmeren.trinity.lib.db.impl.DBJob;
import com.lanmeren.trinity.lib.db.impl.DBJobDAG;
import com.lanmeren.trinity.lib.db.impl.DBJobDAGExclude;
import com.lanmeren.trinity.lib.db.impl.DBJobExclude;
import com.lanmeren.trinity.lib.db.impl.DBJobFlow;
import com.lanmeren.trinity.lib.db.impl.DBJobFlowExclude;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.ExcludeFrequencyDTO;
import com.lanmeren.trinity.web.model.ExcludeFrequencyListDTO;
import com.lanmeren.trinity.web.model.FreqExcludeDTO;
import com.lanmeren.trinity.web.model.JobDAGExcludeDTO;
import com.lanmeren.trinity.web.model.JobExcludeDTO;
import com.lanmeren.trinity.web.model.JobFlowExcludeDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring manages this bean. Its only field is the injected dbFreq; every method otherwise works on
 * local variables and a connection it obtains itself.
 */
@Service
public class ExcludeFrequencyAPI {
	
	/**
	 * This is the one DB helper supplied by Spring. It is used by isFreqUidExisting and
	 * getFreqExclude; every other DB helper is created with new inside the method that needs it.
	 */
	@Autowired
	private IDBFrequency dbFreq;

	/**
	 * Create Exclude Frequency Function
	 * @param excludeDto
	 * @return exclude frequency uid
	 * @throws SQLException
	 */
	public String createExcludeFrequency(ExcludeFrequencyDTO excludeDto) throws SQLException {
		// The uid is generated before anything is written, so the same value goes into the main
		// row, every time row and the return value.
		String newUid = UUID.randomUUID().toString();
		
		Connection conn=null;
		try{
			String excludefrequencyname = excludeDto.excludefrequencyname;
			// A null name or a zero-length name is rejected. A name made only of spaces passes
			// this check, because the string is not trimmed here.
			if(null == excludefrequencyname || excludefrequencyname.length() <= 0) {
				throw new JCSRuntimeException("Exclude Frequency Name can not be empty!");
			}
			// The reserved-name check trims the name and ignores case, so " Global " is rejected
			// just as "GLOBAL" is.
			if(excludefrequencyname.trim().equalsIgnoreCase("GLOBAL")) {
				throw new JCSRuntimeException("This name = 'GLOBAL' belongs to global exclude frequency exclusively!");
			}
			// Names are stored in upper case, and isExcludeFrequencyNameExisting upper-cases its
			// argument too. As a result, "daily" and "DAILY" count as the same name.
			excludefrequencyname = excludefrequencyname.toUpperCase();
			
			String description = excludeDto.description;
			// A missing description is stored as an empty string rather than null.
			if(null == description) {
				description = "";
			}
			
			String activate = excludeDto.activate;
			// activate must be exactly "1" or "0". Values such as " 1", "true" or null throw an
			// exception.
			if(null == activate || !(activate.equals("1") || activate.equals("0"))) {
				throw new JCSRuntimeException("Exclude Frequency activate value can only be 1 or 0!");
			}
			
			List<ExcludeFrequencyListDTO> list = excludeDto.excludeFreqList;
			
			Map<String, Object> excludeRecord = new HashMap<String, Object>();
			excludeRecord.put("excludefrequencyuid", newUid);
			excludeRecord.put("excludefrequencyname", excludefrequencyname);
			excludeRecord.put("description", description);
			excludeRecord.put("activate", activate);
			
			// The caller's DTO is overwritten with the values that were stored, so it comes back
			// carrying the new uid and the upper-cased name.
			excludeDto.excludefrequencyuid = newUid;
			excludeDto.excludefrequencyname = excludefrequencyname;
			excludeDto.description = description;
			excludeDto.activate = activate;
			
			IDBExcludeFrequency dbExclude = new DBExcludeFrequency();
			
			// This connection is used only for the inserts. The duplicate check below goes through
			// a helper that opens a separate connection.
			conn = ConnectionUtil.getConnection();
			
			// The duplicate check runs after all validation, so a request with a bad activate
			// value reports that error first, even when the name is a duplicate.
			if(isExcludeFrequencyNameExisting(excludefrequencyname)) {
				throw new JCSRuntimeException("Duplicate Exclude Frequency Name!");
			}
			
			// The main row is inserted before any time rows, so the time rows refer to a uid that
			// has already been written. An affected-row count below 1 is treated as failure.
			int ret = dbExclude.insert(conn, excludeRecord);
			if(ret < 1) {
				throw new JCSRuntimeException("Create Exclude Frequency fail!");
			}
			
			// When the list is null or empty, only the main row is created.
			if(null != list && list.size() > 0) {
				IDBExcludeFrequencyList dbExcludeList = new DBExcludeFrequencyList();
				
				int i = 0;
				for(ExcludeFrequencyListDTO each : list) {
					// The uid lookup runs again for every entry, each time on its own connection.
					// If it reports the uid missing, every entry is skipped and no error is
					// raised.
					if(!isExcludeFrequencyUidExisting(newUid)) {
						continue;
					}
					
					// An entry that lacks endtime or starttime is skipped without error. The code
					// does not compare the two values.
					Long endtime = each.endtime;
					if(null == endtime) {
						continue;
					}
					
					Long starttime = each.starttime;
					if(null == starttime) {
						continue;
					}
					
					// seq counts only entries that have both times, starting at 1. For example,
					// entries [ok, no starttime, ok] get seq 1 and 2.
					i++;
					
					Map<String, Object> listRecord = new HashMap<String, Object>();
					listRecord.put("endtime", endtime);
					listRecord.put("starttime", starttime);
					listRecord.put("seq", i);
					listRecord.put("excludefrequencyuid", newUid);
					// Any exception from the list insert is replaced by a generic message, and the
					// original cause is not attached.
					try {
						dbExcludeList.insert(conn, listRecord);
					}catch(Exception ex) {
						throw new JCSRuntimeException("Create Exclude Frequency fail!");
					}
				}
			}
		}finally{
			// Exceptions from close are swallowed, so they cannot hide an exception thrown in the
			// try block.
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return newUid;
	}
	
	/**
	 * Create Global Exclude Frequency Function
	 * @param excludeDto
	 * @return exclude frequency uid
	 * @throws SQLException
	 */
	public String createGlobalExcludeFrequency(ExcludeFrequencyDTO excludeDto) throws SQLException {
		// The global record always has this fixed uid, so at most one can exist. A second call is
		// stopped by the name check below.
		String newUid = "global";
		
		Connection conn=null;
		try{
			// The name is forced to "GLOBAL", and any name in the DTO is ignored.
			// createExcludeFrequency and editExcludeFrequency refuse this name for any other
			// record.
			String excludefrequencyname = "GLOBAL";
			
			String description = excludeDto.description;
			if(null == description) {
				description = "";
			}
			
			String activate = excludeDto.activate;
			if(null == activate || !(activate.equals("1") || activate.equals("0"))) {
				throw new JCSRuntimeException("Exclude Frequency activate value can only be 1 or 0!");
			}
			
			List<ExcludeFrequencyListDTO> list = excludeDto.excludeFreqList;
			
			Map<String, Object> excludeRecord = new HashMap<String, Object>();
			excludeRecord.put("excludefrequencyuid", newUid);
			excludeRecord.put("excludefrequencyname", excludefrequencyname);
			excludeRecord.put("description", description);
			excludeRecord.put("activate", activate);
			
			excludeDto.excludefrequencyuid = newUid;
			excludeDto.excludefrequencyname = excludefrequencyname;
			excludeDto.description = description;
			excludeDto.activate = activate;
			
			IDBExcludeFrequency dbExclude = new DBExcludeFrequency();
			
			conn = ConnectionUtil.getConnection();
			
			// Once a GLOBAL row exists, calling this method again throws "Duplicate Exclude
			// Frequency Name!".
			if(isExcludeFrequencyNameExisting(excludefrequencyname)) {
				throw new JCSRuntimeException("Duplicate Exclude Frequency Name!");
			}
			
			int ret = dbExclude.insert(conn, excludeRecord);
			if(ret < 1) {
				throw new JCSRuntimeException("Create Exclude Frequency fail!");
			}
			
			if(null != list && list.size() > 0) {
				IDBExcludeFrequencyList dbExcludeList = new DBExcludeFrequencyList();
				
				int i = 0;
				for(ExcludeFrequencyListDTO each : list) {
					// This is the same per-entry uid lookup as in createExcludeFrequency; if it
					// reports "global" missing, every entry is skipped.
					if(!isExcludeFrequencyUidExisting(newUid)) {
						continue;
					}
					
					Long endtime = each.endtime;
					if(null == endtime) {
						continue;
					}
					
					Long starttime = each.starttime;
					if(null == starttime) {
						continue;
					}
					
					// seq counts only the entries that have both times, starting at 1, as in
					// createExcludeFrequency.
					i++;
					
					Map<String, Object> listRecord = new HashMap<String, Object>();
					listRecord.put("endtime", endtime);
					listRecord.put("starttime", starttime);
					listRecord.put("seq", i);
					listRecord.put("excludefrequencyuid", newUid);
					try {
						dbExcludeList.insert(conn, listRecord);
					}catch(Exception ex) {
						throw new JCSRuntimeException("Create Exclude Frequency fail!");
					}
				}
			}
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return newUid;
	}
	
	/**
	 * Update Exclude Frequency Function
	 * @param excludelUid
	 * @param excludeDto
	 * @return exclude frequency uid
	 * @throws SQLException
	 */
	public String editExcludeFrequency(String excludelUid, ExcludeFrequencyDTO excludeDto) throws SQLException {
		
		Connection conn=null;
		try{
			// Only null is rejected here. Any other string goes to the existence lookup, which
			// throws if the uid is unknown.
			if(null == excludelUid) {
				throw new JCSRuntimeException("Exclude Frequency Uid can not be empty!");
			}
			// Existence is checked before the name is validated, so an unknown uid reports "does
			// not exist" whatever the DTO contains.
			if(!isExcludeFrequencyUidExisting(excludelUid)) {
				throw new JCSRuntimeException("Exclude Frequency Uid does not exist!");
			}
			
			String excludefrequencyname = "GLOBAL";
			// For the global record (uid "global" after trimming), the DTO name is ignored and the
			// name stays "GLOBAL". Every other record goes through the same name rules as
			// createExcludeFrequency.
			if(!excludelUid.trim().equals("global")) {
				excludefrequencyname = excludeDto.excludefrequencyname;
				if(null == excludefrequencyname || excludefrequencyname.length() <= 0) {
					throw new JCSRuntimeException("Exclude Frequency Name can not be empty!");
				}
				if(excludefrequencyname.trim().equalsIgnoreCase("GLOBAL")) {
					throw new JCSRuntimeException("This name = 'GLOBAL' belongs to global exclude frequency exclusively!");
				}
				excludefrequencyname = excludefrequencyname.toUpperCase();
			}
			
			String description = excludeDto.description;
			if(null == description) {
				description = "";
			}
			
			String activate = excludeDto.activate;
			if(null == activate || !(activate.equals("1") || activate.equals("0"))) {
				throw new JCSRuntimeException("Exclude Frequency activate value can only be 1 or 0!");
			}
			
			List<ExcludeFrequencyListDTO> list = excludeDto.excludeFreqList;
			
			IDBExcludeFrequency dbExclude = new DBExcludeFrequency();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> excludeRecord = new HashMap<String, Object>();
			// The full stored row is loaded into excludeRecord. Columns not overwritten below pass
			// unchanged into the update.
			dbExclude.getRecord(conn, excludelUid, excludeRecord);
			if(excludeRecord.size() < 1) {
				throw new JCSRuntimeException("Exclude Frequency Uid does not exist!");
			}
			// The stored name is kept so the code can decide whether the name really changes.
			String oldName = (String) excludeRecord.get("excludefrequencyname");
			excludeRecord.put("excludefrequencyname", excludefrequencyname);
			excludeRecord.put("description", description);
			excludeRecord.put("activate", activate);
			
			excludeDto.excludefrequencyname = excludefrequencyname;
			excludeDto.description = description;
			excludeDto.activate = activate;
			
			// The comparison ignores case, so saving stored "ABC" as "abc" skips the duplicate
			// check and cannot collide with its own row. For the global record both values are
			// "GLOBAL", so the check is always skipped.
			if(!oldName.equalsIgnoreCase(excludefrequencyname)) {
				if(isExcludeFrequencyNameExisting(excludefrequencyname)) {
					throw new JCSRuntimeException("Duplicate Exclude Frequency Name!");
				}
			}
			
			// The update is keyed by the uid argument. Zero affected rows is reported as a missing
			// uid.
			int ret = dbExclude.update(conn, excludelUid, excludeRecord);
			if(ret < 1) {
				throw new JCSRuntimeException("This Exclude Frequency Uid does not exist!");
			}
			
			// The time rows are replaced only when the new list has entries. A null or empty list
			// leaves the existing rows as they are.
			if(null != list && list.size() > 0) {
				IDBExcludeFrequencyList dbExcludeList = new DBExcludeFrequencyList();
				
				// All old rows for this uid are deleted first, and the new ones are numbered again
				// from 1. For example, five stored rows replaced by a list of [ok, no endtime, ok]
				// leave two rows with seq 1 and 2.
				dbExcludeList.delete(conn, excludelUid);
				
				int i = 0;
				// Unlike create, there is no per-entry uid lookup here, because existence was
				// already checked above.
				for(ExcludeFrequencyListDTO each : list) {
					
					Long endtime = each.endtime;
					if(null == endtime) {
						continue;
					}
					
					Long starttime = each.starttime;
					if(null == starttime) {
						continue;
					}
					
					i++;
					
					Map<String, Object> listRecord = new HashMap<String, Object>();
					listRecord.put("endtime", endtime);
					listRecord.put("starttime", starttime);
					listRecord.put("seq", i);
					listRecord.put("excludefrequencyuid", excludelUid);
					try {
						dbExcludeList.insert(conn, listRecord);
					}catch(Exception ex) {
						throw new JCSRuntimeException("Update Exclude Frequency fail!");
					}
				}
			}
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		// The uid is returned exactly as passed in, without trimming.
		return excludelUid;
	}
	
	/**
	 * Remove Exclude Frequency Function
	 * @param excludelUid
	 * @return success message
	 * @throws SQLException
	 */
	public String removeExcludeFrequency(String excludelUid) throws SQLException {
		
		Connection conn=null;
		try{
			if(null == excludelUid) {
				throw new JCSRuntimeException("Exclude Frequency Uid can not be empty!");
			}
			
			IDBExcludeFrequency dbExclude = new DBExcludeFrequency();
			
			conn = ConnectionUtil.getConnection();
			
			// The main row is deleted first. If no row matched, the method throws before any link
			// or time rows are touched.
			int ret = dbExclude.delete(conn, excludelUid);
			if(ret < 1) {
				throw new JCSRuntimeException("This Exclude Frequency Uid does not exist!");
			}
			
			// The delete results from here on are ignored, so a record with no time rows or links
			// still counts as removed.
			IDBExcludeFrequencyList dbExcludeList = new DBExcludeFrequencyList();
			dbExcludeList.delete(conn, excludelUid);
			
			IDBJobExclude dbJobExclude = new DBJobExclude();
			dbJobExclude.deleteByExcludeFreq(conn, excludelUid);
			
			// Job DAG links are not deleted here. getJobDAGExclude deletes them later, once it
			// finds that their exclude uid no longer exists.
			IDBJobFlowExclude dbJobFlowExclude = new DBJobFlowExclude();
			dbJobFlowExclude.delete(conn, excludelUid);
			
			IDBFreqExclude dbFreqExclude = new DBFreqExclude();
			dbFreqExclude.delete(conn, excludelUid);
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		// On success the method returns this fixed message, never the uid.
		return "Remove Exclude Frequency success.";
	}
	
	/**
	 * Get Exclude Frequency by Uid Function
	 * @param excludelUid
	 * @return exclude frequency
	 * @throws SQLException
	 */
	public ExcludeFrequencyDTO getExcludeFrequencyByExcludeFrequencyUid(String excludelUid) throws SQLException {
		ExcludeFrequencyDTO excludeDto = new ExcludeFrequencyDTO();
		Connection conn=null;
		try{
			if(null == excludelUid) {
				throw new JCSRuntimeException("Exclude Frequency Uid can not be empty!");
			}
			
			// Existence is checked through a helper on its own connection, and the record size is
			// checked again below on this connection.
			if(!isExcludeFrequencyUidExisting(excludelUid)) {
				throw new JCSRuntimeException("Exclude Frequency Uid does not exist!");
			}
			
			IDBExcludeFrequency dbExclude = new DBExcludeFrequency();
			IDBExcludeFrequencyList dbExcludeList = new DBExcludeFrequencyList();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> record = new HashMap<String, Object>();
			dbExclude.getRecord(conn, excludelUid, record);
			
			// The record is converted before the size check. If the map is empty, the DTO would
			// hold nulls, but the check throws before it is returned.
			excludeDto = convertExcludeFrequencyToDTO(record);
			
			if(record.size() <= 0) {
				throw new JCSRuntimeException("Exclude Frequency does not exist!");
			}
			
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// The time rows keep the order the DB helper returns them in. No sorting by seq
			// happens here.
			dbExcludeList.getRecordsByExcludeFreqUid(conn, excludelUid, records);
			List<ExcludeFrequencyListDTO> excludeList = new ArrayList<ExcludeFrequencyListDTO>();
			for(Map<String, Object> map : records) {
				excludeList.add(convertExcludeFrequencyListToDTO(map));
			}
			// excludeFreqList is always set to a non-null list, which is empty when the record has
			// no time rows.
			excludeDto.excludeFreqList = excludeList;
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return excludeDto;
	}
	
	/**
	 * Get Exclude Frequency by Name Function
	 * @param excludeName
	 * @return exclude frequency
	 * @throws SQLException
	 */
	public ExcludeFrequencyDTO getExcludeFrequencyByExcludeFrequencyName(String excludeName) throws SQLException {
		ExcludeFrequencyDTO excludeDto = new ExcludeFrequencyDTO();
		Connection conn=null;
		try{
			if(null == excludeName) {
				throw new JCSRuntimeException("Exclude Frequency Name can not be empty!");
			}
			
			// The helper upper-cases its own copy of the name, so lookups by "daily" and "DAILY"
			// behave the same.
			if(!isExcludeFrequencyNameExisting(excludeName)) {
				throw new JCSRuntimeException("Exclude Frequency Name does not exist!");
			}
			
			IDBExcludeFrequency dbExclude = new DBExcludeFrequency();
			IDBExcludeFrequencyList dbExcludeList = new DBExcludeFrequencyList();
			
			conn = ConnectionUtil.getConnection();
			
			// The name is upper-cased to match the stored form before the record is read.
			excludeName = excludeName.toUpperCase();
			Map<String, Object> record = new HashMap<String, Object>();
			dbExclude.getRecordByName(conn, excludeName, record);
			
			excludeDto = convertExcludeFrequencyToDTO(record);
			
			if(record.size() <= 0) {
				throw new JCSRuntimeException("Exclude Frequency does not exist!");
			}
			
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// Time rows are fetched by the uid read from the record, which
			// convertExcludeFrequencyToDTO has trimmed.
			dbExcludeList.getRecordsByExcludeFreqUid(conn, excludeDto.excludefrequencyuid, records);
			List<ExcludeFrequencyListDTO> excludeList = new ArrayList<ExcludeFrequencyListDTO>();
			for(Map<String, Object> map : records) {
				excludeList.add(convertExcludeFrequencyListToDTO(map));
			}
			excludeDto.excludeFreqList = excludeList;
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return excludeDto;
	}
	
	/**
	 * Get All Exclude Frequency Function
	 * @return exclude frequency list
	 * @throws SQLException
	 */
	public List<ExcludeFrequencyDTO> getAllExcludeFrequency() throws SQLException {
		List<ExcludeFrequencyDTO> excludesDto = new ArrayList<ExcludeFrequencyDTO>();
		Connection conn=null;
		try{
			IDBExcludeFrequency dbExclude = new DBExcludeFrequency();
			IDBExcludeFrequencyList dbExcludeList = new DBExcludeFrequencyList();
			
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> excludeRecords = new Vector<Map<String, Object>>();
			// One connection serves all queries: one to list the records, then one time-row query
			// per record. An empty table returns an empty list. The global record is included if
			// it exists.
			dbExclude.getRecords(conn, excludeRecords);
			
			for(Map<String, Object> excludeRecord : excludeRecords) {
				ExcludeFrequencyDTO excludeDto = convertExcludeFrequencyToDTO(excludeRecord);
				
				Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
				dbExcludeList.getRecordsByExcludeFreqUid(conn, excludeDto.excludefrequencyuid, records);
				List<ExcludeFrequencyListDTO> excludeList = new ArrayList<ExcludeFrequencyListDTO>();
				for(Map<String, Object> map : records) {
					excludeList.add(convertExcludeFrequencyListToDTO(map));
				}
				excludeDto.excludeFreqList = excludeList;
				
				excludesDto.add(excludeDto);
			}
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return excludesDto;
	}
	
	/**
	 * Add Job Exclude Function
	 * @param jobExcludesDto
	 * @return job uid
	 * @throws SQLException
	 */

	public String addJobExclude(List<JobExcludeDTO> jobExcludesDto) throws SQLException {
		// The list must hold at least one element. Each element must be non-null, because its
		// fields are read directly.
		if(null == jobExcludesDto || jobExcludesDto.size() < 1) {
			throw new JCSRuntimeException("Job Uid or Exclude Frequency Uid List can not be empty!");
		}
		
		// The uids of successful inserts collect here, each followed by "/".
		StringBuffer retMsg = new StringBuffer("");
		
		Connection conn=null;
		try{
			IDBJobExclude dbJobExclude = new DBJobExclude();
			
			conn = ConnectionUtil.getConnection();
			
			for(JobExcludeDTO jobExcludeDto : jobExcludesDto) {
				String jobuid = jobExcludeDto.jobuid;
				String excludefrequencyuid = jobExcludeDto.excludefrequencyuid;
				
				// Entries with a null or unknown job uid are skipped. The three lookups per entry
				// each open their own connection.
				if(null == jobuid || !isJobUidExisting(jobuid)) {
					continue;
				}
				// Links to the global record are never created, and neither are links to an
				// unknown exclude uid.
				if(null == excludefrequencyuid || excludefrequencyuid.trim().equals("global") || !isExcludeFrequencyUidExisting(excludefrequencyuid)) {
					continue;
				}
				
				// Existing pairs are skipped, so repeating a request inserts nothing and the
				// repeat is not reported in the result.
				if(isJobExcludePKExisting(jobuid, excludefrequencyuid)) {
					continue;
				}
				
				Map<String, Object> jobExcludeRecord = new HashMap<String, Object>();
				jobExcludeRecord.put("JobUID", jobuid);
				jobExcludeRecord.put("ExcludeFrequencyUID", excludefrequencyuid);
				
				int ret = dbJobExclude.insert(conn, jobExcludeRecord);
				// Only inserts that affected a row add the job uid to the result.
				if(ret > 0) {
					retMsg.append(jobuid+"/");
				}
			}
			
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		// The trailing "/" is cut off: inserts for j1 and j2 give "j1/j2/", which becomes "j1/j2".
		// When nothing was inserted, the result is "".
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}
	
	/**
	 * Remove Job Exclude Function
	 * @param jobExcludesDto
	 * @return job uid
	 * @throws SQLException
	 */
	public String removeJobExclude(List<JobExcludeDTO> jobExcludesDto) throws SQLException {
		if(null == jobExcludesDto || jobExcludesDto.size() < 1) {
			throw new JCSRuntimeException("Job Uid or Exclude Frequency Uid List can not be empty!");
		}
		
		StringBuffer retMsg = new StringBuffer("");
		
		Connection conn=null;
		try{
			IDBJobExclude dbJobExclude = new DBJobExclude();
			
			conn = ConnectionUtil.getConnection();
			
			for(JobExcludeDTO jobExcludeDto : jobExcludesDto) {
				String jobuid = jobExcludeDto.jobuid;
				String excludefrequencyuid = jobExcludeDto.excludefrequencyuid;
				
				// Removal does not check whether the job or exclude exists. The delete count alone
				// decides what is reported.
				if(null == jobuid) {
					continue;
				}
				// Links to "global" are never removed through this method.
				if(null == excludefrequencyuid || excludefrequencyuid.trim().equals("global")) {
					continue;
				}
				
				// Pairs that matched no row are left out of the result.
				int ret = dbJobExclude.deleteByPKs(conn, jobuid, excludefrequencyuid);
				if(ret > 0) {
					retMsg.append(jobuid+"/");
				}
			}
			
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		
		return retMsgStr;
	}
	
	/**
	 * Get Job Exclude by Exclude Frequency Uid
	 * @param excludeUid
	 * @return job exclude list
	 * @throws SQLException
	 */
	public List<JobExcludeDTO> getJobExclude(String excludeUid) throws SQLException {
		List<JobExcludeDTO> jobExcludesDto = new ArrayList<JobExcludeDTO>();
		
		Connection conn=null;
		try{
			if(null == excludeUid) {
				throw new JCSRuntimeException("Exclude Frequency Uid can not be empty!");
			}
			
			IDBJobExclude dbJobExclude = new DBJobExclude();
			IDBJob dbJob = new DBJob();
			
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> jobExcludeRecords = new Vector<Map<String, Object>>();
			// The link rows are read by exclude uid; each row only carries the two uids until it
			// is enriched below.
			dbJobExclude.getRecordsByExcludeFreqUid(conn, excludeUid, jobExcludeRecords);
			
			for(Map<String, Object> jobExcludeRecord : jobExcludeRecords) {
				JobExcludeDTO jobExcludeDto = convertJobExcludeToDTO(jobExcludeRecord);
				
				// A link is returned only when both its job and its exclude frequency still exist.
				// Otherwise the stale link row is deleted, so this read can also change data.
				if(isJobUidExisting(jobExcludeDto.jobuid) && isExcludeFrequencyUidExisting(jobExcludeDto.excludefrequencyuid)) {
					Map<String, Object> jobRecord = new HashMap<String, Object>();
					// The extended job record supplies the entity, category and job names used for
					// display.
					dbJob.getRecordExByUID(conn, jobExcludeDto.jobuid, jobRecord);
					
					jobExcludeDto.entityName = (String) jobRecord.get("BusEntityName");
					jobExcludeDto.categoryName = (String) jobRecord.get("CategoryName");
					jobExcludeDto.jobName = (String) jobRecord.get("JobName");
					jobExcludeDto.description = (String) jobRecord.get("Description");
					// The parts are joined with "::", for example entity "FIN", category "ETL" and
					// job "LOAD" give "FIN::ETL::LOAD".
					jobExcludeDto.job_full_name = jobExcludeDto.entityName+"::"+jobExcludeDto.categoryName+"::"+jobExcludeDto.jobName;
					jobExcludesDto.add(jobExcludeDto);
				}else {
					// The stale link is deleted on this method's connection, and it is left out of
					// the result.
					dbJobExclude.deleteByPKs(conn, jobExcludeDto.jobuid, jobExcludeDto.excludefrequencyuid);
				}
			}
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return jobExcludesDto;
	}
	
	/**
	 * Add Job Flow Exclude Function
	 * @param jobFlowExcludesDto
	 * @return job flow uid
	 * @throws SQLException
	 */
	public String addJobFlowExclude(List<JobFlowExcludeDTO> jobFlowExcludesDto) throws SQLException {
		// Job flow links follow the same rules as addJobExclude: unknown ends, "global" and
		// existing pairs are skipped.
		if(null == jobFlowExcludesDto || jobFlowExcludesDto.size() < 1) {
			throw new JCSRuntimeException("JobFlow Uid or Exclude Frequency Uid List can not be empty!");
		}
		
		StringBuffer retMsg = new StringBuffer("");
		
		Connection conn=null;
		try{
			IDBJobFlowExclude dbJobFlowExclude = new DBJobFlowExclude();
			
			conn = ConnectionUtil.getConnection();
			
			for(JobFlowExcludeDTO jobFlowExcludeDto : jobFlowExcludesDto) {
				String jobflowuid = jobFlowExcludeDto.jobflowuid;
				String excludefrequencyuid = jobFlowExcludeDto.excludefrequencyuid;
				
				if(null == jobflowuid || !isJobFlowUidExisting(jobflowuid)) {
					continue;
				}
				if(null == excludefrequencyuid || excludefrequencyuid.trim().equals("global") || !isExcludeFrequencyUidExisting(excludefrequencyuid)) {
					continue;
				}
				
				if(isJobFlowExcludePKExisting(jobflowuid, excludefrequencyuid)) {
					continue;
				}
				
				Map<String, Object> jobFlowExcludeRecord = new HashMap<String, Object>();
				// The record keys here are lowercase, matching what convertJobFlowExcludeToDTO
				// reads back.
				jobFlowExcludeRecord.put("jobflowuid", jobflowuid);
				jobFlowExcludeRecord.put("excludefrequencyuid", excludefrequencyuid);
				
				int ret = dbJobFlowExclude.insert(conn, jobFlowExcludeRecord);
				if(ret > 0) {
					retMsg.append(jobflowuid+"/");
				}
			}
			
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		// The result is the job flow uids joined by "/", or "" when nothing was inserted.
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		
		return retMsgStr;
	}
	
	/**
	 * Remove Job Flow Exclude Function
	 * @param jobFlowExcludesDto
	 * @return job flow uid
	 * @throws SQLException
	 */
	public String removeJobFlowExclude(List<JobFlowExcludeDTO> jobFlowExcludesDto) throws SQLException {
		if(null == jobFlowExcludesDto || jobFlowExcludesDto.size() < 1) {
			throw new JCSRuntimeException("JobFlow Uid or Exclude Frequency Uid List can not be empty!");
		}
		
		StringBuffer retMsg = new StringBuffer("");
		
		Connection conn=null;
		try{
			IDBJobFlowExclude dbJobFlowExclude = new DBJobFlowExclude();
			
			conn = ConnectionUtil.getConnection();
			
			for(JobFlowExcludeDTO jobFlowExcludeDto : jobFlowExcludesDto) {
				String jobflowuid = jobFlowExcludeDto.jobflowuid;
				String excludefrequencyuid = jobFlowExcludeDto.excludefrequencyuid;
				
				if(null == jobflowuid) {
					continue;
				}
				// The global record is skipped, and no existence lookups are made before the
				// delete.
				if(null == excludefrequencyuid || excludefrequencyuid.trim().equals("global")) {
					continue;
				}
				
				// Only deletes that removed a row are reported.
				int ret = dbJobFlowExclude.deleteByPKs(conn, jobflowuid, excludefrequencyuid);
				if(ret > 0) {
					retMsg.append(jobflowuid+"/");
				}
			}
			
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		
		return retMsgStr;
	}
	
	/**
	 * Get Job Flow Exclude by Exclude Frequency Uid
	 * @param excludeUid
	 * @return JobFlowExcludeDTO list
	 * @throws SQLException
	 */
	public List<JobFlowExcludeDTO> getJobFlowExclude(String excludeUid) throws SQLException {
		List<JobFlowExcludeDTO> jobFlowExcludesDto = new ArrayList<JobFlowExcludeDTO>();
		Connection conn=null;
		try{
			if(null == excludeUid) {
				throw new JCSRuntimeException("Exclude Frequency Uid can not be empty!");
			}
			
			IDBJobFlowExclude dbJobFlowExclude = new DBJobFlowExclude();
			IDBJobFlow dbJobFlow = new DBJobFlow();
			
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> jobFlowExcludeRecords = new Vector<Map<String, Object>>();
			// The job flow links are read for the given exclude uid. A null uid has already thrown
			// above.
			dbJobFlowExclude.getRecordsByExcludeFreqUid(conn, excludeUid, jobFlowExcludeRecords);
			
			for(Map<String, Object> jobFlowExcludeRecord : jobFlowExcludeRecords) {
				JobFlowExcludeDTO jobFlowExcludeDto = convertJobFlowExcludeToDTO(jobFlowExcludeRecord);
				
				// As in getJobExclude, links with a missing job flow or exclude frequency are
				// deleted instead of returned.
				if(isJobFlowUidExisting(jobFlowExcludeDto.jobflowuid) && isExcludeFrequencyUidExisting(jobFlowExcludeDto.excludefrequencyuid)) {
					Map<String, Object> jobFlowRecord = new HashMap<String, Object>();
					dbJobFlow.getRecordExByUID(conn, jobFlowExcludeDto.jobflowuid, jobFlowRecord);
					
					jobFlowExcludeDto.entityName = (String) jobFlowRecord.get("BusEntityName");
					jobFlowExcludeDto.categoryName = (String) jobFlowRecord.get("CategoryName");
					jobFlowExcludeDto.flowName = (String) jobFlowRecord.get("FlowName");
					jobFlowExcludeDto.description = (String) jobFlowRecord.get("Description");
					// The display name is entity::category::flow, for example
					// "FIN::ETL::DAILY_FLOW".
					jobFlowExcludeDto.jobflow_full_name = jobFlowExcludeDto.entityName+"::"+jobFlowExcludeDto.categoryName+"::"+jobFlowExcludeDto.flowName;
					jobFlowExcludesDto.add(jobFlowExcludeDto);
				}else {
					dbJobFlowExclude.deleteByPKs(conn, jobFlowExcludeDto.jobflowuid, jobFlowExcludeDto.excludefrequencyuid);
				}
			}
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return jobFlowExcludesDto;
	}
	
	/**
	 * Get Job DAG Exclude by Exclude Frequency Uid
	 * @param excludeUid
	 * @return JobDAGExcludeDTO list
	 * @throws SQLException
	 */
	public List<JobDAGExcludeDTO> getJobDAGExclude(String excludeUid) throws SQLException {
		List<JobDAGExcludeDTO> jobDAGExcludesDto = new ArrayList<JobDAGExcludeDTO>();
		Connection conn=null;
		try{
			if(null == excludeUid) {
				throw new JCSRuntimeException("Exclude Frequency Uid can not be empty!");
			}
			
			// Job DAG links are only read and cleaned up here; this class has no method that adds
			// or removes them.
			IDBJobDAGExclude dbJobDAGExclude = new DBJobDAGExclude();
			IDBJobDAG dbJobDAG = new DBJobDAG();
			
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> jobDAGExcludeRecords = new Vector<Map<String, Object>>();
			dbJobDAGExclude.getRecordsByExcludeFreqUid(conn, excludeUid, jobDAGExcludeRecords);
			
			for(Map<String, Object> jobDAGExcludeRecord : jobDAGExcludeRecords) {
				JobDAGExcludeDTO jobDAGExcludeDto = convertJobDAGExcludeToDTO(jobDAGExcludeRecord);
				
				// A link is kept only if both the DAG and the exclude frequency still exist. This
				// is also how DAG links are cleared after removeExcludeFrequency.
				if(isJobDAGUidExisting(jobDAGExcludeDto.jobdaguid) && isExcludeFrequencyUidExisting(jobDAGExcludeDto.excludefrequencyuid)) {
					Map<String, Object> jobDAGRecord = new HashMap<String, Object>();
					dbJobDAG.getRecordExByUID(conn, jobDAGExcludeDto.jobdaguid, jobDAGRecord);
					
					jobDAGExcludeDto.entityName = (String) jobDAGRecord.get("BusEntityName");
					jobDAGExcludeDto.categoryName = (String) jobDAGRecord.get("CategoryName");
					jobDAGExcludeDto.dagName = (String) jobDAGRecord.get("DAGName");
					jobDAGExcludeDto.description = (String) jobDAGRecord.get("Description");
					// The display name is entity::category::dag name, built the same way as for
					// jobs.
					jobDAGExcludeDto.jobdag_full_name = jobDAGExcludeDto.entityName+"::"+jobDAGExcludeDto.categoryName+"::"+jobDAGExcludeDto.dagName;
					jobDAGExcludesDto.add(jobDAGExcludeDto);
				}else {
					// The stale DAG link is deleted and left out of the result.
					dbJobDAGExclude.deleteByPKs(conn, jobDAGExcludeDto.jobdaguid, jobDAGExcludeDto.excludefrequencyuid);
				}
			}
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return jobDAGExcludesDto;
	}

	/**
	 * Add Frequency Exclude Function
	 * @param freqExcludesDto
	 * @return frequency uid
	 * @throws SQLException
	 */
	public String addFreqExclude(List<FreqExcludeDTO> freqExcludesDto) throws SQLException {
		// Frequency links follow the same add rules as job links, checked against dbFreq.
		if(null == freqExcludesDto || freqExcludesDto.size() < 1) {
			throw new JCSRuntimeException("Frequency Uid or Exclude Frequency Uid List can not be empty!");
		}
		
		StringBuffer retMsg = new StringBuffer("");
		Connection conn=null;
		try{
			IDBFreqExclude dbFreqExclude = new DBFreqExclude();
			
			conn = ConnectionUtil.getConnection();
			
			for(FreqExcludeDTO freqExcludeDto : freqExcludesDto) {
				String frequencyuid = freqExcludeDto.frequencyuid;
				String excludefrequencyuid = freqExcludeDto.excludefrequencyuid;
				
				if(null == frequencyuid || !isFreqUidExisting(frequencyuid)) {
					continue;
				}
				// "global" and unknown exclude uids are skipped.
				if(null == excludefrequencyuid || excludefrequencyuid.trim().equals("global") || !isExcludeFrequencyUidExisting(excludefrequencyuid)) {
					continue;
				}
				
				// An already linked pair is skipped without being reported.
				if(isFreqExcludePKExisting(frequencyuid, excludefrequencyuid)) {
					continue;
				}
				
				Map<String, Object> freqExcludeRecord = new HashMap<String, Object>();
				freqExcludeRecord.put("frequencyuid", frequencyuid);
				freqExcludeRecord.put("excludefrequencyuid", excludefrequencyuid);
				
				// Only inserts that affected a row add the frequency uid to the result.
				int ret = dbFreqExclude.insert(conn, freqExcludeRecord);
				if(ret > 0) {
					retMsg.append(frequencyuid+"/");
				}
			}
			
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		// The result is the frequency uids joined by "/", for example "f1/f2", or "".
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		
		return retMsgStr;
	}
	
	/**
	 * Remove Frequency Exclude Function
	 * @param freqExcludesDto
	 * @return frequency uid
	 * @throws SQLException
	 */
	public String removeFreqExclude(List<FreqExcludeDTO> freqExcludesDto) throws SQLException {
		if(null == freqExcludesDto || freqExcludesDto.size() < 1) {
			throw new JCSRuntimeException("Frequency Uid or Exclude Frequency Uid List can not be empty!");
		}
		
		StringBuffer retMsg = new StringBuffer("");
		Connection conn=null;
		try{
			IDBFreqExclude dbFreqExclude = new DBFreqExclude();
			
			conn = ConnectionUtil.getConnection();
			
			for(FreqExcludeDTO freqExcludeDto : freqExcludesDto) {
				String frequencyuid = freqExcludeDto.frequencyuid;
				String excludefrequencyuid = freqExcludeDto.excludefrequencyuid;
				
				if(null == frequencyuid) {
					continue;
				}
				// The global record is never unlinked here. Pairs with no matching row are simply
				// not reported.
				if(null == excludefrequencyuid || excludefrequencyuid.trim().equals("global")) {
					continue;
				}
				
				int ret = dbFreqExclude.deleteByPKs(conn, frequencyuid, excludefrequencyuid);
				if(ret > 0) {
					retMsg.append(frequencyuid+"/");
				}
			}
			
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		
		return retMsgStr;
	}
	
	/**
	 * Get Frequency Exclude by Exclude Frequency Uid
	 * @param excludeUid
	 * @return FreqExcludeDTO list
	 * @throws SQLException
	 */
	public List<FreqExcludeDTO> getFreqExclude(String excludeUid) throws SQLException {
		List<FreqExcludeDTO> freqExcludesDto = new ArrayList<FreqExcludeDTO>();
		Connection conn=null;
		try{
			if(null == excludeUid) {
				throw new JCSRuntimeException("Exclude Frequency Uid can not be empty!");
			}
			
			IDBFreqExclude dbFreqExclude = new DBFreqExclude();
			
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> freqExcludeRecords = new Vector<Map<String, Object>>();
			dbFreqExclude.getRecordsByExcludeFreqUid(conn, excludeUid, freqExcludeRecords);
			
			for(Map<String, Object> freqExcludeRecord : freqExcludeRecords) {
				FreqExcludeDTO freqExcludeDto = convertFreqExcludeToDTO(freqExcludeRecord);
				
				// A link is returned only when both the frequency and the exclude frequency exist.
				// Otherwise the link row is deleted.
				if(isFreqUidExisting(freqExcludeDto.frequencyuid) && isExcludeFrequencyUidExisting(freqExcludeDto.excludefrequencyuid)) {
					Map<String, Object> freqRecord = new HashMap<String, Object>();
					// The frequency record is read through the injected dbFreq, on this method's
					// connection.
					dbFreq.getRecordExByUID(conn, freqExcludeDto.frequencyuid, freqRecord);
					
					// The category prefix is added only when it is non-blank. For example,
					// category "DAILY" and name "EOD" give "DAILY.EOD", while a blank category
					// gives just "EOD".
					String name = "";
					String category = (String) freqRecord.get("freqcategoryname");
					if(null != category && !category.trim().equals("")) {
						name = name + category + ".";
					}
					name = name + freqRecord.get("frequencyname");
					freqExcludeDto.freq_full_name = name;
					freqExcludeDto.description = (String) freqRecord.get("description");
					freqExcludesDto.add(freqExcludeDto);
				}else {
					// The stale frequency link is deleted and left out of the result.
					dbFreqExclude.deleteByPKs(conn, freqExcludeDto.frequencyuid, freqExcludeDto.excludefrequencyuid);
				}
			}
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return freqExcludesDto;
	}
	
	/**
	 * check if this exclude frequency uid exist
	 * @param uid
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean isExcludeFrequencyUidExisting(String uid) throws SQLException {
		// This and the other is*Existing helpers each open and close their own connection. None of
		// them joins a caller's connection.
		boolean ret = false;
		Connection conn=null;
		try{
			IDBExcludeFrequency dbExclude = new DBExcludeFrequency();
			
			conn = ConnectionUtil.getConnection();
			
			ret = dbExclude.isUidExisting(conn, uid);
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return ret;
	}
	
	/**
	 * check if this exclude frequency name exist
	 * @param name
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean isExcludeFrequencyNameExisting(String name) throws SQLException {
		boolean ret = false;
		Connection conn=null;
		try{
			IDBExcludeFrequency dbExclude = new DBExcludeFrequency();
			
			conn = ConnectionUtil.getConnection();
			
			// The argument must be non-null, because toUpperCase would throw. conn is assigned
			// before that call, so finally still closes it.
			name = name.toUpperCase();
			ret = dbExclude.isNameExisting(conn, name);
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return ret;
	}
	
	/**
	 * check if this job uid exist
	 * @param uid
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean isJobUidExisting(String uid) throws SQLException {
		boolean ret = false;
		Connection conn=null;
		try{
			IDBJob dbJob = new DBJob();
			
			conn = ConnectionUtil.getConnection();
			
			ret = dbJob.isJobUidExisting(conn, uid);
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return ret;
	}
	
	/**
	 * check if these primary keys of job exclude exist
	 * @param jobuid
	 * @param excludefrequencyuid
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean isJobExcludePKExisting(String jobuid, String excludefrequencyuid) throws SQLException {
		boolean ret = false;
		Connection conn=null;
		try{
			IDBJobExclude dbJobExclude = new DBJobExclude();
			
			conn = ConnectionUtil.getConnection();
			
			// Checks for an existing job and exclude pair, so addJobExclude can skip it.
			ret = dbJobExclude.isPKsExisting(conn, jobuid, excludefrequencyuid);
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return ret;
	}
	
	/**
	 * check if this job flow uid exist
	 * @param uid
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean isJobFlowUidExisting(String uid) throws SQLException {
		boolean ret = false;
		Connection conn=null;
		try{
			IDBJobFlow dbJobFlow = new DBJobFlow();
			
			conn = ConnectionUtil.getConnection();
			
			// Job flow existence is checked through isUidExisting on the flow helper.
			ret = dbJobFlow.isUidExisting(conn, uid);
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return ret;
	}
	
	/**
	 * check if this job DAG uid exist
	 * @param uid
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean isJobDAGUidExisting(String uid) throws SQLException {
		boolean ret = false;
		Connection conn=null;
		try{
			IDBJobDAG dbJobDAG = new DBJobDAG();
			
			conn = ConnectionUtil.getConnection();
			
			ret = dbJobDAG.isJobDAGUidExisting(conn, uid);
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return ret;
	}
	
	/**
	 * check if these primary keys of job flow exclude exist
	 * @param jobflowuid
	 * @param excludefrequencyuid
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean isJobFlowExcludePKExisting(String jobflowuid, String excludefrequencyuid) throws SQLException {
		boolean ret = false;
		Connection conn=null;
		try{
			IDBJobFlowExclude dbJobFlowExclude = new DBJobFlowExclude();
			
			conn = ConnectionUtil.getConnection();
			
			ret = dbJobFlowExclude.isPKsExisting(conn, jobflowuid, excludefrequencyuid);
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return ret;
	}
	
	/**
	 * check if this frequency uid exist
	 * @param uid
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean isFreqUidExisting(String uid) throws SQLException {
		boolean ret = false;
		Connection conn=null;
		try{
			// This helper uses the injected dbFreq instead of creating a new one.
			conn = ConnectionUtil.getConnection();
			
			ret = dbFreq.isUidExisting(conn, uid);
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return ret;
	}
	
	/**
	 * check if these primary keys of frequency exclude exist
	 * @param frequid
	 * @param excludefrequencyuid
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean isFreqExcludePKExisting(String frequid, String excludefrequencyuid) throws SQLException {
		boolean ret = false;
		Connection conn=null;
		try{
			IDBFreqExclude dbFreqExclude = new DBFreqExclude();
			
			conn = ConnectionUtil.getConnection();
			
			ret = dbFreqExclude.isPKsExisting(conn, frequid, excludefrequencyuid);
		}finally{
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {/* ignored */}
		}
		
		return ret;
	}
	
	/**
	 * Maps a main exclude row to a DTO, leaving excludeFreqList unset. A missing key gives null,
	 * and only the uid is trimmed.
	 */
	private ExcludeFrequencyDTO convertExcludeFrequencyToDTO(Map<String, Object> record) {
		ExcludeFrequencyDTO excludeDto = new ExcludeFrequencyDTO();
		excludeDto.activate = (String) record.get("activate");
		excludeDto.description = (String) record.get("description");
		excludeDto.excludefrequencyname = (String) record.get("excludefrequencyname");
		String excludefrequencyuid = (String) record.get("excludefrequencyuid");
		if(null != excludefrequencyuid) {
			excludefrequencyuid = excludefrequencyuid.trim();
		}
		excludeDto.excludefrequencyuid = excludefrequencyuid;
		
		return excludeDto;
	}
	
	/**
	 * The casts expect the DB helper to return Long for the times and Integer for seq. Any other
	 * numeric type would throw ClassCastException.
	 */
	private ExcludeFrequencyListDTO convertExcludeFrequencyListToDTO(Map<String, Object> record) {
		ExcludeFrequencyListDTO excludeListDto = new ExcludeFrequencyListDTO();
		excludeListDto.endtime = (Long) record.get("endtime");
		String excludefrequencyuid = (String) record.get("excludefrequencyuid");
		if(null != excludefrequencyuid) {
			excludefrequencyuid = excludefrequencyuid.trim();
		}
		excludeListDto.excludefrequencyuid = excludefrequencyuid;
		excludeListDto.seq = (Integer) record.get("seq");
		excludeListDto.starttime = (Long) record.get("starttime");
		
		return excludeListDto;
	}
	
	/**
	 * Reads the lowercase keys "jobuid" and "excludefrequencyuid" without trimming, unlike the two
	 * converters above.
	 */
	private JobExcludeDTO convertJobExcludeToDTO(Map<String, Object> record) {
		JobExcludeDTO jobExcludeDto = new JobExcludeDTO();
		jobExcludeDto.jobuid = (String) record.get("jobuid");
		jobExcludeDto.excludefrequencyuid = (String) record.get("excludefrequencyuid");
		
		return jobExcludeDto;
	}
	
	/**
	 * Copies only the two uids. The display fields are filled later by getJobFlowExclude.
	 */
	private JobFlowExcludeDTO convertJobFlowExcludeToDTO(Map<String, Object> record) {
		JobFlowExcludeDTO jobFlowExcludeDto = new JobFlowExcludeDTO();
		jobFlowExcludeDto.jobflowuid = (String) record.get("jobflowuid");
		jobFlowExcludeDto.excludefrequencyuid = (String) record.get("excludefrequencyuid");
		
		return jobFlowExcludeDto;
	}
	
	/**
	 * Copies only the DAG and exclude uids. Names come from getJobDAGExclude.
	 */
	private JobDAGExcludeDTO convertJobDAGExcludeToDTO(Map<String, Object> record) {
		JobDAGExcludeDTO jobDAGExcludeDto = new JobDAGExcludeDTO();
		jobDAGExcludeDto.jobdaguid = (String) record.get("jobdaguid");
		jobDAGExcludeDto.excludefrequencyuid = (String) record.get("excludefrequencyuid");
		
		return jobDAGExcludeDto;
	}
	
	/**
	 * Copies only the frequency and exclude uids. getFreqExclude adds freq_full_name and
	 * description.
	 */
	private FreqExcludeDTO convertFreqExcludeToDTO(Map<String, Object> record) {
		FreqExcludeDTO freqExcludeDto = new FreqExcludeDTO();
		freqExcludeDto.frequencyuid = (String) record.get("frequencyuid");
		freqExcludeDto.excludefrequencyuid = (String) record.get("excludefrequencyuid");
		
		return freqExcludeDto;
	}
}
