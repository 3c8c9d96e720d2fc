/*
 * Extends the size-matching handler so each control-file pass also publishes two step variables,
 * the count of lines read and the count of records kept, and can render them as WV_STEP_VAR log
 * lines.
 */
package com.lanmeren.filesource.ctrl;

import java.util.HashMap;
import java.util.Map;

public class MatchFileSizeCtrlFileHandlerWithStepVar extends MatchFileSizeCtrlFileHandler implements StepVariableHelper {

	private Map<String, String> stepVariables = new HashMap<String, String>();

	@Override
	protected void internalProcessControlFile(StringBuilder receiveFileLog, boolean bypassNsfEmptyException, StringBuilder stdOutputLog) throws CtrlFileFailedException {
		try{
			super.internalProcessControlFile(receiveFileLog, bypassNsfEmptyException, stdOutputLog);
		}
		finally {
			// Runs in finally so the counts are stored even when the parent throws; lineCnt counts
			// every line read, including rejected ones.
			stepVariables.put("linecnt", String.valueOf(lineCnt));
			stepVariables.put("recordcnt", String.valueOf(list.size()));
		}
	}

	@Override
	public Map<String, String> getStepVariables() {
		return stepVariables;
	}
	
	@Override
	public String getStringVariableOutputLog() {
		if(stepVariables.size() == 0)
			return "";
		StringBuilder outputStepVar = new StringBuilder();
		for(Map.Entry<String, String> stepVar : stepVariables.entrySet()){
			outputStepVar.append(WV_STEP_VAR).append(' ').append(stepVar.getKey()).append(' ').append(stepVar.getValue()).append('\n');
		}
		return outputStepVar.toString();
	}

}
