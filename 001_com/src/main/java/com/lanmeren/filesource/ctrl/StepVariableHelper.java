package com.lanmeren.filesource.ctrl;

import java.util.Map;

public interface StepVariableHelper {
	
	/**
	 * Each output line is this marker, a space, the variable name, a space and its value.
	 */
	static final String WV_STEP_VAR = "@@JCS_STEP_VAR";
	
	Map<String, String> getStepVariables();
	
	/**
	 * get the step variable definition as a string which follows <code>WV_STEP_VAR</code> protocol.
	 * @return a string contains all step variables.<br>
	 * if no variable defined, return empty string("").
	 */
	String getStringVariableOutputLog();
}
