/*
 * Creates, edits, reads and removes SQL report job steps: rows of step type "H" whose report
 * settings are stored as an XMLData string. Create and edit check the DTO and fill in defaults,
 * then check the job, the step name and the connections it names against the database. They build
 * the XML with getXMLString and insert or update the row. Reads load rows of type "H", rebuild
 * DTOs through convertSQLReportStepToDTO and then overlay timing statistics. Each public method
 * opens its own connection from ConnectionUtil and closes it in a finally block, so calls share
 * only the xmlUtil parser.
 */
package com.lanmeren.trinity.lib.api.jobstep;

import com.lanmeren.trinity.lib.db.IDBConnection;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobStep;
import com.lanmeren.trinity.lib.db.impl.DBConnection;
import com.lanmeren.trinity.lib.db.impl.DBJob;
import com.lanmeren.trinity.lib.db.impl.DBJobStep;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.jobstep.SQLReportJobStepDTO;
import com.lanmeren.trinity.web.model.jobstep.SQLReportRecipientFromGroupDTO;
import com.lanmeren.trinity.web.model.jobstep.SQLReportRecipientFromUserDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class SQLReportJobStepAPI {
	/**
	 * Parser used only on the read path: convertSQLReportStepToDTO turns a stored XMLData string
	 * into a property map and, separately, into a list of mail entries.
	 */
	private XMLDataUtility xmlUtil = new XMLDataUtility();
	
	/**
	 * Creates a step under stepDto.jobuid with a new random UUID and returns that uid. All checks
	 * run before the insert: the job must exist, the upper-cased name must be unused in that job,
	 * and getXMLString must accept the connections it names. Any failure throws
	 * JCSRuntimeException and nothing is written.
	 */
	public String createSQLReportStep(SQLReportJobStepDTO stepDto) throws SQLException{
		// The uid is drawn before any check, so a rejected request still consumes a UUID but never
		// stores it.
		String stepuid = UUID.randomUUID().toString();
		Connection conn = null;
		try{
			String jobuid = stepDto.jobuid;
			if(null == jobuid) throw new JCSRuntimeException("Job Uid can not be empty!");
			
			String stepname = stepDto.stepname;
			// A null or empty name is rejected. Others are upper-cased, so "daily" and "DAILY"
			// count as the same name in the duplicate check below.
			if(null == stepname || stepname.isEmpty()) throw new JCSRuntimeException("Step Name can not be empty!");
			stepname = stepname.toUpperCase();
			
			String description = stepDto.description;
			if(null == description) description = "";
			
			String activate = stepDto.activate; 
			// Values outside the allowed set fall back to a default instead of being rejected. For
			// example, activate "yes" becomes "1" and success_rule "3" becomes "1".
			if(null == activate || (!activate.equals("1") && !activate.equals("0") )) activate = "1";	
			
			String success_rule = stepDto.success_rule;
			if(null == success_rule || (!success_rule.equals("1") && !success_rule.equals("2") )) success_rule = "1";
			
			Integer success_value1 = stepDto.success_value1;
			if(null == success_value1) success_value1 = 0;
			
			Integer success_value2 = stepDto.success_value2;
			if(null == success_value2) success_value2 = 0;
			
			Long min_seconds = stepDto.min_seconds;
			// Each missing timing value defaults to 300 seconds on its own. Supplied values are
			// stored without any range check, so min greater than max passes.
			if(null == min_seconds) min_seconds = 300L;
			
			Long max_seconds = stepDto.max_seconds;
			if(null == max_seconds) max_seconds = 300L;
			
			Long avg_seconds = stepDto.avg_seconds;
			if(null == avg_seconds) avg_seconds = 300L;
			
			IDBJob dbJob = new DBJob();
			IDBJobStep dbStep = new DBJobStep();

			// The connection is opened only after the field checks, so bad input fails without
			// touching the database.
			conn = ConnectionUtil.getConnection();
			//jobuid check
			if(!dbJob.isJobUidExisting(conn, jobuid)) throw new JCSRuntimeException("Job Uid does not exist!");
			//name check
			if(dbStep.isNameExisting(conn, jobuid, stepname))throw new JCSRuntimeException("Duplicate Step name!");
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobuid, jobRecord);
			//generate xml data string from sql report step dto 
			String xmldata = getXMLString(conn, stepDto);
			//create step
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			// Apart from the three time keys, these are the same keys that
			// convertSQLReportStepToDTO reads back when the step is loaded again.
			stepRecord.put("MinTime", min_seconds);
			stepRecord.put("MaxTime", max_seconds);
			stepRecord.put("AvgTime", avg_seconds);
			stepRecord.put("StepName", stepname);
			stepRecord.put("Description", description);
    		stepRecord.put("Activate", activate);
    		stepRecord.put("SuccessRule", success_rule);
    		stepRecord.put("SuccessValue1", success_value1);
    		stepRecord.put("SuccessValue2", success_value2);    
    		stepRecord.put("JobUID", jobuid);
    		// Type "H" marks the row as a SQL report step. Every lookup in this class filters on
    		// that same value, so a row stored with another type would be invisible here.
    		stepRecord.put("StepType", "H");
    		stepRecord.put("StepUID", stepuid);
    		stepRecord.put("XMLData", xmldata);
    		
    		// The uid is written into the caller's DTO before the insert runs, so the DTO carries
    		// it even when the insert then fails.
    		stepDto.stepuid = stepuid;
    		int ret = dbStep.insert(conn, stepRecord);
    		// An insert count below 1 is treated as failure and turned into JCSRuntimeException.
    		if(ret < 1) throw new JCSRuntimeException("Create SQL Report Job Step Fail!");
    		
		}finally{
			// Errors from close are swallowed so they can't replace an exception thrown in the try
			// block or override the returned uid.
			if(conn != null)
				try {conn.close();}catch (SQLException ignore){}
		}
		return stepuid;
	}
	
	/**
	 * Same checks, defaults and record as createSQLReportStep, except the caller may choose the
	 * uid. A null stepuid gets a random UUID, and the uid actually used is returned.
	 */
	public String createSQLReportStepWithUid(String stepuid, SQLReportJobStepDTO stepDto) throws SQLException{
		if (stepuid == null) {
			stepuid = UUID.randomUUID().toString();
		}
		
		Connection conn = null;
		try{
			String jobuid = stepDto.jobuid;
			if(null == jobuid) throw new JCSRuntimeException("Job Uid can not be empty!");
			
			String stepname = stepDto.stepname;
			if(null == stepname || stepname.isEmpty()) throw new JCSRuntimeException("Step Name can not be empty!");
			stepname = stepname.toUpperCase();
			
			String description = stepDto.description;
			if(null == description) description = "";
			
			String activate = stepDto.activate; 
			if(null == activate || (!activate.equals("1") && !activate.equals("0") )) activate = "1";	
			
			String success_rule = stepDto.success_rule;
			if(null == success_rule || (!success_rule.equals("1") && !success_rule.equals("2") )) success_rule = "1";
			
			Integer success_value1 = stepDto.success_value1;
			if(null == success_value1) success_value1 = 0;
			
			Integer success_value2 = stepDto.success_value2;
			if(null == success_value2) success_value2 = 0;
			
			Long min_seconds = stepDto.min_seconds;
			if(null == min_seconds) min_seconds = 300L;
			
			Long max_seconds = stepDto.max_seconds;
			if(null == max_seconds) max_seconds = 300L;
			
			Long avg_seconds = stepDto.avg_seconds;
			if(null == avg_seconds) avg_seconds = 300L;
			
			IDBJob dbJob = new DBJob();
			IDBJobStep dbStep = new DBJobStep();
			
			conn = ConnectionUtil.getConnection();
			//jobuid check
			if(!dbJob.isJobUidExisting(conn, jobuid)) throw new JCSRuntimeException("Job Uid does not exist!");
			//name check
			if(dbStep.isNameExisting(conn, jobuid, stepname))throw new JCSRuntimeException("Duplicate Step name!");
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobuid, jobRecord);
			//generate xml data string from sql report step dto 
			String xmldata = getXMLString(conn, stepDto);
			//create step
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			stepRecord.put("MinTime", min_seconds);
			stepRecord.put("MaxTime", max_seconds);
			stepRecord.put("AvgTime", avg_seconds);
			stepRecord.put("StepName", stepname);
			stepRecord.put("Description", description);
    		stepRecord.put("Activate", activate);
    		stepRecord.put("SuccessRule", success_rule);
    		stepRecord.put("SuccessValue1", success_value1);
    		stepRecord.put("SuccessValue2", success_value2);    
    		stepRecord.put("JobUID", jobuid);
    		stepRecord.put("StepType", "H");
    		stepRecord.put("StepUID", stepuid);
    		stepRecord.put("XMLData", xmldata);
    		
    		stepDto.stepuid = stepuid;
    		int ret = dbStep.insert(conn, stepRecord);
    		if(ret < 1) throw new JCSRuntimeException("Create SQL Report Job Step Fail!");
    		
		}finally{
			if(conn != null)
				try {conn.close();}catch (SQLException ignore){}
		}
		return stepuid;
	}
	
	/**
	 * Overwrites an existing SQL report step with the DTO's fields and newly built XMLData, then
	 * returns stepUid. The stored row is loaded into stepRecord and overwritten key by key. Keys
	 * this method never sets, such as JobUID, keep their stored values in the update.
	 */
	public String editSQLReportStep(String stepUid, SQLReportJobStepDTO stepDto) throws SQLException{	
		Connection conn = null;
		try{
			String jobuid = stepDto.jobuid;
			if(null == jobuid) throw new JCSRuntimeException("Job Uid can not be empty!");
			
			String stepname = stepDto.stepname;
			if(null == stepname || stepname.isEmpty()) throw new JCSRuntimeException("Step Name can not be empty!");
			stepname = stepname.toUpperCase();
			
			String description = stepDto.description;
			if(null == description) description = "";
			
			String activate = stepDto.activate; 
			if(null == activate || (!activate.equals("1") && !activate.equals("0") )) activate = "1";	
			
			String success_rule = stepDto.success_rule;
			if(null == success_rule || (!success_rule.equals("1") && !success_rule.equals("2") )) success_rule = "1";
			
			Integer success_value1 = stepDto.success_value1;
			if(null == success_value1) success_value1 = 0;
			
			Integer success_value2 = stepDto.success_value2;
			if(null == success_value2) success_value2 = 0;
			
			Long min_seconds = stepDto.min_seconds;
			if(null == min_seconds) min_seconds = 300L;
			
			Long max_seconds = stepDto.max_seconds;
			if(null == max_seconds) max_seconds = 300L;
			
			Long avg_seconds = stepDto.avg_seconds;
			if(null == avg_seconds) avg_seconds = 300L;
			
			IDBJobStep dbStep = new DBJobStep();
			IDBJob dbJob = new DBJob();
			
			conn = ConnectionUtil.getConnection();
			
			//check job uid
			if(!dbJob.isJobUidExisting(conn, jobuid)) throw new JCSRuntimeException("Job Uid does not exist!");
			//check step uid: select old sql report step for check name
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			// The lookup is by uid and type "H" together. An empty map means the uid is unknown or
			// names a step of another type, and the next line treats both the same way.
			dbStep.getRecordByUidAndType(conn, stepUid, "H", stepRecord);
			if(stepRecord.size()<1) throw new JCSRuntimeException("Step Uid does not exist or this step is not sql report step!");
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobuid, jobRecord);
			//generate xml data string from sql report step dto 
			String xmldata = getXMLString(conn, stepDto);
			//update step
			String oldName = (String)stepRecord.get("StepName");
			
			// oldName has already been read because these puts replace StepName in the same map.
			// It is needed below to decide whether the name changed.
			stepRecord.put("MinTime", min_seconds);
			stepRecord.put("MaxTime", max_seconds);
			stepRecord.put("AvgTime", avg_seconds);
			stepRecord.put("StepName", stepname);
			stepRecord.put("Description", description);
    		stepRecord.put("Activate", activate);
    		stepRecord.put("SuccessRule", success_rule);
    		stepRecord.put("SuccessValue1", success_value1);
    		stepRecord.put("SuccessValue2", success_value2);    
    		// The type is set back to "H" so the updated row stays visible to the lookups in this
    		// class.
    		stepRecord.put("StepType", "H");
    		stepRecord.put("StepUID", stepUid);
    		stepRecord.put("XMLData", xmldata);
    		
    		//check name for update
    		if(!oldName.equalsIgnoreCase(stepname)){
    			// The duplicate check runs only when the name changes by more than letter case.
    			// For example, "report" to "REPORT" skips it, so a step never clashes with itself.
    			// The job searched is the stored JobUID, not stepDto.jobuid.
    			if(dbStep.isNameExisting(conn, (String)stepRecord.get("JobUID"), stepname))throw new JCSRuntimeException("Duplicate Step Name!");
    		}
    		  	
    		// An update count below 1 is treated as failure.
    		int ret = dbStep.update(conn, stepRecord);
    		if(ret < 1) throw new JCSRuntimeException("Edit SQL Report Job Step Fail!");
		}finally{
			if(conn != null)
				try {conn.close();}catch (SQLException ignore){}
		}
		return stepUid;		
	}
	
	/**
	 * Loads one SQL report step by name within a job, with its timing values taken from the step
	 * statistics rather than from the step row. It throws JCSRuntimeException when no type "H"
	 * step matches.
	 */
	public SQLReportJobStepDTO getSQLReportStepByStepNameAndJobUid(String name, String jobuid) throws SQLException{
		SQLReportJobStepDTO stepDto = new SQLReportJobStepDTO();
		
		Connection conn = null;
		try{
			IDBJobStep dbStep = new DBJobStep();
			conn = ConnectionUtil.getConnection();	
			Map<String, Object> ori_stepRecord = new HashMap<String, Object>();
			// The name is passed unchanged, while create and edit store names upper-cased. Whether
			// a lower-case name still matches is left to getRecordByStepName.
			dbStep.getRecordByStepName(conn, jobuid,name, "H", ori_stepRecord);
			if(ori_stepRecord.size()<1) throw new JCSRuntimeException("SQLReport step does not exist!");
			
			// The conversion needs StepUID from the row, because the statistics query below is
			// keyed on stepDto.stepuid.
			stepDto = convertSQLReportStepToDTO(ori_stepRecord);
			
			//add min max avg time
			Map<String, Object> statisticRecord = new HashMap<String,Object>();
			// Statistics replace the timing values. If the statistics map lacks a key, the
			// matching DTO field becomes null rather than keeping a default.
			dbStep.getStepStatisticRecord(conn, stepDto.stepuid, statisticRecord);
			
			Long min =  (Long)statisticRecord.get("MinTime");
			Long max =  (Long)statisticRecord.get("MaxTime");
			Long avg =  (Long)statisticRecord.get("AvgTime");
			
			stepDto.min_seconds = min;
			stepDto.max_seconds = max;
			stepDto.avg_seconds = avg;
					
		}finally{
			if(conn != null)
				try {conn.close();}catch (SQLException ignore){}
		}
		return stepDto;
	}
	
	/**
	 * Returns every type "H" step of the job, each converted and filled with its statistics. It
	 * runs one statistics query per step on the same connection. A job with no such steps, or an
	 * unknown job uid, yields an empty list rather than an error.
	 */
	public List<SQLReportJobStepDTO> getSQLReportStepsByJobUid(String jobuid) throws SQLException{
		List<SQLReportJobStepDTO> stepsDto = new ArrayList<SQLReportJobStepDTO>();
		
		Connection conn = null;
		try{
			IDBJobStep dbStep = new DBJobStep();
			conn = ConnectionUtil.getConnection();	
			Vector<Map<String, Object>> ori_stepsRecord = new Vector<Map<String, Object>>();
			// The steps are returned in the order this DB call fills the Vector.
			dbStep.getRecordsByJobUidAndType(conn, jobuid, "H", ori_stepsRecord);
			
			for(Map<String, Object> ori_stepRecord : ori_stepsRecord){
				SQLReportJobStepDTO stepDto = convertSQLReportStepToDTO(ori_stepRecord);
				
				//add min max avg time
				Map<String, Object> statisticRecord = new HashMap<String,Object>();
				dbStep.getStepStatisticRecord(conn, stepDto.stepuid, statisticRecord);
				
				Long min =  (Long)statisticRecord.get("MinTime");
				Long max =  (Long)statisticRecord.get("MaxTime");
				Long avg =  (Long)statisticRecord.get("AvgTime");
				
				stepDto.min_seconds = min;
				stepDto.max_seconds = max;
				stepDto.avg_seconds = avg;
				
				stepsDto.add(stepDto);
			}
					
		}finally{
			if(conn != null)
				try {conn.close();}catch (SQLException ignore){}
		}
		return stepsDto;
	}
	
	/**
	 * Deletes one SQL report step and renumbers the job's remaining steps. It returns a fixed
	 * success message. The checks run in order: the job exists, the step exists and has type "H",
	 * the step belongs to jobUid, and the job is not in status "O". The first failing check throws
	 * before anything is deleted.
	 */
	public String removeSQLReportStep(String jobUid, String stepUid) throws SQLException{
		Connection conn = null;
		try{
			IDBJobStep dbStep = new DBJobStep();
			IDBJob dbJob = new DBJob();
			conn = ConnectionUtil.getConnection();
			//check job uid
			if(!dbJob.isJobUidExisting(conn, jobUid)) throw new JCSRuntimeException("Job Uid does not exist!");
			//check step uid: select old sql report step
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			dbStep.getRecordByUidAndType(conn, stepUid, "H", stepRecord);
			// The step is looked up by uid and type only; the check after this one confirms that
			// it belongs to jobUid.
			if(stepRecord.size()<1) throw new JCSRuntimeException("Step Uid does not exist or this step is not sql report step!");
			// The step was looked up by uid and type only, so this comparison with the stored
			// JobUID stops a step from being removed through another job's uid.
			if(!jobUid.equals(stepRecord.get("JobUID"))) throw new JCSRuntimeException("Step does not belong to this job!");
			//check job status
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobUid, jobRecord);
			String status = (String)jobRecord.get("Status");
			// A job whose Status is "O" can't lose steps. A null status passes this check.
			if(null != status && status.equals("O")) throw new JCSRuntimeException("Job Status is check out!");
			//delete job step
			dbStep.delete(conn, stepUid);
			//update seq
			Vector<Map<String,Object>> vStep = new Vector<Map<String,Object>>();
			// After the delete, every remaining step of the job is reloaded, whatever its type,
			// and given consecutive sequence numbers.
			dbStep.getRecords(conn, jobUid, vStep);
			Iterator<Map<String,Object>> itVS = vStep.iterator();
			// Numbering starts at 1 in the order getRecords returns the rows. For example, steps
			// at 1, 2 and 3 with step 2 removed end up at 1 and 2. Each row is written back
			// through its own updateSeq call.
			Integer i = 1;
			while(itVS.hasNext()){
				Map<String,Object> record = itVS.next();
				record.put("StepSeq", i++);
				dbStep.updateSeq(conn, record);
			}
			
		}finally{
			if(conn != null)
				try {conn.close();}catch (SQLException ignore){}
		}
		return "Remove SQL Report Job Step Success.";
	}
	
	/**
	 * encode java bean property to xmldata
	 * @param con connection used to check the referenced connections
	 * @param stepDto sql report step
	 * @return xmldata string
	 */
	public String getXMLString(Connection con, SQLReportJobStepDTO stepDto) throws SQLException{
		// Both the JDBC and the mail connection are required. Null counts as empty, empty is
		// rejected, and a non-empty uid must resolve through isConnectionExist on con. A throw
		// here comes before any insert or update in the calling methods.
		String jdbc_connectionuid = stepDto.jdbc_connectionuid; 
		if(jdbc_connectionuid == null) jdbc_connectionuid = "";
		if(jdbc_connectionuid.equals(""))throw new JCSRuntimeException("JDBC Connection can not be empty!");
		if(!isConnectionExist(con, jdbc_connectionuid)) throw new JCSRuntimeException("JDBC Connection does not exist!");
		
		String mail_connectionuid = stepDto.mail_connectionuid;
		if(mail_connectionuid == null) mail_connectionuid = "";
		if(mail_connectionuid.equals("")) throw new JCSRuntimeException("Mail Connection can not be empty!");
		if(!isConnectionExist(con, mail_connectionuid)) throw new JCSRuntimeException("Mail Connection does not exist!");	
		
		String mail_from = stepDto.mail_from;
		if(mail_from == null) mail_from = "";
		
		String mail_subject = stepDto.mail_subject;
		if(mail_subject == null) mail_subject = "";
		
		String mail_footer = stepDto.mail_footer;
		if(mail_footer == null) mail_footer = "";
		
		String mail_recipient = stepDto.mail_recipient;
		// The recipient mode is kept only as "F" or "S", with "F" as the default. Entries from
		// recipient_from_user and recipient_from_group are written in either mode.
		if(null == mail_recipient || (!mail_recipient.equals("F") && !mail_recipient.equals("S"))) mail_recipient = "F";
		
		String mail_from_file = stepDto.mail_from_file;
		if(null == mail_from_file) mail_from_file = "";
		
		List<SQLReportRecipientFromUserDTO> recipient_from_user = stepDto.recipient_from_user;
		if(null == recipient_from_user) recipient_from_user = new ArrayList<SQLReportRecipientFromUserDTO>();
		
		List<SQLReportRecipientFromGroupDTO> recipient_from_group = stepDto.recipient_from_group;
		if(null == recipient_from_group) recipient_from_group = new ArrayList<SQLReportRecipientFromGroupDTO>();
		
		String scriptsql = stepDto.scriptsql; 
		if(null == scriptsql) scriptsql = "";
		
		String output_format = stepDto.output_format;
		if(null == output_format || (!output_format.equals("F") && !output_format.equals("V") )) output_format = "F";	
		
		String delimiter_char = stepDto.delimiter_char;
		if(null == delimiter_char) delimiter_char = ",";
		
		String output_title = stepDto.output_title;
		if(null == output_title || (!output_title.equals("1") && !output_title.equals("0") )) output_title = "0";	
		
		String output_separator_line = stepDto.output_separator_line;
		if(null == output_separator_line || (!output_separator_line.equals("1") && !output_separator_line.equals("0") )) output_separator_line = "0";
		
		String output_separator_char = stepDto.output_separator_char;
		if(null == output_separator_char) output_separator_char = "=";
		
		String output_sensitive = stepDto.output_sensitive;
		// Unlike the other flags, sensitive isn't narrowed to "0" or "1". Any string passes
		// through escaped, and only exactly "1" turns on the sensitive properties below.
		if(null == output_sensitive) output_sensitive = "0";
		
		String output_sensitive_delimiter = stepDto.output_sensitive_delimiter;
		if(null == output_sensitive_delimiter) output_sensitive_delimiter = ",";
		
		String output_sensitive_filepath = stepDto.output_sensitive_filepath;
		if(null == output_sensitive_filepath) output_sensitive_filepath = "";
		
		String output_sensitive_fields = stepDto.output_sensitive_fields;
		if(null == output_sensitive_fields) output_sensitive_fields = "";
		
		String is_autogenerate = stepDto.is_autogenerate;
		// Automatic file naming is on by default. Only "0" switches to the explicit file_name list
		// handled further down.
		if(null == is_autogenerate || (!is_autogenerate.equals("1") && !is_autogenerate.equals("0") )) is_autogenerate = "1";
		
		String output_file = stepDto.output_file;
		if(null == output_file) output_file = "";
		
		String output_file_encoding = stepDto.output_file_encoding;
		if(null == output_file_encoding) output_file_encoding = "";
		
		String is_zipfile = stepDto.is_zipfile;
		if(null == is_zipfile || (!is_zipfile.equals("1") && !is_zipfile.equals("0") )) is_zipfile = "0";
		
		String zipfile_name = stepDto.zipfile_name;
		if(null == zipfile_name) zipfile_name = "";
		
		String is_encryptfile = stepDto.is_encryptfile;
		if(null == is_encryptfile || (!is_encryptfile.equals("1") && !is_encryptfile.equals("0") )) is_encryptfile = "0";
		
		String is_bundlekey = stepDto.is_bundlekey;
		if(null == is_bundlekey || (!is_bundlekey.equals("1") && !is_bundlekey.equals("0") )) is_bundlekey = "0";
		
		String is_not_send_empty = stepDto.is_not_send_empty;
		if(null == is_not_send_empty || (!is_not_send_empty.equals("1") && !is_not_send_empty.equals("0") )) is_not_send_empty = "0";
		
		String fileto = stepDto.fileto;
		// fileto is kept only as "M", "F" or "L", with "M" as the default. Only "F" requires an
		// FTP connection.
		if(null == fileto || (!fileto.equals("M") && !fileto.equals("F") && !fileto.equals("L") )) fileto = "M";
		
		String ftp_connectionuid = stepDto.ftp_connectionuid;
		if(ftp_connectionuid == null) ftp_connectionuid = "";
		
		// With FTP chosen, the FTP connection must be non-empty and exist. With any other target
		// the uid is blanked, so a stale FTP uid from the DTO is never stored.
		if(fileto.equals("F")){//if select "Save to FTP", FTP Connection can not be empty
			if(ftp_connectionuid.equals("")) throw new JCSRuntimeException("FTP Connection can not be empty!");
			if(!isConnectionExist(con, ftp_connectionuid)) throw new JCSRuntimeException("FTP Connection does not exist!");
		}else{//else it should be empty string
			ftp_connectionuid = "";
		}
		
		String ftp_sftp = stepDto.ftp_sftp;
		if(null == ftp_sftp || (!ftp_sftp.equals("1") && !ftp_sftp.equals("0") )) ftp_sftp = "0";
		
		String ftp_binary = stepDto.ftp_binary;
		if(null == ftp_binary || (!ftp_binary.equals("1") && !ftp_binary.equals("0") )) ftp_binary = "0";
		
		String ftp_passive = stepDto.ftp_passive;
		if(null == ftp_passive || (!ftp_passive.equals("1") && !ftp_passive.equals("0") )) ftp_passive = "0";
		
		String ftp_checksize = stepDto.ftp_checksize;
		if(null == ftp_checksize || (!ftp_checksize.equals("1") && !ftp_checksize.equals("0") )) ftp_checksize = "0";
		
		String ftp_remotepath = stepDto.ftp_remotepath;
		if(ftp_remotepath == null) ftp_remotepath = "";
		
		String local_path = stepDto.local_path;
		if(local_path == null) local_path = "";
		
		// With automatic naming off, output_file is replaced by the names joined with commas. For
		// example, ["a.csv","b.csv"] builds "a.csv,b.csv," and the last comma is cut to give
		// "a.csv,b.csv". An empty or null list gives "". When naming stays automatic, output_file
		// is kept as given.
		if(is_autogenerate.equals("0")){
			List<String> file_name = stepDto.file_name;
			if(null == file_name) file_name = new ArrayList<String>();
			String file_name_str = "";
			for(String filename : file_name){
				file_name_str += filename + ",";
			}
			// Any non-empty list leaves a trailing comma, so this cut always removes exactly that
			// last one. A name holding a comma would split into two names when
			// convertSQLReportStepToDTO reads it back.
			if(file_name_str.indexOf(",")>-1){
				file_name_str = file_name_str.substring(0,file_name_str.length()-1);
			}
			output_file = file_name_str;
		}
		
		Boolean collect_statistic = stepDto.collect_statistic;
		if(null == collect_statistic) collect_statistic = false;
		
		String overtime_rule = stepDto.overtime_rule;
		// overtime_rule accepts "0", "1" or "2" and falls back to "1". difference_base accepts "T"
		// or "P" and falls back to "T".
		if(null == overtime_rule || (!overtime_rule.equals("1") && !overtime_rule.equals("2") && !overtime_rule.equals("0") )) overtime_rule = "1";	
		
		String difference_base = stepDto.difference_base;
		if(null == difference_base || (!difference_base.equals("T") && !difference_base.equals("P") )) difference_base = "T";
		
		Integer difference_value = stepDto.difference_value;
		if(null == difference_value) difference_value = 0;
		
		Boolean apply_step_condiction = stepDto.apply_step_condiction;
		if(null == apply_step_condiction) apply_step_condiction = false;
		
		String step_condiction = stepDto.step_condiction;
		if(null == step_condiction) step_condiction = "";
		
		StringBuffer sbuf = new StringBuffer();
		// The document is one flat xmldata element holding prop elements with name and value
		// attributes, plus mail elements for recipients. convertSQLReportStepToDTO reads these
		// same names back.
		sbuf.append("<xmldata>");
		
		// Free-text values go through StrUtil.outputXMLText before being placed inside the quoted
		// attribute. Flags that were narrowed above to fixed values are appended raw.
		sbuf.append("<prop name=\"jdbcconnectionuid\" value=\""+StrUtil.outputXMLText(jdbc_connectionuid)+"\"/>");
		sbuf.append("<prop name=\"mailconnectionuid\" value=\""+StrUtil.outputXMLText(mail_connectionuid)+"\"/>");
		sbuf.append("<prop name=\"mailfrom\" value=\""+StrUtil.outputXMLText(mail_from)+"\"/>");
		sbuf.append("<prop name=\"mailsubject\" value=\""+StrUtil.outputXMLText(mail_subject)+"\"/>");
		sbuf.append("<prop name=\"mailfooter\" value=\""+StrUtil.outputXMLText(mail_footer)+"\"/>");
		sbuf.append("<prop name=\"mailrecipient\" value=\""+mail_recipient+"\"/>");
		sbuf.append("<prop name=\"mailtofromfile\" value=\""+StrUtil.outputXMLText(mail_from_file)+"\"/>");
		
		// <mail type="..." value="useruid, mail address or groupuid" mail="..."/>
		for(SQLReportRecipientFromUserDTO user : recipient_from_user){
			// User entries default to type "U" and send method "N". When the XML is read back,
			// only type "G" marks a group, so a user entry given type "G" returns as a group
			// recipient.
			String type = user.type;
			if(null == type) type = "U"; //user type
			String send_method = user.send_method;
			if(null == send_method) send_method = "N";
			String useruid_or_mail = user.useruid_or_mail;
			if(null == useruid_or_mail) useruid_or_mail = "";
			sbuf.append("<mail type=\""+StrUtil.outputXMLText(type)+"\" value=\""+StrUtil.outputXMLText(useruid_or_mail)+"\" mail=\""+StrUtil.outputXMLText(send_method)+"\"/>");	
		}
		
		// Group entries are written after all user entries, with default type "G" and send method
		// "N". Their groupuid goes into the same value attribute that users use.
		for(SQLReportRecipientFromGroupDTO group : recipient_from_group){
			String type = group.type;
			if(null == type) type = "G"; //group type
			String send_method = group.send_method;
			if(null == send_method) send_method = "N";
			String groupuid = group.groupuid;
			if(null == groupuid) groupuid = "";
			sbuf.append("<mail type=\""+StrUtil.outputXMLText(type)+"\" value=\""+StrUtil.outputXMLText(groupuid)+"\" mail=\""+StrUtil.outputXMLText(send_method)+"\"/>");	
		}
		
		sbuf.append("<prop name=\"scriptsql\" value=\""+StrUtil.outputXMLText(scriptsql)+"\"/>");
		sbuf.append("<prop name=\"outputformat\" value=\""+output_format+"\"/>");
		sbuf.append("<prop name=\"delimiterchar\" value=\""+StrUtil.outputXMLText(delimiter_char)+"\"/>");
		sbuf.append("<prop name=\"outputtitle\" value=\""+output_title+"\"/>");
		sbuf.append("<prop name=\"outputseparatorline\" value=\""+output_separator_line+"\"/>");
		sbuf.append("<prop name=\"outputseparatorchar\" value=\""+StrUtil.outputXMLText(output_separator_char)+"\"/>");
		sbuf.append("<prop name=\"sensitive\" value=\""+StrUtil.outputXMLText(output_sensitive)+"\"/>");
		// The sensitive delimiter and source are written only when sensitive is exactly "1".
		// Otherwise those props are absent and read back as null.
		if("1".equals(output_sensitive)){
			sbuf.append("<prop name=\"sensitivedelimiter\" value=\""+StrUtil.outputXMLText(output_sensitive_delimiter)+"\"/>");
			// A non-empty file path takes precedence, so when both are given the field list is
			// dropped and only one of the two props is stored.
			if(!output_sensitive_filepath.isEmpty()){
				sbuf.append("<prop name=\"sensitivefilepath\" value=\""+StrUtil.outputXMLText(output_sensitive_filepath)+"\"/>");
			}else if(!output_sensitive_fields.isEmpty()){
				sbuf.append("<prop name=\"sensitivefields\" value=\""+StrUtil.outputXMLText(output_sensitive_fields)+"\"/>");
			}			
		}
		sbuf.append("<prop name=\"isautogenerate\" value=\""+is_autogenerate+"\"/>");
		sbuf.append("<prop name=\"outputfile\" value=\""+StrUtil.outputXMLText(output_file)+"\"/>");
		sbuf.append("<prop name=\"outputfileencoding\" value=\""+StrUtil.outputXMLText(output_file_encoding)+"\"/>");
		sbuf.append("<prop name=\"iszipfile\" value=\""+is_zipfile+"\"/>");
		sbuf.append("<prop name=\"zipfilename\" value=\""+StrUtil.outputXMLText(zipfile_name)+"\"/>");
		sbuf.append("<prop name=\"isencryptfile\" value=\""+is_encryptfile+"\"/>");
		sbuf.append("<prop name=\"isbundlekey\" value=\""+is_bundlekey+"\"/>");
		sbuf.append("<prop name=\"isnotsendempty\" value=\""+is_not_send_empty+"\"/>");
		sbuf.append("<prop name=\"fileto\" value=\""+fileto+"\"/>");
		sbuf.append("<prop name=\"ftpconnectionuid\" value=\""+StrUtil.outputXMLText(ftp_connectionuid)+"\"/>");
		sbuf.append("<prop name=\"ftpsftp\" value=\""+ftp_sftp+"\"/>");
		sbuf.append("<prop name=\"ftpbinary\" value=\""+ftp_binary+"\"/>");
		sbuf.append("<prop name=\"ftppassive\" value=\""+ftp_passive+"\"/>");
		sbuf.append("<prop name=\"ftpchecksize\" value=\""+ftp_checksize+"\"/>");
		sbuf.append("<prop name=\"ftpremotepath\" value=\""+StrUtil.outputXMLText(ftp_remotepath)+"\"/>");
		sbuf.append("<prop name=\"localpath\" value=\""+StrUtil.outputXMLText(local_path)+"\"/>");
		
		// The statistics flag is stored as "1" or "0". convertSQLReportStepToDTO treats only "1"
		// as true, so null and false both store "0".
		sbuf.append("<prop name=\"").append("CollectStat").append("\"");
		sbuf.append(" value=\"").append(collect_statistic?"1":"0").append("\"/>");

		sbuf.append("<prop name=\"").append("OvertimeRule").append("\"");
		sbuf.append(" value=\"").append(overtime_rule).append("\"/>");
		
		sbuf.append("<prop name=\"").append("DifferenceBase").append("\"");
		sbuf.append(" value=\"").append(difference_base).append("\"/>");
		
		sbuf.append("<prop name=\"").append("DifferenceValue").append("\"");
		// difference_value is written as a plain decimal, for example 15 becomes value="15".
		// Integer.valueOf parses it back when the step is loaded.
		sbuf.append(" value=\"").append(difference_value).append("\"/>");
		
		// The Boolean is written as "true" or "false", not "1" or "0" like CollectStat, and the
		// reader compares it with "true".
		sbuf.append("<prop name=\"applystepcondi\" value=\""+apply_step_condiction+"\"/>");
		sbuf.append("<prop name=\"stepcondi\" value=\""+StrUtil.outputXMLText(step_condiction)+"\"/>");
		
		sbuf.append("</xmldata>");
		return sbuf.toString();
	}
	
	/**
	 * A connection counts as existing when getRecord puts at least one entry into the map. An
	 * empty map means no row was found for conUid.
	 */
	private boolean isConnectionExist(Connection conn, String conUid) throws SQLException{
		Map<String, Object> record = new HashMap<String, Object>();
		IDBConnection dbCon = new DBConnection();
		dbCon.getRecord(conn, conUid, record);
		if(record.size()<=0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Rebuilds a DTO from a step row: row columns fill the step fields, and the XMLData string
	 * fills the report settings and recipients. Properties absent from the XML stay null, except
	 * for the two Boolean flags, which become false, and difference_value, which is set only when
	 * it parses.
	 */
	private SQLReportJobStepDTO convertSQLReportStepToDTO(Map<String, Object> record){
		SQLReportJobStepDTO stepDto = new SQLReportJobStepDTO();
		// ================ Set Step Fields ===================
		stepDto.activate = (String)record.get("Activate");
		stepDto.description = (String)record.get("Description");
		stepDto.jobuid = (String)record.get("JobUID");
		stepDto.setpseq = (Integer)record.get("StepSeq");
		stepDto.stepname = (String)record.get("StepName");
		stepDto.steptype = (String)record.get("StepType");
		stepDto.stepuid = (String)record.get("StepUID");
		stepDto.success_rule = (String)record.get("SuccessRule");
		stepDto.success_value1 = (Integer)record.get("SuccessValue1");
		stepDto.success_value2 = (Integer)record.get("SuccessValue2");
		// ================ Set Step Fields ===================
		// ================ Set XMLData Fields ===================
		String xmldata = (String)record.get("XMLData");
		// If the parser returns null, the method returns early. The DTO then has only the row
		// fields, and its report settings, recipients and file_name are left unset.
		Map<String, String> extData = xmlUtil.parseXMLDataToHashMap(xmldata);
		
		if(extData==null) return stepDto;
		
		String collectStat = extData.get("CollectStat");
		String overtimeRule = extData.get("OvertimeRule");
		String differenceBase = extData.get("DifferenceBase");
		String differenceValue = extData.get("DifferenceValue");
		
		// Only the exact string "1" switches collection on. A missing or other value gives false,
		// never null.
		if(collectStat!=null&&collectStat.equals("1")){
			stepDto.collect_statistic = true;
		}else{
			stepDto.collect_statistic = false;
		}
		
		stepDto.overtime_rule = overtimeRule;
		stepDto.difference_base = differenceBase;
		
		try{
			// A missing or non-numeric DifferenceValue makes Integer.valueOf throw. The exception
			// is ignored, so difference_value keeps whatever the new DTO started with.
			stepDto.difference_value = Integer.valueOf(differenceValue);
		}catch(Exception ignore){}
		
		String applyStepCondi = extData.get("applystepcondi");
		String stepCondi = extData.get("stepcondi");
		
		if(applyStepCondi!=null&&applyStepCondi.equals("true")){
			stepDto.apply_step_condiction = true;
		}else{
			stepDto.apply_step_condiction = false;
		}		
		stepDto.step_condiction = stepCondi;

		stepDto.jdbc_connectionuid = extData.get("jdbcconnectionuid");
		stepDto.mail_connectionuid = extData.get("mailconnectionuid");
		stepDto.mail_from = extData.get("mailfrom");
		stepDto.mail_subject = extData.get("mailsubject");
		stepDto.mail_footer = extData.get("mailfooter");
		stepDto.mail_recipient = extData.get("mailrecipient");
		stepDto.mail_from_file = extData.get("mailtofromfile");
		// Group recipients are the mail elements of type "G"; every other type is a user or address.
		stepDto.recipient_from_user = new ArrayList<SQLReportRecipientFromUserDTO>();
		stepDto.recipient_from_group = new ArrayList<SQLReportRecipientFromGroupDTO>();
		// Recipients are parsed from the same xmldata string in a second pass, separate from the
		// property map. Both lists are created empty first, so XML without mail elements yields
		// empty lists rather than null.
		for(Map<String, String> mail : xmlUtil.parseXMLDataMailToList(xmldata)){
			if("G".equals(mail.get("type"))){
				SQLReportRecipientFromGroupDTO group = new SQLReportRecipientFromGroupDTO();
				group.type = mail.get("type");
				group.groupuid = mail.get("value");
				group.send_method = mail.get("mail");
				stepDto.recipient_from_group.add(group);
			}else{
				SQLReportRecipientFromUserDTO user = new SQLReportRecipientFromUserDTO();
				user.type = mail.get("type");
				user.useruid_or_mail = mail.get("value");
				user.send_method = mail.get("mail");
				stepDto.recipient_from_user.add(user);
			}
		}
		
		stepDto.scriptsql = extData.get("scriptsql");
		stepDto.output_format = extData.get("outputformat");
		stepDto.delimiter_char = extData.get("delimiterchar");
		stepDto.output_title = extData.get("outputtitle");
		stepDto.output_separator_line = extData.get("outputseparatorline");
		stepDto.output_separator_char = extData.get("outputseparatorchar");
		
		// These read back null when the step was saved with sensitive not equal to "1", because
		// getXMLString writes the delimiter and source only in that case.
		stepDto.output_sensitive = extData.get("sensitive");
		stepDto.output_sensitive_delimiter = extData.get("sensitivedelimiter");
		stepDto.output_sensitive_filepath = extData.get("sensitivefilepath");
		stepDto.output_sensitive_fields = extData.get("sensitivefields");
		
		stepDto.is_autogenerate = extData.get("isautogenerate");
		stepDto.output_file = extData.get("outputfile");
		stepDto.output_file_encoding = extData.get("outputfileencoding");
		stepDto.is_zipfile = extData.get("iszipfile");
		stepDto.zipfile_name = extData.get("zipfilename");
		stepDto.is_encryptfile = extData.get("isencryptfile");
		stepDto.is_bundlekey = extData.get("isbundlekey");
		stepDto.is_not_send_empty = extData.get("isnotsendempty");
		stepDto.fileto = extData.get("fileto");
		stepDto.ftp_connectionuid = extData.get("ftpconnectionuid");
		stepDto.ftp_sftp = extData.get("ftpsftp");
		stepDto.ftp_binary = extData.get("ftpbinary");
		stepDto.ftp_passive = extData.get("ftppassive");
		stepDto.ftp_checksize = extData.get("ftpchecksize");
		stepDto.ftp_remotepath = extData.get("ftpremotepath");
		stepDto.local_path = extData.get("localpath");
		
		// file_name is rebuilt by splitting output_file on commas even when naming is automatic.
		// For example, "a.csv,b.csv" gives ["a.csv","b.csv"], and a blank or null output_file
		// gives an empty list. A list from Arrays.asList can't grow or shrink.
		stepDto.file_name = new ArrayList<String>();
		if(null!=stepDto.output_file && !stepDto.output_file.trim().equals("")){
			stepDto.file_name = Arrays.asList(stepDto.output_file.split(","));
		}
		// ===================== Set XMLData Fields =====================
		return stepDto;
	}
	
}
