package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.ExportDAO;
import com.lanmeren.trinity.export.ImportJobUtil;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds the state for one import run across calls. The four maps below are read by
 * checkUpdateStream and addToFileResultMap, so they must be filled before either runs.
 */
public class ExportAndImportUtil implements IExportAndImportUtil {
	/**
	 * Full job name to that job's uid in the target database.
	 */
	private Map<String, String> dbJobNameMap = new HashMap<String, String>();
	/**
	 * Uid as written in the import file to a map with BusEntityName, CategoryName and JobName,
	 * used to find the same object by name in the target database.
	 */
	private Map<String, Map<String, String>> fileJobNameMap = new HashMap<String, Map<String, String>>();
	/**
	 * Full job name to the JobStream rows read from the file for that job.
	 */
	private Map<String, List<RowVO>> updateStreamMap = new HashMap<String, List<RowVO>>();
	/**
	 * Full job name to the name of the file that job came from.
	 */
	private Map<String, String> fileMap = new HashMap<String, String>();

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
				// Every streamjobuid in a row needs an entry here. Otherwise get returns null and
				// the next line throws.
				Map<String, String> jobNameMap = fileJobNameMap.get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				// Lookup order is job, then flow, then jobdag, and the first match wins. A job
				// therefore takes precedence over a flow or jobdag with the same three names.
				String streamJobUid = checkJobIsExist(con, jobBName, jobCName, jobJName);
				if(streamJobUid == null) {
					streamJobUid = checkFlowIsExist(con, jobBName, jobCName, jobJName);
				}
				if(streamJobUid == null) {
					streamJobUid = checkJobDAGIsExist(con, jobBName, jobCName, jobJName);
				}
				// An unresolved downstream object is only reported back in retMap, not written to
				// the log file, and the row is skipped.
				if(streamJobUid == null) {
					appendToMap(retMap, jobFullName, 
							"\tJob [" + jobFullName + "] down stream job/flow/jobdag [" + jobBName + "::" + jobCName + "::" + jobJName + "] does not exists.");
					continue;
				}
				// The file's uids are swapped for target-database uids before the existence check,
				// so both the check and the insert use the target's keys.
				colMap.put("jobuid", dbJobUid);
				colMap.put("streamjobuid", streamJobUid);
				boolean isExistStream = false;
				// An existing stream is deleted and inserted again rather than updated.
				// isExistStream only picks the "Update" or "Add" wording.
				if(util.checkRecordIsExist("JobStream", colMap)) {
					isExistStream = true;
					util.deleteJobStream(dbJobUid, streamJobUid);
				}
				util.insertTable("JobStream", colMap);
				// The log file text always says "Update", even for a new stream.
				sb.append("Update job [" + jobFullName 
							+ "] down stream job/flow/jobdag [" + jobBName + "::" + jobCName + "::" + jobJName + "]\n");
				appendToMap(retMap, jobFullName, 
							"\t" + (isExistStream ? "Update" : "Add") + " job [" + jobFullName 
							+ "] down stream job/flow/jobdag [" + jobBName + "::" + jobCName + "::" + jobJName + "]\n");
			}
		}
		// Written once after all rows, even when sb is empty.
		writeDSInfoToImportLogFile(logfile, sb.toString());
		return retMap;
	}
	/**
	 * Creates the list on first use for a name, so messages keep their insertion order per name.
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
	 * Regroups per-job messages under each job's file name. Jobs from the same file share one
	 * list, and a job missing from fileMap lands under the null key, which HashMap allows.
	 */
	private void addToFileResultMap(Map<String, List<String>> retMap, Map<String, List<String>> dataMap) {
		for(Entry<String, List<String>> entry : dataMap.entrySet()) {
			String jobFullName = entry.getKey();
			String fileName = fileMap.get(jobFullName);
			List<String> list = entry.getValue();
			StringBuffer sb = new StringBuffer();
			for(String log : list) {
				// Add/Update messages already end in "\n", so they come out with two. For example,
				// two messages give "...]\n\n...]\n\n".
				sb.append(log + "\n");
			}
			appendToMap(retMap, fileName, sb.toString());
		}
	}

	@Override
	public Map<String, Object> exportAlias(List<String> uidList) {
		// A null uidMap is passed through to ExportDAO.exportAlias.
		return exportAlias(uidList, null);
	}

	/**
	 * Every export method returns the same shape. On success it puts "result"=true and "data"=the
	 * XML. On any exception it puts "result"=false and "log"=the stack trace. The connection is
	 * always closed, and a failure to close is ignored.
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

	@Override
	public Map<String, Object> exportPermission(List<String> userList, List<String> roleList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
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

}
