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

public class ExportAndImportUtil implements IExportAndImportUtil {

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

	private Map<String, String> dbJobNameMap = new HashMap<String, String>();

	private Map<String, Map<String, String>> fileJobNameMap = new HashMap<String, Map<String, String>>();

	private Map<String, List<RowVO>> addDependencyMap = new HashMap<String, List<RowVO>>();

	private Map<String, List<RowVO>> updateDependencyMap = new HashMap<String, List<RowVO>>();

	private Map<String, List<RowVO>> addStreamMap = new HashMap<String, List<RowVO>>();

	private Map<String, List<RowVO>> updateStreamMap = new HashMap<String, List<RowVO>>();

	private Map<String, String> fileMap = new HashMap<String, String>();

	private ImportMetaData importMetaData;

	private final ReentrantLock lock = new ReentrantLock();

	@Override
	public void clearStaticVariable() {
		dbJobNameMap.clear();
		fileJobNameMap.clear();
		
		addDependencyMap.clear();
		updateDependencyMap.clear();
		addStreamMap.clear();
		updateStreamMap.clear();

		fileMap.clear();

		lock.lock();
		try (Connection con = ConnectionUtil.getConnection()) {
			this.importMetaData = new ImportMetaData(con);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Map<String, List<String>> checkDependencyAndStream() {
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			ImportJobUtil util = new ImportJobUtil(con, "name", null, importMetaData);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String ts = sdf.format(new Date());
			String dishome = getHomePath();
			String importLogDir = dishome + File.separator + "log";
			String importLogFile = importLogDir + File.separator + "import_" + ts + ".log";

			Map<String, List<String>> addDepMap = checkAddDependency(con, util, importLogFile);
			Map<String, List<String>> updateDepMap = checkUpdateDependency(con, util, importLogFile);
			Map<String, List<String>> addStrMap = checkAddStream(con, util, importLogFile);
			Map<String, List<String>> updateStrMap = checkUpdateStream(con, util, importLogFile);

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

	@Override
	public Map<String, Object> export(String entityName, String categoryName, String jobName,
			Map<String, Object> userRecord, boolean relationsJobDependency, boolean relationsJobStream) {
		return export(entityName, categoryName, jobName, userRecord, relationsJobDependency, relationsJobStream, false);
	}

	@Override
	public Map<String, Object> export(String entityName, String categoryName, String jobName,
			Map<String, Object> userRecord, boolean relationsJobDependency, boolean relationsJobStream,
			boolean isLastVersion) {
		return export(entityName, categoryName, jobName, userRecord, relationsJobDependency, null, relationsJobStream,
				null, isLastVersion, false);
	}

	@Override
	public Map<String, Object> export(String entityName, String categoryName, String jobName,
			Map<String, Object> userRecord, boolean relationsJobDependency, Set<String> depJobUidSet,
			boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion) {
		return export(entityName, categoryName, jobName, userRecord, relationsJobDependency, depJobUidSet,
				relationsJobStream, streamJobUidSet, isLastVersion, false);
	}

	@Override
	public Map<String, Object> export(String entityName, String categoryName, String jobName,
			Map<String, Object> userRecord, boolean relationsJobDependency, Set<String> depJobUidSet,
			boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion, boolean exportRelationJobs) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");

			String entityUid = findBusEntityUidByName(con, entityName);
			String cateUid = findCategoryUidByName(con, entityUid, categoryName);
			String jobUid = findJobUidByName(con, cateUid, jobName);

			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			if (!accessRight.checkExportRight(jobUid)) {
				resultMap.put("result", Boolean.FALSE);
				resultMap.put("log", "You don't have this job permission.");
				return resultMap;
			}

			List<TableVO> tableList = null;
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			Map<String, String> jobFullNameMap = null;
			if (!relationsJobDependency && (depJobUidSet == null || depJobUidSet.size() == 0) && !relationsJobStream
					&& (streamJobUidSet == null || streamJobUidSet.size() == 0)) {
				tableList = startExportJob(exportDao, entityUid, cateUid, jobUid, isLastVersion, accessRight);
				jobFullNameMap = exportDao.getFullNameMap();
				List<List<TableVO>> list = new ArrayList<List<TableVO>>();
				list.add(tableList);
				ResourceElement resource = exportDao.getResourceTable();
				Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				Map<String, String> jobNameMap = exportDao.getJobNameMap();
				Set<String> variableSet = exportDao.getVariableSet();
				resultData = ParseDataToXML.parseJobData(list, jobUid, exportDao.getDBVersion(), jobFullNameMap,
						resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap, variableSet, false);

				Map<String, Object> retMap = checkIsLinkJob(con, jobUid, isLastVersion, accessRight);
				resultMap.put("result", Boolean.TRUE);
				resultMap.put("data", resultData);
				if (retMap != null && retMap.size() != 0) {
					resultMap.putAll(retMap);
				}

			} else {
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

	@Override
	public Map<String, Object> exportFlow(String entityName, String categoryName, String flowName,
			Map<String, Object> userRecord, boolean isLastVersion) {
		return exportFlow(entityName, categoryName, flowName, userRecord, false, null, false, null, isLastVersion);
	}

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
			if (!accessRight.checkExportRight(flowUid)) {
				resultMap.put("result", Boolean.FALSE);
				resultMap.put("log", "You don't have this job permission.");
				return resultMap;
			}
			List<TableVO> tableList = null;
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			Map<String, String> jobFullNameMap = null;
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

	@Override
	public Map<String, Object> isTrinityUser(String user, String pwd) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			IDBUser dbUser = new DBUser();
			dbUser.getRecords(con, user, records);
			if (records.size() == 0) {
				retMap.put("result", Boolean.FALSE);
				retMap.put("log", "Wrong user '" + user + "'");
				return retMap;
			}
			Map<String, Object> userRecord = records.get(0);
			String dbPwd = Crypto.getDecryptString((String) userRecord.get("Password"));
			if (!dbPwd.trim().equals(pwd)) {
				retMap.put("result", Boolean.FALSE);
				retMap.put("log", "Wrong password");
				retMap.put("userRecord", userRecord);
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
}
