/*
 * Declares queries for jobs, flows and job DAGs in frequency, alias-frequency and execution use,
 * plus dependency-rule tests and an elapsed-time map of integers.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;
import java.util.Vector;

public interface IDryRunService {

	public Vector<Map<String, Object>> getUseFrequencyJob() throws Exception;

	public Vector<Map<String, Object>> getUseAliasFrequencyJob() throws Exception;

	public Vector<Map<String, Object>> getUseExecutionJob() throws Exception;

	public Vector<Map<String, Object>> getUseFrequencyFlow() throws Exception;

	public Vector<Map<String, Object>> getUseAliasFrequencyFlow() throws Exception;

	public Vector<Map<String, Object>> getUseExecutionFlow() throws Exception;

	public Vector<Map<String, Object>> getUseFrequencyJobDAG() throws Exception;
	
	public Vector<Map<String, Object>> getUseAliasFrequencyJobDAG() throws Exception;

	public Vector<Map<String, Object>> getUseExecutionJobDAG() throws Exception;
	
	/**
	 * Every rule setting arrives as a string and results come back as strings; unlike the queries,
	 * no checked exception is declared.
	 */
	public Map<String, String> testDependencyRule(String allowRerun, String disable, String ruleType, String number, String time,String timezone,String rerunList, String rerunUids, String ruleTS) ;
	
	/**
	 * Takes the same parameter list as testDependencyRule, so identical arguments yield either
	 * result.
	 */
	public Map<String, String> testDependencyRuleExplain(String allowRerun, String disable, String ruleType, String number, String time,String timezone,String rerunList, String rerunUids, String ruleTS) ;

	public Map<String,Integer> getJobElapseTime()throws Exception;
}
