/*
 * Runs a step's Groovy postcondition and lets it pick the next step and export variables.
 * initVariable must come before the setters and run: it copies the task's shared parameters into a
 * fresh map and adds step counts, status, return code and owner IDs under upper-case keys. run
 * prepends a prelude that forwards print, navigation and export calls to this object's private
 * methods, executes the script, then writes exported and global values back into the shared map.
 * Its finally block clears and nulls the maps, so each instance serves one run.
 */
package com.lanmeren.jcs.server.dispatcher;

import com.lanmeren.jcs.server.postcondition.PostconditionScript;
import com.lanmeren.jcs.server.worker.JCSWorkerDBUtil;
import com.lanmeren.jcs.server.worker.TaskBaseObject;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

public class JCSJobStepPostcondition extends JCSWorkerDBUtil {
	private final String stepCountKey = "STEPCOUNT";
	private final String retryCountKey = "RETRYCOUNT";
	private final String stepStatusKey = "STEPSTATUS";
	private final String stepReturnCodeKey = "STEPRETURNCODE";
	private final String stepFinalIdxKey = "STEPFINALIDX";

	private final String domainUidKey = "DOMAINUID";
	private final String busEntityUidKey = "BUSENTITYUID";
	private final String cateUidKey = "CATEUID";
	private final String jobUidKey = "JOBUID";

	private final String stepStartDateKey = "STEPSTARTDATE";
	private final String stepStartTimeKey = "STEPSTARTTIME";
	private final String stepEndDateKey = "STEPENDDATE";
	private final String stepEndTimeKey = "STEPENDTIME";
	private final String stepElapsedTimeKey = "STEPELAPSEDTIME";

	private final String readRecordKey = "READRECORD";
	private final String insertRecordKey = "INSERTRECORD";
	private final String updateRecordKey = "UPDATERECORD";
	private final String deleteRecordKey = "DELETERECORD";
	private final String error1RecordKey = "ERROR1RECORD";
	private final String error2RecordKey = "ERROR2RECORD";
	private final String error3RecordKey = "ERROR3RECORD";

	/**
	 * 1-based position of the current step; next and back turn it into array indexes.
	 */
	private int stepIdx;
	private String script;
	private JCSJobStepList stepList;
	private HashMap variables;
	private PostconditionScript postcondition;
	private StringBuffer output;
	private String prelude;

	/**
	 * exportedVars and globalVars hold script exports keyed by upper-cased name, with string
	 * values.
	 */
	private HashMap exportedVars = new HashMap();
	private HashMap globalVars = new HashMap();
	/**
	 * After initVariable this is the task's own paramMap, so exportAllVar writes into it directly.
	 */
	private Map sharedVars = new HashMap();

	public void setIdx(int stepIdx) {
		this.stepIdx = stepIdx;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void setStepList(JCSJobStepList list) {
		this.stepList = list;
	}

	public JCSJobStepPostcondition() {
		prelude = defMethod();
	}

	@Deprecated
	public void initVariable(Map sharedVars,String domainUid, String busEntityUid, int stepCount, int retryCount, String stepStatus, String stepReturnCode) {
		this.sharedVars = sharedVars;
		// variables is a copy, so clearing it at the end of run leaves the shared map intact.
		variables = new HashMap(sharedVars);
		variables.put(stepCountKey, stepCount);
		variables.put(retryCountKey, retryCount);
		variables.put(stepStatusKey, stepStatus);
		// A non-numeric return code throws NumberFormatException.
		variables.put(stepReturnCodeKey, Integer.parseInt(stepReturnCode));

		variables.put(domainUidKey, domainUid);
		variables.put(busEntityUidKey, busEntityUid);

	}

	public void initVariable(TaskBaseObject task, String stepStatus) {
		sharedVars = task.paramMap;
		variables = new HashMap(sharedVars);
		variables.put(stepCountKey, task.getPendingCount());
		variables.put(retryCountKey, task.getMaxAttempts());
		variables.put(stepStatusKey, stepStatus);
		variables.put(stepReturnCodeKey, task.stepCount);

		variables.put(domainUidKey, task.job.getDomainUid());
		variables.put(busEntityUidKey, task.taskCode);
		variables.put(cateUidKey, task.groupCode);
		variables.put(jobUidKey, task.getJobAndFlowUid());

	}

	/**
	 * These setters need initVariable first, because variables is null until then.
	 */
	public void setStepStartDate(String date) {
		variables.put(stepStartDateKey, date);
	}

	public void setStepStartTime(String date) {
		variables.put(stepStartTimeKey, date);
	}

	public void setStepEndDate(String date) {
		variables.put(stepEndDateKey, date);
	}

	public void setStepEndTime(String date) {
		variables.put(stepEndTimeKey, date);
	}

	public void setStepElapsedTime(String date) {
		variables.put(stepElapsedTimeKey, date);
	}

	public void setReadRecord(long recordCount) {
		variables.put(readRecordKey, recordCount);
	}

	public void setInsertRecord(long recordCount) {
		variables.put(insertRecordKey, recordCount);
	}

	public void setUpdateRecord(long recordCount) {
		variables.put(updateRecordKey, recordCount);
	}

	public void setDeleteRecord(long recordCount) {
		variables.put(deleteRecordKey, recordCount);
	}

	public void setError1Record(long recordCount) {
		variables.put(error1RecordKey, recordCount);
	}

	public void setError2Record(long recordCount) {
		variables.put(error2RecordKey, recordCount);
	}

	public void setError3Record(long recordCount) {
		variables.put(error3RecordKey, recordCount);
	}

	public Object run(StringBuffer output) throws ScriptException {
		this.output = output;
		this.postcondition = PostconditionScript.create(this, prelude + script);
		try {
			Object result = this.postcondition.execute(this.output, this.variables, stepFinalIdxKey, -3);
			exportAllVar();
			return result;
		} catch (Exception e) {
			// Failure text is appended to the output before the rethrow, so the step's output
			// shows it.
			output.append("/*========= Postcondition Error =========*/\n" + e.getMessage()
					+ "\n/*=======================================*/\n");
			throw e;
		} finally {
			// Runs on success and failure alike, and any later call finds these maps null.
			this.variables.clear();
			this.variables = null;
			this.globalVars.clear();
			this.globalVars = null;
			this.exportedVars.clear();
			this.exportedVars = null;
			this.postcondition = null;
		}
	}

	private String defMethod() {
		StringBuffer prelude = new StringBuffer();
		// Redirecting print and println through metaClass sends script output into the output
		// buffer.
		prelude.append("this.metaClass.print={Object args -> thisClass.print(args)}\n");
		prelude.append("this.metaClass.println={Object args -> thisClass.println(args)}\n");
		// Each def forwards through thisClass to the matching private method below.
		prelude.append("def first(){thisClass.first()}\n");
		prelude.append("def last(){thisClass.last()}\n");
		prelude.append("def next(){thisClass.next()}\n");
		prelude.append("def back(){thisClass.back()}\n");
		prelude.append("def redo(){thisClass.redo()}\n");
		prelude.append("def gotoName(name){thisClass.gotoName(name)}\n");
		prelude.append("def gotoStep(name){thisClass.gotoStep(name)}\n");
		prelude.append("def exitS(){thisClass.exitS()}\n");
		prelude.append("def exitF(){thisClass.exitF()}\n");
		prelude.append("def export(name, value){thisClass.export(name, value)}\n");
		prelude.append("def exportGlobal(name, value){thisClass.exportGlobal(name, value)}\n");

		return prelude.toString();
	}

	private void print(Object s) {
		output.append(s);
	}

	private void println(Object s) {
		output.append(s).append("\n");
	}

	/**
	 * Going forward, it returns the first index from idx whose label is "1", or else the last
	 * index; going backward, it returns the last such index at or before idx, or else 0. With
	 * labels 1,0,0,1 and stepIdx 1, next scans indexes 1 to 3 and stops at 3, so the fourth step
	 * is chosen. An idx outside the list is returned unchanged.
	 */
	private int findIdx(int idx, boolean isForward) {
		if (isForward) {
			for (int i = idx; (0 <= i) && (i < stepList.size())
					&& !"1".equalsIgnoreCase(stepList.getStep(idx).getLabel()); i++)
				idx = i;
		} else {
			for (int i = idx; (0 <= i) && (i < stepList.size())
					&& !"1".equalsIgnoreCase(stepList.getStep(idx).getLabel()); i--)
				idx = i;
		}
		return idx;
	}

	private void first() {
		// Adding 1 converts the array index to the 1-based position stored in STEPFINALIDX.
		this.setStepIdx(findIdx(0, true) + 1);
	}

	private void last() {
		this.setStepIdx(findIdx(stepList.size() - 1, false) + 1);
	}

	private void next() {
		// At the last step, stepIdx equals size, which findIdx returns as is, giving size + 1.
		this.setStepIdx(findIdx(stepIdx, true) + 1);
	}

	private void back() {
		// stepIdx - 2 is the array index of the step before the current one; from the first step
		// it yields -1, which is stored as 0.
		this.setStepIdx(findIdx(stepIdx - 2, false) + 1);

	}

	private void redo() {
		// Stores the current 1-based position again, selecting the same step.
		this.setStepIdx(stepIdx);
	}

	@SuppressWarnings("unused")
	private void gotoStep(String step) throws JCSDataFormatException {
		gotoName(step);
	}

	private void gotoName(String step) throws JCSDataFormatException {
		// Names match without regard to case, only steps labelled "1" qualify, and the first match
		// wins.
		for (int i = 0; i < stepList.size(); i++) {
			JCSJobStep tempStep = stepList.getStep(i);
			if (step.equalsIgnoreCase(tempStep.getName()) && "1".equals(tempStep.getLabel())) {
				this.setStepIdx(i + 1);

				return;
			}
		}
		throw new JCSDataFormatException("Step rule: gotoName('" + step + "') is failed.");
	}

	private void exitS() {
		// exitS stores -1 and exitF stores -2, values that the navigation methods never produce.
		this.setStepIdx(-1);
	}

	private void exitF() {
		this.setStepIdx(-2);
	}

	private void setStepIdx(Object idx) {
		// Writes into the running script's variables, so it only works during run.
		this.postcondition.setVariable(stepFinalIdxKey, idx);
	}

	private void export(String variableName, Object value) {
		// For example, export("count", 5) stores "COUNT" with the value "5"; a null value becomes
		// the text "null".
		this.exportedVars.put(variableName.toUpperCase(), String.valueOf(value));
	}

	private void exportGlobal(String variableName, Object value) {
		this.globalVars.put(variableName.toUpperCase(), String.valueOf(value));
	}

	private void exportAllVar() {

		// export global job variable to db
		if (globalVars.size() > 0) {

			// Global exports are passed to the job, category, entity, domain and "global" update
			// methods, whose returned maps are merged below.
			HashMap jobMap = updateJobValue((String) variables.get(this.jobUidKey), globalVars);
			HashMap cateMap = updateCateValue((String) variables.get(this.cateUidKey), globalVars);
			HashMap busMap = updateBusEntityValue((String) variables.get(this.busEntityUidKey), globalVars);
			HashMap domainMap = updateDomainValue((String) variables.get(this.domainUidKey), globalVars);
			HashMap globalMap = updateDomainValue("global", globalVars);

			// Later putAll calls overwrite earlier keys, so job values beat category, entity,
			// domain and global ones.
			sharedVars.putAll(globalMap);
			sharedVars.putAll(domainMap);
			sharedVars.putAll(busMap);
			sharedVars.putAll(cateMap);
			sharedVars.putAll(jobMap);
		}
		if (exportedVars.size() > 0) {
			// Step exports go in last and override any global value with the same name.
			sharedVars.putAll(exportedVars);
		}
	}
}
