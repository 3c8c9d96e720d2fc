/*
 * Declares the reads behind an impact diagram in two mirrored sets: source side (…ForSource, with
 * a targetuid) and target side (…ForTarget, with a sourceuid), each taking a plugin uid and step
 * uid. No method declares a checked exception.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;

public interface IImpactAnalysisDiagram {

		
	public List<String>	queryTargetJobStepUid(String pluginuid, List<String> jobstepuid);
	
	public List<Map<String, String>> queryMetarelationByStepUidAndTargetUidForSource(String pluginuid,String stepuid);
	
	/**
	 * Returns a List of Object, so callers must know and cast the element type; the Pairs variant
	 * has the same parameters.
	 */
	public List<Object> queryMetamappingByMetarelationUidForSource(String relationUid,String pluginuid,String targetuid, List<String> relationTables);
	
	public List<Object> queryMetamappingPairsByMetarelationUidForSource(String relationUid,String pluginuid,String targetuid, List<String> relationTables);
	
	
	
	public List<String>	querySourceJobStepUid(String pluginuid, List<String> jobstepuid);
	
	public List<Map<String, String>> queryMetarelationByStepUidAndTargetUidForTarget(String pluginuid,String stepuid);
	
	public List<Object> queryMetamappingByMetarelationUidForTarget(String relationUid,String pluginuid,String sourceuid, List<String> relationTables);
	
	public List<Object> queryMetamappingPairsByMetarelationUidForTarget(String relationUid,String pluginuid,String sourceuid, List<String> relationTables);	
	
	public Map<String,Map<String,Object>> impactAnalysisJobStep(String jobstepuid);

	public List<String>  getErrorLayout(String domainname, String jobname);
	
	public Map<String, Object>  getErrorLayoutAndDetail(String domainname, String jobname);
}
