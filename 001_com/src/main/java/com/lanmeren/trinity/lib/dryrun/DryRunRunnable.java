/*
 * Simulates one day of scheduling for jobs, flows and job DAGs, and streams its progress and
 * outcome to a server-sent-event emitter. run drives three phases. loadData copies frequencies,
 * calendars, exclude windows, agents, aliases, mutexes, streams and dependency rules into instance
 * maps. The statistics methods turn every item scheduled on the selected date into one
 * DryRunJobFlowDAG entry per start time. dryRun then steps through minutes 0 to 1439, moving
 * entries through per-item queues in states W, R and S; finished entries become record rows and
 * unfinished ones become warnings in the result sent at the end.
 */
package com.lanmeren.trinity.lib.dryrun;

import com.lanmeren.trinity.dao.IBusEntityDAO;
import com.lanmeren.trinity.dao.IDryRunService;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.dao.IMutexDAO;
import com.lanmeren.trinity.dependency.Dependency;
import com.lanmeren.trinity.lib.jobexecution.DateRule;
import com.lanmeren.trinity.lib.jobexecution.DateRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.TimeRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.preview.DateSchemeUtil;
import com.lanmeren.trinity.lib.jobexecution.preview.DateTaskBean;
import com.lanmeren.trinity.lib.jobexecution.preview.TimeIntervalBean;
import com.lanmeren.trinity.lib.util.SystemDataGenerator;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.model.DryRunRecordDTO;
import com.lanmeren.trinity.web.model.DryRunResultDTO;
import com.lanmeren.trinity.web.model.DryRunWarnDTO;
import java.io.IOException;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runnable whose whole state lives in the instance fields below; no method is synchronized, so one
 * instance serves one run on one thread. Besides run and init, the public methods
 * getFlowJobStatus, getDAGJobStatus and getJobExecution read that state. DryRunFlowRunner and
 * DryRunJobDAGRunner are constructed with this instance.
 */
@Service
@Scope("prototype")
public class DryRunRunnable implements Runnable {

	/**
	 * Controls both println and printFisish; while it is false, no timing or step text is written
	 * to standard output.
	 */
	private boolean debug = false;

	/**
	 * Type codes as stored on each DryRunJobFlowDAG through setType: J for a job, F for a flow, JD
	 * for a job DAG.
	 */
	private final String TYPE_JOB = "J";
	private final String TYPE_FLOW = "F";
	private final String TYPE_JOBDAG = "JD";

	/**
	 * Schedule-type codes shown in parentheses after a record's schedule time: JS for
	 * stream-triggered, JF for flow-triggered and JD for DAG-triggered entries; JD is also the DAG
	 * type code.
	 */
	private final String SCHEDULE_JOB_STREAM = "JS";
	private final String SCHEDULE_JOB_FLOW = "JF";
	private final String SCHEDULE_JOB_JOBDAG = "JD";

	private final String DATE_FORMATE1 = "yyyy-MM-dd HH:mm";
	private final String DATE_FORMATE2 = "yyyy-MM-dd";
	private final String DATE_FORMATE3 = "yyyyMMddHHmm";
	/**
	 * Formats only the time of day, so record and warning rows show schedule, start and end as
	 * HH:mm without the date.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");

	/**
	 * Day being simulated, as given to init. It is parsed by changeYYYYMMDD2Calendar both for
	 * today and for every schedule start, and it is stored as a job's last transaction date when
	 * that job succeeds.
	 */
	private String selectedDate;

	@Autowired
	private IDryRunService dryRunService;
	@Autowired
	private IHelpDAO helpDAO;
	@Autowired
	private IJobDAO jobDAO;
	@Autowired
	private IMutexDAO mutexDAO;
	@Autowired
	private IBusEntityDAO busEntityDAO;

	/**
	 * Frequency-driven jobs, flows and DAGs from dryRunService; loadData appends the
	 * alias-frequency rows of each kind to the same vector.
	 */
	private Vector<Map<String, Object>> freqJob;
	private Vector<Map<String, Object>> freqFlow;
	private Vector<Map<String, Object>> freqJobDAG;

	/**
	 * Execution-rule-driven jobs, flows and DAGs; their date and time rules come from
	 * jobExecutionDataMap under the same uid.
	 */
	private Vector<Map<String, Object>> execJob;
	private Vector<Map<String, Object>> execFlow;
	private Vector<Map<String, Object>> execJobDAG;

	/**
	 * Elapse time per uid from dryRunService; getJobElapseTime falls back to 1 when a uid has no
	 * entry.
	 */
	private Map<String, Integer> jobElapseTimeMap;
	/**
	 * Last transaction date string per uid. It is seeded by getJobLastSuccessTXDate during
	 * statistics, replaced by selectedDate on each success, and read by getJobLastTXDate during
	 * dependency checks.
	 */
	private Map<String, String> jobLastSuccessTXDate = new HashMap<String, String>();

	/**
	 * The selected date as a Calendar. Every method that needs a time of day clones it first, so
	 * it is never changed itself; thisMonth is 1-based.
	 */
	public Calendar today;
	private int thisYear;
	private int thisMonth;
	private int thisDay;
	/**
	 * Execution rule rows keyed by JobUID. Flows and DAGs are looked up here by their own uid too,
	 * so each execution-driven item needs a row.
	 */
	private Map<String, Map<String, Object>> jobExecutionDataMap = new HashMap<String, Map<String, Object>>();
	/**
	 * Frequency rows keyed by FrequencyUID, for active frequencies only; the matching header
	 * record is kept in frequencyMap.
	 */
	private Map<String, Vector<Map<String, Object>>> frequencyListMap = new HashMap<String, Vector<Map<String, Object>>>();
	private Map<String, Map<String, Object>> frequencyMap = new HashMap<String, Map<String, Object>>();
	/**
	 * Day rows per working calendar uid, for active calendars only, plus the built-in SYSTEMDAY
	 * calendar that loadData generates.
	 */
	private Map<String, Vector<Map<String, Object>>> wcalendarListMap = new HashMap<String, Vector<Map<String, Object>>>();
	/**
	 * Exclude-window rows per exclude frequency uid; each row supplies StartTime and EndTime to
	 * getExcludeTime.
	 */
	private Map<String, Vector<Map<String, Object>>> excludeFrequencyListMap = new HashMap<String, Vector<Map<String, Object>>>();

	/**
	 * Active dependency rule rows grouped by the dependent JobUID; each row carries Rule and
	 * DepJobUID.
	 */
	private Map<String, Vector<Map<String, Object>>> jobDependencyMap = new HashMap<String, Vector<Map<String, Object>>>();

	/**
	 * Member rows of each active mutex, keyed by MutexUID; the rows carry JobUID, MajorJob and
	 * Activate.
	 */
	private Map<String, Vector<Map<String, Object>>> mutexJobListMap = new HashMap<String, Vector<Map<String, Object>>>();

	/**
	 * Active stream rows keyed by the upstream uid; each StreamJobUID is queued when that upstream
	 * finishes.
	 */
	private Map<String, Vector<Map<String, Object>>> jobStreamListMap = new HashMap<String, Vector<Map<String, Object>>>();

	/**
	 * Category records keyed by CategoryUID, giving bus entity and category names and the
	 * BusEntityUID used to choose an alias map.
	 */
	private Map<String, Map<String, Object>> busEntityCategoryMap = new HashMap<String, Map<String, Object>>();

	/**
	 * Maximum concurrent jobs per agent uid; real and virtual agents share this key space.
	 */
	private Map<String, Integer> jcsAgentMaxJobMap = new HashMap<String, Integer>();

	/**
	 * Exclude-frequency uids linked to each job, flow, DAG and frequency; getExcludeTime merges
	 * the windows they name with the global list.
	 */
	private Map<String, List<String>> jobExcludeMap = new HashMap<String, List<String>>();
	private Map<String, List<String>> jobFlowExcludeMap = new HashMap<String, List<String>>();
	private Map<String, List<String>> jobDAGExcludeMap = new HashMap<String, List<String>>();
	private Map<String, List<String>> freqExcludeMap = new HashMap<String, List<String>>();

	/**
	 * Every entry produced by the statistics phase. dryRun sorts and buckets it by minute, and run
	 * reports an error when it is still empty at the end.
	 */
	private List<DryRunJobFlowDAG> jfTotalList = new ArrayList<DryRunJobFlowDAG>();

	/**
	 * Alias name to agent uid for aliases whose parent is global.
	 */
	private Map<String, String> globalAgentAliasMap = new HashMap<String, String>();
	/**
	 * Per parent uid, matched against an entry's BusEntityUID: a copy of the global aliases
	 * overlaid with that parent's own aliases.
	 */
	private Map<String, Map<String, String>> aliasAgentMap = new HashMap<String, Map<String, String>>();

	/**
	 * Display name bus::category::name per job uid, used in dependency messages.
	 */
	private Map<String, String> jobNameMap = new HashMap<String, String>();

	/**
	 * Template entry per uid, holding the last one put by the statistics methods; getJobVO clones
	 * it for triggered runs.
	 */
	private Map<String, DryRunJobFlowDAG> jobRecordMap = new HashMap<String, DryRunJobFlowDAG>();

	/**
	 * Template entries for flows and DAGs, read by getFlowVO and getJobDAGVO before they fall back
	 * to the database.
	 */
	private Map<String, DryRunJobFlowDAG> flowRecordMap = new HashMap<String, DryRunJobFlowDAG>();

	private Map<String, DryRunJobFlowDAG> jobDAGRecordMap = new HashMap<String, DryRunJobFlowDAG>();

	/**
	 * Rows of the exclude frequency whose uid is exactly global; getExcludeTime adds them for
	 * every item.
	 */
	private Vector<Map<String, Object>> globalExcludeFrequencyList;
	/**
	 * Per uid FIFO of entries. The head is the run in progress or just finished (R or S), or a
	 * waiting one (W); later entries wait behind it. Almost every check method inspects only the
	 * heads.
	 */
	private Map<String, LinkedList<DryRunJobFlowDAG>> runningJobQueueMap = new HashMap<String, LinkedList<DryRunJobFlowDAG>>();

	/**
	 * Flow uid to the job entries, keyed by job uid, that finished inside that flow's current run;
	 * getFlowJobStatus reads it and clearFlowStatus drains it into the records.
	 */
	private Map<String, Map<String, DryRunJobFlowDAG>> flowFinishMap = new HashMap<String, Map<String, DryRunJobFlowDAG>>();

	/**
	 * Same as flowFinishMap for job DAG runs, read by getDAGJobStatus and drained by
	 * clearJobDAGStatus.
	 */
	private Map<String, Map<String, DryRunJobFlowDAG>> jobDAGFinishMap = new HashMap<String, Map<String, DryRunJobFlowDAG>>();

	/**
	 * Minute of day to entries created while simulating: stream-triggered runs and next interval
	 * runs. dryRun merges them with that minute's scheduled entries.
	 */
	private Map<Integer, List<DryRunJobFlowDAG>> insertJobMap = new HashMap<Integer, List<DryRunJobFlowDAG>>();

	/**
	 * Jobs currently running per resolved agent uid, raised by agentAdd and lowered by
	 * agentRemove.
	 */
	private Map<String, Integer> agentRunningCount = new HashMap<String, Integer>();

	/**
	 * Finished runs formatted for the result, filled only by addToFinish.
	 */
	private List<DryRunRecordDTO> recordList = new ArrayList<DryRunRecordDTO>();

	/**
	 * Run counter per uid; getRunCount hands out 1, 2, 3 and so on.
	 */
	private Map<String, Integer> runCount = new HashMap<String, Integer>();

	private DryRunResultDTO result = new DryRunResultDTO();

	/**
	 * Final progress label, the done/total count, sent with the 100 percent update.
	 */
	private String lastMsg = "";

	/**
	 * When true, stream-triggered items are queued only if their own execution rules select the
	 * day, as decided by checkDownStreamJobFlow.
	 */
	private boolean applyDateRule = false;

	private SseEmitter emitter;

	/**
	 * Denominator of the 50 to 100 percent progress. It starts at the number of scheduled entries
	 * and grows with each triggered, interval or flow/DAG child run.
	 */
	private int totalJobCount = 0;

	/**
	 * Empties every collected map and list and replaces result. Fields that loadData or dryRun
	 * assign outright (the freq and exec vectors, jobElapseTimeMap, today and its parts,
	 * totalJobCount, lastMsg) are left to those steps.
	 */
	private void clearData() {
		jobLastSuccessTXDate.clear();
		jobExecutionDataMap.clear();
		frequencyListMap.clear();
		frequencyMap.clear();
		wcalendarListMap.clear();
		excludeFrequencyListMap.clear();
		jobDependencyMap.clear();
		mutexJobListMap.clear();
		jobStreamListMap.clear();
		busEntityCategoryMap.clear();
		jcsAgentMaxJobMap.clear();
		jobExcludeMap.clear();
		jobFlowExcludeMap.clear();
		jobDAGExcludeMap.clear();
		freqExcludeMap.clear();
		jfTotalList.clear();
		globalAgentAliasMap.clear();
		aliasAgentMap.clear();
		jobNameMap.clear();
		jobRecordMap.clear();
		flowRecordMap.clear();
		jobDAGRecordMap.clear();
		// Null until a run has loaded a global exclude row, hence the guard.
		if (globalExcludeFrequencyList != null) {
			globalExcludeFrequencyList.clear();
		}
		runningJobQueueMap.clear();
		flowFinishMap.clear();
		jobDAGFinishMap.clear();
		insertJobMap.clear();
		agentRunningCount.clear();
		recordList.clear();
		runCount.clear();
		result = new DryRunResultDTO();
	}

	/**
	 * Spring makes a new instance of this service for each lookup, so runs do not share these
	 * fields. Call init before the run to bind the emitter and date and to reset the collected state.
	 */
	public void init(SseEmitter emitter, String selectedDate, boolean applyDateRule) {
		this.emitter = emitter;
		this.selectedDate = selectedDate;
		this.applyDateRule = applyDateRule;
		// Clearing after binding lets a reused instance start a run with no entries, records or
		// counters left from an earlier run.
		clearData();
	}

	/**
	 * Sends progress 0 before loading, 20 before statistics, 50 before the simulation and 100 with
	 * the final count, then the result. An exception is only printed; no completion message is
	 * sent for it unless no entries were collected.
	 */
	@Override
	public void run() {
		try {
			sendPercentage(0, "Load data");
			Date d1 = new Date();

			loadData();

			Date d2 = new Date();
			// Timing lines are printed only in debug mode; the text gives seconds.
			println("Load data " + (d2.getTime() - d1.getTime()) / 1000f + " 秒");

			sendPercentage(20, "Statistics Job/Flow/JobDAG");

			statisticsJobFlow();

			Date d3 = new Date();
			println("Statistics Job/Flow " + (d3.getTime() - d2.getTime()) / 1000f + " 秒");

			println("需要排程 Job/Flow/JobDAG 數量 : " + jfTotalList.size());

			sendPercentage(50, "Rry Run");
			dryRun();

			Date d4 = new Date();
			println("Rry Run " + (d4.getTime() - d3.getTime()) / 1000f + " 秒");

			sendPercentage(100, lastMsg);
			sendComplate(result);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path: with no scheduled entries, the client gets an error telling
			// it to set frequencies or execution times.
			if (jfTotalList.size() == 0) {
				sendComplateWithError("Please set job/flow frequency or execution time.");
			}
		}
	}

	/**
	 * Fills the lookup maps in a fixed order, sending progress 1 to 18. Each DAO result is grouped
	 * or indexed by uid, then cleared and nulled so that only the maps stay referenced. Order
	 * matters: the alias maps need the global pass first, and the statistics phase reads every map
	 * built here.
	 */
	@SuppressWarnings("unchecked")
	private void loadData() {
		try {

			// Calendar months are 0-based, so thisMonth adds 1 to give 1 to 12.
			today = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
			thisYear = today.get(Calendar.YEAR);
			thisMonth = today.get(Calendar.MONTH) + 1;
			thisDay = today.get(Calendar.DAY_OF_MONTH);

			Vector<Map<String, Object>> frequencyData = helpDAO.getDBFrequencyRecords();
			for (Map<String, Object> f : frequencyData) {
				String fUid = (String) f.get("FrequencyUID");
				String activate = (String) f.get("Activate");
				// Inactive frequencies get no entry in frequencyMap or frequencyListMap, so items
				// pointing at them find null there.
				if (!"1".equals(activate)) {
					continue;
				}
				// One extra DAO query per active frequency, for its rows.
				frequencyListMap.put(fUid, helpDAO.getDBFrequencyListRecords(fUid));
				frequencyMap.put(fUid, f);
			}
			frequencyData.clear();
			frequencyData = null;

			sendPercentage(1, "Load data");

			Vector<Map<String, Object>> exFreqData = helpDAO.getDBExcludeFrequencyRecords();

			for (Map<String, Object> f : exFreqData) {
				String activate = (String) f.get("Activate");
				if ("1".equals(activate)) {
					continue;
				}
				String efUid = (String) f.get("ExcludeFrequencyUID");
				efUid = efUid.trim();

				Vector<Map<String, Object>> rec = helpDAO.getDBExcludeFrequencyListRecords(efUid);

				excludeFrequencyListMap.put(efUid, rec);

				// The row with uid global is also kept apart so that getExcludeTime can apply it
				// to every item, whatever its own links.
				if ("global".equals(efUid)) {
					globalExcludeFrequencyList = rec;
				}
			}
			exFreqData.clear();
			exFreqData = null;

			sendPercentage(2, "Load data");

			// Groups job-to-exclude links as JobUID to a list of exclude uids. Repeated links are
			// kept, and the set built by getExcludeTime later drops the repeated windows.
			Vector<Map<String, Object>> jeRecords = helpDAO.getDBJobExcludeRecords();
			for (Map<String, Object> jer : jeRecords) {
				String jobUid = (String) jer.get("JobUID");
				String efUid = (String) jer.get("ExcludeFrequencyUID");
				List<String> tmp = jobExcludeMap.get(jobUid);
				if (tmp == null) {
					tmp = new ArrayList<String>();
					jobExcludeMap.put(jobUid, tmp);
				}
				tmp.add(efUid);
			}

			jeRecords.clear();
			jeRecords = null;

			sendPercentage(3, "Load data");

			// Same grouping for flows, keyed by JobFlowUID.
			Vector<Map<String, Object>> jfeRecords = helpDAO.getDBJobFlowExcludeRecords();
			for (Map<String, Object> jer : jfeRecords) {
				String jobFlowUid = (String) jer.get("JobFlowUID");
				String efUid = (String) jer.get("ExcludeFrequencyUID");
				List<String> tmp = jobFlowExcludeMap.get(jobFlowUid);
				if (tmp == null) {
					tmp = new ArrayList<String>();
					jobFlowExcludeMap.put(jobFlowUid, tmp);
				}
				tmp.add(efUid);
			}
			jfeRecords.clear();
			jfeRecords = null;

			// Same grouping for job DAGs, keyed by JobDAGUID.
			Vector<Map<String, Object>> jdeRecords = helpDAO.getDBJobDAGExcludeRecords();
			for (Map<String, Object> jer : jdeRecords) {
				String jobDAGUid = (String) jer.get("JobDAGUID");
				String efUid = (String) jer.get("ExcludeFrequencyUID");
				List<String> tmp = jobDAGExcludeMap.get(jobDAGUid);
				if (tmp == null) {
					tmp = new ArrayList<String>();
					jobDAGExcludeMap.put(jobDAGUid, tmp);
				}
				tmp.add(efUid);
			}
			jdeRecords.clear();
			jdeRecords = null;

			sendPercentage(4, "Load data");

			// Same grouping for frequencies, so every item on a frequency shares its exclude
			// windows.
			Vector<Map<String, Object>> feRecords = helpDAO.getDBFreqExcludeRecords();
			for (Map<String, Object> jer : feRecords) {
				String freqUid = (String) jer.get("FrequencyUID");
				String efUid = (String) jer.get("ExcludeFrequencyUID");
				List<String> tmp = freqExcludeMap.get(freqUid);
				if (tmp == null) {
					tmp = new ArrayList<String>();
					freqExcludeMap.put(freqUid, tmp);
				}
				tmp.add(efUid);
			}
			feRecords.clear();
			feRecords = null;

			sendPercentage(5, "Load data");

			// Only active working calendars get their day rows loaded.
			Vector<Map<String, Object>> wCalendarData = helpDAO.getDBWorkingCalendarRecords();
			for (Map<String, Object> f : wCalendarData) {
				String wUid = (String) f.get("WCalendarUID");
				String activate = (String) f.get("Activate");
				if (!"1".equals(activate)) {
					continue;
				}
				wcalendarListMap.put(wUid, helpDAO.getDBWorkingCalendarListRecords(wUid));
			}

			// Builds SYSTEMDAY, one row per day with YearNum, MonthNum and DayNum as Integers. It
			// follows the real clock, not selectedDate: it starts on day 1 of the previous month
			// and ends with 1 January of the year after the current one.
			Vector<Map<String, Object>> sourceData = new Vector<Map<String, Object>>();
			int plusY = 1;

			Calendar calendar = Calendar.getInstance();
			int nowYear = calendar.get(Calendar.YEAR);

			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DATE, 1);
			int newYear = calendar.get(Calendar.YEAR);

			// In January the previous month falls in last year, so year is one lower and plusY is
			// 2; in both cases the loop stops at 1 January of the year after the current one.
			if (nowYear != newYear) {
				plusY = 2;
			}
			int year = calendar.get(Calendar.YEAR);

			Integer y = -1;
			Integer m = -1;
			Integer d = -1;

			// The loop records the day, then advances. It ends right after recording 1 January of
			// the target year, so that day is included.
			while ((year + plusY) != y) {
				y = calendar.get(Calendar.YEAR);
				m = calendar.get(Calendar.MONTH) + 1;
				d = calendar.get(Calendar.DATE);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("YearNum", y);
				map.put("MonthNum", m);
				map.put("DayNum", d);

				sourceData.add(map);
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			wcalendarListMap.put("SYSTEMDAY", sourceData);

			wCalendarData.clear();
			wCalendarData = null;

			sendPercentage(6, "Load data");

			// Indexed by JobUID; if two rows share a uid, the later one wins.
			Vector<Map<String, Object>> jobExecutionData = jobDAO.getDBJobExecutionRecords();
			for (Map<String, Object> jer : jobExecutionData) {
				String jobUid = (String) jer.get("JobUID");
				jobExecutionDataMap.put(jobUid, jer);
			}
			jobExecutionData.clear();
			jobExecutionData = null;

			sendPercentage(7, "Load data");

			// Real agents first, then virtual agents; a virtual uid equal to a real one would
			// replace its limit.
			for (Map<String, Object> agent : helpDAO.getDBJCSAgentRecords()) {
				String agentUid = (String) agent.get("AgentUID");
				Integer maxJob = (Integer) agent.get("MaximumJob");
				jcsAgentMaxJobMap.put(agentUid, maxJob);
			}

			for (Map<String, Object> agent : helpDAO.getDBJCSVirtualAgentRecords()) {
				String agentUid = (String) agent.get("VirtualAgentUID");
				Integer maxJob = (Integer) agent.get("MaximumJob");
				jcsAgentMaxJobMap.put(agentUid, maxJob);
			}

			// Alias-frequency rows are appended to the same vector, so the statistics loops treat
			// both kinds alike.
			freqJob = dryRunService.getUseFrequencyJob();
			freqJob.addAll(dryRunService.getUseAliasFrequencyJob());

			sendPercentage(8, "Load data");

			execJob = dryRunService.getUseExecutionJob();

			sendPercentage(9, "Load data");

			freqFlow = dryRunService.getUseFrequencyFlow();
			freqFlow.addAll(dryRunService.getUseAliasFrequencyFlow());

			sendPercentage(10, "Load data");

			execFlow = dryRunService.getUseExecutionFlow();


			sendPercentage(11, "Load data");

			freqJobDAG = dryRunService.getUseFrequencyJobDAG();
			freqJobDAG.addAll(dryRunService.getUseAliasFrequencyJobDAG());

			sendPercentage(12, "Load data");

			execJobDAG = dryRunService.getUseExecutionJobDAG();

			sendPercentage(13, "Load data");

			// Only active dependency rules are grouped; an entry's hasDependency flag comes from
			// finding a group here.
			Vector<Map<String, Object>> dpRecords = jobDAO.getDBJobDependencyRuleRecords();
			for (Map<String, Object> sr : dpRecords) {
				String jobUid = (String) sr.get("JobUID");
				String activate = (String) sr.get("Activate");
				if (!"1".equals(activate)) {
					continue;
				}
				Vector<Map<String, Object>> tmp = jobDependencyMap.get(jobUid);
				if (tmp == null) {
					tmp = new Vector<Map<String, Object>>();
					jobDependencyMap.put(jobUid, tmp);
				}
				tmp.add(sr);

			}
			dpRecords.clear();
			dpRecords = null;

			sendPercentage(14, "Load data");

			// Loads the members of each active mutex, with one query per mutex.
			Vector<Map<String, Object>> mutexJob = mutexDAO.getDBMutexRecords();
			for (Map<String, Object> job : mutexJob) {
				String mutexUid = (String) job.get("MutexUID");
				String activate = (String) job.get("Activate");
				if (!"1".equals(activate)) {
					continue;
				}
				mutexJobListMap.put(mutexUid, mutexDAO.getDBMutexJobsByMutex(mutexUid));
			}
			mutexJob.clear();
			mutexJob = null;

			sendPercentage(15, "Load data");

			// Active streams grouped by their upstream JobUID; flows and DAGs read the same map by
			// their own uid.
			Vector<Map<String, Object>> stRecords = jobDAO.getDBJobStreamRecords();
			for (Map<String, Object> sr : stRecords) {
				String jobUid = (String) sr.get("JobUID");
				String activate = (String) sr.get("Activate");
				if (!"1".equals(activate)) {
					continue;
				}

				Vector<Map<String, Object>> tmp = jobStreamListMap.get(jobUid);
				if (tmp == null) {
					tmp = new Vector<Map<String, Object>>();
					jobStreamListMap.put(jobUid, tmp);
				}
				tmp.add(sr);
			}
			stRecords.clear();
			stRecords = null;

			sendPercentage(16, "Load data");

			jobElapseTimeMap = dryRunService.getJobElapseTime();

			sendPercentage(17, "Load data");

			// The first pass collects the global aliases so that the second pass can copy them
			// into each parent's map before adding the parent's own.
			Vector<Map<String, Object>> aliasAgentRecords = helpDAO.getAllAgentAliasRecords();

			for (Map<String, Object> record : aliasAgentRecords) {
				String aliasName = (String) record.get("aliasname");
				String agentUid = (String) record.get("objectuid");
				String parentuid = (String) record.get("parentuid");
				parentuid = parentuid.trim();

				if ("global".equals(parentuid.trim())) {
					globalAgentAliasMap.put(aliasName, agentUid);
				}
			}

			for (Map<String, Object> record : aliasAgentRecords) {
				String aliasName = (String) record.get("aliasname");
				String agentUid = (String) record.get("objectuid");
				String parentuid = (String) record.get("parentuid");
				parentuid = parentuid.trim();

				if ("global".equals(parentuid.trim())) {
					continue;
				}
				Map<String, String> map = aliasAgentMap.get(parentuid);
				if (map == null) {
					// Each parent map starts as a copy of the global aliases, so a parent alias
					// with the same name overrides the global one only for that parent.
					map = new HashMap<String, String>(globalAgentAliasMap);
					aliasAgentMap.put(parentuid, map);
				}
				// Parent-level alias names are trimmed before use as keys.
				map.put(aliasName.trim(), agentUid);
			}

			aliasAgentRecords.clear();
			aliasAgentRecords = null;

			sendPercentage(18, "Load data");

			Vector<Map<String, Object>> busCateRecords = busEntityDAO.getDBBusEntityCategoryRecords();

			for (Map<String, Object> record : busCateRecords) {
				String categoryUID = (String) record.get("CategoryUID");
				busEntityCategoryMap.put(categoryUID, record);
			}
			busCateRecords.clear();
			busCateRecords = null;

			// Asks the JVM to collect the large DAO result sets released above.
			System.gc();

		} catch (ConnectException e) {
			// connection failures are silently ignored
		} catch (Exception e) {
			// Any other failure stops loading at that point; run still continues with whatever
			// maps were filled.
			e.printStackTrace();
		}

	}

	/**
	 * The order decides which template wins in the record maps: execution items are expanded last,
	 * so for a uid present in both kinds its execution entry replaces the frequency one. Each
	 * method advances progress within its own five-point band from 20 to 50.
	 */
	private void statisticsJobFlow() {
		statisticsFrequencyJob();
		statisticsFrequencyFlow();
		statisticsFrequencyJobDAG();
		statisticsExecutionJob();
		statisticsExecutionFlow();
		statisticsExecutionJobDAG();

	}


	/**
	 * For each frequency job, asks DateSchemeUtil whether the frequency selects the chosen day. If
	 * it does, one entry is created per start time that passes the online, offline and exclude
	 * checks, and the job's last success transaction date, mutex groups, streams and dependency
	 * rules are recorded.
	 */
	private void statisticsFrequencyJob() {
		int total = freqJob.size();
		Float nowIndex = 0f;
		int count = 0;
		for (Map<String, Object> job : freqJob) {
			// The index is incremented before dividing, so progress runs from just above 20 to 25:
			// the 3rd of 12 jobs sends 20 + int(0.25 * 5) = 21, and the last sends 25.
			sendPercentage(20 + Float.valueOf((++nowIndex / total) * 5).intValue(), "Statistics Job/Flow/JobDAG");
			
			String type = "J";
			String jobUid = (String) job.get("JobUID");
			String jobName = (String) job.get("JobName");
			String agentUid = (String) job.get("AgentUID");
			String freqUid = (String) job.get("FrequencyUID");
			String busName = "";
			String busUid = "";
			String cateName = "";

			String cateUid = (String) job.get("CategoryUID");
			Integer priority = (Integer) job.get("Priority");
			Integer timeWindowBegin = (Integer) job.get("TimeWindowBegin");
			Integer timeWindowEnd = (Integer) job.get("TimeWindowEnd");
			String sOnlineDateTime = (String) job.get("OnlineDateTime");
			String sOfflineDateTime = (String) job.get("OfflineDateTime");
			Date onlineDateTime = null;
			Date offlineDateTime = null;
			String txDateRule = (String) job.get("TxDateRule");
			Integer txOffsetDay = (Integer) job.get("TxOffsetDay");
			List<String> mutexJobList = new ArrayList<>();
			List<String> jobStreamList = new ArrayList<>();
			List<Map<String, Object>> jobDependencyList = new ArrayList<>();
			boolean isFrequency = true;
			boolean isExecution = false;
			boolean hasJobStream = false;
			boolean hasMutexJob = false;
			boolean hasDependency = false;
			if (sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
				onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}
			if (sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
				offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}

			// The bus entity and category names stay empty strings when the category record is
			// empty.
			Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
			if (busRecord.size() != 0) {
				busUid = (String) busRecord.get("BusEntityUID");
				busName = (String) busRecord.get("BusEntityName");
				cateName = (String) busRecord.get("CategoryName");
			}

			// sourceData is the vector held in frequencyListMap, so calendar rows added below are
			// appended to that stored vector and remain in it for later items on the same
			// frequency.
			Vector<Map<String, Object>> sourceData = frequencyListMap.get(freqUid);
			Map<String, Object> freqRecord = frequencyMap.get(freqUid);
			String manuallyEdit = (String) freqRecord.get("ManuallyEdit");
			String byWCalendar = (String) freqRecord.get("ByWCalendar");
			String wcalendarUID = (String) freqRecord.get("WCalendarUID");

			if ("1".equals(byWCalendar)) {
				Vector<Map<String, Object>> wcData = wcalendarListMap.get(wcalendarUID.trim());
				sourceData.addAll(wcData);
			}
			// The range handed to initDataForFrequency runs from 00:00 one year before the
			// selected day to 23:59 on it; flows and DAGs pass a range starting on the selected
			// day. getJobLastSuccessTXDate below reads earlier months from this same dateUtil.
			Calendar onlineCal = (Calendar) today.clone();
			onlineCal.add(Calendar.YEAR, -1);
			onlineCal.set(Calendar.HOUR_OF_DAY, 0);
			onlineCal.set(Calendar.MINUTE, 0);
			onlineCal.set(Calendar.MILLISECOND, 0);
			Calendar offlineCal = (Calendar) today.clone();
			offlineCal.set(Calendar.HOUR_OF_DAY, 23);
			offlineCal.set(Calendar.MINUTE, 59);
			offlineCal.set(Calendar.MILLISECOND, 0);
			DateSchemeUtil dateUtil = new DateSchemeUtil();
			dateUtil.initDataForFrequency(sourceData, manuallyEdit, byWCalendar, onlineCal.getTime(),
					offlineCal.getTime());
			// Month data is keyed by the year plus a two-digit month: month 3 becomes 03, so a
			// year Y gives the key Y03.
			String strThisMonth = thisMonth < 10 ? "0" + thisMonth : "" + thisMonth;
			Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear + strThisMonth);
			// No data for this month or this day means the job is not scheduled on the selected
			// date, and it adds no entries.
			if (source == null || source.get(thisDay) == null) {
			} else {
				// Seeded once per scheduled job, before the simulation can overwrite it on
				// success.
				jobLastSuccessTXDate.put(jobUid, getJobLastSuccessTXDate(jobUid, dateUtil));
				
				// Scans every mutex group; the break stops at the job's row, so each group adds
				// its uid at most once.
				for (Map.Entry<String, Vector<Map<String, Object>>> muListEntry : mutexJobListMap.entrySet()) {
					String muUid = muListEntry.getKey();
					for (Map<String, Object> muList : muListEntry.getValue()) {
						String muJobUid = (String) muList.get("JobUID");
						if (muJobUid.equals(jobUid)) {
							hasMutexJob = true;
							mutexJobList.add(muUid);
							break;
						}
					}
				}

				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobUid);
				if (jsVector != null) {
					hasJobStream = true;
					for (Map<String, Object> record : jsVector) {
						String uid = (String) record.get("StreamJobUID");
						jobStreamList.add(uid);
					}
				}

				Vector<Map<String, Object>> dpVector = jobDependencyMap.get(jobUid);
				if (dpVector != null) {
					hasDependency = true;
					for (Map<String, Object> record : dpVector) {

						jobDependencyList.add(record);
					}
				}

				// Combines the job's own, its frequency's and the global exclude windows.
				Set<String> excludeTime = getExcludeTime(jobUid, freqUid);

				DateTaskBean dtb = source.get(thisDay);
				// One entry per start time of the day; each start is the selected date at the
				// interval's hour and minute.
				for (TimeIntervalBean tib : dtb.getTimeList()) {
					Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
					scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
					scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
					scheduleStartTime.set(Calendar.MILLISECOND, 0);

					// An entry is dropped when its start is before the online time, after the
					// offline time or inside an exclude window; a start exactly equal to the
					// online or offline time is kept.
					if ((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime.getTime().getTime())
							|| (offlineDateTime != null
									&& offlineDateTime.getTime() < scheduleStartTime.getTime().getTime())
							|| isInExcludeTime(scheduleStartTime.getTime(), excludeTime)) {
						continue;
					}
					// The mutex, stream and dependency lists and the exclude set are the same
					// objects for all of this job's entries.
					DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
					drVo.setJobAndFlowUid(jobUid);
					drVo.setJobAndFlowName(jobName);
					drVo.setType(type);
					drVo.setFrequencyUid(freqUid);
					drVo.setAgentUid(agentUid);
					drVo.setMutexUidList(mutexJobList);
					drVo.setJobSteamList(jobStreamList);
					drVo.setJobDependencyList(jobDependencyList);
					drVo.setTxDateRule(txDateRule);
					drVo.setTxOffsetDay(txOffsetDay);
					drVo.setPriority(priority);
					drVo.setFrequency(isFrequency);
					drVo.setExecution(isExecution);
					drVo.setMutexJob(hasMutexJob);
					drVo.setHasDependency(hasDependency);
					drVo.setHasJobStream(hasJobStream);
					drVo.setScheduleStartTime(scheduleStartTime.getTime());
					drVo.setStartTimeWindow(timeWindowBegin);
					drVo.setEndTimeWindow(timeWindowEnd);
					// Frequency-driven entries never repeat by interval.
					drVo.setIntervalJob(false);
					drVo.setInterval(0);
					drVo.setElapseTime(getJobElapseTime(jobUid));
					drVo.setExcludeTime(excludeTime);
					drVo.setBusEntityName(busName);
					drVo.setBusEntityUid(busUid);
					drVo.setCategoryName(cateName);
					drVo.setOnlineDatetime(onlineDateTime);
					drVo.setOfflineDatetime(offlineDateTime);
					// Full name, later shown in dependency failure messages.
					jobNameMap.put(jobUid, busName + "::" + cateName + "::" + jobName);
					// Overwritten for each start, so the template ends up as the job's last entry
					// of the day.
					jobRecordMap.put(jobUid, drVo);

					jfTotalList.add(drVo);
					count++;
				}
			}

		}
		println("Frequency Job count : " + count);

	}

	/**
	 * Same expansion for frequency flows, with flow defaults: priority 0, a full-day window 0 to
	 * 1439, no agent, mutex or dependency, and no last-success seeding. Progress runs from 25 to
	 * 30.
	 */
	private void statisticsFrequencyFlow() {
		int total = freqFlow.size();
		Float nowIndex = 0f;
		int count = 0;
		for (Map<String, Object> flow : freqFlow) {
			sendPercentage(25 + Float.valueOf((++nowIndex / total) * 5).intValue(), "Statistics Job/Flow/JobDAG");
			
			String type = "F";
			String jobFlowUid = (String) flow.get("JobFlowUID");
			String flowName = (String) flow.get("FlowName");
			String freqUid = (String) flow.get("FrequencyUID");
			String busName = "";
			String cateName = "";
			String cateUid = (String) flow.get("CategoryUID");
			String flowmap = (String) flow.get("FlowMap");
			// A flow map without any <job id element has no jobs to run, so the flow is skipped.
			if (flowmap == null || flowmap.indexOf("<job id") == -1) {
			} else {
				Integer priority = 0;
				Integer timeWindowBegin = 0;
				Integer timeWindowEnd = 1439;
				String sOnlineDateTime = (String) flow.get("OnlineDateTime");
				String sOfflineDateTime = (String) flow.get("OfflineDateTime");
				Date onlineDateTime = null;
				Date offlineDateTime = null;
				String txDateRule = (String) flow.get("TxDateRule");
				Integer txOffsetDay = (Integer) flow.get("TxOffsetDay");
				List<String> jobStreamList = new ArrayList<>();
				boolean isFrequency = true;
				boolean isExecution = false;
				boolean hasJobStream = false;
				boolean hasMutexJob = false;
				boolean hasDependency = false;
				if (sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
					onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}
				if (sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
					offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}

				Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
				if (busRecord.size() != 0) {
					busName = (String) busRecord.get("BusEntityName");
					cateName = (String) busRecord.get("CategoryName");
				}

				Vector<Map<String, Object>> sourceData = frequencyListMap.get(freqUid);
				Map<String, Object> freqRecord = frequencyMap.get(freqUid);
				String manuallyEdit = (String) freqRecord.get("ManuallyEdit");
				String byWCalendar = (String) freqRecord.get("ByWCalendar");
				String wcalendarUID = (String) freqRecord.get("WCalendarUID");

				if ("1".equals(byWCalendar)) {
					Vector<Map<String, Object>> wcData = wcalendarListMap.get(wcalendarUID.trim());
					sourceData.addAll(wcData);
				}
				// Unlike the job path, the range passed here starts at 00:00 of the selected day.
				Calendar onlineCal = (Calendar) today.clone();
				onlineCal.set(Calendar.HOUR_OF_DAY, 0);
				onlineCal.set(Calendar.MINUTE, 0);
				onlineCal.set(Calendar.MILLISECOND, 0);
				Calendar offlineCal = (Calendar) today.clone();
				offlineCal.set(Calendar.HOUR_OF_DAY, 23);
				offlineCal.set(Calendar.MINUTE, 59);
				offlineCal.set(Calendar.MILLISECOND, 0);
				DateSchemeUtil dateUtil = new DateSchemeUtil();
				dateUtil.initDataForFrequency(sourceData, manuallyEdit, byWCalendar, onlineCal.getTime(),
						offlineCal.getTime());
				String strThisMonth = thisMonth < 10 ? "0" + thisMonth : "" + thisMonth;
				Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear + strThisMonth);
				if (source == null || source.get(thisDay) == null) {

				} else {

					Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobFlowUid);
					if (jsVector != null) {
						hasJobStream = true;
						for (Map<String, Object> record : jsVector) {
							String jobUid = (String) record.get("StreamJobUID");
							jobStreamList.add(jobUid);
						}
					}
					// Links of the flow and its frequency plus the global list; the job and DAG
					// link maps are searched under the same uid as well.
					Set<String> excludeTime = getExcludeTime(jobFlowUid, freqUid);
					DateTaskBean dtb = source.get(thisDay);
					for (TimeIntervalBean tib : dtb.getTimeList()) {
						Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
						scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
						scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
						scheduleStartTime.set(Calendar.MILLISECOND, 0);

						if ((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime.getTime().getTime())
								|| (offlineDateTime != null
										&& offlineDateTime.getTime() < scheduleStartTime.getTime().getTime())
								|| isInExcludeTime(scheduleStartTime.getTime(), excludeTime)) {
							continue;
						}
						DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
						drVo.setJobAndFlowUid(jobFlowUid);
						drVo.setJobAndFlowName(flowName);
						drVo.setType(type);
						drVo.setFrequencyUid(freqUid);
						drVo.setJobSteamList(jobStreamList);
						drVo.setTxDateRule(txDateRule);
						drVo.setTxOffsetDay(txOffsetDay);
						drVo.setPriority(priority);
						drVo.setFrequency(isFrequency);
						drVo.setExecution(isExecution);
						drVo.setMutexJob(hasMutexJob);
						drVo.setHasDependency(hasDependency);
						drVo.setHasJobStream(hasJobStream);
						drVo.setScheduleStartTime(scheduleStartTime.getTime());
						drVo.setStartTimeWindow(timeWindowBegin);
						drVo.setEndTimeWindow(timeWindowEnd);
						drVo.setIntervalJob(false);
						drVo.setInterval(0);
						drVo.setElapseTime(getJobElapseTime(jobFlowUid));
						drVo.setExcludeTime(excludeTime);
						drVo.setFlowmap(flowmap);
						drVo.setBusEntityName(busName);
						drVo.setCategoryName(cateName);
						drVo.setOnlineDatetime(onlineDateTime);
						drVo.setOfflineDatetime(offlineDateTime);
						flowRecordMap.put(jobFlowUid, drVo);

						jfTotalList.add(drVo);
						count++;
					}
				}
			}
		}
		println("Frequency Flow count : " + count);
	}

	/**
	 * Same expansion for frequency job DAGs, with progress from 30 to 35; unlike flows, no check
	 * is made on the content of DAGMap.
	 */
	private void statisticsFrequencyJobDAG() {
		int total = freqJobDAG.size();
		Float nowIndex = 0f;
		int count = 0;
		for (Map<String, Object> flow : freqJobDAG) {
			sendPercentage(30 + Float.valueOf((++nowIndex / total) * 5).intValue(), "Statistics Job/Flow/JobDAG");
			
			String type = "JD";
			String jobDAGUid = (String) flow.get("JobDAGUID");
			String dagName = (String) flow.get("DAGName");
			String freqUid = (String) flow.get("FrequencyUID");
			String busName = "";
			String cateName = "";
			String cateUid = (String) flow.get("CategoryUID");
			String dagmap = (String) flow.get("DAGMap");
			
			Integer priority = 0;
			Integer timeWindowBegin = 0;
			Integer timeWindowEnd = 1439;
			String sOnlineDateTime = (String) flow.get("OnlineDateTime");
			String sOfflineDateTime = (String) flow.get("OfflineDateTime");
			Date onlineDateTime = null;
			Date offlineDateTime = null;
			String txDateRule = (String) flow.get("TxDateRule");
			Integer txOffsetDay = (Integer) flow.get("TxOffsetDay");
			List<String> jobStreamList = new ArrayList<>();
			boolean isFrequency = true;
			boolean isExecution = false;
			boolean hasJobStream = false;
			boolean hasMutexJob = false;
			boolean hasDependency = false;
			if (sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
				onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}
			if (sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
				offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}

			Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
			if (busRecord.size() != 0) {
				busName = (String) busRecord.get("BusEntityName");
				cateName = (String) busRecord.get("CategoryName");
			}
			Vector<Map<String, Object>> sourceData = frequencyListMap.get(freqUid);
			Map<String, Object> freqRecord = frequencyMap.get(freqUid);
			String manuallyEdit = (String) freqRecord.get("ManuallyEdit");
			String byWCalendar = (String) freqRecord.get("ByWCalendar");
			String wcalendarUID = (String) freqRecord.get("WCalendarUID");

			if ("1".equals(byWCalendar)) {
				Vector<Map<String, Object>> wcData = wcalendarListMap.get(wcalendarUID.trim());
				sourceData.addAll(wcData);
			}
			Calendar onlineCal = (Calendar) today.clone();
			onlineCal.set(Calendar.HOUR_OF_DAY, 0);
			onlineCal.set(Calendar.MINUTE, 0);
			onlineCal.set(Calendar.MILLISECOND, 0);
			Calendar offlineCal = (Calendar) today.clone();
			offlineCal.set(Calendar.HOUR_OF_DAY, 23);
			offlineCal.set(Calendar.MINUTE, 59);
			offlineCal.set(Calendar.MILLISECOND, 0);
			DateSchemeUtil dateUtil = new DateSchemeUtil();
			dateUtil.initDataForFrequency(sourceData, manuallyEdit, byWCalendar, onlineCal.getTime(),
					offlineCal.getTime());
			String strThisMonth = thisMonth < 10 ? "0" + thisMonth : "" + thisMonth;
			Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear + strThisMonth);
			if (source == null || source.get(thisDay) == null) {

			} else {

				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobDAGUid);
				if (jsVector != null) {
					hasJobStream = true;
					for (Map<String, Object> record : jsVector) {
						String jobUid = (String) record.get("StreamJobUID");
						jobStreamList.add(jobUid);
					}
				}
				Set<String> excludeTime = getExcludeTime(jobDAGUid, freqUid);
				DateTaskBean dtb = source.get(thisDay);
				for (TimeIntervalBean tib : dtb.getTimeList()) {
					Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
					scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
					scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
					scheduleStartTime.set(Calendar.MILLISECOND, 0);

					if ((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime.getTime().getTime())
							|| (offlineDateTime != null
									&& offlineDateTime.getTime() < scheduleStartTime.getTime().getTime())
							|| isInExcludeTime(scheduleStartTime.getTime(), excludeTime)) {
						continue;
					}
					DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
					drVo.setJobAndFlowUid(jobDAGUid);
					drVo.setJobAndFlowName(dagName);
					drVo.setType(type);
					drVo.setFrequencyUid(freqUid);
					drVo.setJobSteamList(jobStreamList);
					drVo.setTxDateRule(txDateRule);
					drVo.setTxOffsetDay(txOffsetDay);
					drVo.setPriority(priority);
					drVo.setFrequency(isFrequency);
					drVo.setExecution(isExecution);
					drVo.setMutexJob(hasMutexJob);
					drVo.setHasDependency(hasDependency);
					drVo.setHasJobStream(hasJobStream);
					drVo.setScheduleStartTime(scheduleStartTime.getTime());
					drVo.setStartTimeWindow(timeWindowBegin);
					drVo.setEndTimeWindow(timeWindowEnd);
					drVo.setIntervalJob(false);
					drVo.setInterval(0);
					drVo.setElapseTime(getJobElapseTime(jobDAGUid));
					drVo.setExcludeTime(excludeTime);
					drVo.setDagmap(dagmap);
					drVo.setBusEntityName(busName);
					drVo.setCategoryName(cateName);
					drVo.setOnlineDatetime(onlineDateTime);
					drVo.setOfflineDatetime(offlineDateTime);
					jobDAGRecordMap.put(jobDAGUid, drVo);

					jfTotalList.add(drVo);
					count++;
				}
			}

		}
		println("Frequency JobDAG count : " + count);
	}

    /**
     * Expands execution-driven jobs. It builds date and time rules from the job's execution XML,
     * lets DateSchemeUtil decide whether the selected day is chosen and which start times it has,
     * then creates one entry per start. Starts that carry an interval become interval jobs that
     * the simulation repeats. Progress runs from 35 to 40.
     */
    private void statisticsExecutionJob(){
        
        int total = execJob.size();       
        Float nowIndex = 0F;
        
        int count = 0;
        
        for (Map<String, Object> job : execJob) {
            nowIndex++;
            // The index is incremented first, so the last job gives 35 + 5 = 40.
            sendPercentage(35 + Float.valueOf(nowIndex.floatValue() / total * 5.0F).intValue(),"Statistics Job/Flow/JobDAG");
            
            String type = "J";
            String jobUid = (String)job.get("JobUID");
            String jobName = (String)job.get("JobName");
            String agentUid = (String)job.get("AgentUID");
            String freqUid = (String)job.get("FrequencyUID");

            String busName = "";
            String busUid = "";
            String cateName = "";

            String cateUid = (String)job.get("CategoryUID");

            Integer priority = (Integer)job.get("Priority");
            Integer timeWindowBegin = (Integer)job.get("TimeWindowBegin");
            Integer timeWindowEnd = (Integer)job.get("TimeWindowEnd");

            String sOnlineDateTime = (String)job.get("OnlineDateTime");
            String sOfflineDateTime = (String)job.get("OfflineDateTime");

            Date onlineDateTime = null;
            Date offlineDateTime = null;

            String txDateRule = (String)job.get("TxDateRule");
            Integer txOffsetDay = (Integer)job.get("TxOffsetDay");

            List<String> mutexJobList = new ArrayList<String>();
            List<String> jobStreamList = new ArrayList<String>();
            List<Map<String, Object>> jobDependencyList = new ArrayList<Map<String, Object>>();

            boolean isFrequency = false;
            boolean isExecution = true;

            boolean hasJobStream = false;
            boolean hasMutexJob = false;
            boolean hasDependency = false;

            if(sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
                onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
            }
            if(sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
                offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
            }
            
            Map<String,Object> busRecord = busEntityCategoryMap.get(cateUid);
            if(busRecord.size()!=0){
                busUid = (String)busRecord.get("BusEntityUID");
                busName = (String)busRecord.get("BusEntityName");
                cateName = (String)busRecord.get("CategoryName");
            }
            
            // Every execution job needs a row here; the map is keyed by JobUID.
            Map<String, Object> jobExecutionData = jobExecutionDataMap.get(jobUid);

            String wcalendarUID = (String)jobExecutionData.get("WCalendarUID");
            String applyDateRule = (String)jobExecutionData.get("ApplyDateRule");
            String executionType = (String)jobExecutionData.get("ExecutionType");
            String applyTimeRule = (String)jobExecutionData.get("ApplyTimeRule");

            // Stays null, with action 0, when the execution row names no holiday calendar.
            Vector<Map<String,Object>> holidayData = null;
            int holidayAction = 0;

            String holidayuid = (String)jobExecutionData.get("HolidayUID");
            String holidayaction = (String)jobExecutionData.get("ConflictRule");
            // Holiday calendar rows are used only when HolidayUID is set; the conflict rule number
            // is passed on as holidayAction.
            if(holidayuid != null) {
                holidayData = wcalendarListMap.get(holidayuid.trim());
                try {
                    holidayAction = Integer.valueOf(holidayaction);
                } catch (NumberFormatException nfe) {
                    // do nothing, holidayAction will be 0;
                }
            }
            // Working calendar rows for the execution rule; unlike the frequency path, nothing is
            // appended to them.
            Vector<Map<String,Object>> sourceData = wcalendarListMap.get(wcalendarUID.trim());
           
            XMLDataUtility xmlUtil = new XMLDataUtility();
            // Date Rule
            Document drDoc = xmlUtil.parseXML(applyDateRule);
            // Only the first prop element counts: a value of 1 sets isSelected.
            NodeList propNL = drDoc.getElementsByTagName("prop");
            Node propNode = propNL.item(0);
            boolean isSelected = "1".equals(propNode.getAttributes().getNamedItem("value").getNodeValue());

            boolean isAllDay = false;
            
            List<DateRule> dateRuleList = new ArrayList<DateRule>();
            
            // Rules are read in document order. An allday rule sets isAllDay and stops the loop,
            // so rules after it are ignored while those before it stay in the list. An
            // unrecognized type still yields a DateRule with a null type.
            NodeList ruleNL = drDoc.getElementsByTagName("rule");
            for(int i=0; i< ruleNL.getLength(); i++) {
                Node rule = ruleNL.item(i);
                NamedNodeMap attrMap = rule.getAttributes();
                String nodeType = attrMap.getNamedItem("type").getNodeValue();
                
                DateRuleTypeEnum drte = null;
                if("allday".equals(nodeType)) {
                    isAllDay = true;
                    break;
                } else if("year".equals(nodeType)) {
                    drte = DateRuleTypeEnum.Year;
                } else if("halfyear".equals(nodeType)) {
                    drte = DateRuleTypeEnum.HalfYear;
                } else if("month".equals(nodeType)) {
                    drte = DateRuleTypeEnum.Month;
                } else if("week".equals(nodeType)) {
                    drte = DateRuleTypeEnum.Week;
                } else if("quarter".equals(nodeType)) {
                    drte = DateRuleTypeEnum.Quarter;
                } else if("calweek".equals(nodeType)) {
                    drte = DateRuleTypeEnum.Calendar_Week;
                } else if("calmonth".equals(nodeType)) {
                    drte = DateRuleTypeEnum.Calendar_Month;
                } else if("calyear".equals(nodeType)) {
                    drte = DateRuleTypeEnum.Calendar_Year;
                }
                DateRule dr = new DateRule(drte);
                // Calendar-based rules carry a days list and an action; an empty days attribute
                // leaves days unset.
                if("calweek".equals(nodeType)) {
                    String days = attrMap.getNamedItem("days").getNodeValue();
                    String action = attrMap.getNamedItem("action").getNodeValue();
                    if(days.trim().length()!=0){
                        dr.setDays(days);
                    }
                    dr.setAction(action);
                }else if("calmonth".equals(nodeType)) {
                    String days = attrMap.getNamedItem("days").getNodeValue();
                    String action = attrMap.getNamedItem("action").getNodeValue();
                    if(days.trim().length()!=0){
                        dr.setDays(days);
                    }
                    dr.setAction(action);                    
                }else if("calyear".equals(nodeType)) {
                    String days = attrMap.getNamedItem("days").getNodeValue();
                    String action = attrMap.getNamedItem("action").getNodeValue();
                    if(days.trim().length()!=0){
                        dr.setDays(days);
                    }
                    dr.setAction(action);                                        
                } else {
                    // The remaining rule types read isfirst, islast, day, plus and interval,
                    // attributes that must all exist on the element.
                    String isFirst = attrMap.getNamedItem("isfirst").getNodeValue();
                    String isLast = attrMap.getNamedItem("islast").getNodeValue();
                    String day = attrMap.getNamedItem("day").getNodeValue();
                    String plus = attrMap.getNamedItem("plus").getNodeValue();
                    String interval = attrMap.getNamedItem("interval").getNodeValue();
                    
                    String inMonthStr = "";
                    // Only month rules may restrict months: inmonth 1,4,7,10 becomes the list [1,
                    // 4, 7, 10], and an absent or blank attribute leaves the list null.
                    if("month".equals(nodeType)){
                        Node inMonthNode = attrMap.getNamedItem("inmonth");
                        if(inMonthNode != null) {
                        inMonthStr = inMonthNode.getNodeValue();
                        }
                    }
                    
                    int numDay = 0, numPlus = 0, numInterval = 0;
                    
                    List<Integer> inMonthList = null;
                    if(inMonthStr.trim().length()!=0){
                        inMonthList = new ArrayList<Integer>();
                        String[] months = inMonthStr.split(",");
                        for(String month : months){
                            // A non-numeric month entry throws NumberFormatException here, which
                            // nothing in this method catches.
                            inMonthList.add(Integer.valueOf(month));
                        }
                    }
                    
                    // Non-numeric day, plus or interval values fall back to 0.
                    try { numDay = Integer.valueOf(day); } catch (NumberFormatException nfe) {}
                    try { numPlus = Integer.valueOf(plus); } catch (NumberFormatException nfe) {}
                    try { numInterval = Integer.valueOf(interval); } catch (NumberFormatException nfe) {}
                    
                    // Boolean.valueOf is true only for the text true, in any case; anything else,
                    // including 1, gives false.
                    dr.setFirstDay(Boolean.valueOf(isFirst));
                    dr.setLastDay(Boolean.valueOf(isLast));
                    dr.setTheNumberDay(numDay);
                    dr.setPlusOrMinusDay(numPlus);
                    dr.setInterval(numInterval);
                    dr.setInMonthList(inMonthList);
                }
                dateRuleList.add(dr);
            }
            
            // Time Rule
            TimeRuleTypeEnum timeRuleType = null;
            // Filled with minutes of the day as text, one item per time rule element.
            List<String> timeRuleList = new ArrayList<String>();
            
            // ExecutionType 1 (one time) and 2 (multiple times) turn each starttime HH:mm into
            // minutes of the day, e.g. 08:30 becomes 510. Type 3 (continuous) stores
            // start,end,interval, such as 480,1020,30 for 08:00 to 17:00 every 30. Any other type
            // leaves timeRuleType null and the list empty.
            Document trDoc = xmlUtil.parseXML(applyTimeRule);
            NodeList tRuleNL = trDoc.getElementsByTagName("rule");
            for(int i=0; i< tRuleNL.getLength(); i++) {
                Node rule = tRuleNL.item(i);
                NamedNodeMap attrMap = rule.getAttributes();
                
                if("1".equals(executionType)) {
                    timeRuleType = TimeRuleTypeEnum.OneTime;
                    String starttime = attrMap.getNamedItem("starttime").getNodeValue();
                    String[] temp = starttime.split(":");
                    timeRuleList.add(""+(Integer.valueOf(temp[0]).intValue()*60+Integer.valueOf(temp[1]).intValue()));
                } else if("2".equals(executionType)) {
                    timeRuleType = TimeRuleTypeEnum.MultipleTime;
                    String starttime = attrMap.getNamedItem("starttime").getNodeValue();
                    String[] temp = starttime.split(":");
                    timeRuleList.add(""+(Integer.valueOf(temp[0]).intValue()*60+Integer.valueOf(temp[1]).intValue()));                
                } else if("3".equals(executionType)) {
                    timeRuleType = TimeRuleTypeEnum.ContinuousJob;
                    String starttime = attrMap.getNamedItem("starttime").getNodeValue();
                    String endtime = attrMap.getNamedItem("endtime").getNodeValue();
                    String interval = attrMap.getNamedItem("interval").getNodeValue();
                    String[] tempS = starttime.split(":");
                    String s = ""+(Integer.valueOf(tempS[0]).intValue()*60+Integer.valueOf(tempS[1]).intValue());
                    String[] tempE = endtime.split(":");
                    String e = ""+(Integer.valueOf(tempE[0]).intValue()*60+Integer.valueOf(tempE[1]).intValue());                    
                    timeRuleList.add(s+","+e+","+interval);
                }
            }

            DateSchemeUtil dateUtil = new DateSchemeUtil();
            // Online and offline times enter the rule evaluation here as well as the per-start
            // check below.
            dateUtil.initData(sourceData, holidayData, holidayAction, isSelected, isAllDay, dateRuleList, timeRuleType, timeRuleList, onlineDateTime, offlineDateTime);
            
            // Get date record
            String strThisMonth = (thisMonth<10)?("0"+thisMonth):(""+thisMonth);
            Map<Integer,DateTaskBean> source = dateUtil.getMonthData(thisYear+strThisMonth);
            
            // Not selected on the selected date: no entries and no last-success seeding.
            if(source==null || source.get(thisDay)==null) continue;

            // calculate  last success tx date
            jobLastSuccessTXDate.put(jobUid, getJobLastSuccessTXDate(jobUid, dateUtil));
            
            for (Map.Entry<String, Vector<Map<String, Object>>> muListEntry : mutexJobListMap.entrySet()) {

                String muUid = muListEntry.getKey();

                for(Map<String, Object> muList : muListEntry.getValue()){
                    String muJobUid = (String)muList.get("JobUID");

                    if(muJobUid.equals(jobUid)){
                        hasMutexJob = true;
                        mutexJobList.add(muUid);
                        break;
                    }
                }
                
            }

            Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobUid);

            if(jsVector != null){
                hasJobStream = true;
                for(Map<String, Object> record : jsVector){
                    String uid = (String)record.get("StreamJobUID");
                    jobStreamList.add(uid);
                }
            }

            Vector<Map<String, Object>> dpVector = jobDependencyMap.get(jobUid);

            if(dpVector != null){
                hasDependency = true;
                for(Map<String, Object> record : dpVector){
                    jobDependencyList.add(record);
                }
            }

            //get exclude time for jobOrFlow 
            Set<String> excludeTime = getExcludeTime(jobUid, null);

            DateTaskBean dtb = source.get(thisDay);

            for(TimeIntervalBean tib : dtb.getTimeList()){
                Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
                scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
                scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
                scheduleStartTime.set(Calendar.MILLISECOND, 0); 
                // A non-zero interval marks this start as repeating until the interval's end time.
                Integer interval = tib.getInterval();

                // if online time is after schedule time || offline time is before schedule time, skip this job
                // if schedule time is in exclude time, skip this job
                if((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime.getTime().getTime()) 
                    || (offlineDateTime != null && offlineDateTime.getTime() < scheduleStartTime.getTime().getTime())
                    || isInExcludeTime(scheduleStartTime.getTime(), excludeTime)
                    ) continue;

                DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
                
                drVo.setJobAndFlowUid(jobUid);
                drVo.setJobAndFlowName(jobName);
                drVo.setType(type);
                drVo.setFrequencyUid(freqUid);
                drVo.setAgentUid(agentUid);
                drVo.setMutexUidList(mutexJobList);
                drVo.setJobSteamList(jobStreamList);
                drVo.setJobDependencyList(jobDependencyList);

                drVo.setTxDateRule(txDateRule);
                drVo.setTxOffsetDay(txOffsetDay);
                drVo.setPriority(priority);

                drVo.setFrequency(isFrequency);
                drVo.setExecution(isExecution);

                drVo.setMutexJob(hasMutexJob);
                drVo.setHasDependency(hasDependency);
                drVo.setHasJobStream(hasJobStream);

                drVo.setScheduleStartTime(scheduleStartTime.getTime());

                drVo.setStartTimeWindow(timeWindowBegin);
                drVo.setEndTimeWindow(timeWindowEnd);
                drVo.setElapseTime(getJobElapseTime(jobUid));
                drVo.setExcludeTime(excludeTime);
                
                drVo.setBusEntityName(busName);
                drVo.setBusEntityUid(busUid);
                drVo.setCategoryName(cateName);
                drVo.setOnlineDatetime(onlineDateTime);
                drVo.setOfflineDatetime(offlineDateTime);

                jobNameMap.put(jobUid, busName+"::"+cateName+"::"+jobName);

                // The end of the repeat window is stored as minutes of the day, e.g. an end of
                // 17:00 gives 1020; when a run finishes, the next one is scheduled only while it
                // is not past this value.
                if(interval != null && interval != 0){
                    drVo.setIntervalJob(true);
                    drVo.setInterval(interval);
                    drVo.setEndIntervalTime(tib.getEndHour()*60 + tib.getEndMin());
                } else{
                    drVo.setIntervalJob(false);
                    drVo.setInterval(0);
                }

                jobRecordMap.put(jobUid, drVo);
                jfTotalList.add(drVo);
                count++;                
            }

        }

        println("Execution Job count : " + count);
    }
	
	
	/**
	 * Same expansion for execution-driven flows, skipping flows whose map has no <job id element.
	 * Flows keep priority 0 and a full-day window, and progress runs from 40 to 45.
	 */
	private void statisticsExecutionFlow() {
		int total = execFlow.size();
		Float nowIndex = 0f;
		
		int count = 0 ;
		for( Map<String, Object> flow : execFlow ) {
			sendPercentage(40 + Float.valueOf((++nowIndex) / total * 5).intValue(), "Statistics Job/Flow/JobDAG");
			String type = "F" ;
			
			String jobFlowUid = (String) flow.get("JobFlowUID") ; 
			String flowName = (String) flow.get("FlowName");
			String freqUid = (String) flow.get("FrequencyUID");
			String busName = "";
			String cateName = "";
			String cateUid = (String) flow.get("CategoryUID");
			String flowmap = (String) flow.get("FlowMap");
			if (flowmap == null || flowmap.indexOf("<job id") == -1) {
				continue;
			}	
			Integer priority = 0 ;
			Integer timeWindowBegin = 0;
			// 1440 - 1 is the last minute of the day, 23:59.
			Integer timeWindowEnd = 1440 - 1;
			
			String sOnlineDateTime = (String) flow.get("OnlineDateTime");
			String sOfflineDateTime= (String) flow.get("OfflineDateTime");
			
			Date onlineDateTime = null;
			Date offlineDateTime = null;
					
			String txDateRule = (String) flow.get("TxDateRule");
			Integer txOffsetDay = (Integer) flow.get("TxOffsetDay");
			List<String> jobStreamList = new ArrayList<String>();
			
			boolean isFrequency = false ;

			boolean isExecution = true ;

			boolean hasJobStream = false ;
			boolean hasMutexJob = false ;
			boolean hasDependency = false ;
			
			if (sOnlineDateTime!=null && !sOnlineDateTime.equals("")) {
				onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm")
						.getTime();
			}
			
			if (sOfflineDateTime!=null && !sOfflineDateTime.equals("")) {
				offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm")
						.getTime();
			}
			
			Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
			if (busRecord.size() != 0) { // exists BusEntity & Category
				busName = (String) busRecord.get("BusEntityName");
				cateName = (String) busRecord.get("CategoryName");
			}
			
			Map<String, Object> jobExecutionData = jobExecutionDataMap.get(jobFlowUid) ;
			String wcalendarUID = (String) jobExecutionData.get("WCalendarUID") ;
			String applyDateRule = (String) jobExecutionData.get("ApplyDateRule") ;
			String executionType = (String) jobExecutionData.get("ExecutionType") ;
			String applyTimeRule = (String) jobExecutionData.get("ApplyTimeRule") ;
			
			 
			Vector<Map<String, Object>> holidayData = null;
			int holidayAction = 0;
			String holidayuid = (String)jobExecutionData.get("HolidayUID");
			String holidayaction = (String)jobExecutionData.get("ConflictRule");
			if (holidayuid != null) {
				holidayData = wcalendarListMap.get(holidayuid.trim());
				try{
					holidayAction = Integer.valueOf(holidayaction);
				}catch (NumberFormatException e) {
					
				}
			}
			

			
			Vector<Map<String, Object>> sourceData = wcalendarListMap.get( wcalendarUID.trim() ) ;
			
			XMLDataUtility xmlUtil = new XMLDataUtility()  ;
			
			Document drDoc =xmlUtil.parseXML(applyDateRule);
			NodeList propNL = drDoc.getElementsByTagName("prop");			
			Node propNode = propNL.item(0);
			boolean isSelected = "1".equals(propNode.getAttributes().getNamedItem("value").getNodeValue());
			boolean isAllDay =false;
			//RULES
			List<DateRule> dateRuleList = new ArrayList<DateRule>();
			NodeList ruleNL =  drDoc.getElementsByTagName("rule");
			for (int i =0; i < ruleNL.getLength() ; i++) {
				Node rule = ruleNL.item(i);
				NamedNodeMap attrMap = rule.getAttributes();
				String nodeType = attrMap.getNamedItem("type").getNodeValue();
				DateRuleTypeEnum drte =null;
				if ("allday".equals(nodeType)){
					isAllDay = true;
					break;
				}else if ("year".equals(nodeType)){
					drte = DateRuleTypeEnum.Year;
				}else if ("halfyear".equals(nodeType)){
					drte = DateRuleTypeEnum.HalfYear;
				}else if ("month".equals(nodeType)){
					drte = DateRuleTypeEnum.Month;
				}else if ("week".equals(nodeType)){
					drte = DateRuleTypeEnum.Week;
				}else if ("quarter".equals(nodeType)){
					drte = DateRuleTypeEnum.Quarter;
				}else if ("calweek".equals(nodeType)){
					drte = DateRuleTypeEnum.Calendar_Week;
				}else if ("calmonth".equals(nodeType)){
					drte = DateRuleTypeEnum.Calendar_Month;
				}else if ("calyear".equals(nodeType)){
					drte = DateRuleTypeEnum.Calendar_Year;
				}
				
				DateRule dr = new DateRule(drte);
				if ("calweek".equals(nodeType)){
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if (days.trim().length() != 0){
						dr.setDays(days);
					}
					dr.setAction(action);
				}else if ("calmonth".equals(nodeType)){
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if (days.trim().length() != 0){
						dr.setDays(days);
					}
					dr.setAction(action);
				}else if ("calyear".equals(nodeType)){
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if (days.trim().length() != 0){
						dr.setDays(days);
					}
					dr.setAction(action);
				}else{
					String isFirst = attrMap.getNamedItem("isfirst").getNodeValue();
					String isLast = attrMap.getNamedItem("islast").getNodeValue();
					String day = attrMap.getNamedItem("day").getNodeValue();
					String plus = attrMap.getNamedItem("plus").getNodeValue();
					String interval = attrMap.getNamedItem("interval").getNodeValue();
					String inMonthStr = "";
					if ("month".equals(nodeType)){
						Node inMonthNode = attrMap.getNamedItem("inmonth");
						if (inMonthNode != null){
							inMonthStr = inMonthNode.getNodeValue();
						}
					}
					
					int numDay = 0;
					int numPlus = 0;
					int numInterval = 0;
					List<Integer> inMonthList = null;
					if (inMonthStr.trim().length() != 0){
						inMonthList = new ArrayList<Integer>();
						String[] months = inMonthStr.split(",");
						for (String month : months){
							inMonthList.add(Integer.valueOf(month));
						}
					}
					
					try{
						numDay = Integer.valueOf(day);
					}catch (NumberFormatException e) {}
					
					try{
						numPlus = Integer.valueOf(plus);
					}catch (NumberFormatException e) {}
					
					try{
						numInterval = Integer.valueOf(interval);
					}catch (NumberFormatException e) {}
					
					dr.setFirstDay(Boolean.valueOf(isFirst));
					dr.setLastDay(Boolean.valueOf(isLast)); 
					dr.setTheNumberDay(numDay);
					dr.setPlusOrMinusDay(numPlus);
					dr.setInterval(numInterval);
					dr.setInMonthList(inMonthList);
				}
				dateRuleList.add(dr);
				
			}

			TimeRuleTypeEnum timeRuleType = null;
			List<String> timeRuleList = new ArrayList<String>();
	
			Document trDoc =xmlUtil.parseXML(applyTimeRule);
			NodeList tRuleNL =  trDoc.getElementsByTagName("rule");
			for (int i =0; i < tRuleNL.getLength() ; i++) {
				Node rule = tRuleNL.item(i);
				NamedNodeMap attrMap = rule.getAttributes();
				if ("1".equals(executionType)) {
					timeRuleType = TimeRuleTypeEnum.OneTime;
					
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String[] temp = starttime.split(":");
					timeRuleList.add((Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1]))+ "");
				}else if ("2".equals(executionType)){
					timeRuleType = TimeRuleTypeEnum.MultipleTime;
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String[] temp = starttime.split(":");
					timeRuleList.add((Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1]))+ "");
				}else if ("3".equals(executionType)) {
					timeRuleType = TimeRuleTypeEnum.ContinuousJob;
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String endtime = attrMap.getNamedItem("endtime").getNodeValue();
					String interval = attrMap.getNamedItem("interval").getNodeValue();
					String s, e;
					String[] tempS = starttime.split(":");
					s = ( Integer.valueOf(tempS[0]) * 60 + Integer.valueOf(tempS[1])) + "";
					String[] tempE = endtime.split(":");
					e = ( Integer.valueOf(tempE[0]) * 60 + Integer.valueOf(tempE[1])) + "";
					timeRuleList.add(s + "," + e + "," + interval);
				}
			}
			
			DateSchemeUtil dateUtil = new DateSchemeUtil();
			dateUtil.initData(sourceData, holidayData, holidayAction, isSelected, isAllDay, dateRuleList, timeRuleType, timeRuleList, onlineDateTime, offlineDateTime);
			
			String strThisMonth = (thisMonth < 10? "0" + thisMonth:thisMonth +"");
			Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear+strThisMonth);
			// No data for the month skips the flow; no data for the day is handled by the check
			// below.
			if (source == null) {
				continue;
			}
			if (source.get(thisDay) != null) {
				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobFlowUid);
				if (jsVector != null) {
					hasJobStream = true;
					for (Map<String, Object> record : jsVector) {
						String jobUid = (String) record.get("StreamJobUID");
						jobStreamList.add(jobUid); // Job stream list
					}
				}

				// get exclude time
				Set<String> excludeTime = getExcludeTime(jobFlowUid,null);

				DateTaskBean dtb = source.get(thisDay);
				//add all Jobflow
				for (TimeIntervalBean tib : dtb.getTimeList()) {
					Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
					scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
					scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
					scheduleStartTime.set(Calendar.MILLISECOND, 0);
					
					Integer interval = tib.getInterval();
					// Skip times outside the online/offline range or inside the exclude time
					if ((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime
							.getTime().getTime())
							|| (offlineDateTime != null && offlineDateTime.getTime() < scheduleStartTime
									.getTime().getTime())
							|| isInExcludeTime(scheduleStartTime.getTime(), excludeTime)) {
						continue;
					}
					DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
					drVo.setJobAndFlowUid(jobFlowUid);
					drVo.setJobAndFlowName(flowName);
					drVo.setType(type);
					drVo.setFrequencyUid(freqUid);
					drVo.setJobSteamList(jobStreamList);
					drVo.setTxDateRule(txDateRule);
					drVo.setTxOffsetDay(txOffsetDay);
					drVo.setPriority(priority);
					drVo.setFrequency(isFrequency);
					drVo.setExecution(isExecution);
					drVo.setMutexJob(hasMutexJob);
					drVo.setHasDependency(hasDependency);
					drVo.setHasJobStream(hasJobStream);
					drVo.setScheduleStartTime(scheduleStartTime.getTime());
					drVo.setStartTimeWindow(timeWindowBegin);
					drVo.setEndTimeWindow(timeWindowEnd);
					drVo.setElapseTime(getJobElapseTime(jobFlowUid));
					drVo.setExcludeTime(excludeTime);
					drVo.setFlowmap(flowmap);
					drVo.setBusEntityName(busName);
					drVo.setCategoryName(cateName);
					drVo.setOnlineDatetime(onlineDateTime);
					drVo.setOfflineDatetime(offlineDateTime);
									
					if (interval==null || interval==0) {
						drVo.setIntervalJob(false);
						drVo.setInterval(0);
					} else {
						drVo.setIntervalJob(true);
						drVo.setInterval(interval);
						drVo.setEndIntervalTime(tib.getEndHour()*60+tib.getEndMin());
					}
					flowRecordMap.put(jobFlowUid, drVo);
					jfTotalList.add(drVo);
					count++ ;
				}
			}
		}
		println("Execution Flow count : " + count);
	}
	
	/**
	 * Orders dryRun's entry list by schedule time and, for equal times, by priority in descending
	 * order. Both are compared as decimal text: epoch milliseconds with the same number of digits
	 * sort in time order, and within one minute priority 5 comes ahead of 3.
	 */
	class MyComparatorByScheduleTime implements Comparator<DryRunJobFlowDAG> {
		public int compare(DryRunJobFlowDAG d1, DryRunJobFlowDAG d2) {
			String s1 = "" + d1.getScheduleStartTime().getTime();
			String s2 = "" + d2.getScheduleStartTime().getTime();
			int cmp = s1.compareTo(s2);
			if(cmp == 0) {
				String p1 = "" + d1.getPriority();
				String p2 = "" + d2.getPriority();
				return p1.compareTo(p2) * -1;
			} else {
				return cmp;
			}
		}
	}
	
	/**
	 * Expands execution-driven job DAGs the same way, with progress from 45 to 50. The
	 * online/offline test and the exclude test sit in two separate branches that both skip the
	 * start.
	 */
	private void statisticsExecutionJobDAG() {
		int total = execJobDAG.size();
		Float nowIndex = 0f;
		int count = 0;
		for(Map<String, Object> flow : execJobDAG) {
			sendPercentage(45 + Float.valueOf( ++nowIndex / total * 5f).intValue(), "Statistics Job/Flow/JobDAG");
			String type = "JD";
			String jobDAGUid = (String)flow.get("JobDAGUID");
			String jobDAGName = (String)flow.get("DAGName");
			String freqUid = (String)flow.get("FrequencyUID");
			String busName = "";
			String cateName = "";
			String cateUid = (String)flow.get("CategoryUID");
			String dagmap = (String)flow.get("DAGMap");
			Integer priority = 0;
			Integer timeWindowBegin = 0;
			Integer timeWindowEnd = 1439;
			String sOnlineDateTime = (String)flow.get("OnlineDateTime");
			String sOfflineDateTime = (String)flow.get("OfflineDateTime");
			Date onlineDateTime = null;
			Date offlineDateTime = null;
			String txDateRule = (String)flow.get("TxDateRule");
			Integer txOffsetDay = (Integer)flow.get("TxOffsetDay");
			List<String> jobStreamList = new ArrayList<String>();
			boolean isFrequency = false;
			boolean isExecution = true;
			boolean hasJobStream = false;
			boolean hasMutexJob = false;
			boolean hasDependency = false;
			if(sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
				onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}
			if(sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
				offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}
			
			Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
			if(busRecord.size() != 0) {
				busName = (String)busRecord.get("BusEntityName");
				cateName = (String)busRecord.get("CategoryName");
			}
			
			Map<String, Object> jobExecutionData = jobExecutionDataMap.get(jobDAGUid);
			String wcalendarUID = (String)jobExecutionData.get("WCalendarUID");
			String applyDateRule = (String)jobExecutionData.get("ApplyDateRule");
			String executionType = (String)jobExecutionData.get("ExecutionType");
			String applyTimeRule = (String)jobExecutionData.get("ApplyTimeRule");

			/**
			 * Holiday Rule.
			 */
			Vector<Map<String, Object>> holidayData = null;
			int holidayAction = 0;
			String holidayuid = (String)jobExecutionData.get("HolidayUID");
			String holidayaction = (String)jobExecutionData.get("ConflictRule");
			if(holidayuid != null) {
				holidayData = wcalendarListMap.get(holidayuid.trim());
				try {
					holidayAction = Integer.valueOf(holidayaction);
				} catch (NumberFormatException e) {}
			}
			
			Vector<Map<String, Object>> sourceData = wcalendarListMap.get(wcalendarUID.trim());

			/**
			 * Selected Date Rule.
			 */
			XMLDataUtility xmlUtil = new XMLDataUtility();
			Document drDoc = xmlUtil.parseXML(applyDateRule);
			NodeList propNL = drDoc.getElementsByTagName("prop");
			Node propNode = propNL.item(0);
			boolean isSelected = "1".equals(propNode.getAttributes().getNamedItem("value").getNodeValue());
			boolean isAllDay = false;
			List<DateRule> dateRuleList = new ArrayList<DateRule>();
			NodeList ruleNL = drDoc.getElementsByTagName("rule");
			for(int i = 0; i < ruleNL.getLength(); i++) {
				Node rule = ruleNL.item(i);
				NamedNodeMap attrMap = rule.getAttributes();
				String nodeType = attrMap.getNamedItem("type").getNodeValue();
				DateRuleTypeEnum drte = null;
				if("allday".equals(nodeType)) {
					isAllDay = true;
					break;
				} else if("year".equals(nodeType)) {
					drte = DateRuleTypeEnum.Year;
				} else if("halfyear".equals(nodeType)) {
					drte = DateRuleTypeEnum.HalfYear;
				} else if("month".equals(nodeType)) {
					drte = DateRuleTypeEnum.Month;
				} else if("week".equals(nodeType)) {
					drte = DateRuleTypeEnum.Week;
				} else if("quarter".equals(nodeType)) {
					drte = DateRuleTypeEnum.Quarter;
				} else if("calweek".equals(nodeType)) {
					drte = DateRuleTypeEnum.Calendar_Week;
				} else if("calmonth".equals(nodeType)) {
					drte = DateRuleTypeEnum.Calendar_Month;
				} else if("calyear".equals(nodeType)) {
					drte = DateRuleTypeEnum.Calendar_Year;
				}
				DateRule dr = new DateRule(drte);
				if("calweek".equals(nodeType)) {
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if(days.trim().length() != 0)
						dr.setDays(days);
					dr.setAction(action);
				} else if("calmonth".equals(nodeType)) {
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if(days.trim().length() != 0)
						dr.setDays(days);
					dr.setAction(action);
				} else if("calyear".equals(nodeType)) {
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if(days.trim().length() != 0)
						dr.setDays(days);
					dr.setAction(action);
				} else {
					String isFirst = attrMap.getNamedItem("isfirst").getNodeValue();
					String isLast = attrMap.getNamedItem("islast").getNodeValue();
					String day = attrMap.getNamedItem("day").getNodeValue();
					String plus = attrMap.getNamedItem("plus").getNodeValue();
					String interval = attrMap.getNamedItem("interval").getNodeValue();
					String inMonthStr = "";
					if("month".equals(nodeType)) {
						Node inMonthNode = attrMap.getNamedItem("inmonth");
						if(inMonthNode != null) {
							inMonthStr = inMonthNode.getNodeValue();
						}
					}
					int numDay = 0;
					int numPlus = 0;
					int numInterval = 0;
					List<Integer> inMonthList = null;
					if(inMonthStr.trim().length() != 0) {
						inMonthList = new ArrayList<Integer>();
						String[] months = inMonthStr.split(",");
						for(String month : months) {
							inMonthList.add(Integer.valueOf(month));
						}
					}
					try {
						numDay = Integer.valueOf(day);
					} catch (NumberFormatException e) {}
					
					try {
						numPlus = Integer.valueOf(plus);
					} catch (NumberFormatException e) {}
					
					try {
						numInterval = Integer.valueOf(interval);
					} catch (NumberFormatException e) {}
	
					dr.setFirstDay(Boolean.valueOf(isFirst));
					dr.setLastDay(Boolean.valueOf(isLast));
					dr.setTheNumberDay(numDay);
					dr.setPlusOrMinusDay(numPlus);
					dr.setInterval(numInterval);
					dr.setInMonthList(inMonthList);
				}
				dateRuleList.add(dr);
			}
			
			/**
			 * Time Rule.
			 */
			TimeRuleTypeEnum timeRuleType = null;
			List<String> timeRuleList = new ArrayList<String>();
			Document trDoc = xmlUtil.parseXML(applyTimeRule);
			NodeList tRuleNL = trDoc.getElementsByTagName("rule");
			for(int i = 0; i < tRuleNL.getLength(); i++) {
				Node rule = tRuleNL.item(i);
				NamedNodeMap attrMap = rule.getAttributes();
				if("1".equals(executionType)) {
					timeRuleType = TimeRuleTypeEnum.OneTime;
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String[] temp = starttime.split(":");
					timeRuleList.add((Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1])) + "");
				} else if("2".equals(executionType)) {
					timeRuleType = TimeRuleTypeEnum.MultipleTime;
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String[] temp = starttime.split(":");
					timeRuleList.add((Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1])) + "");
				} else if("3".equals(executionType)) {
					timeRuleType = TimeRuleTypeEnum.ContinuousJob;
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String endtime = attrMap.getNamedItem("endtime").getNodeValue();
					String interval = attrMap.getNamedItem("interval").getNodeValue();
					
					String[] tempS = starttime.split(":");
					String s = (Integer.valueOf(tempS[0]) * 60 + Integer.valueOf(tempS[1])) + "";
					
					String[] tempE = endtime.split(":");
					String e = (Integer.valueOf(tempE[0]) * 60 + Integer.valueOf(tempE[1])) + "";
					
					timeRuleList.add(s + "," + e + "," + interval);
				}
			}
			
			DateSchemeUtil dateUtil = new DateSchemeUtil();
			dateUtil.initData(sourceData, holidayData, holidayAction , isSelected, isAllDay, dateRuleList, timeRuleType, timeRuleList, onlineDateTime, offlineDateTime);
			String strThisMonth = thisMonth < 10 ? ("0" + thisMonth) : ("" + thisMonth);
			Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear + strThisMonth);
			if(source != null && source.get(thisDay) != null) {
				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobDAGUid);
				if(jsVector != null) {
					hasJobStream = true;
					for(Map<String, Object> record : jsVector) {
						String jobUid = (String)record.get("StreamJobUID");
						jobStreamList.add(jobUid);
					}
				}
				
				// With a null frequency uid only the item's own exclude links and the global list
				// apply; no frequency exclusions are added.
				Set<String> excludeTime = getExcludeTime(jobDAGUid, null);
				DateTaskBean dtb = source.get(thisDay);
				for(TimeIntervalBean tib : dtb.getTimeList()) {
					Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
					scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
					scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
					scheduleStartTime.set(Calendar.MILLISECOND, 0);
					Integer interval = tib.getInterval();
					
					if((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime.getTime().getTime()) || 
						(offlineDateTime != null && offlineDateTime.getTime() < scheduleStartTime.getTime().getTime())) {
						// skip.
					} else if(isInExcludeTime(scheduleStartTime.getTime(), excludeTime)) {
						// skip.
					} else {
						DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
						drVo.setJobAndFlowUid(jobDAGUid);
						drVo.setJobAndFlowName(jobDAGName);
						drVo.setType(type);
						drVo.setFrequencyUid(freqUid);
						drVo.setJobSteamList(jobStreamList);
						drVo.setTxDateRule(txDateRule);
						drVo.setTxOffsetDay(txOffsetDay);
						drVo.setPriority(priority);
						drVo.setFrequency(isFrequency);
						drVo.setExecution(isExecution);
						drVo.setMutexJob(hasMutexJob);
						drVo.setHasDependency(hasDependency);
						drVo.setHasJobStream(hasJobStream);
						drVo.setScheduleStartTime(scheduleStartTime.getTime());
						drVo.setStartTimeWindow(timeWindowBegin);
						drVo.setEndTimeWindow(timeWindowEnd);
						drVo.setElapseTime(getJobElapseTime(jobDAGUid));
						drVo.setExcludeTime(excludeTime);
						drVo.setDagmap(dagmap);
						drVo.setBusEntityName(busName);
						drVo.setCategoryName(cateName);
						drVo.setOnlineDatetime(onlineDateTime);
						drVo.setOfflineDatetime(offlineDateTime);
						if(interval != null && interval != 0) {
							drVo.setIntervalJob(true);
							drVo.setInterval(interval);
							drVo.setEndIntervalTime(tib.getEndHour() * 60 + tib.getEndMin());
						} else {
							drVo.setIntervalJob(false);
							drVo.setInterval(0);
						}
						jobDAGRecordMap.put(jobDAGUid, drVo);
						jfTotalList.add(drVo);
						count++;
					}
				}
			}
		}
		
		println("Execution JobDAG count : " + count);
	}
	
	/**
	 * Collects one item's exclude windows as StartTime,EndTime strings. The uid is looked up in
	 * the job, flow and DAG link maps alike, then the frequency's links and finally the global
	 * list are added. Exclude uids with no loaded rows are skipped, and the set drops repeated
	 * windows.
	 */
	private Set<String> getExcludeTime(String jobFlowUid, String freqUid) {
		Set<String> excludeTime = new HashSet<String>();
		if(jobFlowUid != null) {
			List<String> jobExList = jobExcludeMap.get(jobFlowUid);
			if(jobExList != null) {
				for(String ecUid : jobExList) {
					Vector<Map<String, Object>> tmp = excludeFrequencyListMap.get(ecUid);
					if(tmp == null) {
						continue;
					}
					for(Map<String, Object> r : tmp) {
						// String concatenation turns a null column into the text null.
						String st = "" + r.get("StartTime");
						String et = "" + r.get("EndTime");
						excludeTime.add(st + "," + et);
					}
				}
			}
		}
		
		if(jobFlowUid != null) {
			List<String> jobFlowExList = jobFlowExcludeMap.get(jobFlowUid);
			if(jobFlowExList != null) {
				for(String ecUid : jobFlowExList) {
					Vector<Map<String, Object>> tmp = excludeFrequencyListMap.get(ecUid);
					if(tmp == null) {
						continue;
					}
					for(Map<String, Object> r : tmp) {
						String st = "" + r.get("StartTime");
						String et = "" + r.get("EndTime");
						excludeTime.add(st + "," + et);
					}
				}
			}
		}
		
		if(jobFlowUid != null) {
			List<String> jobFlowExList = jobDAGExcludeMap.get(jobFlowUid);
			if(jobFlowExList != null) {
				for(String ecUid : jobFlowExList) {
					Vector<Map<String, Object>> tmp = excludeFrequencyListMap.get(ecUid);
					if(tmp == null) {
						continue;
					}
					for(Map<String, Object> r : tmp) {
						String st = "" + r.get("StartTime");
						String et = "" + r.get("EndTime");
						excludeTime.add(st + "," + et);
					}
				}
			}
		}
		
		if(freqUid != null) {
			List<String> freqExList = freqExcludeMap.get(freqUid);
			if(freqExList != null) {
				for(String ecUid : freqExList) {
					Vector<Map<String, Object>> tmp = excludeFrequencyListMap.get(ecUid);
					if(tmp == null) {
						continue;
					}
					for(Map<String, Object> r : tmp) {
						String st = "" + r.get("StartTime");
						String et = "" + r.get("EndTime");
						excludeTime.add(st + "," + et);
					}
				}
			}
		}
		
		if(globalExcludeFrequencyList != null) {
			for(Map<String, Object> r : globalExcludeFrequencyList) {
				String st = "" + r.get("StartTime");
				String et = "" + r.get("EndTime");
				excludeTime.add(st + "," + et);
			}
		}
		
		return excludeTime;
	}
	
	/**
	 * Sorts the entries, buckets them by minute of the day and simulates minutes 0 to 1439 in
	 * order. Each minute first advances what is already queued, then admits that minute's
	 * scheduled entries together with those inserted by stream triggers or interval repeats. After
	 * the last minute, finished heads go into the records and every unfinished entry into the
	 * warnings.
	 */
	private void dryRun() {
		totalJobCount = jfTotalList.size();
		println("Start sort Job List.");
		// Sorting first keeps each minute's bucket in schedule and priority order, since buckets
		// are filled in list order.
		Collections.sort(jfTotalList, new MyComparatorByScheduleTime());
		println("Sort Job List finish.");
		
		// Only minutes that have scheduled entries get a key.
		Map<Integer, List<DryRunJobFlowDAG>> runMap = new HashMap<Integer, List<DryRunJobFlowDAG>>();
		Calendar c = Calendar.getInstance();
		for(DryRunJobFlowDAG d : jfTotalList) {
			Date scheduleTime = d.getScheduleStartTime();
			c.setTime(scheduleTime);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);
			// Minute of the day, e.g. 13:45 is 825; the loop counter below is matched against this
			// value.
			int totalMinute = hour * 60 + min;
			List<DryRunJobFlowDAG> list = runMap.get(totalMinute);
			if(list == null) {
				list = new ArrayList<DryRunJobFlowDAG>();
				runMap.put(totalMinute, list);
			}
			list.add(d);
		}
		
		// The call order matters within a minute: finishing running jobs frees agent slots and
		// marks heads S before waiting jobs and queue successors are started. Flows and DAGs then
		// take their next step, complete and hand over to their successors, and only then are new
		// arrivals admitted.
		for(int i = 0; i < 1440; i++) {
			checkRunningJob(i);
			checkWaitingJobCanRunning(i);
			checkNextJobCanRunning(i);
			checkFlowJob(i);
			checkRunningFlow(i);
			checkNextFlowCanRunning(i);
			checkJobDAGJob(i);
			checkRunningJobDAG(i);
			checkNextJobDAGCanRunning(i);
			// Entries put into insertJobMap earlier in this same minute, by stream triggers above,
			// are picked up here.
			List<DryRunJobFlowDAG> insertJobList = insertJobMap.get(i);
			List<DryRunJobFlowDAG> runList = runMap.get(i);
			// Admission and progress only happen in minutes with scheduled or inserted entries;
			// the check calls above run every minute regardless.
			if(runList != null || insertJobList != null) {
				if(runList == null && insertJobList != null) {
					runList = new ArrayList<DryRunJobFlowDAG>(insertJobList);
				} else if(runList != null && insertJobList != null) {
					// Inserted entries are appended after the sorted scheduled ones of this
					// minute.
					runList.addAll(insertJobList);
				}
				List<DryRunJobFlowDAG> temp = new ArrayList<DryRunJobFlowDAG>();
				for (DryRunJobFlowDAG dryRunJobFlow : runList) {
					// checkCanAddToRun always places the entry in its queue, as running or
					// waiting; the boolean only tells which, and the entries reported as started
					// are then taken out of runList.
					if(!checkCanAddToRun(dryRunJobFlow, i)) {
						continue;
					}
					temp.add(dryRunJobFlow);
				}
				runList.removeAll(temp);
				
				int mapSuccess = getRunningMapSuccessCount();
				// The done count is finished records plus queue heads in S; e.g. 30 done of 120
				// gives 50 + int(0.25 * 50) = 62.
				sendPercentage(50 + Float.valueOf(Float.valueOf("" + (recordList.size() + mapSuccess)) / totalJobCount * 50).intValue(),
						"(" + (recordList.size() + mapSuccess) + "/" + totalJobCount + ")");
			}
		}
		
		int mapSuccess = getRunningMapSuccessCount();
		// Kept as the label of the final 100 percent message in run.
		lastMsg = "(" + (recordList.size() + mapSuccess) + "/" + totalJobCount + ")";
		sendPercentage(50 + Float.valueOf(Float.valueOf("" + (recordList.size() + mapSuccess)) / totalJobCount * 50).intValue(), lastMsg);
		// setDataToTable runs before setWaitJob; both read the queues as the simulation left them.
		setDataToTable();
		setWaitJob();
		printFisish();
	}

	// ------------------------------------------------------------------------------

	private void checkRunningJob(Integer now) {
		// Handles running heads at the start of each minute. A job finishes when its end time's
		// hour and minute equal the current minute; a flow or DAG finishes when its runner reports
		// completion. A finished head is marked S and its transaction date set, and its stream
		// targets and next interval run are scheduled through insertJobMap.
		println("checkRunningJob : " + now);
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();

			if ("R".equals(dr.getRunningStatus()) && "J".equals(dr.getType())) { // 运行中，并且是 Job
				Calendar endTime = dr.getEndRunTime();
				int endH = endTime.get(Calendar.HOUR_OF_DAY);
				int endM = endTime.get(Calendar.MINUTE);

				// The minute is turned into a Calendar only to compare its hour and minute with
				// the end time.
				Calendar nowCal = getCalendar(now);
				int nowH = nowCal.get(Calendar.HOUR_OF_DAY);
				int nowM = nowCal.get(Calendar.MINUTE);

				if ( endH == nowH && endM == nowM ) { // 时间到期，运行结束
					dr.setRunningStatus("S");
					setJobSuccess(dr.getJobAndFlowUid());
					// 将agent上的running，减一
					agentRemove(dr);

					// 添加 StreamJob 到 insert_job 列表
					if (dr.isHasJobStream()) {
						for ( String uid : dr.getJobSteamList() ) {
							// Each stream target is built for the current minute; getJobOrFlowVO
							// returns null when the target is inactive, outside its online range
							// or inside an exclude window.
							DryRunJobFlowDAG streamDr = getJobOrFlowVO(uid, getCalendar(now).getTime());
							// With applyDateRule set, a target whose execution rules do not choose
							// the selected date is dropped; checkDownStreamJobFlow also returns
							// false for null.
							if (applyDateRule) {
								if (!checkDownStreamJobFlow(streamDr)) {
									continue;
								}
							}
							
							if (streamDr != null) {
								streamDr.setIntervalJob(false);
								// The upstream's name and run count end up in the record's trigger
								// column, shown as name(count).
								streamDr.setRunningflowName(dr.getJobAndFlowName());
								streamDr.setRunningflowcount(dr.getRunCount());
								streamDr.setScheduleType("JS");
								
								// Put under the current minute, so dryRun admits it later in this
								// same iteration.
								putInInsertJobMap(streamDr, now);
								totalJobCount++;
							}
						}
					}
					// 添加下次 IntervalJob 到 insert_job 列表
					if (dr.isIntervalJob()) {
						// Next start = end minute + interval; e.g. ending at 08:10 (490) with
						// interval 30 gives 520, which is 08:40. It is scheduled only while not
						// past the repeat window's end, and a start of 1440 or more never comes up
						// in the loop.
						int sTime = getHourXMinute(dr.getEndRunTime()) + dr.getInterval();
						if (dr.getEndIntervalTime() >= sTime) {
							// A clone keeps the finished entry intact in the queue; only the
							// copy's schedule time changes.
							DryRunJobFlowDAG intervalDr = dr.clone();
							intervalDr.setScheduleStartTime(getCalendar(sTime).getTime());
							putInInsertJobMap(intervalDr, sTime);
							totalJobCount++;
						}
					}
				}
			}else if ("R".equals(dr.getRunningStatus()) && "F".equals(dr.getType())) { // 运行中，并且是 Flow
				// Same completion handling as checkRunningFlow, applied before this minute's flow
				// step.
				DryRunFlowRunner finder = dr.getFlowRunner();
				if (finder.isComplete()) {
					dr.setRunningStatus("S");
					// Unlike jobs, flows and DAGs take the current minute as their end time.
					dr.setEndRunTime(getCalendar(now));
					setJobSuccess(dr.getJobAndFlowUid());
					// 清空 流程 运行的标记
					clearFlowStatus(dr.getJobAndFlowUid());

					// 添加 StreamJob 到 insert_job 列表
					if (dr.isHasJobStream()) {
						for ( String uid : dr.getJobSteamList() ) {
							DryRunJobFlowDAG streamDr = getJobOrFlowVO(uid, getCalendar(now).getTime());
							if (applyDateRule) {
								if (!checkDownStreamJobFlow(streamDr)) {
									continue;
								}
							}
							
							if (streamDr != null) {
								streamDr.setIntervalJob(false);
								streamDr.setRunningflowName(dr.getJobAndFlowName());
								streamDr.setRunningflowcount(dr.getRunCount());
								streamDr.setScheduleType("JS");
								
								putInInsertJobMap(streamDr, now);
								totalJobCount++;
							}
						}
					}
					// 添加下次 IntervalJob 到 insert_job 列表
					if (dr.isIntervalJob()) {
						int sTime = getHourXMinute(dr.getEndRunTime()) + dr.getInterval();
						if (dr.getEndIntervalTime() >= sTime) {
							DryRunJobFlowDAG intervalDr = dr.clone();
							intervalDr.setScheduleStartTime(getCalendar(sTime).getTime());
							putInInsertJobMap(intervalDr, sTime);
							totalJobCount++;
						}
					}
				}
			}else if ("R".equals(dr.getRunningStatus()) && "JD".equals(dr.getType())) { // 运行中，并且是 JobDAG
				// Same completion handling for job DAGs, draining the DAG's finish map instead of
				// the flow's.
				DryRunJobDAGRunner jdr = dr.getJobDAGRunner();
				if (jdr.isComplete()) {
					dr.setRunningStatus("S");
					dr.setEndRunTime(getCalendar(now));
					setJobSuccess(dr.getJobAndFlowUid());
					// 清空 任务DAG 运行的标记
					clearJobDAGStatus(dr.getJobAndFlowUid());

					// 添加 StreamJob 到 insert_job 列表
					if (dr.isHasJobStream()) {
						for ( String uid : dr.getJobSteamList() ) {
							DryRunJobFlowDAG streamDr = getJobOrFlowVO(uid, getCalendar(now).getTime());
							if (applyDateRule) {
								if (!checkDownStreamJobFlow(streamDr)) {
									continue;
								}
							}
							
							if (streamDr != null) {
								streamDr.setIntervalJob(false);
								streamDr.setRunningflowName(dr.getJobAndFlowName());
								streamDr.setRunningflowcount(dr.getRunCount());
								streamDr.setScheduleType("JS");
								
								putInInsertJobMap(streamDr, now);
								totalJobCount++;
							}
						}
					}
					// 添加下次 IntervalJob 到 insert_job 列表
					if (dr.isIntervalJob()) {
						int sTime = getHourXMinute(dr.getEndRunTime()) + dr.getInterval();
						if (dr.getEndIntervalTime() >= sTime) {
							DryRunJobFlowDAG intervalDr = dr.clone();
							intervalDr.setScheduleStartTime(getCalendar(sTime).getTime());
							putInInsertJobMap(intervalDr, sTime);
							totalJobCount++;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tries to start waiting heads. A job must pass the mutex, time window, dependency and agent
	 * checks; a flow or DAG needs only its time window, after which its runner is built and the
	 * jobs it needs first are queued through checkCanAddToRun.
	 */
	private void checkWaitingJobCanRunning(Integer now) {
		println("checkWaitingJobCanRunning : " + now);
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();
			if ("W".equals(dr.getRunningStatus())) {
				if ("J".equals(dr.getType())) { // 等待，并且是 Job
					if ( ((!dr.isMutexJob()) || (!checkMutexJob(dr))) && // 如果 启用了 互斥锁 ，并且发现 已有 job运行 ，不执行
							isInTimeWindows(dr,now) && // 不在 时间窗口中，不执行
							(!dr.isHasDependency() || checkDependencyRuleIsSuccess(dr)) && // 有触发器依赖 ，并且发现依赖未成功，不执行
							!agentIsRunningMax(dr) ) { // agent 已达到最大运维数，不执行
						dr.setStartRunTime(getCalendar(now));
						dr.setRunningStatus("R");
						// Run counts are taken at start, so a waiting entry gets its number only
						// when it actually starts.
						dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
						dr.setRunningDescription("");
						
						// 将这个job添加到agent上
						agentAdd(dr);
					}
				}else if ("F".equals(dr.getType())) { // 等待，并且是 Flow
					if (isInTimeWindows(dr,now)) { // 在 时间窗口中
						dr.setStartRunTime(getCalendar(now));
						dr.setRunningStatus("R");
						dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
						dr.setRunningDescription("");
						
						// The runner is constructed with this instance, which gives it access to
						// the public status methods such as getFlowJobStatus.
						DryRunFlowRunner finder = new DryRunFlowRunner(dr.getFlowmap(), dr.getJobAndFlowUid(), this);
						dr.setFlowRunner(finder);
						if (finder.hasNeedRunningJob()) {
							List<String> nrList = finder.getNeedRunJobUid();
							DryRunJobFlowDAG flowJob;
							for ( String jobUid : nrList ) {
								flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
								flowJob.setRunningByFlow(true);
								flowJob.setRunningflowUid(dr.getJobAndFlowUid());
								flowJob.setRunningflowName(dr.getJobAndFlowName());
								flowJob.setRunningflowcount(dr.getRunCount());
								flowJob.setScheduleType("JF");

								// Only children that start at once raise totalJobCount here;
								// waiting ones are queued without being counted.
								if (checkCanAddToRun(flowJob, now)) {
									totalJobCount++;
								}
							}
						}
					}
				}else if ("JD".equals(dr.getType())) { // 等待，并且是 JobDAG
					if (isInTimeWindows(dr,now)) { // 在 时间窗口中
						dr.setStartRunTime(getCalendar(now));
						dr.setRunningStatus("R");
						dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
						dr.setRunningDescription("");
						
						DryRunJobDAGRunner jdfinder = new DryRunJobDAGRunner(dr.getFlowmap(), dr.getJobAndFlowUid(), this);
						dr.setJobDAGRunner(jdfinder);
						if (jdfinder.hasNeedRunningJob()) {
							List<String> nrList = jdfinder.getNeedRunJobUid();
							DryRunJobFlowDAG flowJob;
							for ( String jobUid : nrList ) {
								flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
								flowJob.setRunningByJobDAG(true);
								flowJob.setRunningJobDAGUid(dr.getJobAndFlowUid());
								flowJob.setRunningJobDAGName(dr.getJobAndFlowName());
								flowJob.setRunningJobDAGcount(dr.getRunCount());
								flowJob.setScheduleType("JD");

								if (checkCanAddToRun(flowJob, now)) {
									totalJobCount++;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 将成功的任务队列的第一个元素删除，
	 * 如果它是 批量流程触发的，则将该元素存入 flowFinishMap 中；
	 * 如果它是 批量任务DAG触发的，则将该元素存入 jobDAGFinishMap 中；
	 * 否则加入完成列表；
	 * 然后让队列中的下一个元素开始运行
	 * @param now
	 */
	private void checkNextJobCanRunning(Integer now) {
		println("checkNextJobCanRunning : " + now);
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();
			// A finished head with nothing behind it stays in S until setDataToTable collects it
			// after the last minute.
			if ("S".equals(dr.getRunningStatus()) && (drList.size() > 1)) { // 运行成功，并且，任务队列长度 > 1
				if ("J".equals(dr.getType())) { // 运行成功，并且是 Job
					// A job's successor waits while the agent is full; the S head stays and is
					// retried on later minutes.
					if (agentIsRunningMax(dr)) { // agent 已达到最大运维数，不执行
						continue;
					}

					// The finished head goes to its parent flow's or DAG's finish map when a
					// parent started it, otherwise straight into the records.
					DryRunJobFlowDAG firstDr = drList.removeFirst();
					if (firstDr.isRunningByFlow()) { // 如果它是 批量流程触发的
						Map<String, DryRunJobFlowDAG> flowMap = flowFinishMap.get(firstDr.getRunningflowUid());
						if (flowMap == null) {
							flowMap = new HashMap<String, DryRunJobFlowDAG>();
							flowFinishMap.put(firstDr.getRunningflowUid(), flowMap);
						}
						flowMap.put(firstDr.getJobAndFlowUid(), firstDr);
					}else if (firstDr.isRunningByJobDAG()) { // 如果它是 批量任务DAG触发的
						Map<String, DryRunJobFlowDAG> jobDAGMap = jobDAGFinishMap.get(firstDr.getRunningJobDAGUid());
						if (jobDAGMap == null) {
							jobDAGMap = new HashMap<String, DryRunJobFlowDAG>();
							jobDAGFinishMap.put(firstDr.getRunningJobDAGUid(), jobDAGMap);
						}
						jobDAGMap.put(firstDr.getJobAndFlowUid(), firstDr);
					}else {
						addToFinish(firstDr);
					}

					// The successor starts at once, with no window, mutex or dependency check
					// here.
					dr = drList.getFirst();
					dr.setStartRunTime(getCalendar(now));
					dr.setRunningStatus("R");
					dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
					dr.setRunningDescription("");
					
					// 将这个job添加到agent上
					agentAdd(dr);
				}else if ("F".equals(dr.getType())) { // 运行成功，并且是 Flow
					DryRunJobFlowDAG firstDr = drList.removeFirst();
					if (firstDr.isRunningByFlow()) { // 如果它是 批量流程触发的
						Map<String, DryRunJobFlowDAG> flowMap = flowFinishMap.get(firstDr.getRunningflowUid());
						if (flowMap == null) {
							flowMap = new HashMap<String, DryRunJobFlowDAG>();
							flowFinishMap.put(firstDr.getRunningflowUid(), flowMap);
						}
						flowMap.put(firstDr.getJobAndFlowUid(), firstDr);
					}else {
						addToFinish(firstDr);
					}

					dr = drList.getFirst();
					dr.setStartRunTime(getCalendar(now));
					dr.setRunningStatus("R");
					dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
					dr.setRunningDescription("");

					// A fresh run of the flow begins, so finish entries from its previous run are
					// dropped from flowFinishMap.
					flowFinishMap.remove(dr.getJobAndFlowUid());

					DryRunFlowRunner finder = new DryRunFlowRunner(dr.getFlowmap(), dr.getJobAndFlowUid(), this);
					dr.setFlowRunner(finder);
					if (finder.hasNeedRunningJob()) {
						List<String> nrList = finder.getNeedRunJobUid();
						DryRunJobFlowDAG flowJob;
						for ( String jobUid : nrList ) {
							flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
							flowJob.setRunningByFlow(true);
							flowJob.setRunningflowUid(dr.getJobAndFlowUid());
							flowJob.setRunningflowName(dr.getJobAndFlowName());
							flowJob.setRunningflowcount(dr.getRunCount());
							flowJob.setScheduleType("JF");

							if (checkCanAddToRun(flowJob, now)) {
								totalJobCount++;
							}
						}
					}
				}else if ("JD".equals(dr.getType())) { // 运行成功，并且是 JobDAG
					DryRunJobFlowDAG firstDr = drList.removeFirst();
					if (firstDr.isRunningByJobDAG()) { // 如果它是 批量任务DAG触发的
						Map<String, DryRunJobFlowDAG> jobDAGMap = jobDAGFinishMap.get(firstDr.getRunningJobDAGUid());
						if (jobDAGMap == null) {
							jobDAGMap = new HashMap<String, DryRunJobFlowDAG>();
							jobDAGFinishMap.put(firstDr.getRunningJobDAGUid(), jobDAGMap);
						}
						jobDAGMap.put(firstDr.getJobAndFlowUid(), firstDr);
					}else {
						addToFinish(firstDr);
					}

					dr = drList.getFirst();
					dr.setStartRunTime(getCalendar(now));
					dr.setRunningStatus("R");
					dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
					dr.setRunningDescription("");

					jobDAGFinishMap.remove(dr.getJobAndFlowUid());

					DryRunJobDAGRunner jdfinder = new DryRunJobDAGRunner(dr.getFlowmap(), dr.getJobAndFlowUid(), this);
					dr.setJobDAGRunner(jdfinder);
					if (jdfinder.hasNeedRunningJob()) {
						List<String> nrList = jdfinder.getNeedRunJobUid();
						DryRunJobFlowDAG flowJob;
						for ( String jobUid : nrList ) {
							flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
							flowJob.setRunningByJobDAG(true);
							flowJob.setRunningJobDAGUid(dr.getJobAndFlowUid());
							flowJob.setRunningJobDAGName(dr.getJobAndFlowName());
							flowJob.setRunningJobDAGcount(dr.getRunCount());
							flowJob.setScheduleType("JD");

							if (checkCanAddToRun(flowJob, now)) {
								totalJobCount++;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Advances every running flow one step and queues the jobs its runner now needs, each marked
	 * as run by that flow.
	 */
	private void checkFlowJob(Integer now) {
		println("checkFlowJob : " + now);
		List<DryRunJobFlowDAG> newJobList = new ArrayList<DryRunJobFlowDAG>();
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();
			if ("F".equals(dr.getType()) && ("R".equals(dr.getRunningStatus()))) { // 运行中，并且是 Flow
				DryRunFlowRunner finder = dr.getFlowRunner();
				finder.runNextStep();

				if (finder.hasNeedRunningJob()) {
					List<String> nrList = finder.getNeedRunJobUid();
					DryRunJobFlowDAG flowJob;
					for ( String jobUid : nrList ) {
						flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
						flowJob.setRunningByFlow(true);
						flowJob.setRunningflowUid(dr.getJobAndFlowUid());
						flowJob.setRunningflowName(dr.getJobAndFlowName());
						flowJob.setRunningflowcount(dr.getRunCount());
						flowJob.setScheduleType("JF");
						newJobList.add(flowJob);
					}
				}
			}
		}

		// Queuing happens after the loop because checkCanAddToRun may add keys to
		// runningJobQueueMap, and changing a HashMap while iterating its entry set throws
		// ConcurrentModificationException.
		for (DryRunJobFlowDAG byFlowJob : newJobList) {
			if (checkCanAddToRun(byFlowJob, now)) {
				totalJobCount++;
			}
		}
	}

	/**
	 * Finishes running flows whose runner reports completion after this minute's step; the
	 * completion handling matches checkRunningJob.
	 */
	private void checkRunningFlow(Integer now) {
		println("checkRunningFlow : " + now);
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();
			if ("F".equals(dr.getType()) && ("R".equals(dr.getRunningStatus()))) { // 运行中，并且是 Flow
				DryRunFlowRunner finder = dr.getFlowRunner();
				if (finder.isComplete()) {
					dr.setRunningStatus("S");
					dr.setEndRunTime(getCalendar(now));
					setJobSuccess(dr.getJobAndFlowUid());
					// 清空 流程 运行的标记
					clearFlowStatus(dr.getJobAndFlowUid());

					// 添加 StreamJob 到 insert_job 列表
					if (dr.isHasJobStream()) {
						for ( String uid : dr.getJobSteamList() ) {
							DryRunJobFlowDAG streamDr = getJobOrFlowVO(uid, getCalendar(now).getTime());
							if (applyDateRule) {
								if (!checkDownStreamJobFlow(streamDr)) {
									continue;
								}
							}
							
							if (streamDr != null) {
								streamDr.setIntervalJob(false);
								streamDr.setRunningflowName(dr.getJobAndFlowName());
								streamDr.setRunningflowcount(dr.getRunCount());
								streamDr.setScheduleType("JS");
								
								putInInsertJobMap(streamDr, now);
								totalJobCount++;
							}
						}
					}
					// 添加下次 IntervalJob 到 insert_job 列表
					if (dr.isIntervalJob()) {
						int sTime = getHourXMinute(dr.getEndRunTime()) + dr.getInterval();
						if (dr.getEndIntervalTime() >= sTime) {
							DryRunJobFlowDAG intervalDr = dr.clone();
							intervalDr.setScheduleStartTime(getCalendar(sTime).getTime());
							putInInsertJobMap(intervalDr, sTime);
							totalJobCount++;
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the next queued run of a flow whose head has finished, building a fresh runner and
	 * queuing the jobs it needs first.
	 */
	private void checkNextFlowCanRunning(Integer now) {
		println("checkNextFlowCanRunning : " + now);
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();
			if ("F".equals(dr.getType()) && ("S".equals(dr.getRunningStatus()) && (drList.size() > 1))) { // 运行完成，并且是 Flow，并且，任务队列长度 > 1
				// A flow started by another flow goes into that flow's finish map; any other
				// becomes a record.
				DryRunJobFlowDAG firstDr = drList.removeFirst();

				if (firstDr.isRunningByFlow()) { // 由 流程 发起的运行
					// 添加到 flowFinishMap 中
					Map<String, DryRunJobFlowDAG> flowMap = flowFinishMap.get(firstDr.getRunningflowUid());
					if (flowMap == null) {
						flowMap = new HashMap<String, DryRunJobFlowDAG>();
						flowFinishMap.put(firstDr.getRunningflowUid(), flowMap);
					}
					flowMap.put(firstDr.getJobAndFlowUid(), firstDr);
				}else { // 本次运行不是由 流程发起的
					addToFinish(firstDr);
				}

				dr = drList.getFirst();
				dr.setStartRunTime(getCalendar(now));
				dr.setRunningStatus("R");
				dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
				dr.setRunningDescription("");

				flowFinishMap.remove(dr.getJobAndFlowUid());

				DryRunFlowRunner finder = new DryRunFlowRunner(dr.getFlowmap(), dr.getJobAndFlowUid(), this);
				dr.setFlowRunner(finder);
				if (finder.hasNeedRunningJob()) {
					List<String> nrList = finder.getNeedRunJobUid();
					DryRunJobFlowDAG flowJob;
					for ( String jobUid : nrList ) {
						flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
						flowJob.setRunningByFlow(true);
						flowJob.setRunningflowUid(dr.getJobAndFlowUid());
						flowJob.setRunningflowName(dr.getJobAndFlowName());
						flowJob.setRunningflowcount(dr.getRunCount());
						flowJob.setScheduleType("JF");

						if (checkCanAddToRun(flowJob, now)) {
							totalJobCount++;
						}
					}
				}
			}
		}
	}

    /**
     * DAG counterpart of checkFlowJob; new child jobs are collected first and queued after the
     * loop for the same map-iteration reason.
     */
    private void checkJobDAGJob(Integer now) {
        println("checkJobDAGJob : " + now);
        List<DryRunJobFlowDAG> newJobList = new ArrayList<DryRunJobFlowDAG>();
        Iterator<Map.Entry<String, LinkedList<DryRunJobFlowDAG>>> it = runningJobQueueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LinkedList<DryRunJobFlowDAG>> entry = it.next();
            LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
            if (drList.size() == 0) continue;
            DryRunJobFlowDAG dr = drList.getFirst();
            if (!"JD".equals(dr.getType()) || !"R".equals(dr.getRunningStatus())) continue;
            DryRunJobDAGRunner runner = dr.getJobDAGRunner();
            runner.runNextStep();
            if (runner.hasNeedRunningJob()) {
                List<String> nrList = runner.getNeedRunJobUid();
                for (String jobUid : nrList) {
                    DryRunJobFlowDAG byDAGJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
                    byDAGJob.setRunningByJobDAG(true);
                    byDAGJob.setRunningJobDAGUid(dr.getJobAndFlowUid());
                    byDAGJob.setRunningJobDAGName(dr.getJobAndFlowName());
                    byDAGJob.setRunningJobDAGcount(dr.getRunCount());
                    byDAGJob.setScheduleType("JD");
                    newJobList.add(byDAGJob);
                }
            }
        }
        for (DryRunJobFlowDAG byDAGJob : newJobList) {
            if (!checkCanAddToRun(byDAGJob, now)) continue;
            totalJobCount++;
        }
    }

    /**
     * DAG counterpart of checkRunningFlow.
     */
    private void checkRunningJobDAG(Integer now) {
        println("checkRunningJobDAG : " + now);
        Iterator<Map.Entry<String, LinkedList<DryRunJobFlowDAG>>> it = runningJobQueueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LinkedList<DryRunJobFlowDAG>> entry = it.next();
            LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
            if (drList.size() == 0) continue;
            DryRunJobFlowDAG dr = drList.getFirst();
            if (!"JD".equals(dr.getType()) || !"R".equals(dr.getRunningStatus())) continue;
            DryRunJobDAGRunner runner = dr.getJobDAGRunner();
            if (runner.isComplete()) {
                dr.setRunningStatus("S");
                dr.setEndRunTime(getCalendar(now));
                setJobSuccess(dr.getJobAndFlowUid());
                clearJobDAGStatus(dr.getJobAndFlowUid());
                if (dr.isHasJobStream()) {
                    for (String uid : dr.getJobSteamList()) {
                        DryRunJobFlowDAG streamDr = getJobOrFlowVO(uid, getCalendar(now).getTime());
                        if (applyDateRule && !checkDownStreamJobFlow(streamDr)) continue;
                        if (streamDr == null) {
                            continue;
                        }
                        streamDr.setIntervalJob(false);
                        // A DAG's stream targets carry the DAG's name and count on the DAG fields;
                        // addToFinish shows them as the trigger only for job targets.
                        streamDr.setRunningJobDAGName(dr.getJobAndFlowName());
                        streamDr.setRunningJobDAGcount(dr.getRunCount());
                        streamDr.setScheduleType("JS");
                        putInInsertJobMap(streamDr, now);
                        totalJobCount++;
                    }
                }

                if (dr.isIntervalJob()) {
                    int sTime = getHourXMinute(dr.getEndRunTime()) + dr.getInterval();
                    // This continue only skips the interval repeat for the current head.
                    if (dr.getEndIntervalTime() < sTime) continue;
                    DryRunJobFlowDAG intervalDr = dr.clone();
                    intervalDr.setScheduleStartTime(getCalendar(sTime).getTime());
                    putInInsertJobMap(intervalDr, sTime);
                    totalJobCount++;
                }

            }
        }
    }

    private void checkNextJobDAGCanRunning(Integer now) {
        println("checkNextJobDAGCanRunning : " + now);
        Iterator<Map.Entry<String, LinkedList<DryRunJobFlowDAG>>> it = runningJobQueueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LinkedList<DryRunJobFlowDAG>> entry = it.next();
            LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
            if (drList.size() == 0) continue;
            DryRunJobFlowDAG dr = drList.getFirst();
            if (!"JD".equals(dr.getType()) || !"S".equals(dr.getRunningStatus())) continue;
            // A finished head with nothing queued behind it is left in place.
            if (drList.size() <= 1) continue;
            DryRunJobFlowDAG firstDr = drList.removeFirst();
            if (firstDr.isRunningByJobDAG()) {
                Map<String, DryRunJobFlowDAG> jobDAGMap = jobDAGFinishMap.get(firstDr.getRunningJobDAGUid());
                if (jobDAGMap == null) {
                    jobDAGMap = new HashMap<String, DryRunJobFlowDAG>();
                    jobDAGFinishMap.put(firstDr.getRunningJobDAGUid(), jobDAGMap);
                }
                jobDAGMap.put(firstDr.getJobAndFlowUid(), firstDr);
            } else {
                addToFinish(firstDr);
            }

            dr = drList.getFirst();
            dr.setStartRunTime(getCalendar(now));
            dr.setRunningStatus("R");
            dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
            dr.setRunningDescription("");
            jobDAGFinishMap.remove(dr.getJobAndFlowUid());
            DryRunJobDAGRunner jobDAGRunner = new DryRunJobDAGRunner(dr.getDagmap(), dr.getJobAndFlowUid(), this);
            dr.setJobDAGRunner(jobDAGRunner);

            if (jobDAGRunner.hasNeedRunningJob()) {
                List<String> nrList = jobDAGRunner.getNeedRunJobUid();
                for (String jobUid : nrList) {
                    DryRunJobFlowDAG flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
                    flowJob.setRunningByJobDAG(true);
                    flowJob.setRunningJobDAGUid(dr.getJobAndFlowUid());
                    flowJob.setRunningJobDAGName(dr.getJobAndFlowName());
                    flowJob.setRunningJobDAGcount(dr.getRunCount());
                    flowJob.setScheduleType("JD");
                    if (!checkCanAddToRun(flowJob, now)) continue;
                    totalJobCount++;
                }
            }
        }
    }

    /**
     * Applies the time window, then the mutex, then the dependency check; the first that fails
     * queues the entry as waiting with its reason and returns false. Passing all three hands the
     * entry to addToRun, which for jobs still checks the agent limit, and returns true even when
     * the entry then waits there.
     */
    private boolean checkCanAddToRun(DryRunJobFlowDAG dr, Integer runningTime) {
        if (!isInTimeWindows(dr, runningTime)) {
            //if not in time windows, add to queue and set W
            addToWait(dr, runningTime);
            return false;
        }

        if (dr.isMutexJob()) {
            if (checkMutexJob(dr)) {
                addToWait(dr, runningTime);
                return false;
            }
        }

        if (dr.isHasDependency()) {
            if (!checkDependencyRuleIsSuccess(dr)) {
                addToWait(dr, runningTime);
                return false;
            }
        }

        addToRun(dr, runningTime);
        return true;
    }

    /**
     * Appends the entry to its uid's queue. It starts at once when the queue is empty or its head
     * has finished (S), in which case the head is first moved to its parent's finish map or the
     * records. A job whose agent is full, or any entry behind a running or waiting head, is
     * appended as W.
     */
    private void addToRun(DryRunJobFlowDAG dr, Integer runningTime) {

        LinkedList<DryRunJobFlowDAG> drList = runningJobQueueMap.get(dr.getJobAndFlowUid());
        if (drList == null) {
            drList = new LinkedList<DryRunJobFlowDAG>();
            runningJobQueueMap.put(dr.getJobAndFlowUid(), drList);
        }

        // Only jobs are held back by the agent limit; flows and DAGs never check it.
        if ("J".equals(dr.getType()) && agentIsRunningMax(dr)) {
            dr.setRunningStatus("W");
        } else {
            if (drList.size() == 0) {
                dr.setStartRunTime(getCalendar(runningTime));
                dr.setRunningStatus("R");
                dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
                dr.setRunningDescription("");
                if ("F".equals(dr.getType())) {
                    toRunFlow(dr, runningTime);
                } else if ("JD".equals(dr.getType())) {
                    toRunJobDAG(dr, runningTime);
                } else {
                    agentAdd(dr);
                }
            } else {
                DryRunJobFlowDAG firstDr = drList.getFirst();
                if ("S".equals(firstDr.getRunningStatus())) {
                    DryRunJobFlowDAG fDr = drList.removeFirst();
                    if (fDr.isRunningByFlow()) {
                        //put to map
                        Map<String, DryRunJobFlowDAG> flowMap = flowFinishMap.get(fDr.getRunningflowUid());
                        if (flowMap == null) {
                            flowMap = new HashMap<String, DryRunJobFlowDAG>();
                            flowFinishMap.put(fDr.getRunningflowUid(), flowMap);
                        }
                        flowMap.put(fDr.getJobAndFlowUid(), fDr);
                    } else if (fDr.isRunningByJobDAG()) {
                        Map<String, DryRunJobFlowDAG> dagMap = jobDAGFinishMap.get(fDr.getRunningJobDAGUid());
                        if (dagMap == null) {
                            dagMap = new HashMap<String, DryRunJobFlowDAG>();
                            jobDAGFinishMap.put(fDr.getRunningJobDAGUid(), dagMap);
                        }
                        dagMap.put(fDr.getJobAndFlowUid(), fDr);
                    } else {
                        addToFinish(fDr);
                    }
                    dr.setStartRunTime(getCalendar(runningTime));
                    dr.setRunningStatus("R");
                    dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
                    dr.setRunningDescription("");
                    if ("F".equals(dr.getType())) {
                        toRunFlow(dr, runningTime);
                    } else if ("JD".equals(dr.getType())) {
                        toRunJobDAG(dr, runningTime);
                    } else {
                        agentAdd(dr);
                    }
                } else {
                    dr.setRunningStatus("W");
                }
            }
        }
        drList.add(dr);

    }

    /**
     * Appends the entry as W; a finished head is moved out first, as addToRun does, so the queue
     * does not keep an old success at its head.
     */
    private void addToWait(DryRunJobFlowDAG dr, Integer runningTime) {
        LinkedList<DryRunJobFlowDAG> drList = runningJobQueueMap.get(dr.getJobAndFlowUid());
        if (drList == null) {
            drList = new LinkedList<DryRunJobFlowDAG>();
            runningJobQueueMap.put(dr.getJobAndFlowUid(), drList);
        }

        if (drList.size() == 0) {
            dr.setRunningStatus("W");
        } else {
            DryRunJobFlowDAG firstDr = drList.getFirst();
            if ("S".equals(firstDr.getRunningStatus())) {
                DryRunJobFlowDAG fDr = drList.removeFirst();
                if (fDr.isRunningByFlow()) {
                    //put to map
                    Map<String, DryRunJobFlowDAG> flowMap = flowFinishMap.get(fDr.getRunningflowUid());
                    if (flowMap == null) {
                        flowMap = new HashMap<String, DryRunJobFlowDAG>();
                        flowFinishMap.put(fDr.getRunningflowUid(), flowMap);
                    }
                    flowMap.put(fDr.getJobAndFlowUid(), fDr);
                } else if (fDr.isRunningByJobDAG()) {
                    Map<String, DryRunJobFlowDAG> jobDAGMap = jobDAGFinishMap.get(fDr.getRunningJobDAGUid());
                    if (jobDAGMap == null) {
                        jobDAGMap = new HashMap<String, DryRunJobFlowDAG>();
                        jobDAGFinishMap.put(fDr.getRunningJobDAGUid(), jobDAGMap);
                    }
                    jobDAGMap.put(fDr.getJobAndFlowUid(), fDr);
                } else {
                    addToFinish(fDr);
                }
            }
            dr.setRunningStatus("W");
        }
        drList.add(dr);
    }

    /**
     * Starts a flow's runner and queues each job it needs first, tagged with the flow; every
     * non-null child raises totalJobCount, whether it starts or waits.
     */
    private void toRunFlow(DryRunJobFlowDAG flowDr, Integer runningTime) {
        // Finish entries of an earlier run of this flow are dropped before the new run begins.
        flowFinishMap.remove(flowDr.getJobAndFlowUid());
        DryRunFlowRunner flowRunner = new DryRunFlowRunner(flowDr.getFlowmap(), flowDr.getJobAndFlowUid(), this);
        flowDr.setFlowRunner(flowRunner);
        if (flowRunner.hasNeedRunningJob()) {
            List<String> nrList = flowRunner.getNeedRunJobUid();
            for (String jobUid : nrList) {
                DryRunJobFlowDAG flowJob = getJobOrFlowVO(jobUid, getCalendar(runningTime).getTime());
                if (flowJob != null) {
                    flowJob.setRunningByFlow(true);
                    flowJob.setRunningflowUid(flowDr.getJobAndFlowUid());
                    flowJob.setRunningflowName(flowDr.getJobAndFlowName());
                    flowJob.setRunningflowcount(flowDr.getRunCount());
                    flowJob.setScheduleType("JF");
                    totalJobCount++;
                    if (!checkCanAddToRun(flowJob, runningTime)) continue;

                }
            }
        }
    }

    /**
     * DAG counterpart of toRunFlow, using the entry's DAG map and jobDAGFinishMap.
     */
    private void toRunJobDAG(DryRunJobFlowDAG flowDr, Integer runningTime) {
        jobDAGFinishMap.remove(flowDr.getJobAndFlowUid());
        DryRunJobDAGRunner dagRunner = new DryRunJobDAGRunner(flowDr.getDagmap(), flowDr.getJobAndFlowUid(), this);
        flowDr.setJobDAGRunner(dagRunner);
        if (dagRunner.hasNeedRunningJob()) {
            List<String> nrList = dagRunner.getNeedRunJobUid();
            for (String jobUid : nrList) {
                DryRunJobFlowDAG flowJob = getJobOrFlowVO(jobUid, getCalendar(runningTime).getTime());
                if (flowJob != null) {
                    flowJob.setRunningByJobDAG(true);
                    flowJob.setRunningJobDAGUid(flowDr.getJobAndFlowUid());
                    flowJob.setRunningJobDAGName(flowDr.getJobAndFlowName());
                    flowJob.setRunningJobDAGcount(flowDr.getRunCount());
                    flowJob.setScheduleType("JD");
                    totalJobCount++;
                    if (!checkCanAddToRun(flowJob, runningTime)) continue;

                }
            }
        }
    }

    /**
     * Resolves a uid as a job, then a flow, then a DAG, returning a copy scheduled at the given
     * time, or null when none applies.
     */
    private DryRunJobFlowDAG getJobOrFlowVO(String uid, Date scheduleStartTime) {
        DryRunJobFlowDAG vo = getJobVO(uid, scheduleStartTime);
        if (vo == null) vo = getFlowVO(uid, scheduleStartTime);
        if (vo == null) {
            vo = getJobDAGVO(uid, scheduleStartTime);
        }
        return vo;
    }

    /**
     * Returns a copy of the job's template for a triggered run at scheduleStartTime. Without a
     * template, one is built from the job's database record with its mutex groups, streams,
     * dependencies and exclude windows, then cached in jobRecordMap. The result is null when the
     * job is missing, inactive, outside its online range or excluded at that time.
     */
    private DryRunJobFlowDAG getJobVO(String jobUid, Date scheduleStartTime) {
        DryRunJobFlowDAG dr = jobRecordMap.get(jobUid);
        if (dr == null) {
            try {
                Map<String, Object> jobRecord = jobDAO.getDBJobRecord(jobUid);
                // An empty record means the job does not exist; an inactive one is not run either.
                if (jobRecord.size() == 0) return null;

                String activate = (String) jobRecord.get("Activate");
                if (!"1".equals(activate)) return null;

                String type = "J";
                String jobName = (String) jobRecord.get("JobName");
                String agentUid = (String) jobRecord.get("AgentUID");
                String freqUid = (String) jobRecord.get("FrequencyUID");
                String busName = "";
                String busUid = "";
                String cateName = "";

                String cateUid = (String) jobRecord.get("CategoryUID");
                Integer priority = (Integer) jobRecord.get("Priority");
                Integer timeWindowBegin = (Integer) jobRecord.get("TimeWindowBegin");
                Integer timeWindowEnd = (Integer) jobRecord.get("TimeWindowEnd");
                String sOnlineDateTime = (String) jobRecord.get("OnlineDateTime");
                String sOfflineDateTime = (String) jobRecord.get("OfflineDateTime");
                Date onlineDateTime = null;
                Date offlineDateTime = null;
                String txDateRule = (String) jobRecord.get("TxDateRule");
                Integer txOffsetDay = (Integer) jobRecord.get("TxOffsetDay");

                List<String> mutexJobList = new ArrayList<String>();
                List<String> jobStreamList = new ArrayList<String>();
                List<Map<String, Object>> jobDependencyList = new ArrayList<Map<String, Object>>();

                boolean isFrequency = true;
                boolean isExecution = false;
                boolean hasJobStream = false;
                boolean hasMutexJob = false;
                boolean hasDependency = false;

                if (sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
                    onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
                }
                if (sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
                    offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
                }

                Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
                if (busRecord.size() != 0) {
                    busUid = (String) busRecord.get("BusEntityUID");
                    busName = (String) busRecord.get("BusEntityName");
                    cateName = (String) busRecord.get("CategoryName");
                }

                //把基准時間設定到00:00:00
                Calendar onlineCal = (Calendar) today.clone();
                onlineCal.set(Calendar.HOUR_OF_DAY, 0);
                onlineCal.set(Calendar.MINUTE, 0);
                onlineCal.set(Calendar.MILLISECOND, 0);

                Calendar offlineCal = (Calendar) today.clone();
                offlineCal.set(Calendar.HOUR_OF_DAY, 23);
                offlineCal.set(Calendar.MINUTE, 59);
                offlineCal.set(Calendar.MILLISECOND, 0);

                //1.for mutex job list
                Iterator<Map.Entry<String, Vector<Map<String, Object>>>> muListIt = mutexJobListMap.entrySet().iterator();
                while (muListIt.hasNext()) {
                    Map.Entry<String, Vector<Map<String, Object>>> muListEntry = muListIt.next();
                    String muUid = muListEntry.getKey();
                    for (Map<String, Object> muList : muListEntry.getValue()) {
                        String muJobUid = (String) muList.get("JobUID");
                        if (muJobUid.equals(jobUid)) {
                            hasMutexJob = true;
                            mutexJobList.add(muUid);
                            break;
                        }
                    }
                }

                //2.1 for job stream list
                Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobUid);
                if (jsVector != null) {
                    hasJobStream = true;
                    for (Map<String, Object> record : jsVector) {
                        String uid = (String) record.get("StreamJobUID");
                        jobStreamList.add(uid);
                    }
                }
                //2.2 for job dependency
                Vector<Map<String, Object>> dpVector = jobDependencyMap.get(jobUid);
                if (dpVector != null) {
                    hasDependency = true;
                    for (Map<String, Object> record : dpVector) {
                        jobDependencyList.add(record);
                    }
                }

                //3.exclude time
                Set<String> excludeTime = getExcludeTime(jobUid, freqUid);

                dr = new DryRunJobFlowDAG();
                dr.setJobAndFlowUid(jobUid);
                dr.setJobAndFlowName(jobName);
                dr.setType(type);
                dr.setFrequencyUid(freqUid);
                dr.setAgentUid(agentUid);
                dr.setMutexUidList(mutexJobList);
                dr.setJobSteamList(jobStreamList);
                dr.setJobDependencyList(jobDependencyList);
                dr.setTxDateRule(txDateRule);
                dr.setTxOffsetDay(txOffsetDay);
                dr.setPriority(priority);

                dr.setFrequency(isFrequency);
                dr.setExecution(isExecution);
                dr.setMutexJob(hasMutexJob);
                dr.setHasDependency(hasDependency);
                dr.setHasJobStream(hasJobStream);

                dr.setStartTimeWindow(timeWindowBegin);
                dr.setEndTimeWindow(timeWindowEnd);
                dr.setIntervalJob(false);
                dr.setInterval(0);
                dr.setOnlineDatetime(onlineDateTime);
                dr.setOfflineDatetime(offlineDateTime);
                dr.setExcludeTime(excludeTime);
                dr.setElapseTime(getJobElapseTime(jobUid));

                dr.setBusEntityName(busName);
                dr.setBusEntityUid(busUid);
                dr.setCategoryName(cateName);
                dr.setRunCount(0);

                jobRecordMap.put(jobUid, dr);

            } catch (Exception e) {
            }
        }
        // Cloning leaves the cached template unchanged while the copy gets its own schedule and
        // run state.
        dr = dr.clone();

        Date onlineDateTime = dr.getOnlineDatetime();
        if (onlineDateTime != null) {
            if (onlineDateTime.getTime() > scheduleStartTime.getTime()) {
                return null;
            }
        }

        Date offlineDateTime = dr.getOfflineDatetime();
        if (offlineDateTime != null) {
            if (offlineDateTime.getTime() < scheduleStartTime.getTime()) {
                return null;
            }
        }

        Set<String> excludeTime = dr.getExcludeTime();
        if (isInExcludeTime(scheduleStartTime, excludeTime)) {
            return null;
        }

        dr.setScheduleStartTime(scheduleStartTime);
        // Triggered runs are neither frequency nor execution runs, and addToFinish reports both
        // flags as false.
        dr.setFrequency(false);
        dr.setExecution(false);
        return dr;
    }

	/**
	 * Flow counterpart of getJobVO: it needs an active flow whose map contains a <job id element,
	 * gives the flow priority 0 and a full-day window, and links its streams and exclude windows.
	 */
	private DryRunJobFlowDAG getFlowVO(String flowUid, Date scheduleStartTime) {
		DryRunJobFlowDAG dr = flowRecordMap.get(flowUid);
		if (dr == null) {
			try {
				Map<String, Object> flowRecord = jobDAO.getDBJobFlowRecord(flowUid);

				String flowmap = jobDAO.getDBFlowMap(flowUid);
				if (flowmap == null || flowmap.indexOf("<job id") == -1)
					return null;
				if (flowRecord.size() == 0)
					return null;
				String activate = (String) flowRecord.get("Activate");
				if (!"1".equals(activate)) {
					return null;
				}
				String type = "F";
				String jobFlowUid = (String) flowRecord.get("JobFlowUID");
				String flowName = (String) flowRecord.get("FlowName");
				String agentUid = (String) flowRecord.get("AgentUID");
				String freqUid = (String) flowRecord.get("FrequencyUID");
				String busName = "", cateName = "";
				String cateUid = (String) flowRecord.get("CategoryUID");
				Integer priority = Integer.valueOf(0);
				Integer timeWindowBegin = Integer.valueOf(0);
				Integer timeWindowEnd = Integer.valueOf(1439);
				String sOnlineDateTime = (String) flowRecord.get("OnlineDateTime");
				String sOfflineDateTime = (String) flowRecord.get("OfflineDateTime");
				Date onlineDateTime = null;
				Date offlineDateTime = null;
				String txDateRule = (String) flowRecord.get("TxDateRule");
				Integer txOffsetDay = (Integer) flowRecord.get("TxOffsetDay");

				List<String> jobStreamList = new ArrayList<String>();
				boolean isFrequency = false;
				boolean isExecution = true;
				boolean hasJobStream = false;
				boolean hasMutexJob = false;
				boolean hasDependency = false;

				if ((sOnlineDateTime != null) && (!sOnlineDateTime.isEmpty())) {
					onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}

				if ((sOfflineDateTime != null) && (!sOfflineDateTime.isEmpty())) {
					offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}

				Map<String, Object> busRecord = this.busEntityCategoryMap.get(cateUid);
				if (busRecord.size() != 0) {
					busName = (String) busRecord.get("BusEntityName");
					cateName = (String) busRecord.get("CategoryName");
				}

				Calendar onlineCal = (Calendar) this.today.clone();
				onlineCal.set(Calendar.HOUR_OF_DAY, 0);
				onlineCal.set(Calendar.MINUTE, 0);
				onlineCal.set(Calendar.MILLISECOND, 0);

				Calendar offlineCal = (Calendar) this.today.clone();
				offlineCal.set(Calendar.HOUR_OF_DAY, 23);
				offlineCal.set(Calendar.MINUTE, 59);
				offlineCal.set(Calendar.MILLISECOND, 0);

				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(flowUid);
				if (jsVector != null) {
					hasJobStream = true;
					for (Map<String, Object> record : jsVector) {
						String uid = (String) record.get("StreamJobUID");
						jobStreamList.add(uid);
					}
				}

				Set<String> excludeTime = getExcludeTime(flowUid, freqUid);

				dr = new DryRunJobFlowDAG();
				dr.setJobAndFlowUid(jobFlowUid);
				dr.setJobAndFlowName(flowName);
				dr.setType(type);
				dr.setFrequencyUid(freqUid);
				dr.setAgentUid(agentUid);
				dr.setJobSteamList(jobStreamList);
				dr.setTxDateRule(txDateRule);
				dr.setTxOffsetDay(txOffsetDay);
				dr.setPriority(priority);
				dr.setFrequency(isFrequency);
				dr.setExecution(isExecution);
				dr.setMutexJob(hasMutexJob);
				dr.setHasDependency(hasDependency);
				dr.setHasJobStream(hasJobStream);
				dr.setStartTimeWindow(timeWindowBegin);
				dr.setEndTimeWindow(timeWindowEnd);
				dr.setIntervalJob(false);
				dr.setInterval(0);
				dr.setOnlineDatetime(onlineDateTime);
				dr.setOfflineDatetime(offlineDateTime);
				dr.setExcludeTime(excludeTime);
				dr.setElapseTime(getJobElapseTime(flowUid));
				dr.setFlowmap(flowmap);
				dr.setBusEntityName(busName);
				dr.setCategoryName(cateName);
				dr.setRunCount(Integer.valueOf(0));

				// The built flow template is cached under the flow uid in jobRecordMap.
				this.jobRecordMap.put(flowUid, dr);
			} catch (Exception e) {
			}
		}
		// Same cloning and online, offline and exclude filtering as getJobVO.
		dr = dr.clone();

		Date onlineDateTime = dr.getOnlineDatetime();
		if ((onlineDateTime != null) && (onlineDateTime.getTime() > scheduleStartTime.getTime())) {
			return null;
		}
		Date offlineDateTime = dr.getOfflineDatetime();
		if ((offlineDateTime != null) && (offlineDateTime.getTime() < scheduleStartTime.getTime())) {
			return null;
		}

		Set<String> excludeTime = dr.getExcludeTime();
		if (isInExcludeTime(scheduleStartTime, excludeTime)) {
			return null;
		}
		dr.setScheduleStartTime(scheduleStartTime);
		dr.setFrequency(false);
		dr.setExecution(false);
		return dr;
	}

	/**
	 * DAG counterpart of getFlowVO; the DAG map is stored without a content check.
	 */
	private DryRunJobFlowDAG getJobDAGVO(String dagUid, Date scheduleStartTime) {
		DryRunJobFlowDAG dr = this.jobDAGRecordMap.get(dagUid);
		if (dr == null) {
			try {
				Map<String, Object> dagRecord = jobDAO.getDBJobDAGRecord(dagUid);
				String dagmap = jobDAO.getDBDAGMap(dagUid);
				if (dagRecord.size() == 0) {
					return null;
				}
				String activate = (String) dagRecord.get("Activate");
				if (!"1".equals(activate))
					return null;
				String type = "JD";
				String jobDAGUid = (String) dagRecord.get("JobDAGUID");
				String dagName = (String) dagRecord.get("DAGName");
				String agentUid = (String) dagRecord.get("AgentUID");
				String freqUid = (String) dagRecord.get("FrequencyUID");
				String busName = "", cateName = "";
				String cateUid = (String) dagRecord.get("CategoryUID");
				Integer priority = Integer.valueOf(0);
				Integer timeWindowBegin = Integer.valueOf(0);
				Integer timeWindowEnd = Integer.valueOf(1439);

				String sOnlineDateTime = (String) dagRecord.get("OnlineDateTime");
				String sOfflineDateTime = (String) dagRecord.get("OfflineDateTime");
				Date onlineDateTime = null;
				Date offlineDateTime = null;
				String txDateRule = (String) dagRecord.get("TxDateRule");
				Integer txOffsetDay = (Integer) dagRecord.get("TxOffsetDay");

				List<String> jobStreamList = new ArrayList<String>();
				boolean isFrequency = false;
				boolean isExecution = true;
				boolean hasJobStream = false;
				boolean hasMutexJob = false;
				boolean hasDependency = false;

				if ((sOnlineDateTime != null) && (!sOnlineDateTime.isEmpty())) {
					onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}

				if ((sOfflineDateTime != null) && (!sOfflineDateTime.isEmpty())) {
					offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}

				Map<String, Object> busRecord = this.busEntityCategoryMap.get(cateUid);
				if (busRecord.size() != 0) {
					busName = (String) busRecord.get("BusEntityName");
					cateName = (String) busRecord.get("CategoryName");
				}

				Calendar onlineCal = (Calendar) this.today.clone();
				onlineCal.set(Calendar.HOUR_OF_DAY, 0);
				onlineCal.set(Calendar.MINUTE, 0);
				onlineCal.set(Calendar.MILLISECOND, 0);

				Calendar offlineCal = (Calendar) this.today.clone();
				offlineCal.set(Calendar.HOUR_OF_DAY, 23);
				offlineCal.set(Calendar.MINUTE, 59);
				offlineCal.set(Calendar.MILLISECOND, 0);

				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(dagUid);
				if (jsVector != null) {
					hasJobStream = true;
					for (Map<String, Object> record : jsVector) {
						String uid = (String) record.get("StreamJobUID");
						jobStreamList.add(uid);
					}
				}

				Set<String> excludeTime = getExcludeTime(dagUid, freqUid);

				dr = new DryRunJobFlowDAG();
				dr.setJobAndFlowUid(jobDAGUid);
				dr.setJobAndFlowName(dagName);
				dr.setType(type);
				dr.setFrequencyUid(freqUid);
				dr.setAgentUid(agentUid);
				dr.setJobSteamList(jobStreamList);
				dr.setTxDateRule(txDateRule);
				dr.setTxOffsetDay(txOffsetDay);
				dr.setPriority(priority);
				dr.setFrequency(isFrequency);
				dr.setExecution(isExecution);
				dr.setMutexJob(hasMutexJob);
				dr.setHasDependency(hasDependency);
				dr.setHasJobStream(hasJobStream);
				dr.setStartTimeWindow(timeWindowBegin);
				dr.setEndTimeWindow(timeWindowEnd);
				dr.setIntervalJob(false);
				dr.setInterval(0);
				dr.setOnlineDatetime(onlineDateTime);
				dr.setOfflineDatetime(offlineDateTime);
				dr.setExcludeTime(excludeTime);
				dr.setElapseTime(getJobElapseTime(dagUid));
				dr.setDagmap(dagmap);
				dr.setBusEntityName(busName);
				dr.setCategoryName(cateName);
				dr.setRunCount(Integer.valueOf(0));

				this.jobRecordMap.put(dagUid, dr);
			} catch (Exception e) {
			}

		}

		dr = dr.clone();
		Date onlineDateTime = dr.getOnlineDatetime();
		if ((onlineDateTime != null) && (onlineDateTime.getTime() > scheduleStartTime.getTime())) {
			return null;
		}
		Date offlineDateTime = dr.getOfflineDatetime();
		if ((offlineDateTime != null) && (offlineDateTime.getTime() < scheduleStartTime.getTime())) {
			return null;
		}

		Set<String> excludeTime = dr.getExcludeTime();
		if (isInExcludeTime(scheduleStartTime, excludeTime)) {
			return null;
		}

		dr.setScheduleStartTime(scheduleStartTime);
		dr.setFrequency(false);
		dr.setExecution(false);
		return dr;
	}

	// Converts minutes since midnight into a calendar on today's date.
	private Calendar getCalendar(Integer runningTime) {
		// e.g. 545 gives 9:05; a value of 1440 or more rolls into the next day, since a Calendar
		// is lenient by default.
		int h = runningTime.intValue() / 60;
		int m = runningTime.intValue() % 60;

		Calendar c = (Calendar) this.today.clone();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	// Returns the calendar's time of day as minutes since midnight.
	private int getHourXMinute(Calendar c) {
		// e.g. 13:45 gives 825; seconds are ignored.
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);

		return h * 60 + m;
	}

	// Each entry is "start,end" in yyyyMMddHHmm; both bounds are inclusive.
	private boolean isInExcludeTime(Date checkTime, Set<String> excludeSet) {
		// Every entry is parsed again on each call; an empty set returns false.
		for (String e : excludeSet) {
			String[] tmp = e.split(",");
			String st = tmp[0];
			String et = tmp[1];

			Calendar startTime = SystemDataGenerator.parseStr2Cal(st, "yyyyMMddHHmm");
			Calendar endTime = SystemDataGenerator.parseStr2Cal(et, "yyyyMMddHHmm");
			if ((startTime.getTime().getTime() <= checkTime.getTime())
					&& (endTime.getTime().getTime() >= checkTime.getTime())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computes the dependent job's transaction date from today, its last transaction date, the
	 * rule and the offset; txOffsetDay must not be null, since it is unboxed.
	 */
	private String processJobTxDate(String jobUid, String txDateRule, Integer txOffsetDay) {
		Calendar jobdate = getJobLastTXDate(jobUid);

		String txDate = SystemDataGenerator.processTxDate(this.today, jobdate, txDateRule, txOffsetDay.intValue());
		return txDate;
	}

	// Without a recorded success the job's last transaction date defaults to the day before today.
	private Calendar getJobLastTXDate(String jobUid) {
		// Reads the value seeded during statistics or set on the last success.
		String jobTxDate = this.jobLastSuccessTXDate.get(jobUid);
		Calendar jobdate = null;
		if (jobTxDate == null) {
			jobdate = (Calendar) this.today.clone();
			// Field 5 is Calendar.DATE, so this steps back one day.
			jobdate.add(5, -1);
		} else {
			// Stored dates are parsed as yyyy-MM-dd.
			jobdate = SystemDataGenerator.parseStr2Cal(jobTxDate, "yyyy-MM-dd");
		}
		return jobdate;
	}

	/**
	 * Success records the selected date as the job's last transaction date, which later dependency
	 * checks read.
	 */
	private void setJobSuccess(String jobUid) {
		putNowToTxDate(jobUid);
	}

	private void putNowToTxDate(String jobUid) {
		this.jobLastSuccessTXDate.put(jobUid, this.selectedDate);
	}

	/**
	 * Returns 1 when no elapse time is recorded for the uid.
	 */
	private Integer getJobElapseTime(String jobUid) {
		Integer ret = this.jobElapseTimeMap.get(jobUid);
		if (ret == null) {
			return Integer.valueOf(1);
		}
		return ret;
	}

	/**
	 * Evaluates each of the entry's dependency rules against the simulated state and returns false
	 * at the first one that fails, leaving its reason in the running description. Results are
	 * cached on the entry per job pair, keyed by a string of all the rule's inputs, so a rule is
	 * evaluated again only after one of them changes.
	 */
	private boolean checkDependencyRuleIsSuccess(DryRunJobFlowDAG dr) {
		boolean ret = true;

		String jobUid = dr.getJobAndFlowUid();
		String jobName = this.jobNameMap.get(jobUid);

		String jobTxDate = processJobTxDate(dr.getJobAndFlowUid(), dr.getTxDateRule(), dr.getTxOffsetDay());

		Map<String, String> checkMap = dr.getJobDependencyLastCheckStatus();
		if (checkMap == null) {
			checkMap = new HashMap<String, String>();
			dr.setJobDependencyLastCheckStatus(checkMap);
		}
		Map<String, Boolean> checkResultMap = dr.getJobDependencyCheckStatus();
		if (checkResultMap == null) {
			checkResultMap = new HashMap<String, Boolean>();
			dr.setJobDependencyCheckStatus(checkResultMap);
		}

		for (Map<String, Object> record : dr.getJobDependencyList()) {
			String rule = (String) record.get("Rule");
			String depJobUid = (String) record.get("DepJobUID");

			// A dependency on a uid without a template in jobRecordMap is skipped, and so does not
			// block the job.
			if (this.jobRecordMap.get(depJobUid) == null)
				continue;
			// The full name is built from the database the first time and then cached; a failure
			// only prints the stack trace.
			String depFullJobName = this.jobNameMap.get(depJobUid);
			if (depFullJobName == null) {
				try {
					Map<String, Object> jobRecord = jobDAO.getDBJobRecord(depJobUid);
					String dbJobName = (String) jobRecord.get("JobName");
					String categoryUid = (String) jobRecord.get("CategoryUID");

					Map<String, Object> becMap = this.busEntityCategoryMap.get(categoryUid);
					String busName = (String) becMap.get("BusEntityName");
					String cateName = (String) becMap.get("CategoryName");

					depFullJobName = busName + "::" + cateName + "::" + dbJobName;
					this.jobNameMap.put(depJobUid, depFullJobName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String depJobTxDate = SystemDataGenerator.printCalendar(getJobLastTXDate(depJobUid));
			String depJobStatus = getJobStatus(depJobUid);
			String depJobLastStatus = getJobLastStatus(depJobUid);
			String checkStatus = checkMap.get(jobUid + depJobUid);
			// The job date, the dependency's date, its head and last statuses and the rule text
			// joined end to end.
			String nowStatus = jobTxDate + depJobTxDate + depJobStatus + depJobLastStatus + rule;

			// Reuse the cached result while none of the inputs of the rule has changed.
			if ((checkStatus != null) && (nowStatus.equals(checkStatus))) {
				boolean r = checkResultMap.get(jobUid + depJobUid).booleanValue();
				if (!r) {
					dr.setRunningDescription(
							"Dependency Rule Return False: " + rule + ". Job [" + depFullJobName + "] JobTxDate ["
									+ depJobTxDate + "]");
					return false;
				}
			} else {
				Map<String, String> retMap = testDependencyRule(jobUid, jobName, depJobUid, depFullJobName, jobTxDate,
						depJobTxDate, depJobStatus, depJobLastStatus, rule);
				Boolean r = Boolean.valueOf(retMap.get("Result"));
				checkMap.put(jobUid + depJobUid, nowStatus);
				checkResultMap.put(jobUid + depJobUid, r);
				if (!r.booleanValue()) {
					dr.setRunningDescription(
							"Dependency Rule Return False: " + rule + ". Job [" + depFullJobName + "] JobTxDate ["
									+ depJobTxDate + "]");
					return false;
				}
			}
		}
		return ret;
	}

	/**
	 * Parses the rule with Dependency and runs it with the first, last and current task all set
	 * from the wall-clock time with status S. It returns Result as the text true or false together
	 * with RuleExplain; a parse failure returns only Result false.
	 */
	public Map<String, String> testDependencyRule(String jobuid, String jobname, String depjobuid, String depjobname,
			String jobtxdate, String depjobtxdate, String depjobstatus, String depjoblaststatus, String rule) {
		Dependency depRule = new Dependency();
		boolean isTrueRule = false;
		String ruleExplain = "";
		Map<String, String> retMap = new HashMap<String, String>();
		try {
			depRule.parse(rule);
		} catch (Exception e) {
			e.printStackTrace();

			retMap.put("Result", "false");
			return retMap;
		}

		try {
			Calendar c = Calendar.getInstance();
			// Fields 1, 2, 5, 10 and 12 are YEAR, MONTH (0-based, hence the +1), DATE, HOUR
			// (12-hour clock) and MINUTE.
			int year = c.get(1);
			int month = c.get(2) + 1;
			int day = c.get(5);
			int hour = c.get(10);
			int min = c.get(12);

			String txDate = year + "-" + month + "-" + day;
			// Packed as numbers: year Y, month 3, day 5 gives Y * 10000 + 305; 14:05 on the
			// 12-hour clock has hour 2, giving 205.
			int taskdate = year * 10000 + month * 100 + day;
			int tasktime = hour * 100 + min;

			depRule.setDepFirstTask(txDate, taskdate, tasktime, "S");
			depRule.setDepLastTask(txDate, taskdate, tasktime, "S");
			depRule.setThisTask(txDate, taskdate, tasktime);
			isTrueRule = depRule.execute();
			ruleExplain = depRule.getExplain();
		} catch (Exception e) {
			ruleExplain = e.getMessage();
		}

		retMap.put("Result", "" + isTrueRule);
		retMap.put("RuleExplain", ruleExplain);
		return retMap;
	}

	/**
	 * Decides whether a mutex blocks the job. In each of its groups, an active member other than
	 * this job that is running blocks it when that member is a major job, or when this job is
	 * itself major; two non-major members may run together.
	 */
	private boolean checkMutexJob(DryRunJobFlowDAG dr) {
		boolean ret = false;

		for (String mutexUid : dr.getMutexUidList()) {
			Vector<Map<String, Object>> mutexJobList = this.mutexJobListMap.get(mutexUid);

			boolean thisIsMjJob = false;
			for (Map<String, Object> record : mutexJobList) {
				String jobUid = (String) record.get("JobUID");

				if (jobUid.equals(dr.getJobAndFlowUid())) {
					// Reads this job's own MajorJob flag from its row in the group.
					thisIsMjJob = "1".equals(record.get("MajorJob"));
					break;
				}
			}

			for (Map<String, Object> record : mutexJobList) {
				String jobUid = (String) record.get("JobUID");
				boolean isMJJob = "1".equals(record.get("MajorJob"));

				if (jobUid.equals(dr.getJobAndFlowUid())) {
					continue;
				}
				boolean isActivate = "1".equals(record.get("Activate"));

				String jobStatus = getJobStatus(jobUid);

				if (("R".equals(jobStatus)) && (isActivate) && (isMJJob)) {
					dr.setRunningDescription("Mutex Job (Other Jobs Running)");
					return true;
				}
				if (("R".equals(jobStatus)) && (isActivate) && (!isMJJob) && (thisIsMjJob)) {
					dr.setRunningDescription("Mutex Job (Other Jobs Running)");
					return true;
				}
			}
		}

		return ret;
	}

	/**
	 * Status of the uid's queue head, or U when nothing is queued for it.
	 */
	private String getJobStatus(String jobUid) {
		LinkedList<DryRunJobFlowDAG> drList = this.runningJobQueueMap.get(jobUid);
		if ((drList != null) && (drList.size() != 0)) {
			DryRunJobFlowDAG dr = drList.getFirst();
			return dr.getRunningStatus();
		}

		return "U";
	}

	/**
	 * Status of a job as seen from one flow run: the head's status when that flow started it,
	 * otherwise the status kept in the flow's finish map, and U when neither holds or the job has
	 * no queue.
	 */
	public String getFlowJobStatus(String flowUid, String jobUid) {
		LinkedList<DryRunJobFlowDAG> drList = this.runningJobQueueMap.get(jobUid);
		if ((drList != null) && (drList.size() != 0)) {
			DryRunJobFlowDAG dr = drList.getFirst();

			if ((dr.isRunningByFlow()) && (flowUid.equals(dr.getRunningflowUid()))) {
				return dr.getRunningStatus();
			}
			Map<String, DryRunJobFlowDAG> map = this.flowFinishMap.get(flowUid);
			if (map == null) {
				return "U";
			}
			DryRunJobFlowDAG fdr = map.get(jobUid);
			if (fdr == null) {
				return "U";
			}
			return fdr.getRunningStatus();
		}
		return "U";
	}

	/**
	 * DAG counterpart of getFlowJobStatus, reading jobDAGFinishMap.
	 */
	public String getDAGJobStatus(String dagUid, String jobUid) {
		LinkedList<DryRunJobFlowDAG> drList = this.runningJobQueueMap.get(jobUid);
		if ((drList != null) && (drList.size() != 0)) {
			DryRunJobFlowDAG dr = drList.getFirst();

			if ((dr.isRunningByJobDAG()) && (dagUid.equals(dr.getRunningJobDAGUid()))) {
				return dr.getRunningStatus();
			}
			Map<String, DryRunJobFlowDAG> map = this.jobDAGFinishMap.get(dagUid);
			if (map == null) {
				return "U";
			}
			DryRunJobFlowDAG fdr = map.get(jobUid);
			if (fdr == null) {
				return "U";
			}
			return fdr.getRunningStatus();
		}
		return "U";
	}
	/**
	 * Orders by the start and end milliseconds joined into one string and compared as text.
	 */
	class MyComparatorByStartTime implements Comparator<DryRunJobFlowDAG> {
		@Override
		public int compare(DryRunJobFlowDAG d1, DryRunJobFlowDAG d2) {
			String s1=""+d1.getStartRunTime().getTime()+d1.getEndRunTime().getTime();
			String s2=""+d2.getStartRunTime().getTime()+d2.getEndRunTime().getTime();
			return s1.compareTo(s2);
		}
	}

    /**
     * When a flow finishes, moves its finished children from flowFinishMap and every queue head it
     * started into the records. Heads are removed from their queues, so the next queued run of
     * those jobs becomes the head.
     */
    private void clearFlowStatus(String flowUid) {
    	List<DryRunJobFlowDAG> list = new ArrayList<DryRunJobFlowDAG>();
    	
    	Map<String, DryRunJobFlowDAG> map = flowFinishMap.remove(flowUid);
    	if(map!=null)
    		list.addAll(map.values());

    	for (Map.Entry<String,LinkedList<DryRunJobFlowDAG>> drList : runningJobQueueMap.entrySet()) {
			if(drList.getValue().size()==0){
				continue;
			}
			DryRunJobFlowDAG d= drList.getValue().getFirst();
			
			if (d.isRunningByFlow()) {
				if (flowUid.equals(d.getRunningflowUid())) {
					list.add(drList.getValue().removeFirst());
				}
			}
		}
    	addToFinish(list);

    }
    
    /**
     * DAG counterpart of clearFlowStatus.
     */
    private void clearJobDAGStatus(String jogDAGUid) {
    	List<DryRunJobFlowDAG> list = new ArrayList<DryRunJobFlowDAG>();

    	Map<String, DryRunJobFlowDAG> map = jobDAGFinishMap.remove(jogDAGUid);
    	if(map!=null)
    		list.addAll(map.values());

    	for (Map.Entry<String,LinkedList<DryRunJobFlowDAG>> drList : runningJobQueueMap.entrySet()) {
			if(drList.getValue().size()==0){
				continue;
			}
			DryRunJobFlowDAG d= drList.getValue().getFirst();
			if (d.isRunningByJobDAG()) {
				if (jogDAGUid.equals(d.getRunningJobDAGUid())) {
					list.add(drList.getValue().removeFirst());
				}
			}
		}
		addToFinish(list);
    }
    
    /**
     * Status of the last entry queued for the uid, its newest run, or U without a queue; used as
     * the dependency's last status.
     */
    private String getJobLastStatus(String jobUid) {
		String status = "U";

		LinkedList<DryRunJobFlowDAG> drList = runningJobQueueMap.get(jobUid);
		if (drList == null || drList.size() == 0) {
			return status;
		}

		DryRunJobFlowDAG dr = drList.getLast();
		status = dr.getRunningStatus();
		return status;
	}
    
    
    /**
     * Window bounds are inclusive minutes of the day: with 480 to 1020 an entry may start from
     * 08:00 through 17:00. Outside the window, the reason is written to the entry.
     */
    private boolean isInTimeWindows(DryRunJobFlowDAG dr, Integer now) {
    	Integer st = dr.getStartTimeWindow();
    	Integer et = dr.getEndTimeWindow();
    	if(st<=now && now <=et){
    		return true;
    	}
    	dr.setRunningDescription("This Job Not In Time Windows");
		return false;
	}
    
    /**
     * Groups inserted entries by the minute at which dryRun will admit them.
     */
    private void putInInsertJobMap(DryRunJobFlowDAG dr, Integer now) {
    	List<DryRunJobFlowDAG> drList = insertJobMap.get(now);
    	if (drList == null) {
    		drList = new ArrayList<DryRunJobFlowDAG>();
    		insertJobMap.put(now, drList);
    	}
    	drList.add(dr);
	}
    
	/**
	 * Returns true, meaning the job may not start, when the agent cannot be resolved or is
	 * unknown, or when its running count has reached the maximum. An agent uid starting with $ is
	 * an alias, resolved through the alias map of the entry's bus entity or, when there is none,
	 * the global aliases.
	 */
	private boolean agentIsRunningMax(DryRunJobFlowDAG dr) {
		String agentUid = dr.getAgentUid().trim();
		if(agentUid.startsWith("$")){
			Map<String, String> map = aliasAgentMap.get(dr.getBusEntityUid().trim());
			if(map==null){
				agentUid = globalAgentAliasMap.get(agentUid);
			} else {
				agentUid = map.get(agentUid);
			}
		}
		if(agentUid==null || agentUid.isEmpty()){
			dr.setRunningDescription("Cannot find the agent to run.");
			return true;
		}
		Integer max = jcsAgentMaxJobMap.get(agentUid);
		if(max==null){
			dr.setRunningDescription("Can not find the agent.");
			return true;
		}

		Integer now = agentRunningCount.get(agentUid);
		if (now == null) {
			now = 0;
		}

		// e.g. a limit of 2 with 2 jobs running blocks the job.
		if (max <= now) {
			dr.setRunningDescription("Agent has been to limit the number of jobs");
			return true;
		}

		return false;
	}

	/**
	 * Resolves the agent the same way as agentIsRunningMax and adds one running job to it.
	 */
	private void agentAdd(DryRunJobFlowDAG dr) {
		String agentUid = dr.getAgentUid().trim();
		if(agentUid.startsWith("$")){
			Map<String, String> map = aliasAgentMap.get(dr.getBusEntityUid().trim());
			if(map==null){
				agentUid = globalAgentAliasMap.get(agentUid);
			} else {
				agentUid = map.get(agentUid);
			}
		}
		Integer i = agentRunningCount.get(agentUid);
		if (i == null) {
			agentRunningCount.put(agentUid, 1);
		} else {
			agentRunningCount.put(agentUid, ++i);
		}
	}
	
	
	
	/**
	 * Removes one running job from the resolved agent; an agent with no count is set to 0.
	 */
	private void agentRemove(DryRunJobFlowDAG dr) {
		String agentUid = dr.getAgentUid().trim();
		if(agentUid.startsWith("$")){
			Map<String, String> map = aliasAgentMap.get(dr.getBusEntityUid().trim());
			if(map==null){
				agentUid = globalAgentAliasMap.get(agentUid);
			} else {
				agentUid = map.get(agentUid);
			}
		}
		Integer i = agentRunningCount.get(agentUid);
		if (i == null) {
			agentRunningCount.put(agentUid, 0);
		} else {
			agentRunningCount.put(agentUid, --i);
		}
	}
    
	

    private void printFisish() {
    	if(!debug){
    		return;
    	}
    }
    /**
     * Finished heads still in the queues become records here; entries that left a head earlier
     * were recorded or stored then.
     */
    private void setDataToTable(){
    	for (Map.Entry<String,LinkedList<DryRunJobFlowDAG>> e : runningJobQueueMap.entrySet()) {
			if(e.getValue().size()==0){
				continue;
			}

			DryRunJobFlowDAG dr= e.getValue().getFirst();

			if("S".equals(dr.getRunningStatus())){
				addToFinish(dr);
			}
    	}
    	result.setFinishList(recordList);
    }
    private void addToFinish(List<DryRunJobFlowDAG> drList){
    	for(DryRunJobFlowDAG dr:drList){
    		addToFinish(dr);
    	}
    }
    
    /**
     * Turns one finished entry into a result row. A job shows what triggered it as name(count),
     * preferring the flow fields over the DAG fields; flows and DAGs leave the trigger empty.
     */
    private void addToFinish(DryRunJobFlowDAG dr) {
    	DryRunRecordDTO dto=new DryRunRecordDTO();
    	String typeName = "";
    	String trggBy = "";
		String type = dr.getType();
		if ("J".equals(type)) {
			typeName = "Job";
			if(dr.getRunningflowName()!=null){
				trggBy=dr.getRunningflowName()+"("+dr.getRunningflowcount()+")";
			} else if(dr.getRunningJobDAGName()!=null){
				trggBy=dr.getRunningJobDAGName()+"("+dr.getRunningJobDAGcount()+")";
			} 
		} else if ("F".equals(type)) {
			typeName = "Flow";
		} else if ("JD".equals(type)) {
			typeName = "JobDAG";
		} 
		dto.setBusEntity(dr.getBusEntityName());
		dto.setCategory(dr.getCategoryName());
		dto.setName(dr.getJobAndFlowName());
		dto.setCount(dr.getRunCount());
		dto.setType(typeName);
		// The schedule shows HH:mm followed by the schedule type in parentheses when there is one,
		// e.g. 08:30 (JS).
		dto.setSchedule(sdf2.format(dr.getScheduleStartTime().getTime())+(dr.getScheduleType()==null?"":" ("+dr.getScheduleType()+")"));
		dto.setStart(sdf2.format(dr.getStartRunTime().getTime()));
		dto.setEnd(sdf2.format(dr.getEndRunTime().getTime()));
		dto.setWait(getWaitTime(dr.getScheduleStartTime(),dr.getStartRunTime()));
		dto.setElapse(getElapseTime(dr.getStartRunTime(),dr.getEndRunTime()));
		dto.setFrequency(dr.isFrequency());
		dto.setJobExecution(dr.isExecution());
		dto.setTriggerBy(trggBy);
		
		recordList.add(dto);
	}

    /**
     * Every queued entry not in S, including waiters behind the head, becomes a warning showing
     * Running or Waiting, its start time when running and its last reason.
     */
    private void setWaitJob() {
    	List<DryRunWarnDTO> warnList=new ArrayList<DryRunWarnDTO>();
		for (Map.Entry<String,LinkedList<DryRunJobFlowDAG>> e : runningJobQueueMap.entrySet()) {
			if(e.getValue().size()==0){
				continue;
			}
			for(DryRunJobFlowDAG dr:e.getValue()){
				if(!"S".equals(dr.getRunningStatus())){
					DryRunWarnDTO warnDto=new DryRunWarnDTO();
					String typeName = "";
					String type = dr.getType();
					if ("J".equals(type)) {
						typeName = "Job";
					} else if ("F".equals(type)) {
						typeName = "Flow";
					} else if ("JD".equals(type)) {
						typeName = "JobDAG";
					} 
					
					warnDto.setBusEntity(dr.getBusEntityName());
					warnDto.setCategory(dr.getCategoryName());
					warnDto.setName(dr.getJobAndFlowName());
					warnDto.setType(typeName);
					warnDto.setStatus("R".equals(dr.getRunningStatus())?"Running":"Waiting");
					warnDto.setSchedule(sdf2.format(dr.getScheduleStartTime().getTime())+(dr.getScheduleType()==null?"":" ("+dr.getScheduleType()+")"));
					warnDto.setStart("R".equals(dr.getRunningStatus())?sdf2.format(dr.getStartRunTime().getTime()):"");
					warnDto.setMessage(dr.getRunningDescription());
					
					warnList.add(warnDto);
				}
			}
		}
		result.setWarnList(warnList);
	}

	/**
	 * Starts at 0 and pre-increments, so the first run of a uid is 1 and the second 2.
	 */
	private Integer getRunCount(String uid) {
		Integer count = runCount.get(uid);
		if(count==null){
			count = 0;
			runCount.put(uid, count);
		}
		runCount.put(uid,++count);
		return count;
	}
    /**
     * Counts queues whose head is in S, entries finished but not yet recorded.
     */
    private int getRunningMapSuccessCount() {
    	int i=0;
		for (Map.Entry<String,LinkedList<DryRunJobFlowDAG>> e : runningJobQueueMap.entrySet()) {
			if(e.getValue().size()==0){
				continue;
			}
			
			DryRunJobFlowDAG dr= e.getValue().getFirst();
			
			if("S".equals(dr.getRunningStatus())){
				i++;
			}
    	}
		return i;
	}
    
    /**
     * Searches backwards for the latest scheduled day before the selected one: first days
     * thisDay-1 down to 1 of this month, then earlier months from day 31 down, up to twelve of
     * them. With thisDay 15 and data on days 12 and 14, the result is day 14 of this month as
     * yyyy-MM-dd. Without any earlier day, the selected date itself is returned.
     */
    private String getJobLastSuccessTXDate(String jobUid, DateSchemeUtil dateUtil) {
		int myDayCount = thisDay-1;
		String lastSuccessDate = null;
		Calendar tempCal = (Calendar)today.clone();
    	for (int i = 0; i < 13; i++) {
    		int year = tempCal.get(Calendar.YEAR);
    		int month = tempCal.get(Calendar.MONTH)+1;
    		String sm=month<10?"0"+month: (""+month);
			Map<Integer,DateTaskBean> tempSource = dateUtil.getMonthData(year+sm);
			if(tempSource!=null){
				for (int j = myDayCount; j > 0; j--) {
					if (tempSource.get(j) != null) {
						String sd=j<10?"0"+j: (""+j);
						lastSuccessDate = year+"-"+sm+"-"+sd;
						break;
					}
				}
				if(lastSuccessDate!=null){
					break;
				}
				tempCal.add(Calendar.MONTH, -1);
				myDayCount = 31;
			}
		}
		
		if(lastSuccessDate==null){
			String tm=thisMonth<10?"0"+thisMonth: (""+thisMonth);
			String td=thisDay<10?"0"+thisDay: (""+thisDay);
			 lastSuccessDate = thisYear + "-" + tm + "-" + td;
		}
		return lastSuccessDate;
	}
    
	/**
	 * Tells whether a triggered item's own execution rules choose the selected date. The rules are
	 * rebuilt from its execution XML as in the statistics phase and evaluated with the item's
	 * online and offline times.
	 */
	private boolean checkDownStreamJobFlow(DryRunJobFlowDAG downJF) {
		if (downJF == null) {
			return false;
		}
		Map<String, Object> jobExecutionData = jobExecutionDataMap.get(downJF.getJobAndFlowUid());
		String wcalendarUID = (String) jobExecutionData.get("WCalendarUID");
		String applyDateRule = (String) jobExecutionData.get("ApplyDateRule");
		String executionType = (String) jobExecutionData.get("ExecutionType");
		String applyTimeRule = (String) jobExecutionData.get("ApplyTimeRule");
		Vector<Map<String, Object>> holidayData = null;
		int holidayAction = 0;

		String holidayuid = (String) jobExecutionData.get("HolidayUID");
		String holidayaction = (String) jobExecutionData.get("ConflictRule");
		if (holidayuid != null) {
			holidayData = wcalendarListMap.get(holidayuid.trim());
			try {
				holidayAction = Integer.valueOf(holidayaction);
			} catch (NumberFormatException nfe) {

			}
		}
		
		Vector<Map<String, Object>> sourceData = wcalendarListMap.get(wcalendarUID.trim());

		XMLDataUtility xmlUtil = new XMLDataUtility();

		Document drDoc = xmlUtil.parseXML(applyDateRule);
		NodeList propNL = drDoc.getElementsByTagName("prop");
		Node propNode = propNL.item(0);
		boolean isSelected = "1".equals(propNode.getAttributes().getNamedItem("value").getNodeValue());
		boolean isAllDay = false;

		List<DateRule> dateRuleList = new ArrayList<DateRule>();

		NodeList ruleNL = drDoc.getElementsByTagName("rule");

		// No rule elements: accepted without evaluating time rules or calendars.
		if (ruleNL.getLength() == 0) {
			return true;
		}

		for (int i = 0; i < ruleNL.getLength(); ++i) {
			Node rule = ruleNL.item(i);
			NamedNodeMap attrMap = rule.getAttributes();

			String nodeType = attrMap.getNamedItem("type").getNodeValue();
			DateRuleTypeEnum drte = null;
			if ("allday".equals(nodeType)) {
				isAllDay = true;
				break;
			} else if ("year".equals(nodeType)) {
				drte = DateRuleTypeEnum.Year;
			} else if ("halfyear".equals(nodeType)) {
				drte = DateRuleTypeEnum.HalfYear;
			} else if ("month".equals(nodeType)) {
				drte = DateRuleTypeEnum.Month;
			} else if ("week".equals(nodeType)) {
				drte = DateRuleTypeEnum.Week;
			} else if ("quarter".equals(nodeType)) {
				drte = DateRuleTypeEnum.Quarter;
			} else if ("calweek".equals(nodeType)) {
				drte = DateRuleTypeEnum.Calendar_Week;
			} else if ("calmonth".equals(nodeType)) {
				drte = DateRuleTypeEnum.Calendar_Month;
			} else if ("calyear".equals(nodeType)) {
				drte = DateRuleTypeEnum.Calendar_Year;
			}
			DateRule dr = new DateRule(drte);

			if ("calweek".equals(nodeType)) {
				String days = attrMap.getNamedItem("days").getNodeValue();
				String action = attrMap.getNamedItem("action").getNodeValue();
				if (days.trim().length() != 0) {
					dr.setDays(days);
				}
				dr.setAction(action);
			} else if ("calmonth".equals(nodeType)) {
				String days = attrMap.getNamedItem("days").getNodeValue();
				String action = attrMap.getNamedItem("action").getNodeValue();
				if (days.trim().length() != 0) {
					dr.setDays(days);
				}
				dr.setAction(action);
			} else if ("calyear".equals(nodeType)) {
				String days = attrMap.getNamedItem("days").getNodeValue();
				String action = attrMap.getNamedItem("action").getNodeValue();
				if (days.trim().length() != 0) {
					dr.setDays(days);
				}
				dr.setAction(action);
			} else {
				String isFirst = attrMap.getNamedItem("isfirst").getNodeValue();
				String isLast = attrMap.getNamedItem("islast").getNodeValue();
				String day = attrMap.getNamedItem("day").getNodeValue();
				String plus = attrMap.getNamedItem("plus").getNodeValue();
				String interval = attrMap.getNamedItem("interval").getNodeValue();
				String inMonthStr = "";

				if ("month".equals(nodeType)) {
					Node inMonthNode = attrMap.getNamedItem("inmonth");
					if (inMonthNode != null) {
						inMonthStr = inMonthNode.getNodeValue();
					}
				}

				int numDay = 0;
				int numPlus = 0;
				int numInterval = 0;

				List<Integer> inMonthList = null;

				if (inMonthStr.trim().length() != 0) {
					inMonthList = new ArrayList<Integer>();
					String months[] = inMonthStr.split(",");
					for (String month : months) {
						inMonthList.add(Integer.valueOf(month));
					}
				}

				try {
					numDay = Integer.valueOf(day);
				} catch (NumberFormatException nfe) {

				}
				
				try {
					numPlus = Integer.valueOf(plus);
				} catch (NumberFormatException nfe) {

				}
				
				try {
					numInterval = Integer.valueOf(interval);
				} catch (NumberFormatException nfe) {

				}
				
				dr.setFirstDay(Boolean.valueOf(isFirst));
				dr.setLastDay(Boolean.valueOf(isLast));
				dr.setTheNumberDay(numDay);
				dr.setPlusOrMinusDay(numPlus);
				dr.setInterval(numInterval);
				dr.setInMonthList(inMonthList);
			}

			dateRuleList.add(dr);
		}

		TimeRuleTypeEnum timeRuleType = null;
		List<String> timeRuleList = new ArrayList<String>();
		
		Document trDoc = xmlUtil.parseXML(applyTimeRule);
		NodeList tRuleNL = trDoc.getElementsByTagName("rule");

		for (int i = 0; i < tRuleNL.getLength(); ++i) {
			Node rule = tRuleNL.item(i);
			NamedNodeMap attrMap = rule.getAttributes();
			if ("1".equals(executionType)) {
				timeRuleType = TimeRuleTypeEnum.OneTime;
				String starttime = attrMap.getNamedItem("starttime").getNodeValue();
				String[] temp = starttime.split(":");
				timeRuleList.add("" + (Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1])));
			} else if ("2".equals(executionType)) {
				timeRuleType = TimeRuleTypeEnum.MultipleTime;
				String starttime = attrMap.getNamedItem("starttime").getNodeValue();
				String[] temp = starttime.split(":");
				timeRuleList.add("" + (Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1])));
			} else if ("3".equals(executionType)) {
				timeRuleType = TimeRuleTypeEnum.ContinuousJob;
				String starttime = attrMap.getNamedItem("starttime").getNodeValue();
				String endtime = attrMap.getNamedItem("endtime").getNodeValue();
				String interval = attrMap.getNamedItem("interval").getNodeValue();
				String[] tempS = starttime.split(":");
				String s = "" + (Integer.valueOf(tempS[0]) * 60 + Integer.valueOf(tempS[1]));
				String[] tempE = endtime.split(":");
				String e = "" + (Integer.valueOf(tempE[0]) * 60 + Integer.valueOf(tempE[1]));
				timeRuleList.add(s + "," + e + "," + interval);
			}
		}

		DateSchemeUtil dateUtil = new DateSchemeUtil();
		dateUtil.initData(sourceData, holidayData, holidayAction, isSelected, isAllDay, dateRuleList, timeRuleType,timeRuleList, downJF.getOnlineDatetime(), downJF.getOfflineDatetime());

		String strThisMonth = thisMonth < 10 ? "0" + thisMonth : "" + thisMonth;

		// Accepted only when the month has data for the selected day.
		Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear + strThisMonth);
		if (source == null) {
			return false;
		} else {
			if (source.get(thisDay) == null) {
				return false;
			}
		}

		return true;
	}

    private void println(String s) {
    	if(debug){
    		System.out.println(s);
    	}
	}

	/**
	 * Public access to an item's execution rule row; null when it has none.
	 */
	public Map<String,Object> getJobExecution(String uuid) {
		return jobExecutionDataMap.get(uuid);
	}

	/**
	 * Returns the calendar's days as yyyyMMdd strings, padding one-digit months and days with 0,
	 * e.g. month 3 and day 5 become 03 and 05. An unknown or empty calendar gives an empty list;
	 * the rows must hold these values as Strings.
	 */
	public List<String> getWorkingCalendarList(String wcUid) {
		List<String> retList = new ArrayList<>();
		Vector<Map<String, Object>> records = wcalendarListMap.get(wcUid);
		if (records == null || records.size() == 0) {
			return retList;
		}
		for (Map<String, Object> record : records) {
			String year = (String) record.get("YearNum");
			String month = (String) record.get("MonthNum");
			String day = (String) record.get("DayNum");
			if (month.length() == 1) {
				month = "0" + month;
			}
			if (day.length() == 1) {
				day = "0" + day;
			}
			retList.add(year + month + day);
		}
		return retList;
	}

	/**
	 * Returns the wait time in minutes between the schedule time and the start time.
	 * Only the time of day is compared, not the date.
	 */
	private Integer getWaitTime(Date scheduleTime, java.util.Calendar startTime) {
		// e.g. scheduled at 08:00 and started at 08:25 gives 25.
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(scheduleTime);

		int et = startTime.get(java.util.Calendar.HOUR_OF_DAY)*60 + startTime.get(java.util.Calendar.MINUTE);
		int st = c.get(java.util.Calendar.HOUR_OF_DAY)*60 + c.get(java.util.Calendar.MINUTE);
		return et-st;
	}

	/**
	 * Formats the difference between two times of day as HH:mm, e.g. 95 minutes gives 01:35.
	 */
	private String getElapseTime(java.util.Calendar start, java.util.Calendar end) {
		int et = end.get(java.util.Calendar.HOUR_OF_DAY)*60 + end.get(java.util.Calendar.MINUTE);
		int st = start.get(java.util.Calendar.HOUR_OF_DAY)*60 + start.get(java.util.Calendar.MINUTE);
		int elapse = et - st;
		int h = elapse/60;
		int m = elapse%60;


		String rets = "";
		rets += h<10 ? "0"+h : ""+h;
		rets += ":";
		rets += m<10 ? "0"+m : ""+m;
		return rets;
	}

	/**
	 * Sends a Running update with a percentage and a label after pausing 1 ms; a failed send is
	 * printed and the run goes on. The emitter must have been set by init.
	 */
	private void sendPercentage(int p, String labelStr) {
		try {
			Thread.sleep( 1 );
		} catch (InterruptedException e1) {
		}
		Map<String, Object> map = new HashMap<>();
		map.put("Running", true);
		map.put("Percentage", p);
		map.put("label", labelStr);
		try {
			// ObjectUtils.clone sends a shallow copy of the map.
			emitter.send(ObjectUtils.clone(map));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Final error message with Running false; complete is called only if the send succeeded.
	 */
	private void sendComplateWithError(String msg) {
		Map<String, Object> map = new HashMap<>();
		map.put("Running", false);
		map.put("IsError", true);
		map.put("ErrorMsg",msg);

		try {
			emitter.send(ObjectUtils.clone(map));
			emitter.complete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Final success message carrying the result DTO; the emitter is completed after it is sent.
	 */
	private void sendComplate(DryRunResultDTO dto) {
		Map<String, Object> map = new HashMap<>();
		map.put("Running", false);
		map.put("IsError", false);
		map.put("Result",dto);

		try {
			emitter.send(ObjectUtils.clone(map));
			emitter.complete();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
