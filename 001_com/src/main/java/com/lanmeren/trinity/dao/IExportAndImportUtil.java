/*
 * Declares export and import of jobs, flows, DAGs, stream jobs and stream APIs, and export of
 * supporting resources such as connections, frequencies, aliases, users, roles and pluginlets.
 * Exports take UID strings, sets or lists plus option maps and switches and return string-keyed
 * result maps. Imports take a file name with business, category and mode settings. Most operations
 * form overload chains in which each longer signature extends a shorter one.
 */
package com.lanmeren.trinity.dao;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IExportAndImportUtil {

	/**
	 * Takes and returns nothing, so its only effect is on state the implementation holds.
	 */
	public void clearStaticVariable();

	/**
	 * Takes no arguments, so it can only work from state or data the implementation already holds.
	 */
	public Map<String,List<String>> checkDependencyAndStream();

	/**
	 * Reports the credential check in a map rather than by exception; the Principal overload below
	 * covers callers holding a Principal instead.
	 */
	public Map<String,Object> isTrinityUser(String loginUser,String loginPassword);

	/**
	 * Shortest job export, with dependency and stream switches only; later overloads add
	 * frequency, dependency and stream sets, and alias.
	 */
	public Map<String,Object> export(String jobUids, String categoryUids, String busEntityUids,Map<String,Object> exportOptions,boolean exportDependency, boolean exportStream);

	/**
	 * Adds only the exportFrequency switch.
	 */
	public Map<String,Object> export(String jobUids, String categoryUids, String busEntityUids,Map<String,Object> exportOptions,boolean exportDependency, boolean exportStream, boolean exportFrequency);

	/**
	 * Places a set after each switch, dependency job UIDs and stream job names, so arguments
	 * alternate switch and set.
	 */
	public Map<String,Object> export(String jobUids, String categoryUids, String busEntityUids,Map<String,Object> exportOptions,boolean exportDependency,Set<String> dependencyJobUids, boolean exportStream,Set<String> streamJobNames, boolean exportFrequency);

	/**
	 * Previous signature plus a trailing exportAlias switch.
	 */
	public Map<String,Object> export(String jobUids, String categoryUids, String busEntityUids,Map<String,Object> exportOptions,boolean exportDependency,Set<String> dependencyJobUids, boolean exportStream,Set<String> streamJobNames, boolean exportFrequency, boolean exportAlias);

	/**
	 * Short flow export lacks the stream switch; the long form matches the third job export
	 * overload.
	 */
	public Map<String,Object> exportFlow(String jobUids, String categoryUids, String busEntityUids,Map<String,Object> exportOptions,boolean exportDependency);

	public Map<String,Object> exportFlow(String jobUids, String categoryUids, String busEntityUids,Map<String,Object> exportOptions,boolean exportDependency,Set<String> dependencyJobUids, boolean exportStream,Set<String> streamJobNames, boolean exportFrequency);

	public Map<String,Object> exportDAG(String jobUids, String categoryUids, String busEntityUids,Map<String,Object> exportOptions,boolean exportDependency);

	public Map<String,Object> exportDAG(String jobUids, String categoryUids, String busEntityUids,Map<String,Object> exportOptions,boolean exportDependency,Set<String> dependencyJobUids, boolean exportStream,Set<String> streamJobNames, boolean exportFrequency);

	/**
	 * Job UIDs come as one string, while stream APIs also accept a Set.
	 */
	public Map<String,Object> exportStreamJob(String jobUids, boolean includeStreamSend);

	public Map<String,Object> exportStreamApi(String apiUids);
	
	public Map<String,Object> exportStreamApi(Set<String> apiUids);
	
	/**
	 * Declares a checked exception, as do the getJFType and getSDMType probes, while exports and
	 * imports do not.
	 */
	public Map<String,Object> getImportJobCheckType(String fileName, String fileType) throws Exception;
	
	public Map<String,Object> getImportJobCheckType(String fileName, String fileType, boolean toList) throws Exception;

	/**
	 * Takes fifteen parameters: UID strings for business entities, categories, frequency and
	 * exclude categories, maps for names, types and live queues, an overwrite switch, importAction
	 * and parentFlowUid.
	 */
	public Map<String,Object> importJob(String fileName, String businessUids, String importType, Map<String, Object> options,
			Map<String,String> nameMap, Map<String,List<String>> typeMap,Map<String,List<String>> liveQueueMap,
			String importMode,String categoryUids,String operateType,
			String freqCategoryUids,String excludeCategoryUids,boolean overwrite,String importAction,String parentFlowUid);

	/**
	 * Renames the third map to previousTypeMap, inserts replaceMap after overwrite, and appends
	 * importDepRule and importFreq.
	 */
	public Map<String,Object> importJob(String fileName, String businessUids, String importType, Map<String, Object> options,
			Map<String,String> nameMap, Map<String,List<String>> typeMap,Map<String,List<String>> previousTypeMap,
			String importMode,String categoryUids,String operateType,
			String freqCategoryUids,String excludeCategoryUids,boolean overwrite,Map<String,String> replaceMap,
			String importAction,String parentFlowUid,
			boolean importDepRule,boolean importFreq);
	
	/**
	 * Single-map form, the same shape used by the stream job and stream API imports.
	 */
	public Map<String,Object> importJob(Map<String,Object> map);

	/**
	 * Deprecated; onlyCheckMainJobForJFDesigner takes the same five parameters plus an optional
	 * closeXml switch.
	 */
	@Deprecated
	public Map<String,Object> checkJob(String fileName, String businessUids, String importType, String importMode, String categoryUids);

	public Map<String,Object> onlyCheckMainJobForJFDesigner(String fileName, String businessUids, String importType, String importMode, String categoryUids);

	public Map<String,Object> onlyCheckMainJobForJFDesigner(String fileName, String businessUids, String importType, String importMode, String categoryUids, boolean closeXml);

	/**
	 * Needs only a file name; closeXml is again an optional trailing switch.
	 */
	public Map<String,Object> checkAllJobForJFDesigner(String fileName);

	public Map<String,Object> checkAllJobForJFDesigner(String fileName, boolean closeXml);

	/**
	 * Flow import has no name, type or overwrite parameters; the second overload inserts
	 * replaceMap before importAction and appends importDepRule and importFreq, the third appends
	 * importMQInputLiveQueueFlag, the fourth checkAlias and importAlias.
	 */
	public Map<String,Object> importFlow(String fileName, String businessUids, String importType, Map<String, Object> options,
			String importMode,String categoryUids,String operateType,String freqCategoryUids,
			String excludeCategoryUids,String importAction,String parentFlowUid);

	public Map<String,Object> importFlow(String fileName, String businessUids, String importType, Map<String, Object> options,
			String importMode,String categoryUids,String operateType,String freqCategoryUids,
			String excludeCategoryUids,Map<String,String> replaceMap,String importAction,String parentFlowUid,
			boolean importDepRule,boolean importFreq);

	public Map<String,Object> importFlow(String fileName, String businessUids, String importType, Map<String, Object> options,
			String importMode,String categoryUids,String operateType,String freqCategoryUids,
			String excludeCategoryUids,Map<String,String> replaceMap,String importAction,String parentFlowUid,
			boolean importDepRule,boolean importFreq,boolean importMQInputLiveQueueFlag);

	public Map<String,Object> importFlow(String fileName, String businessUids, String importType, Map<String, Object> options,
			String importMode,String categoryUids,String operateType,String freqCategoryUids,
			String excludeCategoryUids,Map<String,String> replaceMap,String importAction,String parentFlowUid,
			boolean importDepRule,boolean importFreq,boolean importMQInputLiveQueueFlag,
			boolean checkAlias, boolean importAlias);

	/**
	 * DAG import repeats the four flow import signatures parameter for parameter.
	 */
	public Map<String,Object> importDAG(String fileName, String businessUids, String importType, Map<String, Object> options,
			String importMode,String categoryUids,String operateType,String freqCategoryUids,
			String excludeCategoryUids,String importAction,String parentFlowUid);

	public Map<String,Object> importDAG(String fileName, String businessUids, String importType, Map<String, Object> options,
			String importMode,String categoryUids,String operateType,String freqCategoryUids,
			String excludeCategoryUids,Map<String,String> replaceMap,String importAction,String parentFlowUid,
			boolean importDepRule,boolean importFreq);

	public Map<String,Object> importDAG(String fileName, String businessUids, String importType, Map<String, Object> options,
			String importMode,String categoryUids,String operateType,String freqCategoryUids,
			String excludeCategoryUids,Map<String,String> replaceMap,String importAction,String parentFlowUid,
			boolean importDepRule,boolean importFreq,boolean importMQInputLiveQueueFlag);

	public Map<String,Object> importDAG(String fileName, String businessUids, String importType, Map<String, Object> options,
			String importMode,String categoryUids,String operateType,String freqCategoryUids,
			String excludeCategoryUids,Map<String,String> replaceMap,String importAction,String parentFlowUid,
			boolean importDepRule,boolean importFreq,boolean importMQInputLiveQueueFlag,
			boolean checkAlias, boolean importAlias);


	public Map<String,Object> importStreamJob(Map<String,Object> map);

	public Map<String,Object> importStreamApi(Map<String,Object> map);
	
	/**
	 * Resource exports take one string list per kind; frequency adds a category list, agent a
	 * group list, and permission pairs user and role lists.
	 */
	public Map<String,Object> exportConnection(List<String> allCon);
	
	public Map<String,Object> exportFrequency(List<String> allCon,List<String> allCat);
	
	public Map<String,Object> exportMutex(List<String> allCon);
	
	public Map<String,Object> exportDomain(List<String> allDom);
	
	public Map<String,Object> exportAgent(List<String> allAgt,List<String> allGrp);
	
	public Map<String,Object> exportFileSource(List<String> allFs);
	
	/**
	 * Exclude frequencies arrive as string lists nested under two levels of string keys.
	 */
	public Map<String,Object> exportExcludeFrequency(Map<String,Map<String,List<String>>> excludeFreqs);
	
	public Map<String,Object> exportAlias(List<String> allAlias);
	
	/**
	 * Adds an affectedJobMap of string lists to the plain alias export.
	 */
	public Map<String,Object> exportAlias(List<String> allAlias, Map<String,List<String>> affectedJobMap);
	
	public Map<String,Object> exportUser(List<String> allUser);
	
	public Map<String,Object> exportUserGroup(List<String> allUserGroup);
	
	public Map<String,Object> exportRole(List<String> allRole);
	
	public Map<String,Object> exportPermission(List<String> allUser,List<String> allRole);
	
	public Map<String,Object> exportBusEntityVariable(List<String> allVar);
	
	public Map<String,Object> exportMetaDB(List<String> allMetaDb);

	public Map<String,Object> exportCategoryVariable(List<String> allCatVar);
	
	public Map<String,Object> exportPluginlet(List<String> allPluginlet);
	
	/**
	 * The only import taking no business or category UIDs; importType and options are its sole
	 * settings.
	 */
	public Map<String,Object> importResource(String fileName, String importType,Map<String, Object> options);

	public String getBusEntityUIDByName(String businessName);
	
	public Map<String,Object> isTrinityUser(Principal principal);

	/**
	 * get JobFlow type from JobFlow XML
	 * 
	 * @param fileLocation 
	 * @param xml
	 * @param isNewJob whether the job is one of the jobs added when importing job.xml
	 * @return JobFlow type
	 */
    public String getJFType(String fileLocation, String xml, String isNewJob) throws Exception;

	/**
	 * get JobFlow type from JobFlow XML
	 * 
	 * @param fileLocation
	 * @param xml
	 * @return
	 */
	public Map<String,String> getJFType(String fileLocation, String xml) throws Exception;

	/**
	 * get selected JobFlow type from JobFlow XML, includes above all JobFlows.
	 * 
	 * @param xml
	 * @return
	 */
	public Map<String,Map<String,String>> getJFType(String xml) throws Exception;

	/**
	 * get SDM Job type from SDM Job XML
	 * 
	 * @param fileLocation
	 * @param xml
	 * @param isNewJob
	 * @return
	 */
	public Map<String,String> getSDMType(String fileLocation, String xml, String isNewJob) throws Exception;
}
