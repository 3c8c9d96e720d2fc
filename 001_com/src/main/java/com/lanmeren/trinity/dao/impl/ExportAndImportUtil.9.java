package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.ExportDAO;
import com.lanmeren.trinity.export.ImportFlowUtil;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each export method opens its own connection, has ExportDAO collect the rows, and renders them to
 * XML with the database version. It returns "result" true with the XML under "data", or "result"
 * false with the stack trace under "log". Errors on closing the connection are ignored.
 */
public class ExportAndImportUtil implements IExportAndImportUtil {
	/**
	 * Handed to every ImportFlowUtil this class builds for a flow import.
	 */
	private ImportMetaData importMetaData ;
	// Import flow by UID
	private Map<String, Object> importFlowByUid(String mode, String opt, String xmldata, Map<String, Object> userRecord, String resourceMatchMode,
			Map<String, String> diffColumnMap, String ip) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			StringBuffer resultInfo = new StringBuffer();
			con = ConnectionUtil.getConnection();
			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");
			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			ImportFlowUtil flowDBUtil = new ImportFlowUtil(con, resourceMatchMode, accessRight, importMetaData);
			// With auto-commit off, each flow's writes wait for an explicit commit, so a failing
			// flow can be rolled back to its own savepoint.
			flowDBUtil.setAutoCommit(false);
			ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);

			OptionSetting mainJobSetting = new OptionSetting(mode, opt);

			Map<String, List<TableVO>> flowTableMap = resourceUtil.getFlowTables();
			flowDBUtil.initFlowuidReplaceMap(flowTableMap);
			// check the flow mapping before importing
			if(!flowDBUtil.checkFlowMap(mainJobSetting.getMapMode(), flowTableMap, resourceUtil)) {
				// A failed mapping check imports nothing, yet still reports "result" true; the
				// failure reaches the caller only as the "-" text in "importInfo".
				resultMap.put("result", true);
				resultMap.put("importInfo", "-" + flowDBUtil.getFlowMapCheckResult());
				return resultMap;
			}
			Iterator iter = flowTableMap.entrySet().iterator();
			while (iter.hasNext()) {
				// A fresh savepoint per flow limits the rollback at the end of the loop to that
				// flow's uncommitted writes. Flows already committed stay.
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
				String domainUid = ImportUtil.getColumn("DomainUID", flowTable);
				TableVO domainTable = ImportUtil.getTableVO("Domain", flowTableList);
				// check domain exist
				if(domainTable != null || (domainUid != null && domainUid.startsWith("$"))) {
					// In this branch the reported name is rebuilt from its parts, e.g. "B::C::F",
					// instead of using getFullName.
					flowFullName = busName + "::" + cateName + "::" + flowName;
					String busEntityUid=ImportUtil.getColumn("BusEntityUID", busEntityTable);
					if(domainUid != null && !domainUid.trim().isEmpty()) {
						// A "$" UID is treated as an alias and is checked against the flow's bus
						// entity. Any other UID is looked up by UID and domain name.
						if(domainUid.startsWith("$")) {
							if(!flowDBUtil.domainAliasIsExist(busEntityUid, domainUid)) {
								resultInfo.append("-Flow [" + flowFullName + "]\n\tCan't find the domain [" + domainUid + "].\n\n");
								continue;
							}
						} else {
							String domainName = ImportUtil.getColumn("Name", domainTable);
							String newDomainUid = flowDBUtil.domainIsExist(domainUid, domainName);
							if(newDomainUid == null) {
								resultInfo.append("-Flow [" + flowFullName + "]\n\tCan't find the domain [" + domainName + "].\n\n");
								continue;
							}
							((RowVO)flowTable.getRow().get(0)).getMapColumns().put("domainuid", newDomainUid);
						}
					}
				}
				
			
				try {
					//check is exist before import
					//check flowuid
					OptionSetting optSetting = mainJobSetting;
					if(optSetting == null) {
						continue;
					}
					boolean flowIsExist = flowDBUtil.flowIsExist(flowUid);
					boolean flowNameIsExist = flowDBUtil.flowIsExistByName(busName, cateName, flowName);

					// ADD refuses a flow whose UID exists and also one whose bus entity, category
					// and flow name are already taken.
					if (OptionSetting.ADD == optSetting.getJobMode()) {
						if (flowIsExist) {
							resultInfo.append("-Flow [" + flowFullName + "]\n\tAlready exists, can not add.\n\n");
						} else if (flowNameIsExist) {
							resultInfo.append("-Flow [" + flowFullName + "]\n\tName duplicate, can not add.\n\n");
						} else {
							String categoryUid = resourceUtil.getCategoryUid(flowUid);
							if (accessRight.checkAddRight(categoryUid)) {
								try {
									String log = flowDBUtil.insertFlowByUid(flowTableList, resourceUtil, optSetting, flowUid);
									resultInfo.append("+Flow [" + flowFullName + "]\n");
									resultInfo.append(log);
								} catch (Exception e) {
									resultInfo.append("-Flow [" + flowFullName + "]\n");
									resultInfo.append(e.getMessage());
								}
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
							if (accessRight.checkModifyRight(flowUid)) {
								// A flow that is checked out is left untouched, and the report
								// names the user holding it.
								if (flowDBUtil.flowIsNotCheckOut(flowUid)) {
									try {
										flowDBUtil.addVersion("flow", flowUid, useruid, ip);
										String log = flowDBUtil.updateFlowByUid(flowTableList, resourceUtil, optSetting);
										resultInfo.append("+Flow [" + flowFullName + "].\n");
										resultInfo.append("\tFlow check in success.\n");
										resultInfo.append(log);
										// The diff key joins the names with no separator: bus "B",
										// category "C", flow "F" give "FLOW:BCF".
										String diffString = (String) diffColumnMap.get("FLOW:" + busName + cateName + flowName);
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
					// Any exception from the existence checks, permission checks or commit lands
					// here. Only this flow is rolled back, and the loop moves to the next flow.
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
					// Per JDBC, turning auto-commit back on also commits a transaction still open
					// on the connection.
					con.setAutoCommit(true);
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	@Override
	public Map<String, Object> exportConnection(List<String> uidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportConnection(uidList);
			// The name maps are read only after the export call has filled them; the XML uses them
			// to label jobs by bus entity, category and name.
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

	@Override
	public Map<String, Object> exportFrequency(List<String> uidList, List<String> wcUidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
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
	

}
