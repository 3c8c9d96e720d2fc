package com.lanmeren.trinity.lib.dryrun;

import com.lanmeren.trinity.dao.IBusEntityDAO;
import com.lanmeren.trinity.dao.IDryRunService;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.dao.IMutexDAO;
import com.lanmeren.trinity.lib.util.SystemDataGenerator;
import com.lanmeren.trinity.web.model.DryRunRecordDTO;
import com.lanmeren.trinity.web.model.DryRunResultDTO;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class DryRunRunnable implements Runnable {

	private boolean debug = false;

	private final String TYPE_JOB = "J";
	private final String TYPE_FLOW = "F";
	private final String TYPE_JOBDAG = "JD";

	private final String SCHEDULE_JOB_STREAM = "JS";
	private final String SCHEDULE_JOB_FLOW = "JF";
	private final String SCHEDULE_JOB_JOBDAG = "JD";

	private final String DATE_FORMATE1 = "yyyy-MM-dd HH:mm";
	private final String DATE_FORMATE2 = "yyyy-MM-dd";
	private final String DATE_FORMATE3 = "yyyyMMddHHmm";
	private SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");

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

	private Vector<Map<String, Object>> freqJob;
	private Vector<Map<String, Object>> freqFlow;
	private Vector<Map<String, Object>> freqJobDAG;

	private Vector<Map<String, Object>> execJob;
	private Vector<Map<String, Object>> execFlow;
	private Vector<Map<String, Object>> execJobDAG;

	private Map<String, Integer> jobElapseTimeMap;
	private Map<String, String> jobLastSuccessTXDate = new HashMap<String, String>();

	public Calendar today;
	private int thisYear;
	private int thisMonth;
	private int thisDay;
	private Map<String, Map<String, Object>> jobExecutionDataMap = new HashMap<String, Map<String, Object>>();
	private Map<String, Vector<Map<String, Object>>> frequencyListMap = new HashMap<String, Vector<Map<String, Object>>>();
	private Map<String, Map<String, Object>> frequencyMap = new HashMap<String, Map<String, Object>>();
	private Map<String, Vector<Map<String, Object>>> wcalendarListMap = new HashMap<String, Vector<Map<String, Object>>>();
	private Map<String, Vector<Map<String, Object>>> excludeFrequencyListMap = new HashMap<String, Vector<Map<String, Object>>>();

	private Map<String, Vector<Map<String, Object>>> jobDependencyMap = new HashMap<String, Vector<Map<String, Object>>>();

	private Map<String, Vector<Map<String, Object>>> mutexJobListMap = new HashMap<String, Vector<Map<String, Object>>>();

	private Map<String, Vector<Map<String, Object>>> jobStreamListMap = new HashMap<String, Vector<Map<String, Object>>>();

	private Map<String, Map<String, Object>> busEntityCategoryMap = new HashMap<String, Map<String, Object>>();

	private Map<String, Integer> jcsAgentMaxJobMap = new HashMap<String, Integer>();

	private Map<String, List<String>> jobExcludeMap = new HashMap<String, List<String>>();
	private Map<String, List<String>> jobFlowExcludeMap = new HashMap<String, List<String>>();
	private Map<String, List<String>> jobDAGExcludeMap = new HashMap<String, List<String>>();
	private Map<String, List<String>> freqExcludeMap = new HashMap<String, List<String>>();

	private List<DryRunJobFlowDAG> jfTotalList = new ArrayList<DryRunJobFlowDAG>();

	private Map<String, String> globalAgentAliasMap = new HashMap<String, String>();
	private Map<String, Map<String, String>> aliasAgentMap = new HashMap<String, Map<String, String>>();

	private Map<String, String> jobNameMap = new HashMap<String, String>();

	private Map<String, DryRunJobFlowDAG> jobRecordMap = new HashMap<String, DryRunJobFlowDAG>();

	private Map<String, DryRunJobFlowDAG> flowRecordMap = new HashMap<String, DryRunJobFlowDAG>();

	private Map<String, DryRunJobFlowDAG> jobDAGRecordMap = new HashMap<String, DryRunJobFlowDAG>();

	private Vector<Map<String, Object>> globalExcludeFrequencyList;
	private Map<String, LinkedList<DryRunJobFlowDAG>> runningJobQueueMap = new HashMap<String, LinkedList<DryRunJobFlowDAG>>();

	private Map<String, Map<String, DryRunJobFlowDAG>> flowFinishMap = new HashMap<String, Map<String, DryRunJobFlowDAG>>();

	private Map<String, Map<String, DryRunJobFlowDAG>> jobDAGFinishMap = new HashMap<String, Map<String, DryRunJobFlowDAG>>();

	private Map<Integer, List<DryRunJobFlowDAG>> insertJobMap = new HashMap<Integer, List<DryRunJobFlowDAG>>();

	private Map<String, Integer> agentRunningCount = new HashMap<String, Integer>();

	private List<DryRunRecordDTO> recordList = new ArrayList<DryRunRecordDTO>();

	private Map<String, Integer> runCount = new HashMap<String, Integer>();

	private DryRunResultDTO result = new DryRunResultDTO();

	private String lastMsg = "";

	private boolean applyDateRule = false;

	private SseEmitter emitter;

	private int totalJobCount = 0;

	/**
	 * The freq and exec vectors and jobElapseTimeMap are not cleared here because loadData
	 * replaces them.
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
		// This list is the same object stored under "global" in excludeFrequencyListMap. It is
		// emptied, not set to null, so a later run without a global row sees an empty list here.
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
	 * Spring keeps one instance of this service by default, so every run shares these fields. Call
	 * init before each run to bind the emitter and date and to reset the collected state.
	 */
	public void init(SseEmitter emitter, String selectedDate, boolean applyDateRule) {
		this.emitter = emitter;
		this.selectedDate = selectedDate;
		this.applyDateRule = applyDateRule;
		clearData();
	}

	@Override
	public void run() {
		try {
			// Progress runs at 0 for load, 1 to 18 during load, then 20 for statistics, 50 for the
			// dry run and 100 at the end.
			sendPercentage(0, "Load data");
			Date d1 = new Date();

			loadData();

			Date d2 = new Date();
			// Elapsed milliseconds divided by 1000f gives seconds as a fraction; for example, 2500
			// ms prints 2.5.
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
			// This runs even when an earlier step threw. The client therefore gets an error event
			// whenever nothing was collected for scheduling.
			if (jfTotalList.size() == 0) {
				sendComplateWithError("Please set job/flow frequency or execution time.");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void loadData() {
		try {

			// "today" is the selected date, not the system clock.
			today = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
			thisYear = today.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so adding one gives 1 to 12.
			thisMonth = today.get(Calendar.MONTH) + 1;
			thisDay = today.get(Calendar.DAY_OF_MONTH);

			Vector<Map<String, Object>> frequencyData = helpDAO.getDBFrequencyRecords();
			for (Map<String, Object> f : frequencyData) {
				String fUid = (String) f.get("FrequencyUID");
				String activate = (String) f.get("Activate");
				if (!"1".equals(activate)) {
					continue;
				}
				// Only active frequencies are kept, and frequencyListMap and frequencyMap share
				// the same keys. A later row with the same UID replaces the earlier one.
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
				// The UID is trimmed before use as a key, so the "global" match below tolerates
				// padding.
				efUid = efUid.trim();

				Vector<Map<String, Object>> rec = helpDAO.getDBExcludeFrequencyListRecords(efUid);

				excludeFrequencyListMap.put(efUid, rec);

				// The global exclude list is also kept separately so it can be applied without a
				// lookup by UID.
				if ("global".equals(efUid)) {
					globalExcludeFrequencyList = rec;
				}
			}
			exFreqData.clear();
			exFreqData = null;

			sendPercentage(2, "Load data");

			// Groups exclude-frequency UIDs per job. Duplicate rows are kept as repeated entries.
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

			Vector<Map<String, Object>> jdeRecords = helpDAO.getDBJobDAGExcludeRecords();
			for (Map<String, Object> jer : jdeRecords) {
				String jobFlowUid = (String) jer.get("JobDAGUID");
				String efUid = (String) jer.get("ExcludeFrequencyUID");
				List<String> tmp = jobDAGExcludeMap.get(jobFlowUid);
				if (tmp == null) {
					tmp = new ArrayList<String>();
					jobDAGExcludeMap.put(jobFlowUid, tmp);
				}
				tmp.add(efUid);
			}
			jdeRecords.clear();
			jdeRecords = null;

			sendPercentage(4, "Load data");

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

			Vector<Map<String, Object>> wCalendarData = helpDAO.getDBWorkingCalendarRecords();
			for (Map<String, Object> f : wCalendarData) {
				String wUid = (String) f.get("WCalendarUID");
				String activate = (String) f.get("Activate");
				if (!"1".equals(activate)) {
					continue;
				}
				wcalendarListMap.put(wUid, helpDAO.getDBWorkingCalendarListRecords(wUid));
			}

			Vector<Map<String, Object>> sourceData = new Vector<Map<String, Object>>();
			int plusY = 1;

			Calendar calendar = Calendar.getInstance();
			int nowYear = calendar.get(Calendar.YEAR);

			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DATE, 1);
			int newYear = calendar.get(Calendar.YEAR);

			// In January the previous month falls in last year. In that case plusY becomes 2, so
			// the range still reaches January 1 of the year after the current one.
			if (nowYear != newYear) {
				plusY = 2;
			}
			int year = calendar.get(Calendar.YEAR);

			Integer y = -1;
			Integer m = -1;
			Integer d = -1;

			// Builds the "SYSTEMDAY" working calendar, one entry per day, from the system clock
			// rather than from selectedDate. It starts on the first of the previous month. It
			// stops after adding the first day whose year equals year + plusY, so that January 1
			// is itself included. For a run in March, the list spans from the first of February
			// through January 1 of next year.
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

			Vector<Map<String, Object>> jobExecutionData = jobDAO.getDBJobExecutionRecords();
			for (Map<String, Object> jer : jobExecutionData) {
				String jobUid = (String) jer.get("JobUID");
				// One execution record per job; a later row for the same JobUID replaces the
				// earlier one.
				jobExecutionDataMap.put(jobUid, jer);
			}
			jobExecutionData.clear();
			jobExecutionData = null;

			sendPercentage(7, "Load data");

			for (Map<String, Object> agent : helpDAO.getDBJCSAgentRecords()) {
				String agentUid = (String) agent.get("AgentUID");
				Integer maxJob = (Integer) agent.get("MaximumJob");
				jcsAgentMaxJobMap.put(agentUid, maxJob);
			}

			// Virtual agents share the same map as real agents, so a virtual UID equal to a real
			// agent UID overwrites its maximum job count.
			for (Map<String, Object> agent : helpDAO.getDBJCSVirtualAgentRecords()) {
				String agentUid = (String) agent.get("VirtualAgentUID");
				Integer maxJob = (Integer) agent.get("MaximumJob");
				jcsAgentMaxJobMap.put(agentUid, maxJob);
			}

			freqJob = dryRunService.getUseFrequencyJob();
			// Alias-based frequency rows are appended to the vector the service returned, so later
			// steps handle both kinds alike.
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

			// Only active dependency rules are kept, grouped by JobUID in the order they were
			// read.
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

			Vector<Map<String, Object>> mutexJob = mutexDAO.getDBMutexRecords();
			for (Map<String, Object> job : mutexJob) {
				String mutexUid = (String) job.get("MutexUID");
				String activate = (String) job.get("Activate");
				if (!"1".equals(activate)) {
					continue;
				}
				// Jobs are loaded only for active mutexes; inactive mutexes have no entry.
				mutexJobListMap.put(mutexUid, mutexDAO.getDBMutexJobsByMutex(mutexUid));
			}
			mutexJob.clear();
			mutexJob = null;

			sendPercentage(15, "Load data");

			// Only active stream rows are kept, grouped by JobUID.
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

			// This must run after the global loop has finished. Each parent's alias map starts as
			// a copy of globalAgentAliasMap, so a parent alias overrides a global alias with the
			// same name. A parent with no aliases of its own gets no entry at all.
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
					map = new HashMap<String, String>(globalAgentAliasMap);
					aliasAgentMap.put(parentuid, map);
				}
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

			// The temporary vectors were emptied and set to null above so this collection hint can
			// reclaim them.
			System.gc();

		} catch (ConnectException e) {
			// connection failures are silently ignored
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Frequency-based items are processed before execution-time items, each in the order job,
	 * flow, JobDAG.
	 */
	private void statisticsJobFlow() {
		statisticsFrequencyJob();
		statisticsFrequencyFlow();
		statisticsFrequencyJobDAG();
		statisticsExecutionJob();
		statisticsExecutionFlow();
		statisticsExecutionJobDAG();

	}
	

}
