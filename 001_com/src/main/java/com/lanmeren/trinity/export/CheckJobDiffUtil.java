/*
 * Compares jobs and their steps, flows, DAGs, stream jobs and stream APIs from exported XML
 * against rows in a target database, and reports whether each would be added, updated or left
 * unchanged. The constructor parses the XML, and the meta Version decides whether the parse
 * helpers hex-decode listed columns. checkAll maps each JobElement's name, UID, dependencies and
 * downstream jobs, checks every job by UID or by entity, category and name, then renders an
 * indented tree from the main job. The JFDesigner methods return maps of per-table flags and both
 * sides' values instead. Every comparison goes through check, so fields to be ignored are first
 * removed from both maps.
 */
package com.lanmeren.trinity.export;

import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBDAGMap;
import com.lanmeren.trinity.db.IDBFlowMap;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobExecution;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobNote;
import com.lanmeren.trinity.db.IDBJobStep;
import com.lanmeren.trinity.db.IDBJobStepDM;
import com.lanmeren.trinity.db.IDBStepStatistic;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBDAGMap;
import com.lanmeren.trinity.db.impl.DBFlowMap;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobExecution;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobNote;
import com.lanmeren.trinity.db.impl.DBJobStep;
import com.lanmeren.trinity.db.impl.DBJobStepDM;
import com.lanmeren.trinity.db.impl.DBStepStatistic;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBApiCategory;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobRuntime;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBApi;
import com.lanmeren.trinity.streamjob.db.impl.DBApiCategory;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobRuntime;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;
import com.lanmeren.trinity.streamjob.service.ViewStreamJobCategoryFullPathService;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Scanner;
import java.util.Vector;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckJobDiffUtil {
	/**
	 * These constants build the text report of checkAll. A job line reads "Job - <full name> (OK)"
	 * or "(Diff)", and each step below it reads "├ Step - <name> (OK)". A section header such as
	 * "├ # Dependency Job #" opens a nested level, indented by one more SPACE of three blanks.
	 */
	private final String DEPENDENCY_JOB = "# Dependency Job #"; // 用於輸出用
	private final String DOWN_STREAM_JOB = "# Down Stream Job #"; // 用於輸出用
	private final String SPACE = "   "; // 用於輸出用
	private final String LEFT = "├ "; // 用於輸出用
	private final String JOB_TITLE = "Job - "; // 用於輸出用
	private final String STEP_TITLE = "Step - "; // 用於輸出用

	/**
	 * Flags stored in checkType per job full name. A is used when the target job is not found, or
	 * in name mode its business entity or category. D is used when a job table or any step
	 * differs, or when a step exists on only one side. O is used when everything compared equal.
	 */
	private final String CHECK_TYPE_ADD = "A";
	private final String CHECK_TYPE_DIFF = "D";
	private final String CHECK_TYPE_OK = "O";

	/**
	 * Supplied by the caller and used for every DAO lookup; this class does not close it.
	 */
	private Connection conn;
	/**
	 * The job-side DAOs fill a map or Vector passed in. The checks below read a map still empty
	 * after the call as "no such row in the target". An SQLException is printed or ignored, and
	 * the code carries on with whatever was filled.
	 */
	private IDBBusEntity dbBusEntity = new DBBusEntity();
	private IDBJobCategory dbJobCategory = new DBJobCategory();
	private IDBJob dbJob = new DBJob();
	private IDBJobFlow dbJobFlow = new DBJobFlow();
	private IDBFlowMap dbFlowMap = new DBFlowMap();
	private IDBJobDAG dbJobDAG = new DBJobDAG();
	private IDBDAGMap dbDAGMap = new DBDAGMap();
	private IDBJobExecution dbJobExecution = new DBJobExecution();
	private IDBJobStep dbJobStep = new DBJobStep();
	private IDBJobStepDM dbJobStepDM = new DBJobStepDM();
	private IDBJobNote dbJobNote = new DBJobNote();
	private IDBStepStatistic dbStepStatistic = new DBStepStatistic();

	/**
	 * The stream DAOs are shared instances whose lookups return a map instead of filling one, so
	 * the stream checks reassign their record variables.
	 */
	private IDBStreamStreamJob dbStreamJob = DBStreamStreamJob.getInstance();
	private IDBStreamJobRuntime dbStreamJobRuntime = DBStreamJobRuntime.getInstance();
	private IDBApi dbStreamApi = DBApi.getInstance();
	private IDBApiCategory dbStreamApiCategory = DBApiCategory.getInstance();
	private ViewStreamJobCategoryFullPathService streamJobCateFullPathService = new ViewStreamJobCategoryFullPathService();


	/**
	 * Stays "" until initJobElement meets a JobElement whose IsMainJob attribute parses as true;
	 * if several do, the last one in document order wins.
	 */
	private String mainJobUid = "";

	/**
	 * The parsed export. Every lookup below searches it by tag name, so the constructor must have
	 * parsed it before any other method runs.
	 */
	private Document doc;

	/**
	 * Keeps JobElement nodes in document order, which is the order checkAll checks them in; a
	 * repeated full name replaces the earlier node but keeps its position.
	 */
	private Map<String,Node> jobElementMap = new LinkedHashMap<String,Node>(); // Key:FullName ,Value:Node

	/**
	 * Inverse lookups filled together in initJobElement. checkAll uses the first to store results
	 * by UID, and the tree walkers use the second to print the names of jobs reached as loops.
	 */
	private Map<String,String> jobNameUIDMap = new HashMap<String,String>(); // Key:FullName ,Value:JobUID
	private Map<String,String> jobUIDNameMap = new HashMap<String,String>(); // Key:JobUID ,Value:FullName

	/**
	 * Text block per job UID, produced by checkJob. Only jobs present in the file get an entry, so
	 * a dependency UID that points outside the file finds none.
	 */
	private Map<String,String> jobCheckResultMap = new HashMap<String,String>(); // Key:JobUID ,Value:Check Result Message

	/**
	 * Built from each JobElement's JobDependencyRule and JobStream rows. A job gets an entry only
	 * when at least one DepJobUID or StreamJobUID was found, so a null lookup means no children.
	 */
	private Map<String,List<String>> dependencyMap = new HashMap<String,List<String>>(); // Key:JobUID,Value:JobUID
	private Map<String,List<String>> streamMap = new HashMap<String,List<String>>(); // Key:JobUID,Value:JobUID

	/**
	 * Visited set for the dependency walk, shared across all recursion levels. A job already
	 * printed anywhere in the tree, not only on the current path, is printed again only as a loop
	 * line.
	 */
	private List<String> usedDependencyList = new ArrayList<String>();

	/**
	 * Visited set for the downstream walk, kept apart from the dependency one so a job can appear
	 * once in each section.
	 */
	private List<String> usedStreamList = new ArrayList<String>();

	/**
	 * Result flag per job full name (A, D or O), written by checkJob and returned by
	 * getCheckResultType; insertion order follows the order in which jobs were checked.
	 */
	private Map<String,String> checkType = new LinkedHashMap<String,String>(); // Key:Job Name ,Value:Flag
	
	/**
	 * True unless the constructor got jobMatchMode "name"; selects checkJobByUid or
	 * checkJobByName.
	 */
	boolean isJobByUUID;
	/**
	 * In name matching, allows a second lookup by the UID recorded in the file when the name
	 * lookup finds nothing. A row found this way counts only if it sits in the resolved category.
	 */
	boolean isUseOriginalUUID;
	
	//是否要還原Hex Value回原來的值
	private boolean reconvertHexValue = false;

	/**
	 * Parsing and the version read both happen here. A document without a meta element carrying a
	 * Version attribute therefore fails at construction, not in the later checks.
	 */
	public CheckJobDiffUtil(Connection conn, String xmlData, String jobMatchMode, boolean isUseOriginalUUID) {
		this.conn = conn;
		this.isUseOriginalUUID = isUseOriginalUUID;
		
		// The comparison is case-sensitive: "Name", null or any other value selects UUID matching.
		if ("name".equals(jobMatchMode)) {
			this.isJobByUUID = false;
		} else {
			this.isJobByUUID = true;
		}

		XMLDataUtility util = new XMLDataUtility();
		this.doc = util.parseXML(xmlData);		
		
		// Must run after parseXML, since it reads the meta node from doc. It sets
		// reconvertHexValue, which every parse helper except the statistic one consults.
		checkVersion();
	}
	
	
	/**
	 * 依匯出檔的版本決定是否需將Hex Value還原(1.2以上需還原)
	 */
	private void checkVersion(){
		Node metaNode = doc.getElementsByTagName("meta").item(0);
		NamedNodeMap attrMap = metaNode.getAttributes();
		String utilVersion = getAttrValue("Version", attrMap);
		// Example: Version "1.2" gives 1.2f, so hex columns are decoded. "1.1" gives 1.1f, so
		// values are kept as read. "1.10" also parses as 1.1f and is below the threshold. A
		// non-numeric Version makes Float.valueOf throw NumberFormatException.
		Float utilVersionf = Float.valueOf(utilVersion);	
		this.reconvertHexValue = (utilVersionf >= 1.2f);
	}

	public String checkAll() {
		// Fills jobElementMap, the UID maps and the dependency and downstream maps. The loop, the
		// main job lookup and both tree walks below depend on it running first.
		initJobElement();
		StringBuffer result = new StringBuffer();

		/**
		 * 檢查每一個Job狀況
		 */
		for (String name : this.jobElementMap.keySet()) {
			// checkJob also records the A/D/O flag in checkType. The text is stored under the
			// job's UID because the tree walkers look children up by UID.
			String checkResult = checkJob(name);
			String uid = this.jobNameUIDMap.get(name);
			this.jobCheckResultMap.put(uid, checkResult);
		}

		// With no JobElement marked as main, mainJobUid is "" and the lookup yields null, which
		// StringBuffer appends as the text null.
		result.append(this.jobCheckResultMap.get(this.mainJobUid));
		result.append(LEFT + DEPENDENCY_JOB + "\n");

		/**
		 * 取得相依和下游Job
		 */
		List<String> depList = this.dependencyMap.get(this.mainJobUid);
		// Marking the main job as visited before descending makes any dependency that leads back
		// to it print as a loop line instead of recursing.
		this.usedDependencyList.add(this.mainJobUid);
		if (depList != null) {
			result.append(getDependencyJobResult(SPACE, depList));
		}

		result.append(LEFT + DOWN_STREAM_JOB + "\n");

		// Same seeding for the downstream walk, which uses its own visited list.
		List<String> strList = this.streamMap.get(this.mainJobUid);
		this.usedStreamList.add(this.mainJobUid);
		if (strList != null) {
			result.append(getStreamJobResult(SPACE, strList));
		}

		return result.toString();
	}

	/**
	 * Depth-first rendering of the dependency tree. Each job not yet visited gets its stored text
	 * indented by space, then a header and its own dependencies one level deeper. Example: main A
	 * depends on B, and B on C. B's lines get three blanks, then "   ├ # Dependency Job #", then
	 * C's lines with six blanks.
	 */
	private String getDependencyJobResult(String space, List<String> depJobUid) {
		StringBuffer sb = new StringBuffer();
		
		for (String jobUid : depJobUid) {			
			//檢查是否存在相依的迴圈
			if(usedDependencyList.contains(jobUid)){
				// Checked before adding, so the first occurrence is expanded and later ones print
				// "Job - <name> (Is a loop ↑)". The name may be null when the UID has no
				// JobElement in the file.
				sb.append(space + JOB_TITLE + this.jobUIDNameMap.get(jobUid) + " (Is a loop ↑)" + "\n");		
				continue;
			}else{
				this.usedDependencyList.add(jobUid);
			}
			
			// A UID without a JobElement has no text and no dependencyMap entry, so appendSpace
			// returns "" and nothing is printed for it.
			sb.append(appendSpace(space, this.jobCheckResultMap.get(jobUid)));		

			List<String> depList = this.dependencyMap.get(jobUid);
			if (depList != null) {
				// The header is written at the current indent and the children one SPACE deeper,
				// which produces the staircase layout.
				sb.append(space + LEFT + DEPENDENCY_JOB + "\n");
				sb.append(getDependencyJobResult(space + SPACE, depList));
			}
		}

		return sb.toString();
	}

	/**
	 * Mirror of getDependencyJobResult over streamMap and usedStreamList, producing the downstream
	 * section with the same indentation and loop rules.
	 */
	private String getStreamJobResult(String space, List<String> strJobUid) {
		StringBuffer sb = new StringBuffer();

		for (String jobUid : strJobUid) {
			//檢查是否存在下游的迴圈
			if(usedStreamList.contains(jobUid)){
				// The downstream visited list is separate, so a job reached here may already have
				// been printed in the dependency section.
				sb.append(space + JOB_TITLE + this.jobUIDNameMap.get(jobUid) + " (Is a loop ↑)" + "\n");		
				continue;
			}else{
				this.usedStreamList.add(jobUid);
			}
			
			sb.append(appendSpace(space, this.jobCheckResultMap.get(jobUid)));

			List<String> strList = this.streamMap.get(jobUid);
			if (strList != null) {
				sb.append(space + LEFT + DOWN_STREAM_JOB + "\n");
				sb.append(getStreamJobResult(space + SPACE, strList));
			}
		}

		return sb.toString();
	}

	/**
	 * Prefixes every line of a job's text block with the given indent and ends each with a
	 * newline, so nested blocks line up under their header.
	 */
	private String appendSpace(String space, String result) {
		if (result == null) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		Scanner sc = new Scanner(result);
		
		try {
			// hasNext looks for a token, not a line, so trailing lines that hold only whitespace
			// end the loop and are dropped. A blank line followed by more text is still copied.
			while (sc.hasNext()) {
				String temp = sc.nextLine();
				sb.append(space + temp + "\n");			  
			}
		} finally {
			sc.close();
		}

		return sb.toString();
	}

	private String checkJobByUid(String fullName) {

		// Matches the file job to the target by the JobElement uid attribute and reads the target
		// job, execution, note and steps under that UID. If no job row is found, it returns an Add
		// line. Otherwise it returns a job line with OK or Diff, followed by one line per step.
		StringBuffer result = new StringBuffer();

		Node jobNode = this.jobElementMap.get(fullName);
		// The uid attribute, not the JobUID column, is the key for every target lookup in this
		// method.
		String jobUid = getAttrValue("uid", jobNode.getAttributes());
		Map<String, Object> jobRecord = new HashMap<String, Object>();
		Map<String, Object> jobExecutionRecord = new HashMap<String, Object>();
		Map<String, Object> jobNoteRecord = new HashMap<String, Object>();
		Vector<Map<String, Object>> jobStepRecords = new Vector<Map<String, Object>>();
		Map<String, Map<String, Object>> dbJobStepRecords = new LinkedHashMap<String, Map<String, Object>>(); // Key:Step Uid ,Value:
																												// Step
																												// Record

		Map<String, String> jobMap = parseNodeToMap(jobNode, "Job");
		Map<String, String> jobExecutionMap = parseNodeToMap(jobNode, "JobExecution");
		Map<String, String> jobNoteMap = parseNodeToMap(jobNode, "JobNote");
		// File step rows and DM rows are both keyed by StepUID, so file and target steps pair up
		// only when their UIDs are identical.
		Map<String, Map<String, String>> stepMap = parseStepNodeToMap(jobNode); // Key:Step Uid ,Value:Map jobmap
		Map<String, Map<String, String>> stepDMMap = parseStepDMNodeToMap(jobNode); // Key:Step Uid ,Value:Map jobmap

		// File statistics per StepUID, merged into the file step maps in the step loop so both
		// sides carry the same timing columns.
		Map<String, Map<String, String>> stepStatisticMap =  parseStepStatisticNodeToMapByStepUid(jobNode);

		try {
			// All four reads share one try, so an SQLException in one skips the rest. The maps
			// keep whatever was filled, and an empty jobRecord is then reported as Add.
			this.dbJob.getRecord(this.conn, jobUid, jobRecord);
			this.dbJobExecution.getRecord(this.conn, jobUid, jobExecutionRecord);
			this.dbJobStep.getRecords(this.conn, jobUid, jobStepRecords);
			this.dbJobNote.getRecord(this.conn, jobUid, jobNoteRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 設定Step Records */
		for (Map<String, Object> m : jobStepRecords) {
			// The value is turned into text with "" +, so a null StepUID becomes the key "null"
			// instead of failing.
			String stepUid = "" + m.get("StepUID");

			/** 將執行時間資料存入 */
			Map<String, Object> rec = new HashMap<String, Object>();
			try {
				// Target timing columns are merged into the step row so that it carries the same
				// columns as the file step map after its own merge.
				this.dbStepStatistic.getRecord(this.conn, stepUid, rec);
				// LastUpdateTime is dropped so it takes no part in the size or value comparison;
				// the other statistic columns overwrite same-named step columns.
				rec.remove("LastUpdateTime");
				m.putAll(rec);
			} catch (SQLException e) {
				// do nothing
			}

			// Step rows keyed by StepUID keep the order in which getRecords returned them.
			dbJobStepRecords.put(stepUid, m);
		}

		/** 檢查Job是否存在 */
		if (jobRecord.size() == 0) {
			result.append(JOB_TITLE + fullName + " (Add. Target job does not exist)" + "\n");

			this.checkType.put(fullName, this.CHECK_TYPE_ADD);

			return result.toString();
		}

		/** 排除不需比對的欄位 */
		jobRecord.remove("Status");
		// Status is removed from both sides so it changes neither the map sizes nor the compared
		// values; LastCheckDatetime is removed from the execution row the same way.
		jobMap.remove("Status");

		jobExecutionRecord.remove("LastCheckDatetime");
		jobExecutionMap.remove("LastCheckDatetime");

		// Each table is compared on its own, and all three must be equal for the job line to say
		// OK.
		boolean bJobCheckResult = check(IDBJob.COLUMN_NAMES, jobMap, jobRecord);
		boolean bJobExecutionCheckResult = check(IDBJobExecution.COLUMN_NAMES, jobExecutionMap, jobExecutionRecord);
		boolean bJobNoteResult = check(IDBJobNote.COLUMN_NAMES, jobNoteMap, jobNoteRecord);

		boolean bJobTotle = bJobCheckResult && bJobExecutionCheckResult && bJobNoteResult;

		String bJob = (bJobTotle) ? "OK" : "Diff";

		result.append(JOB_TITLE + fullName + " (" + bJob + ")" + "\n");
		boolean bStepIsDiff = false;

		List<String> checkResult = new ArrayList<String>();
		/** 檢查Step */
		for (Entry<String, Map<String, String>> m : stepMap.entrySet()) {
			// Walks the file steps in file order. Each one is either reported as missing in the
			// target or compared with the target row of the same StepUID.
			String stepUid = m.getKey();

			Map<String, String> stepStaticRec = stepStatisticMap.get(stepUid);
			Map<String, String> sourceStepMap = m.getValue();
			String stepName = sourceStepMap.get("StepName");
			String stepType = sourceStepMap.get("StepType");

			// The file's statistic row is merged when present. Otherwise the step gets MinTime,
			// MaxTime and AvgTime of 300 and Count 0, so it matches a target step only if the
			// target holds exactly those values.
			if (stepStaticRec != null) {
				stepStaticRec.remove("LastUpdateTime");
				sourceStepMap.putAll(stepStaticRec);
			} else {
				sourceStepMap.put("MinTime", "300");
				sourceStepMap.put("MaxTime", "300");
				sourceStepMap.put("AvgTime", "300");
				sourceStepMap.put("Count", "0");
			}

			Map<String, Object> dbRecord = dbJobStepRecords.get(stepUid);
			// No target row has this StepUID, so the step is reported as one to add, and the job
			// is flagged D even when its own tables matched.
			if (dbRecord == null) {
				checkResult.add(this.STEP_TITLE + stepName + " (Add. Target step does not exist)");
				bStepIsDiff = true;
				continue;
			} else {
				boolean bStpeDMCheckResult = true;

				boolean bStpeCheckResult = check(IDBJobStep.COLUMN_NAMES, sourceStepMap, dbRecord);

				/** 當StepType是B才去讀JobStepDM */
				if ("B".equals(stepType)) {
					// Only steps whose StepType is "B" also compare a JobStepDM row; for other
					// steps bStpeDMCheckResult stays true. A failed DM read leaves the record
					// empty, which then differs in size from a non-empty file map.
					Map<String, Object> stpeDmRecord = new HashMap<String, Object>();
					try {
						this.dbJobStepDM.getRecord(this.conn, stepUid, stpeDmRecord);
					} catch (SQLException e) {
						// do nothing
					}

					Map<String, String> sourceStepDMMap = stepDMMap.get(stepUid);
					bStpeDMCheckResult = check(IDBJobStepDM.COLUMN_NAMES, sourceStepDMMap, stpeDmRecord);
				}

				boolean bStepTotle = (bStpeDMCheckResult && bStpeCheckResult);

				if (!bStepTotle) {
					bStepIsDiff = true;
				}

				String res = (bStepTotle) ? "OK" : "Diff";

				checkResult.add(this.STEP_TITLE + stepName + " (" + res + ")");
			}
		}

		/** 檢查Source裡是否存在DB裡的Step */
		for (Map<String, Object> m : jobStepRecords) {
			// Second pass from the target side. Any target step whose StepUID has no file row is
			// reported as "Source does not exist" and also marks the job D.
			String stepUid = "" + m.get("StepUID");
			String stepName = "" + m.get("StepName");

			Map<String, String> sourceMap = stepMap.get(stepUid);
			if (sourceMap == null) {
				checkResult.add(this.STEP_TITLE + stepName + " (Source does not exist)");
				bStepIsDiff = true;
			}
		}

		if (bJobTotle && !bStepIsDiff) {
			// Flag O requires the job tables and every step to match, with no one-sided steps.
			this.checkType.put(fullName, this.CHECK_TYPE_OK);
		} else {
			this.checkType.put(fullName, this.CHECK_TYPE_DIFF);
		}

		// Step lines follow the job line, each prefixed with LEFT. File-side steps come first and
		// target-only steps last.
		for (int i = 0; i < checkResult.size(); i++) {
			result.append(LEFT + checkResult.get(i) + "\n");
		}

		return result.toString();
	}

	/**
	 * 以Business Entity、Job Category與Job名稱比對資料庫中的Job
	 * @param fullName
	 * @return
	 */
	private String checkJobByName(String fullName) {
		
		// Resolves the target by names from the file. The business entity is found by
		// BusEntityName, the category by CategoryName inside that entity, and the job by JobName
		// inside that category; each miss gives an Add line and flag A. It then compares like
		// checkJobByUid but pairs steps by StepName.
		StringBuffer result = new StringBuffer();

		Node jobNode = this.jobElementMap.get(fullName);
		// Holds the file UID. It is used only for the optional UUID fallback and is then replaced
		// by the target's JobUID.
		String jobUid = getAttrValue("uid", jobNode.getAttributes());
		Map<String, Object> jobRecord = new HashMap<String, Object>();
		Map<String, Object> jobExecutionRecord = new HashMap<String, Object>();
		Map<String, Object> jobNoteRecord = new HashMap<String, Object>();
		Vector<Map<String, Object>> jobStepRecords = new Vector<Map<String, Object>>();
		Map<String, Map<String, Object>> dbJobStepRecords = new LinkedHashMap<String, Map<String, Object>>(); // Key:Step Name ,Value:
																												// Step
																												// Record

		Map<String, String> jobMap = parseNodeToMap(jobNode, "Job");
		Map<String, String> jobExecutionMap = parseNodeToMap(jobNode, "JobExecution");
		Map<String, String> jobNoteMap = parseNodeToMap(jobNode, "JobNote");
		Map<String, Map<String, String>> stepMap = parseStepNodeToMapByName(jobNode); // Key:Step Name ,Value:Map jobmap
		// Steps from parseStepNodeToMapByName are keyed by StepName and already carry the file
		// statistics or the 300/300/300/0 defaults. DM rows here stay keyed by the file StepUID.
		Map<String, Map<String, String>> stepDMMap = parseStepDMNodeToMap(jobNode); // Key:Step Uid ,Value:Map jobmap

		Map<String, String> busEntityMap = parseNodeToMap(jobNode, "BusEntity");
		Map<String, String> cateMap = parseNodeToMap(jobNode, "JobCategory");

		String busEntityName = busEntityMap.get("BusEntityName");
		String categoryName = cateMap.get("CategoryName");
		String jobName = jobMap.get("JobName");

		/** 檢查BusEntityName是否存在 */
		Map<String, Object> busEntityRecord = new HashMap<String, Object>();
		try {
			// A failed lookup is printed and leaves the map empty or partly filled; only emptiness
			// is tested next.
			this.dbBusEntity.getRecordByName(this.conn, busEntityName, busEntityRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (busEntityRecord.size() == 0) {
			result.append(JOB_TITLE + fullName + " (Add. Target job does not exist)" + "\n");
			this.checkType.put(fullName, this.CHECK_TYPE_ADD);
			return result.toString();
		}
		
		// The target entity UID scopes the category lookup, so a category with the same name under
		// another entity is not matched.
		String entityUid = (String)busEntityRecord.get("BusEntityUID");

		Map<String, Object> categoryRecord = new HashMap<String, Object>();
		try {
			this.dbJobCategory.getRecordByNameInEntity(this.conn, entityUid, categoryName, categoryRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (categoryRecord.size() == 0) {
			result.append(JOB_TITLE + fullName + " (Add. Target job does not exist)" + "\n");
			this.checkType.put(fullName, this.CHECK_TYPE_ADD);
			return result.toString();
		}
		
		String cateUid = (String)categoryRecord.get("CategoryUID");

		try {
			// The name lookup is scoped to the resolved category UID.
			this.dbJob.getRecordByNameInCategory(this.conn, cateUid, jobName, jobRecord);
			
			// 依據使用原始UUID選項再次確認一遍
			// 應要可以查詢得到資料, 若沒有則必須由原始UUID查詢確認該資料存在時, 則代表不存在
			if (this.isUseOriginalUUID && jobRecord.isEmpty()) {
				// Fallback by the file's JobUID. A row found this way is kept only if its
				// CategoryUID equals the resolved category, so a job with that UID in another
				// category still counts as Add.
				dbJob.getRecord(conn, jobUid, jobRecord);
				if (!jobRecord.isEmpty()) {
					String jobCateUid = String.valueOf(jobRecord.get("CategoryUID"));
					// 檢查Job是否在目標位置
					if (!jobCateUid.equals(cateUid)) {
						jobRecord.clear();
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (jobRecord.size() == 0) {
			result.append(JOB_TITLE + fullName + " (Add. Target job does not exist)" + "\n");
			this.checkType.put(fullName, this.CHECK_TYPE_ADD);
			return result.toString();
		}
		
		// From here on the target's JobUID drives every read; it may differ from the file UID when
		// the match was made by name.
		jobUid = (String)jobRecord.get("JobUID");

		try {
			this.dbJobExecution.getRecord(this.conn, jobUid, jobExecutionRecord);
			this.dbJobStep.getRecords(this.conn, jobUid, jobStepRecords);
			this.dbJobNote.getRecord(this.conn, jobUid, jobNoteRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (jobRecord.size() == 0) {
			result.append(JOB_TITLE + fullName + " (Add. Target job does not exist)" + "\n");
			this.checkType.put(fullName, this.CHECK_TYPE_ADD);
			return result.toString();
		}

		/** 設定Step Records */
		putStepRecordsByName(jobStepRecords, dbJobStepRecords);

		// Because the match is by name, the UID columns are removed from both sides so that
		// differing UIDs between file and target do not count as a difference. Status is removed
		// as in UID mode.
		jobRecord.remove("JobUID");
		jobMap.remove("JobUID");

		jobRecord.remove("CategoryUID");
		jobMap.remove("CategoryUID");

		/** 排除不需比對的欄位 */
		jobRecord.remove("Status");
		jobMap.remove("Status");

		jobExecutionRecord.remove("JobUID");
		jobExecutionMap.remove("JobUID");

		jobNoteRecord.remove("JobUID");
		jobNoteMap.remove("JobUID");

		jobExecutionMap.remove("LastCheckDatetime");
		jobExecutionRecord.remove("LastCheckDatetime");

		boolean bJobCheckResult = check(IDBJob.COLUMN_NAMES, jobMap, jobRecord);
		boolean bJobExecutionCheckResult = check(IDBJobExecution.COLUMN_NAMES, jobExecutionMap, jobExecutionRecord);
		boolean bJobNoteResult = check(IDBJobNote.COLUMN_NAMES, jobNoteMap, jobNoteRecord);

		boolean bJobTotle = bJobCheckResult && bJobExecutionCheckResult && bJobNoteResult;

		String bJob = (bJobTotle) ? "OK" : "Diff";

		result.append(JOB_TITLE + fullName + " (" + bJob + ")" + "\n");
		boolean bStepIsDiff = false;

		List<String> checkResult = new ArrayList<String>();
		
		/** 檢查Step */
		for (Entry<String, Map<String, String>> m : stepMap.entrySet()) {
			// Pairs each file step with the target step of the same name, which
			// putStepRecordsByName stored in dbJobStepRecords.
			String stepName = m.getKey();
			Map<String, String> sourceStepMap = m.getValue();
			String stepUid = sourceStepMap.get("StepUID");
			String stepType = sourceStepMap.get("StepType");

			Map<String, Object> dbRecord = dbJobStepRecords.get(stepName);
			if (dbRecord == null) {
				checkResult.add(STEP_TITLE + stepName + " (Add. Target step does not exist)");
				bStepIsDiff = true;
				continue;
			} else {
				// dbRecord is the same map object held in jobStepRecords, so these removals change
				// that list's entries too; the reverse loop below reads only StepName from them.
				dbRecord.remove("JobUID");
				// The target StepUID is kept before removal because the JobStepDM row must be read
				// with it, while the file DM row is looked up by the file StepUID.
				String dbStepUid = (String)dbRecord.remove("StepUID");
				sourceStepMap.remove("JobUID");
				sourceStepMap.remove("StepUID");
				
				//Step 比對清單
				final String[] stepColumn = new String[]{
						"StepUID","StepSeq","StepName","Description","Activate","JobUID","StepType",
						"SuccessRule","SuccessValue1","SuccessValue2","XMLData","MinTime","MaxTime","AvgTime","Count"};

				boolean bStpeDMCheckResult = true;
				
				// stepColumn still names StepUID and JobUID, but both were removed above from both
				// maps, so they compare as empty strings. The size check counts only the keys that
				// remain.
				boolean bStpeCheckResult = check(stepColumn, sourceStepMap, dbRecord);
				

				/** 當StepType是B才去讀JobStepDM */
				if ("B".equals(stepType)) {
					Map<String, Object> stpeDmRecord = new HashMap<String, Object>();
					try {
						// A failed DM read is ignored and leaves stpeDmRecord empty.
						this.dbJobStepDM.getRecord(this.conn, dbStepUid, stpeDmRecord);
					} catch (SQLException e) {
						// do nothing
					}

					// StepUID is dropped from both DM maps because the file and target UIDs of a
					// step matched by name may differ.
					Map<String, String> sourceStepDMMap = stepDMMap.get(stepUid);
					sourceStepDMMap.remove("StepUID");
					stpeDmRecord.remove("StepUID");
					bStpeDMCheckResult = check(IDBJobStepDM.COLUMN_NAMES, sourceStepDMMap, stpeDmRecord);
				}

				boolean bStepTotle = (bStpeDMCheckResult && bStpeCheckResult);

				if (!bStepTotle) {
					bStepIsDiff = true;
				}

				String res = (bStepTotle) ? "OK" : "Diff";

				checkResult.add(STEP_TITLE + stepName + " (" + res + ")");
			}
		}

		/** 檢查Source裡是否存在DB裡的Step */
		for (Map<String, Object> m : jobStepRecords) {
			// Target steps whose name has no file step are reported as "Source does not exist".
			String stepName = "" + m.get("StepName");

			Map<String, String> sourceMap = stepMap.get(stepName);
			if (sourceMap == null) {
				checkResult.add(STEP_TITLE + stepName + " (Source does not exist)");
				bStepIsDiff = true;
			}
		}

		if (bJobTotle && !bStepIsDiff) {
			this.checkType.put(fullName, this.CHECK_TYPE_OK);
		} else {
			this.checkType.put(fullName, this.CHECK_TYPE_DIFF);
		}

		for (int i = 0; i < checkResult.size(); i++) {
			result.append(LEFT + checkResult.get(i) + "\n");
		}

		return result.toString();
	}

	// CHECK JOB
	public String checkJob(String fullName) {
		// isJobByUUID, fixed in the constructor, picks the matching strategy. Both variants write
		// checkType and return the text block for the job.
		if (this.isJobByUUID) {
			return this.checkJobByUid(fullName);
		} else {
			return this.checkJobByName(fullName);
		}		
	}

	// 初始化Job Element, 並取得Main Job UID
	private void initJobElement() {

		// Single pass over all JobElement nodes that records the main job, the name/UID maps and
		// the dependency and downstream UID lists. It must run before any checkJob call, because
		// those methods read jobElementMap.
		NodeList nl = doc.getElementsByTagName("JobElement");
		for (int i = 0; i < nl.getLength(); i++) {
			Node jobNode = nl.item(i);

			String fullName = getAttrValue("JobFullName", jobNode.getAttributes());
			String jobUid = getAttrValue("uid", jobNode.getAttributes());
			String isMainJob = getAttrValue("IsMainJob", jobNode.getAttributes());
			/** 確認是否Main Job */
			if (Boolean.valueOf(isMainJob)) {
				this.mainJobUid = jobUid;
			}
			/** 將Job Name & Uid 對應 & 存入Job Node */
			this.jobElementMap.put(fullName, jobNode);
			// The maps are keyed by full name and by UID, so two JobElements with the same full
			// name or UID replace each other's entries.
			this.jobNameUIDMap.put(fullName, jobUid);
			this.jobUIDNameMap.put(jobUid, fullName);

			/** 取得相依和下游Job */
			NodeList tablesNl = jobNode.getChildNodes();
			for (int j = 0; j < tablesNl.getLength(); j++) {
				Node tableNode = tablesNl.item(j);
				String nodeName = tableNode.getNodeName();

				// Each non-text child of JobDependencyRule is a row. Only its first DepJobUID
				// column is taken, because the break ends the column scan for that row.
				if ("JobDependencyRule".equals(nodeName)) {
					List<String> dependencyList = new ArrayList<String>();

					NodeList rowNl = tableNode.getChildNodes();
					for (int k = 0; k < rowNl.getLength(); k++) {
						Node row = rowNl.item(k);
						if (row.getNodeType() != Node.TEXT_NODE) {
							NodeList columnNl = row.getChildNodes();
							for (int l = 0; l < columnNl.getLength(); l++) {
								Node column = columnNl.item(l);
								if (column.getNodeType() != Node.TEXT_NODE) {
									String name = column.getNodeName();
									String value = column.getTextContent().trim();
									if ("DepJobUID".equals(name)) {
										dependencyList.add(value);
										break;
									}
								}
							}
						}
					}

					// An empty rule table adds no entry, which the tree walkers read as "no
					// dependencies".
					if (dependencyList.size() != 0) {
						this.dependencyMap.put(jobUid, dependencyList);
					}
				} else if ("JobStream".equals(nodeName)) {
					List<String> streamList = new ArrayList<String>();

					NodeList rowNl = tableNode.getChildNodes();
					for (int k = 0; k < rowNl.getLength(); k++) {
						Node row = rowNl.item(k);
						if (row.getNodeType() != Node.TEXT_NODE) {
							NodeList columnNl = row.getChildNodes();
							for (int l = 0; l < columnNl.getLength(); l++) {
								Node column = columnNl.item(l);
								if (column.getNodeType() != Node.TEXT_NODE) {
									String name = column.getNodeName();
									String value = column.getTextContent().trim();
									// JobStream rows are read the same way, collecting the first
									// StreamJobUID of each row into streamMap.
									if ("StreamJobUID".equals(name)) {
										streamList.add(value);
										break;
									}
								}
							}
						}
					}

					if (streamList.size() != 0) {
						this.streamMap.put(jobUid, streamList);
					}
				}
			}
		}

	}

	/** 取得屬性值 */
	private String getAttrValue(String attrName, NamedNodeMap attrMap) {
		
		// The attribute must exist: DOM getNamedItem returns null for a missing one, and the call
		// then throws NullPointerException.
		return attrMap.getNamedItem(attrName).getTextContent();
	}

	/** 轉換row to Map */
	private Map<String, String> parseNodeToMap(Node node, String tableName) {
		

		// Reads one row of the first child table named tableName into column-name/value pairs. An
		// absent table gives an empty map, so later lookups such as get("JobName") return null.
		Map<String, String> map = new HashMap<String, String>();

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node tableNode = nl.item(i);
			String nodeName = tableNode.getNodeName();

			if (tableName.equals(nodeName)) {
				// The hex column list is looked up by table name; a table without an entry is
				// never decoded.
				List<String> hexColumnList = ParseDataToXML.needHexColumn.get(tableName);
				// Only the child at index 1 is read as the row, and any further rows are ignored.
				// The code relies on index 0 being the text node before the row element, as in
				// indented XML.
				Node jobRow = tableNode.getChildNodes().item(1);
				NodeList columnNl = jobRow.getChildNodes();
				for (int j = 0; j < columnNl.getLength(); j++) {
					Node column = columnNl.item(j);
					// Whitespace text nodes between column elements are skipped, and each column's
					// text is trimmed before use.
					if (column.getNodeType() != Node.TEXT_NODE) {
						String name = column.getNodeName();
						String value = column.getTextContent().trim();
						
						// For exports of version 1.2 or later, listed columns hold hex and are
						// decoded as UTF-8, so "414243" becomes "ABC". An odd-length or non-hex
						// value makes parseHexBinary throw IllegalArgumentException, which
						// propagates to the caller.
						if(reconvertHexValue && hexColumnList != null && hexColumnList.contains(name)){
							try {
								value = new String(DatatypeConverter.parseHexBinary(value), "utf8");								
							} catch (UnsupportedEncodingException e) {							
								e.printStackTrace();
							}
						}

						map.put(name, value);
					}
				}

				// Only the first matching table is read.
				break;
			}
		}

		return map;
	}

	/** 轉換row to Map By Key : Step UID */
	private Map<String, Map<String, String>> parseStepNodeToMap(Node node) {
		

		// Collects every row of the JobStep table as its own map, keyed by its StepUID column, in
		// file order. A row without StepUID is stored under "", and a repeated StepUID replaces
		// the earlier row.
		Map<String, Map<String, String>> retMap = new LinkedHashMap<String, Map<String, String>>();

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node tableNode = nl.item(i);
			String nodeName = tableNode.getNodeName();

			if ("JobStep".equals(nodeName)) {
				List<String> hexColumnList = ParseDataToXML.needHexColumn.get(nodeName);
				NodeList rowNl = tableNode.getChildNodes();
				for (int k = 0; k < rowNl.getLength(); k++) {
					Map<String, String> map = new HashMap<String, String>();
					Node row = rowNl.item(k);
					// Text nodes between rows are skipped, so each element child is treated as one
					// row.
					if (row.getNodeType() != Node.TEXT_NODE) {

						NodeList columnNl = row.getChildNodes();
						String stepUid = "";
						for (int j = 0; j < columnNl.getLength(); j++) {
							Node column = columnNl.item(j);
							if (column.getNodeType() != Node.TEXT_NODE) {
								String name = column.getNodeName();
								String value = column.getTextContent().trim();
								
								if(reconvertHexValue && hexColumnList != null && hexColumnList.contains(name)){
									try {
										value = new String(DatatypeConverter.parseHexBinary(value), "utf8");								
									} catch (UnsupportedEncodingException e) {							
										e.printStackTrace();
									}
								}

								if ("StepUID".equals(name)) {
									stepUid = value;
								}

								map.put(name, value);
							}
						}

						retMap.put(stepUid, map);
					}
				}

				break;
			}
		}

		return retMap;
	}

	/** 轉換row to Map By Key : Step name */
	private Map<String, Map<String, String>> parseStepNodeToMapByName(Node node) {
		

		Map<String, Map<String, String>> retMap = new LinkedHashMap<String, Map<String, String>>();
		// File statistics are read first so they can be merged while each step row is parsed.
		Map<String, Map<String, String>> stepStatisticMap = parseStepStatisticNodeToMapByStepUid(node);

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node tableNode = nl.item(i);
			String nodeName = tableNode.getNodeName();

			if ("JobStep".equals(nodeName)) {
				List<String> hexColumnList = ParseDataToXML.needHexColumn.get(nodeName);
				NodeList rowNl = tableNode.getChildNodes();
				for (int k = 0; k < rowNl.getLength(); k++) {
					Map<String, String> map = new HashMap<String, String>();
					Node row = rowNl.item(k);
					if (row.getNodeType() != Node.TEXT_NODE) {

						NodeList columnNl = row.getChildNodes();
						String stepName = "";
						for (int j = 0; j < columnNl.getLength(); j++) {
							Node column = columnNl.item(j);
							if (column.getNodeType() != Node.TEXT_NODE) {
								String name = column.getNodeName();
								String value = column.getTextContent().trim();
								
								if(reconvertHexValue && hexColumnList != null && hexColumnList.contains(name)){
									try {
										value = new String(DatatypeConverter.parseHexBinary(value), "utf8");								
									} catch (UnsupportedEncodingException e) {							
										e.printStackTrace();
									}
								}

								// When the StepUID column is reached, the step's statistic columns
								// are merged, without LastUpdateTime and StepUID. Without a
								// statistic row, the defaults 300/300/300 and Count 0 are merged
								// instead. A later column of the same name in the step row
								// overwrites them.
								if ("StepUID".equals(name)) {
									Map<String, String> stepStatisticRec = stepStatisticMap.get(value);
									if (stepStatisticRec != null) {
										stepStatisticRec.remove("LastUpdateTime");
										stepStatisticRec.remove("StepUID");
										map.putAll(stepStatisticRec);
									} else {
										map.put("MinTime", "300");
										map.put("MaxTime", "300");
										map.put("AvgTime", "300");
										map.put("Count", "0");
									}
								}

								if ("StepName".equals(name)) {
									stepName = value;
								}

								map.put(name, value);
							}
						}

						// Keyed by StepName: a row without StepName is stored under "", and of two
						// steps with the same name only the later row is kept.
						retMap.put(stepName, map);
					}
				}

				break;
			}
		}

		return retMap;
	}

	/** 轉換row to Map By Key : Step UID */
	private Map<String, Map<String, String>> parseStepDMNodeToMap(Node node) {
		

		// Same row parsing for JobStepDM, keyed by StepUID; a HashMap is enough because callers
		// only look rows up by key.
		Map<String, Map<String, String>> retMap = new HashMap<String, Map<String, String>>();

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node tableNode = nl.item(i);
			String nodeName = tableNode.getNodeName();

			if ("JobStepDM".equals(nodeName)) {
				List<String> hexColumnList = ParseDataToXML.needHexColumn.get(nodeName);
				NodeList rowNl = tableNode.getChildNodes();
				for (int k = 0; k < rowNl.getLength(); k++) {
					Map<String, String> map = new HashMap<String, String>();
					Node row = rowNl.item(k);
					if (row.getNodeType() != Node.TEXT_NODE) {
						NodeList columnNl = row.getChildNodes();
						String stepUid = "";
						for (int j = 0; j < columnNl.getLength(); j++) {
							Node column = columnNl.item(j);
							if (column.getNodeType() != Node.TEXT_NODE) {
								String name = column.getNodeName();
								String value = column.getTextContent().trim();
								
								if(reconvertHexValue && hexColumnList != null && hexColumnList.contains(name)){
									try {
										value = new String(DatatypeConverter.parseHexBinary(value), "utf8");								
									} catch (UnsupportedEncodingException e) {							
										e.printStackTrace();
									}
								}
								
								if ("StepUID".equals(name)) {
									stepUid = value;
								}

								map.put(name, value);
							}
						}

						retMap.put(stepUid, map);
					}
				}

				break;
			}
		}

		return retMap;
	}

	/** 轉換row to Map By Key : Step UID */
	private Map<String, Map<String, String>> parseStepStatisticNodeToMapByStepUid(Node node) {
		

		// Reads the StepStatistic table per StepUID without hex decoding. Callers remove
		// LastUpdateTime, and sometimes StepUID, before merging the rows.
		Map<String, Map<String, String>> retMap = new LinkedHashMap<String, Map<String, String>>();

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node tableNode = nl.item(i);
			String nodeName = tableNode.getNodeName();

			if ("StepStatistic".equals(nodeName)) {
				NodeList rowNl = tableNode.getChildNodes();
				for (int k = 0; k < rowNl.getLength(); k++) {
					Map<String, String> map = new HashMap<String, String>();
					Node row = rowNl.item(k);
					if (row.getNodeType() != Node.TEXT_NODE) {
						NodeList columnNl = row.getChildNodes();
						String stepUid = "";
						for (int j = 0; j < columnNl.getLength(); j++) {
							Node column = columnNl.item(j);
							if (column.getNodeType() != Node.TEXT_NODE) {
								String name = column.getNodeName();
								String value = column.getTextContent().trim();

								if ("StepUID".equals(name)) {
									stepUid = value;
								}

								map.put(name, value);
							}
						}

						retMap.put(stepUid, map);
					}
				}

				break;
			}
		}

		return retMap;
	}

	/** 比對兩筆Data是否相同 */
	private boolean check(String[] columnNames, Map<String, String> inData, Map<String, Object> dbData) {
		

		/** 筆數不同直接回傳 false */
		if (inData.size() != dbData.size()) {
			// Maps with different key counts differ at once, before any column is read, which is
			// why callers strip ignored keys from both sides. Example: file {A=1, B=2} against
			// target {A=1} returns false.
			return false;
		}

		// Walks the given column list, not the map keys. A key present in both maps but absent
		// from columnNames is never compared, and a column absent from both compares as "" against
		// "".
		for (int i = 0; i < columnNames.length; i++) {
			String name = columnNames[i];

			String inValue = "";
			String dbValue = "";

			// Missing or null values become "" and both sides are trimmed, so null and "  "
			// compare equal to "". Values are turned into text with "" +, so a numeric target
			// value 5 matches the file text "5".
			Object inObj = inData.get(name);
			if (inObj != null) {
				inValue = ("" + inObj).trim();
			}

			Object dbObj = dbData.get(name);
			if (dbObj != null) {
				dbValue = ("" + dbObj).trim();
			}

			/** CDATA被轉換需要還原 */
			inValue = inValue.replaceAll("@=CDATA_START=@", "<!\\[CDATA\\[");
			// The file side holds marker text in place of CDATA delimiters; these two replacements
			// turn the markers back into "<![CDATA[" and "]]>" before comparing. replaceAll reads
			// its first argument as a regex and unescapes its replacement.
			inValue = inValue.replaceAll("@=CDATA_END=@", "]]>");

			/** 比對欄位值 */
			try {
				/** 不相同直接回傳false */
				if (!inValue.equals(dbValue)) {
					// The first differing column ends the comparison with false.
					return false;
				} else {
					/** 相同就繼續比對 */
					continue;
				}
			} catch (Exception e) {
				return false;
			}
		}

		return true;
	}

	// 取回比對結果狀態
	public Map<String, String> getCheckResultType() {
		// Returns the live map, so changes by the caller affect this instance. It is filled only
		// after checkAll or checkJob has run.
		return this.checkType;
	}

	// 取得FullName對應UID的MAP
	public Map<String, String> getNameToUidMap() {
		// Also the live map, filled by initJobElement during checkAll.
		return this.jobNameUIDMap;
	}

	// 取得比較結果
	public Map<String, String> getCheckResult() {
		// Live map of text blocks per job UID, as produced during checkAll.
		return this.jobCheckResultMap;
	}

	// 取得Main Job UID
	public String getMainJobUid() {
		// Stays "" until checkAll has run initJobElement, and also when no job is marked as main.
		return this.mainJobUid;
	}

	// 取回DependencyJob Message(Key:Dep.Job UID,Value:Main.Job Name)
	public Map<String, String> getDependencyJobMsg() {
		// Inverts dependencyMap: for each dependency UID it lists the full names of the file jobs
		// that depend on it, joined as "(A, B)". Example: if jobs A and B both list X as
		// DepJobUID, X maps to "(A, B)" or "(B, A)", since the order follows HashMap iteration.
		Map<String, String> retMap = new HashMap<String, String>();
		Map<String, List<String>> tempMap = new HashMap<String, List<String>>(); // Key:Dep.Job UID,Value:Main.Job Name

		for (Entry<String, List<String>> entry : this.dependencyMap.entrySet()) {
			List<String> uidList = entry.getValue();
			for (String uid : uidList) {
				List<String> tempList = tempMap.get(uid);
				if (tempList == null) {
					tempList = new ArrayList<String>();
					tempMap.put(uid, tempList);
				}
				tempList.add(this.jobUIDNameMap.get(entry.getKey()));
			}
		}

		for (Entry<String, List<String>> entry : tempMap.entrySet()) {
			String uid = entry.getKey();
			List<String> nameList = entry.getValue();
			String temp = "";
			for (String name : nameList) {
				temp += name + ", ";
			}
			// Removes the last ", ". Each list holds at least one name, so the string is never
			// shorter than two characters.
			temp = temp.substring(0, temp.length() - 2);

			retMap.put(uid, "(" + temp + ")");
		}
		return retMap;
	}

	// 取回StreamJob Message(Key:Stream.Job UID,Value:Main.Job Name)
	public Map<String, String> getStreamJobMsg() {
		// Same inversion over streamMap: each downstream job UID maps to the names of the file
		// jobs that list it as StreamJobUID.
		Map<String, String> retMap = new HashMap<String, String>();
		Map<String, List<String>> tempMap = new HashMap<String, List<String>>(); // Key:Stream.Job UID,Value:Main.Job Name

		for (Entry<String, List<String>> entry : this.streamMap.entrySet()) {
			List<String> uidList = entry.getValue();
			for (String uid : uidList) {
				List<String> tempList = tempMap.get(uid);
				if (tempList == null) {
					tempList = new ArrayList<String>();
					tempMap.put(uid, tempList);
				}
				tempList.add(this.jobUIDNameMap.get(entry.getKey()));
			}
		}

		for (Entry<String, List<String>> entry : tempMap.entrySet()) {
			String uid = entry.getKey();
			List<String> nameList = entry.getValue();
			String temp = "";
			for (String name : nameList) {
				temp += name + ", ";
			}
			temp = temp.substring(0, temp.length() - 2);

			retMap.put(uid, "(" + temp + ")");
		}
		return retMap;
	}

	// 取得DependencyJob的相關複線UID
	public Map<String, List<String>> getDependencyJobUID() {
		// Same inversion as getDependencyJobMsg, but it returns the depending jobs' UIDs as a list
		// per dependency UID instead of joining names.
		Map<String, List<String>> tempMap = new HashMap<String, List<String>>(); // Key:Dep.Job UID,Value:Main.Job UID
		for (Entry<String, List<String>> entry : this.dependencyMap.entrySet()) {
			String key = entry.getKey();
			List<String> uidList = entry.getValue();
			for (String uid : uidList) {
				List<String> tempList = tempMap.get(uid);
				if (tempList == null) {
					tempList = new ArrayList<String>();
					tempMap.put(uid, tempList);
				}
				tempList.add(key);
			}
		}
		return tempMap;
	}

	// 取得StreamJob的相關複線UID
	public Map<String, List<String>> getStreamJobUID() {
		// Downstream counterpart of getDependencyJobUID, built from streamMap.
		Map<String, List<String>> tempMap = new HashMap<String, List<String>>(); // Key:Stream.Job UID,Value:Main.Job UID
		for (Entry<String, List<String>> entry : this.streamMap.entrySet()) {
			String key = entry.getKey();
			List<String> uidList = entry.getValue();
			for (String uid : uidList) {
				List<String> tempList = tempMap.get(uid);
				if (tempList == null) {
					tempList = new ArrayList<String>();
					tempMap.put(uid, tempList);
				}
				tempList.add(key);
			}
		}
		return tempMap;
	}

	/** 給J Flow Designer 專用 */
	public List<Map<String, Object>> checkAllJobForJFDesigner() {
		// Returns null when doc is null or has no Job, Flow, DAG or Resource element. A document
		// that passes this check but fits no branch yields an empty list.
		if (!this.fileIsOK()) {
			return null;
		}

		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>();

		// Job exports produce one entry per JobElement, with names taken from the file. Flow and
		// DAG exports report only the element marked as main.
		if (this.isJobXML()) {

			NodeList nl = this.doc.getElementsByTagName("JobElement");
			for (int i = 0; i < nl.getLength(); i++) {
				Node jobNode = nl.item(i);

				String isMainJob = getAttrValue("IsMainJob", jobNode.getAttributes());

				// Null names make checkJobForJFDesigner use the business entity, category and job
				// names from the file.
				Map<String, Object> ret = this.checkJobForJFDesigner(jobNode, Boolean.valueOf(isMainJob), null, null, null);
				ret.put("Type", "Job");
				retList.add(ret);
			}
		} else if (this.isFlowXML()) {

			Map<String, Object> ret = this.checkFlowForJFDesigner(this.getMainFlowNode(), true, null, null, null);
			ret.put("Type", "Flow");
			retList.add(ret);
		} else if (this.isDAGXML()) {

			Map<String, Object> ret = this.checkDAGForJFDesigner(this.getMainDAGNode(), true, null, null, null);
			ret.put("Type", "DAG");
			retList.add(ret);
		} else if (this.isResourceXML()) {

			// Resource exports are not compared; only the type and export date are returned.
			String exportDate = this.getExportDateTime();

			Map<String, Object> ret = new HashMap<String, Object>();
			ret.put("Type", "Resource");
			ret.put("ExportDate", exportDate);
			retList.add(ret);
		}

		return retList;
	}

	/**
	 * Checks only the main object of the export. Non-null names replace the file's values for the
	 * lookups. Returns null when the file check fails or no export kind matches.
	 */
	public Map<String, Object> checkMainJobForJFDesigner(String busEntityName, String categoryName, String name) {
		if (!this.fileIsOK()) {
			return null;
		}

		if (this.isJobXML()) {
			Map<String, Object> ret = this.checkJobForJFDesigner(this.getMainJobNode(), true, busEntityName, categoryName, name);
			ret.put("Type", "Job");
			return ret;
		} else if (this.isFlowXML()) {
			Map<String, Object> ret = this.checkFlowForJFDesigner(this.getMainFlowNode(), true, busEntityName, categoryName, name);
			ret.put("Type", "Flow");
			return ret;
		} else if (this.isDAGXML()) {
			Map<String, Object> ret = this.checkDAGForJFDesigner(this.getMainDAGNode(), true, busEntityName, categoryName, name);
			ret.put("Type", "DAG");
			return ret;
		} else if (this.isStreamJobXML()) {
			// For stream exports, the categoryName argument is passed on as a category UID, and
			// busEntityName is not used.
			Map<String, Object> ret = this.checkStreamJobForJFDesigner(this.getStreamJobNode(), categoryName, name);
			ret.put("Type", "StreamJob");
			return ret;
		} else if (this.isStreamApiXML()) {
			Map<String, Object> ret = this.checkStreamApiForJFDesigner(this.getStreamApiNode(), categoryName, name);
			ret.put("Type", "StreamApi");
			return ret;
		} else if (this.isResourceXML()) {

			String exportDate = this.getExportDateTime();

			Map<String, Object> ret = new HashMap<String, Object>();
			ret.put("Type", "Resource");
			ret.put("ExportDate", exportDate);
			return ret;
		}

		return null;
	}

	/** 給J Flow Designer 專用 */
	public Map<String, Object> checkJobForJFDesigner(Node jobNode, boolean isMain, String busEntityName, String categoryName, String jobName) {

		/** 目前檢查用變數 */
		Map<String, Object> ret = new HashMap<String, Object>();
		// Name-based check that returns a result map. It resolves entity, category and job by
		// name, which may be overridden, and returns Mode "Add" with Check false at the first
		// miss. Otherwise it compares job, execution, note and steps and sets Mode to "" when
		// everything matches or "Update" when not.
		Map<String, Object> jobRecord = new HashMap<String, Object>();
		Map<String, Object> jobExecutionRecord = new HashMap<String, Object>();
		Map<String, Object> jobNoteRecord = new HashMap<String, Object>();
		Vector<Map<String, Object>> jobStepRecords = new Vector<Map<String, Object>>();
		Map<String, Map<String, Object>> dbJobStepRecords = new LinkedHashMap<String, Map<String, Object>>(); // Key:Step Name, Value: Step

		/** 檔案資料 */
		String exportDate = this.getExportDateTime();
		Map<String, String> jobMap = this.parseNodeToMap(jobNode, "Job");
		Map<String, String> jobExecutionMap = this.parseNodeToMap(jobNode, "JobExecution");
		Map<String, String> jobNoteMap = this.parseNodeToMap(jobNode, "JobNote");
		Map<String, Map<String, String>> stepMap = this.parseStepNodeToMapByName(jobNode); // Key:Step Name ,Value:Map jobmap
		Map<String, Map<String, String>> stepDMMap = this.parseStepDMNodeToMap(jobNode); // Key:Step Uid ,Value:Map jobmap

		Map<String, String> busEntityMap = this.parseNodeToMap(jobNode, "BusEntity");
		Map<String, String> cateMap = this.parseNodeToMap(jobNode, "JobCategory");

		String fBusEntityName = busEntityMap.get("BusEntityName");
		String fCategoryName = cateMap.get("CategoryName");
		String fJobName = jobMap.get("JobName");

		String fJobUID = jobMap.get("JobUID");

		// Caller overrides take precedence and null falls back to the file's value; the chosen
		// names are what the result map reports.
		String checkBusEntityName = (busEntityName == null) ? fBusEntityName : busEntityName;
		String checkCategoryName = (categoryName == null) ? fCategoryName : categoryName;
		String checkJobName = (jobName == null) ? fJobName : jobName;

		ret.put("BusinessEntityName", checkBusEntityName);
		ret.put("CategoryName", checkCategoryName);
		ret.put("JobName", checkJobName);
		ret.put("ExportDate", exportDate);
		ret.put("JobUID", fJobUID);
		// These are set before any lookup, so even an Add result carries the identifying names,
		// export date and main flag.
		ret.put("isMainJob", isMain);

		/** 檢查BusEntityName是否存在 */
		Map<String, Object> busEntityRecord = new HashMap<String, Object>();
		try {
			this.dbBusEntity.getRecordByName(this.conn, checkBusEntityName, busEntityRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (busEntityRecord.size() == 0) {
			// Each Add exit sets CheckType to "" and Check to false, marking that no comparison
			// was made.
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}
		
		String entityUid = (String)busEntityRecord.get("BusEntityUID");

		Map<String, Object> categoryRecord = new HashMap<String, Object>();
		try {
			this.dbJobCategory.getRecordByNameInEntity(this.conn, entityUid, checkCategoryName, categoryRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (categoryRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}
		
		String cateUid = (String)categoryRecord.get("CategoryUID");

		try {
			this.dbJob.getRecordByNameInCategory(this.conn, cateUid, checkJobName, jobRecord);
			
			// 依據使用原始UUID選項再次確認一遍
			// 應要可以查詢得到資料, 若沒有則必須由原始UUID查詢確認該資料存在時, 則代表不存在
			if (this.isUseOriginalUUID && jobRecord.isEmpty()) {
				// Same UUID fallback as in checkJobByName, using the file's JobUID: a hit outside
				// the resolved category is discarded and leads to Add.
				dbJob.getRecord(conn, fJobUID, jobRecord);
				if (!jobRecord.isEmpty()) {
					String jobCateUid = String.valueOf(jobRecord.get("CategoryUID"));
					// 檢查Job是否在目標位置
					if (!jobCateUid.equals(cateUid)) {
						jobRecord.clear();
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (jobRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}
		
		// The target JobUID is used for the execution, step and note reads.
		String jobUid = (String)jobRecord.get("JobUID");

		/**Get DB Record */
		try {
			this.dbJobExecution.getRecord(this.conn, jobUid, jobExecutionRecord);
			this.dbJobStep.getRecords(this.conn, jobUid, jobStepRecords);
			this.dbJobNote.getRecord(this.conn, jobUid, jobNoteRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 設定Step Records */
		putStepRecordsByName(jobStepRecords, dbJobStepRecords);

		// UID, category and Status columns are removed from both sides before check, since name
		// matching may pair rows that have different UIDs.
		jobRecord.remove("JobUID");
		jobMap.remove("JobUID");

		/** 排除不需比對的欄位 */
		jobRecord.remove("Status");
		jobMap.remove("Status");

		jobRecord.remove("CategoryUID");
		jobMap.remove("CategoryUID");

		jobExecutionRecord.remove("JobUID");
		jobExecutionMap.remove("JobUID");

		jobNoteRecord.remove("JobUID");
		jobNoteMap.remove("JobUID");

		jobExecutionMap.remove("LastCheckDatetime");
		jobExecutionRecord.remove("LastCheckDatetime");

		boolean bJobCheckResult = check(IDBJob.COLUMN_NAMES, jobMap, jobRecord);
		boolean bJobExecutionCheckResult = check(IDBJobExecution.COLUMN_NAMES, jobExecutionMap, jobExecutionRecord);
		boolean bJobNoteResult = check(IDBJobNote.COLUMN_NAMES, jobNoteMap, jobNoteRecord);

		boolean bJobTotle = bJobCheckResult && bJobExecutionCheckResult && bJobNoteResult;

		// For each table the flag is stored. On a difference, the compared column list and both
		// maps are stored too; by now both maps lack the removed keys.
		ret.put("JobCheck_Result", bJobTotle);
		if (!bJobCheckResult) {
			ret.put("JobCheck_Job", false);
			ret.put("JobCheck_Job_Column", IDBJob.COLUMN_NAMES);
			ret.put("JobCheck_Job_File", jobMap);
			ret.put("JobCheck_Job_DB", jobRecord);
		} else {
			ret.put("JobCheck_Job", true);
		}

		if (!bJobExecutionCheckResult) {
			ret.put("JobCheck_JobExecution", false);
			ret.put("JobCheck_JobExecution_Column", IDBJobExecution.COLUMN_NAMES);
			ret.put("JobCheck_JobExecution_File", jobExecutionMap);
			ret.put("JobCheck_JobExecution_DB", jobExecutionRecord);
		} else {
			ret.put("JobCheck_JobExecution", true);
		}

		if (!bJobNoteResult) {
			ret.put("JobCheck_JobNote", false);
			ret.put("JobCheck_JobNote_Column", IDBJobNote.COLUMN_NAMES);
			ret.put("JobCheck_JobNote_File", jobNoteMap);
			ret.put("JobCheck_JobNote_DB", jobNoteRecord);
		} else {
			ret.put("JobCheck_JobNote", true);
		}

		boolean bStepIsDiff = false;
		// One entry per step. Paired steps get CheckType OK or Diff; TNE marks a file step with no
		// target step of that name, and SNE a target step missing from the file.
		List<Map<String, Object>> stepList = new ArrayList<Map<String, Object>>();

		/** 檢查Step */
		for (Entry<String, Map<String, String>> m : stepMap.entrySet()) {
			Map<String, Object> stepRetMap = new HashMap<String, Object>();

			String stepName = m.getKey();

			Map<String, String> sourceStepMap = m.getValue();

			String stepUid = sourceStepMap.get("StepUID");
			String stepType = sourceStepMap.get("StepType");

			Map<String, Object> dbRecord = dbJobStepRecords.get(stepName);

			stepRetMap.put("StepName", stepName);
			if (dbRecord == null) {
				// TNE entries carry only StepName and CheckType, with no per-table flags.
				stepRetMap.put("CheckType", "TNE");
				stepList.add(stepRetMap);
				bStepIsDiff = true;
				continue;
			} else {
				
				dbRecord.remove("JobUID");
				// These removals also alter the map inside jobStepRecords, since
				// putStepRecordsByName stored that same object; the reverse loop reads only
				// StepName.
				String dbStepUid = (String)dbRecord.remove("StepUID");
				
				sourceStepMap.remove("JobUID");
				sourceStepMap.remove("StepUID");

				//Step 比對清單
				final String[] stepColumn = new String[]{
						"StepUID","StepSeq","StepName","Description","Activate","JobUID","StepType",
						"SuccessRule","SuccessValue1","SuccessValue2","XMLData","MinTime","MaxTime","AvgTime","Count"};				

				// As in checkJobByName, StepUID and JobUID in stepColumn compare as "" on both
				// sides after removal.
				boolean bStpeCheckResult = check(stepColumn, sourceStepMap, dbRecord);

				if (!bStpeCheckResult) {
					stepRetMap.put("StepCheck_JobStep", false);
					stepRetMap.put("StepCheck_JobStep_Column", stepColumn);
					stepRetMap.put("StepCheck_JobStep_File", sourceStepMap);
					stepRetMap.put("StepCheck_JobStep_DB", dbRecord);
				} else {
					stepRetMap.put("StepCheck_JobStep", true);
				}

				boolean bStpeDMCheckResult = true;
				/** 當StepType是B才去讀JobStepDM */
				if ("B".equals(stepType)) {
					Map<String, Object> stpeDmRecord = new HashMap<String, Object>();
					try {
						this.dbJobStepDM.getRecord(this.conn, dbStepUid, stpeDmRecord);
					} catch (SQLException e) {
						// do nothing
					}

					Map<String, String> sourceStepDMMap = stepDMMap.get(stepUid);
					// The DM row is read from the target by the target StepUID and from the file
					// by the file StepUID. StepUID is then dropped from both so differing UIDs do
					// not count.
					sourceStepDMMap.remove("StepUID");
					stpeDmRecord.remove("StepUID");
					
					bStpeDMCheckResult = check(IDBJobStepDM.COLUMN_NAMES, sourceStepDMMap, stpeDmRecord);

					if (!bStpeDMCheckResult) {
						stepRetMap.put("StepCheck_JobStepDM", false);
						stepRetMap.put("StepCheck_JobStepDM_Column", IDBJobStepDM.COLUMN_NAMES);
						stepRetMap.put("StepCheck_JobStepDM_File", sourceStepDMMap);
						stepRetMap.put("StepCheck_JobStepDM_DB", stpeDmRecord);
					} else {
						stepRetMap.put("StepCheck_JobStepDM", true);
					}
				}

				boolean bStepTotle = (bStpeDMCheckResult && bStpeCheckResult);

				if (!bStepTotle) {
					stepRetMap.put("CheckType", "Diff");
					bStepIsDiff = true;
				} else {
					stepRetMap.put("CheckType", "OK");
				}

				stepRetMap.put("StepCheck_Result", bStepTotle);
				stepList.add(stepRetMap);
			}
		}

		/** 檢查Source裡是否存在DB裡的Step */
		for (Map<String, Object> m : jobStepRecords) {
			String stepName = "" + m.get("StepName");
			Map<String, Object> stepRetMap = new HashMap<String, Object>();

			stepRetMap.put("StepName", stepName);
			Map<String, String> sourceMap = stepMap.get(stepName);
			if (sourceMap == null) {
				// SNE entries carry StepName and CheckType only.
				stepRetMap.put("CheckType", "SNE");
				stepList.add(stepRetMap);
				bStepIsDiff = true;
			}
		}

		if (bJobTotle && !bStepIsDiff) {
			ret.put("Mode", "");
		} else {
			// Update results from a difference in any job table or any step, including steps
			// present on one side only.
			ret.put("Mode", "Update");
		}

		// The step summary is stored separately from JobCheck_Result, and Check true marks that a
		// comparison was made.
		ret.put("StepCheck_Result", !bStepIsDiff);
		ret.put("StepCheck_ListData", stepList);
		ret.put("Check", true);

		return ret;
	}

	/** 給J Flow Designer 專用 */
	public Map<String, Object> checkFlowForJFDesigner(Node flowNode, boolean isMain, String busEntityName, String categoryName, String flowName) {
		/** 目前檢查用變數 */
		Map<String, Object> ret = new HashMap<String, Object>();
		// Same name resolution and Add exits as the job check, applied to a JobFlow row. It then
		// compares the flow, its JobFlowMap row and the JobExecution row.
		Map<String, Object> dbFlowRecord = new HashMap<String, Object>();
		Map<String, Object> dbFlowMapRecord = new HashMap<String, Object>();
		Map<String, Object> dbJobExecutionRecord = new HashMap<String, Object>();

		/** 檔案資料 */
		String exportDate = this.getExportDateTime();
		Map<String, String> fFlowRecord = this.parseNodeToMap(flowNode, "JobFlow");
		Map<String, String> fFlowMapRecord = this.parseNodeToMap(flowNode, "JobFlowMap");
		Map<String, String> jobExecutionMap = this.parseNodeToMap(flowNode, "JobExecution");

		Map<String, String> busEntityMap = this.parseNodeToMap(flowNode, "BusEntity");
		Map<String, String> cateMap = this.parseNodeToMap(flowNode, "JobCategory");

		String fBusEntityName = busEntityMap.get("BusEntityName");
		String fCategoryName = cateMap.get("CategoryName");
		String fFlowName = fFlowRecord.get("FlowName");

		// The file's JobFlowUID is reported and used for the UUID fallback.
		String fFlowUID = fFlowRecord.get("JobFlowUID");

		String checkBusEntityName = (busEntityName == null) ? fBusEntityName : busEntityName;
		String checkCategoryName = (categoryName == null) ? fCategoryName : categoryName;
		String checkFlowName = (flowName == null) ? fFlowName : flowName;

		ret.put("BusinessEntityName", checkBusEntityName);
		ret.put("CategoryName", checkCategoryName);
		ret.put("FlowName", checkFlowName);
		ret.put("ExportDate", exportDate);
		ret.put("FlowUID", fFlowUID);
		ret.put("isMainJob", isMain);

		/** 檢查BusEntityName是否存在 */
		Map<String, Object> busEntityRecord = new HashMap<String, Object>();
		try {
			this.dbBusEntity.getRecordByName(this.conn, checkBusEntityName, busEntityRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (busEntityRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}
		
		String entityUid = (String)busEntityRecord.get("BusEntityUID");

		Map<String, Object> categoryRecord = new HashMap<String, Object>();
		try {
			this.dbJobCategory.getRecordByNameInEntity(this.conn, entityUid, checkCategoryName, categoryRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (categoryRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}
		
		String cateUid = (String)categoryRecord.get("CategoryUID");

		try {
			this.dbJobFlow.getRecordByNameInCategory(this.conn, cateUid, checkFlowName, dbFlowRecord);
			
			// 依據使用原始UUID選項再次確認一遍
			// 應要可以查詢得到資料, 若沒有則必須由原始UUID查詢確認該資料存在時, 則代表不存在
			if (this.isUseOriginalUUID && dbFlowRecord.isEmpty()) {				
				dbJobFlow.getRecord(conn, fFlowUID, dbFlowRecord);
				if (!dbFlowRecord.isEmpty()) {
					String jobCateUid = String.valueOf(dbFlowRecord.get("CategoryUID"));
					// 檢查Job是否在目標位置
					if (!jobCateUid.equals(cateUid)) {
						dbFlowRecord.clear();
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (dbFlowRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}
		
		String flowUid = (String)dbFlowRecord.get("JobFlowUID");

		/**Get DB Record */
		try {
			// The JobExecution row is read with the flow UID as its key.
			this.dbJobExecution.getRecord(this.conn, flowUid, dbJobExecutionRecord);
			this.dbFlowMap.getRecord(this.conn, flowUid, dbFlowMapRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 排除不需比對的欄位 */
		dbFlowRecord.remove("Status");
		fFlowRecord.remove("Status");

		// UID, category and Status columns are removed from both sides so a flow matched by name
		// with other UIDs can still compare equal. The execution row also loses JobUID and
		// LastCheckDatetime.
		dbFlowRecord.remove("JobFlowUID");
		fFlowRecord.remove("JobFlowUID");

		fFlowMapRecord.remove("JobFlowUID");
		dbFlowMapRecord.remove("JobFlowUID");

		dbFlowRecord.remove("CategoryUID");
		fFlowRecord.remove("CategoryUID");

		dbJobExecutionRecord.remove("JobUID");
		jobExecutionMap.remove("JobUID");

		dbJobExecutionRecord.remove("LastCheckDatetime");
		jobExecutionMap.remove("LastCheckDatetime");

		// All three tables must match for Mode ""; otherwise Mode is "Update", and the failing
		// tables' columns and both maps are attached.
		boolean bFlowCheckResult = check(IDBJobFlow.COLUMN_NAMES, fFlowRecord, dbFlowRecord);
		boolean bFlowMapCheckResult = check(IDBFlowMap.COLUMN_NAMES, fFlowMapRecord, dbFlowMapRecord);
		boolean bJobExecutionCheckResult = check(IDBJobExecution.COLUMN_NAMES, jobExecutionMap, dbJobExecutionRecord);

		boolean bFlowTotle = bFlowCheckResult && bJobExecutionCheckResult && bFlowMapCheckResult;

		ret.put("FlowCheck_Result", bFlowTotle);

		if (!bFlowCheckResult) {
			ret.put("FlowCheck_Flow", false);
			ret.put("FlowCheck_Flow_Column", IDBJobFlow.COLUMN_NAMES);
			ret.put("FlowCheck_Flow_File", fFlowRecord);
			ret.put("FlowCheck_Flow_DB", dbFlowRecord);
		} else {
			ret.put("FlowCheck_Flow", true);
		}

		if (!bJobExecutionCheckResult) {
			ret.put("FlowCheck_JobExecution", false);
			ret.put("FlowCheck_JobExecution_Column", IDBJobExecution.COLUMN_NAMES);
			ret.put("FlowCheck_JobExecution_File", jobExecutionMap);
			ret.put("FlowCheck_JobExecution_DB", dbJobExecutionRecord);
		} else {
			ret.put("FlowCheck_JobExecution", true);
		}

		if (!bFlowMapCheckResult) {
			ret.put("FlowCheck_FlowMap", false);
			ret.put("FlowCheck_FlowMap_Column", IDBFlowMap.COLUMN_NAMES);
			ret.put("FlowCheck_FlowMap_File", fFlowMapRecord);
			ret.put("FlowCheck_FlowMap_DB", dbFlowMapRecord);
		} else {
			ret.put("FlowCheck_FlowMap", true);
		}

		if (bFlowTotle) {
			ret.put("Mode", "");
		} else {
			ret.put("Mode", "Update");
		}

		ret.put("Check", true);

		return ret;
	}

	/** 給J Flow Designer 專用 */
	public Map<String, Object> checkDAGForJFDesigner(Node dagNode, boolean isMain, String busEntityName, String categoryName, String dagName) {
		/** 目前檢查用變數 */
		Map<String, Object> ret = new HashMap<String, Object>();
		// DAG counterpart of checkFlowForJFDesigner. It resolves entity, category and DAG by name
		// and falls back to the file's JobDAGUID when allowed. It compares the JobDAG, JobDAGMap
		// and JobExecution rows keyed by the target DAG UID.
		Map<String, Object> dbDAGRecord = new HashMap<String, Object>();
		Map<String, Object> dbDAGMapRecord = new HashMap<String, Object>();
		Map<String, Object> dbJobExecutionRecord = new HashMap<String, Object>();

		/** 檔案資料 */
		String exportDate = this.getExportDateTime();
		Map<String, String> fDAGRecord = this.parseNodeToMap(dagNode, "JobDAG");
		Map<String, String> fDAGMapRecord = this.parseNodeToMap(dagNode, "JobDAGMap");
		Map<String, String> jobExecutionMap = this.parseNodeToMap(dagNode, "JobExecution");

		Map<String, String> busEntityMap = this.parseNodeToMap(dagNode, "BusEntity");
		Map<String, String> cateMap = this.parseNodeToMap(dagNode, "JobCategory");

		String fBusEntityName = busEntityMap.get("BusEntityName");
		String fCategoryName = cateMap.get("CategoryName");
		String fDAGName = fDAGRecord.get("DAGName");

		String fDAGUID = fDAGRecord.get("JobDAGUID");

		String checkBusEntityName = (busEntityName == null) ? fBusEntityName : busEntityName;
		String checkCategoryName = (categoryName == null) ? fCategoryName : categoryName;
		String checkDAGName = (dagName == null) ? fDAGName : dagName;

		ret.put("BusinessEntityName", checkBusEntityName);
		ret.put("CategoryName", checkCategoryName);
		ret.put("DAGName", checkDAGName);
		ret.put("ExportDate", exportDate);
		ret.put("DAGUID", fDAGUID);
		ret.put("isMainJob", isMain);

		/** 檢查BusEntityName是否存在 */
		Map<String, Object> busEntityRecord = new HashMap<String, Object>();
		try {
			this.dbBusEntity.getRecordByName(this.conn, checkBusEntityName, busEntityRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (busEntityRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}
		
		String entityUid = (String)busEntityRecord.get("BusEntityUID");

		Map<String, Object> categoryRecord = new HashMap<String, Object>();
		try {
			this.dbJobCategory.getRecordByNameInEntity(this.conn, entityUid, checkCategoryName, categoryRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (categoryRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}
		String cateUid = (String)categoryRecord.get("CategoryUID");

		try {
			this.dbJobDAG.getRecordByNameInCategory(this.conn, cateUid, checkDAGName, dbDAGRecord);
			
			// 依據使用原始UUID選項再次確認一遍
			// 應要可以查詢得到資料, 若沒有則必須由原始UUID查詢確認該資料存在時, 則代表不存在
			if (this.isUseOriginalUUID && dbDAGRecord.isEmpty()) {				
				dbJobDAG.getRecord(conn, fDAGUID, dbDAGRecord);
				if (!dbDAGRecord.isEmpty()) {
					String jobCateUid = String.valueOf(dbDAGRecord.get("CategoryUID"));
					// 檢查Job是否在目標位置
					if (!jobCateUid.equals(cateUid)) {
						dbDAGRecord.clear();
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (dbDAGRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}
		
		String dagUid = (String)dbDAGRecord.get("JobDAGUID");

		/**Get DB Record */
		try {
			this.dbJobExecution.getRecord(this.conn, dagUid, dbJobExecutionRecord);
			this.dbDAGMap.getRecord(this.conn, dagUid, dbDAGMapRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 排除不需比對的欄位 */
		dbDAGRecord.remove("Status");
		fDAGRecord.remove("Status");

		// Same removals as for flows, with JobDAGUID in place of JobFlowUID.
		dbDAGRecord.remove("JobDAGUID");
		fDAGRecord.remove("JobDAGUID");

		fDAGMapRecord.remove("JobDAGUID");
		dbDAGMapRecord.remove("JobDAGUID");

		dbDAGRecord.remove("CategoryUID");
		fDAGRecord.remove("CategoryUID");

		dbJobExecutionRecord.remove("JobUID");
		jobExecutionMap.remove("JobUID");

		dbJobExecutionRecord.remove("LastCheckDatetime");
		jobExecutionMap.remove("LastCheckDatetime");

		boolean bDAGCheckResult = check(IDBJobDAG.COLUMN_NAMES, fDAGRecord, dbDAGRecord);
		boolean bDAGMapCheckResult = check(IDBDAGMap.COLUMN_NAMES, fDAGMapRecord, dbDAGMapRecord);
		boolean bJobExecutionCheckResult = check(IDBJobExecution.COLUMN_NAMES, jobExecutionMap, dbJobExecutionRecord);

		boolean bDAGTotle = bDAGCheckResult && bJobExecutionCheckResult && bDAGMapCheckResult;

		ret.put("DAGCheck_Result", bDAGTotle);

		if (!bDAGCheckResult) {
			ret.put("DAGCheck_DAG", false);
			ret.put("DAGCheck_DAG_Column", IDBJobDAG.COLUMN_NAMES);
			ret.put("DAGCheck_DAG_File", fDAGRecord);
			ret.put("DAGCheck_DAG_DB", dbDAGRecord);
		} else {
			ret.put("DAGCheck_DAG", true);
		}

		if (!bJobExecutionCheckResult) {
			ret.put("DAGCheck_JobExecution", false);
			ret.put("DAGCheck_JobExecution_Column", IDBJobExecution.COLUMN_NAMES);
			ret.put("DAGCheck_JobExecution_File", jobExecutionMap);
			ret.put("DAGCheck_JobExecution_DB", dbJobExecutionRecord);
		} else {
			ret.put("DAGCheck_JobExecution", true);
		}

		if (!bDAGMapCheckResult) {
			ret.put("DAGCheck_DAGMap", false);
			ret.put("DAGCheck_DAGMap_Column", IDBDAGMap.COLUMN_NAMES);
			ret.put("DAGCheck_DAGMap_File", fDAGMapRecord);
			ret.put("DAGCheck_DAGMap_DB", dbDAGMapRecord);
		} else {
			ret.put("DAGCheck_DAGMap", true);
		}

		if (bDAGTotle) {
			ret.put("Mode", "");
		} else {
			ret.put("Mode", "Update");
		}

		ret.put("Check", true);

		return ret;
	}

	public Map<String, Object> checkStreamJobForJFDesigner(Node dagNode, String cateUid, String streamJobName) {
		/** 目前檢查用變數 */
		Map<String, Object> ret = new HashMap<String, Object>();
		// Checks a stream job export by name within a category UID. The category path is resolved
		// for display, and the job row is looked up by name or, when allowed, by the file's
		// jobuid. The stream job and runtime rows are then compared.
		Map<String, Object> dbStreamJobRecord = new HashMap<String, Object>();
		Map<String, Object> dbStreamJobRuntimeRecord = new HashMap<String, Object>();

		/** 檔案資料 */
		String exportDate = this.getExportDateTime();
		// The keys read and removed below are lower-case, matching the column elements of these
		// two tables.
		Map<String, String> fStreamJobRecord = this.parseNodeToMap(dagNode, "streamjob.streamjob");
		Map<String, String> fStreamJobRuntimeRecord = this.parseNodeToMap(dagNode, "streamjob.jobruntime");

		String fStreamJobName = fStreamJobRecord.get("jobname");

		String fStreamJobUID = fStreamJobRecord.get("jobuid");

		String checkJobName = (streamJobName == null) ? fStreamJobName : streamJobName;

		ret.put("StreamJobName", checkJobName);
		ret.put("ExportDate", exportDate);
		ret.put("StreamJobUID", fStreamJobUID);

		try {
			// A null, empty or "STREAMJOB" category means the root: cateUid becomes "STREAMJOB"
			// and the displayed name is "\". Otherwise "/" in the category path becomes "\" and a
			// leading "\" is added, so "a/b" shows as "\a\b".
			if (cateUid != null && !cateUid.isEmpty() && !cateUid.trim().equals("STREAMJOB")) {
				String fullPath = this.streamJobCateFullPathService.getByCategoryUid(this.conn, cateUid).getCategorypath().replaceAll("/", "\\\\");
				ret.put("CategoryName", "\\" + fullPath);
			} else {
				cateUid = "STREAMJOB";
				ret.put("CategoryName", "\\");
			}
		} catch (Exception e) {
			// A failed path lookup is printed and leaves CategoryName unset, while cateUid keeps
			// the given value for the job lookup.
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		try {
			// The DAO returns a new map that replaces the initial one. A fallback row found by UID
			// counts only when its trimmed categoryuid equals the resolved cateUid.
			dbStreamJobRecord = this.dbStreamJob.getRecordByNameInCategory(this.conn, cateUid, checkJobName);
			
			// 依據使用原始UUID選項再次確認一遍
			// 應要可以查詢得到資料, 若沒有則必須由原始UUID查詢確認該資料存在時, 則代表不存在
			if (this.isUseOriginalUUID && dbStreamJobRecord.isEmpty()) {				
				dbStreamJobRecord = dbStreamJob.getRecord(conn, fStreamJobUID);
				if (!dbStreamJobRecord.isEmpty()) {
					String jobCateUid = String.valueOf(dbStreamJobRecord.get("categoryuid")).trim();
					// 檢查Job是否在目標位置
					if (!jobCateUid.equals(cateUid)) {
						dbStreamJobRecord.clear();
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (dbStreamJobRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}

		/**Get DB Record */
		try {
			// The runtime row is fetched with the target jobuid, which may differ from the file's
			// when the match was by name.
			String jobuid = String.valueOf(dbStreamJobRecord.get("jobuid"));
			dbStreamJobRuntimeRecord = this.dbStreamJobRuntime.getRecord(this.conn, jobuid);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 排除不需比對的欄位 */
		dbStreamJobRecord.remove("checkoutstatus");
		fStreamJobRecord.remove("checkoutstatus");

		dbStreamJobRecord.remove("jobuid");
		fStreamJobRecord.remove("jobuid");

		dbStreamJobRecord.remove("categoryuid");
		fStreamJobRecord.remove("categoryuid");
		
		dbStreamJobRecord.remove("lastupdatetime");
		fStreamJobRecord.remove("lastupdatetime");

		dbStreamJobRuntimeRecord.remove("jobuid");
		fStreamJobRuntimeRecord.remove("jobuid");

		boolean bStreamJobCheckResult = check(IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES, fStreamJobRecord, dbStreamJobRecord);
		boolean bStreamJobRuntimeCheckResult = check(IDBStreamJobRuntime.COLUMN_NAMES, fStreamJobRuntimeRecord, dbStreamJobRuntimeRecord);

		boolean bStreamJobTotal = bStreamJobCheckResult && bStreamJobRuntimeCheckResult;

		ret.put("StreamJobCheck_Result", bStreamJobTotal);

		// Unlike the job checks, each per-table flag is stored once, and column data is added only
		// on a difference.
		ret.put("StreamJobCheck_StreamJob", bStreamJobCheckResult);
		if (!bStreamJobCheckResult) {
			ret.put("StreamJobCheck_StreamJob_Column", IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES);
			ret.put("StreamJobCheck_StreamJob_File", fStreamJobRecord);
			ret.put("StreamJobCheck_StreamJob_DB", dbStreamJobRecord);
		}

		ret.put("StreamJobCheck_StreamJobRuntime", bStreamJobRuntimeCheckResult);
		if (!bStreamJobRuntimeCheckResult) {
			ret.put("StreamJobCheck_StreamJobRuntime_Column", IDBStreamJobRuntime.COLUMN_NAMES);
			ret.put("StreamJobCheck_StreamJobRuntime_File", fStreamJobRuntimeRecord);
			ret.put("StreamJobCheck_StreamJobRuntime_DB", dbStreamJobRuntimeRecord);
		}

		if (bStreamJobTotal) {
			ret.put("Mode", "");
		} else {
			ret.put("Mode", "Update");
		}

		ret.put("Check", true);

		return ret;
	}

	public Map<String, Object> checkStreamApiForJFDesigner(Node dagNode, String cateUid, String streamApiName) {
		/** 目前檢查用變數 */
		Map<String, Object> ret = new HashMap<String, Object>();
		// Looks up the API by name first, regardless of category. A hit in another category is
		// still compared; only the displayed CategoryName changes to where the API really is. With
		// no name hit and isUseOriginalUUID set, the file's apiuid is tried and accepted only in
		// the requested category.
		Map<String, Object> dbStreamApiRecord = new HashMap<String, Object>();

		/** 檔案資料 */
		String exportDate = this.getExportDateTime();
		Map<String, String> fStreamApiRecord = this.parseNodeToMap(dagNode, "streamjob.api");

		String fStreamApiName = fStreamApiRecord.get("apiname");

		String fStreamApiUID = fStreamApiRecord.get("apiuid");

		String checkApiName = (streamApiName == null) ? fStreamApiName : streamApiName;

		ret.put("StreamApiName", checkApiName);
		ret.put("ExportDate", exportDate);
		ret.put("StreamApiUID", fStreamApiUID);

		try {
			// Null, empty or "STREAMAPI" selects the root, shown as "\"; otherwise the category's
			// categoryname is displayed.
			if (cateUid != null && !cateUid.isEmpty() && !cateUid.trim().equals("STREAMAPI")) {
				ret.put("CategoryName", this.dbStreamApiCategory.get(this.conn, cateUid).get("categoryname"));
			} else {
				cateUid = "STREAMAPI";
				ret.put("CategoryName", "\\");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		try {
			String apiCateUid = "";
			// 優先以名稱查詢
			dbStreamApiRecord = this.dbStreamApi.getByName(this.conn, checkApiName);
			
			if (!dbStreamApiRecord.isEmpty()) {
				apiCateUid = String.valueOf(dbStreamApiRecord.get("categoryuid")).trim();
				// 若API Category不在指定的Category->取代成真實存在的Category
				if (!apiCateUid.equals(cateUid)) {
					// "STREAMAPI" is the root category, displayed as "\".
					if (apiCateUid.equals("STREAMAPI")) {
						ret.put("CategoryName", "\\");
					} else {
						ret.put("CategoryName", this.dbStreamApiCategory.get(this.conn, apiCateUid).get("categoryname"));
					}
				}				
			} else {		
				// 若查詢不到以原API UID查詢
				if (isUseOriginalUUID) {
					dbStreamApiRecord = this.dbStreamApi.get(conn, fStreamApiUID);
					if (!dbStreamApiRecord.isEmpty()) {
						apiCateUid = String.valueOf(dbStreamApiRecord.get("categoryuid")).trim();
						// 檢查API是否在目標位置
						if (!apiCateUid.equals(cateUid)) {
							dbStreamApiRecord.clear();
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (dbStreamApiRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}

		// apiuid, categoryuid and lastupdatetime are removed from both sides, so a name match in
		// another category can still compare equal.
		dbStreamApiRecord.remove("apiuid");
		fStreamApiRecord.remove("apiuid");

		dbStreamApiRecord.remove("categoryuid");
		fStreamApiRecord.remove("categoryuid");

		dbStreamApiRecord.remove("lastupdatetime");
		fStreamApiRecord.remove("lastupdatetime");

		boolean bStreamApiCheckResult = check(IDBApi.COLUMN_NAMES, fStreamApiRecord, dbStreamApiRecord);

		ret.put("StreamApiCheck_Result", bStreamApiCheckResult);

		if (!bStreamApiCheckResult) {
			ret.put("StreamApiCheck_StreamApi_Column", IDBApi.COLUMN_NAMES);
			ret.put("StreamApiCheck_StreamApi_File", fStreamApiRecord);
			ret.put("StreamApiCheck_StreamApi_DB", dbStreamApiRecord);
		}

		if (bStreamApiCheckResult) {
			ret.put("Mode", "");
		} else {
			ret.put("Mode", "Update");
		}

		ret.put("Check", true);

		return ret;
	}

	/** 得到Main Job Node */
	private Node getMainJobNode() {

		// Returns the first JobElement whose IsMainJob is "true" in any letter case, or null when
		// none is marked.
		NodeList nl = this.doc.getElementsByTagName("JobElement");
		for (int i = 0; i < nl.getLength(); i++) {
			Node jobNode = nl.item(i);

			String isMainJob = getAttrValue("IsMainJob", jobNode.getAttributes());
			if (Boolean.valueOf(isMainJob)) {
				return jobNode;
			}
		}

		return null;
	}

	private String getExportDateTime() {
		// Returns "" when the export has no meta element; otherwise it returns the meta exportDate
		// attribute, which must be present.
		NodeList nl = this.doc.getElementsByTagName("meta");

		if (nl.getLength() == 0) {
			return "";
		}

		Node metaNode = nl.item(0);

		return this.getAttrValue("exportDate", metaNode.getAttributes());
	}

	/** 檢查檔案是否合法 */
	private boolean fileIsOK() {
		/** 如果Doc 為Null表示檔案有誤 */
		if (this.doc == null) {
			// A null doc is treated as an invalid file.
			return false;
		}

		NodeList jobElements = this.doc.getElementsByTagName("JobElement");
		NodeList flowElements = this.doc.getElementsByTagName("FlowElement");
		NodeList dagElements = this.doc.getElementsByTagName("DAGElement");
		NodeList resourceElements = this.doc.getElementsByTagName("ResourceElement");

		// The file is accepted when it has at least one Job, Flow, DAG or Resource element; stream
		// elements alone do not count here.
		if ((jobElements != null && jobElements.getLength() != 0) || (flowElements != null && flowElements.getLength() != 0)
				|| (dagElements != null && dagElements.getLength() != 0) || (resourceElements != null && resourceElements.getLength() != 0)) {

			return true;
		}

		return false;
	}

	/**
	 * A job export has JobElements but no FlowElement or DAGElement. Flow and DAG exports are
	 * recognised the same way, so a file mixing these kinds matches none of the three.
	 */
	private boolean isJobXML() {
		NodeList jobElements = this.doc.getElementsByTagName("JobElement");
		NodeList flowElements = this.doc.getElementsByTagName("FlowElement");
		NodeList dagElements = this.doc.getElementsByTagName("DAGElement");

		return ((jobElements.getLength() != 0) && (flowElements.getLength() == 0) && (dagElements.getLength() == 0));
	}

	private boolean isFlowXML() {
		NodeList jobElements = this.doc.getElementsByTagName("JobElement");
		NodeList flowElements = this.doc.getElementsByTagName("FlowElement");
		NodeList dagElements = this.doc.getElementsByTagName("DAGElement");

		return ((jobElements.getLength() == 0) && (flowElements.getLength() != 0) && (dagElements.getLength() == 0));
	}

	private boolean isDAGXML() {
		NodeList jobElements = this.doc.getElementsByTagName("JobElement");
		NodeList flowElements = this.doc.getElementsByTagName("FlowElement");
		NodeList dagElements = this.doc.getElementsByTagName("DAGElement");

		return ((jobElements.getLength() == 0) && (flowElements.getLength() == 0) && (dagElements.getLength() != 0));
	}

	/**
	 * Stream job and stream API exports are recognised only by the presence of their own element,
	 * and the dispatchers test them after job, flow and DAG.
	 */
	private boolean isStreamJobXML() {
		NodeList streamJobElements = this.doc.getElementsByTagName("StreamJobElement");

		return (streamJobElements.getLength() != 0);
	}

	private boolean isStreamApiXML() {
		NodeList streamApiElements = this.doc.getElementsByTagName("StreamApiElement");

		return (streamApiElements.getLength() != 0);
	}

	/**
	 * A resource export has ResourceElements and no Job, Flow, DAG or StreamJob element.
	 */
	private boolean isResourceXML() {
		NodeList jobElements = this.doc.getElementsByTagName("JobElement");
		NodeList flowElements = this.doc.getElementsByTagName("FlowElement");
		NodeList dagElements = this.doc.getElementsByTagName("DAGElement");
		NodeList streamJobElements = this.doc.getElementsByTagName("StreamJobElement");
		NodeList resourceElements = this.doc.getElementsByTagName("ResourceElement");

		return ((jobElements.getLength() == 0) && (resourceElements.getLength() != 0) && (flowElements.getLength() == 0) && (dagElements.getLength() == 0)
				&& (streamJobElements.getLength() == 0));
	}

	/** 得到Main Flow Node */
	private Node getMainFlowNode() {

		// Found the same way as the main JobElement, by the IsMainJob attribute.
		NodeList nl = this.doc.getElementsByTagName("FlowElement");
		for (int i = 0; i < nl.getLength(); i++) {
			Node flowNode = nl.item(i);

			String isMainJob = getAttrValue("IsMainJob", flowNode.getAttributes());
			if (Boolean.valueOf(isMainJob)) {
				return flowNode;
			}
		}

		return null;
	}

	/** 得到Main DAG Node */
	private Node getMainDAGNode() {

		NodeList nl = this.doc.getElementsByTagName("DAGElement");
		for (int i = 0; i < nl.getLength(); i++) {
			Node dagNode = nl.item(i);

			String isMainJob = getAttrValue("IsMainJob", dagNode.getAttributes());
			if (Boolean.valueOf(isMainJob)) {
				return dagNode;
			}
		}

		return null;
	}

	/** 得到StreamJob Node */
	private Node getStreamJobNode() {

		// The first StreamJobElement is used, or null when there is none.
		NodeList nl = this.doc.getElementsByTagName("StreamJobElement");
		if (nl.getLength() > 0) {
			return nl.item(0);
		}

		return null;
	}

	/** 得到StreamApi Node */
	private Node getStreamApiNode() {

		NodeList nl = this.doc.getElementsByTagName("StreamApiElement");
		if (nl.getLength() > 0) {
			return nl.item(0);
		}

		return null;
	}

	/** 給J Flow Designer 專用 */
	public Map<String, Object> checkJobForJFDesignerByUid(Node jobNode, boolean isMain) {

		/** 目前檢查用變數 */
		Map<String, Object> ret = new HashMap<String, Object>();
		// UID-based variant of checkJobForJFDesigner. The target job is read directly by the
		// file's JobUID, with no entity or category resolution and no name overrides. The result
		// map uses the same keys.
		Map<String, Object> jobRecord = new HashMap<String, Object>();
		Map<String, Object> jobExecutionRecord = new HashMap<String, Object>();
		Map<String, Object> jobNoteRecord = new HashMap<String, Object>();
		Vector<Map<String, Object>> jobStepRecords = new Vector<Map<String, Object>>();
		Map<String, Map<String, Object>> dbJobStepRecords = new LinkedHashMap<String, Map<String, Object>>(); // Key:Step Name, Value: Step

		/** 檔案資料 */
		String exportDate = this.getExportDateTime();
		Map<String, String> jobMap = this.parseNodeToMap(jobNode, "Job");
		Map<String, String> jobExecutionMap = this.parseNodeToMap(jobNode, "JobExecution");
		Map<String, String> jobNoteMap = this.parseNodeToMap(jobNode, "JobNote");
		Map<String, Map<String, String>> stepMap = this.parseStepNodeToMapByName(jobNode); // Key:Step Name ,Value:Map jobmap
		Map<String, Map<String, String>> stepDMMap = this.parseStepDMNodeToMap(jobNode); // Key:Step Uid ,Value:Map jobmap

		Map<String, String> busEntityMap = this.parseNodeToMap(jobNode, "BusEntity");
		Map<String, String> cateMap = this.parseNodeToMap(jobNode, "JobCategory");

		String fBusEntityName = busEntityMap.get("BusEntityName");
		String fCategoryName = cateMap.get("CategoryName");
		String fJobName = jobMap.get("JobName");

		/** 取出JobUid */
		String fJobUid = jobMap.get("JobUID");

		ret.put("BusinessEntityName", fBusEntityName);
		ret.put("CategoryName", fCategoryName);
		ret.put("JobName", fJobName);
		ret.put("ExportDate", exportDate);
		ret.put("JobUID", fJobUid);
		ret.put("isMainJob", isMain);

		/** 檢查Job是否存在 */
		try {
			// Only the JobUID lookup decides existence, so a job that sits in another category in
			// the target still matches here.
			this.dbJob.getRecord(this.conn, fJobUid, jobRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Job是否存在 */
		if (jobRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}

		/**Get DB Record */
		try {
			this.dbJobExecution.getRecord(this.conn, fJobUid, jobExecutionRecord);
			this.dbJobStep.getRecords(this.conn, fJobUid, jobStepRecords);
			this.dbJobNote.getRecord(this.conn, fJobUid, jobNoteRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 設定Step Records */
		putStepRecordsByName(jobStepRecords, dbJobStepRecords);

		/** 排除不需比對的欄位 */
		jobRecord.remove("Status");
		jobMap.remove("Status");

		// JobUID stays in the job maps since both sides share it. Only Status and CategoryUID are
		// removed, so a category change alone does not count as Diff.
		jobRecord.remove("CategoryUID");
		jobMap.remove("CategoryUID");

		jobExecutionRecord.remove("JobUID");
		jobExecutionMap.remove("JobUID");

		jobNoteRecord.remove("JobUID");
		jobNoteMap.remove("JobUID");

		jobExecutionMap.remove("LastCheckDatetime");
		jobExecutionRecord.remove("LastCheckDatetime");

		boolean bJobCheckResult = check(IDBJob.COLUMN_NAMES, jobMap, jobRecord);
		boolean bJobExecutionCheckResult = check(IDBJobExecution.COLUMN_NAMES, jobExecutionMap, jobExecutionRecord);
		boolean bJobNoteResult = check(IDBJobNote.COLUMN_NAMES, jobNoteMap, jobNoteRecord);

		boolean bJobTotle = bJobCheckResult && bJobExecutionCheckResult && bJobNoteResult;

		ret.put("JobCheck_Result", bJobTotle);

		if (!bJobCheckResult) {
			ret.put("JobCheck_Job", false);
			ret.put("JobCheck_Job_Column", IDBJob.COLUMN_NAMES);
			ret.put("JobCheck_Job_File", jobMap);
			ret.put("JobCheck_Job_DB", jobRecord);
		} else {
			ret.put("JobCheck_Job", true);
		}

		if (!bJobExecutionCheckResult) {
			ret.put("JobCheck_JobExecution", false);
			ret.put("JobCheck_JobExecution_Column", IDBJobExecution.COLUMN_NAMES);
			ret.put("JobCheck_JobExecution_File", jobExecutionMap);
			ret.put("JobCheck_JobExecution_DB", jobExecutionRecord);
		} else {
			ret.put("JobCheck_JobExecution", true);
		}

		if (!bJobNoteResult) {
			ret.put("JobCheck_JobNote", false);
			ret.put("JobCheck_JobNote_Column", IDBJobNote.COLUMN_NAMES);
			ret.put("JobCheck_JobNote_File", jobNoteMap);
			ret.put("JobCheck_JobNote_DB", jobNoteRecord);
		} else {
			ret.put("JobCheck_JobNote", true);
		}

		boolean bStepIsDiff = false;
		List<Map<String, Object>> stepList = new ArrayList<Map<String, Object>>();

		/** 檢查Step */
		for (Entry<String, Map<String, String>> m : stepMap.entrySet()) {
			Map<String, Object> stepRetMap = new HashMap<String, Object>();

			String stepName = m.getKey();

			Map<String, String> sourceStepMap = m.getValue();

			String stepUid = sourceStepMap.get("StepUID");
			String stepType = sourceStepMap.get("StepType");

			Map<String, Object> dbRecord = dbJobStepRecords.get(stepName);

			stepRetMap.put("StepName", stepName);
			if (dbRecord == null) {
				stepRetMap.put("CheckType", "TNE");
				stepList.add(stepRetMap);
				bStepIsDiff = true;
				continue;
			} else {
				
				dbRecord.remove("JobUID");
				String dbStepUid = (String)dbRecord.remove("StepUID");
				
				sourceStepMap.remove("JobUID");
				sourceStepMap.remove("StepUID");

				// Steps are still paired by name, but compared with IDBJobStep.COLUMN_NAMES after
				// StepUID and JobUID are removed from both sides.
				boolean bStpeCheckResult = check(IDBJobStep.COLUMN_NAMES, sourceStepMap, dbRecord);

				if (!bStpeCheckResult) {
					stepRetMap.put("StepCheck_JobStep", false);
					stepRetMap.put("StepCheck_JobStep_Column", IDBJobStep.COLUMN_NAMES);
					stepRetMap.put("StepCheck_JobStep_File", sourceStepMap);
					stepRetMap.put("StepCheck_JobStep_DB", dbRecord);
				} else {
					stepRetMap.put("StepCheck_JobStep", true);
				}

				boolean bStpeDMCheckResult = true;
				/** 當StepType是B才去讀JobStepDM */
				if ("B".equals(stepType)) {
					Map<String, Object> stpeDmRecord = new HashMap<String, Object>();
					try {
						this.dbJobStepDM.getRecord(this.conn, dbStepUid, stpeDmRecord);
					} catch (SQLException e) {
						// do nothing
					}

					Map<String, String> sourceStepDMMap = stepDMMap.get(stepUid);
					
					sourceStepDMMap.remove("StepUID");
					stpeDmRecord.remove("StepUID");
					
					bStpeDMCheckResult = check(IDBJobStepDM.COLUMN_NAMES, sourceStepDMMap, stpeDmRecord);

					if (!bStpeDMCheckResult) {
						stepRetMap.put("StepCheck_JobStepDM", false);
						stepRetMap.put("StepCheck_JobStepDM_Column", IDBJobStepDM.COLUMN_NAMES);
						stepRetMap.put("StepCheck_JobStepDM_File", sourceStepDMMap);
						stepRetMap.put("StepCheck_JobStepDM_DB", stpeDmRecord);
					} else {
						stepRetMap.put("StepCheck_JobStepDM", true);
					}
				}

				boolean bStepTotle = (bStpeDMCheckResult && bStpeCheckResult);

				if (!bStepTotle) {
					stepRetMap.put("CheckType", "Diff");
					bStepIsDiff = true;
				} else {
					stepRetMap.put("CheckType", "OK");
				}

				stepRetMap.put("StepCheck_Result", bStepTotle);
				stepList.add(stepRetMap);
			}
		}

		/** 檢查Source裡是否存在DB裡的Step */
		for (Map<String, Object> m : jobStepRecords) {
			String stepName = "" + m.get("StepName");
			Map<String, Object> stepRetMap = new HashMap<String, Object>();

			stepRetMap.put("StepName", stepName);
			Map<String, String> sourceMap = stepMap.get(stepName);
			if (sourceMap == null) {
				stepRetMap.put("CheckType", "SNE");
				stepList.add(stepRetMap);
				bStepIsDiff = true;
			}
		}

		if (bJobTotle && !bStepIsDiff) {
			ret.put("Mode", "");
		} else {
			ret.put("Mode", "Update");
		}

		ret.put("StepCheck_Result", !bStepIsDiff);
		ret.put("StepCheck_ListData", stepList);
		ret.put("Check", true);

		return ret;
	}

	/** 給J Flow Designer 專用 */
	public Map<String, Object> checkFlowForJFDesignerByUid(Node flowNode, boolean isMain) {
		/** 目前檢查用變數 */
		Map<String, Object> ret = new HashMap<String, Object>();
		// Flow counterpart keyed by the file's JobFlowUID. The flow, its map row and its execution
		// row are read with that UID and compared after the same removals as in the name-based
		// check.
		Map<String, Object> dbFlowRecord = new HashMap<String, Object>();
		Map<String, Object> dbFlowMapRecord = new HashMap<String, Object>();
		Map<String, Object> dbJobExecutionRecord = new HashMap<String, Object>();

		/** 檔案資料 */
		String exportDate = this.getExportDateTime();
		Map<String, String> fFlowRecord = this.parseNodeToMap(flowNode, "JobFlow");
		Map<String, String> fFlowMapRecord = this.parseNodeToMap(flowNode, "JobFlowMap");
		Map<String, String> jobExecutionMap = this.parseNodeToMap(flowNode, "JobExecution");

		Map<String, String> busEntityMap = this.parseNodeToMap(flowNode, "BusEntity");
		Map<String, String> cateMap = this.parseNodeToMap(flowNode, "JobCategory");

		String fBusEntityName = busEntityMap.get("BusEntityName");
		String fCategoryName = cateMap.get("CategoryName");
		String fFlowName = fFlowRecord.get("FlowName");

		/** 取出FlowUid */
		String fFlowUid = fFlowRecord.get("JobFlowUID");

		ret.put("BusinessEntityName", fBusEntityName);
		ret.put("CategoryName", fCategoryName);
		ret.put("FlowName", fFlowName);
		ret.put("ExportDate", exportDate);
		ret.put("FlowUID", fFlowUid);
		ret.put("isMainJob", isMain);

		/** 檢查Flow是否存在 */
		try {
			this.dbJobFlow.getRecord(this.conn, fFlowUid, dbFlowRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查Flow是否存在 */
		if (dbFlowRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}

		/**Get DB Record */
		try {
			this.dbJobExecution.getRecord(this.conn, fFlowUid, dbJobExecutionRecord);
			this.dbFlowMap.getRecord(this.conn, fFlowUid, dbFlowMapRecord);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 排除不需比對的欄位 */
		dbFlowRecord.remove("Status");
		fFlowRecord.remove("Status");

		dbFlowRecord.remove("JobFlowUID");
		fFlowRecord.remove("JobFlowUID");

		fFlowMapRecord.remove("JobFlowUID");
		dbFlowMapRecord.remove("JobFlowUID");

		dbFlowRecord.remove("CategoryUID");
		fFlowRecord.remove("CategoryUID");

		dbJobExecutionRecord.remove("JobUID");
		jobExecutionMap.remove("JobUID");

		dbJobExecutionRecord.remove("LastCheckDatetime");
		jobExecutionMap.remove("LastCheckDatetime");

		boolean bFlowCheckResult = check(IDBJobFlow.COLUMN_NAMES, fFlowRecord, dbFlowRecord);
		boolean bFlowMapCheckResult = check(IDBFlowMap.COLUMN_NAMES, fFlowMapRecord, dbFlowMapRecord);
		boolean bJobExecutionCheckResult = check(IDBJobExecution.COLUMN_NAMES, jobExecutionMap, dbJobExecutionRecord);

		boolean bFlowTotle = bFlowCheckResult && bJobExecutionCheckResult && bFlowMapCheckResult;

		ret.put("FlowCheck_Result", bFlowTotle);

		if (!bFlowCheckResult) {
			ret.put("FlowCheck_Flow", false);
			ret.put("FlowCheck_Flow_Column", IDBJobFlow.COLUMN_NAMES);
			ret.put("FlowCheck_Flow_File", fFlowRecord);
			ret.put("FlowCheck_Flow_DB", dbFlowRecord);
		} else {
			ret.put("FlowCheck_Flow", true);
		}

		if (!bJobExecutionCheckResult) {
			ret.put("FlowCheck_JobExecution", false);
			ret.put("FlowCheck_JobExecution_Column", IDBJobExecution.COLUMN_NAMES);
			ret.put("FlowCheck_JobExecution_File", jobExecutionMap);
			ret.put("FlowCheck_JobExecution_DB", dbJobExecutionRecord);
		} else {
			ret.put("FlowCheck_JobExecution", true);
		}

		if (!bFlowMapCheckResult) {
			ret.put("FlowCheck_FlowMap", false);
			ret.put("FlowCheck_FlowMap_Column", IDBFlowMap.COLUMN_NAMES);
			ret.put("FlowCheck_FlowMap_File", fFlowMapRecord);
			ret.put("FlowCheck_FlowMap_DB", dbFlowMapRecord);
		} else {
			ret.put("FlowCheck_FlowMap", true);
		}

		if (bFlowTotle) {
			ret.put("Mode", "");
		} else {
			ret.put("Mode", "Update");
		}

		ret.put("Check", true);

		return ret;
	}

	/** 給J Flow Designer 專用 */
	public Map<String, Object> checkDAGForJFDesignerByUid(Node dagNode, boolean isMain) {
		/** 目前檢查用變數 */
		Map<String, Object> ret = new HashMap<String, Object>();
		// DAG counterpart keyed by the file's JobDAGUID, comparing the JobDAG, JobDAGMap and
		// JobExecution rows.
		Map<String, Object> dbDAGRecord = new HashMap<String, Object>();
		Map<String, Object> dbDAGMapRecord = new HashMap<String, Object>();
		Map<String, Object> dbJobExecutionRecord = new HashMap<String, Object>();

		/** 檔案資料 */
		String exportDate = this.getExportDateTime();
		Map<String, String> dDAGRecord = this.parseNodeToMap(dagNode, "JobDAG");
		Map<String, String> dDAGMapRecord = this.parseNodeToMap(dagNode, "JobDAGMap");
		Map<String, String> jobExecutionMap = this.parseNodeToMap(dagNode, "JobExecution");

		Map<String, String> busEntityMap = this.parseNodeToMap(dagNode, "BusEntity");
		Map<String, String> cateMap = this.parseNodeToMap(dagNode, "JobCategory");

		String fBusEntityName = busEntityMap.get("BusEntityName");
		String fCategoryName = cateMap.get("CategoryName");
		String dDAGName = dDAGRecord.get("DAGName");

		/** 取出DAGUid */
		String dDAGUid = dDAGRecord.get("JobDAGUID");

		ret.put("BusinessEntityName", fBusEntityName);
		ret.put("CategoryName", fCategoryName);
		ret.put("DAGName", dDAGName);
		ret.put("ExportDate", exportDate);
		ret.put("DAGUID", dDAGUid);
		ret.put("isMainJob", isMain);

		/** 檢查DAG是否存在 */
		try {
			this.dbJobDAG.getRecord(this.conn, dDAGUid, dbDAGRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 檢查DAG是否存在 */
		if (dbDAGRecord.size() == 0) {
			ret.put("CheckType", "");
			ret.put("Mode", "Add");
			ret.put("Check", false);
			return ret;
		}

		/**Get DB Record */
		try {
			this.dbJobExecution.getRecord(this.conn, dDAGUid, dbJobExecutionRecord);
			this.dbDAGMap.getRecord(this.conn, dDAGUid, dbDAGMapRecord);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		/** 排除不需比對的欄位 */
		dbDAGRecord.remove("Status");
		dDAGRecord.remove("Status");

		dbDAGRecord.remove("JobDAGUID");
		dDAGRecord.remove("JobDAGUID");

		dDAGMapRecord.remove("JobDAGUID");
		dbDAGMapRecord.remove("JobDAGUID");

		dbDAGRecord.remove("CategoryUID");
		dDAGRecord.remove("CategoryUID");

		dbJobExecutionRecord.remove("JobUID");
		jobExecutionMap.remove("JobUID");

		dbJobExecutionRecord.remove("LastCheckDatetime");
		jobExecutionMap.remove("LastCheckDatetime");

		boolean bDAGCheckResult = check(IDBJobDAG.COLUMN_NAMES, dDAGRecord, dbDAGRecord);
		boolean bDAGMapCheckResult = check(IDBDAGMap.COLUMN_NAMES, dDAGMapRecord, dbDAGMapRecord);
		boolean bJobExecutionCheckResult = check(IDBJobExecution.COLUMN_NAMES, jobExecutionMap, dbJobExecutionRecord);

		boolean bDAGTotle = bDAGCheckResult && bJobExecutionCheckResult && bDAGMapCheckResult;

		ret.put("DAGCheck_Result", bDAGTotle);

		if (!bDAGCheckResult) {
			ret.put("DAGCheck_DAG", false);
			ret.put("DAGCheck_DAG_Column", IDBJobDAG.COLUMN_NAMES);
			ret.put("DAGCheck_DAG_File", dDAGRecord);
			ret.put("DAGCheck_DAG_DB", dbDAGRecord);
		} else {
			ret.put("DAGCheck_DAG", true);
		}

		if (!bJobExecutionCheckResult) {
			ret.put("DAGCheck_JobExecution", false);
			ret.put("DAGCheck_JobExecution_Column", IDBJobExecution.COLUMN_NAMES);
			ret.put("DAGCheck_JobExecution_File", jobExecutionMap);
			ret.put("DAGCheck_JobExecution_DB", dbJobExecutionRecord);
		} else {
			ret.put("DAGCheck_JobExecution", true);
		}

		if (!bDAGMapCheckResult) {
			ret.put("DAGCheck_DAGMap", false);
			ret.put("DAGCheck_DAGMap_Column", IDBDAGMap.COLUMN_NAMES);
			ret.put("DAGCheck_DAGMap_File", dDAGMapRecord);
			ret.put("DAGCheck_DAGMap_DB", dbDAGMapRecord);
		} else {
			ret.put("DAGCheck_DAGMap", true);
		}

		if (bDAGTotle) {
			ret.put("Mode", "");
		} else {
			ret.put("Mode", "Update");
		}

		ret.put("Check", true);

		return ret;
	}

	/** 設定Step Records: each target step by name, with its statistics (without LastUpdateTime and StepUID) merged in. */
	private void putStepRecordsByName(Vector<Map<String, Object>> jobStepRecords,
			Map<String, Map<String, Object>> dbJobStepRecords) {
		// Names and UIDs are taken with "" +, so a null value becomes "null". A failed statistic
		// read leaves the step row without timing columns.
		for (Map<String, Object> m : jobStepRecords) {
			String stepName = "" + m.get("StepName");
			String uid = "" + m.get("StepUID");

			/** 將執行時間資料存入 */
			Map<String, Object> rec = new HashMap<String, Object>();
			try {
				this.dbStepStatistic.getRecord(this.conn, uid, rec);
				rec.remove("LastUpdateTime");
				rec.remove("StepUID");
				m.putAll(rec);
			} catch (SQLException e) {
				// do nothing
			}

			// Keyed by name, so of two target steps with the same name only the later one is kept.
			// The stored map is the same object held in jobStepRecords, so callers' removals on it
			// show up in that list too.
			dbJobStepRecords.put(stepName, m);
		}
	}
}
