/*
 * Creates, edits, removes and reads external command job steps. It converts between an
 * ExternalCommandJobStepDTO and a step record whose command-specific settings are packed into an
 * XMLData string. Write paths first replace missing or unsupported DTO values with defaults. They
 * then check the job and step through DBJob and DBJobStep, build a settings map, serialise it with
 * getXMLString, and insert or update the record. Read paths fetch records with step type "A",
 * unpack XMLData with convertExternalCommandStepToDTO, then overlay timing figures from the step
 * statistic record. Every public method opens its own connection and closes it in a finally block.
 */
package com.lanmeren.trinity.lib.api.jobstep;

import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobStep;
import com.lanmeren.trinity.lib.db.impl.DBJob;
import com.lanmeren.trinity.lib.db.impl.DBJobStep;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.jobstep.ExternalCommandJobStepDTO;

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

/**
 * Holds no per-call state apart from the XML parser; each method takes everything it needs from
 * its arguments and the database.
 */
public class ExternalCommandJobStepAPI {
	/**
	 * Parser used by convertExternalCommandStepToDTO to turn a stored XMLData string back into
	 * name/value pairs.
	 */
	private XMLDataUtility xmlUtil = new XMLDataUtility();

	/**
	 * Inserts a new step for stepDto.jobuid and returns its new UUID. Throws JCSRuntimeException
	 * on a missing job uid, step name or command, an unknown job, a duplicate step name, or an
	 * insert that affects no row.
	 */
	public String createExternalCommandStep(ExternalCommandJobStepDTO stepDto) throws SQLException {
		// The uid is generated before any validation, so a failed call simply discards it.
		String stepuid = UUID.randomUUID().toString();

		Connection conn = null;

		try {
			String jobuid = stepDto.jobuid;
			// Only null is rejected here; an empty or unknown uid is caught later by
			// isJobUidExisting.
			if (null == jobuid) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}

			String stepname = stepDto.stepname;
			if (null == stepname || stepname.isEmpty()) {
				throw new JCSRuntimeException("Step Name can not be empty!");
			}
			// Names are stored in upper case, and the duplicate check below uses the upper-cased
			// form; "daily_load" is saved and checked as "DAILY_LOAD".
			stepname = stepname.toUpperCase();

			String description = stepDto.description;
			if (null == description) {
				description = "";
			}

			String activate = stepDto.activate;
			// Any value other than "1" or "0", including null, falls back to "1"; for example "Y"
			// becomes "1".
			if (null == activate || !(activate.equals("1") || activate.equals("0"))) {
				activate = "1";
			}

			// Only "1" and "2" are kept; anything else becomes "1".
			String success_rule = stepDto.success_rule;
			if (null == success_rule || !(success_rule.equals("1") || success_rule.equals("2"))) {
				success_rule = "1";
			}

			// Missing success values default to 0 and are stored as SuccessValue1 and
			// SuccessValue2.
			Integer success_value1 = stepDto.success_value1;
			if (null == success_value1) {
				success_value1 = 0;
			}

			Integer success_value2 = stepDto.success_value2;
			if (null == success_value2) {
				success_value2 = 0;
			}

			Boolean collect_statistic = stepDto.collect_statistic;
			if (null == collect_statistic) {
				collect_statistic = false;
			}

			// Allowed values are "0", "1" and "2"; anything else, including null, becomes "1".
			String overtime_rule = stepDto.overtime_rule;
			if (null == overtime_rule
					|| !(overtime_rule.equals("1") || overtime_rule.equals("2") || overtime_rule.equals("0"))) {
				overtime_rule = "1";
			}

			// Only "T" and "P" are kept; anything else becomes "T".
			String difference_base = stepDto.difference_base;
			if (null == difference_base || !(difference_base.equals("T") || difference_base.equals("P"))) {
				difference_base = "T";
			}

			Integer difference_value = stepDto.difference_value;
			if (null == difference_value) {
				difference_value = 0;
			}

			Boolean apply_step_condiction = stepDto.apply_step_condiction;
			if (null == apply_step_condiction) {
				apply_step_condiction = false;
			}

			String step_condiction = stepDto.step_condiction;
			if (null == step_condiction) {
				step_condiction = "";
			}

			// Each timing field defaults to 300 when absent and is written to the MinTime, MaxTime
			// and AvgTime columns.
			Long min_seconds = stepDto.min_seconds;
			if (null == min_seconds) {
				min_seconds = 300L;
			}
			Long max_seconds = stepDto.max_seconds;
			if (null == max_seconds) {
				max_seconds = 300L;
			}
			Long avg_seconds = stepDto.avg_seconds;
			if (null == avg_seconds) {
				avg_seconds = 300L;
			}

			IDBJob dbJob = new DBJob();
			IDBJobStep dbStep = new DBJobStep();

			// The connection is opened only after all field defaults are applied, so none of the
			// validation failures above touches the database.
			conn = ConnectionUtil.getConnection();

			// Job existence is checked before the name, so an unknown job reports that error even
			// if the name would also clash.
			if (!dbJob.isJobUidExisting(conn, jobuid)) {
				throw new JCSRuntimeException("Job Uid does not exist!");
			}
			if (dbStep.isNameExisting(conn, jobuid, stepname)) {
				throw new JCSRuntimeException("Duplicate Step name!");
			}

			Map<String, Object> jobRecord = new HashMap<>();
			dbJob.getRecord(conn, jobuid, jobRecord);

			String command = stepDto.command;
			// Whitespace-only commands are rejected as well as null ones; the untrimmed value is
			// what gets stored.
			if (command == null || command.trim().equals("")) {
				throw new JCSRuntimeException("Command can not be empty!");
			}
			String args = stepDto.args;
			if (args == null) {
				args = "";
			}
			String encoding = stepDto.encoding;
			if (encoding == null) {
				encoding = "";
			}
			// The run-as uid may stay null; it is added to the settings only when it is non-blank.
			String run_as_connectionuid = stepDto.run_as_os_connectionuid;
			String source_ftp_connectionuid = stepDto.source_ftp_connectionuid;
			// Unlike editExternalCommandStep, this method accepts blank FTP connection uids and
			// stores them as empty strings.
			if (source_ftp_connectionuid == null) {
				source_ftp_connectionuid = "";
			}
			String target_ftp_connectionuid = stepDto.target_ftp_connectionuid;
			if (target_ftp_connectionuid == null) {
				target_ftp_connectionuid = "";
			}
			Boolean embedded_sql = stepDto.embedded_sql;
			if (embedded_sql == null) {
				embedded_sql = false;
			}
			String file_extensions = stepDto.file_extensions;
			if (file_extensions == null) {
				file_extensions = "";
			}
			String script_sql = stepDto.script_sql;
			if (script_sql == null) {
				script_sql = "";
			}
			Boolean do_not_apply_file_arg = stepDto.do_not_apply_file_arg;
			if (do_not_apply_file_arg == null) {
				do_not_apply_file_arg = false;
			}
			Boolean load_profile = stepDto.load_profile;
			if (load_profile == null) {
				load_profile = false;
			}

			// Insertion order here has no effect on the XML, because getXMLString reads each key
			// by name and writes them in its own fixed order.
			Map<String, String> xmlMap = new LinkedHashMap<>();
			xmlMap.put("command", command);
			xmlMap.put("args", args);
			xmlMap.put("encoding", encoding);
			xmlMap.put("embeddedsql", embedded_sql.toString());
			xmlMap.put("fileext", file_extensions);
			xmlMap.put("scriptsql", script_sql);
			// CollectStat is stored as "1" or "0", while the other flags are stored as "true" or
			// "false". convertExternalCommandStepToDTO reads each flag in the matching form.
			xmlMap.put("CollectStat", collect_statistic ? "1" : "0");
			xmlMap.put("OvertimeRule", overtime_rule);
			xmlMap.put("DifferenceBase", difference_base);
			xmlMap.put("DifferenceValue", String.valueOf(difference_value));
			xmlMap.put("applystepcondi", String.valueOf(apply_step_condiction));
			// The step condition is passed through StrUtil.outputXMLText here, and getXMLString
			// writes the stepcondi value without calling it again.
			xmlMap.put("stepcondi", StrUtil.outputXMLText(step_condiction));
			xmlMap.put("donotapplyfilearg", do_not_apply_file_arg.toString());
			xmlMap.put("loadprofile", load_profile.toString());
			if (run_as_connectionuid != null && !run_as_connectionuid.trim().equals("")) {
				xmlMap.put("runasconnectionuid", run_as_connectionuid);
			}
			xmlMap.put("sourceconnectionuid", source_ftp_connectionuid);
			xmlMap.put("targetconnectionuid", target_ftp_connectionuid);

			String xmldata = getXMLString(xmlMap);

			Map<String, Object> stepRecord = new HashMap<>();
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
			// Type code "A" is the code every lookup in this class filters by, so records written
			// here are the ones those reads return.
			stepRecord.put("StepType", "A");
			stepRecord.put("StepUID", stepuid);
			stepRecord.put("XMLData", xmldata);
			// The caller's DTO receives the new uid before the insert runs, so it holds that uid
			// even if the insert then throws.
			stepDto.stepuid = stepuid;

			int ret = dbStep.insert(conn, stepRecord);
			// A row count below 1 is treated as failure.
			if (ret < 1) {
				throw new JCSRuntimeException("Create External Command Job Step Fail!");
			}

		} finally {
			// Close errors are swallowed, so an exception thrown in the try block is the one the
			// caller sees.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}

		return stepuid;
	}

	/**
	 * Replaces the settings of an existing type-"A" step identified by stepUid and returns
	 * stepUid. Defaults match createExternalCommandStep, except that blank source and target FTP
	 * connection uids are rejected.
	 */
	public String editExternalCommandStep(String stepUid, ExternalCommandJobStepDTO stepDto) throws SQLException {

		Connection conn = null;

		try {

			String jobuid = stepDto.jobuid;
			if (null == jobuid) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}

			String stepname = stepDto.stepname;
			if (null == stepname || stepname.isEmpty()) {
				throw new JCSRuntimeException("Step Name can not be empty!");
			}
			stepname = stepname.toUpperCase();

			String description = stepDto.description;
			if (null == description) {
				description = "";
			}

			String activate = stepDto.activate;
			if (null == activate || !(activate.equals("1") || activate.equals("0"))) {
				activate = "1";
			}

			String success_rule = stepDto.success_rule;
			if (null == success_rule || !(success_rule.equals("1") || success_rule.equals("2"))) {
				success_rule = "1";
			}

			Integer success_value1 = stepDto.success_value1;
			if (null == success_value1) {
				success_value1 = 0;
			}

			Integer success_value2 = stepDto.success_value2;
			if (null == success_value2) {
				success_value2 = 0;
			}

			Boolean collect_statistic = stepDto.collect_statistic;
			if (null == collect_statistic) {
				collect_statistic = false;
			}

			String overtime_rule = stepDto.overtime_rule;
			if (null == overtime_rule
					|| !(overtime_rule.equals("1") || overtime_rule.equals("2") || overtime_rule.equals("0"))) {
				overtime_rule = "1";
			}

			String difference_base = stepDto.difference_base;
			if (null == difference_base || !(difference_base.equals("T") || difference_base.equals("P"))) {
				difference_base = "T";
			}

			Integer difference_value = stepDto.difference_value;
			if (null == difference_value) {
				difference_value = 0;
			}

			Boolean apply_step_condiction = stepDto.apply_step_condiction;
			if (null == apply_step_condiction) {
				apply_step_condiction = false;
			}

			String step_condiction = stepDto.step_condiction;
			if (null == step_condiction) {
				step_condiction = "";
			}

			Long min_seconds = stepDto.min_seconds;
			if (null == min_seconds) {
				min_seconds = 300L;
			}
			Long max_seconds = stepDto.max_seconds;
			if (null == max_seconds) {
				max_seconds = 300L;
			}
			Long avg_seconds = stepDto.avg_seconds;
			if (null == avg_seconds) {
				avg_seconds = 300L;
			}

			IDBJobStep dbStep = new DBJobStep();
			IDBJob dbJob = new DBJob();

			conn = ConnectionUtil.getConnection();

			if (!dbJob.isJobUidExisting(conn, jobuid)) {
				throw new JCSRuntimeException("Job Uid does not exist!");
			}

			Map<String, Object> stepRecord = new HashMap<>();
			// Lookup is by uid and type, so a uid that belongs to another step type yields an
			// empty map and the error below.
			dbStep.getRecordByUidAndType(conn, stepUid, "A", stepRecord);

			if (stepRecord.size() < 1) {
				throw new JCSRuntimeException("Step Uid does not exist or this step is not external command step!");
			}

			Map<String, Object> jobRecord = new HashMap<>();
			dbJob.getRecord(conn, jobuid, jobRecord);

			String command = stepDto.command;
			if (command == null || command.trim().equals("")) {
				throw new JCSRuntimeException("Command can not be empty!");
			}
			String args = stepDto.args;
			if (args == null) {
				args = "";
			}
			String encoding = stepDto.encoding;
			if (encoding == null) {
				encoding = "";
			}
			String run_as_connectionuid = stepDto.run_as_os_connectionuid;
			String source_ftp_connectionuid = stepDto.source_ftp_connectionuid;
			// Blank source and target FTP connection uids are refused here, unlike in create.
			if (source_ftp_connectionuid == null || source_ftp_connectionuid.trim().equals("")) {
				throw new JCSRuntimeException("Source FTP Connection Uid can not be empty!");
			}
			String target_ftp_connectionuid = stepDto.target_ftp_connectionuid;
			if (target_ftp_connectionuid == null || target_ftp_connectionuid.trim().equals("")) {
				throw new JCSRuntimeException("Target FTP Connection Uid can not be empty!");
			}
			Boolean embedded_sql = stepDto.embedded_sql;
			if (embedded_sql == null) {
				embedded_sql = false;
			}
			String file_extensions = stepDto.file_extensions;
			if (file_extensions == null) {
				file_extensions = "";
			}
			String script_sql = stepDto.script_sql;
			if (script_sql == null) {
				script_sql = "";
			}
			Boolean do_not_apply_file_arg = stepDto.do_not_apply_file_arg;
			if (do_not_apply_file_arg == null) {
				do_not_apply_file_arg = false;
			}
			Boolean load_profile = stepDto.load_profile;
			if (load_profile == null) {
				load_profile = false;
			}

			Map<String, String> xmlMap = new LinkedHashMap<>();
			xmlMap.put("command", command);
			xmlMap.put("args", args);
			xmlMap.put("encoding", encoding);
			if (run_as_connectionuid != null && !run_as_connectionuid.trim().equals("")) {
				xmlMap.put("runasconnectionuid", run_as_connectionuid);
			}
			xmlMap.put("sourceconnectionuid", source_ftp_connectionuid);
			xmlMap.put("targetconnectionuid", target_ftp_connectionuid);
			xmlMap.put("embeddedsql", embedded_sql.toString());
			xmlMap.put("fileext", file_extensions);
			xmlMap.put("scriptsql", script_sql);
			xmlMap.put("CollectStat", collect_statistic ? "1" : "0");
			xmlMap.put("OvertimeRule", overtime_rule);
			xmlMap.put("DifferenceBase", difference_base);
			xmlMap.put("DifferenceValue", String.valueOf(difference_value));
			xmlMap.put("applystepcondi", String.valueOf(apply_step_condiction));
			xmlMap.put("stepcondi", StrUtil.outputXMLText(step_condiction));
			xmlMap.put("donotapplyfilearg", do_not_apply_file_arg.toString());
			xmlMap.put("loadprofile", load_profile.toString());

			String xmldata = getXMLString(xmlMap);

			// The old name is captured before stepRecord is overwritten, for the rename check
			// below.
			String oldName = (String) stepRecord.get("StepName");

			// New values are written into the fetched record. Keys not set here, such as JobUID
			// and StepSeq, keep their fetched values in the map passed to update.
			stepRecord.put("MinTime", min_seconds);
			stepRecord.put("MaxTime", max_seconds);
			stepRecord.put("AvgTime", avg_seconds);
			stepRecord.put("StepName", stepname);
			stepRecord.put("Description", description);
			stepRecord.put("Activate", activate);
			stepRecord.put("SuccessRule", success_rule);
			stepRecord.put("SuccessValue1", success_value1);
			stepRecord.put("SuccessValue2", success_value2);
			stepRecord.put("StepType", "A");
			stepRecord.put("StepUID", stepUid);
			stepRecord.put("XMLData", xmldata);

			// if step name changed, then should check if the step name is already
			// existing.
			if (!oldName.equalsIgnoreCase(stepname)) {
				// Uniqueness is checked within the job stored on the step record, not the jobuid
				// from the DTO. A case-only rename such as "Load" to "LOAD" skips the check,
				// because the names match ignoring case.
				if (dbStep.isNameExisting(conn, (String) stepRecord.get("JobUID"), stepname)) {
					throw new JCSRuntimeException("Duplicate Step Name!");
				}
			}

			// A row count below 1 from update is treated as failure.
			int ret = dbStep.update(conn, stepRecord);
			if (ret < 1) {
				throw new JCSRuntimeException("Edit External Command Job Step Fail!");
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return stepUid;
	}

	/**
	 * Deletes a type-"A" step after checking that the job exists, that the step belongs to it and
	 * that the job status is not "O". It then renumbers the job's remaining steps and returns a
	 * fixed success message.
	 */
	public String removeExternalCommandStep(String jobUid, String stepUid) throws SQLException {
		Connection conn = null;
		try {
			IDBJobStep dbStep = new DBJobStep();
			IDBJob dbJob = new DBJob();

			conn = ConnectionUtil.getConnection();
			if (!dbJob.isJobUidExisting(conn, jobUid)) {
				throw new JCSRuntimeException("Job Uid does not exist!");
			}

			Map<String, Object> stepRecord = new HashMap<>();
			dbStep.getRecordByUidAndType(conn, stepUid, "A", stepRecord);
			if (stepRecord.size() < 1) {
				throw new JCSRuntimeException("Step Uid does not exist or this step is not external command step!");
			}
			// The stored JobUID must equal jobUid exactly, so a valid step uid under another job
			// is refused.
			if (!jobUid.equals(stepRecord.get("JobUID"))) {
				throw new JCSRuntimeException("Step does not belong to this job!");
			}

			Map<String, Object> jobRecord = new HashMap<>();
			dbJob.getRecord(conn, jobUid, jobRecord);
			String status = (String) jobRecord.get("Status");
			// A null status does not count as checked out, so deletion proceeds.
			if (null != status && status.equals("O")) {
				throw new JCSRuntimeException("Job Status is check out!");
			} else {
				dbStep.delete(conn, stepUid);

				// Remaining steps are renumbered from 1 in the order getRecords returns them,
				// closing the gap left by the deletion. With steps at 1, 2 and 3 and step 2
				// removed, the other two become 1 and 2.
				Vector<Map<String, Object>> vStep = new Vector<>();
				dbStep.getRecords(conn, jobUid, vStep);
				Iterator<Map<String, Object>> itVS = vStep.iterator();
				int i = 1;
				while (itVS.hasNext()) {
					Map<String, Object> record = itVS.next();
					record.put("StepSeq", i++);
					dbStep.updateSeq(conn, record);
				}
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String removeResult = "Remove External Command Job Step Success.";

		return removeResult;
	}

	/**
	 * Loads one type-"A" step by uid and converts it. The timing fields come from
	 * getStepStatisticRecord, not from the MinTime, MaxTime and AvgTime columns written by create
	 * or edit.
	 */
	public ExternalCommandJobStepDTO getExternalCommandStepByStepUid(String stepUid) throws SQLException {
		ExternalCommandJobStepDTO stepDto = new ExternalCommandJobStepDTO();

		Connection conn = null;

		try {
			IDBJobStep dbStep = new DBJobStep();

			conn = ConnectionUtil.getConnection();

			Map<String, Object> stepRecord = new HashMap<>();
			dbStep.getRecordByUidAndType(conn, stepUid, "A", stepRecord);
			if (stepRecord.size() < 1) {
				throw new JCSRuntimeException("Step Uid does not exist or this step is not external command step!");
			}

			// The DTO built above is replaced by the converted one; it is returned only if no
			// exception occurs.
			stepDto = convertExternalCommandStepToDTO(stepRecord);

			Map<String, Object> statisticRecord = new HashMap<>();
			dbStep.getStepStatisticRecord(conn, stepUid, statisticRecord);

			// If the statistic record lacks a key, the matching timing field on the DTO becomes
			// null.
			Long min = (Long) statisticRecord.get("MinTime");
			Long max = (Long) statisticRecord.get("MaxTime");
			Long avg = (Long) statisticRecord.get("AvgTime");

			stepDto.min_seconds = min;
			stepDto.max_seconds = max;
			stepDto.avg_seconds = avg;

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return stepDto;
	}

	/**
	 * Works like getExternalCommandStepByStepUid but finds the step by job and name. stepname is
	 * passed as given, not upper-cased the way create stores it. Statistics are fetched with the
	 * uid read from the found record.
	 */
	public ExternalCommandJobStepDTO getExternalCommandStepByStepName(String jobUid, String stepname)
			throws SQLException {
		ExternalCommandJobStepDTO stepDto = new ExternalCommandJobStepDTO();
		Connection conn = null;
		try {
			IDBJobStep dbStep = new DBJobStep();

			conn = ConnectionUtil.getConnection();

			Map<String, Object> stepRecord = new HashMap<>();
			dbStep.getRecordByStepName(conn, jobUid, stepname, "A", stepRecord);

			if (stepRecord.size() < 1) {
				throw new JCSRuntimeException("Step Uid does not exist or this step is not external command step!");
			}

			stepDto = convertExternalCommandStepToDTO(stepRecord);

			Map<String, Object> statisticRecord = new HashMap<>();
			dbStep.getStepStatisticRecord(conn, stepDto.stepuid, statisticRecord);
			Long min = (Long) statisticRecord.get("MinTime");
			Long max = (Long) statisticRecord.get("MaxTime");
			Long avg = (Long) statisticRecord.get("AvgTime");
			stepDto.min_seconds = min;
			stepDto.max_seconds = max;
			stepDto.avg_seconds = avg;

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return stepDto;
	}

	/**
	 * Returns every type-"A" step of the job, each with its statistics, in the order
	 * getRecordsByJobUidAndType yields them. The job's existence is not checked, and an empty list
	 * comes back when no records match.
	 */
	public List<ExternalCommandJobStepDTO> getExternalCommandStepsByJobUid(String jobUid) throws SQLException {
		List<ExternalCommandJobStepDTO> stepsDto = new ArrayList<>();

		Connection conn = null;
		try {
			IDBJobStep dbStep = new DBJobStep();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> stepRecords = new Vector<>();
			dbStep.getRecordsByJobUidAndType(conn, jobUid, "A", stepRecords);

			for (Map<String, Object> stepRecord : stepRecords) {
				ExternalCommandJobStepDTO stepDto = convertExternalCommandStepToDTO(stepRecord);

				// One statistic query runs per step over the shared connection.
				Map<String, Object> statisticRecord = new HashMap<>();
				dbStep.getStepStatisticRecord(conn, stepDto.stepuid, statisticRecord);
				Long min = (Long) statisticRecord.get("MinTime");
				Long max = (Long) statisticRecord.get("MaxTime");
				Long avg = (Long) statisticRecord.get("AvgTime");
				stepDto.min_seconds = min;
				stepDto.max_seconds = max;
				stepDto.avg_seconds = avg;

				stepsDto.add(stepDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return stepsDto;
	}

	/**
	 * Serialises the settings map to an xmldata element holding one prop element with name and
	 * value attributes per setting, in a fixed order. The text fields go through
	 * StrUtil.outputXMLText, while flag and rule values are appended unchanged.
	 */
	public String getXMLString(Map<String, String> map) {
		StringBuffer sbuf = new StringBuffer();

		String command = map.get("command");
		String args = map.get("args");
		String encoding = map.get("encoding");
		String userConUID = map.get("runasconnectionuid");

		String sourceConUID = map.get("sourceconnectionuid");
		String targetConUID = map.get("targetconnectionuid");
		String embSql = map.get("embeddedsql");
		String fileExt = map.get("fileext");
		String scriptSql = map.get("scriptsql");

		sbuf.append("<xmldata>");
		sbuf.append("<prop name=\"command\" value=\"" + StrUtil.outputXMLText(command) + "\"/>");
		sbuf.append("<prop name=\"args\" value=\"" + StrUtil.outputXMLText(args) + "\"/>");
		sbuf.append("<prop name=\"encoding\" value=\"" + StrUtil.outputXMLText(encoding) + "\"/>");
		// runasconnectionuid is left out entirely when absent or empty, so readers get null for
		// it.
		if (userConUID != null && userConUID.length() > 0) {
			sbuf.append("<prop name=\"runasconnectionuid\" value=\"" + StrUtil.outputXMLText(userConUID) + "\"/>");
		}
		sbuf.append("<prop name=\"sourceconnectionuid\" value=\"" + StrUtil.outputXMLText(sourceConUID) + "\"/>");
		sbuf.append("<prop name=\"targetconnectionuid\" value=\"" + StrUtil.outputXMLText(targetConUID) + "\"/>");
		sbuf.append("<prop name=\"embeddedsql\" value=\"" + embSql + "\"/>");
		sbuf.append("<prop name=\"fileext\" value=\"" + StrUtil.outputXMLText(fileExt) + "\"/>");
		sbuf.append("<prop name=\"scriptsql\" value=\"" + StrUtil.outputXMLText(scriptSql) + "\"/>");
		// A key missing from the map is appended as the text "null", both here and in the
		// concatenations above.
		sbuf.append("<prop name=\"");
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
		sbuf.append("<prop name=\"applystepcondi\" value=\"" + applystepcondi + "\"/>");
		String stepcondi = map.get("stepcondi");
		// stepcondi gets no further processing here because both callers already passed it through
		// StrUtil.outputXMLText.
		sbuf.append("<prop name=\"stepcondi\" value=\"" + stepcondi + "\"/>");

		String donotapplyfilearg = map.get("donotapplyfilearg");
		sbuf.append("<prop name=\"donotapplyfilearg\" value=\"" + donotapplyfilearg + "\"/>");

		String loadprofile = map.get("loadprofile");
		sbuf.append("<prop name=\"loadprofile\" value=\"" + loadprofile + "\"/>");

		sbuf.append("</xmldata>");
		return sbuf.toString();
	}

	/**
	 * Builds a DTO from a step record by copying the plain columns and then unpacking XMLData with
	 * xmlUtil. If parsing yields null, every XML-backed field keeps the value the DTO was
	 * constructed with.
	 */
	private ExternalCommandJobStepDTO convertExternalCommandStepToDTO(Map<String, Object> record) {
		ExternalCommandJobStepDTO stepDto = new ExternalCommandJobStepDTO();

		stepDto.activate = (String) record.get("Activate");
		stepDto.description = (String) record.get("Description");
		stepDto.jobuid = (String) record.get("JobUID");
		stepDto.setpseq = (Integer) record.get("StepSeq");
		stepDto.stepname = (String) record.get("StepName");
		stepDto.steptype = (String) record.get("StepType");
		stepDto.stepuid = (String) record.get("StepUID");
		stepDto.success_rule = (String) record.get("SuccessRule");
		stepDto.success_value1 = (Integer) record.get("SuccessValue1");
		stepDto.success_value2 = (Integer) record.get("SuccessValue2");

		String xmldata = (String) record.get("XMLData");
		Map<String, String> extData = xmlUtil.parseXMLDataToHashMap(xmldata);

		if (extData != null) {
			String collectStat = extData.get("CollectStat");
			String overtimeRule = extData.get("OvertimeRule");
			String differenceBase = extData.get("DifferenceBase");
			String differenceValue = extData.get("DifferenceValue");

			String command = extData.get("command");
			String args = extData.get("args");
			String encoding = extData.get("encoding");
			String run_as_os_connectionuid = extData.get("runasconnectionuid");
			String source_ftp_connectionuid = extData.get("sourceconnectionuid");
			String target_ftp_connectionuid = extData.get("targetconnectionuid");
			// Boolean.valueOf returns true only for "true" in any letter case, so null or missing
			// flags read as false.
			Boolean embedded_sql = Boolean.valueOf(extData.get("embeddedsql"));
			String file_extensions = extData.get("fileext");
			String script_sql = extData.get("scriptsql");
			Boolean do_not_apply_file_arg = Boolean.valueOf(extData.get("donotapplyfilearg"));
			Boolean load_profile = Boolean.valueOf(extData.get("loadprofile"));

			// CollectStat is true only for "1", matching the "1"/"0" form the write paths store.
			if (collectStat != null && collectStat.equals("1")) {
				stepDto.collect_statistic = true;
			} else {
				stepDto.collect_statistic = false;
			}
			stepDto.overtime_rule = overtimeRule;
			stepDto.difference_base = differenceBase;
			// A missing or non-numeric DifferenceValue makes Integer.valueOf throw. The exception
			// is ignored, and difference_value keeps the value the DTO was constructed with.
			try {
				stepDto.difference_value = Integer.valueOf(differenceValue);
			} catch (Exception ignore) {
			}
			stepDto.command = command;
			stepDto.args = args;
			stepDto.encoding = encoding;
			stepDto.run_as_os_connectionuid = run_as_os_connectionuid;
			stepDto.source_ftp_connectionuid = source_ftp_connectionuid;
			stepDto.target_ftp_connectionuid = target_ftp_connectionuid;
			stepDto.embedded_sql = embedded_sql;
			stepDto.file_extensions = file_extensions;
			stepDto.script_sql = script_sql;
			stepDto.do_not_apply_file_arg = do_not_apply_file_arg;
			stepDto.load_profile = load_profile;

			String applyStepCondi = extData.get("applystepcondi");
			String stepCondi = extData.get("stepcondi");
			// Only the exact lower-case "true", as written from String.valueOf on a Boolean, turns
			// the condition on; "TRUE" reads as false.
			if (applyStepCondi != null && applyStepCondi.equals("true")) {
				stepDto.apply_step_condiction = true;
			} else {
				stepDto.apply_step_condiction = false;
			}

			// The condition text is copied as the parser returns it.
			stepDto.step_condiction = stepCondi;
		}

		return stepDto;
	}

}
