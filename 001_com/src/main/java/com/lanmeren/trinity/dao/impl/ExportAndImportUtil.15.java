package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.ExportDAO;
import com.lanmeren.trinity.export.ImportDAGUtil;
import com.lanmeren.trinity.export.ImportUtil;
import com.lanmeren.trinity.export.ImportXMLUtil;
import com.lanmeren.trinity.export.OptionSetting;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportAndImportUtil implements IExportAndImportUtil {

	private ImportMetaData importMetaData;

	/**
	 * Imports DAGs from XML. It first checks the uid map, then for each DAG resolves its domain,
	 * applies the ADD or OVERWRITE rules and rights, and writes it. Per-DAG outcomes are text
	 * lines starting with "+" or "-".
	 */
	private Map<String, Object> importDAGByUid(String mode, String opt, String xmldata, Map<String, Object> userRecord, String resourceMatchMode, Map<String, String> diffColumnMap, String ip) {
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

			ImportDAGUtil dagDBUtil = new ImportDAGUtil(con, resourceMatchMode, accessRight, importMetaData);
			// Auto-commit is off, so each DAG's writes become durable only at the explicit commit
			// calls below. The finally block switches it back on before closing.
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
				// A failed map check still reports result true. The problem is carried in
				// importInfo as a line starting with "-", and no DAG is imported.
				resultMap.put("result", true);
				resultMap.put("importInfo", "-" + dagDBUtil.getDAGMapCheckResult());
				return resultMap;
			}

			// import dags
			l1: for (Map.Entry<String, List<TableVO>> entry : dagTableMap.entrySet()) {
				// Each DAG gets its own savepoint, so an exception in one DAG rolls back only that
				// DAG's uncommitted work. DAGs committed earlier in the loop stay in place.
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
				// Domain resolution runs only when a Domain table was exported or the DomainUID is
				// an alias starting with "$". Here the full name is rebuilt from its parts, e.g.
				// bus "B", category "C", DAG "D" gives "B::C::D".
				if (domainTable != null || (domainUid != null && domainUid.startsWith("$"))) {
					dagFullName = (busName + "::" + cateName + "::" + dagName);

					String busEntityUid = ImportUtil.getColumn("BusEntityUID", busEntityTable);
					if (domainUid != null && !domainUid.trim().isEmpty()) {
						// check domain is existed or not.
						if (domainUid.startsWith("$")) {
							if (!dagDBUtil.domainAliasIsExist(busEntityUid, domainUid)) {
								resultInfo.append("-DAG [" + dagFullName + "]\n\tCan't find the domain [" + domainUid + "].\n\n");
								// Skips this DAG and moves on to the next. No message other than
								// this line is recorded for it.
								continue;
							}
						} else {
							String domainName = ImportUtil.getColumn("Name", domainTable);
							String newDomainUid = dagDBUtil.domainIsExist(domainUid, domainName);
							if (null == newDomainUid) {
								resultInfo.append("-DAG [" + dagFullName + "]\n\tCan't find the domain [" + domainName + "].\n\n");
								continue;
							} else {
								((RowVO) dagTable.getRow().get(0)).getMapColumns().put("domainuid", newDomainUid);
							}
						}
					}
				}
				try {
					// check opt is match to job, add/modify
					OptionSetting optSetting = mainJobSetting;
					if (null == optSetting) {
						continue l1;
					}

					// check DAG is existed already
					boolean dagIsExist = dagDBUtil.dagIsExist(dagUid);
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
								if (accessRight.checkAddRight(categoryUid)) {
									try {
										String log = dagDBUtil.insertDAGByUid(dagTableList, resourceUtil, optSetting, dagUid);
										resultInfo.append("+DAG [" + dagFullName + "]\n");
										resultInfo.append(log);
									} catch (Exception e) {
										resultInfo.append("-DAG [" + dagFullName + "]\n");
										resultInfo.append(e.getMessage());
									}
									// This commit runs whether or not the insert threw. The
									// version record is added only after it.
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
							if (accessRight.checkModifyRight(dagUid)) {
								// access right checked, so check the job' status as NOT check-out
								if (dagDBUtil.dagIsNotCheckOut(dagUid)) {
									try {
										// In overwrite mode the version record is written before
										// the update, so both are committed together at the commit
										// below.
										dagDBUtil.addVersion("DAG", dagUid, useruid, ip);
										String log = dagDBUtil.updateDAGByUid(dagTableList, resourceUtil, optSetting);
										resultInfo.append("+DAG [" + dagFullName + "].\n");
										resultInfo.append("\tDAG check in success.\n");
										resultInfo.append(log);
										
										// The key has no separators between the names, e.g. "DAG:"
										// + "B" + "C" + "D" gives "DAG:BCD". The map must be
										// non-null whenever an overwrite reaches this line.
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
					e.printStackTrace();
					resultInfo.append("-DAG [" + dagFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
					// Returns only to this DAG's savepoint, and the loop continues with the next
					// entry.
					dagDBUtil.rollback(sp);
				}
			}

			resultMap.put("result", true);
			resultMap.put("importInfo", resultInfo.toString());

		} catch (Exception e) {
			// Failures outside the per-DAG loop, such as getting the connection, loading rights or
			// parsing the XML, yield result false with the trace under "log" instead of
			// "importInfo".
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

	@Override
	public Map<String, Object> exportStreamJob(String streamjobUid, boolean isLastVersion) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			List<TableVO> tableList = null;
			String resultData = "";

			ExportDAO exportDao = new ExportDAO(con);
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

	@Override
	public Map<String, Object> exportStreamApi(String streamApiUid) {
		return exportStreamApi(Collections.singleton(streamApiUid));
	}

	@Override
	public Map<String, Object> exportStreamApi(Set<String> streamApiUids) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// Try-with-resources closes the connection on both success and failure.
		try (Connection con = ConnectionUtil.getConnection();) {
			List<TableVO> tableList = null;
			String resultData = "";

			ExportDAO exportDao = new ExportDAO(con);

			List<List<TableVO>> list = new ArrayList<List<TableVO>>();
			for (String streamApiUid : streamApiUids) {
				tableList = startExportStreamApi(exportDao, streamApiUid);
				list.add(tableList);
			}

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

	private List<TableVO> startExportStreamJob(ExportDAO exportDao, String streamJobUid, boolean isLastVersion) throws Exception {
		List<TableVO> retList = new ArrayList<TableVO>();
		if (isLastVersion) {
			// export last version only.
			Integer jobVersion = exportDao.getStreamJobLastVersionUID(streamJobUid);
			TableVO jobTable = exportDao.getVersionStreamJob(streamJobUid, jobVersion);
			retList.add(jobTable);
			// get the DMConenction out
			retList.add(exportDao.getStepDMConnection(new ArrayList<String>(), jobTable.getRow(), "global"));
			retList.add(exportDao.getStreamJobNotification(streamJobUid));
			retList.add(exportDao.getStreamJobRuntime(streamJobUid));
		} else {
			// export the current stream job
			TableVO jobTable = exportDao.getStreamJob(streamJobUid);
			retList.add(jobTable);
			// get the DMConenction out
			retList.add(exportDao.getStepDMConnection(new ArrayList<String>(), jobTable.getRow(), "global"));
			retList.add(exportDao.getStreamJobNotification(streamJobUid));
			retList.add(exportDao.getStreamJobRuntime(streamJobUid));
		}

		return retList;
	}

	private List<TableVO> startExportStreamApi(ExportDAO exportDao, String streamApiUid) throws SQLException {
		List<TableVO> retList = new ArrayList<TableVO>();
		TableVO apiTable = exportDao.getStreamApi(streamApiUid);
		retList.add(apiTable);
		TableVO keyTable = exportDao.getStreamApiAuthRelation(streamApiUid);
		// The auth relation table is added only when present, so each API contributes one or two
		// tables.
		if (keyTable != null) {
			retList.add(keyTable);
		}
		return retList;
	}

	// server home from the system property, falling back to the parent directory
	private String getHomePath() {
		String home = System.getProperty("com.lanmeren.dis.server.home");
		// The literal text "null" is treated the same as an unset property.
		if (home == null || home.equals("null")) {
			home = "..";
		}
		return home;
	}
}
