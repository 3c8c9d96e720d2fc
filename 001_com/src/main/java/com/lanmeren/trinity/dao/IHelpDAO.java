/*
 * Declares data access for scheduling reference data and related records: reference codes,
 * domains, frequencies with their categories, lists and exclusions, working calendars, agents,
 * file sources, connections, and version and history snapshots of jobs, job flows and job DAGs.
 * Row reads return each row as a Map keyed by column name, and multi-row reads wrap those maps in
 * a Vector. Writes return an int or void, and most deletes take only a uid. Every method except
 * searchJob and checkDbUnnestFunction declares throws Exception, so callers must catch or
 * propagate it.
 */
package com.lanmeren.trinity.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IHelpDAO {
	
	/**
	 * Each Map in the returned Vector is one row; values are typed Object, so callers cast each
	 * column to the type they expect.
	 */
	public Vector<Map<String, Object>> getDBReferenceCodeRecords(String subGroup) throws Exception;
	
	public Vector<Map<String, Object>> getDBDomainRecords() throws Exception;
	
	/**
	 * Alias reads take the login of a user, so the rows can differ per caller;
	 * getAllAliasDomainRecords takes no user argument.
	 */
	public Vector<Map<String, Object>> getAliasDomainRecords(String userLogin) throws Exception;
	
	public Vector<Map<String, Object>> getAllAliasDomainRecords() throws Exception;
	
	/**
	 * Overloaded with a domain-name form below; both return bare names as a List of String instead
	 * of row maps.
	 */
	public List<String> getDBDomainResourceNames() throws Exception;
	
	public List<String> getDBDomainResourceNames(String domainName) throws Exception;
	
	/**
	 * Returns String values instead of Object; one form is keyed by a job uid, the other by a uid.
	 */
	public Map<String, String> getDBDomainVariabelByJob(String jobuid) throws Exception;
	
	public Map<String, String> getDBDomainVariabelByUid(String uid) throws Exception;
	
	/**
	 * Single-record reads return one Map instead of a Vector; what comes back when no row matches
	 * is left to the implementation.
	 */
	public Map<String, Object> getDBFrequencyRecord(String uid) throws Exception;
	
	public Vector<Map<String, Object>> getDBFrequencyRecords() throws Exception;

	/**
	 * The category reads split frequencies into those under a given category and those with none.
	 */
	public Vector<Map<String, Object>> getDBFrequencyRecordsByCategory(String category) throws Exception;
	
	public Vector<Map<String, Object>> getDBFrequencyRecordsWithoutCategory() throws Exception;
	
	public Vector<Map<String, Object>> getAliasFrequencyRecords(String userLogin) throws Exception;
	
	/**
	 * The second overload also takes a uid, so a caller can pass the uid of a record together with
	 * the name being checked.
	 */
	public boolean isDBFrequencyNameExisting(String name) throws Exception;
	
	public boolean isDBFrequencyNameExisting(String name, String uid) throws Exception;
	
	/**
	 * Insert and update take the whole record as a map and return an int; delete needs only the
	 * uid.
	 */
	public int insertDBFrequency(Map<String, Object> frequency) throws Exception;
	
	public int updateDBFrequency(Map<String, Object> frequency) throws Exception;
	
	public int deleteDBFrequency(String uid) throws Exception;
	
	/**
	 * Use of a frequency by jobs, job flows and job DAGs is checked by three separate calls, each
	 * returning only true or false.
	 */
	public boolean isDBFrequencyReferenceByJob(String uid) throws Exception;
	
	public boolean isDBFrequencyReferenceByJobFlow(String uid) throws Exception;
	
	public boolean isDBFrequencyReferenceByJobDAG(String uid) throws Exception;
	
	/**
	 * Returns the referring rows themselves instead of a boolean, looked up by a working calendar
	 * uid.
	 */
	public Vector<Map<String, Object>> getDBFrequencyReferenceByWCalendar(String wcuid) throws Exception;
	
	public Vector<Map<String, Object>> getDBFrequencyListRecords(String frequency) throws Exception;
	
	public Vector<Map<String, Object>> getDBFrequencyListDistinctByDate(String frequency) throws Exception;
	
	public Vector<Map<String, Object>> getDBFrequencyListDistinctByTime(String frequency) throws Exception;
	
	/**
	 * Rows of a list are written as one Vector and removed by the frequency key; the interface has
	 * no per-row update for a list.
	 */
	public int insertDBFrequencyList(Vector<Map<String, Object>> frequencyList) throws Exception;
	
	public int deleteDBFrequencyList(String frequency) throws Exception;
	
	public Vector<Map<String, Object>> getDBFrequencyCategoryRecords() throws Exception;
	
	public Map<String, Object> getDBFrequencyCategoryRecord(String uid) throws Exception;
	
	public boolean isDBFrequencyCategoryNameExisting(String categoryName) throws Exception;
	
	public boolean isDBFrequencyCategoryNameExisting(String categoryName, String categoryUid) throws Exception;
	
	public int insertDBFrequencyCategory(Map<String, Object> category) throws Exception;
	
	public int updateDBFrequencyCategory(Map<String, Object> category) throws Exception;
	
	public int deleteDBFrequencyCategory(String uid) throws Exception;
	
	/**
	 * A caller can run this boolean check before deleteDBFrequencyCategory, whose own signature
	 * takes only the uid.
	 */
	public boolean hasFrequencyOnCategory(String uid) throws Exception;
	
	public int insertDBFrequencyRelation(Map<String, Object> frequencyRelation) throws Exception;
	
	public int deleteDBFrequencyRelation(String uid) throws Exception;
 	
	public Map<String, Object> getDBFrequencyRelationByFqUid(String fqUid) throws Exception;
 	 	
 	public Vector<Map<String, Object>> getDBExcludeFrequencyRecords() throws Exception;
	
	public Vector<Map<String, Object>> getDBExcludeFrequencyListRecords(String frequency) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobExcludeRecords() throws Exception;
	
	public Vector<Map<String, Object>> getDBJobFlowExcludeRecords() throws Exception;
	
	public Vector<Map<String, Object>> getDBJobDAGExcludeRecords() throws Exception;
	
	public Vector<Map<String, Object>> getDBFreqExcludeRecords() throws Exception;
	
	/**
	 * Deletes by the frequency key instead of by a row uid, the same key the list methods use.
	 */
	public int deleteDBFreqExcludeByFreq(String frequency) throws Exception;
	
	public Vector<Map<String, Object>> getDBJCSAgentRecords() throws Exception;
	
	public Vector<Map<String, Object>> getAliasJCSAgentRecords(String userLogin) throws Exception;
	
	public Vector<Map<String, Object>> getDBJCSVirtualAgentRecords() throws Exception;
	
	/**
	 * Returns a count as an int instead of rows.
	 */
	public int getVirtualCountByJobUid(String jobuid) throws Exception;
	
	public Vector<Map<String, Object>> getDBFileSourceRecords() throws Exception;
	
	public Map<String, Object> getDBFileSourceRecord(String uid) throws Exception;
	
	public Vector<Map<String, Object>> getDBFileSourceRecordsByCategory(String category) throws Exception;
	
	public Vector<Map<String, Object>> getDBFileSourceRecordsWithoutCategory() throws Exception;
	
	public Vector<Map<String, Object>> getAliasFileSourceRecords(String userLogin) throws Exception;
	
	public Vector<Map<String, Object>> getDBConnectionRecords() throws Exception;
	
	/**
	 * The overload adds a conn argument to narrow the read; the three methods below each return
	 * one String of the connection named by conn.
	 */
	public Vector<Map<String, Object>> getDBConnectionRecords(String conn) throws Exception;
	
	public String getDBConnectionType(String conn) throws Exception;
	
	public String getDBConnectionName(String conn) throws Exception;
	
	public String getDBConnectionXmlData(String conn) throws Exception;
	
	public Vector<Map<String, Object>> getAliasConnectionRecords(String userLogin) throws Exception;
	
	public Vector<Map<String, Object>> getDBConnectionCategoy() throws Exception;
	
	public Vector<Map<String, Object>> getDBConnectionRelation() throws Exception;
	
	public Vector<Map<String, Object>> getDBConnectionWithCategory(String categoryUid) throws Exception;
	
	public Vector<Map<String, Object>> getDBConnectionWithOutCategory() throws Exception;
	
	public Vector<Map<String, Object>> getDBFileSourceCategoryRecords() throws Exception;
	
	public Map<String, Object> getDBJobVersionRecordForVC(String jobuid, String version) throws Exception;
	
	/**
	 * Takes no argument and returns uids as an ArrayList of String.
	 */
	public ArrayList<String> getDBJobVersionRecordsByDeleteJobUID() throws Exception;
	
	public  Vector<Map<String, Object>> getDBJobVersionRecordsByOrder(String jobuid) throws Exception;
	
	/**
	 * Returns the highest version number as an int; insertDBJobVersion takes nextversion as its
	 * own parameter, so the number written is decided by the caller.
	 */
	public int getDBJobVersionRecordsByFindMaxVersionID(String jobuid) throws Exception;
	
	public int insertDBJobVersion(Map<String, Object> jobversion,int nextversion,String userId) throws Exception;
	
	public Map<String, Object> getDBJobFlowVersionRecordForVC(String jobflowuid, String version) throws Exception;
	
	/**
	 * Job flows and job DAGs repeat the job pattern of five methods: read one version, list uids,
	 * list in order, find the max version, insert with nextversion and userId.
	 */
	public ArrayList<String> getDBJobFlowVersionRecordsByDeleteJobUID() throws Exception;
	
	public  Vector<Map<String, Object>> getDBJobFlowVersionRecordsByOrder(String jobflowuid) throws Exception;
	
	public int getDBJobFlowVersionRecordsByFindMaxVersionID(String jobflowuid) throws Exception;
	
	public int insertDBJobFlowVersion(Map<String, Object> jobflowversion,int nextversion,String userId) throws Exception;
	
	
	public Map<String, Object> getDBJobDAGVersionRecordForVC(String jobdaguid, String version) throws Exception;
	
	public ArrayList<String> getDBJobDAGVersionRecordsByDeleteJobUID() throws Exception;
	
	public  Vector<Map<String, Object>> getDBJobDAGVersionRecordsByOrder(String jobdaguid) throws Exception;
	
	public int getDBJobDAGVersionRecordsByFindMaxVersionID(String jobdaguid) throws Exception;
	
	public int insertDBJobDAGVersion(Map<String, Object> jobdagversion,int nextversion,String userId) throws Exception;
	
	public Map<String, Object> getDBPluginletVersionRecordForVC(String pluginletuid, String version) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobStepVersionRecords(String jobuid, String version,String origUid) throws Exception;
	
	/**
	 * The bulk insert returns void, so no row count comes back; nextversion, jobuid and userId are
	 * passed once for the whole list.
	 */
	public void insertDBJobStepVersionMany(Vector<Map<String, Object>> jobstepversionList,int nextversion,String jobuid,String userId) throws Exception;
	
	/**
	 * Takes the step version rows instead of a job uid, so it works on rows the caller already
	 * holds, such as those from getDBJobStepVersionRecords.
	 */
	public Vector<Map<String, Object>> getDBJobStepDMVersionRecords(Vector<Map<String, Object>> jobstepversionList, String version) throws Exception;
	
	public void insertDBJobStepDMVersionMany(Vector<Map<String, Object>> jobstepdmversionList,int nextversion,String userId) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobStreamVersionRecords(String jobuid, String version,String origUid) throws Exception;
	
	public void insertDBJobStreamVersionMany(Vector<Map<String, Object>> jobstreamversionList,int nextversion,String jobuid,String userId) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobDependencyRuleVersionRecords(String jobuid, String version,String origUid) throws Exception;
	
	public void insertDBJobDependencyRuleVersionMany(Vector<Map<String, Object>> jobdependencyruleversionList,int nextversion,String jobuid,String userId) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobTargetMetaTableVersionRecords(String jobuid, String version,String origUid) throws Exception;
	
	public void insertDBJobTargetMetaTableVersionMany(Vector<Map<String, Object>> jobtargetmetatableversionList,int nextversion,String jobuid,String userId) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobSourceMetaTableVersionRecords(String jobuid, String version,String origUid) throws Exception;
	
	public void insertDBJobSourceMetaTableVersionMany(Vector<Map<String, Object>> jobsourcemetatableversionList,int nextversion,String jobuid,String userId) throws Exception;
	
	
	/**
	 * Flow and DAG map versions are keyed by three strings: the flow or DAG uid, the version and a
	 * target uid.
	 */
	public Map<String, Object> getDBFlowMapVersionRecordForVC(String flowuid, String version,String targetuid) throws Exception;
	
	public void insertDBFlowMapVersion(Map<String, Object> flowmapversion,int nextversion,String userId) throws Exception;
	
	public Map<String, Object> getDBDAGMapVersionRecordForVC(String daguid, String version,String targetuid) throws Exception;
	
	public void insertDBDAGMapVersion(Map<String, Object> dagmapversion,int nextversion,String userId) throws Exception;
	
	/**
	 * Each history read pairs with an insert that takes the whole new history row as a map and
	 * returns void.
	 */
	public Vector<Map<String, Object>> getDBJobVersionHistoryRecordsEx(String jobuid) throws Exception;
	
	public void insertDBJobVersionHistory(Map<String, Object> newhistory) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobFlowVersionHistoryRecordsEx(String jobuid) throws Exception;
	
	public void insertDBJobFlowVersionHistory(Map<String, Object> newhistory) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobDAGVersionHistoryRecordsEx(String jobuid) throws Exception;
	
	public void insertDBJobDAGVersionHistory(Map<String, Object> newhistory) throws Exception;
	
	/**
	 * Reverse lookups that list the job rows using one domain, connection, frequency or agent,
	 * each given by uid.
	 */
	public Vector<Map<String, Object>> getDBJobByDomain(String domainUid) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobByConnection(String connUid) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobByFrequency(String freqUid) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobByJCSAgent(String agentUid) throws Exception;
	
	public Vector<Map<String, Object>> getDBPluginletVersionHistoryRecordsEx(String jobuid) throws Exception;
	
	public void insertDBPluginletVersionHistory(Map<String, Object> newhistory) throws Exception;
	/**
	 * Takes two separate lists; how entries in list and list1 pair up is left to the
	 * implementation.
	 */
	public Vector<Map<String,Object>> getDBJobVersionHistoryByUidVer(List<String> list,List<String> list1)throws Exception;
	public Vector<Map<String,Object>> getMetaVersionByUid(List<String> uidlist)throws Exception;
	
	/**
	 * Returns void, so callers get no count of removed rows.
	 */
	public void deleteNotificationAndList(String script_id) throws Exception;
	
	/**
	 * The plugin checks take no argument and return only true or false.
	 */
	public  boolean checkSAPPlugin() throws Exception;
	
	public  boolean checkNotesPlugin() throws Exception;
	
	public  boolean checkTDCopyPlugin() throws Exception;
	
	/**
	 * Returns one flat String-to-String map instead of row maps; the entity alias form below
	 * narrows the result by a user login.
	 */
	public  Map<String,String> getAllConncetionRecords() throws Exception;
	
	public  Map<String,String> getEntityAliasConncetionRecords(String userlogin) throws Exception;
	
	public  Map<String,Object> getAllListDataForJob(String jobuid,String jobtype,String alias) throws Exception;
	
	/**
	 * Nested three levels deep, keyed by String at each level, with String values innermost.
	 */
	public  Map<String,Map<String,Map<String,String>>> getAllConnection(String alias) throws Exception;
	
	/**
	 * final on interface parameters binds neither callers nor implementers, because it is not part
	 * of the method signature.
	 */
	public Map<String, Object> getSDSJobVersionRecord(final String jobuid, final String version) throws Exception;
	public ArrayList<String> getDeletedSDSJobVersionRecords() throws Exception;
	public Vector<Map<String, Object>> getSDSJobVersionRecordsByOrder(String jobuid) throws Exception;

	/**
	 * Search job based on below fields.
	 * @param jobName
	 * @param jobType
	 * @param domain
	 * @param frequency
	 * @param connection
	 * @param agent
	 * @param owner
	 * @param status
	 * @param category
	 *
	 * @return list of records matching above fields
	 */
	public List<Map<String, String>> searchJob(String jobName, String jobType, String domain, String frequency, String connection, String agent, String owner, String status, String category);

	/**
	 * Interface methods are implicitly public; this one returns nothing and declares no checked
	 * exception, so a failure can only surface unchecked or be handled inside the implementation.
	 */
	void checkDbUnnestFunction();

	public Map<String, Object> getDBWorkingCalendarRecord(String uid) throws Exception;
	
	public Vector<Map<String, Object>> getDBWorkingCalendarRecords() throws Exception;
	
	public boolean isWCNameExisting(String wcnamestr) throws Exception;
	
	/**
	 * The overload adds a uid string next to the name, following the same pattern as
	 * isDBFrequencyNameExisting.
	 */
	public boolean isWCNameExisting(String namestr, String uidstr) throws Exception;
	
	public int insertDBWorkingCalendar(final Map<String, Object> newrecord) throws Exception;
	
	public int updateDBWorkingCalendar(final Map<String, Object> record) throws Exception;
	
	public int deleteDBWorkingCalendar(final String uid) throws Exception;

	/**
	 * Boolean usage checks on a working calendar uid, which a caller can run before
	 * deleteDBWorkingCalendar.
	 */
	public boolean isInFrequency(String uid) throws Exception;
	
	public boolean isInJobExecution(String uid) throws Exception;
	
	public Vector<Map<String, Object>> getDBWorkingCalendarListRecords(String wcUid) throws Exception;
	
	/**
	 * Day rows are written as a whole Vector and removed by uid, as frequency lists are.
	 */
	public int insertDBWorkingCalendarList(final Vector<Map<String, Object>> weekDays) throws Exception;
	
	public int deleteDBWorkingCalendarList(final String uid) throws Exception;
	
	public Vector<Map<String, Object>> getAllConnectionAliasRecords() throws Exception;
	
	public Vector<Map<String, Object>> getAllAgentAliasRecords() throws Exception;
	
	public Vector<Map<String, Object>> getAllFrequencyAliasRecords() throws Exception;
	
	public Vector<Map<String, Object>> getAllFilesourceAliasRecords() throws Exception;
	
	public Map<String, String> getRealDomainAliasRecords(String userLogin) throws Exception;
	
	public Map<String, String> getRealFileSourceAliasRecords(String userLogin) throws Exception;
	
	/**
	 * Values are Boolean, one flag per String key.
	 */
	public Map<String, Boolean> getFunctionInfo() throws Exception;
	
	public Map<String, String> getDBBusEntityVariable(String entityUid) throws Exception;

	/**
	 * One call writes all given String variables for one entity and returns an int.
	 */
	public int upsertDBBusEntityVariable(String entityUid, Map<String, String> entityVaribles) throws Exception;

	public Map<String, String> getDBJobCategoryVariable(String categoryUid) throws Exception;

	public int upsertDBJobCategoryVariable(final String categoryUid, final Map<String, String> variables) throws Exception;

	public void deleteDBJobCategoryVariables(final String categoryUid) throws Exception;
	
	/**
	 * Returns a Map of values for the user id, not a boolean.
	 */
	public Map<String, Object> passwordIsExpire(String userId) throws Exception;
		
	public int insertDBJobAlertVersion(Map<String, Object> jobalertversion) throws Exception;
	
	public Map<String, Object> getDBOPModeRecord() throws Exception;
	
	public Map<String, Object> getDBTrinityConfig() throws Exception;
	
	/**
	 * Takes the same job uid and version as getDBJobVersionRecordForVC and also returns one record
	 * map.
	 */
	public Map<String, Object> getDBJobVersionRecordForVC_Diff(String jobuid, String version) throws Exception;
	
	public String getFullName(String fullname, String tablename) throws Exception;

	public Map<String, Boolean> checkTableInfo() throws Exception;
	
	public Map<String,String> getReferenceVariable(String jobuid,String connectionuuid) throws Exception;
	
	/**
	 * Each check takes one uid and returns a List of String, so the caller gets the matching
	 * items, not just a yes or no.
	 */
	public List<String> checkTargetStreamNotActivate(String jobuid) throws Exception;
	
	public List<String> checkJobWasExistActivateFlow(String jobuid) throws Exception;
	
	public List<String> checkJobWasDependencyOnOtherActivateRule(String jobuid) throws Exception;
	
	public List<String> checkFlowHasJobNotActivate(String jobflowuid) throws Exception;

	/**
	 * Returns rows as String-to-String maps; the activate check for job dependencies also takes a
	 * status string.
	 */
	public List<Map<String, String>> checkCategoryCanInactivated(String categoryuuid) throws Exception;
	public List<Map<String, String>> checkCategoryCanActivated(String categoryuuid) throws Exception;
	public List<String> checkJobDependencyCanActivate(String jobuid,String status) throws Exception;

	/**
	 * Resolves a domain name, job folder and job name into one id string.
	 */
	public String getJobIdByFullName(String domainname,String jobFolder,String jobname) throws Exception;
}
