/*
 * Validates and defaults file-source and file-source-category input, writes it to the database and
 * turns stored records back into DTOs. Each public method opens its own connection through
 * ConnectionUtil, works through the DBFileSource, DBFileSourceCategory or DBFileSourceRelation
 * accessors, and closes that connection in a finally block, so the xmlUtil field is the only state
 * kept between calls. A file source is stored as fixed columns plus an xmldata string holding the
 * FTP, checksum and transaction-date settings; xmlUtil builds that string on write and
 * convertFileSourceToDTO unpacks it on read. Category membership lives in separate relation rows,
 * which the create, move, copy and remove methods add or delete alongside the file source. Names
 * of both kinds are uppercased before they are stored or looked up, and rejected input or a write
 * that changes no row surfaces as a thrown JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBFileSource;
import com.lanmeren.trinity.lib.db.IDBFileSourceCategory;
import com.lanmeren.trinity.lib.db.IDBFileSourceRelation;
import com.lanmeren.trinity.lib.db.impl.DBFileSource;
import com.lanmeren.trinity.lib.db.impl.DBFileSourceCategory;
import com.lanmeren.trinity.lib.db.impl.DBFileSourceRelation;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.FileSourceCategoryDTO;
import com.lanmeren.trinity.web.model.FileSourceDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so callers normally get a container-managed instance; apart from
 * xmlUtil it keeps no fields, and every method works on locals and its own connection.
 */
@Service
public class FileSourceAPI {
	/**
	 * Used in both directions: parseHashMapToXMLString packs the extra settings on create and
	 * edit, and parseXMLDataToHashMap unpacks them in convertFileSourceToDTO, so the keys written
	 * and read must stay identical.
	 */
	private XMLDataUtility xmlUtil = new XMLDataUtility();
	
	/**
	 * Creates a file source that has no category relation and returns its new uid. Every field is
	 * checked before a connection is opened, so bad input throws JCSRuntimeException without
	 * touching the database. The name and the six directories must be non-empty, flag fields
	 * outside their allowed values fall back to defaults instead of failing, and dependent fields
	 * (trigger job, FTP connection, remote and move directories) are demanded only when the flag
	 * that enables them is set.
	 */
	public String createFileSource(FileSourceDTO fileDto) throws SQLException {
		// Generated before validation so the same value can go into the record and back into
		// fileDto; if validation throws, it is simply discarded.
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		
		try{			
			// Validate parameters
			String filesourcename = fileDto.filesourcename;
			if(null == filesourcename || filesourcename.length() <= 0)
				throw new JCSRuntimeException("File Source Name can not be empty!");
			// Stored names are uppercase, so "daily_in" is saved as "DAILY_IN"; the name lookups
			// below also uppercase their argument, which makes names behave case-insensitively.
			filesourcename = filesourcename.toUpperCase();			
			String description = fileDto.description;
			// Unlike the directories, a missing description is not an error; null becomes "" and
			// an empty string is accepted as given.
			if(null == description)
				description = "";	
			String receive_dir = fileDto.receive_dir;
			if(null == receive_dir || receive_dir.length() <= 0)
				throw new JCSRuntimeException("Receive Directory can not be empty!");
			String target_dir = fileDto.target_dir;
			if(null == target_dir || target_dir.length() <= 0)
				throw new JCSRuntimeException("Target Directory can not be empty!");
			String complete_dir = fileDto.complete_dir;
			if(null == complete_dir || complete_dir.length() <= 0)
				throw new JCSRuntimeException("Complete Directory can not be empty!");
			String corrupt_dir = fileDto.corrupt_dir;
			if(null == corrupt_dir || corrupt_dir.length() <= 0)
				throw new JCSRuntimeException("Corrupt Directory can not be empty!");
			String duplicate_dir = fileDto.duplicate_dir;
			if(null == duplicate_dir || duplicate_dir.length() <= 0)
				throw new JCSRuntimeException("Duplicate Directory can not be empty!");
			String error_dir = fileDto.error_dir;
			if(null == error_dir || error_dir.length() <= 0)
				throw new JCSRuntimeException("Error Directory can not be empty!");			
			String filename = fileDto.filename;
			if(null == filename || filename.length() <= 0)
				throw new JCSRuntimeException("File Name Pattern can not be empty!");
			String pattern = fileDto.pattern;
			// Invalid values are replaced, not rejected: "4", "" and null all end up as "1".
			if(null == pattern || (!pattern.equals("1") && !pattern.equals("2") && !pattern.equals("3")))
				pattern = "1";
			Integer start_position = fileDto.start_position;
			// Missing positions become 0; nothing here compares end_position with start_position,
			// so any pair of integers is stored as given.
			if(null == start_position)
				start_position = 0;
			Integer end_position = fileDto.end_position;
			if(null == end_position)
				end_position = 0;
			String filetype = fileDto.filetype;
			// Only "D" and "C" survive; a lowercase "d" does not match equals and is replaced by
			// "D".
			if(null == filetype || (!filetype.equals("D") && !filetype.equals("C")))
				filetype = "D";
			String check_duplicate = fileDto.check_duplicate;
			if(null == check_duplicate || (!check_duplicate.equals("1") &&  !check_duplicate.equals("0")))
				check_duplicate = "0";
			String filter_duplicate = fileDto.filter_duplicate;
			// The default here is "1", while the other on/off flags in this method default to "0"
			// when missing or invalid.
			if(null == filter_duplicate || (!filter_duplicate.equals("1") && !filter_duplicate.equals("0")))
				filter_duplicate = "1";
			String filetrigger = fileDto.filetrigger;
			if(null == filetrigger || (!filetrigger.equals("1") && !filetrigger.equals("0")))
				filetrigger = "0";
			String trigger_job_uid = fileDto.trigger_job_uid;
			// filetrigger has already been normalised, so an invalid value such as "yes" became
			// "0" and an empty job uid is then allowed and stored as "".
			if(null == trigger_job_uid || trigger_job_uid.length() <= 0)
			{				
				if(filetrigger.equals("1"))
					throw new JCSRuntimeException("When Choose 'File Trigger', must be select one job uid!");
				else
					trigger_job_uid = "";
			}
			String txdate__format = fileDto.txdate__format;
			if(null == txdate__format)
				txdate__format = "";
			String txdate_start_pos = fileDto.txdate_start_pos;
			// The transaction-date positions stay strings and are only defaulted to "0", not
			// parsed; they are written into xmldata, not into the integer position columns.
			if(null == txdate_start_pos)
				txdate_start_pos = "0";
			String txdate_end_pos = fileDto.txdate_end_pos;
			if(null == txdate_end_pos)
				txdate_end_pos = "0";
			String checksum =  fileDto.checksum;
			if(null == checksum || (!checksum.equals("1") && !checksum.equals("0")))
				checksum = "0";
			String checksum_fe = fileDto.checksum_fe;
			// Only null is replaced; an empty string passes through as the extension.
			if(null == checksum_fe)
				checksum_fe = ".checksum";
			String checksum_alg = fileDto.checksum_alg;
			if(null == checksum_alg)
				checksum_alg = "M";
			Integer min_file = fileDto.min_file;
			// Missing counts default to 1 and 5 and a missing timeout to 3; no range or ordering
			// check is made between min_file and max_file.
			if(null == min_file)
				min_file = 1;
			Integer max_file = fileDto.max_file;
			if(null == max_file)
				max_file = 5;
			Integer timeout =  fileDto.timeout;
			if(null == timeout)
				timeout = 3;
			String bypass_zero = fileDto.bypass_zero;
			if(null == bypass_zero || (!bypass_zero.equals("1") && !bypass_zero.equals("0")))
				bypass_zero = "0";	
			String ftpget = fileDto.ftpget;
			if(null == ftpget || (!ftpget.equals("1") && !ftpget.equals("0")))
				ftpget = "0";
			
			String sftp = fileDto.sftp;
			if(null == sftp || (!sftp.equals("1") && !sftp.equals("0")))
				sftp = "0";
			String ftp_binary = fileDto.ftp_binary;
			if(null == ftp_binary || (!ftp_binary.equals("1") && !ftp_binary.equals("0")))
				ftp_binary = "0";
			String passive = fileDto.passive;
			if(null == passive || (!passive.equals("1") && !passive.equals("0")))
				passive = "0";						
			String ftp_connection_uid = fileDto.ftp_connection_uid;
			// With ftpget "1", an empty or missing connection uid throws; with ftpget "0" it is
			// stored as "". The remote-directory check below follows the same rule.
			if(null == ftp_connection_uid || ftp_connection_uid.length() <= 0)
			{				
				if(ftpget.equals("1"))
					throw new JCSRuntimeException("When Choose 'FTP Get', must be select one FTP Connection uid!");
				else
					ftp_connection_uid = "";
			}
			String ftp_remote_dir = fileDto.ftp_remote_dir;
			if(null == ftp_remote_dir || ftp_remote_dir.length() <= 0)
			{				
				if(ftpget.equals("1"))
					throw new JCSRuntimeException("When Choose 'FTP Get', must be have FTP Remote Directory!");
				else
					ftp_remote_dir = "";
			}
			String ftp_post_action = fileDto.ftp_post_action;
			// Of the three allowed actions only "1" requires a move directory, so "2" with no
			// ftp_move_dir is accepted and stores "".
			if(null == ftp_post_action || (!ftp_post_action.equals("0")  &&  !ftp_post_action.equals("1")  &&  !ftp_post_action.equals("2")))
				ftp_post_action = "0";
			String ftp_move_dir = fileDto.ftp_move_dir;
			if(null == ftp_move_dir || ftp_move_dir.length() <= 0)
			{				
				if(ftp_post_action.equals("1"))
					throw new JCSRuntimeException("When 'ftp_post_action=1', must be have FTP Move Directory!");
				else
					ftp_move_dir = "";
			}	
			String root_dir = fileDto.root_dir;
			// root_dir is optional and ends up as "" when absent; it is kept only inside xmldata.
			if(root_dir == null || root_dir.length() == 0)
				root_dir = "";			
			
			//
			// Insert the File Source object			
			//
			String checkrow = "0";						
			
			// Settings without a column of their own are gathered here and serialised into the
			// single xmldata value; a key added here also has to be read in
			// convertFileSourceToDTO, or it is stored but never returned.
			Map<String, String> map = new HashMap<String, String>();
			map.put("txdateendpos", txdate_end_pos);//the position where transaction date of string ends
			map.put("ftpconnectionuid", ftp_connection_uid);//Connection UID for FTP/SFTP
			map.put("ftppostaction", ftp_post_action);//What to do for FTP/SFTP files after FTP/SFTP transfer completion
			map.put("triggerjobuid", trigger_job_uid);//Reference Job UID
			map.put("sftp", sftp);//Use FTP/SFTP
			map.put("checksum", checksum);//Use File Source verification
			map.put("ftpmovedir", ftp_move_dir);//Directory to move after FTP/SFTP transfer completion
			map.put("txdateformat", txdate__format);//String format of transaction date
			map.put("checksumfe", checksum_fe);//File extension for checksum	
			map.put("passive", passive);//FTP/SFTP passive mode
			map.put("ftpbinary", ftp_binary);//FTP/SFTP binary mode
			map.put("txdatestartpos", txdate_start_pos);//the position where transaction date of string starts 	
			map.put("checksumalg", checksum_alg);//Algorithm for checksum	
			map.put("ftpremotedir", ftp_remote_dir);//FTP/SFTP directory to retrieve files from	
			map.put("rootdir", root_dir);//Root Directory

			String xmldata = xmlUtil.parseHashMapToXMLString(map, false);
			
			// The keys are the lowercase names DBFileSource.insert consumes; positions, counts and
			// timeout go in as Integer objects, and convertFileSourceToDTO later casts those same
			// keys back to Integer.
			Map<String, Object> fileRecord = new HashMap<String, Object>();
			fileRecord.put("filesourceuid", newUid);
			fileRecord.put("filesourcename", filesourcename);//Input File Source Name
			fileRecord.put("description", description);//Input Description
			fileRecord.put("filetrigger", filetrigger);//Check or Uncheck
			fileRecord.put("receivedir", receive_dir);//Input File Source Receive Directory		
			fileRecord.put("targetdir", target_dir);//Input File Source Target Directory
			fileRecord.put("completedir", complete_dir);//Input File Source Complete Directory
			fileRecord.put("corruptdir", corrupt_dir);//Input File Source Corrupt Directory
			fileRecord.put("duplicatedir", duplicate_dir);//Input File Source Duplicate Directory
			fileRecord.put("errordir", error_dir);//Input File Source Error Directory
			fileRecord.put("filename", filename);//File Name Pattern
			fileRecord.put("pattern", pattern);//One of 1, 2 or 3
			fileRecord.put("startposition", start_position);//Start Position
			fileRecord.put("endposition", end_position);//End Position
			fileRecord.put("filetype", filetype);//File Type
			fileRecord.put("minfile", min_file);//Minimum number of files	
			fileRecord.put("maxfile", max_file);//Maximum number of files
			fileRecord.put("timeout", timeout);//Timeout
			fileRecord.put("checkduplicate", check_duplicate);//Check or Uncheck 
			fileRecord.put("filterduplicate", filter_duplicate);//Check or Uncheck
			// checkrow is set to "0" on every create and edit; fileDto.checkrow is not read by
			// these methods.
			fileRecord.put("checkrow", checkrow);  //Check or Uncheck
			fileRecord.put("bypasszero", bypass_zero);//Check or Uncheck 
			fileRecord.put("ftpget", ftpget);//Check/Uncheck 
			fileRecord.put("xmldata", xmldata);

			// fileDto is changed before the duplicate check and the insert, so even when either of
			// them then throws, the caller's DTO already holds the generated uid and the
			// uppercased name.
			fileDto.filesourceuid = newUid;
			fileDto.filesourcename = filesourcename;		
		
			IDBFileSource dbFile = new DBFileSource();
		
			// Opened only after all validation has passed, so rejected input never costs a
			// connection.
			conn = ConnectionUtil.getConnection();
			// The duplicate check runs through isFileSourceNameExisting, which opens and closes a
			// second connection of its own rather than using conn.
			if(isFileSourceNameExisting(filesourcename))
				throw new JCSRuntimeException("Duplicate File Source Name!");			
					
			int ret = dbFile.insert(conn, fileRecord);
			
			// A row count below 1 is turned into an exception; the finally block still closes conn
			// on this path.
			if(ret < 1)
				throw new JCSRuntimeException("Create File Source fail!");
		}
		finally{
			// A failure while closing is swallowed so it cannot replace an exception already
			// thrown from the try block, such as a validation or duplicate-name error.
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return newUid;
	}
	
	/**
	 * Creates a file source exactly as the one-argument overload does and then links it to
	 * categoryUid with a relation row, returning the new file-source uid. The category uid must be
	 * non-null and non-empty before any other field is looked at.
	 */
	public String createFileSource(String categoryUid, FileSourceDTO fileDto) throws SQLException {
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		
		try{
			// Validate parameters
			if(null == categoryUid || categoryUid.length() <= 0)
				throw new JCSRuntimeException("Category Uid can not be empty!");
			
			// From here down to the file-source insert, the checks, defaults and dependent-field
			// rules are the same as in the overload without a category.
			String filesourcename = fileDto.filesourcename;
			if(null == filesourcename || filesourcename.length() <= 0)
				throw new JCSRuntimeException("File Source Name can not be empty!");
			filesourcename = filesourcename.toUpperCase();			
			String description = fileDto.description;
			if(null == description)
				description = "";	
			String receive_dir = fileDto.receive_dir;
			if(null == receive_dir || receive_dir.length() <= 0)
				throw new JCSRuntimeException("Receive Directory can not be empty!");
			String target_dir = fileDto.target_dir;
			if(null == target_dir || target_dir.length() <= 0)
				throw new JCSRuntimeException("Target Directory can not be empty!");
			String complete_dir = fileDto.complete_dir;
			if(null == complete_dir || complete_dir.length() <= 0)
				throw new JCSRuntimeException("Complete Directory can not be empty!");
			String corrupt_dir = fileDto.corrupt_dir;
			if(null == corrupt_dir || corrupt_dir.length() <= 0)
				throw new JCSRuntimeException("Corrupt Directory can not be empty!");
			String duplicate_dir = fileDto.duplicate_dir;
			if(null == duplicate_dir || duplicate_dir.length() <= 0)
				throw new JCSRuntimeException("Duplicate Directory can not be empty!");
			String error_dir = fileDto.error_dir;
			if(null == error_dir || error_dir.length() <= 0)
				throw new JCSRuntimeException("Error Directory can not be empty!");			
			String filename = fileDto.filename;
			if(null == filename || filename.length() <= 0)
				throw new JCSRuntimeException("File Name Pattern can not be empty!");
			String pattern = fileDto.pattern;
			if(null == pattern || (!pattern.equals("1") && !pattern.equals("2") && !pattern.equals("3")))
				pattern = "1";
			Integer start_position = fileDto.start_position;
			if(null == start_position)
				start_position = 0;
			Integer end_position = fileDto.end_position;
			if(null == end_position)
				end_position = 0;
			String filetype = fileDto.filetype;
			if(null == filetype || (!filetype.equals("D") && !filetype.equals("C")))
				filetype = "D";
			String check_duplicate = fileDto.check_duplicate;
			if(null == check_duplicate || (!check_duplicate.equals("1") &&  !check_duplicate.equals("0")))
				check_duplicate = "0";
			String filter_duplicate = fileDto.filter_duplicate;
			if(null == filter_duplicate || (!filter_duplicate.equals("1") && !filter_duplicate.equals("0")))
				filter_duplicate = "1";
			String filetrigger = fileDto.filetrigger;
			if(null == filetrigger || (!filetrigger.equals("1") && !filetrigger.equals("0")))
				filetrigger = "0";
			String trigger_job_uid = fileDto.trigger_job_uid;
			if(null == trigger_job_uid || trigger_job_uid.length() <= 0)
			{				
				if(filetrigger.equals("1"))
					throw new JCSRuntimeException("When Choose 'File Trigger', must be select one job uid!");
				else
					trigger_job_uid = "";
			}
			String txdate__format = fileDto.txdate__format;
			if(null == txdate__format)
				txdate__format = "";
			String txdate_start_pos = fileDto.txdate_start_pos;
			if(null == txdate_start_pos)
				txdate_start_pos = "0";
			String txdate_end_pos = fileDto.txdate_end_pos;
			if(null == txdate_end_pos)
				txdate_end_pos = "0";
			String checksum =  fileDto.checksum;
			if(null == checksum || (!checksum.equals("1") && !checksum.equals("0")))
				checksum = "0";
			String checksum_fe = fileDto.checksum_fe;
			if(null == checksum_fe)
				checksum_fe = ".checksum";
			String checksum_alg = fileDto.checksum_alg;
			if(null == checksum_alg)
				checksum_alg = "M";
			Integer min_file = fileDto.min_file;
			if(null == min_file)
				min_file = 1;
			Integer max_file = fileDto.max_file;
			if(null == max_file)
				max_file = 5;
			Integer timeout =  fileDto.timeout;
			if(null == timeout)
				timeout = 3;
			String bypass_zero = fileDto.bypass_zero;
			if(null == bypass_zero || (!bypass_zero.equals("1") && !bypass_zero.equals("0")))
				bypass_zero = "0";	
			String ftpget = fileDto.ftpget;
			if(null == ftpget || (!ftpget.equals("1") && !ftpget.equals("0")))
				ftpget = "0";
			
			String sftp = fileDto.sftp;
			if(null == sftp || (!sftp.equals("1") && !sftp.equals("0")))
				sftp = "0";
			String ftp_binary = fileDto.ftp_binary;
			if(null == ftp_binary || (!ftp_binary.equals("1") && !ftp_binary.equals("0")))
				ftp_binary = "0";
			String passive = fileDto.passive;
			if(null == passive || (!passive.equals("1") && !passive.equals("0")))
				passive = "0";						
			String ftp_connection_uid = fileDto.ftp_connection_uid;
			if(null == ftp_connection_uid || ftp_connection_uid.length() <= 0)
			{				
				if(ftpget.equals("1"))
					throw new JCSRuntimeException("When Choose 'FTP Get', must be select one FTP Connection uid!");
				else
					ftp_connection_uid = "";
			}
			String ftp_remote_dir = fileDto.ftp_remote_dir;
			if(null == ftp_remote_dir || ftp_remote_dir.length() <= 0)
			{				
				if(ftpget.equals("1"))
					throw new JCSRuntimeException("When Choose 'FTP Get', must be have FTP Remote Directory!");
				else
					ftp_remote_dir = "";
			}
			String ftp_post_action = fileDto.ftp_post_action;
			if(null == ftp_post_action || (!ftp_post_action.equals("0")  &&  !ftp_post_action.equals("1")  &&  !ftp_post_action.equals("2")))
				ftp_post_action = "0";
			String ftp_move_dir = fileDto.ftp_move_dir;
			if(null == ftp_move_dir || ftp_move_dir.length() <= 0)
			{				
				if(ftp_post_action.equals("1"))
					throw new JCSRuntimeException("When 'ftp_post_action=1', must be have FTP Move Directory!");
				else
					ftp_move_dir = "";
			}	
			String root_dir = fileDto.root_dir;
			if(root_dir == null || root_dir.length() == 0)
				root_dir = "";			
			
			//
			// Insert the File Source object			
			//
			String checkrow = "0";						
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("txdateendpos", txdate_end_pos);//the position where transaction date of string ends
			map.put("ftpconnectionuid", ftp_connection_uid);//Connection UID for FTP/SFTP
			map.put("ftppostaction", ftp_post_action);//What to do for FTP/SFTP files after FTP/SFTP transfer completion
			map.put("triggerjobuid", trigger_job_uid);//Reference Job UID
			map.put("sftp", sftp);//Use FTP/SFTP
			map.put("checksum", checksum);//Use File Source verification
			map.put("ftpmovedir", ftp_move_dir);//Directory to move after FTP/SFTP transfer completion
			map.put("txdateformat", txdate__format);//String format of transaction date
			map.put("checksumfe", checksum_fe);//File extension for checksum	
			map.put("passive", passive);//FTP/SFTP passive mode
			map.put("ftpbinary", ftp_binary);//FTP/SFTP binary mode
			map.put("txdatestartpos", txdate_start_pos);//the position where transaction date of string starts 	
			map.put("checksumalg", checksum_alg);//Algorithm for checksum	
			map.put("ftpremotedir", ftp_remote_dir);//FTP/SFTP directory to retrieve files from	
			map.put("rootdir", root_dir);//Root Directory

			String xmldata = xmlUtil.parseHashMapToXMLString(map, false);
			
			Map<String, Object> fileRecord = new HashMap<String, Object>();
			fileRecord.put("filesourceuid", newUid);
			fileRecord.put("filesourcename", filesourcename);//Input File Source Name
			fileRecord.put("description", description);//Input Description
			fileRecord.put("filetrigger", filetrigger);//Check or Uncheck
			fileRecord.put("receivedir", receive_dir);//Input File Source Receive Directory		
			fileRecord.put("targetdir", target_dir);//Input File Source Target Directory
			fileRecord.put("completedir", complete_dir);//Input File Source Complete Directory
			fileRecord.put("corruptdir", corrupt_dir);//Input File Source Corrupt Directory
			fileRecord.put("duplicatedir", duplicate_dir);//Input File Source Duplicate Directory
			fileRecord.put("errordir", error_dir);//Input File Source Error Directory
			fileRecord.put("filename", filename);//File Name Pattern
			fileRecord.put("pattern", pattern);//One of 1, 2 or 3
			fileRecord.put("startposition", start_position);//Start Position
			fileRecord.put("endposition", end_position);//End Position
			fileRecord.put("filetype", filetype);//File Type
			fileRecord.put("minfile", min_file);//Minimum number of files	
			fileRecord.put("maxfile", max_file);//Maximum number of files
			fileRecord.put("timeout", timeout);//Timeout
			fileRecord.put("checkduplicate", check_duplicate);//Check or Uncheck 
			fileRecord.put("filterduplicate", filter_duplicate);//Check or Uncheck
			fileRecord.put("checkrow", checkrow);  //Check or Uncheck
			fileRecord.put("bypasszero", bypass_zero);//Check or Uncheck 
			fileRecord.put("ftpget", ftpget);//Check/Uncheck 
			fileRecord.put("xmldata", xmldata);

			fileDto.filesourceuid = newUid;
			fileDto.filesourcename = filesourcename;		
		
			IDBFileSource dbFile = new DBFileSource();
		
			conn = ConnectionUtil.getConnection();
			if(isFileSourceNameExisting(filesourcename))
				throw new JCSRuntimeException("Duplicate File Source Name!");			
					
			int ret = dbFile.insert(conn, fileRecord);
			
			if(ret < 1)
				throw new JCSRuntimeException("Create File Source fail!");
			
			//
			// Insert Relation
			//
			
			IDBFileSourceRelation dbRel = new DBFileSourceRelation();
			
			// Relation records use the mixed-case keys "FSCategoryUID" and "FileSourceUID", not
			// the lowercase style of fileRecord; getFileSourcesWithoutCategory reads
			// "FileSourceUID" back with the same spelling.
			Map<String, Object> relRecord = new HashMap<String, Object>();
			relRecord.put("FSCategoryUID", categoryUid);
			relRecord.put("FileSourceUID", newUid);
			
			// Reached only after the file-source insert reported at least one row, because a
			// failed insert throws first; the relation goes on the same connection.
			dbRel.insert(conn, relRecord);
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return newUid;
	}
	
	/**
	 * Overwrites every editable field of an existing file source and returns the uid it was given.
	 * Validation and defaulting follow createFileSource, so a field left null in fileDto is reset
	 * to its default rather than kept from the stored row; for example, null min_file writes 1
	 * even if 7 was stored. Only a null uid is rejected up front; an unknown uid is caught when
	 * the stored row is read.
	 */
	public String editFileSource(String fileSourceUid, FileSourceDTO fileDto) throws SQLException {
		Connection conn = null;
		
		try{			
			// Validate parameters
			if(null == fileSourceUid)
				throw new JCSRuntimeException("File Source Uid can not be empty!");
			String filesourcename = fileDto.filesourcename;
			if(null == filesourcename || filesourcename.length() <= 0)
				throw new JCSRuntimeException("File Source Name can not be empty!");
			filesourcename = filesourcename.toUpperCase();			
			String description = fileDto.description;
			if(null == description)
				description = "";	
			String receive_dir = fileDto.receive_dir;
			if(null == receive_dir || receive_dir.length() <= 0)
				throw new JCSRuntimeException("Receive Directory can not be empty!");
			String target_dir = fileDto.target_dir;
			if(null == target_dir || target_dir.length() <= 0)
				throw new JCSRuntimeException("Target Directory can not be empty!");
			String complete_dir = fileDto.complete_dir;
			if(null == complete_dir || complete_dir.length() <= 0)
				throw new JCSRuntimeException("Complete Directory can not be empty!");
			String corrupt_dir = fileDto.corrupt_dir;
			if(null == corrupt_dir || corrupt_dir.length() <= 0)
				throw new JCSRuntimeException("Corrupt Directory can not be empty!");
			String duplicate_dir = fileDto.duplicate_dir;
			if(null == duplicate_dir || duplicate_dir.length() <= 0)
				throw new JCSRuntimeException("Duplicate Directory can not be empty!");
			String error_dir = fileDto.error_dir;
			if(null == error_dir || error_dir.length() <= 0)
				throw new JCSRuntimeException("Error Directory can not be empty!");			
			String filename = fileDto.filename;
			if(null == filename || filename.length() <= 0)
				throw new JCSRuntimeException("File Name Pattern can not be empty!");
			String pattern = fileDto.pattern;
			if(null == pattern || (!pattern.equals("1") && !pattern.equals("2") && !pattern.equals("3")))
				pattern = "1";
			Integer start_position = fileDto.start_position;
			if(null == start_position)
				start_position = 0;
			Integer end_position = fileDto.end_position;
			if(null == end_position)
				end_position = 0;
			String filetype = fileDto.filetype;
			if(null == filetype || (!filetype.equals("D") && !filetype.equals("C")))
				filetype = "D";
			String check_duplicate = fileDto.check_duplicate;
			if(null == check_duplicate || (!check_duplicate.equals("1") &&  !check_duplicate.equals("0")))
				check_duplicate = "0";
			String filter_duplicate = fileDto.filter_duplicate;
			if(null == filter_duplicate || (!filter_duplicate.equals("1") && !filter_duplicate.equals("0")))
				filter_duplicate = "1";
			String filetrigger = fileDto.filetrigger;
			if(null == filetrigger || (!filetrigger.equals("1") && !filetrigger.equals("0")))
				filetrigger = "0";
			String trigger_job_uid = fileDto.trigger_job_uid;
			if(null == trigger_job_uid || trigger_job_uid.length() <= 0)
			{				
				if(filetrigger.equals("1"))
					throw new JCSRuntimeException("When Choose 'File Trigger', must be select one job uid!");
				else
					trigger_job_uid = "";
			}
			String txdate__format = fileDto.txdate__format;
			if(null == txdate__format)
				txdate__format = "";
			String txdate_start_pos = fileDto.txdate_start_pos;
			if(null == txdate_start_pos)
				txdate_start_pos = "0";
			String txdate_end_pos = fileDto.txdate_end_pos;
			if(null == txdate_end_pos)
				txdate_end_pos = "0";
			String checksum =  fileDto.checksum;
			if(null == checksum || (!checksum.equals("1") && !checksum.equals("0")))
				checksum = "0";
			String checksum_fe = fileDto.checksum_fe;
			if(null == checksum_fe)
				checksum_fe = ".checksum";
			String checksum_alg = fileDto.checksum_alg;
			if(null == checksum_alg)
				checksum_alg = "M";
			Integer min_file = fileDto.min_file;
			if(null == min_file)
				min_file = 1;
			Integer max_file = fileDto.max_file;
			if(null == max_file)
				max_file = 5;
			Integer timeout =  fileDto.timeout;
			if(null == timeout)
				timeout = 3;
			String bypass_zero = fileDto.bypass_zero;
			if(null == bypass_zero || (!bypass_zero.equals("1") && !bypass_zero.equals("0")))
				bypass_zero = "0";	
			String ftpget = fileDto.ftpget;
			if(null == ftpget || (!ftpget.equals("1") && !ftpget.equals("0")))
				ftpget = "0";
			
			String sftp = fileDto.sftp;
			if(null == sftp || (!sftp.equals("1") && !sftp.equals("0")))
				sftp = "0";
			String ftp_binary = fileDto.ftp_binary;
			if(null == ftp_binary || (!ftp_binary.equals("1") && !ftp_binary.equals("0")))
				ftp_binary = "0";
			String passive = fileDto.passive;
			if(null == passive || (!passive.equals("1") && !passive.equals("0")))
				passive = "0";						
			String ftp_connection_uid = fileDto.ftp_connection_uid;
			if(null == ftp_connection_uid || ftp_connection_uid.length() <= 0)
			{				
				if(ftpget.equals("1"))
					throw new JCSRuntimeException("When Choose 'FTP Get', must be select one FTP Connection uid!");
				else
					ftp_connection_uid = "";
			}
			String ftp_remote_dir = fileDto.ftp_remote_dir;
			if(null == ftp_remote_dir || ftp_remote_dir.length() <= 0)
			{				
				if(ftpget.equals("1"))
					throw new JCSRuntimeException("When Choose 'FTP Get', must be have FTP Remote Directory!");
				else
					ftp_remote_dir = "";
			}
			String ftp_post_action = fileDto.ftp_post_action;
			if(null == ftp_post_action || (!ftp_post_action.equals("0")  &&  !ftp_post_action.equals("1")  &&  !ftp_post_action.equals("2")))
				ftp_post_action = "0";
			String ftp_move_dir = fileDto.ftp_move_dir;
			if(null == ftp_move_dir || ftp_move_dir.length() <= 0)
			{				
				if(ftp_post_action.equals("1"))
					throw new JCSRuntimeException("When 'ftp_post_action=1', must be have FTP Move Directory!");
				else
					ftp_move_dir = "";
			}	
			String root_dir = fileDto.root_dir;
			if(root_dir == null || root_dir.length() == 0)
				root_dir = "";			
			
			//
			// Update the File Source object			
			//
			String checkrow = "0";						
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("txdateendpos", txdate_end_pos);//the position where transaction date of string ends
			map.put("ftpconnectionuid", ftp_connection_uid);//Connection UID for FTP/SFTP
			map.put("ftppostaction", ftp_post_action);//What to do for FTP/SFTP files after FTP/SFTP transfer completion
			map.put("triggerjobuid", trigger_job_uid);//Reference Job UID
			map.put("sftp", sftp);//Use FTP/SFTP
			map.put("checksum", checksum);//Use File Source verification
			map.put("ftpmovedir", ftp_move_dir);//Directory to move after FTP/SFTP transfer completion
			map.put("txdateformat", txdate__format);//String format of transaction date
			map.put("checksumfe", checksum_fe);//File extension for checksum	
			map.put("passive", passive);//FTP/SFTP passive mode
			map.put("ftpbinary", ftp_binary);//FTP/SFTP binary mode
			map.put("txdatestartpos", txdate_start_pos);//the position where transaction date of string starts 	
			map.put("checksumalg", checksum_alg);//Algorithm for checksum	
			map.put("ftpremotedir", ftp_remote_dir);//FTP/SFTP directory to retrieve files from	
			map.put("rootdir", root_dir);//Root Directory

			String xmldata = xmlUtil.parseHashMapToXMLString(map, false);
			
			IDBFileSource dbFile = new DBFileSource();
			
			// The connection is opened only after validation and after the xmldata string has been
			// built.
			conn = ConnectionUtil.getConnection();	
			Map<String, Object> fileRecord = new HashMap<String, Object>();
			// The stored row is loaded into fileRecord and then partly overwritten, so entries
			// this method does not set, such as filesourceuid, are handed to update with their
			// stored values.
			dbFile.getRecord(conn, fileSourceUid, fileRecord);
			// getRecord leaves the map empty when no row matches, which is how a missing uid is
			// detected.
			if(fileRecord.size() < 1)
				throw new JCSRuntimeException("File Source Uid does not exist!");
			
			// Read before the overwrite below so the rename check can compare the old and new
			// names.
			String oldName = (String)fileRecord.get("filesourcename");
			fileRecord.put("filesourcename", filesourcename);//Input File Source Name
			fileRecord.put("description", description);//Input Description
			fileRecord.put("filetrigger", filetrigger);//Check or Uncheck
			fileRecord.put("receivedir", receive_dir);//Input File Source Receive Directory		
			fileRecord.put("targetdir", target_dir);//Input File Source Target Directory
			fileRecord.put("completedir", complete_dir);//Input File Source Complete Directory
			fileRecord.put("corruptdir", corrupt_dir);//Input File Source Corrupt Directory
			fileRecord.put("duplicatedir", duplicate_dir);//Input File Source Duplicate Directory
			fileRecord.put("errordir", error_dir);//Input File Source Error Directory
			fileRecord.put("filename", filename);//File Name Pattern
			fileRecord.put("pattern", pattern);//One of 1, 2 or 3
			fileRecord.put("startposition", start_position);//Start Position
			fileRecord.put("endposition", end_position);//End Position
			fileRecord.put("filetype", filetype);//File Type
			fileRecord.put("minfile", min_file);//Minimum number of files	
			fileRecord.put("maxfile", max_file);//Maximum number of files
			fileRecord.put("timeout", timeout);//Timeout
			fileRecord.put("checkduplicate", check_duplicate);//Check or Uncheck 
			fileRecord.put("filterduplicate", filter_duplicate);//Check or Uncheck
			fileRecord.put("checkrow", checkrow);  //Check or Uncheck
			fileRecord.put("bypasszero", bypass_zero);//Check or Uncheck 
			fileRecord.put("ftpget", ftpget);//Check/Uncheck 
			fileRecord.put("xmldata", xmldata);

			fileDto.filesourcename = filesourcename;
		
			// The duplicate check runs only for a real rename. With stored "INBOX" and input
			// "inbox", the uppercased input equals the old name and the check is skipped, so a
			// record never collides with itself; renaming to an existing "OUTBOX" throws.
			if(!oldName.equalsIgnoreCase(filesourcename) && isFileSourceNameExisting(filesourcename))
				throw new JCSRuntimeException("Duplicate File Source Name!");
		
			// Keyed by fileSourceUid; a row count below 1 means the row vanished after it was read
			// and is reported as a missing uid.
			int ret = dbFile.update(conn, fileSourceUid, fileRecord);
			
			if(ret < 1)
				throw new JCSRuntimeException("This File Source Uid does not exist!");
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return fileSourceUid;
	}
	
	/**
	 * Deletes a file source and then all of its category relation rows, refusing while a job
	 * references it. It returns a fixed message rather than the uid.
	 */
	public String removeFileSource(String fileSourceUid) throws SQLException {

		Connection conn = null;
		
		try{
			if(null == fileSourceUid)
				throw new JCSRuntimeException("File Source Uid can not be empty!");
		
			IDBFileSource dbFile = new DBFileSource();
		
			conn = ConnectionUtil.getConnection();
			// when referenced by a job it can not be deleted
			if(isReferenceJob(fileSourceUid))
				throw new JCSRuntimeException("Referenceing by job");
			
 			// Runs only after the job-reference check has passed. The file-source row is deleted
 			// first, so a uid that matches no row throws here before any relation is touched.
 			int ret = dbFile.delete(conn, fileSourceUid);
			
			if(ret < 1)
				throw new JCSRuntimeException("This File Source Uid does not exist!");
			
			//
			// Delete Relation
			//
			
			IDBFileSourceRelation dbRel = new DBFileSourceRelation();
			// Removes every relation row for this uid, whichever categories they pointed to.
			dbRel.deleteByFileSourceUid(conn, fileSourceUid);
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	
		return "Remove File Source success.";
	}
	
	/**
	 * Moves a file source into categoryUid by deleting all of its relation rows and inserting one
	 * new row, so earlier memberships are dropped. Both uids are confirmed to exist first, each
	 * through a helper with its own connection, before conn is opened.
	 */
	public String moveFileSource(String categoryUid, String fileSourceUid) throws SQLException {
		Connection conn = null;
		
		try{
			if(null == categoryUid)
				throw new JCSRuntimeException("Category Uid can not be empty!");
			if(null == fileSourceUid)
				throw new JCSRuntimeException("File Source Uid can not be empty!");
		
			if(!isFileSourceCategoryUidExisting(categoryUid))
				throw new JCSRuntimeException("Category Uid does not exist!");
			if(!isFileSourceUidExisting(fileSourceUid))
				throw new JCSRuntimeException("File Source Uid does not exist!");
		
			IDBFileSourceRelation dbRel = new DBFileSourceRelation();
		
			conn = ConnectionUtil.getConnection();
			
			//
			// Remove old relations
			//
 			dbRel.deleteByFileSourceUid(conn, fileSourceUid);
 			
 			//
			// Insert new relation
			//
			Map<String, Object> relRecord = new HashMap<String, Object>();
			// The new relation ties the existing file-source uid to the target category; the
			// file-source row itself is not changed.
			relRecord.put("FSCategoryUID", categoryUid);
			relRecord.put("FileSourceUID", fileSourceUid);
			
			dbRel.insert(conn, relRecord);
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return fileSourceUid;
	}
	
	/**
	 * Takes a file source out of every category by deleting its relation rows while the file
	 * source itself stays; afterwards getFileSourcesWithoutCategory lists it.
	 */
	public String moveFileSource(String fileSourceUid) throws SQLException {
		Connection conn = null;
		
		try{
			if(null == fileSourceUid)
				throw new JCSRuntimeException("File Source Uid can not be empty!");
			if(!isFileSourceUidExisting(fileSourceUid))
				throw new JCSRuntimeException("File Source Uid does not exist!");			
		
			IDBFileSourceRelation dbRel = new DBFileSourceRelation();
	
			conn = ConnectionUtil.getConnection();
			
			//
			// Remove  relations
			//
			dbRel.deleteByFileSourceUid(conn, fileSourceUid);
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return fileSourceUid;
	}
	
	/**
	 * Copies an existing file source under a new uid, name and description and links the copy to
	 * categoryUid, returning the new uid. Apart from those three, every entry that getRecord puts
	 * in the map, including the xmldata settings string, is inserted unchanged, so the copy
	 * inherits the original's directories, flags and FTP settings.
	 */
	public String copyFileSource(String categoryUid, String fileSourceUid, FileSourceDTO fileDto) throws SQLException {
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		
		try{
		if(null == categoryUid)
			throw new JCSRuntimeException("Category Uid can not be empty!");
		if(null == fileSourceUid)
			throw new JCSRuntimeException("File Source Uid can not be empty!");
	
		if(!isFileSourceCategoryUidExisting(categoryUid))
			throw new JCSRuntimeException("Category Uid does not exist!");
		if(!isFileSourceUidExisting(fileSourceUid))
			throw new JCSRuntimeException("File Source Uid does not exist!");
		
		String newName = fileDto.filesourcename;
		if(null == newName || newName.length() <= 0)
			throw new JCSRuntimeException("File Source Name can not be empty!");
		newName = newName.toUpperCase();
		String newDescription = fileDto.description;
		if(null == newDescription)
			newDescription = "";
	
		IDBFileSource dbFile = new DBFileSource();
		
		conn = ConnectionUtil.getConnection();
		// The new name is checked in uppercase, so asking for "copy_a" fails if "COPY_A" already
		// exists.
		if(isFileSourceNameExisting(newName))
			throw new JCSRuntimeException("Duplicate File Source Name!");
		
		//
	 	// Get Old File Source
	 	//
		Map<String, Object> fileRecord = new HashMap<String, Object>();
		// The source uid was confirmed earlier through isFileSourceUidExisting, so this read is
		// expected to fill the map; the map is reused directly as the record for the copy.
		dbFile.getRecord(conn, fileSourceUid, fileRecord);
		
		//
		// Move old properties to new props
		//
		fileRecord.put("filesourceuid", newUid);
		fileRecord.put("filesourcename", newName);
		fileRecord.put("description", newDescription);

    	//
 		// Insert new properties of file source
 		//
 		int ret = dbFile.insert(conn, fileRecord);
 		if(ret < 1)
			throw new JCSRuntimeException("Copy File Source fail!");
 		
 		//
		// Insert Relation
		//
		IDBFileSourceRelation dbRel = new DBFileSourceRelation();
		Map<String, Object> relRecord = new HashMap<String, Object>();
		// The relation points at the copy's uid, so the original's category memberships are left
		// as they were.
		relRecord.put("FSCategoryUID", categoryUid);
		relRecord.put("FileSourceUID", newUid);
		
		dbRel.insert(conn, relRecord);
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return newUid;
	}
	
	/**
	 * Copies a file source the same way as the four-argument overload but inserts no relation, so
	 * the copy starts with no category and appears in getFileSourcesWithoutCategory.
	 */
	public String copyFileSource(String fileSourceUid, FileSourceDTO fileDto) throws SQLException {
		
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		
		try{
			if(null == fileSourceUid)
				throw new JCSRuntimeException("File Source Uid can not be empty!");
		
			if(!isFileSourceUidExisting(fileSourceUid))
				throw new JCSRuntimeException("File Source Uid does not exist!");
			
			String newName = fileDto.filesourcename;
			if(null == newName || newName.length() <= 0)
				throw new JCSRuntimeException("File Source Name can not be empty!");
			newName = newName.toUpperCase();
			String newDescription = fileDto.description;
			if(null == newDescription)
				newDescription = "";
		
			IDBFileSource dbFile = new DBFileSource();
			
			conn = ConnectionUtil.getConnection();
			if(isFileSourceNameExisting(newName))
				throw new JCSRuntimeException("Duplicate File Source Name!");
			
			//
		 	// Get Old File Source
		 	//
			Map<String, Object> fileRecord = new HashMap<String, Object>();
			dbFile.getRecord(conn, fileSourceUid, fileRecord);
			
			//
			// Move old properties to new props
			//
			fileRecord.put("filesourceuid", newUid);
			fileRecord.put("filesourcename", newName);
			fileRecord.put("description", newDescription);

	    	//
	 		// Insert new properties of file source
	 		//
	 		int ret = dbFile.insert(conn, fileRecord);
	 		if(ret < 1)
				throw new JCSRuntimeException("Copy File Source fail!");	 		
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
			
	 		return newUid;
	}
	
	/**
	 * Loads one file source by uid and converts it to a DTO. The record is filled inside the try
	 * block and converted after the connection is closed, which works because the conversion reads
	 * only the in-memory map.
	 */
	public FileSourceDTO getFileSourceByFileSourceUid(String fileSourceUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		Connection conn = null;
		
		try {
			if(null == fileSourceUid)
				throw new JCSRuntimeException("File Source Uid can not be empty!");
			
			IDBFileSource dbFile = new DBFileSource();
		
			conn = ConnectionUtil.getConnection();
			dbFile.getRecord(conn, fileSourceUid, record);
			
			// An empty map means no row matched the uid, which is reported as an exception rather
			// than returned as an empty DTO.
			if(record.size() <= 0)
				throw new JCSRuntimeException("File Source does not exist!");
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return convertFileSourceToDTO(record);
	}
	
	/**
	 * Looks a file source up by name. The name is uppercased first, matching the form
	 * createFileSource stores, so "inbox" finds "INBOX".
	 */
	public FileSourceDTO getFileSourceByFileSourceName(String fileSourceName) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		Connection conn = null;
		
		try {
			if(null == fileSourceName)
				throw new JCSRuntimeException("File Source Name can not be empty!");
	    	
			IDBFileSource dbFile = new DBFileSource();
		
			conn = ConnectionUtil.getConnection();
			fileSourceName = fileSourceName.toUpperCase();
			dbFile.getRecordByName(conn, fileSourceName, record);
			
			if(record.size() <= 0)
				throw new JCSRuntimeException("File Source does not exist!");
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return convertFileSourceToDTO(record);
	}
	
	/**
	 * Returns the file sources linked to one category, in the order getRecordsByCategoryUid
	 * supplies them. There is no size check, so an unknown or empty category gives an empty list
	 * rather than an exception.
	 */
	public List<FileSourceDTO> getFileSourcesByCategoryUid(String categoryUid) throws SQLException {
		List<FileSourceDTO> filesDto = new ArrayList<FileSourceDTO>();
		Connection conn = null;
		
		try {
			if(null == categoryUid)
				throw new JCSRuntimeException("Category Uid can not be empty!");
		
			IDBFileSource dbFile = new DBFileSource();
			
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbFile.getRecordsByCategoryUid(conn, categoryUid, records);
		
			for(Map<String, Object> record : records) {
				filesDto.add(convertFileSourceToDTO(record));
			}
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return filesDto;
	}
	
	/**
	 * Returns the file sources that no relation row refers to. It reads every file source and
	 * every relation, gathers the related uids into a set, and keeps each file whose uid is not in
	 * it; with files A, B and C and relations for A and C, only B comes back. Both tables are read
	 * in full, so the cost grows with the total number of rows.
	 */
	public List<FileSourceDTO> getFileSourcesWithoutCategory() throws SQLException {
		List<FileSourceDTO> withoutFiles = new ArrayList<FileSourceDTO>();
		Connection conn = null;
		
		try {
			IDBFileSource dbFile = new DBFileSource();
			IDBFileSourceRelation dbRel = new DBFileSourceRelation();
			
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> fileRecords = new Vector<Map<String, Object>>();
			dbFile.getRecords(conn, fileRecords);
			
			Vector<Map<String, Object>> relRecords = new Vector<Map<String, Object>>();
			dbRel.getRecords(conn, relRecords);
			
			// Relation rows spell the key "FileSourceUID" while file rows use "filesourceuid";
			// each key must match the record it is read from, or every lookup misses.
			Set<String> uidsSet = new HashSet<String>();
			for(Map<String, Object> relRecord : relRecords) {
				uidsSet.add((String)relRecord.get("FileSourceUID"));
			}
			
			for(Map<String, Object> fileRecord : fileRecords) {
				String uid = (String)fileRecord.get("filesourceuid");
				if(!uidsSet.contains(uid)) {
					withoutFiles.add(convertFileSourceToDTO(fileRecord));
				}
			}
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return withoutFiles;
	}
	
	/**
	 * Converts every file-source row, categorised or not, in the order getRecords returns them.
	 */
	public List<FileSourceDTO> getAllFileSources() throws SQLException {
		List<FileSourceDTO> filesDto = new ArrayList<FileSourceDTO>();
		Connection conn = null;
		
		try{
			IDBFileSource dbFile = new DBFileSource();
					
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> fileRecords = new Vector<Map<String, Object>>();
			dbFile.getRecords(conn, fileRecords);
			
			for(Map<String, Object> fileRecord : fileRecords) {
				filesDto.add(convertFileSourceToDTO(fileRecord));
			}
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return filesDto;
	}

	/**
	 * Creates a category with an uppercased name and returns its new uid. Unlike createFileSource,
	 * the DTO is updated only after the duplicate check has passed, though still before the
	 * insert.
	 */
	public String createCategory(FileSourceCategoryDTO categoryDto) throws SQLException {
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		
		try{
			// Validate parameters
			String categoryName = categoryDto.fscategoryname;
			if(null == categoryName || categoryName.length() <= 0)
				throw new JCSRuntimeException("File Source Category Name can not be empty!");
			categoryName = categoryName.toUpperCase();
			String description = categoryDto.description;
			if(null == description)
				description = "";
		
			//
			// Insert the File Source Category object
			//
			IDBFileSourceCategory dbCategory = new DBFileSourceCategory();
	
			conn = ConnectionUtil.getConnection();
			if(isFileSourceCategoryNameExisting(categoryName))
				throw new JCSRuntimeException("Duplicate File Source Category Name!");
			
			// These key spellings, "FSCategoryUID", "FSCategoryname" and "Description", are the
			// ones convertCategoryToDTO reads back.
			Map<String, Object> categoryRecord = new HashMap<String, Object>();
			categoryRecord.put("FSCategoryUID", newUid);
			categoryRecord.put("FSCategoryname", categoryName);
			categoryRecord.put("Description", description);
			
			categoryDto.fscategoryuid = newUid;
			categoryDto.fscategoryname = categoryName;			
		
			int ret = dbCategory.insert(conn, categoryRecord);
			
			if(ret < 1)
				throw new JCSRuntimeException("Create File Source Category fail!");
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return newUid;
	}
	
	/**
	 * Renames a category and replaces its description, returning the given uid. The stored row is
	 * read first, so a missing uid is found before the update, and the duplicate-name check is
	 * skipped when the new name differs from the old only in case.
	 */
	public String editCategory(String categoryUid, FileSourceCategoryDTO categoryDto) throws SQLException {
		Connection conn = null;
		
		try{
			// Validate parameters
			if(null == categoryUid)
				throw new JCSRuntimeException("File Source Category Uid can not be empty!");
			String fscategoryname = categoryDto.fscategoryname;
			if(null == fscategoryname || fscategoryname.length() <= 0)
				throw new JCSRuntimeException("File Source Category Name can not be empty!");
			fscategoryname = fscategoryname.toUpperCase();
			String description = categoryDto.description;
			if(null == description)
				description = "";
		
			//
			// Update the File Source Category object
			//
			IDBFileSourceCategory dbCategory = new DBFileSourceCategory();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> categoryRecord = new HashMap<String, Object>();
	 		dbCategory.getRecord(conn, categoryUid, categoryRecord);
	 		
			if(categoryRecord.size() < 1)
				throw new JCSRuntimeException("File Source Category Uid does not exist!");
			
			String oldName = (String)categoryRecord.get("FSCategoryname");
			categoryRecord.put("FSCategoryname", fscategoryname);
			categoryRecord.put("Description", description);
		
			// With stored "ARCHIVE" and input "archive", the names match ignoring case and no
			// check runs; renaming to another existing category name throws.
			if(!oldName.equalsIgnoreCase(fscategoryname) && isFileSourceCategoryNameExisting(fscategoryname))
				throw new JCSRuntimeException("Duplicate File Source Category Name!");
		
			int ret = dbCategory.update(conn, categoryUid, categoryRecord);
			
			if(ret < 1)
				throw new JCSRuntimeException("This File Source Category Uid does not exist!");
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return categoryUid;
	}
	
	/**
	 * Deletes a category only when dbCategory.isReferenceFileSource reports no file sources under
	 * it; callers empty it first with removeFileSource or either moveFileSource overload. It
	 * returns a fixed message rather than the uid.
	 */
	public String removeCategory(String categoryUid) throws SQLException {
		Connection conn = null;
		
		try{
			if(null == categoryUid)
				throw new JCSRuntimeException("File Source Category Uid can not be empty!");
		
			//
			// Delete the File Source Category object
			//
			IDBFileSourceCategory dbCategory = new DBFileSourceCategory();
		
			conn = ConnectionUtil.getConnection();
			if(dbCategory.isReferenceFileSource(conn, categoryUid))
				throw new JCSRuntimeException("Delete File Source under this category first!");
			
	    	int ret = dbCategory.delete(conn, categoryUid);
			
			if(ret < 1)
				throw new JCSRuntimeException("This File Source Category Uid does not exist!");
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return "Remove File Source Category success.";
	}
	
	/**
	 * Loads one category by uid; an empty result map is reported as a missing category, and the
	 * conversion happens after the connection is closed.
	 */
	public FileSourceCategoryDTO getCategoryByCategoryUid(String categoryUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		Connection conn = null;
		
		try{
			if(null == categoryUid)
				throw new JCSRuntimeException("File Source Category Uid can not be empty!");
			
			IDBFileSourceCategory dbCategory = new DBFileSourceCategory();
			
			conn = ConnectionUtil.getConnection();
			dbCategory.getRecord(conn, categoryUid, record);
			
			if(record.size() <= 0)
				throw new JCSRuntimeException("File Source Category does not exist!");
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return convertCategoryToDTO(record);
	}
	
	/**
	 * Converts every category row in the order getRecords returns them; an empty table gives an
	 * empty list.
	 */
	public List<FileSourceCategoryDTO> getAllCategories() throws SQLException {
		List<FileSourceCategoryDTO> categoriesDto = new ArrayList<FileSourceCategoryDTO>();
		Connection conn = null;
		
		try{
			IDBFileSourceCategory dbCategory = new DBFileSourceCategory();
		
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> categoryRecords = new Vector<Map<String, Object>>();
			dbCategory.getRecords(conn, categoryRecords);
			
			for(Map<String, Object> categoryRecord : categoryRecords) {
				categoriesDto.add(convertCategoryToDTO(categoryRecord));
			}
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	
	return categoriesDto;
}
	
	/**
	 * Each existence helper opens and closes its own connection, so it can be called on its own or
	 * from the methods above before or while they hold theirs. The uid is passed to isUidExisting
	 * unchanged, including null.
	 */
	public boolean isFileSourceUidExisting(String uid) throws SQLException {
			boolean ret = false;
			Connection conn = null;

			try {
			IDBFileSource dbFile = new DBFileSource();
			
			conn = ConnectionUtil.getConnection();		
			ret = dbFile.isUidExisting(conn, uid);
			} finally{
				if(conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
					}
				}
			}
			
			return ret;
	}
	
	/**
	 * Uppercases before the lookup to match how names are stored; the name must not be null, since
	 * toUpperCase on null throws NullPointerException. The callers in this class pass names they
	 * have already checked.
	 */
	public boolean isFileSourceNameExisting(String name) throws SQLException {
			boolean ret = false;
			Connection conn = null;
	
			try {
			IDBFileSource dbFile = new DBFileSource();
			
			conn = ConnectionUtil.getConnection();
			name = name.toUpperCase();
			ret = dbFile.isNameExisting(conn, name);
			} finally{
				if(conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
					}
				}
			}
			
			return ret;
	}
	
	/**
	 * Reports what dbFile.isReferenceJob returns for the uid; removeFileSource relies on it to
	 * block deleting a file source a job still uses.
	 */
	public boolean isReferenceJob(String uid) throws SQLException {
		boolean ret = false;
		Connection conn = null;

		try {
		IDBFileSource dbFile = new DBFileSource();
		
		conn = ConnectionUtil.getConnection();		
		ret = dbFile.isReferenceJob(conn, uid);
		} finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return ret;
	}
	
	public boolean isFileSourceCategoryUidExisting(String categoryUid) throws SQLException {
		boolean ret = false;
		Connection conn = null;

		try {
		IDBFileSourceCategory dbCategory = new DBFileSourceCategory();
		
		conn = ConnectionUtil.getConnection();		
		ret = dbCategory.isUidExisting(conn, categoryUid);
		} finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Same pattern as the file-source name check: the name is uppercased, must not be null, and is
	 * looked up on a connection of its own.
	 */
	public boolean isFileSourceCategoryNameExisting(String name) throws SQLException {
		boolean ret = false;
		Connection conn = null;

		try {
		IDBFileSourceCategory dbCategory = new DBFileSourceCategory();
		
		conn = ConnectionUtil.getConnection();
		name = name.toUpperCase();
		ret = dbCategory.isNameExisting(conn, name);
		} finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return ret;
	}
 	
	/**
	 * Builds a DTO from a stored record: columns are copied by key with casts, and the extra
	 * settings are recovered by parsing xmldata. It needs no connection, so callers run it after
	 * theirs is closed.
	 */
	private FileSourceDTO convertFileSourceToDTO(Map<String, Object> record) {
		FileSourceDTO fileDto = new FileSourceDTO();
		
		fileDto.filesourceuid = (String)record.get("filesourceuid");
		fileDto.filesourcename = (String)record.get("filesourcename");
		fileDto.description = (String)record.get("description");
		fileDto.filetrigger = (String)record.get("filetrigger");
		fileDto.receive_dir = (String)record.get("receivedir");
		fileDto.target_dir = (String)record.get("targetdir");
		fileDto.complete_dir = (String)record.get("completedir");
		fileDto.corrupt_dir = (String)record.get("corruptdir");
		fileDto.duplicate_dir = (String)record.get("duplicatedir");
		fileDto.error_dir = (String)record.get("errordir");
		fileDto.filename = (String)record.get("filename");
		fileDto.pattern = (String)record.get("pattern");
		// These casts expect Integer objects in the map; any other numeric type stored under these
		// keys would throw ClassCastException here.
		fileDto.start_position = (Integer)record.get("startposition");
		fileDto.end_position = (Integer)record.get("endposition");
		fileDto.filetype = (String)record.get("filetype");
		fileDto.min_file = (Integer)record.get("minfile");
		fileDto.max_file = (Integer)record.get("maxfile");
		fileDto.timeout = (Integer)record.get("timeout");
		fileDto.check_duplicate = (String)record.get("checkduplicate");
		fileDto.filter_duplicate = (String)record.get("filterduplicate");
		fileDto.checkrow = (String) record.get("checkrow");
		fileDto.bypass_zero = (String)record.get("bypasszero");
		fileDto.ftpget = (String)record.get("ftpget");
		String xmldata = (String)record.get("xmldata");
		// When xmldata is null or empty, the fifteen settings kept in it are not set by this
		// method, so the DTO carries only the column-backed fields.
		if(null != xmldata && xmldata.length() > 0) {
			// Each field takes whatever the parsed map holds for its key; a key missing from the
			// XML leaves that field null.
			Map<String, String> map = xmlUtil.parseXMLDataToHashMap(xmldata);		
			fileDto.txdate_end_pos = map.get("txdateendpos");
			fileDto.ftp_connection_uid = map.get("ftpconnectionuid");
			fileDto.ftp_post_action = map.get("ftppostaction");
			fileDto.trigger_job_uid = map.get("triggerjobuid");
			fileDto.sftp = map.get("sftp");
			fileDto.checksum = map.get("checksum");		
			fileDto.ftp_move_dir = map.get("ftpmovedir");
			fileDto.txdate__format = map.get("txdateformat");
			fileDto.checksum_fe = map.get("checksumfe");
			fileDto.passive = map.get("passive");
			fileDto.ftp_binary = map.get("ftpbinary");
			fileDto.txdate_start_pos = map.get("txdatestartpos");
			fileDto.checksum_alg = map.get("checksumalg");
			fileDto.ftp_remote_dir = map.get("ftpremotedir");
			fileDto.root_dir = map.get("rootdir");
		}
		
		return fileDto;
	}
	
	/**
	 * Maps a category record to its DTO using the same mixed-case keys createCategory writes; a
	 * missing key leaves that field null.
	 */
	private FileSourceCategoryDTO convertCategoryToDTO(Map<String, Object> categoryRecord) {
		FileSourceCategoryDTO categoryDto = new FileSourceCategoryDTO();
		
		categoryDto.fscategoryuid = (String)categoryRecord.get("FSCategoryUID");
		categoryDto.fscategoryname = (String)categoryRecord.get("FSCategoryname");
		categoryDto.description = (String)categoryRecord.get("Description");
		
		return categoryDto;
	}
}
