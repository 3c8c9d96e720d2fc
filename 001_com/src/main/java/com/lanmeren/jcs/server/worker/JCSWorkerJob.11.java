package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.resource.monitor.MonitorDBOperation;
import com.lanmeren.jcs.resource.monitor.StepStatisticModel;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VOJobDAG;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class JCSWorkerJob {
	@SuppressWarnings("all")
	private final String useClearCmd = PropertyReader.getProperty("USE_CLEAR_CMD2");
	private String message = "";

	private TaskBaseObject task = null;//voTask object
	private boolean abortRequested = false;

	@SuppressWarnings("unchecked")
	private Vector pending = new Vector();

	private XMLDataUtility xmlUtil = new XMLDataUtility();
	private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();

	@SuppressWarnings("all")
	private HashMap buildRequestParams(HashMap params) {
		HashMap result = new HashMap();

		String timeout = (String) params.get("timeout");
		String encoding = (String) params.get("encoding");
		String action = (String) params.get("action");
		String url = (String) params.get("url");
		String user_agent = (String) params.get("header_User-Agent");
		String accept = (String) params.get("header_Accept");
		String accept_encoding = (String) params.get("header_Accept-Encoding");
		String bodyType = (String) params.get("body_type");
		String bodyRawType = (String) params.get("body_rawtype");
		String bodyRawContent = (String) params.get("body_rawcontent");
		String responseType = (String) params.get("response_type");
		String responsePrintout = (String) params.get("response_printout");
		String responseSave = (String) params.get("response_save");
		String responseFile = (String) params.get("response_savefilepath");

		// Integer.parseInt drops padding such as "030" to "30" and throws NumberFormatException on
		// text that is not a number.
		if (timeout == null || timeout.length() < 1)
			result.put("timeout", "30");
		else
			result.put("timeout", String.valueOf(Integer.parseInt(timeout)));

		if (encoding == null || encoding.length() < 1)
			result.put("encoding", "utf-8");
		else
			result.put("encoding", encoding);

		result.put("action", action);
		result.put("url", url);
		result.put("header_User-Agent", user_agent);
		result.put("header_Accept", accept);
		result.put("header_Accept-Encoding", accept_encoding);
		result.put("body_type", bodyType);
		result.put("body_rawtype", bodyRawType);
		result.put("body_rawcontent", bodyRawContent);
		result.put("response_type", responseType);
		result.put("response_printout", responsePrintout);
		result.put("response_save", responseSave);
		result.put("response_savefilepath", responseFile);

		Set set = params.entrySet();
		Iterator iter = set.iterator();

		Map.Entry aEntry;
		String key;

		while (iter.hasNext()) {
			aEntry = (Map.Entry) iter.next();
			key = (String) aEntry.getKey();

			// Keys with these prefixes are copied unchanged. The fixed header keys above do not
			// start with "header_param", so they are not matched twice.
			if (key.startsWith("query_param"))
				result.put(key, (String) aEntry.getValue());

			if (key.startsWith("header_param"))
				result.put(key, (String) aEntry.getValue());

			if (key.startsWith("body_param"))
				result.put(key, (String) aEntry.getValue());
		}

		return result;
	}

	private void updateStepStatistics() {
		// Statistics are loaded lazily from SystemContext by dagKey and cached on the task.
		if (task.statistics == null && SystemContext.attributeMap.get(task.dagKey) != null)
			task.statistics = (StepStatisticModel) SystemContext.attributeMap.get(task.dagKey);

		if (task.statistics == null)
			return;

		String enable = task.statistics.getEnabled();

		if (enable != null && "1".equals(enable)) {
			long elapsedTimeSec = task.skipCount;
			long minTime = task.statistics.getMinTime();
			long maxTime = task.statistics.getMaxTime();
			long avgTime = task.statistics.getAvgTime();
			long totalExecNum = task.statistics.getExecCount();

			// A stored 0 counts as no value yet, so the first run sets both minimum and maximum.
			if (elapsedTimeSec > maxTime || maxTime == 0) {
				maxTime = elapsedTimeSec;
				task.statistics.setMaxTime(maxTime);
			}

			if (elapsedTimeSec < minTime || minTime == 0) {
				minTime = elapsedTimeSec;
				task.statistics.setMinTime(minTime);
			}

			// Rebuilds the running total from the stored average, so the result truncates. For
			// example, an average of 10 over 3 runs and a new 14 gives 44 / 4 = 11.
			long total = avgTime * totalExecNum;

			totalExecNum = totalExecNum + 1;
			task.statistics.setExecCount(totalExecNum);

			total += elapsedTimeSec;

			avgTime = total / totalExecNum;
			task.statistics.setAvgTime(avgTime);

			MonitorDBOperation dbOperator = new MonitorDBOperation();

			dbOperator.updateStepStatistic(minTime, maxTime, avgTime, totalExecNum, task.dagKey);
		}
	}

	private void checkTimeout() {
		if (task.statistics == null && SystemContext.attributeMap.get(task.dagKey) != null)
			task.statistics = (StepStatisticModel) SystemContext.attributeMap.get(task.dagKey);

		if (task.statistics != null) {
			long limitSec = -1;

			// base time: "1" = maximum, "2" = average
			if ("1".equals(task.statistics.getBaseType()))
				limitSec = task.statistics.getMaxTime();
			else if ("2".equals(task.statistics.getBaseType()))
				limitSec = task.statistics.getAvgTime();

			// Any base type other than "1" or "2" leaves limitSec at -1 and skips the check.
			if (limitSec != -1) {
				// "T": tolerance in seconds, otherwise a percentage of the base time
				if ("T".equals(task.statistics.getToleranceType())) {
					long execTime = task.getStartTime();

					// Elapsed time is truncated to whole seconds. Nothing stops a repeat notice on
					// a later call that is still over the limit.
					if ((System.currentTimeMillis() - execTime) / 1000 > limitSec + task.statistics.getTolerance()) {
						NoticeManager manager = NoticeManager.forJob(task.domainId, task.categoryId, task.job.getJobId());

						manager.sendOvertimeNotice(task.alertCode, task.getTaskId(), task.paramMap, task.dagKey, task.stepKey);

						task.timeoutNotified = true;
					}
				} else {
					float additional = 0;

					// Tolerance is a percentage here. With a base of 60 s and tolerance 50, the
					// notice fires past 90 s.
					if (task.statistics.getTolerance() != 0)
						additional = limitSec * ((float) task.statistics.getTolerance() / 100);

					long execTime = task.getStartTime();

					if ((System.currentTimeMillis() - execTime) / 1000 > limitSec + additional) {
						NoticeManager manager = NoticeManager.forJob(task.domainId, task.categoryId, task.job.getJobId());

						manager.sendOvertimeNotice(task.alertCode, task.getTaskId(), task.paramMap, task.dagKey, task.stepKey);

						task.timeoutNotified = true;
					}
				}
			}
		}
	}

	@SuppressWarnings({ "all" })
	public String resolveScriptVariables(String script, String domainName, String busEntityName, Map params) {
		String scriptContent = script;
		HashMap localVarMap = new HashMap();
		HashMap globalVarMap = new HashMap();

		int index1 = scriptContent.indexOf("/*===== Begin of script file =====*/");

		if (index1 != -1) {
			int index2 = scriptContent.indexOf("/*=====  End of script file  =====*/", index1);

			if (index2 != -1)
				scriptContent = scriptContent.substring(0, index1) + scriptContent.substring(index2 + 37, script.length());
		}

		BufferedReader buffer = new BufferedReader(new StringReader(scriptContent));

		Map jobMap;
		Map categoryMap;
		Map busEntityMap;
		Map domainMap;
		Map globalMap;

		try {
			String line = null;

			while ((line = buffer.readLine()) != null) {
				if (line.toUpperCase(Locale.getDefault()).startsWith("@@JCS_STEP_VAR")) {
					// Skips the 14-character directive plus one space. The key is the next word,
					// upper-cased, and the value is the rest of the line after one space, so inner
					// spaces survive. A repeated key keeps its last value.
					line = line.substring(15, line.length());

					String array[] = line.split(" ");
					String key;

					if (array.length >= 2) {
						key = array[0];
						localVarMap.put(key.toUpperCase(), line.substring(key.length() + 1));
					}
				}

				if (line.toUpperCase(Locale.getDefault()).startsWith("@@JCS_GLOBAL_VAR")) {
					// Skips the 16-character directive plus one space. This runs on the already
					// shortened line when the step branch matched.
					line = line.substring(17, line.length());

					String array[] = line.split(" ");
					String key;

					if (array.length >= 2) {
						key = array[0];
						globalVarMap.put(key.toUpperCase(), line.substring(key.length() + 1));
					}
				}
			}
		} catch (IOException e) {
			JCSLog.error(getClass(), e);
		}

		jobMap = dbUtil.updateJobValue(task.job.getJobId(), globalVarMap);
		categoryMap = dbUtil.updateCateValue(task.categoryId, globalVarMap);
		busEntityMap = dbUtil.updateBusEntityValue(busEntityName, globalVarMap);
		domainMap = dbUtil.updateDomainValue(domainName, globalVarMap);
		globalMap = dbUtil.updateDomainValue("global", globalVarMap);

		params.putAll(globalMap);//parameters for @ var
		params.putAll(domainMap);
		params.putAll(busEntityMap);
		params.putAll(categoryMap);
		params.putAll(jobMap);

		// Order sets precedence, since each putAll overwrites earlier keys: global, then domain,
		// business entity, category and job values, with the script's own step variables winning
		// last.
		params.putAll(localVarMap);

		// Every entry still in globalVarMap after the update calls is reported. The warning goes
		// on the original script, not on the stripped copy.
		Iterator it = globalVarMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			script += "[WARNING] Global variable '" + pair.getKey() + "' is undefined.\n";
		}

		return script;
	}

	private String lookupRepositoryValue(String key) {
		return DataStoreSingleton.getInstance().getRepository(key).getValue();
	}

	/**
	* Describes this job.
	*/
	@SuppressWarnings({ "all" })
	public final String describeJob() {
		return "JCSWorkerJob[" + message + "]";
	}

	@SuppressWarnings({ "all" })
	private Map parseParamMap(String str) {
		Map map = new HashMap();

		if (str == null || str.trim().isEmpty())
			return map;

		String[] data = str.split(",");

		for (int i = 0; i < data.length; i++) {
			// "a:1,b:2" gives {a=1, b=2}. Items with no colon or with more than one, such as
			// "t:12:30", are dropped. Nothing is trimmed.
			String[] item = data[i].split(":");

			if (item.length == 2)
				map.put(item[0], item[1]);
		}

		return map;
	}

	private void refreshTaskIdentity() {
		if (task.getLastStep() != null) {
			task.dagKey = task.getLastStep().getDagKey();
			task.stepKey = task.getLastStep().getStepKey();
			// Clears the cached statistics so the next lookup loads them for the new dagKey.
			task.statistics = null;
		}
	}

	@SuppressWarnings({ "all" })
	private void populateTaskVariables() {
		if (task.isJobTypeX()) {
			VOJobFlow vo = findJobFlow(task.getSummary());

			// A flow whose jointFlag is "1" supplies its own joint. Otherwise the job's joint is
			// used.
			if (vo != null && "1".equals(vo.getJointFlag())) {
				String taskJoint = vo.getJoint();
				Map paramCacheMap = ResourceManager.getInstance().mergeVars(task.job.getJobId(), task.job.getBusEntityId(), task.categoryId, task.domainId, taskJoint);

				task.paramMap.putAll(paramCacheMap);
			} else {
				Map paramCacheMap = ResourceManager.getInstance().mergeVars(task.job.getJobId(), task.job.getBusEntityId(), task.categoryId, task.domainId, task.job.getJoint());

				task.paramMap.putAll(paramCacheMap);
			}
		} else if (task.isJobTypeY()) {
			VOJobDAG vo = findJobDag(task.getSummaryText());

			if (vo != null && "1".equals(vo.getJointFlag())) {
				String dagJoint = vo.getJoint();
				Map paramCacheMap = ResourceManager.getInstance().mergeVars(task.job.getJobId(), task.job.getBusEntityId(), task.categoryId, task.domainId, dagJoint);

				task.paramMap.putAll(paramCacheMap);
			} else {
				Map paramCacheMap = ResourceManager.getInstance().mergeVars(task.job.getJobId(), task.job.getBusEntityId(), task.categoryId, task.domainId, task.job.getJoint());

				task.paramMap.putAll(paramCacheMap);
			}
		} else if (task.isExecutable()) {
			Map paramCacheMap = ResourceManager.getInstance().mergeVars(task.job.getJobId(), task.job.getBusEntityId(), task.categoryId, task.domainId, task.job.getJoint());

			task.paramMap.putAll(paramCacheMap);
		}

		HashMap prevTxDateMap = dbUtil.getPreviousJobTXDate(task.job.getJobId());

		String txDate = (String) prevTxDateMap.get("txDate");
		task.paramMap.put("LASTTXDATE", txDate);
		task.paramMap.put("LASTTXDATE1", txDate.replaceAll("-", ""));

		String txDate2 = "1900-01-01";
		// Only a 10-character yyyy-MM-dd date is advanced by one day. Anything else leaves the
		// "1900-01-01" default.
		if (txDate.length() == 10) {
			Calendar cal = SystemDataGenerator.toCalendar(txDate);
			cal.add(Calendar.DAY_OF_YEAR, 1);
			txDate2 = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		}

		task.paramMap.put("LASTNTXDATE", txDate2);
		task.paramMap.put("LASTNTXDATE1", txDate2.replaceAll("-", ""));
		task.paramMap.put("LASTTASKDATE", (String) prevTxDateMap.get("lastTaskDate"));
		task.paramMap.put("LASTTASKTIME", (String) prevTxDateMap.get("lastTaskTime"));

		int taskTime = 0;

		try {
			// lastTaskTime is HHmmss as a number. A missing or unparseable value stays 0, giving
			// "00:00:00".
			taskTime = Integer.valueOf((String) prevTxDateMap.get("lastTaskTime"));
		} catch (Exception ignored) {
		}

		// For example, 93015 gives h=9 and m=30, so "09:30:00". Seconds are always written as 00.
		int h = taskTime / 10000;
		int m = (taskTime % 10000) / 100;

		String hStr = h < 10 ? "0" + h : h + "";
		String mStr = m < 10 ? "0" + m : m + "";

		task.paramMap.put("LASTTXDATETIME", txDate + " " + hStr + ":" + mStr + ":00");
		task.paramMap.put("LASTTXDATETIME1", txDate.replaceAll("-", "") + hStr + mStr + "00");

		Map prevTaskDateMap = dbUtil.getTaskDateTime(task.getTaskId());
		String date = (String) prevTaskDateMap.get("TaskDate");
		String time = (String) prevTaskDateMap.get("TaskTime");

		task.paramMap.put("TASKDATE1", date);

		// Unlike lastTaskTime above, a non-numeric TaskTime throws here.
		taskTime = Integer.parseInt(time);

		Calendar taskCal = SystemDataGenerator.toDateTimeCalendar(date, time);
		String taskDate = new SimpleDateFormat("yyyy-MM-dd").format(taskCal.getTime());
		String taskTimeS = new SimpleDateFormat("HH:mm:ss").format(taskCal.getTime());

		task.paramMap.put("TASKDATE", taskDate);
		task.paramMap.put("TASKTIME", taskTimeS);

		h = taskTime / 10000;
		m = (taskTime % 10000) / 100;

		int s = taskTime % 100;

		// Zero-pads each part. For example, 71502 becomes "071502".
		StringBuffer timeBuff = new StringBuffer();

		if (h < 10)
			timeBuff.append("0");

		timeBuff.append(h);

		if (m < 10)
			timeBuff.append("0");

		timeBuff.append(m);

		if (s < 10)
			timeBuff.append("0");

		timeBuff.append(s);

		task.paramMap.put("TASKTIME1", timeBuff.toString());

		// Comes last so cached results override every variable set above.
		if (SystemContext.cacheEnabled == true && task.resultMap != null && task.resultMap.size() != 0)
			task.paramMap.putAll(task.resultMap);
	}

	private final VOJobFlow findJobFlow(String key) {
		return DataStoreSingleton.getInstance().getJobFlow(key);
	}

	private final VOJobDAG findJobDag(String key) {
		return DataStoreSingleton.getInstance().getJobDAG(key);
	}
}
