/*
 * Builds one job, one step and one data-mapping record for each distinct job name derived from the
 * tables picked in a job wizard, saves them on a background thread, and streams progress to the
 * browser as server-sent events. A caller first stores the wizard input with setData under a uid
 * on the request thread, then calls start with the same uid. start removes that input, converts it
 * into settings maps and property models, and hands them to an UpdateTask running on a daemon
 * thread. The task loads table layouts, builds the records through a template, inserts jobs,
 * checks them out, inserts steps and DM records, and runs impact analysis. Each phase reports
 * through sendPercentage, and the task ends with sendComplate.
 */
package com.lanmeren.trinity.lib.util.wizard;

import com.lanmeren.trinity.dao.IImpactAnalysis;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.dao.IMetadataDAO;
import com.lanmeren.trinity.dao.IPluginDAO;
import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.lib.db.IDBAuditing;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.lib.util.wizard.impl.JobWizardMRMWTemplete;
import com.lanmeren.trinity.lib.util.wizard.impl.JobWizardMRWTemplete;
import com.lanmeren.trinity.lib.util.wizard.impl.JobWizardRMWTemplete;
import com.lanmeren.trinity.lib.util.wizard.impl.JobWizardRTWTemplete;
import com.lanmeren.trinity.lib.util.wizard.impl.JobWizardRWTemplete;
import com.lanmeren.trinity.lib.util.wizard.model.ReaderPropertyModel;
import com.lanmeren.trinity.lib.util.wizard.model.WriterPropertyModel;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;
import com.lanmeren.trinity.web.model.JobWizardDataDTO;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class JobWizardUtil {

	@Autowired
	private IDBJob dbJob;
	@Autowired
	private IDBAuditing dbAuditing;
	@Autowired
	private IMetadataDAO metaDAO;
	@Autowired
	private IJobDAO jobDAO;
	@Autowired
	private IPluginDAO pluginDAO;
	@Autowired
	private IImpactAnalysis impactAnalysis;
	@Autowired
	private IVersionControl versionControl;

	/**
	 * Holds wizard input from setData until start removes it, so each stored uid is consumed once.
	 * A second start for the same uid finds null and answers "JobWizardData missing." The map is
	 * static and synchronized because separate request threads write it and the Updater threads
	 * never read it.
	 */
	private static Map<String, JobWizardDataDTO> initData = Collections.synchronizedMap(new HashMap<String, JobWizardDataDTO>());
	/**
	 * Client address for each uid, filled and removed together with the initData entry of the same
	 * uid.
	 */
	private static Map<String, String> initIp = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Keys of the job XMLData map built in run; every job gets these five entries with fixed
	 * values.
	 */
	private String WAITINGTIME = "waitingtime";
	private String USESTEPCONDI = "usestepcondi";
	private String SKIPMISSTASK = "skipmissingtask";
	private String APPLYCOMTASK = "applycompletedtask";
	private String NOHISTORY = "dontsavehistory";

	/**
	 * Must run before start with the same uid; calling it again for a uid replaces both stored
	 * entries.
	 */
	public static void setData(String uid, JobWizardDataDTO inData) {
		initData.put(uid, inData);
		// The client address is read here, on the request thread, because the Updater thread
		// started by start() has no request bound to it. It is kept per uid and handed to the
		// task that start() creates for that uid.
		initIp.put(uid, getFromIp());
	}

	/**
	 * Returns once the Updater thread is started. The emitter is completed later by that thread,
	 * or here at once when no data is stored. Exceptions from the conversion steps, such as plugin
	 * lookups, reach the caller before any thread exists.
	 */
	public void start(String uid, SseEmitter emitter, User user) throws Exception {
		JobWizardDataDTO data = initData.remove(uid);
		String ip = initIp.remove(uid);
		if (data == null) {
			sendComplate(emitter, "JobWizardData missing.");
			return;
		}

		// 從data取出各種資料
		List<Map<String, String>> selectedTableList = data.getStep1_selected_Array();
		Map<String, Map<String, String>> ruleMap = convertRuleMap(data);
		Map<String, String> jobSettingMap = convertJobSetting(data);
		// The template value is an ordinal into JobWizardTypeEnum, so "0" picks the first
		// constant. A non-numeric value throws NumberFormatException, and an index past the last
		// constant throws ArrayIndexOutOfBoundsException.
		JobWizardTypeEnum templeteType = JobWizardTypeEnum.values()[Integer.valueOf(data.getStep2_template())];
		Map<String, Map<String, Object>> stepSettingMap = convertStepPluginSetting(data);
		ReaderPropertyModel readerPropModel = convertReaderPropertyModel(data);
		WriterPropertyModel writerPropModel = convertWriterPropertyModel(data);
		// Both amounts are parsed here, so a null or non-numeric amount fails start before the
		// task is built.
		Integer readerAmout = Integer.valueOf(data.getStep4_reader_amount());
		Integer writerAmout = Integer.valueOf(data.getStep4_writer_amount());
		boolean useUnion = data.isStep4_use_union();
		boolean useRouter = data.isStep4_use_router();
		// Empty string when the metadata lookup fails; see getSourceDBType.
		String sourceDBType = getSourceDBType(data);
		// Only the writer plugin id WPORASQLLDRNP yields "sqll"; every other writer yields
		// "gerenal", which every template receives as whichWriter.
		String whichWriter = "WPORASQLLDRNP".equals(data.getStep4_writer_pluginid()) ? "sqll" : "gerenal";
		// 1: database metadata source, 2: other metadata source
		int type = "1".equals(data.getStep1_src_type()) ? 1 : 2;

		UpdateTask tTask = new UpdateTask(selectedTableList, ruleMap, jobSettingMap, templeteType, stepSettingMap,
				readerPropModel, writerPropModel, readerAmout, writerAmout, useUnion, useRouter, sourceDBType,
				whichWriter, type);
		tTask.emitter = emitter;
		tTask.user = user;
		tTask.fromIp = ip;
		// Each run gets a new thread in a new thread group; as a daemon it does not keep the JVM
		// alive.
		Thread th = new Thread(new ThreadGroup("SystemThreadGroup"), tTask);
		th.setDaemon(true);
		th.setName("Updater");
		th.start();
	}

	/**
	 * Holds the converted wizard settings. start sets emitter, user and fromIp directly after
	 * construction and before the thread starts. As an inner class it reaches the outer instance's
	 * DAOs and senders.
	 */
	private class UpdateTask implements Runnable {
		private List<Map<String, String>> selectedTableList;
		private Map<String, Map<String, String>> ruleMap;
		private Map<String, String> jobSettingMap;
		private JobWizardTypeEnum templeteType;
		private Map<String, Map<String, Object>> stepSettingMap;
		private ReaderPropertyModel readerPropModel;
		private WriterPropertyModel writerPropModel;
		private Integer readerAmout;
		private Integer writerAmout;
		private boolean useUnion;
		private boolean useRouter;
		private String sourceDBType;
		private String whichWriter;
		private int type;
		private SseEmitter emitter;
		private User user;
		private String fromIp;
		/**
		 * Filled from batchInsertDBJob; the names it holds are listed in the final completion
		 * message.
		 */
		private List<String> duplicationName = null;
	
		public UpdateTask(List<Map<String, String>> selectedTableList, Map<String, Map<String, String>> ruleMap,
				Map<String, String> jobSettingMap, JobWizardTypeEnum templeteType,
				Map<String, Map<String, Object>> stepSettingMap, ReaderPropertyModel readerPropModel,
				WriterPropertyModel writerPropModel, Integer readerAmout, Integer writerAmout, boolean useUnion,
				boolean useRouter, String sourceDBType, String whichWriter, int type) {
			super();
			this.selectedTableList = selectedTableList;
			this.ruleMap = ruleMap;
			this.jobSettingMap = jobSettingMap;
			this.templeteType = templeteType;
			this.stepSettingMap = stepSettingMap;
			this.readerPropModel = readerPropModel;
			this.writerPropModel = writerPropModel;
			this.readerAmout = readerAmout;
			this.writerAmout = writerAmout;
			this.useUnion = useUnion;
			this.useRouter = useRouter;
			this.sourceDBType = sourceDBType;
			this.whichWriter = whichWriter;
			this.type = type;
		}

		/**
		 * Both helpers bind the task's own emitter to the outer sending methods.
		 */
		private void sendPercentage(int percentage) {
			JobWizardUtil.this.sendPercentage(emitter, percentage);
		}

		private void sendComplate(String msg) {
			JobWizardUtil.this.sendComplate(emitter, msg);
		}
	
		/**
		 * Progress runs 5, 15, 40, 50, 60, 80, 90, 100, followed by one completion event. When a
		 * phase fails, the task sends the exception message as the completion, rethrows to end the
		 * thread, and skips the later phases.
		 */
		@Override
		public void run() {
			sendPercentage(5);

			Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap = new HashMap<String, Vector<Map<String, Object>>>();
			try {
				// Type 1 reads table layouts from database metadata and any other type reads
				// attribute records; the resulting map is passed unchanged to every template.
				if (type == 1) {
					selectedTableLayoutMap = metaDAO.getDBMetaTableLayoutRecordsForJobWizard(selectedTableList);
				} else {
					selectedTableLayoutMap = metaDAO.getDBMetaAttributeRecordsForJobWizard(selectedTableList);
				}
			} catch (Exception e) {
				// On a metadata failure the client gets 15 and then a completion carrying the
				// exception message; the error is rethrown wrapped in JCSRuntimeException.
				sendPercentage(15);
				sendComplate(e.getMessage());
				throw new JCSRuntimeException(e);
			}

			List<String> jobNames = new ArrayList<String>();
			List<String> jobUids = new ArrayList<String>();
			List<String> stepUids = new ArrayList<String>();
			List<String> stepNames = new ArrayList<String>();
			List<Map<String, Object>> jobRecordList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> stepRecordList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> dmRecordList = new ArrayList<Map<String, Object>>();

			sendPercentage(15);
			for (Map<String, String> tableRecord : selectedTableList) {
				String jobname = "";

				// With prefix "ODS" and table "customer", the job name becomes "ODS_CUSTOMER"; an
				// empty prefix uses the table name alone.
				if (jobSettingMap.get("prefix") != null && jobSettingMap.get("prefix").length() > 0) {
					jobname = jobSettingMap.get("prefix") + "_" +tableRecord.get("tableName");
				} else {
					jobname = tableRecord.get("tableName");
				}
				// Names longer than 50 characters are cut to their first 49, so a 60-character
				// name keeps 49. This happens before upper-casing and the duplicate check, so two
				// long names that share their first 49 characters collapse into one job.
				if (jobname.length() > 50)
					jobname = jobname.substring(0, 49);
				jobname = jobname.toUpperCase();

				// The check compares the upper-cased names, so tables "Orders" and "ORDERS" give
				// one job; the later table gets no job, step or DM record.
				if (jobNames.contains(jobname)) {
					continue;
				}
				jobNames.add(jobname);

				/********************
				 * get job data *
				 * *****************/

				String description = "";
				// Fixed defaults for every generated job; none of them come from the wizard input.
				String activate = "1";
				String retry = "0";
				Integer retryinterval = 1;
				Integer retrytime = 1;
				String retrymode = "0";
				String bypass = "1";
				Integer priority = 1;
				Integer twbegin = 0;
				Integer twend = 1439;
				String offset = "0";
				Integer nOffset = Integer.valueOf(offset);
				String criticaljob = "0";
				HashMap<String, String> xmlDataMap = new HashMap<String, String>();
				Integer waitingtime = 1;
				xmlDataMap.put(WAITINGTIME, String.valueOf(waitingtime));
				xmlDataMap.put(USESTEPCONDI, "false");
				xmlDataMap.put(SKIPMISSTASK, "false");
				xmlDataMap.put(APPLYCOMTASK, "false");
				xmlDataMap.put(NOHISTORY, "false");
				// The five flags are serialized by XMLDataUtility into the job's XMLData string.
				String xmlData = new XMLDataUtility().parseHashMapToXMLString(xmlDataMap, false);
				String domainuid = jobSettingMap.get("domainuid");
				String agentuid = jobSettingMap.get("agentuid");

				String fsuid = "";
				String frequid = "";
				String jobtypevalue = "1";
				String txrulevalue = "0";

				// A missing agent uid is stored as an empty string, while a missing domain or
				// category uid stays null in the record.
				if (agentuid == null)
					agentuid = "";
				String categoryuid = jobSettingMap.get("categoryuid");

				Map<String, Object> jobRecord = new HashMap<String, Object>();
				jobRecord.put("JobName", jobname);
				jobRecord.put("Description", description);
				jobRecord.put("Activate", activate);
				jobRecord.put("DomainUID", domainuid);
				jobRecord.put("AgentUID", agentuid);
				jobRecord.put("FileSourceUID", fsuid);
				jobRecord.put("FrequencyUID", frequid);
				jobRecord.put("CategoryUID", categoryuid);
				jobRecord.put("JobType", jobtypevalue);
				jobRecord.put("Retry", retry);
				jobRecord.put("RetryInterval", retryinterval);
				jobRecord.put("MaxRetryTime", retrytime);
				jobRecord.put("RetryMode", retrymode);
				jobRecord.put("BypassError", bypass);
				jobRecord.put("Priority", priority);
				jobRecord.put("TimeWindowBegin", twbegin);
				jobRecord.put("TimeWindowEnd", twend);
				jobRecord.put("TxDateRule", txrulevalue);
				jobRecord.put("TxOffsetDay", nOffset);
				jobRecord.put("CriticalJob", criticaljob);
				jobRecord.put("OnlineDateTime", "");
				jobRecord.put("OfflineDateTime", "");
				jobRecord.put("CreateUserUID", user.getUseruid());
				jobRecord.put("XMLData", xmlData);
				jobRecord.put("Status", "O");

				// The job uid is generated here so the step record can point at it before any
				// insert; jobUids keeps the same order as jobRecordList.
				String jobuid = UUID.randomUUID().toString();
				jobRecord.put("JobUID", jobuid);
				jobUids.add(jobuid);
				jobRecordList.add(jobRecord);

				/*******************
				 * get step data *
				 *******************/
				IJobWizardTemplete wizardTemplete = null;
				// Only the reader-transformer-writer template receives ruleMap. The multi-reader
				// template gets readerAmout and useUnion, the multi-writer template gets
				// writerAmout and useRouter, and the multi-reader multi-writer template gets both
				// amounts.
				if (JobWizardTypeEnum.Reader_Writer.equals(templeteType)) {
					wizardTemplete = new JobWizardRWTemplete(stepSettingMap, tableRecord, readerPropModel, writerPropModel,
							selectedTableLayoutMap, type,sourceDBType, whichWriter);
				} else if (JobWizardTypeEnum.Reader_Transformer_Writer.equals(templeteType)) {
					wizardTemplete = new JobWizardRTWTemplete(stepSettingMap, tableRecord, ruleMap, readerPropModel,
							writerPropModel, selectedTableLayoutMap, type, sourceDBType, whichWriter);
				} else if (JobWizardTypeEnum.MReader_Writer.equals(templeteType)) {
					wizardTemplete = new JobWizardMRWTemplete(stepSettingMap, tableRecord, readerPropModel, writerPropModel,
							selectedTableLayoutMap,type, sourceDBType, whichWriter,readerAmout,useUnion);
				} else if (JobWizardTypeEnum.Reader_MWriter.equals(templeteType)) {
					wizardTemplete = new JobWizardRMWTemplete(stepSettingMap, tableRecord, readerPropModel, writerPropModel,
							selectedTableLayoutMap, type, sourceDBType, whichWriter,writerAmout,useRouter);
				} else if (JobWizardTypeEnum.MReader_MWriter.equals(templeteType)) {
					wizardTemplete = new JobWizardMRMWTemplete(stepSettingMap, tableRecord, readerPropModel, writerPropModel,
							selectedTableLayoutMap, type, sourceDBType, whichWriter,readerAmout,writerAmout);
				}

				// The step takes its name from the job name, cut by getStepData to 31 characters
				// when longer than 32.
				Map<String, Object> stepRecord = getStepData(jobname);
				String stepXmldata = wizardTemplete.getXMLString();
				stepRecord.put("XMLData", stepXmldata);
				String dmXmldata = wizardTemplete.getDMXml();

				// The step uid links the step record to its DM record, and stepUids follows the
				// order of stepRecordList.
				String stepuid = UUID.randomUUID().toString();
				String stepName = (String) stepRecord.get("StepName");
				stepUids.add(stepuid);
				stepNames.add(stepName);

				// insert step record
				stepRecord.put("JobUID", jobuid);
				stepRecord.put("StepType", "B");
				stepRecord.put("StepUID", stepuid);
				stepRecordList.add(stepRecord);

				// insert DM record
				Map<String, Object> dmRecord = new HashMap<String, Object>();
				dmRecord.put("XMLData", dmXmldata);
				dmRecord.put("StepUID", stepuid);
				dmRecordList.add(dmRecord);
			}

			// insert job record
			try {
				// The names returned here are reported in the completion message as duplicates.
				duplicationName = jobDAO.batchInsertDBJob(jobRecordList);

				sendPercentage(40);
				
				sendPercentage(50);
				// 批次Checkout Job Version
				String checkouttime = getDatetimeString();
				List<Map<String, String>> batchList = new ArrayList<Map<String, String>>();
				// One checkout entry per generated job uid, each with the comment "New job" and
				// the address captured by setData.
				for (String newjobuid : jobUids) {
					Map<String, String> checkOutDataMap = new HashMap<String, String>();
					checkOutDataMap.put("type", "job");
					checkOutDataMap.put("objuid", newjobuid);
					checkOutDataMap.put("comment", "New job");
					checkOutDataMap.put("checkoutuseruid", user.getUseruid());
					checkOutDataMap.put("fromip", fromIp);
					checkOutDataMap.put("checkouttime", checkouttime);
					
					batchList.add(checkOutDataMap);
					
				}
				versionControl.batchCheckOut(batchList);
					
				sendPercentage(60);
					
			} catch (Exception e) {
				sendComplate(e.getMessage());
				throw new RuntimeException(e);
			}

			// insert step record
			try {
				// The returned step uids are the steps that were not inserted; only the remaining
				// uids go to impact analysis.
				List<String> notInsertStep = jobDAO.insertDBJobStepAndDM(stepRecordList, dmRecordList);

				sendPercentage(80);
				
				List<String> impactStepUid =new ArrayList<String>();
				for (String stepuid : stepUids) {
					if (!notInsertStep.contains(stepuid)) {
						impactStepUid.add(stepuid);
					}
				}
				impactAnalysis.impactAnalysisByJobStepUids(impactStepUid);
					
				sendPercentage(90);
			} catch (Exception e) {
				sendComplate(e.getMessage());
				throw new RuntimeException(e);
			}
			sendPercentage(100);

			String resultMsg = "";
			// With duplicates ["A", "B"], the loop builds "A, B, ", the substring drops the
			// trailing ", ", and the message is "Job Name [A, B] is duplicate.". With no
			// duplicates the message stays empty.
			if (duplicationName != null && duplicationName.size() != 0) {
				String temp = "";
				for (String jobName : duplicationName) {
					temp = temp + jobName + ", ";
				}
				temp = temp.substring(0, temp.length()-2);
				resultMsg = "Job Name [" + temp + "] is duplicate.";
			}
			// Sent after every successful run, even with an empty message, because it is the call
			// that completes the emitter.
			sendComplate(resultMsg);
		}

	}

	/**
	 * Each progress event is a cloned map with Running true and the percentage. A send failure is
	 * only printed, so the task keeps working whether or not the client is still listening.
	 */
	private void sendPercentage(SseEmitter emitter, int percentage) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Running", true);
		map.put("Percentage", percentage);
		try {
			emitter.send(ObjectUtils.clone(map));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Waits one second, then sends Running false with ResultMsg and completes the emitter. An
	 * interrupt only shortens the wait. If the send throws IOException, complete is not called.
	 */
	private void sendComplate(SseEmitter emitter, String msg) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Running", false);
		map.put("ResultMsg", msg);
		try {
			emitter.send(ObjectUtils.clone(map));
			emitter.complete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a step record with fixed defaults. A name over 32 characters keeps its first 31, so
	 * 40 characters become 31, while a name of exactly 32 stays whole. The caller adds XMLData,
	 * JobUID, StepType and StepUID.
	 */
	public Map<String, Object> getStepData(String name) {

		HashMap<String, Object> record = new HashMap<String, Object>();

		String stepname = name;
		if (stepname.length() > 32)
			stepname = stepname.substring(0, 31);
		String description = "";
		String activate = "1";
		String successrule = "1";
		String svalue1 = "0";
		String svalue2 = "0";
		Integer successvalue1 = Integer.valueOf(svalue1);
		Integer successvalue2 = Integer.valueOf(svalue2);
		String mintime = "300"; // sec
		String maxtime = "300"; // sec
		String avgtime = "300"; // sec

		record.put("MinTime", mintime);
		record.put("MaxTime", maxtime);
		record.put("AvgTime", avgtime);
		record.put("StepName", stepname);
		record.put("Description", description);
		record.put("Activate", activate);
		record.put("SuccessRule", successrule);
		record.put("SuccessValue1", successvalue1);
		record.put("SuccessValue2", successvalue2);

		return record;
	}

	/**
	 * Reads the current time from the database through selectNow. try-with-resources closes the
	 * connection, and an SQLException reaches the caller.
	 */
	public String getDatetimeString() throws SQLException {
		try (Connection connection = ConnectionUtil.getConnection()) {
			return dbJob.selectNow(connection);
		}
	}

	/**
	 * Keys the transform rules by trimmed column name. The record's "max" value is stored as
	 * "length", and missing fields become empty strings. A later record with the same trimmed name
	 * replaces an earlier one, and records without a name share the key "".
	 */
	private Map<String, Map<String, String>> convertRuleMap(JobWizardDataDTO data) {
		Map<String, Map<String, String>> retMap = new HashMap<String, Map<String, String>>();

		String name = "", type = "", length = "", scale = "", fixedlength = "", rule = "";

		for (Map<String, String> record : data.getStep7_records()) {
			Map<String, String> map = new HashMap<String, String>();

			name = record.get("name") == null ? "" : record.get("name");
			type = record.get("type") == null ? "" : record.get("type");
			length = record.get("max") == null ? "" : record.get("max");
			scale = record.get("scale") == null ? "" : record.get("scale");
			fixedlength = record.get("fixedlength") == null ? "" : record.get("fixedlength");
			rule = record.get("rule") == null ? "" : record.get("rule");

			map.put("type", type);
			map.put("length", length);
			map.put("scale", scale);
			map.put("fixedlength", fixedlength);
			map.put("rule", rule);

			retMap.put(name.trim(), map);
		}

		return retMap;
	}

	/**
	 * The prefix is trimmed and null becomes "". The uid values are copied as they are and may be
	 * null.
	 */
	private Map<String, String> convertJobSetting(JobWizardDataDTO data) {
		Map<String, String> map = new HashMap<String, String>();

		String prefix = "";
		if (data.getStep3_jobname_prefix() != null) {
			prefix = data.getStep3_jobname_prefix().trim();
		}
		map.put("prefix", prefix);
		map.put("domainuid", data.getStep3_domainuid());
		map.put("entityuid", data.getStep3_entityuid()); 
		map.put("categoryuid", data.getStep3_categoryuid());
		map.put("agentuid", data.getStep3_agentuid());

		return map;
	}

	/**
	 * Source type "1" takes DatabaseType from the chosen metadata database. Any other type asks
	 * for the database type of the first selected table's entity. Any exception, including an
	 * empty selection list, yields "".
	 */
	private String getSourceDBType(JobWizardDataDTO data) {
		String type;
		try {
			if ("1".equals(data.getStep1_src_type())) {
				Map<String, Object> dbRecord = metaDAO.getDBMetaDatabaseRecord(data.getStep1_src_metadb_uid());
				type = (String) dbRecord.get("DatabaseType");
			} else {
				type = metaDAO.getDBMetaEntityDatabaseType(data.getStep1_selected_Array().get(0).get("tableUid"));
			}
		} catch (Exception e) {
			type = "";
		}
		return type;
	}

	/**
	 * Returns one map with the keys reader, writer, r_prop, r_propDefault, r_propOption, w_prop,
	 * w_propDefault, w_propOption, inputFileType and connection. The four JDBC properties are left
	 * out for both plugins.
	 */
	public Map<String, Map<String, Object>> convertStepPluginSetting(JobWizardDataDTO data) throws Exception {
		Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
		// 需要隱藏的PROPERTY
		Set<String> hideProp = new HashSet<String>();
		hideProp.add("JDBC_DRIVER");
		hideProp.add("JDBC_URL");
		hideProp.add("JDBC_USERID");
		hideProp.add("JDBC_PASSWORD");
		// get reader and writer plugin records
		Map<String, Object> readerRecord = pluginDAO.getDBPluginRecord(data.getStep4_reader_pluginid());
		Map<String, Object> writerRecord = pluginDAO.getDBPluginRecord(data.getStep4_writer_pluginid());
		map.put("reader", readerRecord);
		map.put("writer", writerRecord);

		// get plugin attr records
		Vector<Map<String, Object>> pluginAttrRecords = pluginDAO.getDBPluginPropertyRecords();

		// plugin and property match
		// set reader property array
		Map<String, Object> r_prop = new LinkedHashMap<String, Object>();
		Map<String, Object> r_propDefault = new HashMap<String, Object>();
		Map<String, Object> r_propOption = new HashMap<String, Object>();
		String r_plugid = String.valueOf(readerRecord.get("PluginID"));
		// String.valueOf turns a missing Options value into the text "null", whose first character
		// is not '1', so the type becomes "0".
		String r_options = String.valueOf(readerRecord.get("Options"));
		Object r_inputFileType = "0";
		// An Options value starting with '1' gives reader file type "1", otherwise "0". A plugin
		// id starting with WPHDFS then overrides it with "2".
		if (r_options.charAt(0) == '1')
			r_inputFileType = "1";
		else
			r_inputFileType = "0";
		if (r_plugid.startsWith("WPHDFS"))// 針對HDFS changed
			r_inputFileType = "2";
		for (int i = 0; i < pluginAttrRecords.size(); i++) {
			Map<String, Object> m = pluginAttrRecords.get(i);
			String pid = (String) m.get("PluginID");

			if (pid.equals(r_plugid)) {
				String propname = (String) m.get("Property");
				if (hideProp.contains(propname)) {
					continue;
				}
				String defaultvalue = (String) m.get("DefaultValue");
				String propoptions = (String) m.get("Options");

				Object propvalue = null;
				// A second Options character of '1' marks a boolean property, so a default of
				// "true" becomes Boolean.TRUE while other properties keep the raw string. r_prop
				// is a LinkedHashMap, so properties keep the record order.
				if (propoptions.charAt(1) == '1')
					propvalue = Boolean.parseBoolean(defaultvalue);
				else
					propvalue = defaultvalue;

				r_prop.put(propname, propvalue);
				r_propDefault.put(propname, defaultvalue);
				r_propOption.put(propname, propoptions);
			}
		}
		map.put("r_prop", r_prop);
		map.put("r_propDefault", r_propDefault);
		map.put("r_propOption", r_propOption);

		// set writer property array
		Map<String, Object> w_prop = new LinkedHashMap<String, Object>();
		Map<String, Object> w_propDefault = new HashMap<String, Object>();
		Map<String, Object> w_propOption = new HashMap<String, Object>();
		String w_plugid = String.valueOf(writerRecord.get("PluginID"));
		String w_options = String.valueOf(writerRecord.get("Options"));
		Object w_inputFileType = "0";
		if (w_options.charAt(0) == '1')
			w_inputFileType = "1";
		else
			w_inputFileType = "0";
		// Writer codes are HDFS "2", WPHDFSFileXml "3" and WPXMLWRITER "4"; the XML writer check
		// runs last.
		if (w_plugid.startsWith("WPHDFS")) {
			// 針對HDFS changed
			w_inputFileType = "2";
			if (w_plugid.equals("WPHDFSFileXml"))
				w_inputFileType = "3";
		}
		if (w_plugid.equals("WPXMLWRITER"))
			w_inputFileType = "4";
		for (int i = 0; i < pluginAttrRecords.size(); i++) {
			Map<String, Object> m = pluginAttrRecords.get(i);
			String pid = (String) m.get("PluginID");
			if (pid.equals(w_plugid)) {
				String propname = (String) m.get("Property");
				// @DBTYPE is dropped from the writer properties only; the reader loop keeps it.
				if (propname.equals("@DBTYPE")) {
					continue;
				}
				if (hideProp.contains(propname)) {
					continue;
				}
				String defaultvalue = (String) m.get("DefaultValue");
				String propoptions = (String) m.get("Options");

				Object propvalue = null;
				if (propoptions.charAt(1) == '1')
					propvalue = Boolean.parseBoolean(defaultvalue);
				else
					propvalue = defaultvalue;

				w_prop.put(propname, propvalue);
				w_propDefault.put(propname, defaultvalue);
				w_propOption.put(propname, propoptions);
			}
		}
		map.put("w_prop", w_prop);
		map.put("w_propDefault", w_propDefault);
		map.put("w_propOption", w_propOption);

		Map<String, Object> inputFileTypeMap = new HashMap<String, Object>();
		inputFileTypeMap.put("r_inputFileType", r_inputFileType);
		inputFileTypeMap.put("w_inputFileType", w_inputFileType);
		map.put("inputFileType", inputFileTypeMap);

		// Source and target connection uids for the templates.
		Map<String, Object> conMap = new HashMap<String, Object>();
		conMap.put("sconUid", data.getStep4_reader_connectionuid());
		conMap.put("tconUid", data.getStep4_writer_connectionuid());
		map.put("connection", conMap);

		return map;
	}

	/**
	 * Every reader field is a string, and a missing key becomes "" through getNotNullValue.
	 */
	private ReaderPropertyModel convertReaderPropertyModel(JobWizardDataDTO data) {
		Map<String, String> propMap = data.getStep5_reader_prop();

		ReaderPropertyModel readerPropModel = new ReaderPropertyModel();
		readerPropModel.sourceDBName = getNotNullValue(propMap, "SourceDBName");

		readerPropModel.s_filePath = getNotNullValue(propMap, "FilePath");
		readerPropModel.s_fileName = getNotNullValue(propMap, "FileName");
		readerPropModel.s_filePrefix = getNotNullValue(propMap, "NamePrefix");
		readerPropModel.s_fileSuffix = getNotNullValue(propMap, "NameSuffix");
		readerPropModel.s_fileEncoding = getNotNullValue(propMap, "Encoding");
		readerPropModel.s_fileDelimiter = getNotNullValue(propMap, "Delimiter");

		return readerPropModel;
	}

	private WriterPropertyModel convertWriterPropertyModel(JobWizardDataDTO data) {
		Map<String, String> propMap = data.getStep6_writer_prop();

		WriterPropertyModel writerPropModel = new WriterPropertyModel();
		// The target database type is lower-cased, so "ORACLE" is stored as "oracle".
		writerPropModel.t_conDBType = getNotNullValue(propMap, "TargetDBType").toLowerCase();

		writerPropModel.targetDBName = getNotNullValue(propMap, "TargetDBName");
		writerPropModel.t_prefixTBName = getNotNullValue(propMap, "TargetNamePrefix");
		writerPropModel.t_suffixTBName = getNotNullValue(propMap, "TargetNameSuffix");
		writerPropModel.t_checkPoint = getNotNullValue(propMap, "CheckPoint");
		// Boolean.valueOf turns "" from a missing key into false; only "true", in any letter case,
		// gives true.
		writerPropModel.t_dropAndCreate = Boolean.valueOf(getNotNullValue(propMap, "DropAndCreate"));
		writerPropModel.t_checkNetezza = Boolean.valueOf(getNotNullValue(propMap, "UseNVChar"));

		writerPropModel.t_filePath = getNotNullValue(propMap, "FilePath");
		writerPropModel.t_fileName = getNotNullValue(propMap, "FileName");
		writerPropModel.t_filePrefix = getNotNullValue(propMap, "NamePrefix");
		writerPropModel.t_fileSuffix = getNotNullValue(propMap, "NameSuffix");
		writerPropModel.t_fileEncoding = getNotNullValue(propMap, "Encoding");
		writerPropModel.t_fileDelimiter = getNotNullValue(propMap, "Delimiter");

		writerPropModel.t_fileQuote = Boolean.valueOf(getNotNullValue(propMap, "AllQuote"));
		writerPropModel.t_fileTitle = Boolean.valueOf(getNotNullValue(propMap, "OutputTitle"));
		writerPropModel.t_checkQuoteName = Boolean.valueOf(getNotNullValue(propMap, "QuoteName"));

		writerPropModel.t_characterSet = getNotNullValue(propMap, "CharacterSet");
		writerPropModel.t_dateFormat = getNotNullValue(propMap, "DFormat");
		writerPropModel.t_dateTimeFormat = getNotNullValue(propMap, "DTFormat");

		writerPropModel.t_gpfdist_ip = getNotNullValue(propMap, "GPFDiST_IP");
		writerPropModel.t_gpfdist_path = getNotNullValue(propMap, "GPFDiST_Path");
		writerPropModel.t_gpfdist_port = getNotNullValue(propMap, "GPFDiST_Port");
		writerPropModel.t_run_gpfdist = Boolean.valueOf(getNotNullValue(propMap, "Run_GPFDiST"));

		writerPropModel.t_delete = Boolean.valueOf(getNotNullValue(propMap, "DelTargetTable"));

		// Extension
		writerPropModel.t_dbEncoding = getNotNullValue(propMap, "DBEncoding");
		writerPropModel.t_dbProgram = getNotNullValue(propMap, "Program");
		writerPropModel.t_dbSessions = getNotNullValue(propMap, "Sessions");
		writerPropModel.t_multiset = Boolean.valueOf(getNotNullValue(propMap, "MultiSet"));
		writerPropModel.t_nostop = Boolean.valueOf(getNotNullValue(propMap, "NoStop"));
		writerPropModel.t_vartext = Boolean.valueOf(getNotNullValue(propMap, "VText"));
		writerPropModel.t_uniquePrimaryIndex = Boolean.valueOf(getNotNullValue(propMap, "UniquePI"));

		return writerPropModel;
	}

	/**
	 * Returns "" both when the key is absent and when it maps to null.
	 */
	private String getNotNullValue(Map<String, String> map, String key) {
		return map.get(key) == null ? "" : map.get(key);
	}
	
	// get Client IP, falling back to the session's address
	public static String getFromIp() {
         
        String ip = null; 
        try {
        // Outside a request, getRequestAttributes yields null and getRequest throws, so the catch
        // falls back to the session's address. An exception inside the fallback is not caught
        // here.
        ip = RequestUtil.getIP(((ServletRequestAttributes) RequestContextHolder
                    .getRequestAttributes()).getRequest());
        } catch (Exception e) {
           ip = getSession().getFromIp(); 
        }
        return ip;
	}

	// session details of the authenticated user
	private static WSSessionDTO getSession() {
   	 // Assumes the authentication details are a WSSessionDTO; any other type throws
   	 // ClassCastException to the caller of getFromIp.
   	 return (WSSessionDTO) SecurityContextHolder.getContext().getAuthentication().getDetails();
	}
}
