/*
 * Declares impact analysis over job steps, plugins and metadata tables: look up source and target
 * step uids, read left and right impact maps, run analysis for all steps, one step or many, delete
 * relations by step, and load or save impact data. No method declares a checked exception.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;

public interface IImpactAnalysis {

		
	public List<String>	queryTargetJobStepUid(String pluginuid, List<String> jobstepuid);
	
	public List<String>	querySourceJobStepUid(String pluginuid, List<String> jobstepuid);
	
	public List<String> queryJobStepTargetTable(String jobstepUid);
	
	public Map<String, Object> impactAnalysisLeft(String orimatedatauid, String uid, List<String> tableuids);
	
	public Map<String, Object> impactAnalysisRight(String orimatedatauid, String uid, List<String> tableuids);
	
	public Map<String,Map<String,Object>> impactAnalysisJobStep(String jobstepuid);
	
	public List<Map<String, String>> getAllPluginByJobStep(String jobuuid);
	
	public void impactAnalysisAll();
	
	public void impactAnalysisByJobStepUid(String stepUid);
	
	public void impactAnalysisByJobStepUids(List<String> stepUids);
	
	public void deleteMetarelationByStepUid(String stepUid);
	
	public void deleteMetarelationByStepUidList(List<String> stepUids);
	
	public void impactAnalysisSqlExecutor(String dbname, String sql, Map<Integer, Map<String, List<String>>> data); 
	
	/**
	 * Returns the same Map of Integer to Map of String to List shape that
	 * impactAnalysisSqlExecutor takes as its data argument, so one result can be passed straight
	 * in.
	 */
	public Map<Integer, Map<String, List<String>>> getImpactData(String stepUid, String partialSql);
	
	public void saveImpactDataForJobWizard(List<Map<String, String>> impactDatas);
	
	public List<Map<String, Object>> getUseTableStep(String jobuid);
}
