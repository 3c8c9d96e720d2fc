/*
 * Creates, edits, removes and reads FTP job steps, which are job step rows of type "F" whose
 * transfer settings live in an XML string in the XMLData column. createFTPStep and editFTPStep
 * fill in defaults for the DTO fields and check the job, the FTP connection and the step name
 * through the DB helpers on one connection. They then pack the FTP and statistics settings into
 * XML with getXMLString and insert or update the row. The read methods go the other way:
 * convertFTPStepToDTO parses XMLData back into DTO fields, and the step's statistic times then
 * overwrite min/max/avg. Each public method gets its own connection from ConnectionUtil and closes
 * it in finally, ignoring close errors; the only shared state is the XML parser field.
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
import com.lanmeren.trinity.web.model.jobstep.FTPJobStepDTO;
import com.lanmeren.trinity.web.model.jobstep.FTPUploadFilePathDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class FTPJobStepAPI {
    /**
     * Parser shared by every call to convertFTPStepToDTO; it turns XMLData into a property map and
     * a list of ftp entries.
     */
    private XMLDataUtility xmlUtil = new XMLDataUtility();
	
	/**
	 * Validates and normalizes the DTO, then inserts a new FTP step and returns its generated uid.
	 * Invalid enumerated values fall back to defaults rather than failing. Missing job, duplicate
	 * name, a non-FTP connection, a bad file_validation format or a failed insert each throw an
	 * Exception.
	 */
	public String createFTPStep(FTPJobStepDTO stepDto) throws Exception{
		// The uid is made before any validation, but it is returned only if every check and the
		// insert succeed.
		String stepuid = UUID.randomUUID().toString();
		Connection conn = null;
		try{
			//validation
			String jobuid = stepDto.jobuid;
			// Only null is rejected here; an empty job uid goes on to the database existence check
			// below.
			if (null == jobuid){
				throw new Exception("Job Uid can not be empty!");
			}
			String stepname = stepDto.stepname;
			if (null == stepname || stepname.isEmpty()){
				throw new Exception("Step Name can not be empty!");
			}
			// Names are stored in upper case, so the duplicate check below compares the
			// upper-cased form; "daily" and "DAILY" count as the same step name.
			stepname = stepname.toUpperCase();
			String description = stepDto.description;
			if (null == description){
				description = "";
			}
			String activate = stepDto.activate;
			// Any value other than "1" or "0", including null, is replaced by "1" instead of
			// causing an error; the other enumerated fields below follow the same pattern with
			// their own defaults.
			if (null == activate || (!activate.equals("1") && !activate.equals("0"))){
				activate = "1";
			}
			String success_rule = stepDto.success_rule;
			if (null == success_rule || (!success_rule.equals("1") && !success_rule.equals("2"))){
				success_rule = "1";
			}
			Integer success_value1 = stepDto.success_value1;
			if (null == success_value1){
				success_value1 = 0;
			}
			Integer success_value2 = stepDto.success_value2;
			if (null == success_value2){
				success_value2 = 0;
			}
			
			Boolean collect_statistic = stepDto.collect_statistic;
			if (null == collect_statistic){
				collect_statistic = false;
			}
			
			String overtime_rule = stepDto.overtime_rule;
			// Accepted overtime rules are "0", "1" and "2"; anything else becomes "1".
			if (null == overtime_rule || (!overtime_rule.equals("1") && !overtime_rule.equals("2") && !overtime_rule.equals("0"))){
				overtime_rule = "1";
			}
			
			String difference_base = stepDto.difference_base;
			// Difference base must be "T" or "P", otherwise "T" is used.
			if (null == difference_base || (!difference_base.equals("T") && !difference_base.equals("P"))){
				difference_base = "T";
			}
			
			Integer difference_value = stepDto.difference_value;
			if (null == difference_value){
				difference_value = 0;
			}
			
			Boolean apply_step_condiction = stepDto.apply_step_condiction;
			if (null == apply_step_condiction){
				apply_step_condiction = false;
			}
			
			String step_condiction = stepDto.step_condiction;
			if (null == step_condiction){
				step_condiction = "";
			}
			
			// The three time fields default to 300 seconds each when absent; they go into the
			// MinTime/MaxTime/AvgTime columns of the insert.
			Long min_seconds = stepDto.min_seconds;
			if (null == min_seconds){
				min_seconds = 300L;
			}
			Long max_seconds = stepDto.max_seconds;
			if (null == max_seconds){
				max_seconds = 300L;
			}
			Long avg_seconds = stepDto.avg_seconds;
			if (null == avg_seconds){
				avg_seconds = 300L;
			}
			
			IDBJob dbJob = new DBJob();
			IDBJobStep dbStep = new DBJobStep();
			IDBConnection dbCon = new DBConnection();
			// The connection is opened only after the pure in-memory checks, so bad step names
			// fail without touching the database.
			conn = ConnectionUtil.getConnection();
			if (!dbJob.isJobUidExisting(conn, jobuid)){
				throw new Exception("Job Uid does not exist!");
			}
			// The check runs against the target job only, so the same step name may exist under
			// other jobs.
			if (dbStep.isNameExisting(conn, jobuid, stepname)){
				throw new Exception("Duplicate Step name!");
			}
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobuid, jobRecord);
			
			// Unlike the enumerated fields, the FTP connection uid has no default. It must be
			// given and must exist as a connection of type "F".
			String ftp_connectionuid = stepDto.ftp_connectionuid;
			if (ftp_connectionuid == null){
				throw new Exception("FTP Connection Uid can not be null!");
			}
			if (!dbCon.isUidAndTypeExisting(conn, ftp_connectionuid, "F")){
				throw new Exception("This Connection Uid is not FTP Connection!");
			}
			
			String error_handler = stepDto.error_handler;
			// Error handler mode accepts "1", "2" or "3" and defaults to "2".
			if (null == error_handler || (!error_handler.equals("1") && !error_handler.equals("2") && !error_handler.equals("3"))){
				error_handler = "2";
			}
			
			String protocol = stepDto.protocol;
			if (null == protocol || (!protocol.equals("1") && !protocol.equals("0"))){
				protocol = "0";
			}
			
			String binary = stepDto.binary;
			if (null == binary || (!binary.equals("1") && !binary.equals("0"))){
				binary = "0";
			}
			String passive = stepDto.passive;
			if (null == passive || (!passive.equals("1") && !passive.equals("0"))){
				passive = "0";
			}
			// Protocol "1" forces binary "1" and passive "0" whatever the caller sent, so an SFTP
			// step always stores binary on and passive off.
			if (protocol.equals("1")){//sftp
				binary = "1";
				passive = "0";
			}
			
			String check_size_after_post =  stepDto.check_size_after_post;
			if (null == check_size_after_post || (!check_size_after_post.equals("1") && !check_size_after_post.equals("0"))){
				check_size_after_post = "0";
			}
			
			// file_validation must look like "rule:size" with both parts integers. "1:100" passes;
			// "1:" splits to one element and fails on the index; "a:5" fails to parse. "1:2:3"
			// passes because only the first two parts are checked. The original string is stored
			// unchanged.
			String file_validation = stepDto.file_validation;
			if (null == file_validation || file_validation.indexOf(":") < 0){
				throw new Exception("File Validation data format error!");
			}
			// Any exception here, an index or a number format error, is reported as the same
			// format error.
			try{
				String[] rule_size = file_validation.split(":");
				String validation_rule = rule_size[0];
				String validation_size = rule_size[1];
				@SuppressWarnings("unused")
				Integer validation_rule_i = Integer.valueOf(validation_rule);
				@SuppressWarnings("unused")
				Integer validation_size_i = Integer.valueOf(validation_size);
			}catch(Exception e){
				throw new Exception("File Validation data format error!");
			}
			
			// The match ignores case, but the value is stored as given, so "del" is kept in lower
			// case; anything unrecognized becomes "NOTHING".
			String post_local_action = stepDto.post_local_action;
			if (null == post_local_action || (!post_local_action.equalsIgnoreCase("NOTHING") && !post_local_action.equalsIgnoreCase("DEL") && !post_local_action.equalsIgnoreCase("MOVE") && !post_local_action.equalsIgnoreCase("MOVE1"))){
				post_local_action = "NOTHING";
			}
			
			String move_path = stepDto.move_path;
			if (null == move_path){
				move_path = "";
			}
			
			// The keys here must match the ones getXMLString reads. The map order does not matter,
			// because getXMLString writes the elements in its own fixed order.
			Map<String,String> xmlMap = new LinkedHashMap<String,String>();
			xmlMap.put("targetconnectionuid",ftp_connectionuid);
			xmlMap.put("mode",error_handler);
			xmlMap.put("binary",binary);
			xmlMap.put("checksize",check_size_after_post);
			xmlMap.put("passive",passive );
			xmlMap.put("sftp",protocol );
			xmlMap.put("file_check",file_validation );
			xmlMap.put("move_act",post_local_action);
			xmlMap.put("move_path",move_path);
			// CollectStat is stored as "1"/"0" while applystepcondi below is stored as
			// "true"/"false"; convertFTPStepToDTO reads each in that same form.
			xmlMap.put("CollectStat", collect_statistic ? "1":"0");
			xmlMap.put("OvertimeRule", overtime_rule);
			xmlMap.put("DifferenceBase", difference_base);
			xmlMap.put("DifferenceValue", String.valueOf(difference_value));
			xmlMap.put("applystepcondi", String.valueOf(apply_step_condiction));
			// The step condition passes through StrUtil.outputXMLText here, before getXMLString,
			// which appends stepcondi as given; file_check and move_path are passed through it
			// inside getXMLString instead.
			xmlMap.put("stepcondi", StrUtil.outputXMLText(step_condiction));
			
			// A null path list is written as XML with no ftp elements.
			List<FTPUploadFilePathDTO> paths = stepDto.upload_file_path;
			if (null == paths){
				paths = new ArrayList<FTPUploadFilePathDTO>();
			}
			
			String xmldata = getXMLString(xmlMap,paths);
			
			//insert data
			Map<String,Object> stepRecord = new HashMap<String,Object>();
			// A new map is built for the insert, holding the normalized values plus the fixed step
			// type "F" and the generated uid.
			stepRecord.put("MinTime", min_seconds);
			stepRecord.put("MaxTime", max_seconds);
			stepRecord.put("AvgTime", avg_seconds);
	        stepRecord.put("StepName", stepname);
	        stepRecord.put("Description",description);
	        stepRecord.put("Activate", activate);
	        stepRecord.put("SuccessRule", success_rule);
	        stepRecord.put("SuccessValue1", success_value1);
	        stepRecord.put("SuccessValue2", success_value2);
	        stepRecord.put("JobUID", jobuid);
	        stepRecord.put("StepType","F");
	        stepRecord.put("StepUID", stepuid);
	        stepRecord.put("XMLData", xmldata);
	        // The caller's DTO receives the new uid before the insert runs, so it carries the uid
	        // even when the insert then throws.
	        stepDto.stepuid = stepuid;
	        int ret = dbStep.insert(conn, stepRecord);
	        // An insert that reports no affected rows is turned into an exception, so the uid is
	        // returned only after at least one row was written.
	        if (ret < 1){
	        	throw new Exception("Create FTP Job Step Fail!");
	        }
		}finally{
			// Closing runs on success and on every thrown validation error; a failure while
			// closing is ignored so it cannot hide the original exception.
			if (conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return stepuid;
	}
	
	/**
	 * Applies the same normalization and validation as createFTPStep to an existing step of type
	 * "F" and updates it, returning the uid that was passed in. The row is loaded first, and the
	 * new values are written over that loaded map, so columns not set here keep their stored
	 * values.
	 */
	public String editFTPStep(String stepUid,FTPJobStepDTO stepDto) throws Exception{
		Connection conn = null;
		try{
			//validation
			String jobuid = stepDto.jobuid;
			if (null == jobuid){
				throw new Exception("Job Uid can not be empty!");
			}
			String stepname = stepDto.stepname;
			if (null == stepname || stepname.isEmpty()){
				throw new Exception("Step Name can not be empty!");
			}
			// The new name is upper-cased before it is compared with the stored name further down.
			stepname = stepname.toUpperCase();
			String description = stepDto.description;
			if (null == description){
				description = "";
			}
			String activate = stepDto.activate;
			if (null == activate || (!activate.equals("1") && !activate.equals("0"))){
				activate = "1";
			}
			String success_rule = stepDto.success_rule;
			if (null == success_rule || (!success_rule.equals("1") && !success_rule.equals("2"))){
				success_rule = "1";
			}
			Integer success_value1 = stepDto.success_value1;
			if (null == success_value1){
				success_value1 = 0;
			}
			Integer success_value2 = stepDto.success_value2;
			if (null == success_value2){
				success_value2 = 0;
			}
			
			Boolean collect_statistic = stepDto.collect_statistic;
			if (null == collect_statistic){
				collect_statistic = false;
			}
			
			String overtime_rule = stepDto.overtime_rule;
			if (null == overtime_rule || (!overtime_rule.equals("1") && !overtime_rule.equals("2") && !overtime_rule.equals("0"))){
				overtime_rule = "1";
			}
			
			String difference_base = stepDto.difference_base;
			if (null == difference_base || (!difference_base.equals("T") && !difference_base.equals("P"))){
				difference_base = "T";
			}
			
			Integer difference_value = stepDto.difference_value;
			if (null == difference_value){
				difference_value = 0;
			}
			
			Boolean apply_step_condiction = stepDto.apply_step_condiction;
			if (null == apply_step_condiction){
				apply_step_condiction = false;
			}
			
			String step_condiction = stepDto.step_condiction;
			if (null == step_condiction){
				step_condiction = "";
			}
			
			Long min_seconds = stepDto.min_seconds;
			if (null == min_seconds){
				min_seconds = 300L;
			}
			Long max_seconds = stepDto.max_seconds;
			if (null == max_seconds){
				max_seconds = 300L;
			}
			Long avg_seconds = stepDto.avg_seconds;
			if (null == avg_seconds){
				avg_seconds = 300L;
			}
			
			IDBJobStep dbStep = new DBJobStep();
			IDBConnection dbCon = new DBConnection();
			IDBJob dbJob = new DBJob();
			// The job uid from the DTO is only checked for existence; the duplicate-name check
			// below uses the step's stored JobUID.
			conn = ConnectionUtil.getConnection();
			if (!dbJob.isJobUidExisting(conn, jobuid)){
				throw new Exception("Job Uid does not exist!");
			}
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			// The lookup filters by type "F" as well as uid, so a step of another type is reported
			// the same way as a missing one.
			dbStep.getRecordByUidAndType(conn, stepUid, "F",stepRecord);
			if (stepRecord.size() < 1){
				throw new Exception("Step Uid does not exist or this step is not ftp step!");
			}
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobuid, jobRecord);
			
			String ftp_connectionuid = stepDto.ftp_connectionuid;
			if (ftp_connectionuid == null){
				throw new Exception("FTP Connection Uid can not be null!");
			}
			if (!dbCon.isUidAndTypeExisting(conn, ftp_connectionuid, "F")){
				throw new Exception("This Connection Uid is not FTP Connection!");
			}
			
			String error_handler = stepDto.error_handler;
			if (null == error_handler || (!error_handler.equals("1") && !error_handler.equals("2") && !error_handler.equals("3"))){
				error_handler = "2";
			}
			
			String protocol = stepDto.protocol;
			if (null == protocol || (!protocol.equals("1") && !protocol.equals("0"))){
				protocol = "0";
			}
			
			String binary = stepDto.binary;
			if (null == binary || (!binary.equals("1") && !binary.equals("0"))){
				binary = "0";
			}
			String passive = stepDto.passive;
			if (null == passive || (!passive.equals("1") && !passive.equals("0"))){
				passive = "0";
			}
			if (protocol.equals("1")){//sftp
				binary = "1";
				passive = "0";
			}
			
			String check_size_after_post =  stepDto.check_size_after_post;
			if (null == check_size_after_post || (!check_size_after_post.equals("1") && !check_size_after_post.equals("0"))){
				check_size_after_post = "0";
			}
			
			String file_validation = stepDto.file_validation;
			if (null == file_validation || file_validation.indexOf(":") < 0){
				throw new Exception("File Validation data format error!");
			}
			try{
				String[] rule_size = file_validation.split(":");
				String validation_rule = rule_size[0];
				String validation_size = rule_size[1];
				@SuppressWarnings("unused")
				Integer validation_rule_i = Integer.valueOf(validation_rule);
				@SuppressWarnings("unused")
				Integer validation_size_i = Integer.valueOf(validation_size);
			}catch(Exception e){
				throw new Exception("File Validation data format error!");
			}
			
			String post_local_action = stepDto.post_local_action;
			if (null == post_local_action || (!post_local_action.equalsIgnoreCase("NOTHING") && !post_local_action.equalsIgnoreCase("DEL") && !post_local_action.equalsIgnoreCase("MOVE") && !post_local_action.equalsIgnoreCase("MOVE1"))){
				post_local_action = "NOTHING";
			}
			
			String move_path = stepDto.move_path;
			if (null == move_path){
				move_path = "";
			}
			
			Map<String,String> xmlMap = new LinkedHashMap<String,String>();
			xmlMap.put("targetconnectionuid",ftp_connectionuid);
			xmlMap.put("mode",error_handler);
			xmlMap.put("binary",binary);
			xmlMap.put("checksize",check_size_after_post);
			xmlMap.put("passive",passive );
			xmlMap.put("sftp",protocol );
			xmlMap.put("file_check",file_validation );
			xmlMap.put("move_act",post_local_action);
			xmlMap.put("move_path",move_path);
			xmlMap.put("CollectStat", collect_statistic ? "1":"0");
			xmlMap.put("OvertimeRule", overtime_rule);
			xmlMap.put("DifferenceBase", difference_base);
			xmlMap.put("DifferenceValue", String.valueOf(difference_value));
			xmlMap.put("applystepcondi", String.valueOf(apply_step_condiction));
			xmlMap.put("stepcondi", StrUtil.outputXMLText(step_condiction));
			
			List<FTPUploadFilePathDTO> paths = stepDto.upload_file_path;
			if (null == paths){
				paths = new ArrayList<FTPUploadFilePathDTO>();
			}
			
			String xmldata = getXMLString(xmlMap,paths);
			// The stored name must be read before StepName is overwritten a few lines below, or
			// the rename check would compare the new name with itself.
			Object StepNameO = stepRecord.get("StepName");
			String oldName = (String)StepNameO;
			
			// The loaded row is reused as the update record; JobUID and any other column not
			// overwritten here keep their loaded values.
			stepRecord.put("MinTime", min_seconds);
			stepRecord.put("MaxTime", max_seconds);
			stepRecord.put("AvgTime", avg_seconds);
	        stepRecord.put("StepName", stepname);
	        stepRecord.put("Description",description);
	        stepRecord.put("Activate", activate);
	        stepRecord.put("SuccessRule", success_rule);
	        stepRecord.put("SuccessValue1", success_value1);
	        stepRecord.put("SuccessValue2", success_value2);
	        stepRecord.put("StepType", "F");
	        stepRecord.put("StepUID", stepUid);
	        stepRecord.put("XMLData", xmldata);
	        
	        // A duplicate check runs only when the name really changes. A change of case alone,
	        // such as "Load" to "LOAD", matches equalsIgnoreCase and skips the check.
	        if (!oldName.equalsIgnoreCase(stepname)){
	        	// JobUID comes from the loaded row, not from the DTO, so the check runs against
	        	// the job the step belongs to.
	        	if (dbStep.isNameExisting(conn, (String)stepRecord.get("JobUID"), stepname)){
	        		throw new Exception("Duplicate Step Name!");
	        	}
	        }
	        // An update that reports no affected rows is turned into an exception.
	        int ret = dbStep.update(conn, stepRecord);
	        if (ret < 1){
	        	throw new Exception("Edit FTP Job Step Fail!");
	        }
		}finally{
			if (conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return stepUid;
	}
	
	/**
	 * Deletes one FTP step of the given job and then renumbers the job's remaining steps. The job
	 * must exist, the step must be of type "F" and belong to that job, and the job must not have
	 * status "O".
	 */
	public String removeFTPStep(String jobUid,String stepUid) throws Exception{
		Connection conn = null;
		try{
			IDBJobStep dbStep = new DBJobStep();
			IDBJob dbJob = new DBJob();
			conn = ConnectionUtil.getConnection();
			if (!dbJob.isJobUidExisting(conn, jobUid)){
				throw new Exception("Job Uid does not exist!");
			}
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			dbStep.getRecordByUidAndType(conn, stepUid, "F",stepRecord);
			if (stepRecord.size() < 1){
				throw new Exception("Step Uid does not exist or this step is not ftp step!");
			}
			// The stored JobUID must equal the given job uid exactly; a step from another job is
			// refused before anything is deleted.
			if (!jobUid.equals(stepRecord.get("JobUID"))){
				throw new Exception("Step does not belong to this job!");
			}
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobUid, jobRecord);
			
			// A null status is allowed, and only the exact value "O" blocks removal.
			String status = (String)jobRecord.get("Status");
			if (null != status && status.equals("O")){
				throw new Exception("Job Status is check out!");
			}
			
			//delete and update job step
			dbStep.delete(conn, stepUid);
			// After the delete, every remaining step of the job is renumbered from 1 in the order
			// getRecords returns them. For example, with steps 1, 2 and 3, removing step 2 leaves
			// two steps renumbered 1 and 2, closing the gap.
			Vector<Map<String, Object>> vStep = new Vector<Map<String, Object>>();
			dbStep.getRecords(conn, jobUid, vStep);
        	Iterator<Map<String, Object>> itVS = vStep.iterator();
        	int i = 1;
        	while (itVS.hasNext()){
        		Map<String, Object> record = itVS.next();
        		record.put("StepSeq", i++);
        		dbStep.updateSeq(conn,record);
        	}
		}finally{
			if (conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return "Remove FTP Job Step Success.";
	}
	
	/**
	 * Loads one FTP step by uid into a DTO. Missing or non-FTP steps throw.
	 */
	public FTPJobStepDTO getFTPStepByStepUid(String stepUid) throws Exception{
		FTPJobStepDTO stepDto = new FTPJobStepDTO();
		Connection conn = null;
		try{
			IDBJobStep dbStep = new DBJobStep();
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			dbStep.getRecordByUidAndType(conn, stepUid, "F",stepRecord);
			if (stepRecord.size() < 1){
				throw new Exception("Step Uid does not exist or this step is not ftp step!");
			}
			
			// The freshly constructed DTO above is replaced here; it is only returned if the
			// lookup succeeds.
			stepDto = convertFTPStepToDTO(stepRecord);
			
			//get statistic data
			Map<String, Object> statisticRecord = new HashMap<String, Object>();
			// The statistic record overrides min/max/avg from the step row. If it lacks a key, the
			// map returns null and the DTO field becomes null.
			dbStep.getStepStatisticRecord(conn, stepUid, statisticRecord);
			// The casts expect Long values in the statistic record.
			Long min = (Long)statisticRecord.get("MinTime");
			Long max = (Long)statisticRecord.get("MaxTime");
			Long avg = (Long)statisticRecord.get("AvgTime");
			stepDto.min_seconds = min;
			stepDto.max_seconds = max;
			stepDto.avg_seconds = avg;
		}finally{
			if (conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return stepDto;
	}
	
	/**
	 * Same as getFTPStepByStepUid but looks the step up by job uid, name and type "F".
	 */
	public FTPJobStepDTO getFTPStepByStepName(String jobUid,String stepname) throws Exception{
		FTPJobStepDTO stepDto = new FTPJobStepDTO();
		Connection conn = null;
		try{
			IDBJobStep dbStep = new DBJobStep();
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			// The name is passed as given; steps are saved with upper-case names, so any case
			// matching is up to getRecordByStepName.
			dbStep.getRecordByStepName(conn, jobUid, stepname,"F",stepRecord);
			if (stepRecord.size() < 1){
				throw new Exception("Step Uid does not exist or this step is not ftp step!");
			}
			
			stepDto = convertFTPStepToDTO(stepRecord);
			
			//get statistic data
			Map<String, Object> statisticRecord = new HashMap<String, Object>();
			// The uid for the statistics lookup comes from the converted row, because the caller
			// supplied only a name.
			dbStep.getStepStatisticRecord(conn, stepDto.stepuid, statisticRecord);
			Long min = (Long)statisticRecord.get("MinTime");
			Long max = (Long)statisticRecord.get("MaxTime");
			Long avg = (Long)statisticRecord.get("AvgTime");
			stepDto.min_seconds = min;
			stepDto.max_seconds = max;
			stepDto.avg_seconds = avg;
		}finally{
			if (conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return stepDto;
	}
	
	/**
	 * Returns every FTP step of a job, each with its statistic times attached. An unknown job or a
	 * job with no FTP steps gives an empty list, not an exception.
	 */
	public List<FTPJobStepDTO> getFTPStepsByJobUid(String jobUid) throws Exception{
		List<FTPJobStepDTO> stepsDto = new ArrayList<FTPJobStepDTO>();
		Connection conn = null;
		try{
			IDBJobStep dbStep = new DBJobStep();
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> stepRecords = new Vector<Map<String, Object>>();
			// Only type "F" rows are fetched, so steps of other types in the same job are left
			// out.
			dbStep.getRecordsByJobUidAndType(conn, jobUid, "F", stepRecords);
			for (Map<String, Object> stepRecord:stepRecords){
				FTPJobStepDTO stepDto = convertFTPStepToDTO(stepRecord);
				
				//get statistic data
				Map<String, Object> statisticRecord = new HashMap<String, Object>();
				dbStep.getStepStatisticRecord(conn, stepDto.stepuid, statisticRecord);
				Long min = (Long)statisticRecord.get("MinTime");
				Long max = (Long)statisticRecord.get("MaxTime");
				Long avg = (Long)statisticRecord.get("AvgTime");
				stepDto.min_seconds = min;
				stepDto.max_seconds = max;
				stepDto.avg_seconds = avg;
				
				stepsDto.add(stepDto);
			}
		}finally{
			if (conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return stepsDto;
	}
	
	

    /**
     * Builds the XMLData string from the settings map and the upload paths. The elements follow a
     * fixed order: the FTP props, one ftp element for each path, then the statistics and condition
     * props. Values are read from the map by key, so the map's own order does not matter.
     */
    public String getXMLString(Map<String,String> map,List<FTPUploadFilePathDTO> paths) {
		StringBuffer sbuf = new StringBuffer();
		String ftpConUID = map.get("targetconnectionuid");
		// The root element wraps a flat list of prop elements, each carrying a name and a value
		// attribute, plus ftp elements for the paths.
		sbuf.append("<xmldata>");
		sbuf.append("<prop name=\"targetconnectionuid\" value=\"" + ftpConUID + "\"/>");
		String mode = map.get("mode");
		sbuf.append("<prop name=\"mode\" value=\"" + mode + "\"/>");
		String binary = map.get("binary");
		sbuf.append("<prop name=\"binary\" value=\"" + binary + "\"/>");
		String checksize = map.get("checksize");
		sbuf.append("<prop name=\"checksize\" value=\"" + checksize + "\"/>");
		String passive = map.get("passive");
		sbuf.append("<prop name=\"passive\" value=\"" + passive + "\"/>");
		String sftp = map.get("sftp");
		sbuf.append("<prop name=\"sftp\" value=\"" + sftp + "\"/>");
		String file_check = map.get("file_check");
		// file_check and move_path pass through StrUtil.outputXMLText here; the other FTP props
		// are appended as they are.
		sbuf.append("<prop name=\"file_check\" value=\"" + StrUtil.outputXMLText(file_check) + "\"/>");
		String move_act = map.get("move_act");
		sbuf.append("<prop name=\"move_act\" value=\"" + move_act + "\"/>");
		String move_path = map.get("move_path");
		sbuf.append("<prop name=\"move_path\" value=\"" + StrUtil.outputXMLText(move_path) + "\"/>");
        // An empty list writes no ftp elements; null fields of a path are written as empty
        // strings.
        for(FTPUploadFilePathDTO path: paths){
            String file_name = path.file_name;
            if (null == file_name){
            	file_name = "";
            }
            String file_path = path.file_path;
            if (null == file_path){
            	file_path = "";
            }
            String remote_path = path.remote_path;
            if (null == remote_path){
            	remote_path = "";
            }
            String rename = path.rename;
            if (null == rename){
            	rename = "";
            }
        	// The remote attribute packs the remote path and the rename as "remote|rename" with
        	// the bar always present; "/out" with no rename is written as "/out|".
        	// convertFTPStepToDTO splits it on the first bar.
        	sbuf.append("<ftp path=\"" + StrUtil.outputXMLText(file_path) + "\" name=\"" + StrUtil.outputXMLText(file_name) + "\" remote=\"" + StrUtil.outputXMLText(remote_path) + "|" + StrUtil.outputXMLText(rename)
            		 + "\" />");
        }
        
        //statistics settings
		sbuf.append("<prop name=\"");
		// The statistics props are appended piece by piece but produce the same prop name/value
		// form as the props above.
		sbuf.append("CollectStat").append("\"");
		sbuf.append(" value=\"").append(map.get("CollectStat")).append("\"/>");
		
		sbuf.append("<prop name=\"");
		sbuf.append("OvertimeRule").append("\"");
		sbuf.append(" value=\"").append(map.get("OvertimeRule")).append("\"/>");
		
		sbuf.append("<prop name=\"");
		sbuf.append("DifferenceBase").append("\"");
		sbuf.append(" value=\"").append(map.get("DifferenceBase")).append("\"/>");
		
		sbuf.append("<prop name=\"");
		sbuf.append("DifferenceValue").append("\"");
		sbuf.append(" value=\"").append(map.get("DifferenceValue")).append("\"/>");
		
		String applystepcondi = map.get("applystepcondi");
		sbuf.append("<prop name=\"applystepcondi" + "\" value=\"" + applystepcondi + "\"/>");
		
		// stepcondi is appended as it is, because the callers already passed it through
		// StrUtil.outputXMLText before putting it in the map.
		String stepcondi = map.get("stepcondi");
		sbuf.append("<prop name=\"stepcondi" + "\" value=\"" + stepcondi + "\"/>");
		
		sbuf.append("</xmldata>");
		return sbuf.toString();
	}
    
    /**
     * Maps a step row to a DTO: plain columns are copied directly, the XMLData props fill the FTP
     * and statistics fields, and the ftp elements become upload paths. min/max/avg are not set
     * here; the callers fill them from the statistics record.
     */
    private FTPJobStepDTO convertFTPStepToDTO(Map<String,Object> record) throws Exception{
    	FTPJobStepDTO stepDto = new FTPJobStepDTO();
    	stepDto.activate = (String)record.get("Activate");
    	stepDto.description = (String)record.get("Description");
    	stepDto.jobuid = (String)record.get("JobUID");
    	// The DTO field really is named setpseq; it gets the StepSeq column.
    	stepDto.setpseq = (Integer)record.get("StepSeq");
    	stepDto.stepname = (String)record.get("StepName");
    	stepDto.steptype = (String)record.get("StepType");
    	stepDto.stepuid = (String)record.get("StepUID");
    	stepDto.success_rule = (String)record.get("SuccessRule");
    	stepDto.success_value1 = (Integer)record.get("SuccessValue1");
    	stepDto.success_value2 = (Integer)record.get("SuccessValue2");
    	
    	String xmldata = (String)record.get("XMLData");
    	// When the parser returns null, every XML-derived field except the upload paths stays
    	// unset.
    	Map<String,String> extData = xmlUtil.parseXMLDataToHashMap(xmldata);
    	if ((extData != null)){
    		String collectStat = extData.get("CollectStat");
    		String overtimeRule = extData.get("OvertimeRule");
    		String differenceBase = extData.get("DifferenceBase");
    		String differenceValue = extData.get("DifferenceValue");
    		
    		String targetconnectionuid = extData.get("targetconnectionuid");
        	String mode = extData.get("mode");
        	String binary = extData.get("binary");
        	String checksize = extData.get("checksize");
        	String passive = extData.get("passive");
        	String sftp = extData.get("sftp");
        	String file_check = extData.get("file_check");
        	String move_act = extData.get("move_act");
        	String move_path = extData.get("move_path");
    		
    		// Only the exact string "1" turns collection on, matching what getXMLString writes; a
    		// missing or other value gives false.
    		if (collectStat != null && collectStat.equals("1")){
    			stepDto.collect_statistic = true;
    		}else{
    			stepDto.collect_statistic = false;
    		}
    		stepDto.overtime_rule = overtimeRule;
    		stepDto.difference_base = differenceBase;
    		// A missing or non-numeric DifferenceValue leaves difference_value unset instead of
    		// failing the whole read.
    		try{
        		stepDto.difference_value = Integer.valueOf(differenceValue);
    		}catch(Exception e){
    			
    		}
    		
    		stepDto.ftp_connectionuid = targetconnectionuid;
    		stepDto.error_handler = mode;
    		stepDto.binary = binary;
    		stepDto.check_size_after_post = checksize;
    		stepDto.passive = passive;
    		stepDto.protocol = sftp;
    		stepDto.file_validation = file_check;
    		stepDto.post_local_action = move_act;
    		stepDto.move_path = move_path;
    		
        	String applyStepCondi = extData.get("applystepcondi");
        	String stepCondi = extData.get("stepcondi");
    		// Only the exact string "true" sets the flag, which is what String.valueOf wrote when
    		// the step was saved.
    		if (applyStepCondi != null && applyStepCondi.equals("true")){
        		stepDto.apply_step_condiction = true;
    		}else{
    			stepDto.apply_step_condiction = false;
    		}
    		
    	   stepDto.step_condiction = stepCondi;
    	}
    	// The ftp elements are parsed separately from the props, so the paths are read even when
    	// the prop map was null.
    	List<Map<String,String>> ftpList = xmlUtil.parseXMLDataFtpToList(xmldata);
    	List<FTPUploadFilePathDTO> paths = new ArrayList<FTPUploadFilePathDTO>();
    	for (Map<String,String> map:ftpList){
    		FTPUploadFilePathDTO path = new FTPUploadFilePathDTO();
    		path.file_path = map.get("path");
    		path.file_name = map.get("name");
    		// remote is stored as "remotePath|newName"
    		String remote = map.get("remote");
    		// The split happens at the first bar. "/out|a.txt" gives remote_path "/out" and rename
    		// "a.txt"; a value without a bar becomes remote_path as a whole.
    		int del = remote.indexOf("|");
            if (del > -1){
            	String newName = remote.substring(del + 1,remote.length());
            	// An empty part after the bar, as in "/out|", leaves rename unset rather than
            	// setting it to an empty string.
            	if (newName != null && newName.length() > 0){
            		path.rename = newName;
            	}
                path.remote_path = remote.substring(0, del);
            }else{
            	path.remote_path = remote;
            }
            paths.add(path);
    	}
    	stepDto.upload_file_path = paths;
    	return stepDto;
	}
}
