/*
 * Exports jobs, flows, DAGs, stream jobs, stream APIs and shared resources from the database as
 * XML text, and imports such text back. Export methods resolve names to UIDs, check the export
 * right, collect rows as TableVO lists through ExportDAO and pass them to ParseDataToXML. Import
 * methods parse the text with ImportXMLUtil, vet aliases and resources, then insert or overwrite
 * each object under its own savepoint, building a report of '+' and '-' lines. Name-based imports
 * park dependency and downstream rows in instance maps that checkDependencyAndStream resolves
 * after the batch; clearStaticVariable resets them and rebuilds ImportMetaData first.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.export.ExportDAO;
import com.lanmeren.trinity.export.ImportJobUtil;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import java.io.File;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.export.ImportUtil;
import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBApi;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;
import java.util.HashSet;
import com.lanmeren.trinity.export.CheckJobDiffUtil;
import com.lanmeren.trinity.export.ImportXMLUtil;
import com.lanmeren.trinity.export.OptionSetting;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Savepoint;
import java.util.UUID;
import com.lanmeren.trinity.export.ImportStreamApiUtil;
import com.lanmeren.trinity.export.ImportStreamJobUtil;
import com.lanmeren.trinity.streamjob.db.impl.DBApiCategory;
import com.lanmeren.trinity.streamjob.db.model.ViewStreamJobFullPathDTO;
import com.lanmeren.trinity.streamjob.service.ViewStreamJobCategoryFullPathService;
import com.lanmeren.trinity.export.ImportFlowUtil;
import java.util.Iterator;
import java.io.StringWriter;
import java.util.Map.Entry;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobCategory;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import java.util.stream.Collectors;
import com.lanmeren.trinity.export.ImportDAGUtil;
import java.util.Collections;

/**
 * Instance fields carry state from one import call to the next, so the same instance must serve
 * every file of a batch and the final checkDependencyAndStream call. The maps are plain HashMaps;
 * only the rebuild of importMetaData runs under the lock.
 */
public class ExportAndImportUtil implements IExportAndImportUtil {

	/**
	 * Key names of the properties map. importJob(Map), importStreamJob and importStreamApi read
	 * the same literal strings, for example "PROP_MODE" for the job mode and "PROP_XMLDATA" for
	 * the XML text; each constant's value equals its own name.
	 */
	private final String PROP_MODE = "PROP_MODE";

	private final String PROP_OPT = "PROP_OPT";

	private final String PROP_XMLDATA = "PROP_XMLDATA";

	private final String PROP_USER_RECORD = "PROP_USER_RECORD";

	private final String PROP_IMPORT_OPT_MAP = "PROP_IMPORT_OPT_MAP";

	private final String PROP_DEPENDENCY_UID_MAP = "PROP_DEPENDENCY_UID_MAP";

	private final String PROP_STREAM_UID_MAP = "PROP_STREAM_UID_MAP";

	private final String PROP_JOB_MATCH_MODE = "PROP_JOB_MATCH_MODE";

	private final String PROP_RESOURCE_MATCH_MODE = "PROP_RESOURCE_MATCH_MODE";

	private final String PROP_ENTITY_NAME = "PROP_ENTITY_NAME";

	private final String PROP_CATEGORY_NAME = "PROP_CATEGORY_NAME";

	private final String PROP_JOB_NAME = "PROP_JOB_NAME";

	private final String PROP_ONLY_STEP = "PROP_ONLY_STEP";

	private final String PROP_DIFF_COLUMN_MAP = "PROP_DIFF_COLUMN_MAP";

	private final String PROP_IP = "PROP_IP";

	private final String PROP_FILE_NAME = "PROP_FILE_NAME";

	private final String PROP_IS_EXCLUDE_RESOURCE = "PROP_IS_EXCLUDE_RESOURCE";

	private final String PROP_IS_RESOURCE_EXIST_IMPORT_JOB = "PROP_IS_RESOURCE_EXIST_IMPORT_JOB";

	private final String PROP_IS_OVERWRITE_RELATIONS = "PROP_IS_OVERWRITE_RELATIONS";

	private final String PROP_IS_OVERWRITE_DEPENDENCY = "PROP_IS_OVERWRITE_DEPENDENCY";

	private final String PROP_IS_OVERWRITE_STREAM = "PROP_IS_OVERWRITE_STREAM";

	private final String PROP_IS_USE_ORIGINAL_UUID = "PROP_IS_USE_ORIGINAL_UUID";

	private final String PROP_IS_ONLY_DEPENDENCY_STREAM = "PROP_IS_ONLY_DEPENDENCY_STREAM";

	/**
	 * Target full name to the UID the object ended up with during this batch. Jobs, flows and DAGs
	 * use "entity::category::name", stream jobs use the category path joined with a backslash,
	 * stream APIs "category\name". checkJobIsExist and its siblings look here before querying the
	 * database, and the dependency and stream passes read the owning object's UID from it.
	 */
	private Map<String, String> dbJobNameMap = new HashMap<String, String>();

	/**
	 * XML-side UID to that object's name parts under the keys "BusEntityName", "CategoryName" and
	 * "JobName", merged from every imported file by putToFileNameMap. The dependency and stream
	 * passes use it to turn a depjobuid or streamjobuid taken from a file into a name that can be
	 * looked up in the target.
	 */
	private Map<String, Map<String, String>> fileJobNameMap = new HashMap<String, Map<String, String>>();

	/**
	 * JobDependencyRule rows of jobs that were newly added by name, keyed by the job's target full
	 * name. Filled only when dependency overwriting is on and the job has rows whose jobuid equals
	 * its target UID; consumed by checkAddDependency, which inserts a rule only when the same
	 * record is not present yet.
	 */
	private Map<String, List<RowVO>> addDependencyMap = new HashMap<String, List<RowVO>>();

	/**
	 * JobDependencyRule rows of jobs that were overwritten by name, keyed by target full name;
	 * checkUpdateDependency deletes any matching existing rule before inserting the row again.
	 */
	private Map<String, List<RowVO>> updateDependencyMap = new HashMap<String, List<RowVO>>();

	/**
	 * JobStream rows of newly added jobs, flows and DAGs, keyed by target full name;
	 * checkAddStream inserts each row only if the record is absent.
	 */
	private Map<String, List<RowVO>> addStreamMap = new HashMap<String, List<RowVO>>();

	/**
	 * JobStream rows of overwritten jobs, flows and DAGs, keyed by target full name;
	 * checkUpdateStream replaces an existing record or inserts a new one.
	 */
	private Map<String, List<RowVO>> updateStreamMap = new HashMap<String, List<RowVO>>();

	/**
	 * Target full name to the name of the import file it came from. Set together with every entry
	 * of the four pending-row maps, so addToFileResultMap can group the second-pass messages by
	 * file.
	 */
	private Map<String, String> fileMap = new HashMap<String, String>();

	/**
	 * Metadata handed to every Import*Util constructor. It is null until clearStaticVariable first
	 * succeeds, and each later call replaces it with one built from a fresh connection.
	 */
	private ImportMetaData importMetaData;

	/**
	 * Serialises the rebuild of importMetaData when clearStaticVariable runs from several threads
	 * at once.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Starts a new import batch: empties the batch name maps, the four pending-row maps and the
	 * file map, then rebuilds importMetaData. Calling it before the first import matters because
	 * the Import*Util objects receive importMetaData as it is at construction time.
	 */
	@Override
	public void clearStaticVariable() {
		dbJobNameMap.clear();
		fileJobNameMap.clear();
		
		addDependencyMap.clear();
		updateDependencyMap.clear();
		addStreamMap.clear();
		updateStreamMap.clear();

		fileMap.clear();

		// Only the metadata rebuild is inside the lock; the map clears above are not. If getting
		// the connection or building ImportMetaData throws, the trace is printed and the previous
		// importMetaData stays in place because the assignment never runs.
		lock.lock();
		// try-with-resources closes the connection when the block ends, whether or not
		// construction succeeded.
		try (Connection con = ConnectionUtil.getConnection()) {
			this.importMetaData = new ImportMetaData(con);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Second pass of a name-based batch. After every file of the batch has been imported, it
	 * resolves the pending dependency and downstream rows by name against the target, writes them,
	 * logs what it did and returns the messages grouped by import file name. Any exception is
	 * printed and whatever was gathered so far is returned.
	 */
	@Override
	public Map<String, List<String>> checkDependencyAndStream() {
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			// Built with match mode "name" and no CheckAccessRight; here it is used only for
			// checkRecordIsExist, insertTable and the two delete calls of the passes below.
			ImportJobUtil util = new ImportJobUtil(con, "name", null, importMetaData);
			// The log path is <home>/log/import_<yyyyMMdd>.log, one file per calendar day, shared
			// with the import entry points; for example with no home property it is
			// ../log/import_<today>.log.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String ts = sdf.format(new Date());
			String dishome = getHomePath();
			String importLogDir = dishome + File.separator + "log";
			String importLogFile = importLogDir + File.separator + "import_" + ts + ".log";

			// Order matters for the log file: dependency additions, dependency updates, stream
			// additions, stream updates, each appending its own block of lines.
			Map<String, List<String>> addDepMap = checkAddDependency(con, util, importLogFile);
			Map<String, List<String>> updateDepMap = checkUpdateDependency(con, util, importLogFile);
			Map<String, List<String>> addStrMap = checkAddStream(con, util, importLogFile);
			Map<String, List<String>> updateStrMap = checkUpdateStream(con, util, importLogFile);

			// Each pass returns messages keyed by job full name; addToFileResultMap re-keys them
			// by the file name recorded in fileMap and joins one job's lines into a single string.
			addToFileResultMap(retMap, addDepMap);
			addToFileResultMap(retMap, updateDepMap);
			addToFileResultMap(retMap, addStrMap);
			addToFileResultMap(retMap, updateStrMap);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return retMap;
	}

	/**
	 * Exports a job with the last-version flag off, no relations and no UID sets; see the
	 * ten-argument overload.
	 */
	@Override
	public Map<String, Object> export(String entityName, String categoryName, String jobName,
			Map<String, Object> userRecord, boolean relationsJobDependency, boolean relationsJobStream) {
		return export(entityName, categoryName, jobName, userRecord, relationsJobDependency, relationsJobStream, false);
	}

	/**
	 * Same as the ten-argument overload with null UID sets and exportRelationJobs false.
	 */
	@Override
	public Map<String, Object> export(String entityName, String categoryName, String jobName,
			Map<String, Object> userRecord, boolean relationsJobDependency, boolean relationsJobStream,
			boolean isLastVersion) {
		return export(entityName, categoryName, jobName, userRecord, relationsJobDependency, null, relationsJobStream,
				null, isLastVersion, false);
	}

	/**
	 * Same as the ten-argument overload with exportRelationJobs false.
	 */
	@Override
	public Map<String, Object> export(String entityName, String categoryName, String jobName,
			Map<String, Object> userRecord, boolean relationsJobDependency, Set<String> depJobUidSet,
			boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion) {
		return export(entityName, categoryName, jobName, userRecord, relationsJobDependency, depJobUidSet,
				relationsJobStream, streamJobUidSet, isLastVersion, false);
	}

	/**
	 * Exports one job named by entity, category and job name. Without any relation flag or UID set
	 * it returns the job's XML under "data" plus any "relationJobs" and "linkJobs" found by
	 * checkIsLinkJob; otherwise it returns the main XML and maps of related job, flow, DAG and
	 * link job XML. Failures come back as result FALSE with the exception message under "log".
	 */
	@Override
	public Map<String, Object> export(String entityName, String categoryName, String jobName,
			Map<String, Object> userRecord, boolean relationsJobDependency, Set<String> depJobUidSet,
			boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion, boolean exportRelationJobs) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			// The user record must carry "UserUID" and "UserType"; they seed the CheckAccessRight
			// used for the export right and for pluginlet filtering.
			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");

			// Each lookup throws an Exception such as "Can't find Job 'X'" when missing; the catch
			// below turns its message into the "log" entry.
			String entityUid = findBusEntityUidByName(con, entityName);
			String cateUid = findCategoryUidByName(con, entityUid, categoryName);
			String jobUid = findJobUidByName(con, cateUid, jobName);

			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			// The right is checked on the job UID only; related objects exported later are not
			// checked here, and pluginlets are filtered inside ExportDAO with the same
			// accessRight.
			if (!accessRight.checkExportRight(jobUid)) {
				resultMap.put("result", Boolean.FALSE);
				resultMap.put("log", "You don't have this job permission.");
				return resultMap;
			}

			List<TableVO> tableList = null;
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			Map<String, String> jobFullNameMap = null;
			// The plain path runs only when both relation flags are false and both UID sets are
			// null or empty; any one of the four set switches to startExportRelationsJob.
			if (!relationsJobDependency && (depJobUidSet == null || depJobUidSet.size() == 0) && !relationsJobStream
					&& (streamJobUidSet == null || streamJobUidSet.size() == 0)) {
				// startExportJob also fills exportDao's name maps, variable set and resource table
				// as a side effect, so the getters below must run after it.
				tableList = startExportJob(exportDao, entityUid, cateUid, jobUid, isLastVersion, accessRight);
				jobFullNameMap = exportDao.getFullNameMap();
				List<List<TableVO>> list = new ArrayList<List<TableVO>>();
				list.add(tableList);
				ResourceElement resource = exportDao.getResourceTable();
				Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				Map<String, String> jobNameMap = exportDao.getJobNameMap();
				Set<String> variableSet = exportDao.getVariableSet();
				// The last argument is false for the main job; the dependent exports in
				// startExportRelationsJob and checkIsLinkJob pass true.
				resultData = ParseDataToXML.parseJobData(list, jobUid, exportDao.getDBVersion(), jobFullNameMap,
						resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap, variableSet, false);

				// Uses its own ExportDAO, so it does not disturb the maps already read from
				// exportDao; its "relationJobs" and "linkJobs" entries are merged into the result
				// only when the returned map is non-empty.
				Map<String, Object> retMap = checkIsLinkJob(con, jobUid, isLastVersion, accessRight);
				resultMap.put("result", Boolean.TRUE);
				resultMap.put("data", resultData);
				if (retMap != null && retMap.size() != 0) {
					resultMap.putAll(retMap);
				}

			} else {
				// Relations path: "MainJob" becomes "data", "DepJob" "relationJobs", "DepFlow"
				// "relationFlows", "DepDAG" "relationDAGs" and "LinkJob" "linkJobs".
				Map<String, Object> retMap = startExportRelationsJob(con, entityUid, cateUid, jobUid,
						relationsJobDependency, depJobUidSet, relationsJobStream, streamJobUidSet, isLastVersion,
						exportRelationJobs, accessRight);
				resultMap.put("result", Boolean.TRUE);

				resultMap.put("data", retMap.get("MainJob"));
				resultMap.put("relationJobs", retMap.get("DepJob"));
				resultMap.put("relationFlows", retMap.get("DepFlow"));
				resultMap.put("relationDAGs", retMap.get("DepDAG"));
				resultMap.put("linkJobs", retMap.get("LinkJob"));
			}

		} catch (Exception e) {
			// Only the exception message is returned, not the stack trace, so a null message gives
			// a null "log".
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", e.getMessage());
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	/**
	 * Exports a flow with no relations and no UID sets; see the nine-argument overload.
	 */
	@Override
	public Map<String, Object> exportFlow(String entityName, String categoryName, String flowName,
			Map<String, Object> userRecord, boolean isLastVersion) {
		return exportFlow(entityName, categoryName, flowName, userRecord, false, null, false, null, isLastVersion);
	}

	/**
	 * Exports one flow by entity, category and flow name. The plain path returns only "data";
	 * unlike export it does not call checkIsLinkJob and passes no variable set to parseFlowData.
	 * The relations path returns the same five keys as job export, built by
	 * startExportRelationsFlow.
	 */
	@Override
	public Map<String, Object> exportFlow(String entityName, String categoryName, String flowName,
			Map<String, Object> userRecord, boolean relationsJobDependency, Set<String> depJobUidSet,
			boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");

			String entityUid = findBusEntityUidByName(con, entityName);
			String cateUid = findCategoryUidByName(con, entityUid, categoryName);
			String flowUid = findFlowUidByName(con, cateUid, flowName);

			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			// The export right is checked on the flow UID; the denial text still says job
			// permission.
			if (!accessRight.checkExportRight(flowUid)) {
				resultMap.put("result", Boolean.FALSE);
				resultMap.put("log", "You don't have this job permission.");
				return resultMap;
			}
			List<TableVO> tableList = null;
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			Map<String, String> jobFullNameMap = null;
			// Same rule as job export: any relation flag or non-empty UID set selects the
			// relations path.
			if (!relationsJobDependency && (depJobUidSet == null || depJobUidSet.size() == 0) && !relationsJobStream
					&& (streamJobUidSet == null || streamJobUidSet.size() == 0)) {
				tableList = startExportFlow(exportDao, entityUid, cateUid, flowUid, isLastVersion);
				jobFullNameMap = exportDao.getFullNameMap();
				List<List<TableVO>> list = new ArrayList<List<TableVO>>();
				list.add(tableList);
				ResourceElement resource = exportDao.getResourceTable();
				Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				Map<String, String> jobNameMap = exportDao.getJobNameMap();

				resultData = ParseDataToXML.parseFlowData(list, flowUid, exportDao.getDBVersion(), jobFullNameMap,
						resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);

				resultMap.put("result", Boolean.TRUE);
				resultMap.put("data", resultData);

			} else {
				// Unlike startExportRelationsJob there is no exportRelationJobs flag, so related
				// objects are always exported on this path.
				Map<String, Object> retMap = startExportRelationsFlow(con, entityUid, cateUid, flowUid,
						relationsJobDependency, depJobUidSet, relationsJobStream, streamJobUidSet, isLastVersion,
						accessRight);
				resultMap.put("result", Boolean.TRUE);

				resultMap.put("data", retMap.get("MainJob"));
				resultMap.put("relationJobs", retMap.get("DepJob"));
				resultMap.put("relationFlows", retMap.get("DepFlow"));
				resultMap.put("relationDAGs", retMap.get("DepDAG"));
				resultMap.put("linkJobs", retMap.get("LinkJob"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", e.getMessage());
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	/**
	 * Checks a user name and password against the user table. Returns result FALSE with a "log"
	 * message for an unknown user or a wrong password, and result TRUE with the first matching
	 * record under "userRecord" on success. If an exception is thrown it is printed and the map
	 * comes back with neither key.
	 */
	@Override
	public Map<String, Object> isTrinityUser(String user, String pwd) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			IDBUser dbUser = new DBUser();
			// getRecords fills the vector with every matching user record; only the first is used
			// below.
			dbUser.getRecords(con, user, records);
			if (records.size() == 0) {
				retMap.put("result", Boolean.FALSE);
				retMap.put("log", "Wrong user '" + user + "'");
				return retMap;
			}
			Map<String, Object> userRecord = records.get(0);
			// The stored password is decrypted with Crypto and trimmed before an exact,
			// case-sensitive comparison; the supplied pwd itself is not trimmed, so "abc " does
			// not match a stored "abc".
			String dbPwd = Crypto.getDecryptString((String) userRecord.get("Password"));
			if (!dbPwd.trim().equals(pwd)) {
				retMap.put("result", Boolean.FALSE);
				retMap.put("log", "Wrong password");
				return retMap;
			}

			retMap.put("result", Boolean.TRUE);
			retMap.put("userRecord", userRecord);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
		return retMap;
	}

	/**
	 * Accepts an already authenticated Principal and only confirms that a user record exists for
	 * its name; no password is compared. A null principal returns result FALSE at once without
	 * opening a connection.
	 */
	@Override
	public Map<String, Object> isTrinityUser(Principal principal) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		if (null == principal) {
			retMap.put("result", Boolean.FALSE);
			retMap.put("log", "not authroized!");
			return retMap;
		}

		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			IDBUser dbUser = new DBUser();
			// The principal's name is used as the user key, exactly as in the name and password
			// overload.
			dbUser.getRecords(con, principal.getName(), records);
			if (records.size() == 0) {
				retMap.put("result", Boolean.FALSE);
				retMap.put("log", "Wrong user '" + principal.getName() + "'");
				return retMap;
			}

			retMap.put("result", Boolean.TRUE);
			retMap.put("userRecord", records.get(0));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
		return retMap;
	}

	/**
	 * Public wrapper over findBusEntityUidByName with its own connection. A missing entity or any
	 * other failure is printed and the empty string is returned, so callers test for "" rather
	 * than catch.
	 */
	@Override
	public String getBusEntityUIDByName(String entityName) {
		Connection con = null;
		String busEntityUID = "";
		try {
			con = ConnectionUtil.getConnection();
			busEntityUID = findBusEntityUidByName(con, entityName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
		return busEntityUID;
	}

	/**
	 * Each find*UidByName helper fills or returns a record map and treats an empty map as not
	 * found, throwing an Exception whose message names the missing item. Callers rely on that
	 * throw: export turns it into a "log" entry, and the import paths catch it to decide whether
	 * to create an entity or category.
	 */
	private String findBusEntityUidByName(Connection con, String entityName) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBBusEntity dbBusEntity = new DBBusEntity();
		dbBusEntity.getRecordByName(con, entityName, record);
		if (record.size() == 0) {
			throw new Exception("Can't find Business Entity '" + entityName + "'");
		}
		String entityUid = (String) record.get("BusEntityUID");
		return entityUid;
	}

	/**
	 * The category is searched only inside the given entity UID, so the same category name under
	 * another entity is not found.
	 */
	private String findCategoryUidByName(Connection con, String entityUid, String categoryName) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobCategory dbJobCategory = new DBJobCategory();
		dbJobCategory.getRecordByNameInEntity(con, entityUid, categoryName, record);
		if (record.size() == 0) {
			throw new Exception("Can't find Category '" + categoryName + "'");
		}
		String categoryUid = (String) record.get("CategoryUID");
		return categoryUid;
	}

	/**
	 * Job names are looked up inside one category UID; the key read back is "JobUID".
	 */
	private String findJobUidByName(Connection con, String categoryUid,
			String jobName) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJob dbJob = new DBJob();
		dbJob.getRecordByNameInCategory(con, categoryUid, jobName, record);
		if (record.size() == 0) {
			throw new Exception("Can't find Job '" + jobName + "'");
		}
		return (String) record.get("JobUID");
	}

	/**
	 * Flows use the DBJobFlow table and the "JobFlowUID" key.
	 */
	private String findFlowUidByName(Connection con, String categoryUid,
			String flowName) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobFlow dbFlow = new DBJobFlow();
		dbFlow.getRecordByNameInCategory(con, categoryUid, flowName, record);
		if (record.size() == 0) {
			throw new Exception("Can't find Flow '" + flowName + "'");
		}
		return (String) record.get("JobFlowUID");
	}

	/**
	 * DAGs use the DBJobDAG table and the "JobDAGUID" key.
	 */
	private String findDAGUidByName(Connection con, String categoryUid,
			String dagName) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobDAG dbDAG = new DBJobDAG();
		dbDAG.getRecordByNameInCategory(con, categoryUid, dagName, record);
		if (record.size() == 0) {
			throw new Exception("Can't find DAG '" + dagName + "'");
		}
		return (String) record.get("JobDAGUID");
	}

	/**
	 * Stream job lookup uses the DBStreamStreamJob singleton, which returns the record map instead
	 * of filling one; the stream tables use lowercase column keys such as "jobuid".
	 */
	private String findStreamJobUidByName(Connection con, String categoryUid,
			String jobName) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBStreamStreamJob dbJob = DBStreamStreamJob.getInstance();
		record = dbJob.getRecordByNameInCategory(con, categoryUid, jobName);
		if (record.size() == 0) {
			throw new Exception("Can't find StreamJob '" + jobName + "'");
		}
		return (String) record.get("jobuid");
	}

	/**
	 * Stream APIs are looked up by name alone, without a category, and the UID comes from the
	 * lowercase "apiuid" key.
	 */
	private String findStreamApiUidByName(Connection con, String apiName)
			throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBApi dbApi = DBApi.getInstance();
		record = dbApi.getByName(con, apiName);
		if (record.size() == 0) {
			throw new Exception("Can't find StreamApi '" + apiName + "'");
		}
		return (String) record.get("apiuid");
	}

	/**
	 * Collects every table one job needs, in a fixed order: job row, optional agent and domain,
	 * execution, alert, note, owner, category, entity-category, entity, variables at job, category
	 * and entity level, steps, DM steps, step statistics, streams, dependency rules, source and
	 * target tables, notifications, DM connections, pluginlets and mutexes. With isLastVersion the
	 * job, job variables, steps, DM steps, streams, dependency rules and source and target tables
	 * come from the last checked-in version; the rest is current data. It ends by recording used
	 * variables and resources in exportDao for the XML writer.
	 */
	private List<TableVO> startExportJob(ExportDAO exportDao,
			String entityUid, String cateUid, String jobUid,
			boolean isLastVersion, CheckAccessRight accessRight) throws Exception {
		List<TableVO> retList = new ArrayList<TableVO>();
		if (isLastVersion) {
			// Every version-based getter below takes this version UID; several also take the plain
			// jobUid.
			String jobVersionUid = exportDao.getJobLastVersionUID(jobUid);
			TableVO jobTable = exportDao.getVersionJob(jobVersionUid);
			retList.add(jobTable);
			// getJCSAgent and getDomain take no argument and are called right after the job row is
			// read; a null result is left out of the list instead of being added as an empty
			// table.
			TableVO agetnTable = exportDao.getJCSAgent();
			if (agetnTable != null) {
				retList.add(agetnTable);
			}
			TableVO domainTable = exportDao.getDomain();
			if (domainTable != null) {
				retList.add(domainTable);
			}
			retList.add(exportDao.getJobExecution(jobUid));
			retList.add(exportDao.getJobAlert(jobUid));
			retList.add(exportDao.getJobNote(jobUid));
			retList.add(exportDao.getJobOwner(jobUid));
			retList.add(exportDao.getJobCategory(cateUid));
			retList.add(exportDao.getBusEntityCategory(cateUid));
			retList.add(exportDao.getBusEntity(entityUid));
			retList.add(exportDao.getJobVariableVersion(jobVersionUid));
			retList.add(exportDao.getJobCategoryVariable(cateUid));
			retList.add(exportDao.getBusEntityVariable(entityUid));
			TableVO stepTable = exportDao
					.getJobStepVersion(jobVersionUid, jobUid);
			retList.add(stepTable);
			TableVO stepDMTable = exportDao.getJobStepDMVersion(jobVersionUid);
			retList.add(stepDMTable);
			// Statistics are derived from the step table just read, so the step query must come
			// first.
			retList.add(exportDao.getJobStepStatistic(stepTable));
			retList.add(exportDao.getJobStreamVersion(jobVersionUid, jobUid));
			retList.add(exportDao.getJobDependencyRuleVersion(jobVersionUid,
					jobUid));
			retList.add(exportDao.getJobSourceTableVersion(jobVersionUid,
					jobUid));
			retList.add(exportDao
					.getJobTargetTableVersion(jobVersionUid, jobUid));
			retList.add(exportDao.getNotification(entityUid, cateUid, jobUid));
			// DM connections are taken from both the step rows and the DM step rows, within the
			// given entity.
			retList.add(exportDao.getStepDMConnection(stepTable.getRow(),
					stepDMTable.getRow(), entityUid));
			// Pluginlets are gathered from the DM step rows and filtered with the caller's access
			// right.
			retList.add(exportDao.getStepDMPluginlet(stepDMTable.getRow(),
					entityUid, accessRight));
			retList.add(exportDao.getMutex(jobUid));
			// Collects every ${NAME} referenced in the xmldata column of steps and DM steps,
			// upper-cased; for example "run ${home}/x ${Run_Date}" yields HOME and RUN_DATE. The
			// set drives which variables initVariable exports.
			Set<String> usedVar = new HashSet<String>();
			usedVar.addAll(getVarList(stepTable, "xmldata"));
			usedVar.addAll(getVarList(stepDMTable, "xmldata"));
			// The job row's DomainUID is one of the scopes, besides entity, category and job or
			// version, in which initVariable looks for those variables.
			String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
			// The final true tells initVariable that the fifth argument is a version UID; the
			// current-data branch passes the job UID and false.
			exportDao.initVariable(usedVar, domainUid, entityUid, cateUid,
					jobVersionUid, true);
			// Resources referenced by the job row are gathered last and later read through
			// getResourceTable.
			exportDao.initResource(jobTable);
		} else {
			// Current-data branch: the same table order, built from live rows keyed by the job
			// UID.
			TableVO jobTable = exportDao.getJob(jobUid);
			retList.add(jobTable);
			TableVO agetnTable = exportDao.getJCSAgent();
			if (agetnTable != null) {
				retList.add(agetnTable);
			}
			TableVO domainTable = exportDao.getDomain();
			if (domainTable != null) {
				retList.add(domainTable);
			}
			retList.add(exportDao.getJobExecution(jobUid));
			retList.add(exportDao.getJobAlert(jobUid));
			retList.add(exportDao.getJobNote(jobUid));
			retList.add(exportDao.getJobOwner(jobUid));
			retList.add(exportDao.getJobCategory(cateUid));
			retList.add(exportDao.getBusEntityCategory(cateUid));
			retList.add(exportDao.getBusEntity(entityUid));
			retList.add(exportDao.getJobVariable(jobUid));
			retList.add(exportDao.getJobCategoryVariable(cateUid));
			retList.add(exportDao.getBusEntityVariable(entityUid));
			TableVO stepTable = exportDao.getJobStep(jobUid);
			retList.add(stepTable);
			TableVO stepDMTable = exportDao.getJobStepDM(jobUid);
			retList.add(stepDMTable);
			retList.add(exportDao.getJobStepStatistic(stepTable));
			retList.add(exportDao.getJobStream(jobUid));
			retList.add(exportDao.getJobDependencyRule(jobUid));
			retList.add(exportDao.getJobSourceTable(jobUid));
			retList.add(exportDao.getJobTargetTable(jobUid));
			retList.add(exportDao.getNotification(entityUid, cateUid, jobUid));
			retList.add(exportDao.getStepDMConnection(stepTable.getRow(),
					stepDMTable.getRow(), entityUid));
			retList.add(exportDao.getStepDMPluginlet(stepDMTable.getRow(),
					entityUid, accessRight));
			retList.add(exportDao.getMutex(jobUid));
			Set<String> usedVar = new HashSet<String>();
			usedVar.addAll(getVarList(stepTable, "xmldata"));
			usedVar.addAll(getVarList(stepDMTable, "xmldata"));
			String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
			exportDao.initVariable(usedVar, domainUid, entityUid, cateUid,
					jobUid, false);
			exportDao.initResource(jobTable);
		}
		return retList;
	}

	/**
	 * Exports a job together with its related objects. getDependencyJobAndStreamJob runs first and
	 * also leaves the job-stream and job-dependency UID sets in exportDao; these are handed to a
	 * fresh ExportDAO for every related entry. Entries are split by JobType: "J" and "L" are
	 * exported as jobs ("L" into linkJobMap), "F" as flows and "D" as DAGs; other types are
	 * ignored. When exportRelationJobs is true the loop is skipped entirely and only the main job
	 * XML comes back, with empty maps.
	 */
	private Map<String, Object> startExportRelationsJob(Connection con,
			String entityUid, String cateUid, String jobUid,
			boolean relationsJobDependency, Set<String> depJobUidSet,
			boolean relationsJobStream, Set<String> streamJobUidSet,
			boolean isLastVersion, boolean exportRelationJobs, CheckAccessRight accessRight) throws Exception {
		Map<String, Object> retMap = new HashMap<String, Object>();
		ExportDAO exportDao = new ExportDAO(con);
		List<List<TableVO>> mainJobList = new ArrayList<List<TableVO>>();
		// Returns one map per related object with keys EntityUid, CategoryUid, JobUid, EntityName,
		// CategoryName, JobName and JobType, chosen by the relation flags and UID sets.
		List<Map<String, String>> depList = exportDao
				.getDependencyJobAndStreamJob(jobUid, relationsJobDependency,
						depJobUidSet, relationsJobStream, streamJobUidSet,
						isLastVersion);
		Set<String> jobStreamUidSet = exportDao
				.getJobStreamUidSet();
		Set<String> jobDepUidSet = exportDao.getJobDepUidSet();
		// The main job is exported with the same exportDao that computed the relations, so its
		// name maps and resources are read from that instance below.
		mainJobList.add(startExportJob(exportDao, entityUid, cateUid, jobUid,
				isLastVersion, accessRight));
		Map<String, String> jobFullNameMap = exportDao.getFullNameMap();
		ResourceElement resource = exportDao.getResourceTable();
		Map<String, String> jobBusEntityNameMap = exportDao
				.getJobBusEntityNameMap();
		Map<String, String> jobCategoryNameMap = exportDao
				.getJobCategoryNameMap();
		Map<String, String> jobNameMap = exportDao.getJobNameMap();
		Set<String> variableSet = exportDao.getVariableSet();
		String mainJobXml = ParseDataToXML.parseJobData(mainJobList, jobUid,
				exportDao.getDBVersion(), jobFullNameMap, resource,
				jobBusEntityNameMap, jobCategoryNameMap, jobNameMap,
				variableSet, false);
		// Result maps are keyed by entity, category and name joined with underscores; for example
		// entity "Sales", category "Daily" and job "Load" give "Sales_Daily_Load".
		Map<String, String> depJobMap = new HashMap<String, String>();
		Map<String, String> depFlowMap = new HashMap<String, String>();
		Map<String, String> depJobDAGMap = new HashMap<String, String>();
		Map<String, String> linkJobMap = new HashMap<String, String>();
		if (!exportRelationJobs)
			for (Map<String, String> job : depList) {
				String eUid = job.get("EntityUid");
				String cUid = job.get("CategoryUid");
				String jUid = job.get("JobUid");
				String bName = job.get("EntityName");
				String cName = job.get("CategoryName");
				String jName = job.get("JobName");
				String jType = job.get("JobType");
				// A fresh ExportDAO for each related object means each XML is built from that
				// object's own gathered maps and resources; the shared UID sets are set on it
				// before exporting.
				exportDao = new ExportDAO(con);
				exportDao
						.setJobDepUidSet(jobDepUidSet);
				exportDao
						.setJobStreamUidSet(jobStreamUidSet);
				if ("J".equals(jType) || "L".equals(jType)) {
					List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
					// A related job that fails to export is skipped and left out of the maps,
					// while a failing flow or DAG below propagates and fails the whole export.
					try {
						depJobList.add(startExportJob(exportDao, eUid, cUid,
								jUid, isLastVersion, accessRight));
					} catch (Exception e) {
						continue;
					}
					jobFullNameMap = exportDao.getFullNameMap();
					resource = exportDao.getResourceTable();
					jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
					jobCategoryNameMap = exportDao.getJobCategoryNameMap();
					jobNameMap = exportDao.getJobNameMap();
					variableSet = exportDao.getVariableSet();
					// Related jobs pass true as the last parseJobData argument, the main job
					// false.
					String depJobXml = ParseDataToXML.parseJobData(depJobList,
							jUid, exportDao.getDBVersion(), jobFullNameMap,
							resource, jobBusEntityNameMap, jobCategoryNameMap,
							jobNameMap, variableSet, true);
					// "L" entries go to the link job map; "J" entries go to the dependency job
					// map.
					if ("L".equals(jType)) {
						linkJobMap.put(bName + "_" + cName + "_" + jName,
								depJobXml);
					} else {
						depJobMap.put(bName + "_" + cName + "_" + jName,
								depJobXml);
					}
				} else if ("F".equals(jType)) {
					// Related flows go through startExportFlow and parseFlowData, with no variable
					// set.
					List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
					depJobList.add(startExportFlow(exportDao, eUid, cUid, jUid,
							isLastVersion));
					jobFullNameMap = exportDao.getFullNameMap();
					resource = exportDao.getResourceTable();
					jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
					jobCategoryNameMap = exportDao.getJobCategoryNameMap();
					jobNameMap = exportDao.getJobNameMap();
					variableSet = exportDao.getVariableSet();
					String depJobXml = ParseDataToXML.parseFlowData(depJobList,
							jUid, exportDao.getDBVersion(), jobFullNameMap,
							resource, jobBusEntityNameMap, jobCategoryNameMap,
							jobNameMap);
					depFlowMap
							.put(bName + "_" + cName + "_" + jName, depJobXml);
				} else if ("D".equals(jType)) {
					// Related DAGs go through startExportDAG and parseDAGData.
					List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
					depJobList.add(startExportDAG(exportDao, eUid, cUid, jUid,
							isLastVersion));
					jobFullNameMap = exportDao.getFullNameMap();
					resource = exportDao.getResourceTable();
					jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
					jobCategoryNameMap = exportDao.getJobCategoryNameMap();
					jobNameMap = exportDao.getJobNameMap();
					variableSet = exportDao.getVariableSet();
					String depJobXml = ParseDataToXML.parseDAGData(depJobList,
							jUid, exportDao.getDBVersion(), jobFullNameMap,
							resource, jobBusEntityNameMap, jobCategoryNameMap,
							jobNameMap);
					depJobDAGMap
							.put(bName + "_" + cName + "_" + jName, depJobXml);
				}
			}
		// These five keys are what export, exportFlow and exportDAG copy into their result maps.
		retMap.put("MainJob", mainJobXml);
		retMap.put("DepJob", depJobMap);
		retMap.put("DepFlow", depFlowMap);
		retMap.put("DepDAG", depJobDAGMap);
		retMap.put("LinkJob", linkJobMap);
		return retMap;
	}

	/**
	 * Exports a flow with its related objects; the same steps as startExportRelationsJob, except
	 * that the main object is a flow rendered by parseFlowData and there is no flag to skip the
	 * related loop. The accessRight is used only when related jobs are exported.
	 */
	private Map<String, Object> startExportRelationsFlow(Connection con,
			String entityUid, String cateUid, String jobUid,
			boolean relationsJobDependency, Set<String> depJobUidSet,
			boolean relationsJobStream, Set<String> streamJobUidSet,
			boolean isLastVersion, CheckAccessRight accessRight) throws Exception {
		Map<String, Object> retMap = new HashMap<String, Object>();
		ExportDAO exportDao = new ExportDAO(con);
		List<List<TableVO>> mainJobList = new ArrayList<List<TableVO>>();
		List<Map<String, String>> depList = exportDao
				.getDependencyJobAndStreamJob(jobUid, relationsJobDependency,
						depJobUidSet, relationsJobStream, streamJobUidSet,
						isLastVersion);
		Set<String> jobStreamUidSet = exportDao
				.getJobStreamUidSet();
		Set<String> jobDepUidSet = exportDao.getJobDepUidSet();
		// Relations and UID sets are read from exportDao before the flow export reuses the same
		// instance.
		mainJobList.add(startExportFlow(exportDao, entityUid, cateUid, jobUid,
				isLastVersion));
		Map<String, String> jobFullNameMap = exportDao.getFullNameMap();
		ResourceElement resource = exportDao.getResourceTable();
		Map<String, String> jobBusEntityNameMap = exportDao
				.getJobBusEntityNameMap();
		Map<String, String> jobCategoryNameMap = exportDao
				.getJobCategoryNameMap();
		Map<String, String> jobNameMap = exportDao.getJobNameMap();
		// Flows carry no variable set; the variable is only refilled when a related job, flow or
		// DAG is exported below.
		Set<String> variableSet = null;
		String mainJobXml = ParseDataToXML.parseFlowData(mainJobList, jobUid,
				exportDao.getDBVersion(), jobFullNameMap, resource,
				jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
		Map<String, String> depJobMap = new HashMap<String, String>();
		Map<String, String> depFlowMap = new HashMap<String, String>();
		Map<String, String> depJobDAGMap = new HashMap<String, String>();
		Map<String, String> linkJobMap = new HashMap<String, String>();
		for (Map<String, String> job : depList) {
			String eUid = job.get("EntityUid");
			String cUid = job.get("CategoryUid");
			String jUid = job.get("JobUid");
			String bName = job.get("EntityName");
			String cName = job.get("CategoryName");
			String jName = job.get("JobName");
			String jType = job.get("JobType");
			// As for jobs, each related entry gets a fresh ExportDAO carrying the shared UID sets.
			exportDao = new ExportDAO(con);
			exportDao
					.setJobDepUidSet(jobDepUidSet);
			exportDao
					.setJobStreamUidSet(jobStreamUidSet);
			// Job and link-job failures are skipped; flow and DAG failures propagate.
			if ("J".equals(jType) || "L".equals(jType)) {
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				try {
					depJobList.add(startExportJob(exportDao, eUid, cUid, jUid,
							isLastVersion, accessRight));
				} catch (Exception e) {
					continue;
				}
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseJobData(depJobList, jUid,
						exportDao.getDBVersion(), jobFullNameMap, resource,
						jobBusEntityNameMap, jobCategoryNameMap, jobNameMap,
						variableSet, true);
				if ("L".equals(jType)) {
					linkJobMap
							.put(bName + "_" + cName + "_" + jName, depJobXml);
				} else {
					depJobMap.put(bName + "_" + cName + "_" + jName, depJobXml);
				}
			} else if ("F".equals(jType)) {
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				depJobList.add(startExportFlow(exportDao, eUid, cUid, jUid,
						isLastVersion));
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseFlowData(depJobList,
						jUid, exportDao.getDBVersion(), jobFullNameMap,
						resource, jobBusEntityNameMap, jobCategoryNameMap,
						jobNameMap);
				depFlowMap.put(bName + "_" + cName + "_" + jName, depJobXml);
			} else if ("D".equals(jType)) {
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				depJobList.add(startExportDAG(exportDao, eUid, cUid, jUid,
						isLastVersion));
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseDAGData(depJobList, jUid,
						exportDao.getDBVersion(), jobFullNameMap, resource,
						jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
				depJobDAGMap.put(bName + "_" + cName + "_" + jName, depJobXml);
			}
		}
		retMap.put("MainJob", mainJobXml);
		retMap.put("DepJob", depJobMap);
		retMap.put("DepFlow", depFlowMap);
		retMap.put("DepDAG", depJobDAGMap);
		retMap.put("LinkJob", linkJobMap);
		return retMap;
	}
	/**
	 * Exports a DAG with its related objects, following the same pattern as
	 * startExportRelationsFlow but rendering the main object with parseDAGData; called from
	 * exportDAG when any relation flag or UID set is given.
	 */
	private Map<String, Object> startExportRelationsDAG(Connection con, String entityUid, String cateUid, String jobUid,
			boolean relationsJobDependency, Set<String> depJobUidSet,boolean relationsJobStream,
			Set<String> streamJobUidSet, boolean isLastVersion, CheckAccessRight accessRight) throws Exception
	{
		Map<String, Object> retMap = new HashMap<String, Object>();
		ExportDAO exportDao = new ExportDAO(con);
		List<List<TableVO>> mainJobList = new ArrayList<List<TableVO>>();
		List<Map<String, String>> depList = exportDao.getDependencyJobAndStreamJob(jobUid, relationsJobDependency, depJobUidSet, relationsJobStream,
				streamJobUidSet, isLastVersion);
		Set<String> jobStreamUidSet = exportDao.getJobStreamUidSet();
		Set<String> jobDepUidSet = exportDao.getJobDepUidSet();
		// Relations are computed before the main DAG export reuses the same exportDao.
		mainJobList.add(startExportDAG(exportDao, entityUid, cateUid, jobUid, isLastVersion));
		Map<String, String> jobFullNameMap = exportDao.getFullNameMap();
		ResourceElement resource = exportDao.getResourceTable();
		Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
		Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
		Map<String, String> jobNameMap = exportDao.getJobNameMap();
		Set<String> variableSet = null;
		String mainJobXml = ParseDataToXML.parseDAGData(mainJobList, jobUid, exportDao.getDBVersion(), jobFullNameMap, resource, jobBusEntityNameMap,
				jobCategoryNameMap, jobNameMap);
		Map<String, String> depJobMap = new HashMap<String, String>();
		Map<String, String> depFlowMap = new HashMap<String, String>();
		Map<String, String> depJobDAGMap = new HashMap<String, String>();
		Map<String,String> linkJobMap = new HashMap<String,String>();
		for(Map<String,String> job:depList){
			String eUid = job.get("EntityUid");
			String cUid = job.get("CategoryUid");
			String jUid = job.get("JobUid");
			String bName = job.get("EntityName");
			String cName = job.get("CategoryName");
			String jName = job.get("JobName");
			String jType = job.get("JobType");
			exportDao = new ExportDAO(con);
			exportDao.setJobDepUidSet(jobDepUidSet);
			exportDao.setJobStreamUidSet(jobStreamUidSet);
			// Related entries are dispatched on JobType exactly as in the job and flow variants.
			if("J".equals(jType) || "L".equals(jType)){
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				try{
					depJobList.add(startExportJob(exportDao, eUid, cUid, jUid, isLastVersion,accessRight));
				}catch(Exception e){
					// jobs that cannot be exported are skipped
					continue;
				}
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseJobData(depJobList, jUid, exportDao.getDBVersion(), jobFullNameMap, 
						resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap, variableSet, true);
				if("L".equals(jType)){
					linkJobMap.put(bName+"_"+cName+"_"+jName, depJobXml);
				}else{
					depJobMap.put(bName+"_"+cName+"_"+jName, depJobXml);
				}
			}else if("F".equals(jType)){
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				depJobList.add(startExportFlow(exportDao, eUid, cUid, jUid, isLastVersion));
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseFlowData(depJobList, jUid, exportDao.getDBVersion(), jobFullNameMap, 
						resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
				depFlowMap.put(bName+"_"+cName+"_"+jName, depJobXml);
			}else if("D".equals(jType)){
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				depJobList.add(startExportDAG(exportDao, eUid, cUid, jUid, isLastVersion));
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseDAGData(depJobList, jUid, exportDao.getDBVersion(), jobFullNameMap, 
						resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
				depJobDAGMap.put(bName+"_"+cName+"_"+jName, depJobXml);
			}
		}
		retMap.put("MainJob", mainJobXml);
		retMap.put("DepJob", depJobMap);
		retMap.put("DepFlow", depFlowMap);
		retMap.put("DepDAG", depJobDAGMap);
		retMap.put("LinkJob", linkJobMap);
		return retMap;
	}

	/**
	 * Runs the import comparison with new UUIDs; see the three-argument overload.
	 */
	@Override
	public Map<String, Object> getImportJobCheckType(String xmldata,
			String jobMatchMode) throws Exception
	{
		return getImportJobCheckType(xmldata, jobMatchMode, false);
	}
	
	/**
	 * Compares the XML with the target database through CheckJobDiffUtil without writing anything.
	 * After checkAll every result getter is copied into the map with result TRUE; on failure
	 * result is FALSE and "log" holds the full stack trace.
	 */
	@Override
	public Map<String, Object> getImportJobCheckType(String xmldata,
			String jobMatchMode, boolean isUseOriginalUUID) throws Exception
	{

		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try
		{
			con = ConnectionUtil.getConnection();
			// jobMatchMode and isUseOriginalUUID are passed straight to CheckJobDiffUtil, which
			// decides how file objects are matched to target objects.
			CheckJobDiffUtil util = new CheckJobDiffUtil(con, xmldata, jobMatchMode, isUseOriginalUUID);
			util.checkAll();
			Map<String, String> chekcType = util.getCheckResultType();
			Map<String, String> nameToUidMap = util.getNameToUidMap();
			Map<String, String> checkResult = util.getCheckResult();
			String mainJobUid = util.getMainJobUid();
			Map<String, String> dependencyMsg = util.getDependencyJobMsg();
			Map<String, String> streamMsg = util.getStreamJobMsg();
			Map<String, List<String>> dependencyUidMap = util.getDependencyJobUID();
			Map<String, List<String>> streamUidMap = util.getStreamJobUID();
			resultMap.put("result", Boolean.TRUE);
			// The type map is stored under the key "chekcType", exactly as spelled; callers read
			// it under that spelling.
			resultMap.put("chekcType", chekcType);
			resultMap.put("nameToUidMap", nameToUidMap);
			resultMap.put("checkResult", checkResult);
			resultMap.put("mainJobUid", mainJobUid);
			resultMap.put("dependencyMsg", dependencyMsg);
			resultMap.put("streamMsg", streamMsg);
			resultMap.put("dependencyUidMap", dependencyUidMap);
			resultMap.put("streamUidMap", streamUidMap);

		}
		catch (Exception e)
		{
			// getStackTrace returns the printed trace text, not just the message.
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", getStackTrace(e));
		}
		finally
		{
			try
			{
				if (con != null)
				{
					con.close();
				}
			}
			catch (SQLException e)
			{

			}
		}
		return resultMap;
	}

	/**
	 * Name or UID import with default flags: an empty diff map, resources not excluded and
	 * resource checks enforced, through the eighteen-argument importJob. Nothing is written to the
	 * import log file on this path.
	 */
	@Override
	public Map<String, Object> importJob(String mode, String opt, String xmldata, Map<String, Object> userRecord,
			Map<String, String> importOptMap, Map<String,List<String>> dependencyUidMap,Map<String,List<String>> streamUidMap,String jobMatchMode, String resourceMatchMode,
			String entityName, String categoryName, String jobName, boolean onlyStep, String ip, String fileName)
	{

		return importJob(mode, opt, xmldata, userRecord, importOptMap, dependencyUidMap, streamUidMap, jobMatchMode, resourceMatchMode,
				entityName, categoryName, jobName, onlyStep, new HashMap<String, String>(), ip, fileName, false, true);
	}

	/**
	 * Entry point taking every option from a properties map. It resolves the flags to their
	 * defaults, builds a log header, runs a name or UID import and appends the outcome to the
	 * daily import log file before returning the import result unchanged.
	 */
	@Override
	public Map<String, Object> importJob(Map<String, Object> properties)
	{
		// All values are cast without checks, so a value of the wrong type throws
		// ClassCastException before any import work.
		String mode = (String) properties.get("PROP_MODE");
		String opt = (String) properties.get("PROP_OPT");
		String xmldata = (String) properties.get("PROP_XMLDATA");
		Map<String, Object> userRecord = (Map<String, Object>) properties.get("PROP_USER_RECORD");
		Map<String, String> importOptMap = (Map<String, String>) properties.get("PROP_IMPORT_OPT_MAP");
		Map<String,List<String>> dependencyUidMap = (Map<String,List<String>>) properties.get("PROP_DEPENDENCY_UID_MAP");
		Map<String,List<String>> streamUidMap = (Map<String,List<String>>) properties.get("PROP_STREAM_UID_MAP");
		String jobMatchMode = (String) properties.get("PROP_JOB_MATCH_MODE");
		String resourceMatchMode = (String) properties.get("PROP_RESOURCE_MATCH_MODE");
		String entityName = (String) properties.get("PROP_ENTITY_NAME");
		String categoryName = (String) properties.get("PROP_CATEGORY_NAME");
		String jobName = (String) properties.get("PROP_JOB_NAME");
		Boolean onlyStep = (Boolean) properties.get("PROP_ONLY_STEP");
		// May be null; the UID import and the name import only call get on it in overwrite mode.
		Map<String,String> diffColumnMap = (Map<String,String>) properties.get("PROP_DIFF_COLUMN_MAP");
		String ip = (String) properties.get("PROP_IP");
		String fileName = (String) properties.get("PROP_FILE_NAME");
		Boolean isExcludeResource = (Boolean) properties.get("PROP_IS_EXCLUDE_RESOURCE");
		Boolean isResourceExistImportJob = (Boolean) properties.get("PROP_IS_RESOURCE_EXIST_IMPORT_JOB");
		Boolean isOverwriteRelations = (Boolean) properties.get("PROP_IS_OVERWRITE_RELATIONS");
		Boolean isOverwriteDep = (Boolean) properties.get("PROP_IS_OVERWRITE_DEPENDENCY");
		Boolean isOverwriteStream = (Boolean) properties.get("PROP_IS_OVERWRITE_STREAM");
		Boolean isUseOriginalUUID = (Boolean) properties.get("PROP_IS_USE_ORIGINAL_UUID");
		Boolean isOnlyDependencyStream = (Boolean) properties.get("PROP_IS_ONLY_DEPENDENCY_STREAM");
		// A non-null PROP_IS_OVERWRITE_RELATIONS overrides both the dependency and the stream
		// flag, whatever they were set to.
		if(isOverwriteRelations!=null){
			isOverwriteDep = isOverwriteRelations;
			isOverwriteStream = isOverwriteRelations;
		}
		// A missing original-UUID flag means fresh UUIDs for added objects.
		if(isUseOriginalUUID == null){
			isUseOriginalUUID = false;
		}
		// Same daily log path as checkDependencyAndStream, so the two passes of a batch land in
		// one file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String ts = sdf.format(new Date());
		String dishome = getHomePath();
		String importLogDir = dishome + File.separator + "log";
		String importLogFile = importLogDir + File.separator + "import_" + ts + ".log";
		// Any value other than "name", ignoring case, including null, selects the UID import.
		if ("name".equalsIgnoreCase(jobMatchMode))
		{
			// The header records the raw Boolean values, so an absent flag shows as null even
			// though a default is applied below.
			String userId = (String) userRecord.get("UserID");
			StringBuilder sbHeader = new StringBuilder();
			sbHeader.append("Import User ID=" + userId + ", From IP=" + ip + ", Target Job=" + entityName + "::" + categoryName + "::"
					+ jobName + "\n");
			sbHeader.append("ExcludeResource=" + isExcludeResource + ", ResourceExistImportJob=" + isResourceExistImportJob);
			sbHeader.append(", OverwriteDependency=" + isOverwriteDep + ", OverwriteStream=" + isOverwriteStream);
			sbHeader.append(", OnlyDependencyStream=" + isOnlyDependencyStream + ", UseOriginalUUID=" + isUseOriginalUUID);
			
		    // Null Booleans resolve two ways: onlyStep, exclude-resource and
		    // only-dependency-stream are on only when TRUE, while resource-exist check, dependency
		    // overwrite and stream overwrite are on unless FALSE. For example, with no flags at
		    // all the import checks resources and overwrites both relation kinds.
		    Map<String, Object> retobj = importJobByName(mode, opt, xmldata, userRecord, importOptMap, dependencyUidMap, streamUidMap, resourceMatchMode,
					entityName, categoryName, jobName, Boolean.TRUE.equals(onlyStep), diffColumnMap, ip, fileName,
					Boolean.TRUE.equals(isExcludeResource), !Boolean.FALSE.equals(isResourceExistImportJob),
					!Boolean.FALSE.equals(isOverwriteDep), !Boolean.FALSE.equals(isOverwriteStream), isUseOriginalUUID,
					Boolean.TRUE.equals(isOnlyDependencyStream));
			// Both import methods always set "result"; on failure "importInfo" is absent, so the
			// log entry carries no body text.
			boolean result = ((Boolean) retobj.get("result")).booleanValue();
			String importInfo = (String) retobj.get("importInfo");
			writeToImportLogFile(importLogFile, fileName, result, importInfo, sbHeader.toString());
			
			return retobj;
		}else {
			// UID path header: it records isOverwriteRelations instead of the two separate flags.
			String userId = (String) userRecord.get("UserID");
			StringBuilder sbHeader = new StringBuilder();
			sbHeader.append("Import User ID=" + userId + ", From IP=" + ip + ", Target Job=" + entityName + "::" + categoryName + "::"
					+ jobName + "\n");
			sbHeader.append("ExcludeResource=" + isExcludeResource + ", ResourceExistImportJob=" + isResourceExistImportJob);
			sbHeader.append(", OverwriteRelations=" + isOverwriteRelations + ", UseOriginalUUID=" + isUseOriginalUUID);
			
			// The UID import takes no target names, onlyStep, resource flags or original-UUID
			// flag; only these arguments reach it.
			Map<String, Object> retobj = importJobByUid(mode, opt, xmldata, userRecord, importOptMap, dependencyUidMap, streamUidMap, resourceMatchMode,
					diffColumnMap, ip);
			boolean result = ((Boolean) retobj.get("result")).booleanValue();
			String importInfo = (String) retobj.get("importInfo");
			writeToImportLogFile(importLogFile, fileName, result, importInfo, sbHeader.toString());
			
			return retobj;
		}

	}

	/**
	 * Imports stream jobs by name from a properties map and logs the outcome like importJob(Map).
	 * There is no UID mode, no dependency or stream handling and no per-job option map.
	 */
	@Override
	public Map<String, Object> importStreamJob(Map<String, Object> properties)
	{
		String mode = (String) properties.get("PROP_MODE");
		String opt = (String) properties.get("PROP_OPT");
		String xmldata = (String) properties.get("PROP_XMLDATA");
		Map<String, Object> userRecord = (Map<String, Object>) properties.get("PROP_USER_RECORD");
		Map<String, String> importOptMap = (Map<String, String>) properties.get("PROP_IMPORT_OPT_MAP");
		String resourceMatchMode = (String) properties.get("PROP_RESOURCE_MATCH_MODE");
		// For stream jobs PROP_CATEGORY_NAME carries a category UID, or "STREAMJOB" for the root,
		// not a name.
		String categoryuid = (String) properties.get("PROP_CATEGORY_NAME");
		String jobName = (String) properties.get("PROP_JOB_NAME");
		Map<String,String> diffColumnMap = (Map<String,String>) properties.get("PROP_DIFF_COLUMN_MAP");
		String ip = (String) properties.get("PROP_IP");
		String fileName = (String) properties.get("PROP_FILE_NAME");
		Boolean isExcludeResource = (Boolean) properties.get("PROP_IS_EXCLUDE_RESOURCE");
		Boolean isResourceExistImportJob = (Boolean) properties.get("PROP_IS_RESOURCE_EXIST_IMPORT_JOB");
		Boolean isUseOriginalUUID = (Boolean) properties.get("PROP_IS_USE_ORIGINAL_UUID");
		if(isUseOriginalUUID == null){
			isUseOriginalUUID = false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String ts = sdf.format(new Date());
		String dishome = getHomePath();
		String importLogDir = dishome + File.separator + "log";
		String importLogFile = importLogDir + File.separator + "import_" + ts + ".log";
		String userId = (String) userRecord.get("UserID");
		StringBuilder sbHeader = new StringBuilder();
		// The header names the stream job only; entity and category do not apply.
		sbHeader.append("Import User ID=" + userId + ", From IP=" + ip + ", Target StreamJob=" + jobName + "\n");
		sbHeader.append("ExcludeResource=" + isExcludeResource + ", ResourceExistImportJob=" + isResourceExistImportJob);
		sbHeader.append(", UseOriginalUUID=" + isUseOriginalUUID);
		// Same default rules as importJob(Map): exclude-resource is on only when TRUE, the
		// resource-exist check is on unless FALSE.
		Map<String, Object> retobj = importStreamJobByName(mode, opt, xmldata, userRecord, importOptMap, resourceMatchMode, categoryuid,
				jobName, diffColumnMap, ip, fileName, Boolean.TRUE.equals(isExcludeResource), !Boolean.FALSE.equals(isResourceExistImportJob), isUseOriginalUUID);
		boolean result = ((Boolean) retobj.get("result")).booleanValue();
		String importInfo = (String) retobj.get("importInfo");
		writeToImportLogFile(importLogFile, fileName, result, importInfo, sbHeader.toString());
		return retobj;
	}
  /**
   * 进行外部接口导入
   */
  @Override
  public Map<String, Object> importStreamApi(Map<String, Object> properties) {
    // Unlike importStreamJob, PROP_CATEGORY_NAME here is a category name; an empty or absent value
    // means the root API category.
    String mode = (String) properties.get("PROP_MODE");
    String opt = (String) properties.get("PROP_OPT");
    String xmldata = (String) properties.get("PROP_XMLDATA");
    Map<String, Object> userRecord = (Map<String, Object>) properties.get("PROP_USER_RECORD");
    Map<String, String> importOptMap = (Map<String, String>) properties.get("PROP_IMPORT_OPT_MAP");
    String resourceMatchMode = (String) properties.get("PROP_RESOURCE_MATCH_MODE");
    String categoryName = (String) properties.get("PROP_CATEGORY_NAME");
    // PROP_JOB_NAME carries the target API name used in overwrite mode.
    String apiName = (String) properties.get("PROP_JOB_NAME");
    Map<String, String> diffColumnMap = (Map<String, String>) properties.get("PROP_DIFF_COLUMN_MAP");
    String ip = (String) properties.get("PROP_IP");
    String fileName = (String) properties.get("PROP_FILE_NAME");
    Boolean isExcludeResource = (Boolean) properties.get("PROP_IS_EXCLUDE_RESOURCE");
    Boolean isResourceExistImportJob = (Boolean) properties.get("PROP_IS_RESOURCE_EXIST_IMPORT_JOB");
    Boolean isUseOriginalUUID = (Boolean) properties.get("PROP_IS_USE_ORIGINAL_UUID");

    // A missing flag means new UUIDs.
    if (isUseOriginalUUID == null) {
      isUseOriginalUUID = false;
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    String ts = sdf.format(new Date());
    String dishome = getHomePath();
    String importLogDir = dishome + File.separator + "log";
    String importLogFile = importLogDir + File.separator + "import_" + ts + ".log";
    String userId = (String) userRecord.get("UserID");
    
    StringBuilder sbHeader = new StringBuilder();
    sbHeader.append("Import User ID=" + userId + ", From IP=" + ip + ", Target StreamApi=" + apiName + "\n");
    // The header labels the resource check as ResourceExistImportApi; the value still comes from
    // PROP_IS_RESOURCE_EXIST_IMPORT_JOB.
    sbHeader.append("ExcludeResource=" + isExcludeResource + ", ResourceExistImportApi=" + isResourceExistImportJob);
    sbHeader.append(", UseOriginalUUID=" + isUseOriginalUUID);
    // Same default rules for the resource flags as the job and stream job entry points.
    Map<String, Object> retobj = importStreamApiByName(mode, opt, xmldata, userRecord, importOptMap, resourceMatchMode,
        categoryName, apiName, diffColumnMap, ip, fileName, Boolean.TRUE.equals(isExcludeResource),
        !Boolean.FALSE.equals(isResourceExistImportJob), isUseOriginalUUID);
    boolean result = ((Boolean) retobj.get("result")).booleanValue();
    String importInfo = (String) retobj.get("importInfo");
    writeToImportLogFile(importLogFile, fileName, result, importInfo, sbHeader.toString());
    return retobj;
  }

  /**
   * Decides whether a successful import should be logged as Warning. A null text counts as a
   * warning; otherwise any line whose trimmed form starts with "-" does. For example "+Job
   * [A::B::C]\n\t-Can't find the domain [D].\n" has a second line that trims to "-Can't find...",
   * so it returns true.
   */
  private boolean hasWarning(String log) {
    if (log == null) {
      return true;
    }
    // The import code turns "\t" into "\t-" when it reports resource problems of a job that was
    // still imported, which is what makes those lines count here.
    String[] lines = log.split("\n");
    for (String line : lines) {
      line = line.trim();
      if (line.startsWith("-")) {
        return true;
      }
    }
    return false;
  }

  private void writeToImportLogFile(String logfile, String xdlfile, boolean status, String logcontent, String header) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    String ts = sdf.format(new Date());
    File file = new File(logfile);
    // Creates the log directory on first use; logfile is always built with a separator, so the
    // parent is not null.
    file.getParentFile().mkdirs();
    FileWriter fw = null;
    BufferedWriter bw = null;
    PrintWriter pw = null;
    try {
      // Opened in append mode, so entries accumulate for the whole day.
      fw = new FileWriter(file, true);
      bw = new BufferedWriter(fw);
      pw = new PrintWriter(bw);
      StringBuilder sbHeader = new StringBuilder();
      sbHeader.append("[" + ts + "] ").append("xdl_file=" + xdlfile);
      // A TRUE status is Warning when hasWarning finds a '-' line and Success otherwise; a FALSE
      // status is always Failed.
      if (status) {
        if (hasWarning(logcontent)) {
          sbHeader.append(", result=Warning\n");
        } else {
          sbHeader.append(", result=Success\n");
        }
      } else {
        sbHeader.append(", result=Failed\n");
      }
      sbHeader.append(header + "\n");
      // The header already ends with a newline, so the report starts on its own line.
      pw.println(sbHeader + logcontent);
      pw.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (pw != null)
          pw.close();
        if (bw != null)
          bw.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Appends a block of second-pass lines to the import log; null or blank text writes nothing, so
   * a pass with no changes leaves no empty entry.
   */
  private void writeDSInfoToImportLogFile(String logfile, String info) {
    if (info == null || info.trim().isEmpty()) {
      return;
    }
    File file = new File(logfile);
    file.getParentFile().mkdirs();
    FileWriter fw = null;
    BufferedWriter bw = null;
    PrintWriter pw = null;
    try {
      fw = new FileWriter(file, true);
      bw = new BufferedWriter(fw);
      pw = new PrintWriter(bw);
      // println after a trailing "\n" leaves a blank line between blocks.
      pw.println(info + "\n");
      pw.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (pw != null)
          pw.close();
        if (bw != null)
          bw.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 进行Job的导入
   * 
   * @param userRecord
   *          用户信息
   * @param importOptMap
   *          作业与导入选项对应关系Map
   * @param jobMatchMode
   *          作业匹配方式，name时按名称匹配，否则按UID匹配
   */
  @Override
  public Map<String, Object> importJob(String mode, String opt, String xmldata, Map<String, Object> userRecord,
      Map<String, String> importOptMap, Map<String, List<String>> dependencyUidMap,
      Map<String, List<String>> streamUidMap, String jobMatchMode, String resourceMatchMode, String entityName,
      String categoryName, String jobName, boolean onlyStep, Map<String, String> diffColumnMap, String ip,
      String fileName, boolean isExcludeResource, boolean isResourceExistImportJob) {
    // Name mode runs with dependency and stream overwriting on, new UUIDs and full job import; any
    // other mode, including null, goes to importJobByUid.
    if ("name".equalsIgnoreCase(jobMatchMode)) {
      return importJobByName(mode, opt, xmldata, userRecord, importOptMap, dependencyUidMap, streamUidMap,
          resourceMatchMode, entityName, categoryName, jobName, onlyStep, diffColumnMap, ip, fileName,
          isExcludeResource, isResourceExistImportJob, true, true, false, false);
    } else {
      return importJobByUid(mode, opt, xmldata, userRecord, importOptMap, dependencyUidMap, streamUidMap,
          resourceMatchMode, diffColumnMap, ip);
    }
  }

  /**
   * 按照UUID进行导入
   * 
   * @param userRecord
   *          用户信息
   * @param importOptMap
   *          作业与导入选项对应关系Map
   */
  private Map<String, Object> importJobByUid(String mode, String opt, String xmldata, Map<String, Object> userRecord,
      Map<String, String> importOptMap, Map<String, List<String>> dependencyUidMap,
      Map<String, List<String>> streamUidMap, String resourceMatchMode, Map<String, String> diffColumnMap, String ip) {
    // Imports each job of the XML under the UID it has in the file. Every job gets a savepoint; a
    // job that fails a check is skipped with a '-' report line, and an exception rolls back to
    // that job's savepoint. The method returns result TRUE with the report unless setup itself
    // fails.
    Map<String, Object> resultMap = new HashMap<String, Object>();
    Connection con = null;
    try {
      StringBuffer resultInfo = new StringBuffer();

      // The connection is obtained before the try body builds anything else, so the finally block
      // can restore and close it.
      con = ConnectionUtil.getConnection();

      // "UserID" is the login id recorded with inserted and updated jobs, separate from the UID
      // used for rights.
      String useruid = (String) userRecord.get("UserUID");
      String userid = (String) userRecord.get("UserID");
      String usertype = (String) userRecord.get("UserType");
      CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
      accessRight.loadAccessRight();
      ImportJobUtil jobDBUtil = new ImportJobUtil(con, resourceMatchMode, accessRight, importMetaData);
      // Auto-commit is off so each job's changes are committed explicitly or rolled back to its
      // savepoint.
      jobDBUtil.setAutoCommit(false);
      ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);
      // Per-job options for the non-main jobs, keyed by job UID; a missing or null importOptMap
      // gives an empty map, so those jobs are skipped.
      Map<String, OptionSetting> jobOptionMap = parseOption(importOptMap);
      OptionSetting mainJobSetting = null;
      // Mode "nc" leaves the main option null, and the main job is then skipped by the null check
      // below while other jobs still follow importOptMap.
      if (!"nc".equals(mode)) {
        mainJobSetting = new OptionSetting(mode, opt);
      }

      Map<String, List<TableVO>> jobTableMap = resourceUtil.getJobTables();

      for (Map.Entry<String, List<TableVO>> entry : jobTableMap.entrySet()) {
        // The savepoint is taken before any check, so a rollback undoes only this job's
        // uncommitted work.
        Savepoint sp = jobDBUtil.getSavePoint();
        // UID对应的Table对象信息
        String jobUid = entry.getKey();
        List<TableVO> jobTableList = entry.getValue();
        String jobFullName = resourceUtil.getFullName(jobUid);
        String busName = resourceUtil.getBusEntityName(jobTableList);
        String cateName = resourceUtil.getCategoryName(jobTableList);
        String jobName = resourceUtil.getJobName(jobTableList);

        // Table names are matched exactly, e.g. "Job" and "BusEntity"; a missing table gives null.
        TableVO jobTable = ImportUtil.getTableVO("Job", jobTableList);
        TableVO busEntityTable = ImportUtil.getTableVO("BusEntity", jobTableList);
        // jcsagent set
        TableVO agentTable = ImportUtil.getTableVO("JCSAgent", jobTableList);
        // An agent is resolved when the file carries a JCSAgent table or the job's AgentUID is an
        // alias starting with "$"; a failure skips the job before anything is written.
        String agentUid = ImportUtil.getColumn("AgentUID", jobTable);

        // resolve the job's jcsagent in the target
        if (agentTable != null || (agentUid != null && agentUid.startsWith("$"))) {
          // rebuild the full name from bus entity, category and job name
          jobFullName = busName + "::" + cateName + "::" + jobName;
          // The alias lookup uses the entity UID as written in the file, not one resolved in the
          // target.
          String busEntityUid = ImportUtil.getColumn("BusEntityUID", busEntityTable);

          if (agentUid == null || agentUid.trim().isEmpty()) {
            // no agent to resolve
          } else if (agentUid.startsWith("$")) {
            // seek the alias
            if (!jobDBUtil.jcsAgentAliasIsExist(busEntityUid, agentUid)) {
              // The "-" prefix marks a failed job in the report and makes hasWarning and the log
              // status see it.
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tCan't find the jcsagent [" + agentUid + "].\n\n");
              continue;
            }
          } else {
            // A real agent UID is matched through its UID and name; the UID found in the target
            // replaces "agentuid" in the first job row.
            String agentName = ImportUtil.getColumn("AgentName", agentTable);
            String newAgentUid = jobDBUtil.jcsAgentIsExist(agentUid, agentName);
            if (newAgentUid == null) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tCan't find the jcsagent [" + agentName + "].\n\n");
              continue;
            } else {
              // point the job at the agent found in the target
              (jobTable.getRow().get(0)).getMapColumns().put("agentuid", newAgentUid);
            }
          }
        }

        // resolve the job's domain in the target
        String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
        // Domains are resolved by the same rules as agents, writing any target domain UID into the
        // first row's "domainuid".
        TableVO domainTable = ImportUtil.getTableVO("Domain", jobTableList);
        if (domainTable != null || (domainUid != null && domainUid.startsWith("$"))) {
          // rebuild the full name from bus entity, category and job name
          jobFullName = busName + "::" + cateName + "::" + jobName;
          String busEntityUid = ImportUtil.getColumn("BusEntityUID", busEntityTable);

          if (domainUid == null || domainUid.trim().isEmpty()) {
            // no domain to resolve
          } else if (domainUid.startsWith("$")) {
            // seek the alias
            if (!jobDBUtil.domainAliasIsExist(busEntityUid, domainUid)) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tCan't find the domain [" + domainUid + "].\n\n");
              continue;
            }
          } else {
            // The domain's name comes from the "Name" column of the Domain table in the file.
            String domainName = ImportUtil.getColumn("Name", domainTable);
            String newDomainUid = jobDBUtil.domainIsExist(domainUid, domainName);
            if (newDomainUid == null) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tCan't find the domain [" + domainName + "].\n\n");
              continue;
            } else {
              // point the job at the domain found in the target
              (jobTable.getRow().get(0)).getMapColumns().put("domainuid", newDomainUid);
            }
          }
        }
        try {
          OptionSetting optSetting = null;
          // 主作业使用主选项，其他作业使用各自的导入选项
          if (resourceUtil.isMainJob(jobUid)) {
            optSetting = mainJobSetting;
          } else {
            optSetting = jobOptionMap.get(jobUid);
          }
          // A non-main job with no entry in importOptMap is skipped silently, without a report
          // line.
          if (optSetting == null) {
            continue;
          }
          // Existence is checked both by UID and by entity, category and job name, because add
          // mode needs both to be free.
          boolean jobIsExist = jobDBUtil.jobIsExist(jobUid);
          boolean jobNameIsExist = jobDBUtil.jobIsExistByName(busName, cateName, jobName);

          // 如果选项是增加
          if (OptionSetting.ADD == optSetting.getJobMode()) {
            // 如果目标中有这个JOB
            if (jobIsExist) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tAlready exists, can not add.\n\n");
              continue;
            } else if (jobNameIsExist) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tName duplicate, can not add.\n\n");
              continue;
            }
            // The add right is checked on the category UID from the file, since the job keeps its
            // own UIDs on this path.
            String categoryUid = resourceUtil.getCategoryUid(jobUid);
            boolean hasRight = accessRight.checkAddRight(categoryUid);

            if (hasRight) {
              try {
                // The job is inserted under its file UID; an exception is reported as this job's
                // detail text.
                String log = jobDBUtil.insertJobByUid(jobTableList, resourceUtil, optSetting, jobUid, useruid, userid);
                resultInfo.append("+Job [" + jobFullName + "]" + "\n");
                resultInfo.append(log);
              } catch (Exception e) {
                resultInfo.append("-Job [" + jobFullName + "]" + "\n");
                resultInfo.append(e.getMessage());
              }
              // Rows of other jobs in the same file that name this job as depjobuid or
              // streamjobuid are inserted now that the job exists; the UID lists come from
              // dependencyUidMap and streamUidMap keyed by this job's UID.
              checkDependencyRule(jobDBUtil, jobUid, dependencyUidMap.get(jobUid), jobTableMap);
              checkStream(jobDBUtil, jobUid, streamUidMap.get(jobUid), jobTableMap);
              // Commit comes before addVersion, so the version is recorded for the committed job.
              jobDBUtil.commit();
              jobDBUtil.addVersion("job", jobUid, useruid, ip);
              resultInfo.append("\tJob check in success.\n");
            } else {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tYou don't have the category add permission.\n\n");
              continue;
            }
          } else if (OptionSetting.OVERWRITE == optSetting.getJobMode()) {
            // Overwrite needs the UID to exist in the target, and the modify right on that job.
            if (!jobIsExist) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tDoes not exists, can not update.\n\n");
              continue;
            }
            boolean hasJobRight = accessRight.checkModifyRight(jobUid);
            if (!hasJobRight) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tYou don't have the job permission.\n\n");
              continue;
            }
            // A job checked out by a user is not overwritten; the report names the user instead.
            boolean notCheckOut = jobDBUtil.jobIsNotCheckOut(jobUid);
            if (notCheckOut) {
              try {
                // In overwrite mode the version is added before updateJobByUid changes the job.
                jobDBUtil.addVersion("job", jobUid, useruid, ip);
                String log = jobDBUtil
                    .updateJobByUid(jobTableList, resourceUtil, optSetting, jobUid, useruid, userid);
                resultInfo.append("+Job [" + jobFullName + "]." + "\n");
                resultInfo.append("\tJob check in success.\n");
                resultInfo.append(log);
                // 记录版本变化信息
                String diffString = diffColumnMap.get("JOB:" + busName + cateName + jobName);
                // Diff text comes from diffColumnMap under "JOB:" plus entity, category and job
                // names joined without separators, e.g. "JOB:SalesDailyLoad".
                if (diffString != null) {
                  resultInfo.append(diffString);
                }
              } catch (Exception e) {
                resultInfo.append("-Job [" + jobFullName + "]." + "\n");
                resultInfo.append("\tJob check in success.\n");
                resultInfo.append(e.getMessage());
              }
              jobDBUtil.commit();
            } else {
              // Check-out skip, reported with the user id that holds the job.
              String checkOutUserid = jobDBUtil.getCheckOutUserID(jobUid);
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tCheck out by userid [" + checkOutUserid + "].\n\n");
              continue;
            }
          }
        } catch (Exception e) {
          // Rolls back to this job's savepoint and continues with the next job.
          e.printStackTrace();
          resultInfo.append("-Job [" + jobFullName + "]" + "\n\tError, Exception : " + e.getMessage() + "\n");
          jobDBUtil.rollback(sp);
        }

      }
      // Result stays TRUE even if every job failed; per-job failures are the '-' lines in
      // importInfo.
      resultMap.put("result", Boolean.TRUE);
      resultMap.put("importInfo", resultInfo.toString());
    } catch (Exception e) {
      // Reached only when setup fails, such as the connection, rights or XML parsing; the full
      // stack trace is returned under "log".
      e.printStackTrace();
      resultMap.put("result", Boolean.FALSE);
      resultMap.put("log", getStackTrace(e));
    } finally {
      try {
        if (con != null) {
          // Auto-commit is turned back on before closing, leaving the connection in its default
          // mode.
          con.setAutoCommit(true);
          con.close();
        }
      } catch (SQLException e) {
      }
    }
    return resultMap;
  }

	/**
	 * Single Import Job
	 */
	private Map<String, Object> importJobByName(String mode, String opt, String xmldata,
			Map<String, Object> userRecord, Map<String, String> importOptMap,
			Map<String, List<String>> dependencyUidMap, Map<String, List<String>> streamUidMap,
			String resourceMatchMode, String targetEntityName, String targetCategoryName, String targetJobName,
			boolean onlyStep, Map<String, String> diffColumnMap, String ip, String fileName,
			boolean isExcludeResource, boolean isResourceExistImportJob, boolean isOverwriteDep,
			boolean isOverwriteStream, boolean isUseOriginalUUID, boolean onlyDepStream) {
		// Imports jobs matched by name. With both a target entity and category, only the main job
		// is imported there, under its own name when adding or under targetJobName when
		// overwriting; otherwise every job goes to its own entity and category. Each job is vetted
		// by checkAllAliasAndResource, then inserted or overwritten under its own savepoint, and
		// its dependency and stream rows are parked in the instance maps for
		// checkDependencyAndStream.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			StringBuffer resultInfo = new StringBuffer();

			con = ConnectionUtil.getConnection();
			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");

			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			// ImportJobUtil receives importMetaData as it is now, so clearStaticVariable must have
			// run for the batch.
			ImportJobUtil jobDBUtil = new ImportJobUtil(con, resourceMatchMode, accessRight, importMetaData);
			jobDBUtil.setAutoCommit(false);

			ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);
			Map<String, OptionSetting> jobOptionMap = parseOption(importOptMap);
			// Unlike the UID import there is no "nc" case: the main option is always built from
			// mode and opt.
			OptionSetting mainJobSetting = new OptionSetting(mode, opt);
			Map<String, List<TableVO>> jobTableMap = resourceUtil.getJobTables();
			// Built from all jobs of the file before any import, so the job UID replacements are
			// known before each job is written.
			jobDBUtil.initJobuidReplaceMap(jobTableMap);

			// Real UID behind a filesource alias, as found by checkAllAliasAndResource; null when
			// the job has no filesource alias.
			String aliasFsRealUid = null;
			if (targetEntityName != null && targetCategoryName != null) {
				// import the main job into the given target entity and category
				for (Map.Entry<String, List<TableVO>> entry : jobTableMap.entrySet()) {
					// Savepoint per job, replaced after an entity or category is created and
					// committed, so a later rollback never reaches behind that commit.
					Savepoint sp = jobDBUtil.getSavePoint();
					String jobUid = entry.getKey();

					// Sub-jobs in the file are not imported on the target-entity path.
					if (!resourceUtil.isMainJob(jobUid)) {
						continue; // ignore sub job
					}

					List<TableVO> jobTableList = entry.getValue();

					String jobFullName = "";
					String busName = resourceUtil.getBusEntityName(jobTableList);
					String cateName = resourceUtil.getCategoryName(jobTableList);
					String jobName = resourceUtil.getJobName(jobTableList);

					// Dependency and stream tables are taken before the import, because
					// getDependencyRow and getStreamRow later select their rows by the target UID.
					TableVO jobDepTable = ImportUtil.getTableVO("JobDependencyRule", jobTableList);
					TableVO jobStrTable = ImportUtil.getTableVO("JobStream", jobTableList);

					boolean hasError = false;
					boolean hasWarning = false;
					// Target names are passed, so the check resolves aliases in the target entity;
					// an empty source full name is used when that entity does not exist.
					Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(jobTableList, resourceUtil,
							jobDBUtil, con, targetEntityName, targetCategoryName, "Job", "", mainJobSetting,
							accessRight, isExcludeResource, isOverwriteDep, isOverwriteStream, onlyDepStream);

					aliasFsRealUid = (String) checkResourceResultMap.get("AliasFsRealUid");
					// Resource errors block the job only when isResourceExistImportJob is on;
					// otherwise hasError stays false and the job goes ahead with its problems
					// reported as warnings.
					if (isResourceExistImportJob) {
						// Check Resource exist or not for import job
						hasError = (boolean) checkResourceResultMap.get("ERROR");
						// Both flags are always present in the check result, so the unboxing
						// cannot meet null.
						hasWarning = (boolean) checkResourceResultMap.get("WARNING");

						if (hasError) {
							resultInfo.append(checkResourceResultMap.get("TITLE") + "");
							resultInfo.append(checkResourceResultMap.get("INFO") + "");
							if (hasWarning) {
								resultInfo.append(checkResourceResultMap.get("WARNINFO") + "");
							}
						}
					}
					// A blocked job is skipped with no write, so no rollback is needed.
					if (hasError) {
						continue;
					}

					try {
						boolean jobIsExist = false;

						// Add mode: the job keeps its file name but is placed in the target entity
						// and category.
						if (OptionSetting.ADD == mainJobSetting.getJobMode()) {
							// import as new job
							jobIsExist = jobDBUtil.jobIsExistByName(targetEntityName, targetCategoryName, jobName);
							// The report and the batch maps use the target entity and category
							// with the file job name.
							jobFullName = targetEntityName + "::" + targetCategoryName + "::" + jobName;

							if (jobIsExist) {
								resultInfo.append("-Job [" + jobFullName + "]\n\tAlready exists, can not add.\n\n");
								continue;
							}

							// Empty strings mark which lookup failed: if the entity lookup throws
							// both stay empty, if only the category lookup throws the entity UID
							// is set.
							String targetBusUid = "";
							String targetCategoryUid = "";

							try {
								// Get Bus Name Uid by name
								targetBusUid = findBusEntityUidByName(con, targetEntityName);
								// The exception from either lookup leads into the creation logic
								// below.
								targetCategoryUid = findCategoryUidByName(con, targetBusUid, targetCategoryName);
							} catch (Exception e) {
								// Only admin roles may create a missing entity; it is created
								// under the target name and committed at once.
								if (targetBusUid.isEmpty()) {
									if (!accessRight.isAdminRole()) {
										resultInfo.append("-Job [" + jobFullName
												+ "]\n\tDon't have permission to add business entity [" + busName
												+ "]\n");
										continue;
									}
									targetBusUid = jobDBUtil.insertBusEntityWithNewName(jobTableList, useruid, usertype,
											targetEntityName);
									// Committed immediately, so the new entity survives even if
									// this job later rolls back; the fresh savepoint below keeps
									// later rollbacks after the commit.
									jobDBUtil.commit();
									sp = jobDBUtil.getSavePoint();
									// Rights are reloaded so the checks below see rights on the
									// entity just created.
									accessRight.loadAccessRight();
								}

								if (targetCategoryUid.isEmpty()) {
									// A missing category needs the import right on the entity,
									// then is created under the target name and committed the same
									// way.
									if (!accessRight.checkImportRight(targetBusUid)) {
										resultInfo.append("-Job [" + jobFullName
												+ "]\n\tDon't have permission to add category [" + cateName + "]\n");
										continue;
									}
									targetCategoryUid = jobDBUtil.insertCategoryWithNewName(jobTableList, targetBusUid,
											targetCategoryName);
									jobDBUtil.commit();
									sp = jobDBUtil.getSavePoint();
									accessRight.loadAccessRight();
								}
							}

							// The import right on the final target category decides whether the
							// job may be added.
							if (!accessRight.checkImportRight(targetCategoryUid)) {
								resultInfo.append("-Job [" + jobFullName
										+ "]\n\tYou don't have the category add permission.\n\n");
								continue;
							}

							resultInfo.append("+Job [" + jobFullName + "]\n");

							// Original UUIDs keep the file's job UID unless that UID is already
							// taken, then a random one is used; without the flag the UID is always
							// random. For example a file UID absent from the target is reused as
							// is.
							String newJobUid = "";
							if (isUseOriginalUUID) {
								if (jobDBUtil.jobIsExist(jobUid)) {
									newJobUid = UUID.randomUUID().toString();
								} else {
									newJobUid = jobUid;
								}
							} else {
								newJobUid = UUID.randomUUID().toString();
							}

							// With excluded resources, errors that did not block the job are added
							// with "\t" turned into "\t-", so each detail line starts with '-' and
							// the log marks the import as Warning.
							if (isExcludeResource) {
								hasError = (boolean) checkResourceResultMap.get("ERROR");
								if (hasError) {
									String info = (String) checkResourceResultMap.get("INFO");
									info = info.replace("\t", "\t-");
									resultInfo.append(info + "");
								}
							}
							// Warnings such as pluginlet MD5 mismatches get the same '-' prefix.
							if (hasWarning) {
								String info = (String) checkResourceResultMap.get("WARNINFO");
								info = info.replace("\t", "\t-");
								resultInfo.append(info + "");
							}

							// Import Job
							String importLog = jobDBUtil.onlyInsertJobByTargetUid(jobTableList, resourceUtil,
									mainJobSetting, targetCategoryUid, newJobUid, isExcludeResource, aliasFsRealUid,
									isUseOriginalUUID);
							// Variables used by the file are checked after the insert in the
							// scopes of the job's domain, the target entity and category and the
							// new job UID; missing ones are reported with the '-' prefix.
							TableVO jobTable = ImportUtil.getTableVO("Job", jobTableList);
							String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
							String result = checkResourceVariable(jobDBUtil, resourceUtil.getVariableSet(), domainUid,
									targetBusUid, targetCategoryUid, newJobUid);
							if (!result.isEmpty()) {
								result = result.replace("\t", "\t-");
								resultInfo.append(result + "");
							}
							resultInfo.append(importLog);
							// The job is committed before the version is added.
							jobDBUtil.commit();

							// Publish job
							jobDBUtil.addVersion("job", newJobUid, useruid, ip);
							resultInfo.append("\tJob check in success.\n");

							// Map full name and import job uid for import dependency
							dbJobNameMap.put(jobFullName, newJobUid);

							// Map job name and file name for import dependency
							Map<String, Map<String, String>> jobNameMap = resourceUtil.getJobNameMap();
							// Name parts of every job in this file, merged so the second pass can
							// map file UIDs to names.
							putToFileNameMap(jobNameMap);

							// Rows are kept only when dependency overwriting is on and at least
							// one row carries the new job UID in jobuid.
							List<RowVO> depRow = getDependencyRow(jobDepTable, newJobUid);
							if (isOverwriteDep && depRow != null) {
								fileMap.put(jobFullName, fileName);
								addDependencyMap.put(jobFullName, depRow);
							}

							// Stream rows follow the same rule with the stream overwrite flag and
							// go to addStreamMap.
							List<RowVO> streamRow = getStreamRow(jobStrTable, newJobUid);
							if (isOverwriteStream && streamRow != null) {
								fileMap.put(jobFullName, fileName);
								addStreamMap.put(jobFullName, streamRow);
							}
						} else if (OptionSetting.OVERWRITE == mainJobSetting.getJobMode()) {
							// import override job
							if (targetJobName == null || targetJobName.isEmpty()) {
								// Overwrite on the target path needs an explicit target job name.
								resultInfo.append("-Please input job name.\n\n");
								continue;
							}

							// From here on the job is addressed by the target name, which also
							// feeds the diff key and the batch maps.
							jobIsExist = jobDBUtil.jobIsExistByName(targetEntityName, targetCategoryName,
									targetJobName);
							jobName = targetJobName;
							jobFullName = targetEntityName + "::" + targetCategoryName + "::" + targetJobName;

							// A missing target job is accepted only with original UUIDs; the job
							// UID then falls back to the file UID.
							if (!jobIsExist && !isUseOriginalUUID) {
								resultInfo.append("-Job [" + jobFullName + "]\n\tDoes not exists, can not update.\n\n");
								continue;
							}

							// Get Job Uid by name
							String targetBusUid = findBusEntityUidByName(con, targetEntityName);
							// Entity and category must exist here; a failed lookup throws into the
							// per-job catch, which rolls back and reports the error.
							String targetCategoryUid = findCategoryUidByName(con, targetBusUid, targetCategoryName);
							String targetJobUid = "";
							try {
								targetJobUid = findJobUidByName(con, targetCategoryUid, jobName);
							} catch (Exception e) {
								// Without original UUIDs a missing job is an error; with them the
								// file's UID is used as the target.
								if (!isUseOriginalUUID) {
									throw e;
								} else {
									targetJobUid = jobUid;
								}
							}

							// Overwrite on this path checks the import right on the target job,
							// not the modify right used by the UID import.
							if (!accessRight.checkImportRight(targetJobUid)) {
								resultInfo.append(
										"-Job [" + jobFullName + "]\n\tYou don't have the job permission.\n\n");
								continue;
							}

							// A job checked out by another user is skipped and the report names
							// that user.
							if (!jobDBUtil.jobIsNotCheckOut(targetJobUid)) {
								String checkOutUserid = jobDBUtil.getCheckOutUserID(targetJobUid);
								resultInfo.append("-Job [" + jobFullName + "]\n\tCheck out by userid ["
										+ checkOutUserid + "].\n\n");
								continue;
							}

							resultInfo.append("+Job [" + jobFullName + "].\n");

							// The version is added before the overwrite writes, as in the UID
							// import.
							jobDBUtil.addVersion("job", targetJobUid, useruid, ip);
							resultInfo.append("\tJob check in success.\n");

							// The same '-' prefixed reporting of resource errors and warnings as
							// in add mode.
							if (isExcludeResource) {
								hasError = (boolean) checkResourceResultMap.get("ERROR");
								if (hasError) {
									String info = (String) checkResourceResultMap.get("INFO");
									info = info.replace("\t", "\t-");
									resultInfo.append(info + "");
								}
							}
							if (hasWarning) {
								String info = (String) checkResourceResultMap.get("WARNINFO");
								info = info.replace("\t", "\t-");
								resultInfo.append(info + "");
							}

							// With onlyDepStream the job and its steps are left untouched, and
							// only the dependency and stream rows are passed on.
							if (!onlyDepStream) {
								// Tells onlyUpdateJobByTargetUid whether the file has dependency
								// or stream data for this job.
								boolean hasDepStreamJob = resourceUtil.isDepStrJob(targetJobUid);

								// Import Job
								String importLog = jobDBUtil.onlyUpdateJobByTargetUid(jobTableList, resourceUtil,
										mainJobSetting, targetJobUid, onlyStep, isExcludeResource, isOverwriteDep,
										isOverwriteStream, aliasFsRealUid, isUseOriginalUUID, hasDepStreamJob);
								// The variable check uses the target job UID and the already
								// resolved entity and category UIDs.
								TableVO jobTable = ImportUtil.getTableVO("Job", jobTableList);
								String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
								String result = checkResourceVariable(jobDBUtil, resourceUtil.getVariableSet(),
										domainUid, targetBusUid, targetCategoryUid, targetJobUid);
								if (!result.isEmpty()) {
									result = result.replace("\t", "\t-");
									resultInfo.append(result + "");
								}
								resultInfo.append(importLog);

								// The diff key uses the file's entity and category names with the
								// target job name, e.g. "JOB:SalesDailyLoad2" when overwriting
								// Load2.
								String diffString = diffColumnMap.get("JOB:" + busName + cateName + jobName);
								if (diffString != null) {
									resultInfo.append(diffString);
								}
							} else {
								// skip job/step import
								for (TableVO table : jobTableList) {
									// Every row with a jobuid column is pointed at the target job,
									// so getDependencyRow and getStreamRow below find the rows
									// under targetJobUid.
									List<RowVO> rows = table.getRow();
									for (RowVO row : rows) {
										Map<String, String> columnMap = row.getMapColumns();
										// Empty rows and rows without a jobuid are left as they
										// are.
										if (columnMap.size() == 0 || columnMap.get("jobuid") == null) {
											continue;
										}
										columnMap.put("jobuid", targetJobUid);
									}
								}
								resultInfo.append("\tSkip job/step import.\n");
							}

							// Committed before the rows are parked, so the second pass sees the
							// job as saved.
							jobDBUtil.commit();

							// Map full name and import job uid for import dependency
							dbJobNameMap.put(jobFullName, targetJobUid);

							// Map job name and file name for import dependency
							Map<String, Map<String, String>> jobNameMap = resourceUtil.getJobNameMap();
							putToFileNameMap(jobNameMap);

							// Overwritten jobs use the update maps, which replace rules that
							// already exist.
							List<RowVO> depRow = getDependencyRow(jobDepTable, targetJobUid);
							if (isOverwriteDep && depRow != null) {
								fileMap.put(jobFullName, fileName);
								updateDependencyMap.put(jobFullName, depRow);
							}

							List<RowVO> streamRow = getStreamRow(jobStrTable, targetJobUid);
							if (isOverwriteStream && streamRow != null) {
								fileMap.put(jobFullName, fileName);
								updateStreamMap.put(jobFullName, streamRow);
							}
						}
					} catch (Exception e) {
						// Any exception in this job rolls back to its savepoint and moves on; work
						// committed earlier, such as a new entity, is kept.
						e.printStackTrace();
						resultInfo.append("-Job [" + jobFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
						jobDBUtil.rollback(sp);
						continue;
					}
				}
			} else {
				// import every job under its own entity and category
				for (Map.Entry<String, List<TableVO>> entry : jobTableMap.entrySet()) {
					// Own-names path: each job of the file goes to the entity and category named
					// inside the file.
					Savepoint sp = jobDBUtil.getSavePoint();
					String jobUid = entry.getKey();
					List<TableVO> jobTableList = entry.getValue();
					String jobFullName = resourceUtil.getFullName(jobUid);
					String busName = resourceUtil.getBusEntityName(jobTableList);
					String cateName = resourceUtil.getCategoryName(jobTableList);
					String jobName = resourceUtil.getJobName(jobTableList);

					boolean hasError = false;
					boolean hasWarning = false;
					// The target names passed here are null or incomplete, so the check resolves
					// the file's entity, or falls back to the file full name when that entity is
					// missing.
					Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(jobTableList, resourceUtil,
							jobDBUtil, con, targetEntityName, targetCategoryName, "Job", jobFullName, mainJobSetting,
							accessRight, isExcludeResource, isOverwriteDep, isOverwriteStream, onlyDepStream);
					aliasFsRealUid = (String) checkResourceResultMap.get("AliasFsRealUid");
					if (isResourceExistImportJob) {
						// Check Resource exist or not for import job
						hasError = (boolean) checkResourceResultMap.get("ERROR");
						hasWarning = (boolean) checkResourceResultMap.get("WARNING");

						if (hasError) {
							resultInfo.append(checkResourceResultMap.get("TITLE") + "");
							resultInfo.append(checkResourceResultMap.get("INFO") + "");
							if (hasWarning) {
								resultInfo.append(checkResourceResultMap.get("WARNINFO") + "");
							}
						}
					}
					if (hasError) {
						continue;
					}

					try {
						OptionSetting optSetting = null;
						// The main job uses the main option, others use importOptMap by UID; a job
						// without an option is skipped.
						if (resourceUtil.isMainJob(jobUid)) {
							optSetting = mainJobSetting;
						} else {
							optSetting = jobOptionMap.get(jobUid);
						}

						if (optSetting == null) {
							continue;
						}

						// Existence is checked only by name in the job's own entity and category.
						boolean jobIsExist = jobDBUtil.jobIsExistByName(busName, cateName, jobName);
						TableVO jobDepTable = ImportUtil.getTableVO("JobDependencyRule", jobTableList);
						TableVO jobStrTable = ImportUtil.getTableVO("JobStream", jobTableList);
						if (OptionSetting.ADD == optSetting.getJobMode()) {
							if (jobIsExist) {
								resultInfo.append("-Job [" + jobFullName + "]\n\tAlready exists, can not add.\n\n");
								continue;
							}

							// Same empty-string markers as in the target path, for the file's own
							// entity and category.
							String busUid = "";
							String categoryUid = "";
							try {
								// Get Bus Name Uid by name
								busUid = findBusEntityUidByName(con, busName);
								categoryUid = findCategoryUidByName(con, busUid, cateName);
							} catch (Exception e) {
								if (busUid.isEmpty()) {
									if (!accessRight.isAdminRole()) {
										resultInfo.append("-Job [" + jobFullName
												+ "]\n\tDon't have permission to add business entity [" + busName
												+ "]\n");
										continue;
									}
									// The entity is created from the file's BusEntity table under
									// its own name and committed at once.
									busUid = jobDBUtil.insertBusEntity(jobTableList, useruid, usertype);
									jobDBUtil.commit();
									sp = jobDBUtil.getSavePoint();
									accessRight.loadAccessRight();
								}

								if (categoryUid.isEmpty()) {
									if (!accessRight.checkImportRight(busUid)) {
										resultInfo.append("-Job [" + jobFullName
												+ "]\n\tDon't have permission to add category [" + cateName + "]\n");
										continue;
									}
									// The category is created from the file's tables under its own
									// name.
									categoryUid = jobDBUtil.insertCategory(jobTableList, busUid);
									jobDBUtil.commit();
									sp = jobDBUtil.getSavePoint();
									accessRight.loadAccessRight();
								}
							}

							// The import right on the job's own category decides whether it may be
							// added.
							if (!accessRight.checkImportRight(categoryUid)) {
								resultInfo.append("-Job [" + jobFullName
										+ "]\n\tYou don't have the category add permission.\n\n");
								continue;
							}

							resultInfo.append("+Job [" + jobFullName + "]\n");

							// Same UUID rule as the target path: keep the file UID only when
							// original UUIDs are on and it is free.
							String newJobUid = "";
							if (isUseOriginalUUID) {
								if (jobDBUtil.jobIsExist(jobUid)) {
									newJobUid = UUID.randomUUID().toString();
								} else {
									newJobUid = jobUid;
								}
							} else {
								newJobUid = UUID.randomUUID().toString();
							}

							if (isExcludeResource) {
								hasError = (boolean) checkResourceResultMap.get("ERROR");
								if (hasError) {
									String info = (String) checkResourceResultMap.get("INFO");
									info = info.replace("\t", "\t-");
									resultInfo.append(info + "");
								}
							}
							if (hasWarning) {
								String info = (String) checkResourceResultMap.get("WARNINFO");
								info = info.replace("\t", "\t-");
								resultInfo.append(info + "");
							}

							// Import Job
							String importLog = jobDBUtil.onlyInsertJobByTargetUid(jobTableList, resourceUtil, optSetting,
									categoryUid, newJobUid, isExcludeResource, aliasFsRealUid, isUseOriginalUUID);
							// The variable check uses the job's own entity and category UIDs and
							// the new job UID.
							TableVO jobTable = ImportUtil.getTableVO("Job", jobTableList);
							String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
							String result = checkResourceVariable(jobDBUtil, resourceUtil.getVariableSet(), domainUid,
									busUid, categoryUid, newJobUid);
							if (!result.isEmpty()) {
								result = result.replace("\t", "\t-");
								resultInfo.append(result + "");
							}
							resultInfo.append(importLog);

							jobDBUtil.commit();

							// Publish job
							jobDBUtil.addVersion("job", newJobUid, useruid, ip);
							resultInfo.append("\tJob check in success.\n");

							// Map full name and import job uid for import dependency
							dbJobNameMap.put(jobFullName, newJobUid);

							// Map job name and file name for import dependency
							Map<String, Map<String, String>> jobNameMap = resourceUtil.getJobNameMap();
							putToFileNameMap(jobNameMap);

							// Dependency rows are parked only when overwriting is on and the new
							// UID is found in their jobuid.
							List<RowVO> depRow = getDependencyRow(jobDepTable, newJobUid);
							if (isOverwriteDep && depRow != null) {
								fileMap.put(jobFullName, fileName);
								addDependencyMap.put(jobFullName, depRow);
							}

							List<RowVO> streamRow = getStreamRow(jobStrTable, newJobUid);
							if (isOverwriteStream && streamRow != null) {
								fileMap.put(jobFullName, fileName);
								addStreamMap.put(jobFullName, streamRow);
							}
						} else if (OptionSetting.OVERWRITE == optSetting.getJobMode()) {
							// Overwrite on this path requires the name to exist unless original
							// UUIDs are on.
							if (!jobIsExist && !isUseOriginalUUID) {
								resultInfo
										.append("-Job [" + jobFullName + "]\n\tDoes not exists, can not update.\n\n");
								continue;
							}

							// Get Job Uid by name
							String busUid = findBusEntityUidByName(con, busName);
							// Entity and category must exist; a failure throws into the per-job
							// catch.
							String categoryUid = findCategoryUidByName(con, busUid, cateName);

							// jobUid is replaced by the target's UID for that name; with original
							// UUIDs and no such job, the file UID stays.
							try {
								jobUid = findJobUidByName(con, categoryUid, jobName);
							} catch (Exception e) {
								if (!isUseOriginalUUID) {
									throw e;
								}
							}

							// Import right on the resolved target job UID.
							if (!accessRight.checkImportRight(jobUid)) {
								resultInfo.append(
										"-Job [" + jobFullName + "]\n\tYou don't have the job permission.\n\n");
								continue;
							}

							if (!jobDBUtil.jobIsNotCheckOut(jobUid)) {
								String checkOutUserid = jobDBUtil.getCheckOutUserID(jobUid);
								resultInfo.append("-Job [" + jobFullName + "]\n\tCheck out by userid ["
										+ checkOutUserid + "].\n\n");
								continue;
							}

							resultInfo.append("+Job [" + jobFullName + "].\n");

							// Version added before any update.
							jobDBUtil.addVersion("job", jobUid, useruid, ip);
							resultInfo.append("\tJob check in success.\n");

							if (isExcludeResource) {
								hasError = (boolean) checkResourceResultMap.get("ERROR");
								if (hasError) {
									String info = (String) checkResourceResultMap.get("INFO");
									info = info.replace("\t", "\t-");
									resultInfo.append(info + "");
								}
							}
							if (hasWarning) {
								String info = (String) checkResourceResultMap.get("WARNINFO");
								info = info.replace("\t", "\t-");
								resultInfo.append(info + "");
							}

							if (!onlyDepStream) {
								// Whether the file carries dependency or stream data for this job
								// decides part of the update's work.
								boolean hasDepStreamJob = resourceUtil.isDepStrJob(jobUid);

								// Import Job
								String importLog = jobDBUtil.onlyUpdateJobByTargetUid(jobTableList, resourceUtil,
										optSetting, jobUid, onlyStep, isExcludeResource, isOverwriteDep,
										isOverwriteStream, aliasFsRealUid, isUseOriginalUUID, hasDepStreamJob);
								TableVO jobTable = ImportUtil.getTableVO("Job", jobTableList);
								String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
								String result = checkResourceVariable(jobDBUtil, resourceUtil.getVariableSet(),
										domainUid, busUid, categoryUid, jobUid);
								if (!result.isEmpty()) {
									result = result.replace("\t", "\t-");
									resultInfo.append(result + "");
								}
								resultInfo.append(importLog);

								// The diff key uses the job's own entity, category and job names.
								String diffString = diffColumnMap.get("JOB:" + busName + cateName + jobName);
								if (diffString != null) {
									resultInfo.append(diffString);
								}
							} else {
								// skip job/step import
								for (TableVO table : jobTableList) {
									// As in the target path, every jobuid is pointed at the
									// resolved target UID so the parked rows below are found.
									List<RowVO> rows = table.getRow();
									for (RowVO row : rows) {
										Map<String, String> columnMap = row.getMapColumns();
										if (columnMap.size() == 0 || columnMap.get("jobuid") == null) {
											continue;
										}
										columnMap.put("jobuid", jobUid);
									}
								}
								resultInfo.append("\tSkip job/step import.\n");
							}

							// Committed before dependency and stream rows are parked for the
							// second pass.
							jobDBUtil.commit();

							// Map full name and import job uid for import dependency
							dbJobNameMap.put(jobFullName, jobUid);

							// Map job name and file name for import dependency
							Map<String, Map<String, String>> jobNameMap = resourceUtil.getJobNameMap();
							putToFileNameMap(jobNameMap);

							List<RowVO> depRow = getDependencyRow(jobDepTable, jobUid);
							if (isOverwriteDep && depRow != null) {
								fileMap.put(jobFullName, fileName);
								updateDependencyMap.put(jobFullName, depRow);
							}

							List<RowVO> streamRow = getStreamRow(jobStrTable, jobUid);
							if (isOverwriteStream && streamRow != null) {
								fileMap.put(jobFullName, fileName);
								updateStreamMap.put(jobFullName, streamRow);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						resultInfo.append("-Job [" + jobFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
						jobDBUtil.rollback(sp);
						continue;
					}
				}
			}

			// Result true even if every job failed; the report carries the details.
			resultMap.put("result", true);
			resultMap.put("importInfo", resultInfo.toString());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.setAutoCommit(true);
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

    /**
     * Imports stream jobs by name into one target category. Each job is checked for aliases and
     * resources with entity scope "global" and no dependency or stream checks, then added or
     * overwritten under its own savepoint. Added jobs are versioned as "streamjob"; overwritten
     * ones are versioned before the update.
     */
    @SuppressWarnings("resource")
	private Map<String, Object> importStreamJobByName(String mode, String opt, String xmldata, Map<String, Object> userRecord,
                                                      Map<String, String> importOptMap, String resourceMatchMode, String categoryuid, String targetJobName, Map<String, String> diffColumnMap, String ip, String fileName, boolean isExcludeResource, boolean isResourceExistImportJob, boolean isUseOriginalUUID) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        Connection con = null;
        try {
            StringBuffer resultInfo = new StringBuffer();

            con = ConnectionUtil.getConnection();

            // user info
            String useruid = (String) userRecord.get("UserUID");
            String usertype = (String) userRecord.get("UserType");

            // get access right
            CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
            accessRight.loadAccessRight();

            // Stream jobs use ImportStreamJobUtil, with the same shared importMetaData.
            ImportStreamJobUtil jobDBUtil = new ImportStreamJobUtil(con, resourceMatchMode, accessRight, importMetaData);
            jobDBUtil.setAutoCommit(false);

            ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);

            OptionSetting mainJobSetting = new OptionSetting(mode, opt);

            Map<String, List<TableVO>> jobTableMap = resourceUtil.getJobTables();

            String fullTargetCategoryName = "";
            String targetCategoryName = "";
            // The value "STREAMJOB" denotes the root: the full path and name stay empty. Any other
            // value is a category UID whose path is read from the full-path view.
            if(!"STREAMJOB".equals(categoryuid.trim())){
                ViewStreamJobFullPathDTO catePathDto = new ViewStreamJobCategoryFullPathService().getByCategoryUid(con,categoryuid);
                // replaceAll turns every '/' into one backslash (the Java literal "\\\\" is an
                // escaped backslash in the replacement), so "a/b" becomes "a\b"; full names join
                // path and job name with a backslash.
                fullTargetCategoryName = catePathDto.getCategorypath().replaceAll("/","\\\\");
                targetCategoryName = catePathDto.getCategoryname();
            }

            // The loop is skipped only if the view returns a null category name; for the root the
            // name is the empty string, so it still runs.
            if(targetCategoryName!=null) {
            	for(Map.Entry<String, List<TableVO>> entry : jobTableMap.entrySet()) {
	                // One savepoint per stream job, taken before the checks.
	                Savepoint sp = jobDBUtil.getSavePoint();

	                String jobUid = entry.getKey();
	                List<TableVO> jobTableList = entry.getValue();
	                String jobFullName = "";
	                // Stream job names come from the file's stream job table.
	                String jobName = resourceUtil.getStreamJobName(jobTableList);
	                boolean hasError = false;
	                boolean hasWarning = false;
	                // check aliases and resources
	                Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(jobTableList, resourceUtil, jobDBUtil, con, "", targetCategoryName, "StreamJob" , fullTargetCategoryName+"\\"+jobName,
	                        mainJobSetting, accessRight, isExcludeResource, false, false, false);

	                // The preceding resource check treats stream jobs as global: no entity lookup,
	                // and dependency, stream and onlyDepStream flags are passed as false. Errors
	                // block the job only when isResourceExistImportJob is on.
	                if(isResourceExistImportJob) {
	                    // on a resource error, this job is skipped
	                    hasError = (boolean) checkResourceResultMap.get("ERROR");
	                    hasWarning = (boolean) checkResourceResultMap.get("WARNING");
	                    if(hasError) {
	                        resultInfo.append(""+checkResourceResultMap.get("TITLE"));
	                        resultInfo.append(""+checkResourceResultMap.get("INFO"));

	                        if(hasWarning) {
	                            resultInfo.append(""+checkResourceResultMap.get("WARNINFO"));
	                        }
	                    }
	                }

	                if (hasError) {
	                    continue;
	                }

	                try {

	                    //check job mode
	                    boolean jobIsExist = false;
	                    // Add mode: the name must be free within the target category UID.
	                    if (OptionSetting.ADD == mainJobSetting.getJobMode()){
	                        jobIsExist = jobDBUtil.streamjobIsExistByCategory(categoryuid , jobName);
	                        jobFullName = fullTargetCategoryName+"\\"+jobName;
	                        if (jobIsExist) {
	                            resultInfo.append("-StreamJob [" + jobFullName + "]\n\tAlready exists, can not add.\n\n");
	                            continue;
	                        }
	                        else {
	                            // check category import right
	                            if (accessRight.checkImportRight(categoryuid)) {
	                                // The import right on the category UID gates the add.
	                                resultInfo.append("+StreamJob ["+ jobFullName + "]\n");

	                                String newJobUid = "";

	                                // Original UUIDs keep the file UID unless it already exists in
	                                // the target, as for jobs.
	                                if(isUseOriginalUUID){
	                                    if(jobDBUtil.streamjobIsExist(jobUid)){
	                                        newJobUid = UUID.randomUUID().toString();
	                                    }else{
	                                        newJobUid = jobUid;
	                                    }
	                                }else {
	                                    newJobUid = UUID.randomUUID().toString();
	                                }

	                                if(isExcludeResource){
	                                    hasError = (boolean) checkResourceResultMap.get("ERROR");
	                                    if(hasError){

	                                        String info = (String) checkResourceResultMap.get("INFO");
	                                        info = info.replace("\t","\t-");

	                                        resultInfo.append(""+info);
	                                    }
	                                }

	                                if(hasWarning){
	                                    String info = (String) checkResourceResultMap.get("WARNINFO");
	                                    info = info.replace("\t","\t-");

	                                    resultInfo.append(""+info);
	                                }

	                                // The stream job is inserted under the chosen UID in the
	                                // target category.
	                                String importLog = jobDBUtil.onlyInsertStreamJobByTargetUid(jobTableList, resourceUtil,
	                                        mainJobSetting, categoryuid, newJobUid, isExcludeResource);
	                                resultInfo.append(importLog);
	                                jobDBUtil.commit();
	                                // Committed before versioning; stream jobs are versioned with
	                                // type "streamjob".
	                                jobDBUtil.addVersion("streamjob", newJobUid, useruid, ip);
	                                resultInfo.append("\tStreamJob check in success."  +"\n");
	                                // Recorded in the batch maps for consistency with jobs; stream
	                                // jobs park no dependency or stream rows.
	                                dbJobNameMap.put(jobFullName, newJobUid);
	                                putToFileNameMap(resourceUtil.getJobNameMap());
	                            } else {
	                                resultInfo.append("-Job ["+jobFullName + "]\n\tYou don't have the category add permission.\n\n");
	                            }
	                        }

	                    } else if (OptionSetting.OVERWRITE == mainJobSetting.getJobMode()){
	                        // Overwrite needs an explicit target job name; otherwise a '-' line is
	                        // added and nothing is written.
	                        if (targetJobName != null && !targetJobName.isEmpty()) {
	                            jobIsExist = jobDBUtil.streamjobIsExistByCategory(categoryuid , targetJobName);
	                            jobName = targetJobName;
	                            jobFullName = fullTargetCategoryName+"\\"+targetJobName;
	                            // A missing stream job is accepted only with original UUIDs before
	                            // the lookup below.
	                            if (!jobIsExist && !isUseOriginalUUID) {
	                                resultInfo.append("-StreamJob [" + jobFullName + "]\n\tDoes not exists, can not update.\n\n");
	                                continue;
	                            }
	                            else {

	                                String targetJobUid = "";
	                                try {
	                                    // The lookup by name in the category throws when the job
	                                    // is not there; the per-job catch then rolls back and
	                                    // reports it.
	                                    targetJobUid = findStreamJobUidByName(con, categoryuid, jobName);
	                                } catch (Exception e) {
	                                    throw e;
	                                }

	                                // check job access right
	                                if (accessRight.checkImportRight(targetJobUid)) {
	                                    // Import right and check-out status gate the overwrite, in
	                                    // that order.
	                                    if(jobDBUtil.streamJobIsNotCheckOut(targetJobUid)) {
	                                        resultInfo.append("+StreamJob ["+ jobFullName + "].\n");

	                                        // The version is added before the update, as for jobs.
	                                        jobDBUtil.addVersion("streamjob", targetJobUid, useruid, ip);
	                                        resultInfo.append("\tStreamJob check in success."  +"\n");


	                                        if(isExcludeResource){
	                                            hasError = (boolean) checkResourceResultMap.get("ERROR");
	                                            if(hasError){
	                                                String info = (String) checkResourceResultMap.get("INFO");
	                                                info = info.replace("\t","\t-");

	                                                resultInfo.append(""+info);
	                                            }
	                                        }

	                                        if(hasWarning){
	                                            String info = (String) checkResourceResultMap.get("WARNINFO");
	                                            info = info.replace("\t","\t-");

	                                            resultInfo.append(""+info);
	                                        }

	                                        String importLog = jobDBUtil.onlyUpdateStreamJobByTargetUid(jobTableList, resourceUtil,
	                                                mainJobSetting, targetJobUid, isExcludeResource);
	                                        resultInfo.append(importLog);

	                                        // Diff key is "STREAMJOB:" followed by the category
	                                        // UID and job name without separator.
	                                        String diffString = diffColumnMap.get("STREAMJOB"+":"+categoryuid+jobName);
	                                        if(diffString != null){
	                                            resultInfo.append(diffString);
	                                        }
	                                        // Committed after the diff text is added to the
	                                        // report.
	                                        jobDBUtil.commit();
	                                        dbJobNameMap.put(jobFullName, targetJobUid);
	                                        putToFileNameMap(resourceUtil.getJobNameMap());
	                                    } else {
	                                        String checkOutUserid = jobDBUtil.getCheckOutUserID(targetJobUid);
	                                        resultInfo.append("-Job ["+jobFullName + "]\n\tCheck out by userid [" + checkOutUserid + "].\n\n");
	                                    }
	                                } else {
	                                    resultInfo.append("-Job ["+jobFullName + "]\n\tYou don't have the job permission.\n\n");

	                                }
	                            }
	                        } else {
	                            resultInfo.append("-Please input job name.\n\n");
	                        }
	                    }

	                } catch (Exception e) {
	                    // Any exception rolls back to this stream job's savepoint.
	                    e.printStackTrace();
	                    resultInfo.append("-Job [" + jobFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
	                    jobDBUtil.rollback(sp);
	                }
	            }
            }
            resultMap.put("result", true);
            resultMap.put("importInfo", resultInfo.toString());

        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("result", false);
            resultMap.put("log", getStackTrace(e));
        } finally {
            try {
                if (con != null) {
                    con.setAutoCommit(true);
                    con.close();
                }
            } catch(SQLException e) {
            }
        }
        return resultMap;
    }

    /**
     * Imports stream APIs by name into one API category. API existence is checked by name across
     * all categories; added APIs are not versioned and overwrite has no check-out test, unlike
     * stream jobs.
     */
    private Map<String, Object> importStreamApiByName(String mode, String opt, String xmldata, Map<String, Object> userRecord,
                                                      Map<String, String> importOptMap, String resourceMatchMode, String categoryName,
                                                      String targetApiName, Map<String, String> diffColumnMap, String ip,
                                                      String fileName, boolean isExcludeResource, boolean isResourceExistImportJob,
                                                      boolean isUseOriginalUUID) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        Connection con = null;
        try {
            StringBuffer resultInfo = new StringBuffer();
            con = ConnectionUtil.getConnection();

            // user info
            String useruid = (String) userRecord.get("UserUID");
            String usertype = (String) userRecord.get("UserType");

            // get access right
            CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
            accessRight.loadAccessRight();

            // Stream APIs use ImportStreamApiUtil with the shared importMetaData.
            ImportStreamApiUtil apiUtil = new ImportStreamApiUtil(con, resourceMatchMode, accessRight, importMetaData);
            apiUtil.setAutoCommit(false);

            ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);

            OptionSetting mainApiSetting = new OptionSetting(mode, opt);

            Map<String, List<TableVO>> apiTableMap = resourceUtil.getJobTables();

            String categoryuid = "";
            // A null category name counts as empty, which means the root category "STREAMAPI"; any
            // other name is resolved to its lowercase "categoryuid" column.
            categoryName = categoryName == null ? "" : categoryName;
            if (categoryName.length()==0) {
                categoryuid = "STREAMAPI";
            }
            else {
                categoryuid = (String) DBApiCategory.getInstance().getByName(con, categoryName).get("categoryuid");
            }

            for (Map.Entry<String, List<TableVO>> entry : apiTableMap.entrySet()) {
                // One savepoint per API before its checks.
                Savepoint sp = apiUtil.getSavePoint();

                String apiUid = entry.getKey();
                List<TableVO> apiTableList = entry.getValue();
                // Empty when the check runs; the check result's title uses the API name from the
                // file instead.
                String apiFullName = "";
                boolean hasError = false;
                boolean hasWarning = false;

                // Checked as type "StreamApi" with entity scope "global" and no dependency or
                // stream checks.
                Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(apiTableList, resourceUtil, apiUtil, con, "",
                        categoryName, "StreamApi" , apiFullName, mainApiSetting, accessRight, isExcludeResource, false, false, false);

                // Errors block the API only when isResourceExistImportJob is on.
                if(isResourceExistImportJob) {
                    hasError = (boolean) checkResourceResultMap.get("ERROR");
                    hasWarning = (boolean) checkResourceResultMap.get("WARNING");
                    if(hasError) {
                        resultInfo.append(""+checkResourceResultMap.get("TITLE"));
                        resultInfo.append(""+checkResourceResultMap.get("INFO"));

                        if(hasWarning) {
                            resultInfo.append(""+checkResourceResultMap.get("WARNINFO"));
                        }
                    }
                }

                if (hasError) {
                    continue;
                }

                try {

                    //check api mode
                    boolean apiIsExist = false;
                    if (OptionSetting.ADD == mainApiSetting.getJobMode()){
                        // In add mode the API keeps the name from the file and is shown as
                        // "category\name".
                        String apiName = resourceUtil.getStreamApiName(apiTableList);
                        apiFullName = categoryName+"\\"+apiName;
                        // Existence is tested by API name alone, so a same-named API in another
                        // category also blocks the add.
                        apiIsExist = apiUtil.streamApiIsExist(apiName);
                        if (apiIsExist) {
                            resultInfo.append("-StreamApi [" + apiFullName + "]\n\tAlready exists, can not add.\n\n");
                            continue;
                        }
                        else {
                            // check category import right
                            if (accessRight.checkImportRight(categoryuid)) {
                                resultInfo.append("+StreamApi ["+  apiFullName + "]\n");

                                String newApiUid = "";
                                // With original UUIDs the file UID is used as is, without the
                                // existence test that jobs and stream jobs make.
                                if(isUseOriginalUUID){
                                    newApiUid = apiUid;
                                }else {
                                    newApiUid = UUID.randomUUID().toString();
                                }

                                if(isExcludeResource){
                                    hasError = (boolean) checkResourceResultMap.get("ERROR");
                                    if(hasError){
                                        String info = (String) checkResourceResultMap.get("INFO");
                                        info = info.replace("\t","\t-");

                                        resultInfo.append(""+info);
                                    }
                                }

                                if(hasWarning){
                                    String info = (String) checkResourceResultMap.get("WARNINFO");
                                    info = info.replace("\t","\t-");

                                    resultInfo.append(""+info);
                                }

                                // Inserted into the resolved category UID; the commit follows and
                                // no version entry is added.
                                String importLog = apiUtil.onlyInsertStreamApiByTargetUid(apiTableList, resourceUtil,
                                        mainApiSetting, categoryuid, newApiUid, isExcludeResource);
                                resultInfo.append(importLog);
                                apiUtil.commit();
                                dbJobNameMap.put(apiFullName, newApiUid);
                                putToFileNameMap(resourceUtil.getJobNameMap());
                            } else {
                                resultInfo.append("-Api ["+  apiFullName + "]\n\tYou don't have the category add permission.\n\n");
                            }
                        }

                    } else if (OptionSetting.OVERWRITE == mainApiSetting.getJobMode()){

                        // Overwrite needs an explicit target API name.
                        if (targetApiName != null && !targetApiName.isEmpty()) {
                            apiIsExist = apiUtil.streamApiIsExist(targetApiName);
                            apiFullName = categoryName+"\\"+targetApiName;

                            // A missing API passes this test only with original UUIDs, but the
                            // name lookup below still throws into the per-API catch.
                            if (!apiIsExist && !isUseOriginalUUID) {
                                resultInfo.append("-StreamApi [" + apiFullName + "]\n\tDoes not exists, can not update.\n\n");
                                continue;
                            }
                            else {
                                String targetApiUid = "";
                                try {
                                    // API UIDs are found by name only, not within the category.
                                    targetApiUid = findStreamApiUidByName(con, targetApiName);
                                } catch (Exception e) {
                                    throw e;
                                }

                                // check api access right
                                if (accessRight.checkImportRight(targetApiUid)) {
                                    // Only the import right on the API UID is checked before
                                    // updating.
                                    resultInfo.append("+StreamApi ["+  apiFullName + "].\n");

                                    if(isExcludeResource){
                                        hasError = (boolean) checkResourceResultMap.get("ERROR");
                                        if(hasError){
                                            String info = (String) checkResourceResultMap.get("INFO");
                                            info = info.replace("\t","\t-");

                                            resultInfo.append(""+info);
                                        }
                                    }

                                    if(hasWarning){
                                        String info = (String) checkResourceResultMap.get("WARNINFO");
                                        info = info.replace("\t","\t-");

                                        resultInfo.append(""+info);
                                    }

                                    String importLog = apiUtil.onlyUpdateStreamApiByTargetUid(apiTableList, resourceUtil,
                                            mainApiSetting, targetApiUid, isExcludeResource);
                                    resultInfo.append(importLog);

                                    // Diff key is "STREAMAPI:" followed by the category UID and
                                    // target API name without separator.
                                    String diffString = diffColumnMap.get("STREAMAPI"+":"+categoryuid+targetApiName);
                                    if(diffString != null){
                                        resultInfo.append(diffString);
                                    }
                                    apiUtil.commit();
                                    dbJobNameMap.put(apiFullName, targetApiUid);
                                    putToFileNameMap(resourceUtil.getJobNameMap());
                                } else {
                                    resultInfo.append("-Api ["+apiFullName + "]\n\tYou don't have the api permission.\n\n");

                                }
                            }
                        } else {
                            resultInfo.append("-Please input api name.\n\n");
                        }
                    }
                } catch (Exception e) {
                    // Any exception rolls back to this API's savepoint.
                    e.printStackTrace();
                    resultInfo.append("-Api [" + apiFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
                    apiUtil.rollback(sp);
                }

            }

            resultMap.put("result", true);
            resultMap.put("importInfo", resultInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("result", false);
            resultMap.put("log", getStackTrace(e));
        } finally {
            try {
                if (con != null) {
                    con.setAutoCommit(true);
                    con.close();
                }
            } catch(SQLException e) {
            }
        }

        return resultMap;
    }

    /**
     * For each job that, by the UID import's map, depends on jobUid, looks in that job's
     * JobDependencyRule table in the file and inserts every row whose depjobuid is jobUid unless
     * the same record exists. Parents missing from the file are skipped; a null or empty list does
     * nothing.
     */
    private void checkDependencyRule(ImportJobUtil jobDBUtil, String jobUid, List<String> depJobUidList, Map<String, List<TableVO>> jobTableMap){
        if(depJobUidList==null || depJobUidList.size()==0){
            return;
        }
        for(String parentUid : depJobUidList){
            List<TableVO> tables = jobTableMap.get(parentUid);
            if(tables==null){
                continue;
            }
            for(TableVO table : tables){
                String tableName = table.getTableName();

                // Only the first JobDependencyRule table of a parent is used; the break leaves the
                // table loop.
                if("JobDependencyRule".equals(table.getTableName())){
                    for(RowVO row : table.getRow()){
                        Map<String, String> columns = row.getMapColumns();
                        String depjobuid = columns.get("depjobuid");
                        // Example: parent P has rows (P, A) and (P, B); for jobUid A only (P, A)
                        // is inserted.
                        if(jobUid.equals(depjobuid)){
                            if(!jobDBUtil.checkRecordIsExist(tableName, columns)){
                                jobDBUtil.insertTable(tableName, columns);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
	
	/**
	 * The JobStream counterpart of checkDependencyRule: rows of the listed jobs whose streamjobuid
	 * is jobUid are inserted unless the record already exists.
	 */
	private void checkStream(ImportJobUtil jobDBUtil, String jobUid, List<String> streamJobUidList, Map<String, List<TableVO>> jobTableMap) {
		
		if( streamJobUidList == null
			|| streamJobUidList.size() == 0 ){
			return;
		}
		for( String streamJobUid : streamJobUidList) {
			List<TableVO> tables = jobTableMap.get(streamJobUid);
			if( tables == null ){
				continue;
			}
			for( TableVO table : tables ){
				String tableName = table.getTableName();
				if("JobStream".equals( table.getTableName() ) ){
					for( RowVO row : table.getRow() ){
						Map<String, String> columns = row.getMapColumns();
						// Matches on the streamjobuid column, that is, rows of other jobs that
						// name this job downstream.
						if( jobUid.equals( columns.get("streamjobuid") ) ){
							if( !(jobDBUtil.checkRecordIsExist(tableName, columns)) ){
								jobDBUtil.insertTable(tableName, columns);
							}
						}
					}
					// Only the first JobStream table of each listed job is scanned.
					break;
				}
			}
			
		}
		
		
	}
	
	/**
	 * Returns a new empty map; none of the arguments are read.
	 */
	@Override
	public Map<String, Object> checkJob(String entityName, String categoryName, String jobName,
			String xmldata, String jobMatchMode) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		return resultMap;
	}

	/**
	 * This method will generate a map from the input map. The key of the generated map will be same to the key of the input map.
	 * The value will be a OptionSetting object which new object is generated from the original value. If the value include one or two elements 
	 * split by ";;", like "NotMatch" or "NotMatch;;NotDelete". The first value will be same to the first element(NotMatch). The second value will be 
	 * the second element if exist(NotDelete), or an empty string.
	 * @param importOptMap
	 * @return
	 */
	private Map<String, OptionSetting> parseOption(Map<String, String> importOptMap) {
		// An absent option map gives an empty result.
		Map<String, OptionSetting> map = new HashMap<String, OptionSetting>();
		if( importOptMap == null ){
			return map;
		}
		for( Map.Entry<String, String> entry : importOptMap.entrySet() ){
			String key = entry.getKey();
			String value = entry.getValue();
			// A value without ";;" yields one element, and so does an empty value, giving
			// OptionSetting("", ""); a value with three parts such as "a;;b;;c" is not of length
			// two and gives OptionSetting("a", "").
			String[] temp = value.split(";;");
			if( temp.length == 2 ){
				map.put( key, new OptionSetting(temp[0], temp[1]) );
			}else{
				map.put( key, new OptionSetting(temp[0], "") );
			}

		}
		return map;
	}

	/**
	 * Runs the main-job check with new UUIDs; see the six-argument overload.
	 */
	@Override
	public Map<String, Object> onlyCheckMainJobForJFDesigner(String entityName, String categoryName, 
			String jobName, String xmldata, String jobMatchMode) {
		return onlyCheckMainJobForJFDesigner(entityName, categoryName, jobName, xmldata, jobMatchMode, false);
	}
	
	/**
	 * Compares the main job of the XML against the named target job through CheckJobDiffUtil and
	 * returns its result map as is; a null result from the utility is returned as null rather than
	 * as a map.
	 */
	@Override
	public Map<String, Object> onlyCheckMainJobForJFDesigner(String entityName, String categoryName, 
			String jobName, String xmldata, String jobMatchMode, boolean isUseOriginalUUID) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		Connection con = null;
		try{
			con = ConnectionUtil.getConnection();
			
			// jobMatchMode and isUseOriginalUUID pass straight to CheckJobDiffUtil.
			CheckJobDiffUtil checkJobDiffUtil = new CheckJobDiffUtil(con, xmldata, jobMatchMode, isUseOriginalUUID);
			Map<String, Object> rMap = checkJobDiffUtil.checkMainJobForJFDesigner(entityName, categoryName, jobName);
			if(rMap == null)
				return null;
			
			resultMap.putAll(rMap);
		}catch(Exception e){
			// Errors are returned as result false with the stack trace, without the keys the
			// utility would add.
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		}finally{
			try{
			if( con != null ){
				con.close();
			}
		}catch(SQLException e1){
		}
		}
		
		return resultMap;
	}
	
	/**
	 * Checks all jobs with new UUIDs; see the two-argument overload.
	 */
	@Override
	public Map<String, Object> checkAllJobForJFDesigner(String xmldata) {
		return checkAllJobForJFDesigner(xmldata, false);
	}
	
	/**
	 * Checks every job in the XML by name and returns the list under "Records"; a null list from
	 * the utility is returned as null.
	 */
	@Override
	public Map<String, Object> checkAllJobForJFDesigner(String xmldata, boolean isUseOriginalUUID) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		Connection con = null;
		try{
			con = ConnectionUtil.getConnection();
			
			// Matching is always by name here.
			CheckJobDiffUtil checkJobDiffUtil = new CheckJobDiffUtil(con, xmldata, "name", isUseOriginalUUID);
			List<Map<String, Object>> retList = checkJobDiffUtil.checkAllJobForJFDesigner();
			if(retList == null)
				return null;
			resultMap.put("Records", retList);
		}catch(Exception e){
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		}finally{
			try{
			if( con != null ){
				con.close();
			}
		}catch(SQLException e1){
		}
		}
		
		return resultMap;
	}
	
	/**
	 * Collects the tables of one flow: flow row, optional domain, flow map, execution, category,
	 * entity-category, entity, streams and notifications. With isLastVersion the flow row, flow
	 * map and streams come from the last checked-in version; the resources of the flow row are
	 * gathered last for the XML writer.
	 */
	private List<TableVO> startExportFlow(ExportDAO exportDao, String entityUid, String cateUid, String flowUid, boolean isLastVersion) throws Exception {
		List<TableVO> retList = new ArrayList<TableVO>();
		if( isLastVersion ) {				
			// The version UID is used for the flow row, the flow map and the streams; execution
			// and notifications stay current.
			String flowVersionUid = exportDao.getFlowLastVersionUID(flowUid);
			TableVO flowTable = exportDao.getVersionFlow( flowVersionUid );
			retList.add(flowTable);
			TableVO domainTable = exportDao.getDomain();			
			if(domainTable != null) {
				retList.add(domainTable);
			}
			// The flow map getter takes both the version UID and the flow UID.
			retList.add( exportDao.getFlowMapVersion(flowVersionUid, flowUid) );
			retList.add( exportDao.getJobExecution(flowUid) );
			retList.add( exportDao.getJobCategory(cateUid) );
			retList.add( exportDao.getBusEntityCategory(cateUid) );

			retList.add( exportDao.getBusEntity(entityUid) );
			
			retList.add( exportDao.getJobStreamVersion( flowVersionUid, flowUid) );
			retList.add( exportDao.getNotification(entityUid, cateUid, flowUid) );
			// Resources referenced by the flow row are recorded in exportDao for getResourceTable.
			exportDao.initResource(flowTable);
		}else {
			TableVO flowTable = exportDao.getFlow(flowUid);					

			retList.add(flowTable); 
			TableVO domainTable = exportDao.getDomain();			
			if(domainTable != null) {
				retList.add(domainTable);
			}
			retList.add( exportDao.getFlowMap(flowUid) );
			retList.add( exportDao.getJobExecution(flowUid) );
			retList.add( exportDao.getJobCategory(cateUid) );
			retList.add( exportDao.getBusEntityCategory(cateUid) );
			retList.add( exportDao.getBusEntity(entityUid) );
			
			retList.add( exportDao.getJobStream(flowUid) );
			retList.add( exportDao.getNotification(entityUid, cateUid, flowUid));
			exportDao.initResource(flowTable);
		}
		
		return retList;
	}
	
	/**
	 * The DAG counterpart of startExportFlow: DAG row, optional domain, DAG map, execution,
	 * category, entity-category, entity, streams and notifications, with the DAG row, DAG map and
	 * streams versioned when isLastVersion is on.
	 */
	private List<TableVO> startExportDAG(ExportDAO exportDao, String entityUid, String cateUid, String dagUid, boolean isLastVersion) throws Exception {
		List<TableVO> retList = new ArrayList<TableVO>();
		if( isLastVersion ) {				
			String dagVersionUid = exportDao.getDAGLastVersionUID(dagUid);
			TableVO dagTable = exportDao.getVersionDAG( dagVersionUid );
			retList.add(dagTable);
			TableVO domainTable = exportDao.getDomain();			
			if(domainTable != null) {
				retList.add(domainTable);
			}
			// The DAG map getter takes both the version UID and the DAG UID.
			retList.add( exportDao.getDAGMapVersion(dagVersionUid, dagUid) );
			retList.add( exportDao.getJobExecution(dagUid) );
			retList.add( exportDao.getJobCategory(cateUid) );
			retList.add( exportDao.getBusEntityCategory(cateUid) );

			retList.add( exportDao.getBusEntity(entityUid) );
			
			retList.add( exportDao.getJobStreamVersion( dagVersionUid, dagUid) );
			retList.add( exportDao.getNotification(entityUid, cateUid, dagUid) );
			exportDao.initResource(dagTable);
		}else {
			TableVO dagTable = exportDao.getDAG(dagUid);					

			retList.add(dagTable); 
			TableVO domainTable = exportDao.getDomain();			
			if(domainTable != null) {
				retList.add(domainTable);
			}
			retList.add( exportDao.getDAGMap(dagUid) );
			retList.add( exportDao.getJobExecution(dagUid) );
			retList.add( exportDao.getJobCategory(cateUid) );
			retList.add( exportDao.getBusEntityCategory(cateUid) );
			retList.add( exportDao.getBusEntity(entityUid) );
			
			retList.add( exportDao.getJobStream(dagUid) );
			retList.add( exportDao.getNotification(entityUid, cateUid, dagUid));
			exportDao.initResource(dagTable);
		}
		
		return retList;
	}
	
	/**
	 * Flow import with an empty diff map, resources not excluded and resource checks enforced.
	 */
	@Override
	public Map<String, Object> importFlow(String mode, String opt, String xmldata, 
			Map<String, Object> userRecord, String flowMatchMode, String resourceMatchMode, String entityName, 
			String categoryName, String flowName, String ip, String fileName) {
		return importFlow( mode, opt, xmldata, userRecord, flowMatchMode,  resourceMatchMode, entityName, 
				categoryName, flowName,new HashMap<String, String>(),  ip,  fileName,  false, true);
	}
	
	/**
	 * Adds new UUIDs to the previous defaults.
	 */
	@Override
	public Map<String, Object> importFlow(String mode, String opt, String xmldata, 
			Map<String, Object> userRecord, String flowMatchMode, String resourceMatchMode, String entityName, 
			String categoryName, String flowName, Map<String, String> diffColumnMap, String ip, String fileName,
			boolean isExcludeResource, boolean isResourceExistImportJob) {
		return importFlow( mode, opt, xmldata, userRecord, flowMatchMode, resourceMatchMode, entityName, 
				categoryName, flowName,diffColumnMap,  ip,  fileName,  isExcludeResource,  isResourceExistImportJob, false);
	}
	
	/**
	 * Defaults stream overwriting to on and onlyDepStream to off.
	 */
	@Override
	public Map<String, Object> importFlow(String mode, String opt, String xmldata, 
			Map<String, Object> userRecord, String flowMatchMode, String resourceMatchMode, String entityName, 
			String categoryName, String flowName, Map<String, String> diffColumnMap, String ip, String fileName,
			boolean isExcludeResource, boolean isResourceExistImportJob, boolean isUseOriginalUUID) {
		return importFlow( mode, opt, xmldata, userRecord, flowMatchMode, resourceMatchMode, entityName, 
				categoryName, flowName,diffColumnMap,  ip,  fileName,  isExcludeResource,  
				isResourceExistImportJob, isUseOriginalUUID, true, false);
	}
	
	/**
	 * Dispatches on flowMatchMode: "name", ignoring case, imports by name with every flag;
	 * anything else imports by UID, which ignores the target names, file name and the resource and
	 * relation flags.
	 */
	@Override
	public Map<String, Object> importFlow(String mode, String opt, String xmldata, 
			Map<String, Object> userRecord, String flowMatchMode, String resourceMatchMode, String entityName, 
			String categoryName, String flowName, Map<String, String> diffColumnMap, String ip, String fileName,
			boolean isExcludeResource, boolean isResourceExistImportJob, boolean isUseOriginalUUID, boolean isOverwriteStream, boolean onlyDepStream) {
		if ("name".equalsIgnoreCase(flowMatchMode)) {
			return importFlowByName(mode, opt, xmldata, userRecord, resourceMatchMode, entityName, 
				categoryName, flowName,diffColumnMap,  ip,  fileName,  isExcludeResource,  
				isResourceExistImportJob, isUseOriginalUUID, isOverwriteStream, onlyDepStream);
		} else {
			return importFlowByUid(mode, opt, xmldata, userRecord, resourceMatchMode, diffColumnMap, ip);	
		}
	}
	
	/**
	 * Imports flows by name, following the same two paths as importJobByName: the main flow into a
	 * target entity and category, or every main flow under its own names. A failed flow-map check
	 * stops the import before any flow is written, and only stream rows are parked for the second
	 * pass.
	 */
	private Map<String, Object> importFlowByName(String mode, String opt, String xmldata, Map<String, Object> userRecord, String resourceMatchMode, String targetEntityName, String targetCategoryName, String targetFlowName, Map<String, String> diffColumnMap, String ip, String fileName, boolean isExcludeResource, boolean isResourceExistImportJob, boolean isUseOriginalUUID, boolean isOverwriteStream, boolean onlyDepStream) {
		Map<String, Object> resultMap = new HashMap<String, Object> ();
		Connection con = null;
		
		try {
			StringBuffer resultInfo = new StringBuffer ();
			con = ConnectionUtil.getConnection();

			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");
			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			
			// Flows use ImportFlowUtil with the shared importMetaData.
			ImportFlowUtil flowDBUtil = new ImportFlowUtil(con, resourceMatchMode, accessRight, importMetaData);
			flowDBUtil.setAutoCommit(false);
			
			ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);
			OptionSetting mainFlowSetting = new OptionSetting(mode, opt);
			
			// get job, key=jobuid, value=flow tableVO
			Map<String, List<TableVO>> flowTableMap = resourceUtil.getFlowTables();
			// The flow UID replacement map is prepared from all flows of the file before the map
			// check and the imports.
			flowDBUtil.initFlowuidReplaceMap(flowTableMap);
			
			// Check flow setting map
			if (!flowDBUtil.checkFlowMap(mainFlowSetting.getMapMode(), flowTableMap, resourceUtil)) {
				// A failed flow-map check returns result true with one '-' line, and nothing is
				// written.
				resultMap.put("result", true);
				resultMap.put("importInfo",  "-" + flowDBUtil.getFlowMapCheckResult());
				return resultMap;	
			}
			
			// import into the given target entity and category
			if ( targetEntityName != null && targetCategoryName != null ) {
				
				// Target path: only the main flow is imported, each with its own savepoint.
				for (Map.Entry<String, List<TableVO>> entry : flowTableMap.entrySet()) {
					Savepoint sp = flowDBUtil.getSavePoint();
					
			        String flowUid = entry.getKey();
			        if(!resourceUtil.isMainJob(flowUid)) {
			        	continue;
			        }
			        
			        // flow table ArrayList<TableVO>
			        List<TableVO> flowTableList = entry.getValue();
			        String flowFullName = "";
			        String busName = resourceUtil.getBusEntityName(flowTableList);
					String cateName = resourceUtil.getCategoryName(flowTableList);
					String flowName = resourceUtil.getFlowName(flowTableList);
					
					// get each flow stream vo	
					TableVO jobStrTable = ImportUtil.getTableVO("JobStream", flowTableList);
					
					//--- check resource and alias
					boolean hasError = false;
					boolean hasWarning = false;
					// Dependency overwriting is passed as true for flows, so dependency rows in
					// the file are always checked, while streams follow isOverwriteStream.
					Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(flowTableList, resourceUtil, flowDBUtil, con, targetEntityName, targetCategoryName, "Flow", "", mainFlowSetting, accessRight, isExcludeResource, true, isOverwriteStream, onlyDepStream);
					
					// check resource results
					if (isResourceExistImportJob == true) {	
						// Resource errors block the flow only when isResourceExistImportJob is on.
						hasError = (boolean) checkResourceResultMap.get("ERROR");
						hasWarning = (boolean) checkResourceResultMap.get("WARNING");
						
						if (hasError) {
							resultInfo.append("" + checkResourceResultMap.get("TITLE"));
							resultInfo.append("" + checkResourceResultMap.get("INFO"));
							
							if (hasWarning == true) {
								resultInfo.append("" + checkResourceResultMap.get("WARNINFO"));
							}
							
						}
					} 
					
					if(hasError) {
						continue;
					}

					try {
						boolean flowIsExist = false;
						
						// Add mode: the flow keeps its file name inside the target entity and
						// category.
						if ( OptionSetting.ADD == mainFlowSetting.getJobMode() ) {
							flowIsExist = flowDBUtil.flowIsExistByName ( 
													targetEntityName, 
													targetCategoryName,
													flowName);
							flowFullName = targetEntityName + "::" + targetCategoryName + "::" + flowName;
							
							// An existing name only adds a '-' line; the else branch with all
							// writes is skipped.
							if ( flowIsExist ) {	
								resultInfo.append( "-Flow [" + flowFullName + "]\n\tAlready exists, can not add.\n\n");
								
							} else {	
								String targetBusUid = "";
								String targetCategoryUid = "";
								
								// As for jobs, empty UIDs mark which of the entity and category
								// lookups failed.
								try {
									targetBusUid = findBusEntityUidByName(con, targetEntityName);
									targetCategoryUid = findCategoryUidByName(con, targetBusUid, targetCategoryName);

								} catch ( Exception e ) {
									// Admins may create the missing entity under the target name;
									// it is committed at once and a fresh savepoint follows.
									if ( targetBusUid.isEmpty() ){
										if (!accessRight.isAdminRole()) {
											resultInfo.append( "-Flow [" + flowFullName + "]\n\tDon't have permission to add business entity ["+busName+"]\n");
											continue;
										}

										targetBusUid = flowDBUtil.insertBusEntityWithNewName(flowTableList, useruid, usertype, targetEntityName);
										flowDBUtil.commit();
										sp = flowDBUtil.getSavePoint();
										accessRight.loadAccessRight();
									}	
									
									// A missing category needs the import right on the entity and
									// is committed the same way.
									if ( targetCategoryUid.isEmpty() ) {
										if (!accessRight.checkImportRight(targetBusUid)) {
											resultInfo.append( "-Flow [" + flowFullName + "]\n\tDon't have permission to add category ["+cateName+"]\n");
											continue;
										}

										targetCategoryUid = flowDBUtil.insertCategoryWithNewName(flowTableList, targetBusUid, targetCategoryName);
										flowDBUtil.commit();
										sp = flowDBUtil.getSavePoint();
										accessRight.loadAccessRight();
									}
								}
								
								// The import right on the target category gates the insert.
								if (accessRight.checkImportRight(targetCategoryUid) == true ) {
									resultInfo.append("+Flow [" + flowFullName + "]\n");
									
									String newUid = "";
									
									// Original UUIDs keep the file flow UID unless it already
									// exists in the target.
									if (isUseOriginalUUID == true) {
										if (flowDBUtil.flowIsExist(flowUid) == true) {
											newUid = UUID.randomUUID().toString();
										} else {
											newUid = flowUid;
										}
										
									} else {
										newUid = UUID.randomUUID().toString();
									}
									
									// Errors that did not block the flow are reported with the '-'
									// prefix so the log marks a warning.
									if (isExcludeResource == true) {
										// log warning information
										hasError = (boolean) checkResourceResultMap.get("ERROR");
										
										if (hasError == true) {	
											String info = (String) checkResourceResultMap.get("INFO");
											info = info.replace("\t", "\t-");
											resultInfo.append("" + info);
										}
									}
									
									if (hasWarning == true) {
										String info = (String) checkResourceResultMap.get("WARNINFO");
										info = info.replace("\t", "\t-");
										resultInfo.append("" + info);
									}
									
									// insert flow
									resultInfo.append (flowDBUtil.onlyInsertFlowByTargetUid(
																		flowTableList, 
																		resourceUtil, 
																		mainFlowSetting, 
																		targetCategoryUid,
																		newUid,
																		isExcludeResource
																		));	
									// Committed before the version is added with type "flow".
									flowDBUtil.commit();
									
									// add new flow version control history
									flowDBUtil.addVersion("flow", newUid, useruid, ip);
									resultInfo.append ("\tFlow check in success.\n");
									
									// update DBJobNameMap, fileMap and addStreamMap
									dbJobNameMap.put(flowFullName, newUid);
									
									// update main and sub flow name map
									putToFileNameMap(resourceUtil.getJobNameMap());
									// Stream rows whose jobuid is the new flow UID are parked only
									// when stream overwriting is on.
									List<RowVO> streamRow = getStreamRow(jobStrTable, newUid);
									
									if ((isOverwriteStream == true) && (streamRow != null)) {
										fileMap.put(flowFullName, fileName);
										addStreamMap.put(flowFullName, streamRow);
									}
									
								} else {
									resultInfo.append( "-Flow [" + flowFullName + "]\n\tYou don't have the category add permission.\n\n");
								}
							}
							
						} else if ( OptionSetting.OVERWRITE == mainFlowSetting.getJobMode() ) {
							// Overwrite needs an explicit target flow name.
							if ((targetFlowName != null) && (!targetFlowName.isEmpty())) {
								flowIsExist = flowDBUtil.flowIsExistByName(
																	targetEntityName, 
																	targetCategoryName, 
																	targetFlowName);
								flowName = targetFlowName;
								flowFullName = targetEntityName + "::" + targetCategoryName + "::" + targetFlowName;
								
								// A missing flow is accepted only with original UUIDs, in which
								// case the file's flow UID is used.
								if ( flowIsExist || isUseOriginalUUID ) {	
									// Entity and category must exist here; failures throw into the
									// per-flow catch.
									String targetBusUid = findBusEntityUidByName(con, targetEntityName);
									String targetCategoryUid = findCategoryUidByName(con, targetBusUid, targetCategoryName);
									String targetFlowUid = "";
									
									try {
										targetFlowUid = findFlowUidByName(con, targetCategoryUid, flowName);

									} catch ( Exception e ) {
										if (isUseOriginalUUID == false) {
											throw e;
											
										} else {
											targetFlowUid = flowUid;
										}
									}
									
									// Import right on the target flow, then its check-out status.
									if (accessRight.checkImportRight(targetFlowUid)) {
										if ( flowDBUtil.flowIsNotCheckOut( targetFlowUid ) ) {	
											resultInfo.append("+Flow [" + flowFullName + "].\n");
											// The version is added before the update.
											flowDBUtil.addVersion("flow", targetFlowUid, useruid, ip);
											resultInfo.append ("\tFlow check in success.\n");
											
											if (isExcludeResource == true) {
												hasError = (boolean) checkResourceResultMap.get("ERROR");
												
												if (hasError == true) {	
													String info = (String) checkResourceResultMap.get("INFO");
													info = info.replace("\t", "\t-");
													resultInfo.append("" + info);
												}
											}
											
											if (hasWarning == true) {
												String info = (String) checkResourceResultMap.get("WARNINFO");
												info = info.replace("\t", "\t-");
												resultInfo.append("" + info);
											}
											
											// Without onlyDepStream the flow is updated and diff
											// text under "FLOW:" plus entity, category and flow
											// names is appended.
											if (onlyDepStream == false) {
												// update flow
												resultInfo.append (flowDBUtil.onlyUpdateFlowByTargetUid(
																					flowTableList, 
																					resourceUtil, 
																					mainFlowSetting, 
																					targetFlowUid,
																					isExcludeResource,
																					isOverwriteStream
																					));
												String diffString = diffColumnMap.get("FLOW:"+busName+cateName+flowName);
												if ( diffString != null ) {
													resultInfo.append (diffString);	
												}
											
											} else {
												
												// With onlyDepStream the flow is not updated; every
												// jobuid and jobflowuid column is pointed at the
												// target flow UID so getStreamRow finds its rows.
												for (TableVO table: flowTableList ) {
													List<RowVO> rows = table.getRow();
													for (RowVO row:rows ) {
														Map<String,String> columnMap = row.getMapColumns();
														if(columnMap.size() == 0)
															continue;
														if(columnMap.get("jobuid")!= null)
															columnMap.put("jobuid", targetFlowUid);
														if(columnMap.get("jobflowuid")!= null)
															columnMap.put("jobflowuid", targetFlowUid);
													}
												}
												
												resultInfo.append("\tSkip flow import.\n");
											}
											
											// Committed before the stream rows are parked for the
											// update pass.
											flowDBUtil.commit();
											
											// update DBJobNameMap
											dbJobNameMap.put(flowFullName, targetFlowUid);
											// update main and sub flow name map
											putToFileNameMap(resourceUtil.getJobNameMap());
											List<RowVO> streamRow = getStreamRow(jobStrTable, targetFlowUid);
											
											if ((isOverwriteStream == true) && (streamRow != null)) {
												fileMap.put(flowFullName, fileName);
												updateStreamMap.put(flowFullName, streamRow);
											}
											
										} else {
											String checkOutUserid = flowDBUtil.getCheckOutUserID(targetFlowUid);
											resultInfo.append( "-Flow [" + flowFullName + "]\n\tCheck out by userid [" + checkOutUserid + "].\n\n");
										}
										
									} else {
										resultInfo.append( "-Flow [" + flowFullName + "]\n\tYou don't have the flow permission.\n\n");
									}
									
								} else {
									resultInfo.append( "-Flow [" + flowFullName + "]\n\tDoes not exists, can not update.\n\n");
								}
							} else {
								// Reported when no target flow name was given; nothing is written.
								resultInfo.append( "-Please input flow name.\n\n");
							}
						}
						
					} catch ( Exception e) {
						// Any exception rolls back to this flow's savepoint.
						e.printStackTrace();
						resultInfo.append( "-Flow [" + flowFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
						flowDBUtil.rollback(sp);
					}
			   }
			
			} else {
				
				// Own-names path: each flow of the file is considered, but only main flows carry
				// an option.
				for (Map.Entry<String, List<TableVO>> entry : flowTableMap.entrySet()) {
					Savepoint sp = flowDBUtil.getSavePoint();
					
			        String flowUid = entry.getKey();
			        // flow table ArrayList<TableVO>
			        List<TableVO> flowTableList = entry.getValue();
			        String flowFullName = resourceUtil.getFullName(flowUid);
					String busName = resourceUtil.getBusEntityName(flowTableList);
					String cateName = resourceUtil.getCategoryName(flowTableList);
					String flowName = resourceUtil.getFlowName(flowTableList);
					
					//--- check resource and alias
					boolean hasError = false;
			        boolean hasWarning = false;
			        // Checked with the file full name as fallback title, dependency checks on and
			        // streams per isOverwriteStream.
			        Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(flowTableList, resourceUtil, flowDBUtil, con, targetEntityName, targetCategoryName, "Flow", flowFullName, mainFlowSetting, accessRight, isExcludeResource, true, isOverwriteStream, onlyDepStream);
						
					// check resource results
					if(isResourceExistImportJob == true) {	
						hasError = (boolean) checkResourceResultMap.get("ERROR");
						hasWarning = (boolean) checkResourceResultMap.get("WARNING");
						
						if(hasError) {
							resultInfo.append(""+checkResourceResultMap.get("TITLE"));
							resultInfo.append(""+checkResourceResultMap.get("INFO"));
							
							if(hasWarning == true)
								resultInfo.append(""+checkResourceResultMap.get("WARNINFO"));
						}
					}
					
					if(hasError) {
						continue;
					}
					
					try {	
						OptionSetting optSetting = null;
						
						// Only the main flow gets an option; other flows in the file are skipped
						// because there is no per-flow option map.
						if (resourceUtil.isMainJob(flowUid ))
							optSetting = mainFlowSetting;
						
						if (optSetting == null)
							continue;
	
						// Existence by name in the flow's own entity and category.
						boolean flowIsExist = flowDBUtil.flowIsExistByName(
														busName, 
														cateName, 
														flowName);
						// get each flow stream vo		
						TableVO jobStrTable = ImportUtil.getTableVO("JobStream", flowTableList);
						
						if ( OptionSetting.ADD == optSetting.getJobMode() ) {	
							if (flowIsExist) {
								resultInfo.append("-Flow [" + flowFullName + "]\n\tAlready exists, can not add.\n\n");
								
							} else {	
								String busUid = "";
								String categoryUid = "";
	
								// Missing entity or category is created from the file's tables
								// under its own name, with the same rights and commit pattern as
								// the target path.
								try {
									busUid = findBusEntityUidByName(con, busName);
									categoryUid = findCategoryUidByName(con, busUid, cateName);
	
								} catch(Exception e) {
									if ( busUid.isEmpty() ){
										if (!accessRight.isAdminRole()) {
											resultInfo.append( "-Flow [" + flowFullName + "]\n\tDon't have permission to add business entity ["+busName+"]\n");
											continue;
										}
	
										busUid = flowDBUtil.insertBusEntity(flowTableList, useruid, usertype);
										flowDBUtil.commit();
										sp = flowDBUtil.getSavePoint();
										accessRight.loadAccessRight();
									}	
									
									if ( categoryUid.isEmpty() ) {
										if (!accessRight.checkImportRight(busUid)) {
											resultInfo.append( "-Flow [" + flowFullName + "]\n\tDon't have permission to add category ["+cateName+"]\n");
											continue;
										}
	
										categoryUid = flowDBUtil.insertCategory(flowTableList, busUid);
										flowDBUtil.commit();
										sp = flowDBUtil.getSavePoint();
										accessRight.loadAccessRight();
									}
								}
								
								// The import right on the own category gates the insert.
								if (accessRight.checkImportRight(categoryUid) == true ) {
									resultInfo.append("+Flow [" + flowFullName + "]\n");
									
									String newFlowUID = "";
									
									// Same original UUID rule as above.
									if (isUseOriginalUUID == true) {
										if (flowDBUtil.flowIsExist(flowUid) == true) {
											newFlowUID = UUID.randomUUID().toString();
										} else {
											newFlowUID = flowUid;
										}
										
									} else {
										newFlowUID = UUID.randomUUID().toString();
									}
									
									if (isExcludeResource == true) {
										// log warning information
										hasError = (boolean) checkResourceResultMap.get("ERROR");
										
										if (hasError == true) {	
											String info = (String) checkResourceResultMap.get("INFO");
											info = info.replace("\t", "\t-");
											resultInfo.append("" + info);
										}
									}
									
									if (hasWarning == true) {
										String info = (String) checkResourceResultMap.get("WARNINFO");
										info = info.replace("\t", "\t-");
										resultInfo.append("" + info);
									}
	
									resultInfo.append (flowDBUtil.onlyInsertFlowByTargetUid(flowTableList, resourceUtil, optSetting, categoryUid, newFlowUID, isExcludeResource));	
									flowDBUtil.commit();
	
									// add new flow version control history
									flowDBUtil.addVersion("flow", newFlowUID, useruid, ip);
									resultInfo.append ("\tFlow check in success.\n");
									
									//update DBJobNameMap, fileMap and addStreamMap
									dbJobNameMap.put(flowFullName, newFlowUID);
									
									// update main and sub flow name map
									putToFileNameMap(resourceUtil.getJobNameMap());
									// Parks the stream rows that carry the new flow UID.
									List<RowVO> streamRow = getStreamRow(jobStrTable, newFlowUID); 
									if((isOverwriteStream == true) && (streamRow != null)) {
										fileMap.put(flowFullName, fileName);
										addStreamMap.put(flowFullName, streamRow);
									}
	
								}else {
									resultInfo.append( "-Flow [" + flowFullName + "]\n\tYou don't have the category add permission.\n\n");
								}
							}
	
	
						} else if ( OptionSetting.OVERWRITE == optSetting.getJobMode() ) {
							// A missing flow is accepted only with original UUIDs.
							if (flowIsExist || isUseOriginalUUID) {	
								String busUid = findBusEntityUidByName(con, busName);
								String categoryUid = findCategoryUidByName(con, busUid, cateName);
								
								try {
									// flowUid becomes the target's UID for that name, or stays the
									// file UID when not found and original UUIDs are on.
									flowUid = findFlowUidByName(con, categoryUid, flowName);
		
								} catch(Exception e) {
									if (isUseOriginalUUID == false)
										throw e;
								}
	
								if ( accessRight.checkImportRight(flowUid) ) {
									if( flowDBUtil.flowIsNotCheckOut(flowUid) ) {	 
										resultInfo.append( "+Flow [" + flowFullName + "].\n");
										// Version added before the update.
										flowDBUtil.addVersion("flow", flowUid, useruid, ip);
										resultInfo.append ("\tFlow check in success.\n");
										
										if (isExcludeResource == true) {
											hasError = (boolean) checkResourceResultMap.get("ERROR");
											
											if (hasError == true) {	
												String info = (String) checkResourceResultMap.get("INFO");
												info = info.replace("\t", "\t-");
												resultInfo.append("" + info);
											}
										}
										
										if (hasWarning == true) {
											String info = (String) checkResourceResultMap.get("WARNINFO");
											info = info.replace("\t", "\t-");
											resultInfo.append("" + info);
										}
										
										if (onlyDepStream == false) {
											// The update is followed by diff text under "FLOW:"
											// plus entity, category and flow names.
											resultInfo.append (flowDBUtil.onlyUpdateFlowByTargetUid(flowTableList, resourceUtil, optSetting, flowUid, isExcludeResource, isOverwriteStream));
											String diffString = diffColumnMap.get("FLOW:"+busName+cateName+flowName);
											if (diffString != null)
												resultInfo.append(diffString);	
										
										} else {
											
											// onlyDepStream: rewrite jobuid and jobflowuid to the
											// resolved flow UID instead of updating the flow.
											for (TableVO table: flowTableList ) {
												List<RowVO> rows = table.getRow();
												
												for (RowVO row:rows ) {
													Map<String,String> columnMap = row.getMapColumns();
													
													if (columnMap.size() == 0) {
														continue;
														
													}
													if (columnMap.get("jobuid") != null) {
														columnMap.put("jobuid", flowUid);
													}
													
													if (columnMap.get("jobflowuid") != null) {
														columnMap.put("jobflowuid", flowUid);
													}
												}
											}
											
											resultInfo.append("\tSkip flow import.\n");
										}
										
										// Committed before the stream rows are parked.
										flowDBUtil.commit();
										
										//updated DBJobNameMap
										dbJobNameMap.put(flowFullName, flowUid);
										// update main and sub flow name map
										putToFileNameMap(resourceUtil.getJobNameMap());
										List<RowVO> streamRow = getStreamRow(jobStrTable, flowUid);
										if ((isOverwriteStream == true) && (streamRow != null)) {
											fileMap.put(flowFullName, fileName);
											updateStreamMap.put(flowFullName, streamRow);
										}
										
									} else{
										String checkOutUserid = flowDBUtil.getCheckOutUserID(flowUid);	
										resultInfo.append( "-Flow [" + flowFullName + "]\n\tCheck out by userid [" + checkOutUserid + "].\n\n");
									}
								} else {
									resultInfo.append( "-Flow [" + flowFullName + "]\n\tYou don't have the flow permission.\n\n");
								}
	
							} else {
								resultInfo.append( "-Flow [" + flowFullName + "]\n\tDoes not exists, can not update.\n\n");
							}
						} 
						
					} catch(Exception e) {
						// Exceptions roll back to this flow's savepoint.
						e.printStackTrace();
						resultInfo.append( "-Flow [" + flowFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
						flowDBUtil.rollback(sp);
	
					}
			   }
			}
			
			// Result true; per-flow failures are in the report.
			resultMap.put("result", true);
			resultMap.put("importInfo", resultInfo.toString() );
			
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
			
		} finally {
			try {
				if(con != null) {
					con.setAutoCommit(true);
					con.close();
				}
				
			} catch (SQLException e1) {

			}
		}
		return resultMap;
	}
	// Import flow by UID
	private Map<String, Object> importFlowByUid(String mode, String opt, String xmldata, Map<String, Object> userRecord, String resourceMatchMode,
			Map<String, String> diffColumnMap, String ip) {
		// Imports every flow of the file under its file UID with the main option. Domains are
		// resolved first, then add mode requires both UID and name to be free and the add right on
		// the file's category, and overwrite needs the UID in the target, the modify right and no
		// check-out.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			StringBuffer resultInfo = new StringBuffer();
			con = ConnectionUtil.getConnection();
			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");
			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			// Shared importMetaData as in the other imports.
			ImportFlowUtil flowDBUtil = new ImportFlowUtil(con, resourceMatchMode, accessRight, importMetaData);
			flowDBUtil.setAutoCommit(false);
			ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);

			OptionSetting mainJobSetting = new OptionSetting(mode, opt);

			Map<String, List<TableVO>> flowTableMap = resourceUtil.getFlowTables();
			// The replacement map is built before the flow-map check, as in the name import.
			flowDBUtil.initFlowuidReplaceMap(flowTableMap);
			// check the flow mapping before importing
			if(!flowDBUtil.checkFlowMap(mainJobSetting.getMapMode(), flowTableMap, resourceUtil)) {
				// A failed flow-map check ends the import with result true and one '-' line.
				resultMap.put("result", true);
				resultMap.put("importInfo", "-" + flowDBUtil.getFlowMapCheckResult());
				return resultMap;
			}
			// Iterates with a raw Iterator and casts each entry; the keys are flow UIDs and the
			// values their table lists.
			Iterator iter = flowTableMap.entrySet().iterator();
			while (iter.hasNext()) {
				// One savepoint per flow, taken before the domain checks.
				Savepoint sp = flowDBUtil.getSavePoint();
				Map.Entry entry = (Map.Entry) iter.next();
				String flowUid = (String) entry.getKey();
				List<TableVO> flowTableList = (List<TableVO>) entry.getValue();

				String flowFullName = resourceUtil.getFullName(flowUid);
				String busName = resourceUtil.getBusEntityName(flowTableList);
				String cateName = resourceUtil.getCategoryName(flowTableList);
				String flowName = resourceUtil.getFlowName(flowTableList);
				
				TableVO flowTable = ImportUtil.getTableVO("JobFlow", flowTableList);
				TableVO busEntityTable = ImportUtil.getTableVO("BusEntity", flowTableList);
				// Domain handling mirrors the UID job import: aliases starting with "$" must exist
				// in the file entity, real UIDs are matched by UID and name.
				String domainUid = ImportUtil.getColumn("DomainUID", flowTable);
				TableVO domainTable = ImportUtil.getTableVO("Domain", flowTableList);
				// check domain exist
				if(domainTable != null || (domainUid != null && domainUid.startsWith("$"))) {
					// The report shows the name rebuilt from entity, category and flow name
					// whenever a domain is involved.
					flowFullName = busName + "::" + cateName + "::" + flowName;
					String busEntityUid=ImportUtil.getColumn("BusEntityUID", busEntityTable);
					if(domainUid != null && !domainUid.trim().isEmpty()) {
						if(domainUid.startsWith("$")) {
							if(!flowDBUtil.domainAliasIsExist(busEntityUid, domainUid)) {
								resultInfo.append("-Flow [" + flowFullName + "]\n\tCan't find the domain [" + domainUid + "].\n\n");
								continue;
							}
						} else {
							String domainName = ImportUtil.getColumn("Name", domainTable);
							// A matched domain UID replaces "domainuid" in the first flow row; a
							// miss skips the flow.
							String newDomainUid = flowDBUtil.domainIsExist(domainUid, domainName);
							if(newDomainUid == null) {
								resultInfo.append("-Flow [" + flowFullName + "]\n\tCan't find the domain [" + domainName + "].\n\n");
								continue;
							}
							flowTable.getRow().get(0).getMapColumns().put("domainuid", newDomainUid);
						}
					}
				}
				
			
				try {
					//check is exist before import
					//check flowuid
					OptionSetting optSetting = mainJobSetting;
					// Every flow uses the main option; there is no per-flow option map on this
					// path.
					if(optSetting == null) {
						continue;
					}
					// Both UID and name existence are tested, because add mode needs both free.
					boolean flowIsExist = flowDBUtil.flowIsExist(flowUid);
					boolean flowNameIsExist = flowDBUtil.flowIsExistByName(busName, cateName, flowName);

					if (OptionSetting.ADD == optSetting.getJobMode()) {
						if (flowIsExist) {
							resultInfo.append("-Flow [" + flowFullName + "]\n\tAlready exists, can not add.\n\n");
						} else if (flowNameIsExist) {
							resultInfo.append("-Flow [" + flowFullName + "]\n\tName duplicate, can not add.\n\n");
						} else {
							// The add right is checked on the category UID from the file.
							String categoryUid = resourceUtil.getCategoryUid(flowUid);
							if (accessRight.checkAddRight(categoryUid)) {
								try {
									// Inserted under the file UID; an exception is added to the
									// report as the flow's detail.
									String log = flowDBUtil.insertFlowByUid(flowTableList, resourceUtil, optSetting, flowUid);
									resultInfo.append("+Flow [" + flowFullName + "]\n");
									resultInfo.append(log);
								} catch (Exception e) {
									resultInfo.append("-Flow [" + flowFullName + "]\n");
									resultInfo.append(e.getMessage());
								}
								// Committed before the version is added.
								flowDBUtil.commit();
								// add version
								flowDBUtil.addVersion("flow", flowUid, useruid, ip);
								resultInfo.append("\tFlow check in success.\n");
							} else {
								resultInfo.append("-Flow [" + flowFullName + "]\n\tYou don't have the category add permission.\n\n");
							}
						}
					} else if (OptionSetting.OVERWRITE == optSetting.getJobMode()) {
						if (!flowIsExist) {
							resultInfo.append("-Flow [" + flowFullName + "]\n\tDoes not exists, can not update.\n\n");
						} else {
							// Overwrite needs the modify right and no check-out.
							if (accessRight.checkModifyRight(flowUid)) {
								if (flowDBUtil.flowIsNotCheckOut(flowUid)) {
									try {
										// Version added before updateFlowByUid changes the flow.
										flowDBUtil.addVersion("flow", flowUid, useruid, ip);
										String log = flowDBUtil.updateFlowByUid(flowTableList, resourceUtil, optSetting);
										resultInfo.append("+Flow [" + flowFullName + "].\n");
										resultInfo.append("\tFlow check in success.\n");
										resultInfo.append(log);
										// Diff key "FLOW:" plus entity, category and flow names
										// without separators.
										String diffString = diffColumnMap.get("FLOW:" + busName + cateName + flowName);
										if (diffString != null) {
											resultInfo.append(diffString);
										}
									} catch (Exception e) {
										resultInfo.append("-Flow [" + flowFullName + "].\n");
										resultInfo.append("\tFlow check in success.\n");
										resultInfo.append(e.getMessage());
									}
									flowDBUtil.commit();
								} else {
									String checkOutUserid = flowDBUtil.getCheckOutUserID(flowUid);
									resultInfo.append("-Flow [" + flowFullName + "]\n\tCheck out by userid [" + checkOutUserid + "].\n\n");
								}
							} else {
								resultInfo.append("-Flow [" + flowFullName + "]\n\tYou don't have the flow permission.\n\n");
							}
						}
					}
				}
				catch(Exception e) {
					// Rolls back to this flow's savepoint and continues.
					e.printStackTrace();
					resultInfo.append("-Flow [" + flowFullName + "]\n\tError, Exception : "+e.getMessage()+"\n");
					flowDBUtil.rollback(sp);
				}
			}
			resultMap.put("result", true);
			resultMap.put("importInfo", resultInfo.toString());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.setAutoCommit(true);
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	/**
	 * Exports connections by UID as a resource-only XML document. Like every export* resource
	 * method below, it lets one ExportDAO gather the resource table and name maps, renders them
	 * with parseResource and returns result false with the stack trace on failure.
	 */
	@Override
	public Map<String, Object> exportConnection(List<String> uidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			// Fills exportDao's resource table, which getResourceTable returns next.
			exportDao.exportConnection(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	/**
	 * Exports frequencies and, through wcUidList, the second UID list, as one resource XML.
	 */
	@Override
	public Map<String, Object> exportFrequency(List<String> uidList, List<String> wcUidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			// Both lists are handed to exportDao in one call, so they end up in the same document.
			exportDao.exportFrequency(uidList, wcUidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	// export mutual exclusion elements
	@Override
	public Map<String, Object> exportMutex(List<String> uidList) {
		// Exports mutexes by UID as resource XML with the same shape as exportConnection.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportMutex(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}
	
	// export domain
	@Override
	public Map<String, Object> exportDomain(List<String> uidList) {
		// Exports domains by UID as resource XML.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportDomain(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	/**
	 * Exports agents and the second agent list, vAgentUidList, in one resource XML.
	 */
	@Override
	public Map<String, Object> exportAgent(List<String> agentUidList, List<String> vAgentUidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportAgent(agentUidList, vAgentUidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	// export file source
	@Override
	public Map<String, Object> exportFileSource(List<String> uidList) {
		// Exports file sources by UID as resource XML.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportFileSource(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	/**
	 * Exports exclude-frequency data from a nested map as resource XML; the map is passed to
	 * exportDao unchanged.
	 */
	@Override
	public Map<String, Object> exportExcludeFrequency(Map<String, Map<String, List<String>>> excFreqMap) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportExcludeFrequency(excFreqMap);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap,
					jobCategoryNameMap, jobNameMap);
			resultMap.put("result", Boolean.TRUE);
			resultMap.put("data", resultData);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
		return resultMap;
	}

	/**
	 * Exports pluginlets by UID as resource XML.
	 */
	@Override
	public Map<String, Object> exportPluginlet(List<String> uidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportPluginlet(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap,
					jobCategoryNameMap, jobNameMap);
			resultMap.put("result", Boolean.TRUE);
			resultMap.put("data", resultData);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
		return resultMap;
	}

	/**
	 * Imports shared resources only, with no jobs. Each resource kind is handed to a check method
	 * that returns its own report text, and the texts are concatenated after a "Resource" heading.
	 * The option has no job mode, only the opt part.
	 */
	@Override
	public Map<String, Object> importResource(String opt, String xmldata,
			Map<String, Object> userRecord) {

		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			StringBuffer resultInfo = new StringBuffer();
			con = ConnectionUtil.getConnection();
			// null job mode: resource imports only use the opt part of the setting.
			OptionSetting optsetting = new OptionSetting(null, opt);
			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");
			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);
			// Match mode "name"; auto-commit is not turned off on this path, yet it is set to true
			// again before closing.
			ImportJobUtil dbUtil = new ImportJobUtil(con, "name", accessRight, importMetaData);
			resultInfo.append("Resource\n");

			// import domain table first
			for (String domainUid : resourceUtil.getDomainTableMap().keySet()) {
				// Domains are processed first, before file sources, frequencies, calendars and the
				// rest, which are handled in the order written below.
				resultInfo.append(dbUtil.checkDomainResource(resourceUtil, optsetting, domainUid));
			}

			for (String fsUid : resourceUtil.getFilesourceTableMap().keySet()) {
				resultInfo.append(dbUtil.checkFileSourceResource(resourceUtil, optsetting, fsUid));
			}

			for (String fqUid : resourceUtil.getFrequencyTableMap().keySet()) {
				resultInfo.append(dbUtil.checkFrequencyResource(resourceUtil, optsetting, fqUid));
			}

			for (String wcUid : resourceUtil.getWcalendarTableMap().keySet()) {
				resultInfo.append(dbUtil.checkWCalendarResource(resourceUtil, optsetting, wcUid));
			}

			for (String mutexUid : resourceUtil.getMutexTableMap().keySet()) {
				resultInfo.append(dbUtil.checkMutexResource(resourceUtil, optsetting, mutexUid));
			}

			for (String agentUid : resourceUtil.getAgentTableMap().keySet()) {
				resultInfo.append(dbUtil.checkAgentResource(resourceUtil, optsetting, agentUid));
			}

			for (String agentUid : resourceUtil.getvAgentTableMap().keySet()) {
				resultInfo.append(dbUtil.checkVAgentResource(resourceUtil, optsetting, agentUid));
			}

			for (String uid : resourceUtil.getExcFreqTableMap().keySet()) {
				resultInfo.append(dbUtil.checkExcFrequencyResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getUserTableMap().keySet()) {
				resultInfo.append(dbUtil.checkUserResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getAliasTableMap().keySet()) {
				resultInfo.append(dbUtil.checkAliasResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getRoleTableMap().keySet()) {
				resultInfo.append(dbUtil.checkRoleResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getPermissionTableMap().keySet()) {
				resultInfo.append(dbUtil.checkPermissionResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getBeVarTableMap().keySet()) {
				resultInfo.append(dbUtil.checkBEVarResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getGroupTableMap().keySet()) {
				resultInfo.append(dbUtil.checkGroupResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getMetaDBTableMap().keySet()) {
				resultInfo.append(dbUtil.checkMetaDBResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getCategoryVarTableMap().keySet()) {
				resultInfo.append(dbUtil.checkCategoryVarResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getPluginletTableMap().keySet()) {
				resultInfo.append(dbUtil.checkPluginletResource(resourceUtil, optsetting, uid));
			}

			// Connections are passed in one call as a list of UIDs rather than one by one.
			List<String> connList = new ArrayList<String>();
			for (String connUid : resourceUtil.getConnTableMap().keySet()) {
				connList.add(connUid);
			}
			resultInfo.append(dbUtil.checkConnectionResource(resourceUtil, optsetting, connList));
			resultMap.put("result", Boolean.TRUE);
			resultMap.put("importInfo", resultInfo.toString());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.setAutoCommit(true);
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
		return resultMap;
	}

	/**
	 * Renders a throwable's full stack trace into a string for the "log" entries.
	 */
	private String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	/**
	 * Selects the dependency rows whose jobuid equals jobUid. Returns null both for a missing
	 * table and when no row matches, so callers park rows only when at least one exists; for
	 * example rows with jobuid A, B, A and jobUid A give two rows.
	 */
	private List<RowVO> getDependencyRow(TableVO depTable, String jobUid) {
		if (depTable == null) {
			return null;
		}
		List<RowVO> retList = new ArrayList<RowVO>();
		for (RowVO row : depTable.getRow()) {
			Map<String, String> columns = row.getMapColumns();
			if (jobUid.equals(columns.get("jobuid"))) {
				retList.add(row);
			}
		}
		if (retList.size() == 0) {
			return null;
		}
		return retList;
	}

	/**
	 * The JobStream counterpart of getDependencyRow, with the same null rules.
	 */
	private List<RowVO> getStreamRow(TableVO streamTable, String jobUid) {
		if (streamTable == null) {
			return null;
		}
		List<RowVO> retList = new ArrayList<RowVO>();
		for (RowVO row : streamTable.getRow()) {
			Map<String, String> columns = row.getMapColumns();
			if (jobUid.equals(columns.get("jobuid"))) {
				retList.add(row);
			}
		}
		if (retList.size() == 0) {
			return null;
		}
		return retList;
	}

	/**
	 * Later files overwrite entries with the same UID, so the last imported file wins for a shared
	 * UID.
	 */
	private void putToFileNameMap(Map<String, Map<String, String>> jobNameMap) {
		fileJobNameMap.putAll(jobNameMap);
	}

	/**
	 * Resolves a job UID by name, first from this batch's dbJobNameMap under
	 * "entity::category::name", then from the database. Any lookup failure is swallowed and gives
	 * null.
	 */
	private String checkJobIsExist(Connection con, String bName, String cName, String jName) {
		String retUid = null;
		retUid = dbJobNameMap.get(bName + "::" + cName + "::" + jName);
		if (retUid != null) {
			return retUid;
		}
		// The chained find* calls throw on the first missing level, which ends up as null here.
		try {
			String bUid = this.findBusEntityUidByName(con, bName);
			String cUid = this.findCategoryUidByName(con, bUid, cName);
			retUid = this.findJobUidByName(con, cUid, jName);
		} catch (Exception e) {
		}
		return retUid;
	}

	/**
	 * Same lookup for flows; the batch map is shared, so a job of the same full name imported in
	 * this batch also matches.
	 */
	private String checkFlowIsExist(Connection con, String bName, String cName, String jName) {
		String retUid = null;
		retUid = dbJobNameMap.get(bName + "::" + cName + "::" + jName);
		if (retUid != null) {
			return retUid;
		}
		try {
			String bUid = this.findBusEntityUidByName(con, bName);
			String cUid = this.findCategoryUidByName(con, bUid, cName);
			retUid = this.findFlowUidByName(con, cUid, jName);
		} catch (Exception e) {
		}
		return retUid;
	}

	/**
	 * Same lookup for DAGs, with the same shared batch map.
	 */
	private String checkJobDAGIsExist(Connection con, String bName, String cName, String jName) {
		String retUid = null;
		retUid = dbJobNameMap.get(bName + "::" + cName + "::" + jName);
		if (retUid != null) {
			return retUid;
		}
		try {
			String bUid = this.findBusEntityUidByName(con, bName);
			String cUid = this.findCategoryUidByName(con, bUid, cName);
			retUid = this.findDAGUidByName(con, cUid, jName);
		} catch (Exception e) {
		}
		return retUid;
	}

	/**
	 * Inserts the parked dependency rules of newly added jobs. Each row's depjobuid is a file UID,
	 * mapped to names through fileJobNameMap and then to a target UID; the row's jobuid and
	 * depjobuid are rewritten in place and inserted unless the same record exists. Missing
	 * dependencies are reported, and only real insertions are logged.
	 */
	private Map<String, List<String>> checkAddDependency(Connection con, ImportJobUtil util, String logfile) {
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, List<RowVO>> entry : addDependencyMap.entrySet()) {
			String jobFullName = entry.getKey();
			// The owning job's target UID recorded when it was imported.
			String dbJobUid = dbJobNameMap.get(jobFullName);
			List<RowVO> rowList = entry.getValue();
			for (RowVO row : rowList) {
				Map<String, String> colMap = row.getMapColumns();
				// depjobuid still holds the UID from the file at this point.
				String jobUid = colMap.get("depjobuid");
				String rule = colMap.get("rule");
				Map<String, String> jobNameMap = fileJobNameMap.get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				// Example: depjobuid U in the file maps to Sales, Daily, Extract; the target UID
				// of Sales::Daily::Extract then replaces U.
				String depJobUid = this.checkJobIsExist(con, jobBName, jobCName, jobJName);
				if (depJobUid == null) {
					appendToMap(retMap, jobFullName, "\tJob [" + jobFullName + "] dependency Job [" + jobBName + "::"
							+ jobCName + "::" + jobJName + "] does not exists.");
					continue;
				}
				// replace jobuid & depjobuid
				colMap.put("jobuid", dbJobUid);
				colMap.put("depjobuid", depJobUid);
				// Rows already present are left alone and produce no message.
				if (!util.checkRecordIsExist("JobDependencyRule", colMap)) {
					util.insertTable("JobDependencyRule", colMap);
					sb.append("Add job [" + jobFullName + "] dependency job [" + jobBName + "::" + jobCName + "::"
							+ jobJName + "] rule [" + rule + "]\n");
					appendToMap(retMap, jobFullName, "\tAdd job [" + jobFullName + "] dependency job [" + jobBName
							+ "::" + jobCName + "::" + jobJName + "] rule [" + rule + "]");
				}
			}
		}
		// Only the actual additions are written to the log file; missing dependencies appear only
		// in the returned map.
		this.writeDSInfoToImportLogFile(logfile, sb.toString());
		return retMap;
	}

	/**
	 * Writes the parked dependency rules of overwritten jobs: the same resolution as
	 * checkAddDependency, but an existing rule between the two jobs is deleted and the row is
	 * always inserted again, so the message says Update or Add.
	 */
	private Map<String, List<String>> checkUpdateDependency(Connection con, ImportJobUtil util, String logfile) {
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, List<RowVO>> entry : updateDependencyMap.entrySet()) {
			String jobFullName = entry.getKey();
			String dbJobUid = dbJobNameMap.get(jobFullName);
			List<RowVO> rowList = entry.getValue();
			for (RowVO row : rowList) {
				Map<String, String> colMap = row.getMapColumns();
				String jobUid = colMap.get("depjobuid");
				String rule = colMap.get("rule");
				Map<String, String> jobNameMap = fileJobNameMap.get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String depJobUid = this.checkJobIsExist(con, jobBName, jobCName, jobJName);
				if (depJobUid == null) {
					appendToMap(retMap, jobFullName, "\tJob [" + jobFullName + "] dependency Job [" + jobBName + "::"
							+ jobCName + "::" + jobJName + "] does not exists.");
					continue;
				}
				// replace jobuid & depjobuid
				colMap.put("jobuid", dbJobUid);
				colMap.put("depjobuid", depJobUid);
				boolean isExistDep = false;
				// The rule is deleted by the job pair rather than by the full record, and is then
				// reinserted from the file row.
				if (util.checkRecordIsExist("JobDependencyRule", colMap)) {
					isExistDep = true;
					util.deleteDependency(dbJobUid, depJobUid);
				}
				util.insertTable("JobDependencyRule", colMap);
				sb.append("Update job [" + jobFullName + "] dependency job [" + jobBName + "::" + jobCName + "::"
						+ jobJName + "] rule [" + rule + "]\n");
				// Every written row is logged as Update, but the returned message distinguishes
				// Update from Add.
				appendToMap(retMap, jobFullName,
						"\t" + (isExistDep ? "Update" : "Add") + " job [" + jobFullName + "] dependency job [" + jobBName
								+ "::" + jobCName + "::" + jobJName + "] rule [" + rule + "]");
			}
		}
		this.writeDSInfoToImportLogFile(logfile, sb.toString());
		return retMap;
	}

	/**
	 * Inserts parked downstream rows of added jobs, flows and DAGs. The downstream UID is resolved
	 * by name as a job, then a flow, then a DAG; rows are rewritten in place and inserted only if
	 * absent.
	 */
	private Map<String, List<String>> checkAddStream(Connection con, ImportJobUtil util, String logfile) {
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, List<RowVO>> entry : addStreamMap.entrySet()) {
			String jobFullName = entry.getKey();
			String dbJobUid = dbJobNameMap.get(jobFullName);
			List<RowVO> rowList = entry.getValue();
			for (RowVO row : rowList) {
				Map<String, String> colMap = row.getMapColumns();
				String jobUid = colMap.get("streamjobuid");
				Map<String, String> jobNameMap = fileJobNameMap.get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				// The job lookup comes first, so a job wins over a flow or DAG with the same full
				// name.
				String streamJobUid = this.checkJobIsExist(con, jobBName, jobCName, jobJName);
				if (streamJobUid == null) {
					streamJobUid = this.checkFlowIsExist(con, jobBName, jobCName, jobJName);
				}
				if (streamJobUid == null) {
					streamJobUid = this.checkJobDAGIsExist(con, jobBName, jobCName, jobJName);
				}
				if (streamJobUid == null) {
					appendToMap(retMap, jobFullName, "\tJob [" + jobFullName + "] down stream job/flow/jobdag ["
							+ jobBName + "::" + jobCName + "::" + jobJName + "] does not exists.");
					continue;
				}
				// replace jobuid & streamjobuid
				colMap.put("jobuid", dbJobUid);
				colMap.put("streamjobuid", streamJobUid);
				// Existing JobStream records are left as they are.
				if (!util.checkRecordIsExist("JobStream", colMap)) {
					util.insertTable("JobStream", colMap);
					sb.append("Add job [" + jobFullName + "] down stream job/flow/jobdag [" + jobBName + "::" + jobCName
							+ "::" + jobJName + "]\n");
					appendToMap(retMap, jobFullName, "\tAdd job [" + jobFullName + "] down stream job/flow/jobdag ["
							+ jobBName + "::" + jobCName + "::" + jobJName + "]");
				}
			}
		}
		this.writeDSInfoToImportLogFile(logfile, sb.toString());
		return retMap;
	}

	// Resolves each pending downstream job/flow/jobdag by name and writes it to JobStream.
	private Map<String, List<String>> checkUpdateStream(Connection con, ImportJobUtil util, String logfile) {
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		StringBuffer sb = new StringBuffer();
		for(Entry<String, List<RowVO>> entry : updateStreamMap.entrySet()) {
			String jobFullName = entry.getKey();
			String dbJobUid = dbJobNameMap.get(jobFullName);
			List<RowVO> rowList = entry.getValue();
			for(RowVO row : rowList) {
				Map<String, String> colMap = row.getMapColumns();
				String jobUid = colMap.get("streamjobuid");
				Map<String, String> jobNameMap = fileJobNameMap.get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String streamJobUid = checkJobIsExist(con, jobBName, jobCName, jobJName);
				if(streamJobUid == null) {
					streamJobUid = checkFlowIsExist(con, jobBName, jobCName, jobJName);
				}
				if(streamJobUid == null) {
					streamJobUid = checkJobDAGIsExist(con, jobBName, jobCName, jobJName);
				}
				if(streamJobUid == null) {
					appendToMap(retMap, jobFullName, 
							"\tJob [" + jobFullName + "] down stream job/flow/jobdag [" + jobBName + "::" + jobCName + "::" + jobJName + "] does not exists.");
					continue;
				}
				// The row is rewritten to the owning object's target UID and the resolved
				// downstream UID.
				colMap.put("jobuid", dbJobUid);
				colMap.put("streamjobuid", streamJobUid);
				boolean isExistStream = false;
				// An existing link between the pair is deleted and then inserted again from the
				// file row.
				if(util.checkRecordIsExist("JobStream", colMap)) {
					isExistStream = true;
					util.deleteJobStream(dbJobUid, streamJobUid);
				}
				// The log line always says Update; the returned message tells Update from Add.
				util.insertTable("JobStream", colMap);
				sb.append("Update job [" + jobFullName 
							+ "] down stream job/flow/jobdag [" + jobBName + "::" + jobCName + "::" + jobJName + "]\n");
				appendToMap(retMap, jobFullName, 
							"\t" + (isExistStream ? "Update" : "Add") + " job [" + jobFullName 
							+ "] down stream job/flow/jobdag [" + jobBName + "::" + jobCName + "::" + jobJName + "]\n");
			}
		}
		writeDSInfoToImportLogFile(logfile, sb.toString());
		return retMap;
	}
	/**
	 * Appends a message to the list kept under name, creating the list on first use.
	 */
	private void appendToMap(Map<String, List<String>> map, String name, String log) {
		List<String> list = map.get(name);
		if(list == null) {
			list = new ArrayList<String>();
			map.put(name, list);
		}
		list.add(log);
	}

	/**
	 * Re-keys per-job messages by import file name: one job's messages are joined, each followed
	 * by a newline, into one string and appended under its file, so a file with two jobs gets two
	 * strings.
	 */
	private void addToFileResultMap(Map<String, List<String>> retMap, Map<String, List<String>> dataMap) {
		for(Entry<String, List<String>> entry : dataMap.entrySet()) {
			String jobFullName = entry.getKey();
			// Every job in the pending maps had its file recorded when its rows were parked.
			String fileName = fileMap.get(jobFullName);
			List<String> list = entry.getValue();
			StringBuffer sb = new StringBuffer();
			for(String log : list) {
				sb.append(log + "\n");
			}
			appendToMap(retMap, fileName, sb.toString());
		}
	}

	/**
	 * Exports aliases without a UID map.
	 */
	@Override
	public Map<String, Object> exportAlias(List<String> uidList) {
		return exportAlias(uidList, null);
	}

	/**
	 * Exports aliases by UID, with an optional UID map passed to exportDao unchanged, as resource
	 * XML.
	 */
	@Override
	public Map<String, Object> exportAlias(List<String> uidList, Map<String, List<String>> uidMap) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportAlias(uidList, uidMap);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch(Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if(con != null) {
					con.close();
				}
			} catch (SQLException e) {
	
			}
		}
		return resultMap;
	}

	/**
	 * Exports entity-level variables by UID as resource XML.
	 */
	@Override
	public Map<String, Object> exportBusEntityVariable(List<String> uidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportBusEntityVariable(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch(Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if(con != null) {
					con.close();
				}
			} catch (SQLException e) {
	
			}
		}
		return resultMap;
	}

	/**
	 * Exports meta database entries by UID as resource XML.
	 */
	@Override
	public Map<String, Object> exportMetaDB(List<String> uidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportMetaDB(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch(Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if(con != null) {
					con.close();
				}
			} catch (SQLException e) {
	
			}
		}
		return resultMap;
	}

	/**
	 * Exports category-level variables by UID as resource XML.
	 */
	@Override
	public Map<String, Object> exportCategoryVariable(List<String> uidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportCategoryVariable(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch(Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if(con != null) {
					con.close();
				}
			} catch (SQLException e) {
	
			}
		}
		return resultMap;
	}

	/**
	 * Exports permissions of the given users and roles as resource XML.
	 */
	@Override
	public Map<String, Object> exportPermission(List<String> userList, List<String> roleList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			// The exportDao method is named exprotPermission; it receives both lists in one call.
			exportDao.exprotPermission(userList, roleList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch(Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if(con != null) {
					con.close();
				}
			} catch (SQLException e) {
	
			}
		}
		return resultMap;
	}

	/**
	 * Exports roles by UID as resource XML.
	 */
	@Override
	public Map<String, Object> exportRole(List<String> uidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportRole(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch(Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if(con != null) {
					con.close();
				}
			} catch (SQLException e) {
	
			}
		}
		return resultMap;
	}

	/**
	 * Exports users by UID as resource XML.
	 */
	@Override
	public Map<String, Object> exportUser(List<String> uidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportUser(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch(Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if(con != null) {
					con.close();
				}
			} catch (SQLException e) {
	
			}
		}
		return resultMap;
	}

	/**
	 * Exports user groups by UID through exportGroup as resource XML.
	 */
	@Override
	public Map<String, Object> exportUserGroup(List<String> uidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportGroup(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
			resultMap.put("result", true);
			resultMap.put("data", resultData);
		} catch(Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if(con != null) {
					con.close();
				}
			} catch (SQLException e) {
	
			}
		}
		return resultMap;
	}

	/**
	 * Vets one object's references before import and may rewrite its main row: agent, domain,
	 * frequency, file source, connections, working calendars, link job and pluginlets, then
	 * downstream and dependency targets. Returns "ERROR" and "WARNING" always, "TITLE" and "INFO"
	 * on error, "TITLE" and "WARNINFO" on warning, and "AliasFsRealUid" when a file source alias
	 * resolves. For example a missing domain gives TITLE "-Job [Sales::Daily::Load]\n" and INFO
	 * "\tCan't find the domain [D1].\n".
	 */
	@SuppressWarnings("unchecked")
	private Map<String,Object> checkAllAliasAndResource(List<TableVO> tableList, ImportXMLUtil resourceUtil, ImportUtil jobDBUtil,
			Connection con, String targetEntityName, String targetCategoryName, String type, String jobSourceFullName,
			OptionSetting option, CheckAccessRight accessRight, boolean isExcludeResource, boolean isOverwriteDep,
			boolean isOverwriteStream, boolean onlyDepStream) throws Exception {
		Map<String,Object> retMap = new HashMap<String, Object>();
		boolean hasError = false;
		boolean hasWarning = false;

		StringBuffer errorAliasSB = new StringBuffer();
		StringBuffer warningSB = new StringBuffer();
		// Full name used in titles and messages; it depends on which entity lookup below succeeds.
		String jobFullName = "";
		String busName = resourceUtil.getBusEntityName(tableList);
		String cateName = resourceUtil.getCategoryName(tableList);
		String name = "";
		TableVO mainTable = null;
		// type picks the name source and the main table: "Job", "Flow", "DAG", "StreamJob" or
		// "StreamApi". Any other value leaves the main table null.
		if ("Job".equals(type)) {
			name = resourceUtil.getJobName(tableList);
			mainTable = ImportUtil.getTableVO("Job", tableList);
		} else if ("Flow".equals(type)) {
			name = resourceUtil.getFlowName(tableList);
			mainTable = ImportUtil.getTableVO("JobFlow", tableList);
		} else if ("DAG".equals(type)) {
			name = resourceUtil.getDAGName(tableList);
			mainTable = ImportUtil.getTableVO("JobDAG", tableList);
		} else if ("StreamJob".equals(type)) {
			name = resourceUtil.getStreamJobName(tableList);
			mainTable = ImportUtil.getTableVO("streamjob.streamjob", tableList);
		} else if ("StreamApi".equals(type)) {
			name = resourceUtil.getStreamApiName(tableList);
			mainTable = ImportUtil.getTableVO("streamjob.api", tableList);
		}

		String busEntityUid = "";
		// Alias lookups need an entity scope: the target entity when one is given, else the file's
		// entity.
		if (!"StreamJob".equals(type) && !"StreamApi".equals(type)) {
			try {
				if (targetEntityName != null) {
					busEntityUid = findBusEntityUidByName(con, targetEntityName);
					// targetEntityName is used whenever it is not null, even if targetCategoryName
					// is null.
					jobFullName = targetEntityName + "::" + targetCategoryName + "::" + name;
				} else {
					busEntityUid = findBusEntityUidByName(con, busName);
					jobFullName = busName + "::" + cateName + "::" + name;
				}
			} catch (Exception e) {
				// When the entity does not exist yet, busEntityUid stays empty and the caller's
				// source full name is used in messages.
				jobFullName = jobSourceFullName;
			}
		} else {
			// Stream jobs and APIs have no entity; their aliases are looked up in the "global"
			// scope.
			busEntityUid = "global";
			jobFullName = name;
		}

		// With onlyDepStream the object itself is not imported, so checks 1 to 7 are skipped and
		// only the stream and dependency checks run.
		if (!onlyDepStream) {
			// 1.check JCSAgent Table
			String agentUid = ImportUtil.getColumn("AgentUID", mainTable);
			// "$" marks an alias, which must exist in the entity scope; an error is raised but
			// nothing is rewritten.
			if (agentUid != null && agentUid.startsWith("$")) {
				if (!jobDBUtil.jcsAgentAliasIsExist(busEntityUid, agentUid)) {
					errorAliasSB.append("\tCan't find the alias jcsagent [" + agentUid + "].\n");
					hasError = true;
				}
			} else if (agentUid != null && !agentUid.trim().isEmpty()) {
				// A real agent UID needs the agent name from the file's JCSAgent table; a match
				// found by UID and name replaces "agentuid" in the first main row.
				String agentName = ImportUtil.getColumn("JCSAgent", "AgentName", tableList);
				if (agentName == null) {
					errorAliasSB.append("\tCan't find the jcsagent [" + agentUid + "].\n");
					hasError = true;
				} else {
					String newAgentUid = jobDBUtil.jcsAgentIsExist(agentUid, agentName);
					if (newAgentUid == null) {
						errorAliasSB.append("\tCan't find the jcsagent [" + agentName + "].\n");
						hasError = true;
					} else {
						mainTable.getRow().get(0).getMapColumns().put("agentuid", newAgentUid);
					}
				}
			}

			// 2.check Domain Table
			String domainUid = ImportUtil.getColumn("DomainUID", mainTable);
			// Domain aliases and real domain UIDs follow the same rules as agents, using the
			// "Name" column of the file's Domain table.
			if (domainUid != null && domainUid.startsWith("$")) {
				if (!jobDBUtil.domainAliasIsExist(busEntityUid, domainUid)) {
					errorAliasSB.append("\tCan't find the alias domain [" + domainUid + "].\n");
					hasError = true;
				}
			} else if (domainUid != null && !domainUid.trim().isEmpty()) {
				String domainName = ImportUtil.getColumn("Domain", "Name", tableList);
				if (domainName == null) {
					errorAliasSB.append("\tCan't find the domain [" + domainUid + "].\n");
					hasError = true;
				} else {
					String newDomainUid = jobDBUtil.domainIsExist(domainUid, domainName);
					if (newDomainUid == null) {
						errorAliasSB.append("\tCan't find the domain [" + domainName + "].\n");
						hasError = true;
					} else {
						mainTable.getRow().get(0).getMapColumns().put("domainuid", newDomainUid);
					}
				}
			}

			// 3.check Frequency Table
			String freqUid = ImportUtil.getColumn("FrequencyUID", mainTable);
			// Frequency aliases are always checked, but a real frequency is checked only with
			// excluded resources, since otherwise the file brings it along; the match is by name
			// only and nothing is rewritten.
			if (freqUid != null && freqUid.startsWith("$")) {
				if (!jobDBUtil.frequencyAliasIsExist(busEntityUid, freqUid)) {
					errorAliasSB.append("\tCan't find the alias frequency [" + freqUid + "].\n");
					hasError = true;
				}
			} else if (freqUid != null && !freqUid.trim().isEmpty() && isExcludeResource) {
				List<TableVO> freqList = resourceUtil.getFrequency(freqUid);
				String freqName = ImportUtil.getColumn("Frequency", "FrequencyName", freqList);
				if (freqName == null) {
					errorAliasSB.append("\tCan't find the frequency [" + freqUid + "].\n");
					hasError = true;
				} else {
					String newFreqUid = jobDBUtil.frequencyIsExist(freqName);
					if (newFreqUid == null) {
						errorAliasSB.append("\tCan't find the frequency [" + freqName + "].\n");
						hasError = true;
					}
				}
			}

			// 4.check FileSource Table
			String fsUid = ImportUtil.getColumn("FileSourceUID", mainTable);
			// A file source alias resolves to a real UID, which is returned as "AliasFsRealUid"
			// for the insert and update calls.
			if (fsUid != null && fsUid.startsWith("$")) {
				String aliasFsRealUid = jobDBUtil.filesourceAliasIsExist(busEntityUid, fsUid);
				if (aliasFsRealUid == null) {
					errorAliasSB.append("\tCan't find the alias filesource [" + fsUid + "].\n");
					hasError = true;
				} else {
					retMap.put("AliasFsRealUid", aliasFsRealUid);
				}
			} else if (fsUid != null && !fsUid.trim().isEmpty() && isExcludeResource) {
				// Like frequencies, a real file source is checked by name only when resources are
				// excluded.
				List<TableVO> fsList = resourceUtil.getFileSource(fsUid);
				String fsName = ImportUtil.getColumn("FileSource", "FileSourceName", fsList);
				if (fsName == null) {
					errorAliasSB.append("\tCan't find the filesource [" + fsUid + "].\n");
					hasError = true;
				} else {
					String newFsUid = jobDBUtil.filesourceIsExist(fsName);
					if (newFsUid == null) {
						errorAliasSB.append("\tCan't find the filesource [" + fsName + "].\n");
						hasError = true;
					}
				}
			}

			// 5.check Connection Table
			TableVO connTable = ImportUtil.getTableVO("Connection", tableList);
			// Each row of the file's Connection table is checked separately; one failing row is
			// enough to set the error flag.
			if (connTable != null) {
				List<RowVO> rows = connTable.getRow();
				for (RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					String conUid = columnMap.get("connectionuid");
					String conName = columnMap.get("connectionname");
					String conType = columnMap.get("connectiontype");

					if (conUid != null && conUid.startsWith("$")) {
						// An alias must exist, and the target connection behind it must have the
						// same type code; a mismatch is reported with full type names.
						if (!jobDBUtil.connectionAliasIsExist(busEntityUid, conUid)) {
							errorAliasSB.append("\tCan't find the alias connection [" + conUid + "].\n");
							hasError = true;
						} else {
							// if connection alias exist, check connection
							// type
							String tcName = jobDBUtil.getTargetConnNameByAlias(busEntityUid, conUid);
							// getConnFullTypeName turns the codes into labels for the message,
							// e.g. "J" into JDBC.
							String targetType = jobDBUtil.getTargetConnectionType(tcName);
							if (!targetType.equals(conType)) {
								errorAliasSB.append("\tAlias name(" + conUid + "), source connection type("
										+ getConnFullTypeName(conType) + ") and target connection type("
										+ getConnFullTypeName(targetType) + ") are not match.\n");
								hasError = true;
							}
						}
					} else if (conUid != null && option.getConnectionMode() == OptionSetting.ADD) {
						// in add mode an existing target connection must have the same type;
						// with excluded resources the connection must exist in db
						String targetType = jobDBUtil.getTargetConnectionType(conName);
						// In add mode a target connection with the same name must have the same
						// type; with excluded resources it must also exist.
						if (targetType != null && !targetType.equals(conType)) {
							errorAliasSB.append("\tConnection name(" + conName + "), source connection type("
									+ getConnFullTypeName(conType) + ") and target connection type("
									+ getConnFullTypeName(targetType) + ") are not match.\n");
							hasError = true;
						} else if (isExcludeResource) {
							String newConnUid = jobDBUtil.connectionIsExist(conName);
							if (newConnUid == null) {
								errorAliasSB.append("\tCan't find the connection [" + conName + "].\n");
								hasError = true;
							}
						}
					} else if (conUid != null && !conUid.trim().isEmpty() && isExcludeResource) {
						// In other connection modes the connection is only required to exist, and
						// only when resources are excluded.
						String newConnUid = jobDBUtil.connectionIsExist(conName);
						if (newConnUid == null) {
							errorAliasSB.append("\tCan't find the connection [" + conName + "].\n");
							hasError = true;
						}
					}
				}
			}

			// 5.check WorkingCalendar Table
			Map<String, List<TableVO>> wcMap = resourceUtil.getWcalendarTableMap();
			// All working calendars in the file are checked, not just those this object uses, and
			// every row of each.
			if (wcMap != null && wcMap.size() != 0) {
				for (Map.Entry<String, List<TableVO>> entry : wcMap.entrySet()) {
					List<TableVO> wcList = entry.getValue();
					TableVO wcTable = ImportUtil.getTableVO("WorkingCalendar", wcList);
					List<RowVO> rows = wcTable.getRow();
					for (RowVO row : rows) {
						Map<String, String> columnMap = row.getMapColumns();
						String wcName = columnMap.get("wcalendarname");

						// With excluded resources each calendar must exist by name; otherwise, in
						// add mode without the add right on "working-calendar-folder", it must
						// already exist so nothing new is created.
						if (isExcludeResource) {
							String newWCUid = jobDBUtil.workingCalendarIsExist(wcName);
							if (newWCUid == null) {
								errorAliasSB.append("\tCan't find the working calendar [" + wcName + "].\n");
								hasError = true;
							}
						} else if (option.getWCalendarMode() == OptionSetting.ADD
								&& !accessRight.checkAddRight("working-calendar-folder")) {
							if (!jobDBUtil.checkWCalendarNameExist(wcName)) {
								errorAliasSB.append("\tYou don't have permission to add workingCalendar [" + wcName + "].\n");
								hasError = true;
							}
						}
					}
				}
			}

			// 6.check RefJobUID in Job table (link job)
			String refJobUid = ImportUtil.getColumn("RefJobUID", mainTable);
			// A link job's RefJobUID is resolved through the file's name map to a target job,
			// which replaces "refjobuid" in the first main row.
			if (refJobUid != null && !refJobUid.trim().isEmpty()) {
				Map<String, String> jobNameMap = resourceUtil.getJobNameMap().get(refJobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String dbRefJobUid = checkJobIsExist(con, jobBName, jobCName, jobJName);
				if (dbRefJobUid == null) {
					errorAliasSB.append("\tJob [" + jobFullName + "] link job [" + jobBName + "::" + jobCName + "::"
							+ jobJName + "] does not exists.\n");
					hasError = true;
				} else {
					mainTable.getRow().get(0).getMapColumns().put("refjobuid", dbRefJobUid);
				}
			}

			// 7.check Pluginlet Table
			TableVO pluginletTable = ImportUtil.getTableVO("Pluginlet", tableList);
			// Pluginlets are compared by MD5: a mismatch with a same-named target pluginlet is
			// only a warning.
			if (pluginletTable != null) {
				List<RowVO> rows = pluginletTable.getRow();
				for (RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					String pluginletUid = columnMap.get("pluginletuid");
					String pluginletName = columnMap.get("pluginletname");
					String md5 = columnMap.get("md5");

					if (pluginletUid != null && option.getPluginletMode() == OptionSetting.ADD) {
						String dbMD5 = jobDBUtil.getTargetPluginletMD5(pluginletName);
						// Example: file md5 "a1" and target "b2" give a warning; a target without
						// the pluginlet and no pluginlet data in the file gives an error if none
						// exists by name.
						if (dbMD5 != null && !dbMD5.equals(md5)) {
							warningSB.append("\tPluginlet [" + pluginletName + "], source plubinlet md5 (" + md5
									+ ") and target plubinlet md5(" + dbMD5 + ") are not match.\n");
							hasWarning = true;
						} else if (isExcludeResource || (dbMD5 == null && resourceUtil.getPluginlet(pluginletUid) == null)) {
							String newPluginletUid = jobDBUtil.pluginletIsExist(pluginletName);
							if (newPluginletUid == null) {
								errorAliasSB.append("\tCan't find the plubinlet [" + pluginletName + "].\n");
								hasError = true;
							}
						}
					} else if (pluginletUid != null && !pluginletUid.trim().isEmpty() && isExcludeResource) {
						// In other pluginlet modes, the pluginlet must exist by name only when
						// resources are excluded.
						String newPluginletUid = jobDBUtil.pluginletIsExist(pluginletName);
						if (newPluginletUid == null) {
							errorAliasSB.append("\tCan't find the plubinlet [" + pluginletName + "].\n");
							hasError = true;
						}
					}
				}
			}
		}

		// 8.if selected DownStreamJob check DownStreamJob exist
		TableVO streamTable = ImportUtil.getTableVO("JobStream", tableList);
		// Every downstream target named in the file must already resolve, as a job, flow or DAG,
		// so the second pass can link it.
		if (isOverwriteStream && streamTable != null && streamTable.getRow() != null) {
			for (RowVO row : streamTable.getRow()) {
				String jobUid = row.getMapColumns().get("streamjobuid");
				Map<String, String> jobNameMap = resourceUtil.getJobNameMap().get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String streamJobUid = checkJobIsExist(con, jobBName, jobCName, jobJName);
				if (streamJobUid == null)
					streamJobUid = checkFlowIsExist(con, jobBName, jobCName, jobJName);
				if (streamJobUid == null)
					streamJobUid = checkJobDAGIsExist(con, jobBName, jobCName, jobJName);
				if (streamJobUid == null) {
					errorAliasSB.append("\tJob [" + jobFullName + "] down stream job/flow/jobdag [" + jobBName + "::"
							+ jobCName + "::" + jobJName + "] does not exists.\n");
					hasError = true;
				}
			}
		}

		// 9.if selected DependencyJob check DependencyJob exist
		TableVO dependencyTable = ImportUtil.getTableVO("JobDependencyRule", tableList);
		// Every dependency target must already resolve as a job; flows and DAGs are not searched
		// here.
		if (isOverwriteDep && dependencyTable != null && dependencyTable.getRow() != null) {
			for (RowVO row : dependencyTable.getRow()) {
				String jobUid = row.getMapColumns().get("depjobuid");
				Map<String, String> jobNameMap = resourceUtil.getJobNameMap().get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String depJobUid = checkJobIsExist(con, jobBName, jobCName, jobJName);
				if (depJobUid == null) {
					errorAliasSB.append("\tJob [" + jobFullName + "] down dependency Job [" + jobBName + "::" + jobCName
							+ "::" + jobJName + "] does not exists.\n");
					hasError = true;
				}
			}
		}

		// ERROR and WARNING are always set, so callers may unbox them without null checks.
		retMap.put("ERROR", hasError);
		if (hasError) {
			retMap.put("TITLE", "-" + type + " [" + jobFullName + "]\n");
			retMap.put("INFO", errorAliasSB.toString());
		}
		retMap.put("WARNING", hasWarning);
		// With both errors and warnings TITLE is written twice with the same text.
		if (hasWarning) {
			retMap.put("TITLE", "-" + type + " [" + jobFullName + "]\n");
			retMap.put("WARNINFO", warningSB.toString());
		}
		return retMap;
	}
	
	/**
	 * Returns every variable name referenced as ${NAME} in the given column, upper-cased,
	 * duplicates kept. The text is split on "${" and each part that contains "}" contributes what
	 * comes before its first "}"; for example "a ${x}-${Yz}" splits into "a ", "x}-", "Yz}" and
	 * yields X and YZ.
	 */
	private List<String> getVarList(TableVO table, String inColumnName) {
		List<String> retList = new ArrayList<String>();
		for (RowVO row : table.getRow()) {
			String data = row.getMapColumns().get(inColumnName);
			String[] StringPair = data.split("\\$\\{");
			for (String str : StringPair) {
				if (str.indexOf("}") > -1) {
					String temp = str.substring(0, str.indexOf("}")).toUpperCase();
					retList.add(temp);
				}
			}
		}
		return retList;
	}

	/**
	 * Exports, as XML, every object that getDependencyJobAndStreamJob returns for a job with both
	 * relation flags off and no UID sets. Each entry is exported as a job whatever its JobType;
	 * "L" entries go to "linkJobs", the rest to "relationJobs". One ExportDAO serves all entries,
	 * and a failing entry fails the whole call.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> checkIsLinkJob(Connection con, String jobUid, boolean isLastVersion, CheckAccessRight accessRight)
			throws Exception {
		ExportDAO exportDao = new ExportDAO(con);
		// Relation flags are off and both UID sets are null; the returned list decides which
		// related jobs appear.
		List<Map<String, String>> depList = exportDao.getDependencyJobAndStreamJob(jobUid, false, null, false, null, isLastVersion);
		Map<String, String> depJobMap = new HashMap<String, String>();
		Map<String, String> linkJobMap = new HashMap<String, String>();

		for (Map<String, String> job : depList) {
			String eUid = job.get("EntityUid");
			String cUid = job.get("CategoryUid");
			String jUid = job.get("JobUid");
			String bName = job.get("EntityName");
			String cName = job.get("CategoryName");
			String jName = job.get("JobName");
			String jType = job.get("JobType");
			
			List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
			// Each entry is exported through startExportJob, so flow or DAG entries are not
			// handled differently here.
			depJobList.add(startExportJob(exportDao, eUid, cUid, jUid, isLastVersion, accessRight));

			Map<String, String> jobFullNameMap = exportDao.getFullNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			Set<String> variableSet = exportDao.getVariableSet();
			String depJobXml = ParseDataToXML.parseJobData(depJobList, jUid, exportDao.getDBVersion(), jobFullNameMap, resource, jobBusEntityNameMap,
					jobCategoryNameMap, jobNameMap, variableSet, true);
			if("L".equals(jType))
				linkJobMap.put(bName + "_" + cName + "_" + jName, depJobXml);
			else
				depJobMap.put(bName + "_" + cName + "_" + jName, depJobXml);
		}
		Map<String, Object> retMap = new HashMap<String, Object>();
		retMap.put("relationJobs", depJobMap);
		retMap.put("linkJobs", linkJobMap);
		return retMap;
	}

	/**
	 * Warns about each variable the file uses that is not defined in the target for the given
	 * domain, entity, category and job. Returns an empty string when all exist; for example file
	 * variables HOME and RUN_DATE with only HOME in the target give one warning line for RUN_DATE.
	 */
	protected String checkResourceVariable(ImportUtil jobDBUtil, Set<String> varSet, 
			String domainUid, String busEntityUid, String categoryUid, String jobUid) {
		// The set of target variables visible in these scopes comes from the import helper.
		Set<String> dbVarSet = jobDBUtil.getVariable(domainUid, busEntityUid, categoryUid, jobUid);
		StringBuffer warningSB = new StringBuffer();
		for (String var : varSet) {
			if (!dbVarSet.contains(var))
				warningSB.append("\tVariable (${" + var + "}) not exist in trinity repository.\n");
		}
		return warningSB.toString();
	}

	/**
	 * Maps a one-letter connection type code to its label for error messages; an unknown or null
	 * code gives an empty string. For example "G" gives MongoDB and "E" Elasticsearch.
	 */
	private String getConnFullTypeName(String type) {
		if ("F".equals(type))
			return "FTP";
		if ("J".equals(type))
			return "JDBC";
		if ("D".equals(type))
			return "Database";
		if ("M".equals(type))
			return "Mail";
		if ("S".equals(type))
			return "Sap";
		if ("H".equals(type))
			return "Hadoop";
		if ("N".equals(type))
			return "Notes";
		if ("O".equals(type))
			return "OS Account";
		if ("G".equals(type))
			return "MongoDB";
		if ("C".equals(type))
			return "Cassandra";
		if ("R".equals(type))
			return "OrientDB";
		if ("L".equals(type))
			return "Solr";
		if ("E".equals(type))
			return "Elasticsearch";
		return "";
	}

	/**
	 * Finds what a name in a category refers to: a job first, then a flow, then a DAG. A job
	 * returns getJobType's label, which is "Job", "LinkJob" or an empty string; a flow returns
	 * "Flow" and a DAG "JobDAG". If none matches an Exception naming the item is thrown.
	 */
	@Override
	public String getJFType(String busName, String cateName, String name) throws Exception {
		// The connection is opened outside the try and closed in finally; entity and category
		// lookups throw straight to the caller.
		Connection con = ConnectionUtil.getConnection();
		try {
			/*Bus Entity Name*/
			String entityUid = findBusEntityUidByName(con, busName);
			/*Category Name*/
			String cateUid = findCategoryUidByName(con, entityUid, cateName);
			/*1. Find Job Name*/
			try {
				// Name lookup failures are ignored so the next kind can be tried.
				String jobUid = findJobUidByName(con, cateUid, name);
				return getJobType(con, jobUid);
			} catch (Exception e) {/*Nothing to do*/}
			
			/*2. Find Flow Name*/
			try {
				@SuppressWarnings("unused")
				String flowUid = findFlowUidByName(con, cateUid, name);
				return "Flow";
			} catch (Exception e) {/*Nothing to do*/}
			
			/*3. Find JobDAG Name*/
			try {
				@SuppressWarnings("unused")
				String dagUid = findDAGUidByName(con, cateUid, name);
				return "JobDAG";
			} catch (Exception e) {/*Nothing to do*/}
			
			// Reached only when no job, flow or DAG has that name in the category.
			throw new Exception("Can't find Job/Flow/JobDAG '" + name + "'");
		} finally {
			if (con != null) {
				con.close();
			}
			
		}
	}

	/**
	 * Lists every job, flow and DAG in a category as "type:name" keys; see getJobTypeByCategory. A
	 * missing entity or category throws.
	 */
	@Override
	public Map<String, String> getJFType(String busName, String cateName) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		try {
			/*Bus Entity Name*/
			String entityUid = findBusEntityUidByName(con, busName);
			/*Category Name*/
			String cateUid = findCategoryUidByName(con, entityUid, cateName);
			
			return getJobTypeByCategory(con, cateUid);
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}

	/**
	 * Lists every category of an entity with its getJobTypeByCategory map, keyed by category name.
	 * An error while listing categories is swallowed and the categories gathered so far are
	 * returned.
	 */
	@Override
	public Map<String, Map<String, String>> getJFType(String busName) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		Map<String, Map<String, String>> retMap = new HashMap<String, Map<String, String>>();
		try {
			/*Bus Entity Name*/
			String entityUid = findBusEntityUidByName(con, busName);
			/*All Categories of the Bus Entity*/
			try {
				IDBJobCategory dbJobCategory = new DBJobCategory();
				Vector<Map<String, Object>> vectors = new Vector<Map<String,Object>>();
				dbJobCategory.getRecordsByEntity(con, entityUid, vectors);
				for (Map<String, Object> record : vectors) {
					String cateName = (String) record.get("CategoryName");
					String cateUid = (String) record.get("CategoryUID");
					// Each category's contents come from getJobTypeByCategory on the same
					// connection.
					retMap.put(cateName, getJobTypeByCategory(con, cateUid));
				}
			} catch (Exception e) {/*Nothing to do*/}
			
			return retMap;
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}
	
	/**
	 * Translates a job's JobType column: "1" gives "Job", "L" gives "LinkJob", anything else,
	 * including a missing record, an empty string.
	 */
	private String getJobType(Connection con, String jobUid) throws Exception {
		IDBJob dbJob = new DBJob();
		Map<String, Object> record = new HashMap<String, Object>();
		dbJob.getRecord(con, jobUid, record);
		
		String type = (String) record.get("JobType");
		if ("1".equals(type))
			return "Job";
		if ("L".equals(type))
			return "LinkJob";
		return "";
	}

	/**
	 * Dispatches on type: "streamjob", "api", "streamjobcategory" or "apicategory". Any other
	 * value, including null, throws IllegalArgumentException.
	 */
	@Override
	public Map<String, String> getSDMType(String type, String cateName, String name) throws Exception {
		if ("streamjob".equals(type)) {
			return getStreamJobType(cateName, name);
		} else if ("api".equals(type)) {
			return getStreamApiType(cateName, name);
		} else if ("streamjobcategory".equals(type)) {
			return getStreamJobCategory(cateName);
		} else if ("apicategory".equals(type)) {
			return getStreamApiCategory(cateName);
		} else {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Returns stream job UIDs mapped to their names. A category path is required; with no name
	 * every job in the category is listed, otherwise only the named job, if found.
	 */
	private Map<String,String> getStreamJobType(String cateName, String name) throws Exception {
		try (Connection con = ConnectionUtil.getConnection()) {
			String cateuid;
			Map<String, String> uidMap = new HashMap<>();

			// A blank category path is rejected before any lookup.
			if (StrUtil.isBlank(cateName)) {
				throw new IllegalArgumentException("Category full path can not be empty.");
			}

			if (StrUtil.isBlank(name)) {
				// "STREAMJOB" is used directly as the root category UID; any other value is a full
				// path resolved through the full-path view.
				cateuid = "STREAMJOB".equals(cateName) ? cateName :
						new ViewStreamJobCategoryFullPathService().getByFullPath(con, cateName).getCategoryuid();
				// Collectors.toMap rejects duplicate keys and null values, so every row needs a
				// distinct jobuid and a jobname.
				uidMap.putAll((Map) DBStreamStreamJob.getInstance().getRecordsByCategory(con, cateuid).stream()
						.collect(Collectors.toMap(
								row -> row.get("jobuid"),
								row -> row.get("jobname")
						)));
			} else {
				cateuid = "STREAMJOB".equals(cateName) ? cateName :
						new ViewStreamJobCategoryFullPathService().getByFullPath(con, cateName).getCategoryuid();
				// A job missing from the category adds nothing, leaving an empty map.
				String jobuid = (String)DBStreamStreamJob.getInstance().getRecordByNameInCategory(con, cateuid, name).get("jobuid");
				if (jobuid != null) {
					uidMap.put(jobuid, name);
				}
			}

			return uidMap;
		}
	}

	/**
	 * Returns API UIDs mapped to names. A non-blank name wins and looks the API up by name alone;
	 * otherwise a non-blank category lists all its APIs; with both blank the map is empty.
	 */
	private Map<String,String> getStreamApiType(String cateName, String name) throws Exception {
		try (Connection con = ConnectionUtil.getConnection()) {
			String cateuid;
			Map<String, String> uidMap = new HashMap<>();

			if (!StrUtil.isBlank(name)) {
				String apiuid = (String)DBApi.getInstance().getByName(con, name).get("apiuid");
				if (apiuid != null) {
					uidMap.put(apiuid, name);
				}
			} else if (!StrUtil.isBlank(cateName)) {
				// "STREAMAPI" is the root category UID and is used directly; other names are
				// resolved through DBApiCategory.
				cateuid = "STREAMAPI".equals(cateName) ? cateName :
						(String)DBApiCategory.getInstance().getByName(con, cateName).get("categoryuid");
				// Collectors.toMap needs a distinct apiuid and a non-null apiname per row.
				uidMap.putAll((Map) DBApi.getInstance().getByCategory(con, cateuid).stream()
						.collect(Collectors.toMap(
								row -> row.get("apiuid"),
								row -> row.get("apiname")
						)));
			}

			return uidMap;
		}
	}
	
	/**
	 * Returns the stream job category record found by full path, with every value converted
	 * through toString.
	 */
	private Map<String,String> getStreamJobCategory(String cateName) throws Exception {
		try (Connection con = ConnectionUtil.getConnection()) {
			String cateuid = new ViewStreamJobCategoryFullPathService().getByFullPath(con, cateName).getCategoryuid();
			return (Map) DBStreamJobCategory.getInstance().getRecord(con, cateuid).entrySet().stream()
					.collect(Collectors.toMap(
							Map.Entry::getKey,
							entry -> entry.getValue() != null ? entry.getValue().toString() : null
					));	
		}
	}
	
	/**
	 * Returns the API category record found by name, with every value converted through toString.
	 */
	private Map<String,String> getStreamApiCategory(String cateName) throws Exception {
		try (Connection con = ConnectionUtil.getConnection()) {
			return (Map) DBApiCategory.getInstance().getByName(con, cateName).entrySet().stream()
					.collect(Collectors.toMap(
							Map.Entry::getKey,
							entry -> entry.getValue() != null ? entry.getValue().toString() : null
					));	
		}
	}
	
	/**
	 * Lists a category's contents as keys "<type>:<name>" with their kind as value: jobs as
	 * getJobType plus name with value "Job", flows as "Flow:" plus name and DAGs as "JobDAG:" plus
	 * name. For example a link job Ref gives "LinkJob:Ref" mapped to "Job". Each kind's failure is
	 * swallowed on its own, so the other kinds are still listed.
	 */
	private Map<String, String> getJobTypeByCategory(Connection con, String cateUid) {
		Map<String, String> retMap = new HashMap<String, String>();

		/*For Jobs*/
		try {
			IDBJob dbJob = new DBJob();
			Vector<Map<String, Object>> vectors = new Vector<Map<String,Object>>();
			dbJob.getRecordsByCategory(con, cateUid, vectors);
			for (Map<String, Object> record : vectors) {
				String jobName = (String) record.get("JobName");
				String jobUid = (String) record.get("JobUID");
				// One record query per job to read its type.
				retMap.put((getJobType(con, jobUid) + ":" + jobName), "Job");
			}
		} catch (Exception e) {/*Nothing to do*/}
		
		/*For Flows*/
		try {
			IDBJobFlow dbJobFlow = new DBJobFlow();
			Vector<Map<String, Object>> vectors = new Vector<Map<String,Object>>();
			dbJobFlow.getRecordsByCategory(con, cateUid, vectors);
			for (Map<String, Object> record : vectors) {
				String flowName = (String) record.get("FlowName");
				// Flow names are read from the "FlowName" column.
				retMap.put(("Flow:" + flowName), "Flow");
			}
		} catch (Exception e) {/*Nothing to do*/}
		
		/*For JobDAGs*/
		try {
			IDBJobDAG dbJobDAG = new DBJobDAG();
			Vector<Map<String, Object>> vectors = new Vector<Map<String,Object>>();
			dbJobDAG.getRecordsByCategory(con, cateUid, vectors);
			for (Map<String, Object> record : vectors) {
				String dagName = (String) record.get("DAGName");
				// DAG names are read from the "DAGName" column.
				retMap.put(("JobDAG:" + dagName), "JobDAG");
			}
		} catch (Exception e) {/*Nothing to do*/}
		
		return retMap;
	}
	
	/*Not Export Relations*/
	@Override
	public Map<String, Object> exportDAG(String entityName, String categoryName,
			String dagName, Map<String, Object> userRecord, boolean isLastVersion) {
		return exportDAG(entityName, categoryName, dagName, userRecord, false, null, false, null, isLastVersion);
	}
	

	/*Export JobDAG Relations*/
	@Override
	public Map<String, Object> exportDAG(String entityName, String categoryName, String dagName,
			 Map<String, Object> userRecord, boolean relationsJobDependency, Set<String> depJobUidSet, boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion) {

		// Exports one DAG by entity, category and DAG name, following the same two paths as
		// exportFlow: a plain export, or startExportRelationsDAG when any relation flag or UID set
		// is given. Failures return result FALSE with the exception message.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();

			String useruid = (String)userRecord.get("UserUID"); 
			String usertype = (String)userRecord.get("UserType"); 
			
			String entityUid = null;
			String cateUid = null;
			String dagUid = null;
			
			/*Bus Entity Name*/
			entityUid = findBusEntityUidByName(con, entityName);
			/*Category Name*/
			cateUid = findCategoryUidByName(con, entityUid, categoryName);
			
			/*JobDAG Name*/
			dagUid = findDAGUidByName(con, cateUid, dagName);
			
			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			// The export right is checked on the DAG UID; the denial text still speaks of a job.
			if (!accessRight.checkExportRight(dagUid)) {
				resultMap.put("result", Boolean.FALSE);
				resultMap.put("log", "You don't have this job permission.");
				return resultMap;
			}
						
			List<TableVO> tableList = null;
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			Map<String, String> jobFullNameMap = null;
			/* no relations */
			if (!relationsJobDependency && (depJobUidSet == null || depJobUidSet.size() == 0)
					&& !relationsJobStream && (streamJobUidSet == null || streamJobUidSet.size() == 0)) {

				// Without relations the DAG tables are rendered by parseDAGData and returned right
				// away.
				tableList = startExportDAG(exportDao, entityUid, cateUid, dagUid, isLastVersion);
				jobFullNameMap = exportDao.getFullNameMap();
				
				List<List<TableVO>> list = new ArrayList<>();
				list.add(tableList);
				
				ResourceElement resource = exportDao.getResourceTable();
				Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				Map<String, String> jobNameMap = exportDao.getJobNameMap();
				resultData = ParseDataToXML.parseDAGData(list, dagUid, exportDao.getDBVersion(), jobFullNameMap, resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
				resultMap.put("result", Boolean.TRUE);
				resultMap.put("data", resultData);
				return resultMap;
					
			}
			/* use relations */
			else {

				// The relations path copies the same five result keys as job and flow export.
				Map<String, Object> retMap = startExportRelationsDAG(con, entityUid, cateUid, dagUid, 
						relationsJobDependency, depJobUidSet, relationsJobStream, streamJobUidSet, isLastVersion, accessRight);
				resultMap.put("result", Boolean.TRUE);
				resultMap.put("data", retMap.get("MainJob"));
				resultMap.put("relationJobs", retMap.get("DepJob"));
				resultMap.put("relationFlows", retMap.get("DepFlow"));
				resultMap.put("relationDAGs", retMap.get("DepDAG"));
				resultMap.put("linkJobs", retMap.get("LinkJob"));
				return resultMap;
			}

		} catch (Exception e) {
			// Only the exception message is returned under "log".
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", e.getMessage());
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	/**
	 * DAG import with an empty diff map, resources not excluded and resource checks enforced.
	 */
	@Override
	public Map<String, Object> importDAG(String mode, String opt, String xmldata, Map<String, Object> userRecord, String jobMatchMode,
			String resourceMatchMode, String entityName, String categoryName, String dagName, String ip, String fileName) {
		
		return importDAG(mode, opt, xmldata, userRecord, jobMatchMode, resourceMatchMode, entityName, 
				categoryName, dagName, new HashMap<String, String>(), ip, fileName,
				false, true);
	}
	
	/**
	 * Adds new UUIDs to the previous defaults.
	 */
	@Override
	public Map<String, Object> importDAG(String mode, String opt, String xmldata, Map<String, Object> userRecord, String jobMatchMode,
			String resourceMatchMode, String entityName, String categoryName, String dagName,
			Map<String, String> diffColumnMap, String ip, String fileName, boolean isExcludeResource, boolean isResourceExistImportJob) {
		
		return importDAG(mode, opt, xmldata, userRecord, jobMatchMode,
				resourceMatchMode, entityName, categoryName, dagName,
				diffColumnMap, ip, fileName, isExcludeResource, isResourceExistImportJob, false);
	}
	
	/**
	 * Defaults stream overwriting to on and onlyDepStream to off.
	 */
	@Override
	public Map<String, Object> importDAG(String mode, String opt, String xmldata, Map<String, Object> userRecord, String jobMatchMode,
			String resourceMatchMode, String entityName, String categoryName, String dagName,
			Map<String, String> diffColumnMap, String ip, String fileName, boolean isExcludeResource,
			boolean isResourceExistImportJob, boolean isUseOriginalUUID) {
		
		return importDAG(mode, opt, xmldata, userRecord, jobMatchMode,
				resourceMatchMode, entityName, categoryName, dagName,
				diffColumnMap, ip, fileName, isExcludeResource, isResourceExistImportJob, isUseOriginalUUID,
				true, false); 
	}
	
	/**
	 * "name", ignoring case, imports DAGs by name with every flag; any other mode imports by UID,
	 * which ignores target names, file name and the resource and relation flags.
	 */
	@Override
	public Map<String, Object> importDAG(String mode, String opt, String xmldata, Map<String, Object> userRecord, String jobMatchMode,
			String resourceMatchMode, String entityName, String categoryName, String dagName,
			Map<String, String> diffColumnMap, String ip, String fileName, boolean isExcludeResource,
			boolean isResourceExistImportJob, boolean isUseOriginalUUID, boolean isOverwriteStream,
			boolean onlyDepStream) {
		// The same match-mode dispatch as importJob and importFlow.
		if ("name".equalsIgnoreCase(jobMatchMode)) {
			return importDAGByName(mode, opt, xmldata, userRecord, resourceMatchMode, entityName, 
					categoryName, dagName, diffColumnMap, ip, fileName, isExcludeResource, isResourceExistImportJob, 
					isUseOriginalUUID, isOverwriteStream, onlyDepStream);
		} else {
			return importDAGByUid(mode, opt, xmldata, userRecord, resourceMatchMode, diffColumnMap, ip);
		}		
	};

	// Imports the DAGs of the given XML, either into the target entity and category or under their own names.
	private Map<String, Object> importDAGByName(String mode, String opt,
			String xmldata, Map<String, Object> userRecord,
			String resourceMatchMode, String targetEntityName,
			String targetCategoryName, String targetDAGName,
			Map<String, String> diffColumnMap,String ip
			,String fileName, boolean isExcludeResource, boolean isResourceExistImportJob,
			boolean isUseOriginalUUID,boolean isOverwriteStream, boolean onlyDepStream) {
		// Per-DAG work follows importFlowByName: map check first, then the target path for the
		// main DAG or the own-names path for main DAGs, with '-' and '+' report lines and
		// savepoints per DAG. DAGs are versioned with type "DAG" and only stream rows are parked.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		
		try {
		StringBuffer resultInfo = new StringBuffer();
		con = ConnectionUtil.getConnection();
		String useruid = (String) userRecord.get("UserUID");
		String usertype = (String) userRecord.get("UserType");
		CheckAccessRight accessRight = new CheckAccessRight(useruid,usertype);
		accessRight.loadAccessRight();
		// DAGs use ImportDAGUtil with the shared importMetaData.
		ImportDAGUtil dagDBUtil = new ImportDAGUtil(con,
				resourceMatchMode, accessRight, importMetaData);
		dagDBUtil.setAutoCommit(false);
		ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);
		OptionSetting mainDAGSetting = new OptionSetting(mode, opt);
		// DAG tables keyed by DAG UID, as read from the file.
		Map<String, List<TableVO>> dagTableMap = resourceUtil.getDAGTables();
		
	// change the dag uid
		dagDBUtil.initDAGuidReplaceMap(dagTableMap);
		// A failed DAG-map check returns result TRUE with one '-' line and imports nothing.
		if (!dagDBUtil.checkDAGMap(mainDAGSetting.getMapMode(),
				dagTableMap, resourceUtil)) {
			resultMap.put("result", Boolean.TRUE);
			resultMap.put("importInfo", "-" + dagDBUtil.getDAGMapCheckResult());
			return resultMap;
		}

		if (targetEntityName != null && targetCategoryName != null) {
			// The label lets the nested branches skip straight to the next DAG.
			dagloop:for (Map.Entry<String, List<TableVO>> entry : dagTableMap.entrySet()) {
				// Savepoint per DAG, refreshed after an entity or category commit.
				Savepoint sp = dagDBUtil.getSavePoint();
				String dagUid = entry.getKey();
				if(!resourceUtil.isMainJob(dagUid)){
					continue;
				}
				List<TableVO> dagTableList = entry.getValue();
				String dagFullName = "";
				String busName = resourceUtil.getBusEntityName(dagTableList);
				String cateName = resourceUtil.getCategoryName(dagTableList);
				String dagName = resourceUtil.getDAGName(dagTableList);
				
				TableVO jobStrTable = ImportUtil.getTableVO("JobStream",dagTableList);
				
				boolean hasError = false;
				boolean hasWarning = false;
				// Dependency checks are always on for DAGs; stream checks follow
				// isOverwriteStream.
				Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(dagTableList, resourceUtil, dagDBUtil, con, targetEntityName, targetCategoryName
        				, "DAG", "", mainDAGSetting, accessRight, isExcludeResource, true, isOverwriteStream, onlyDepStream);
				// Resource errors block the DAG only when isResourceExistImportJob is on.
				if(isResourceExistImportJob){
					hasError = (Boolean) checkResourceResultMap.get("ERROR");
					hasWarning = (Boolean) checkResourceResultMap.get("WARNING");
					if(hasError){
					    resultInfo.append(""+checkResourceResultMap.get("TITLE"));
					    resultInfo.append("" + checkResourceResultMap.get("INFO"));
					    if(hasWarning){
					    	resultInfo.append(""+checkResourceResultMap.get("WARNINFO"));
					    }
					}
				}
				if(hasError){
					continue;
				}				
				try {
					boolean dagIsExist = false;
					// Add mode: the DAG keeps its file name in the target entity and category.
					if (OptionSetting.ADD == mainDAGSetting.getJobMode()) {
						dagIsExist = dagDBUtil.dagIsExistByName(
								targetEntityName, targetCategoryName, dagName);
						dagFullName = targetEntityName + "::"
								+ targetCategoryName + "::" + dagName;
						if (dagIsExist) {
							resultInfo
									.append("-DAG [" + dagFullName
											+ "]\n\tAlready exists, can not add.\n\n");
							continue dagloop;
						} else {
							String targetBusUid = "";
							String targetCategoryUid = "";
							// Empty UIDs mark which lookup failed, as in the job and flow imports.
							try {
								targetBusUid = findBusEntityUidByName(con,
										targetEntityName);
								targetCategoryUid = findCategoryUidByName(con,
										targetBusUid, targetCategoryName);
							} catch (Exception e) {
								// Only admins may create the missing entity, committed at once
								// with a fresh savepoint and reloaded rights.
								if (targetBusUid.isEmpty()) {
									if (!accessRight.isAdminRole()) {
										resultInfo
												.append("-DAG ["
														+ dagFullName
														+ "]\n\tDon't have permission to add business entity ["
														+ busName + "]\n");
										continue dagloop;
									}
									targetBusUid = dagDBUtil
											.insertBusEntityWithNewName(
													dagTableList, useruid,
													usertype, targetEntityName);
									dagDBUtil.commit();
									sp = dagDBUtil.getSavePoint();
									accessRight.loadAccessRight();
								}
								// A missing category needs the import right on the entity and is
								// committed the same way.
								if (targetCategoryUid.isEmpty()) {
									if (!accessRight
											.checkImportRight(targetBusUid)) {
										resultInfo
												.append("-DAG ["
														+ dagFullName
														+ "]\n\tDon't have permission to add category ["
														+ cateName
														+ "]\n");
										continue dagloop;
									}
									targetCategoryUid = dagDBUtil.insertCategoryWithNewName(
											dagTableList, targetBusUid, targetCategoryName);
									dagDBUtil.commit();
									sp = dagDBUtil.getSavePoint();
									accessRight.loadAccessRight();
								}
							}
							// The import right on the target category gates the insert.
							if (accessRight
									.checkImportRight(targetCategoryUid)) {
								resultInfo.append("+DAG [" + dagFullName + "]\n");
								String newUid = "";
								// Original UUIDs keep the file DAG UID unless it is already taken.
								if(isUseOriginalUUID){
									if(dagDBUtil.dagIsExist(dagUid)){
										newUid = UUID.randomUUID().toString();
									}else{
										newUid = dagUid;
									}
								}else{
									newUid = UUID.randomUUID().toString();
								}
								// Non-blocking errors and warnings get the '-' prefix so the log
								// shows a warning.
								if(isExcludeResource){
									hasError = (Boolean) checkResourceResultMap.get("ERROR");
									if(hasError){
										String info = (String) checkResourceResultMap.get("INFO");
										info = info.replace("\t","\t-");
										resultInfo.append("" +info);
									}
								}
								if(hasWarning){
									String info = (String) checkResourceResultMap.get("WARNINFO");
									info = info.replace("\t","\t-");
									resultInfo.append("" +info);
								}
								resultInfo.append(dagDBUtil.onlyInsertDAGByTargetUid(
										dagTableList, resourceUtil,
										mainDAGSetting, targetCategoryUid, newUid, isExcludeResource));
								// Committed before the "DAG" version is added.
								dagDBUtil.commit();
								dagDBUtil.addVersion("DAG", newUid, useruid, ip);
								resultInfo.append("\tDAG check in success.\n");
								
								dbJobNameMap.put(dagFullName,newUid);
								putToFileNameMap(resourceUtil.getJobNameMap());
							    // Stream rows with the new DAG UID are parked only when stream
							    // overwriting is on.
							    List<RowVO> streamRow = getStreamRow(jobStrTable, newUid);
							    if(isOverwriteStream && streamRow != null){
							    	fileMap.put(dagFullName, fileName);
									addStreamMap.put(dagFullName,streamRow);
							    }
							} else {
								resultInfo
										.append("-DAG ["
												+ dagFullName
												+ "]\n\tYou don't have the category add permission.\n\n");
								continue dagloop;
							}
						}
					} else if (OptionSetting.OVERWRITE == mainDAGSetting
							.getJobMode()) {
						// Overwrite needs an explicit target DAG name.
						if (targetDAGName == null || targetDAGName.isEmpty()) {
							resultInfo.append("-Please input DAG name.\n\n");
							continue dagloop;
						} else {
							dagIsExist = dagDBUtil.dagIsExistByName(
									targetEntityName, targetCategoryName,
									targetDAGName);
							dagName = targetDAGName;
							dagFullName = targetEntityName + "::"
									+ targetCategoryName + "::" + targetDAGName;
							// A missing target DAG is accepted only with original UUIDs, then the
							// file UID is used.
							if(!dagIsExist && !isUseOriginalUUID){
								resultInfo
								.append("-DAG ["
										+ dagFullName
										+ "]\n\tDoes not exists, can not update.\n\n");
								continue dagloop;
							}
							// Entity and category must exist; failures throw into the per-DAG
							// catch.
							String targetBusUid = findBusEntityUidByName(con, targetEntityName);
							String targetCategoryUid = findCategoryUidByName(con, targetBusUid, targetCategoryName);
							String targetDAGUid = "";
							try {
							    targetDAGUid = findDAGUidByName(con, targetCategoryUid, dagName);
							}catch(Exception e){
								if(isUseOriginalUUID){
									targetDAGUid = dagUid;
								}else{
									throw e;
								}
							}
							// Import right on the target DAG, then its check-out status.
							if (!accessRight.checkImportRight(targetDAGUid)) {
								resultInfo
										.append("-DAG ["
												+ dagFullName
												+ "]\n\tYou don't have the DAG permission.\n\n");
								continue dagloop;
							}

							if (dagDBUtil.dagIsNotCheckOut(targetDAGUid)) {
								resultInfo.append("+DAG [" + dagFullName + "].\n");
								// Version added before the update.
								dagDBUtil.addVersion("DAG", targetDAGUid, useruid, ip);
								resultInfo.append("\tDAG check in success.\n");
								
								if(isExcludeResource){
									hasError = (Boolean) checkResourceResultMap.get("ERROR");
									if(hasError){
										String info = (String) checkResourceResultMap.get("INFO");
										info = info.replace("\t","\t-");
										resultInfo.append("" +info);
									}
								}
								if(hasWarning){
									String info = (String) checkResourceResultMap.get("WARNINFO");
									info = info.replace("\t","\t-");
									resultInfo.append("" +info);
								}
								
								// Without onlyDepStream the DAG is updated and diff text under
								// "DAG:" plus entity, category and DAG names is appended.
								if (!onlyDepStream) {
									resultInfo.append(dagDBUtil.onlyUpdateDAGByTargetUid(
											dagTableList, resourceUtil,
											mainDAGSetting, targetDAGUid, isExcludeResource, isOverwriteStream));
								String diffString = diffColumnMap.get("DAG:"
										+ busName + cateName + dagName);
								if (diffString != null) {
									resultInfo.append(diffString);
								}
								}else{
									// onlyDepStream rewrites every jobuid and jobdaguid to the
									// target DAG UID instead of updating, so getStreamRow finds
									// the rows.
									for(TableVO table :dagTableList){
										List<RowVO> rows = table.getRow();
										for(RowVO row :rows){
											Map<String, String> columnMap = row
													.getMapColumns();
											if(columnMap.size() == 0){
												continue;
											}
											if(columnMap.get("jobuid") !=null){
												columnMap.put("jobuid", targetDAGUid);
											}
											if(columnMap.get("jobdaguid") !=null){
												columnMap.put("jobdaguid", targetDAGUid);
											}	
										}
									}
									resultInfo.append("\tSkip jobdag import.\n");
								}
								// Committed before the stream rows are parked for the update pass.
								dagDBUtil.commit();
								dbJobNameMap.put(dagFullName,targetDAGUid);
								putToFileNameMap(resourceUtil.getJobNameMap());
								
								List<RowVO> streamRow = getStreamRow(jobStrTable, targetDAGUid);
								 if(isOverwriteStream && streamRow != null){
									    
								    	fileMap.put(dagFullName, fileName);
										updateStreamMap.put(dagFullName,streamRow);
								    }
							} else {
								String checkOutUserid = dagDBUtil
										.getCheckOutUserID(targetDAGUid);
								resultInfo.append("-DAG [" + dagFullName
										+ "]\n\tCheck out by userid ["
										+ checkOutUserid + "].\n\n");
								continue dagloop;
							}
							
							
						}
					}
				} catch (Exception e) {
					// Exceptions roll back to this DAG's savepoint and continue with the next.
					e.printStackTrace();
					resultInfo.append("-DAG [" + dagFullName
							+ "]\n\tError, Exception : " + e.getMessage()
							+ "\n");
					
					dagDBUtil.rollback(sp);
					continue dagloop;
				}

			}
		} else {

			// Own-names path: every DAG in the file is considered, but only main DAGs get an
			// option.
			dagloop: for (Map.Entry<String, List<TableVO>> entry : dagTableMap
					.entrySet()) {
				Savepoint sp = dagDBUtil.getSavePoint();
				String dagUid = entry.getKey();
				List<TableVO> dagTableList = entry.getValue();
				
				String dagFullName = resourceUtil.getFullName(dagUid);
				String busName = resourceUtil.getBusEntityName(dagTableList);
				String cateName = resourceUtil.getCategoryName(dagTableList);
				String dagName = resourceUtil.getDAGName(dagTableList);
				
				boolean hasError = false;
				boolean hasWarning = false;
				// Checked with the file full name as fallback title.
				Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(dagTableList, resourceUtil, dagDBUtil, con, targetEntityName, targetCategoryName
        				, "DAG", dagFullName, mainDAGSetting, accessRight, isExcludeResource, true, isOverwriteStream, onlyDepStream);
				if(isResourceExistImportJob){
					hasError = (Boolean) checkResourceResultMap.get("ERROR");
					hasWarning = (Boolean) checkResourceResultMap.get("WARNING");
					if(hasError){
					    resultInfo.append(""+checkResourceResultMap.get("TITLE"));
					    resultInfo.append("" + checkResourceResultMap.get("INFO"));
					    if(hasWarning){
					    	resultInfo.append(""+checkResourceResultMap.get("WARNINFO"));
					    }
					}
				}
				if(hasError){
					continue;
				}				
				try {
					OptionSetting optSetting = null;
					// Non-main DAGs have no option and are skipped.
					if(resourceUtil.isMainJob(dagUid)){
						optSetting = mainDAGSetting;
					}
					if(optSetting == null){
						continue;
					}
					// Existence by name in the DAG's own entity and category.
					boolean dagIsExist = dagDBUtil.dagIsExistByName(busName, cateName, dagName);
					TableVO jobStrTable = ImportUtil.getTableVO("JobStream",dagTableList);
					if (OptionSetting.ADD == optSetting.getJobMode()) {
						if (dagIsExist) {
							resultInfo.append("-DAG [" + dagFullName
									+ "]\n\tAlready exists, can not add.\n\n");
							continue dagloop;
						} else {
							// check business entity and category
							String busUid = "";
							// Missing entity or category is created under its own name with the
							// same rights and commit pattern.
							String categoryUid = "";
							try {
								busUid = findBusEntityUidByName(con, busName);
								categoryUid = findCategoryUidByName(con, busUid,
										cateName);
							} catch (Exception e) {
								if (busUid.isEmpty()) {
									if (!accessRight.isAdminRole()) {
										resultInfo
												.append("-DAG ["
														+ dagFullName
														+ "]\n\tDon't have permission to add business entity ["
														+ busName+ "]\n");
										continue dagloop;
									}
									busUid = dagDBUtil.insertBusEntity(
											dagTableList, useruid, usertype);
									dagDBUtil.commit();
									sp = dagDBUtil.getSavePoint();
									accessRight.loadAccessRight();
								}
								if (categoryUid.isEmpty()) {
									if (!accessRight.checkImportRight(busUid)) {
										resultInfo
												.append("-DAG ["
														+ dagFullName
														+ "]\n\tDon't have permission to add category ["
														+ cateName
														+ "]\n");
										continue dagloop;
									}
									categoryUid = dagDBUtil.insertCategory(
											dagTableList, busUid);
									dagDBUtil.commit();
									sp = dagDBUtil.getSavePoint();
									accessRight.loadAccessRight();
								}
							}
							
							// The import right on the own category gates the insert.
							if (accessRight.checkImportRight(categoryUid)) {
								resultInfo.append("+DAG [" + dagFullName+ "]\n");
								String newDAGUID = "";
								// Same original UUID rule as the target path.
								if(isUseOriginalUUID){
									if(dagDBUtil.dagIsExist(dagUid)){
										newDAGUID = UUID.randomUUID().toString();
									}else{
										newDAGUID = dagUid;
									}
								}else{
									newDAGUID = UUID.randomUUID().toString();
								}
								if(isExcludeResource){
									hasError = (Boolean) checkResourceResultMap.get("ERROR");
									if(hasError){
										String info = (String) checkResourceResultMap.get("INFO");
										info = info.replace("\t","\t-");
										resultInfo.append("" +info);
									}
								}
								if(hasWarning){
									String info = (String) checkResourceResultMap.get("WARNINFO");
									info = info.replace("\t","\t-");
									resultInfo.append("" +info);
								}
								// Inserted under the chosen UID, then committed and versioned.
								resultInfo.append(dagDBUtil.onlyInsertDAGByTargetUid(dagTableList,
										resourceUtil, optSetting, categoryUid,
										newDAGUID, isExcludeResource));
								dagDBUtil.commit();
								dagDBUtil.addVersion("DAG", newDAGUID, useruid, ip);
								resultInfo.append("\tDAG check in success.\n");
								
								dbJobNameMap.put(dagFullName,newDAGUID);
								putToFileNameMap(resourceUtil.getJobNameMap());
							    // Parks the stream rows that carry the new DAG UID.
							    List<RowVO> streamRow = getStreamRow(jobStrTable, newDAGUID);
							    if(isOverwriteStream && streamRow != null){
							    	fileMap.put(dagFullName, fileName);
									addStreamMap.put(dagFullName,streamRow);
							    }
							} else {
								resultInfo
										.append("-DAG ["
												+ dagFullName
												+ "]\n\tYou don't have the category add permission.\n\n");
								continue dagloop;
							}
						}
					} else if (OptionSetting.OVERWRITE == optSetting
							.getJobMode()) {
						// A missing DAG is accepted only with original UUIDs.
						if(!dagIsExist && !isUseOriginalUUID){
							resultInfo
							.append("-DAG ["
									+ dagFullName
									+ "]\n\tDoes not exists, can not update.\n\n");
							continue dagloop;
					    }
					    String busUid = findBusEntityUidByName(con, busName);
					    String categoryUid = findCategoryUidByName(con, busUid,
							cateName);
					    
					    // dagUid becomes the target UID for that name, or stays the file UID when
					    // not found and original UUIDs are on.
					    try {
						    dagUid = findDAGUidByName(con, categoryUid, dagName);
					    }catch(Exception e){
					    	if(!isUseOriginalUUID){
							   throw e;
					    	}
						}
					    // Import right on the resolved DAG, then check-out.
					    if (!accessRight.checkImportRight(dagUid)) {
							resultInfo
									.append("-DAG ["
											+ dagFullName
											+ "]\n\tYou don't have the DAG permission.\n\n");
							continue dagloop;
					    }
						if (dagDBUtil.dagIsNotCheckOut(dagUid)) {
							resultInfo.append("+DAG [" + dagFullName + "].\n");
							// Version added before the update.
							dagDBUtil.addVersion("DAG", dagUid, useruid, ip);
							resultInfo.append("\tDAG check in success.\n");
							
							if(isExcludeResource){
								hasError = (Boolean) checkResourceResultMap.get("ERROR");
								if(hasError){
									String info = (String) checkResourceResultMap.get("INFO");
									info = info.replace("\t","\t-");
									resultInfo.append("" +info);
								}
							}
							if(hasWarning){
								String info = (String) checkResourceResultMap.get("WARNINFO");
								info = info.replace("\t","\t-");
								resultInfo.append("" +info);
							}
							
							// Update plus diff text under "DAG:" plus the DAG's own names.
							if (!onlyDepStream) {
								resultInfo.append(dagDBUtil.onlyUpdateDAGByTargetUid(
										dagTableList, resourceUtil, optSetting,
										dagUid, isExcludeResource, isOverwriteStream));
							String diffString = diffColumnMap.get("DAG:"+ busName + cateName + dagName);
							if (diffString != null) {
								resultInfo.append(diffString);
							}
							}else{
								// onlyDepStream: rewrite jobuid and jobdaguid to the resolved DAG
								// UID instead of updating.
								for(TableVO table :dagTableList){
									List<RowVO> rows = table.getRow();
									for(RowVO row :rows){
										Map<String, String> columnMap = row
												.getMapColumns();
										if(columnMap.size() == 0){
											continue;
										}
										if(columnMap.get("jobuid") !=null){
											columnMap.put("jobuid", dagUid);
										}
										if(columnMap.get("jobdaguid") !=null){
											columnMap.put("jobdaguid", dagUid);
										}	
									}
								}
								resultInfo.append("\tSkip jobdag import.\n");
							}
							// Committed before the stream rows are parked.
							dagDBUtil.commit();
							dbJobNameMap.put(dagFullName,dagUid);
							putToFileNameMap(resourceUtil.getJobNameMap());
							
							List<RowVO> streamRow = getStreamRow(jobStrTable, dagUid);
							 if(isOverwriteStream && streamRow != null){
								    
								    	fileMap.put(dagFullName, fileName);
										updateStreamMap.put(dagFullName,streamRow);
								    }
						} else {
							String checkOutUserid = dagDBUtil
									.getCheckOutUserID(dagUid);
							resultInfo.append("-DAG [" + dagFullName
									+ "]\n\tCheck out by userid ["
									+ checkOutUserid + "].\n\n");
							continue dagloop;
						}
					}
				}
				 catch (Exception e) {
					// Exceptions roll back to this DAG's savepoint.
					e.printStackTrace();
					resultInfo.append("-DAG [" + dagFullName
							+ "]\n\tError, Exception : " + e.getMessage()
							+ "\n");
					dagDBUtil.rollback(sp);
					continue dagloop;
				}

			}
		}
		// Result TRUE even when DAGs failed; the report carries the details.
		resultMap.put("result", Boolean.TRUE);
		resultMap.put("importInfo", resultInfo.toString());

		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", getStackTrace(e));
		}finally{
			try {
				if (con != null) {
					con.setAutoCommit(true);
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		
		return resultMap;
	}

	private Map<String, Object> importDAGByUid(String mode, String opt, String xmldata, Map<String, Object> userRecord, String resourceMatchMode, Map<String, String> diffColumnMap, String ip) {
		// Imports every DAG of the file under its file UID with the main option, mirroring
		// importFlowByUid: domain resolution first, then add or overwrite with the usual UID,
		// name, right and check-out tests.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			StringBuffer resultInfo = new StringBuffer();

			con = ConnectionUtil.getConnection();
			
			// check user access right
			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");
			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();

			// Shared importMetaData as in the other imports.
			ImportDAGUtil dagDBUtil = new ImportDAGUtil(con, resourceMatchMode, accessRight, importMetaData);
			dagDBUtil.setAutoCommit(false);
			ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);

			// parse xml data
			OptionSetting mainJobSetting = new OptionSetting(mode, opt);

			// check Map, get dag replace maps
			Map<String, List<TableVO>> dagTableMap = resourceUtil.getDAGTables();

			// init dag uid replace map
			dagDBUtil.initDAGuidReplaceMap(dagTableMap);

			// check replace map correct or not. if domian/datastore/uid map in xml
			// file is not correct, just return
			if (!dagDBUtil.checkDAGMap(mainJobSetting.getMapMode(), dagTableMap, resourceUtil)) {
				// A failed DAG-map check ends the import with result true and one '-' line.
				resultMap.put("result", true);
				resultMap.put("importInfo", "-" + dagDBUtil.getDAGMapCheckResult());
				return resultMap;
			}

			// import dags
			l1: for (Map.Entry<String, List<TableVO>> entry : dagTableMap.entrySet()) {
				// One savepoint per DAG, taken before the domain checks.
				Savepoint sp = dagDBUtil.getSavePoint();
				String dagUid = entry.getKey();
				List<TableVO> dagTableList = entry.getValue();

				String dagFullName = resourceUtil.getFullName(dagUid);
				String busName = resourceUtil.getBusEntityName(dagTableList);
				String cateName = resourceUtil.getCategoryName(dagTableList);
				String dagName = resourceUtil.getDAGName(dagTableList);

				TableVO dagTable = ImportUtil.getTableVO("JobDAG", dagTableList);
				TableVO busEntityTable = ImportUtil.getTableVO("BusEntity", dagTableList);

				// check domainuid is null or not
				String domainUid = ImportUtil.getColumn("DomainUID", dagTable);
				TableVO domainTable = ImportUtil.getTableVO("Domain", dagTableList);
				// Domain aliases must exist in the file's entity; real domain UIDs are matched by
				// UID and name and written into the first DAG row.
				if (domainTable != null || (domainUid != null && domainUid.startsWith("$"))) {
					dagFullName = (busName + "::" + cateName + "::" + dagName);

					String busEntityUid = ImportUtil.getColumn("BusEntityUID", busEntityTable);
					if (domainUid != null && !domainUid.trim().isEmpty()) {
						// check domain is existed or not.
						if (domainUid.startsWith("$")) {
							if (!dagDBUtil.domainAliasIsExist(busEntityUid, domainUid)) {
								resultInfo.append("-DAG [" + dagFullName + "]\n\tCan't find the domain [" + domainUid + "].\n\n");
								continue;
							}
						} else {
							String domainName = ImportUtil.getColumn("Name", domainTable);
							String newDomainUid = dagDBUtil.domainIsExist(domainUid, domainName);
							if (null == newDomainUid) {
								resultInfo.append("-DAG [" + dagFullName + "]\n\tCan't find the domain [" + domainName + "].\n\n");
								continue;
							} else {
								dagTable.getRow().get(0).getMapColumns().put("domainuid", newDomainUid);
							}
						}
					}
				}
				try {
					// check opt is match to job, add/modify
					OptionSetting optSetting = mainJobSetting;
					// Every DAG uses the main option; there is no per-DAG option map.
					if (null == optSetting) {
						continue l1;
					}

					// check DAG is existed already
					boolean dagIsExist = dagDBUtil.dagIsExist(dagUid);
					// Both UID and name existence are tested, as add mode needs both free.
					boolean dagNameIsExist = dagDBUtil.dagIsExistByName(busName, cateName, dagName);

					// check dag permission
					if (OptionSetting.ADD == optSetting.getJobMode()) {
						// add mode
						if (dagIsExist) {
							resultInfo.append("-DAG [" + dagFullName + "]\n\tAlready exists, can not add.\n\n");
						} else {
							if (dagNameIsExist) {
								resultInfo.append("-DAG [" + dagFullName + "]\n\tName duplicate, can not add.\n\n");
							} else {
								// add the job into db, and add the version record if it has.
								// get the category uid
								String categoryUid = resourceUtil.getCategoryUid(dagUid);
								// Add right on the category UID from the file.
								if (accessRight.checkAddRight(categoryUid)) {
									try {
										// Inserted under the file UID; an exception is added as
										// this DAG's detail.
										String log = dagDBUtil.insertDAGByUid(dagTableList, resourceUtil, optSetting, dagUid);
										resultInfo.append("+DAG [" + dagFullName + "]\n");
										resultInfo.append(log);
									} catch (Exception e) {
										resultInfo.append("-DAG [" + dagFullName + "]\n");
										resultInfo.append(e.getMessage());
									}
									// Committed before the "DAG" version is added.
									dagDBUtil.commit();

									dagDBUtil.addVersion("DAG", dagUid, useruid, ip);
									resultInfo.append("\tDAG check in success.\n");
								} else {
									resultInfo.append("-DAG [" + dagFullName + "]\n\tYou don't have the category add permission.\n\n");
								}
							}
						}
					} else if (OptionSetting.OVERWRITE == optSetting.getJobMode()) {
						// modify mode
						if (!dagIsExist) {
							resultInfo.append("-DAG [" + dagFullName + "]\n\tDoes not exists, can not update.\n\n");
						} else {
							// Overwrite needs the modify right and no check-out.
							if (accessRight.checkModifyRight(dagUid)) {
								// access right checked, so check the job' status as NOT check-out
								if (dagDBUtil.dagIsNotCheckOut(dagUid)) {
									try {
										// Version added before updateDAGByUid changes the DAG.
										dagDBUtil.addVersion("DAG", dagUid, useruid, ip);
										String log = dagDBUtil.updateDAGByUid(dagTableList, resourceUtil, optSetting);
										resultInfo.append("+DAG [" + dagFullName + "].\n");
										resultInfo.append("\tDAG check in success.\n");
										resultInfo.append(log);
										
										// Diff key "DAG:" plus entity, category and DAG names
										// without separators.
										String diffString=diffColumnMap.get("DAG:" + busName+cateName+dagName);
										if(null!=diffString) {
											resultInfo.append(diffString);
										}
									} catch (Exception e) {
										resultInfo.append("-DAG [" + dagFullName + "].\n");
										resultInfo.append("\tDAG check in success.\n");
										resultInfo.append(e.getMessage());
									}
									dagDBUtil.commit();
								} else {
									String checkOutUserid = dagDBUtil.getCheckOutUserID(dagUid);
									resultInfo.append("-DAG [" + dagFullName + "]\n\tCheck out by userid [" + checkOutUserid + "].\n\n");
								}
							} else {
								resultInfo.append("-DAG [" + dagFullName + "]\n\tYou don't have the DAG permission.\n\n");
							}
						}
					}
				} catch (Exception e) {
					// Rolls back to this DAG's savepoint and continues.
					e.printStackTrace();
					resultInfo.append("-DAG [" + dagFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
					dagDBUtil.rollback(sp);
				}
			}

			resultMap.put("result", true);
			resultMap.put("importInfo", resultInfo.toString());

		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.setAutoCommit(true);
					con.close();
				}
			} catch (SQLException e) {
			}
		}

		return resultMap;
	}

	/**
	 * Exports one stream job by UID as XML, current or last version, with its DM connections,
	 * notifications and runtime; failures return only the exception message.
	 */
	@Override
	public Map<String, Object> exportStreamJob(String streamjobUid, boolean isLastVersion) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			List<TableVO> tableList = null;
			String resultData = "";

			ExportDAO exportDao = new ExportDAO(con);
			// No access-right check is made on this path.
			tableList = startExportStreamJob(exportDao, streamjobUid, isLastVersion);

			List<List<TableVO>> list = new ArrayList<List<TableVO>>();
			list.add(tableList);

			ResourceElement resource = exportDao.getResourceTable();

			// Convert to xml
			resultData = ParseDataToXML.parseStreamJobData(list, exportDao.getDBVersion(), resource);

			resultMap.put("result", true);
			resultMap.put("data", resultData);

		} catch (Exception e) {
			resultMap.put("result", false);
			resultMap.put("log", e.getMessage());
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	/**
	 * Exports a single stream API by wrapping its UID in a one-element set.
	 */
	@Override
	public Map<String, Object> exportStreamApi(String streamApiUid) {
		return exportStreamApi(Collections.singleton(streamApiUid));
	}

	/**
	 * Exports several stream APIs into one XML document; one ExportDAO gathers the resources of
	 * all of them. The connection is closed by try-with-resources.
	 */
	@Override
	public Map<String, Object> exportStreamApi(Set<String> streamApiUids) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try (Connection con = ConnectionUtil.getConnection();) {
			List<TableVO> tableList = null;
			String resultData = "";

			ExportDAO exportDao = new ExportDAO(con);

			List<List<TableVO>> list = new ArrayList<List<TableVO>>();
			// Each API adds its own table list, in the set's iteration order.
			for (String streamApiUid : streamApiUids) {
				tableList = startExportStreamApi(exportDao, streamApiUid);
				list.add(tableList);
			}

			// Resources gathered for all APIs are rendered together.
			ResourceElement resource = exportDao.getResourceTable();

			// Convert to xml
			resultData = ParseDataToXML.parseStreamApiData(list, exportDao.getDBVersion(), resource);

			resultMap.put("result", true);
			resultMap.put("data", resultData);

		} catch (Exception e) {
			resultMap.put("result", false);
			resultMap.put("log", e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Collects a stream job's tables: the job row, its DM connections, notifications and runtime.
	 * With isLastVersion the job row comes from the highest version number; the other tables are
	 * current in both branches.
	 */
	private List<TableVO> startExportStreamJob(ExportDAO exportDao, String streamJobUid, boolean isLastVersion) throws Exception {
		List<TableVO> retList = new ArrayList<TableVO>();
		if (isLastVersion) {
			// export last version only.
			Integer jobVersion = exportDao.getStreamJobLastVersionUID(streamJobUid);
			// Stream job versions are numbers, not version UIDs; the job UID and number select the
			// row.
			TableVO jobTable = exportDao.getVersionStreamJob(streamJobUid, jobVersion);
			retList.add(jobTable);
			// get the DMConenction out
			retList.add(exportDao.getStepDMConnection(new ArrayList<RowVO>(), jobTable.getRow(), "global"));
			retList.add(exportDao.getStreamJobNotification(streamJobUid));
			retList.add(exportDao.getStreamJobRuntime(streamJobUid));
		} else {
			// export the current stream job
			TableVO jobTable = exportDao.getStreamJob(streamJobUid);
			// DM connections are found from the job rows alone, with an empty step list and the
			// "global" entity scope.
			retList.add(jobTable);
			// get the DMConenction out
			retList.add(exportDao.getStepDMConnection(new ArrayList<RowVO>(), jobTable.getRow(), "global"));
			retList.add(exportDao.getStreamJobNotification(streamJobUid));
			retList.add(exportDao.getStreamJobRuntime(streamJobUid));
		}

		return retList;
	}

	/**
	 * Collects a stream API's row and, when present, its auth relation table.
	 */
	private List<TableVO> startExportStreamApi(ExportDAO exportDao, String streamApiUid) throws SQLException {
		List<TableVO> retList = new ArrayList<TableVO>();
		TableVO apiTable = exportDao.getStreamApi(streamApiUid);
		retList.add(apiTable);
		TableVO keyTable = exportDao.getStreamApiAuthRelation(streamApiUid);
		// An API without auth relations adds only its own table.
		if (keyTable != null) {
			retList.add(keyTable);
		}
		return retList;
	}

	// server home from the system property, falling back to the parent directory
	private String getHomePath() {
		String home = System.getProperty("com.lanmeren.dis.server.home");
		// A missing property, or one whose value is the text "null", falls back to the parent
		// directory, so the log ends up in ../log.
		if (home == null || home.equals("null")) {
			home = "..";
		}
		return home;
	}
}
