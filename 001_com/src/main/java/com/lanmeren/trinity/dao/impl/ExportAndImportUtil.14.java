package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.ImportDAGUtil;
import com.lanmeren.trinity.export.ImportUtil;
import com.lanmeren.trinity.export.ImportXMLUtil;
import com.lanmeren.trinity.export.OptionSetting;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-import state kept across calls. Each map is keyed by the DAG full name
 * "entity::category::dag", so a later DAG with the same full name replaces the earlier entry.
 * fileMap, addStreamMap and updateStreamMap only get entries when stream rows are to be
 * overwritten.
 */
public class ExportAndImportUtil implements IExportAndImportUtil {
	private Map<String, String> dbJobNameMap = new HashMap<String,String>();;
	private Map<String, List<RowVO>> addStreamMap = new HashMap<String,List<RowVO>>();
	private  Map<String, List<RowVO>> updateStreamMap = new HashMap<String,List<RowVO>>();
	private  Map<String, String> fileMap = new HashMap<String,String>();
	private ImportMetaData importMetaData;

	// Imports the DAGs of the given XML, either into the target entity and category or under their own names.
	private Map<String, Object> importDAGByName(String mode, String opt,
			String xmldata, Map<String, Object> userRecord,
			String resourceMatchMode, String targetEntityName,
			String targetCategoryName, String targetDAGName,
			Map<String, String> diffColumnMap,String ip
			,String fileName, boolean isExcludeResource, boolean isResourceExistImportJob,
			boolean isUseOriginalUUID,boolean isOverwriteStream, boolean onlyDepStream) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		
		try {
		StringBuffer resultInfo = new StringBuffer();
		con = ConnectionUtil.getConnection();
		String useruid = (String) userRecord.get("UserUID");
		String usertype = (String) userRecord.get("UserType");
		CheckAccessRight accessRight = new CheckAccessRight(useruid,usertype);
		accessRight.loadAccessRight();
		ImportDAGUtil dagDBUtil = new ImportDAGUtil(con,
				resourceMatchMode, accessRight, importMetaData);
		dagDBUtil.setAutoCommit(false);
		ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);
		OptionSetting mainDAGSetting = new OptionSetting(mode, opt);
		Map<String, List<TableVO>> dagTableMap = resourceUtil.getDAGTables();
		
	// change the dag uid
		dagDBUtil.initDAGuidReplaceMap(dagTableMap);
		// A failed DAG map check writes nothing. It still reports result TRUE, with the check
		// message prefixed by "-".
		if (!dagDBUtil.checkDAGMap(mainDAGSetting.getMapMode(),
				dagTableMap, resourceUtil)) {
			resultMap.put("result", Boolean.TRUE);
			resultMap.put("importInfo", "-" + dagDBUtil.getDAGMapCheckResult());
			return resultMap;
		}

		// When both target names are given, main-job DAGs go into that entity and category.
		// Otherwise each DAG keeps the entity, category and name it carries in the XML.
		if (targetEntityName != null && targetCategoryName != null) {
			dagloop:for (Map.Entry<String, List<TableVO>> entry : dagTableMap.entrySet()) {
				// A savepoint is taken before anything is written for this DAG, so a failure rolls
				// back only this DAG's work. Rows already committed stay in place, such as a
				// created entity or category, or an inserted DAG committed before addVersion.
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
				Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(dagTableList, resourceUtil, dagDBUtil, con, targetEntityName, targetCategoryName
        				, "DAG", "", mainDAGSetting, accessRight, isExcludeResource, true, isOverwriteStream, onlyDepStream);
				// Resource check results block the import only when isResourceExistImportJob is
				// set. Otherwise hasError and hasWarning stay false here.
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
				// When a resource error blocks the DAG, its messages are already appended and
				// nothing has been written, so no rollback is needed.
				if(hasError){
					continue;
				}				
				try {
					boolean dagIsExist = false;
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
							// A failed lookup ends in the catch. Whichever uid is still empty
							// shows which of the two lookups failed, so only the missing level is
							// created.
							try {
								targetBusUid = findBusEntityUidByName(con,
										targetEntityName);
								targetCategoryUid = findCategoryUidByName(con,
										targetBusUid, targetCategoryName);
							} catch (Exception e) {
								// Only the admin role may create a missing business entity. Other
								// users get a "-" line and the DAG is skipped.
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
									// The commit just made ends the earlier savepoint, so a fresh
									// one is taken. A later rollback then undoes only work done
									// after the new business entity was created.
									sp = dagDBUtil.getSavePoint();
									// Rights are reloaded so that checkImportRight sees the
									// business entity that was just created.
									accessRight.loadAccessRight();
								}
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
							if (accessRight
									.checkImportRight(targetCategoryUid)) {
								resultInfo.append("+DAG [" + dagFullName + "]\n");
								String newUid = "";
								// The XML uid is reused only when no DAG with that uid exists yet.
								// Otherwise a random UUID is used so the existing DAG is not hit.
								if(isUseOriginalUUID){
									if(dagDBUtil.dagIsExist(dagUid)){
										newUid = UUID.randomUUID().toString();
									}else{
										newUid = dagUid;
									}
								}else{
									newUid = UUID.randomUUID().toString();
								}
								// With excluded resources, check errors do not stop the import.
								// They are reported under the DAG instead.
								if(isExcludeResource){
									hasError = (Boolean) checkResourceResultMap.get("ERROR");
									if(hasError){
										String info = (String) checkResourceResultMap.get("INFO");
										// Each tab-indented line gets a "-" mark, so "\tX" becomes
										// "\t-X". Skipped resources then read as failures inside a
										// successful DAG entry.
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
								dagDBUtil.commit();
								dagDBUtil.addVersion("DAG", newUid, useruid, ip);
								resultInfo.append("\tDAG check in success.\n");
								
								dbJobNameMap.put(dagFullName,newUid);
								putToFileNameMap(resourceUtil.getJobNameMap());
							    List<RowVO> streamRow = getStreamRow(jobStrTable, newUid);
							    // Stream rows are remembered only when streams are to be
							    // overwritten and the DAG has a JobStream table. New DAGs go to
							    // addStreamMap; overwritten DAGs go to updateStreamMap.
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
						// Overwriting into a target needs an explicit DAG name, which replaces the
						// name from the XML.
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
							// With isUseOriginalUUID set, a DAG missing by name is still imported.
							// Its uid falls back to the uid in the XML.
							if(!dagIsExist && !isUseOriginalUUID){
								resultInfo
								.append("-DAG ["
										+ dagFullName
										+ "]\n\tDoes not exists, can not update.\n\n");
								continue dagloop;
							}
							// These lookups are outside the inner try. A missing entity or
							// category throws into the per-DAG catch, which rolls back to the
							// savepoint.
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
							if (!accessRight.checkImportRight(targetDAGUid)) {
								resultInfo
										.append("-DAG ["
												+ dagFullName
												+ "]\n\tYou don't have the DAG permission.\n\n");
								continue dagloop;
							}

							// A DAG checked out by anyone else is not touched. The report names
							// the user holding it.
							if (dagDBUtil.dagIsNotCheckOut(targetDAGUid)) {
								resultInfo.append("+DAG [" + dagFullName + "].\n");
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
								
								// With onlyDepStream the DAG rows are not written. Instead, every
								// non-null jobuid and jobdaguid in the parsed rows is pointed at
								// the target DAG uid. This changes the parsed tables in place, so
								// anything using them afterwards sees the target uid.
								if (!onlyDepStream) {
									resultInfo.append(dagDBUtil.onlyUpdateDAGByTargetUid(
											dagTableList, resourceUtil,
											mainDAGSetting, targetDAGUid, isExcludeResource, isOverwriteStream));
								// The diff key joins the names with no separator. Entity "E",
								// category "C" and DAG "D" give "DAG:ECD".
								String diffString = diffColumnMap.get("DAG:"
										+ busName + cateName + dagName);
								if (diffString != null) {
									resultInfo.append(diffString);
								}
								}else{
									for(TableVO table :dagTableList){
										List<RowVO> rows = table.getRow();
										for(RowVO row :rows){
											Map<String, String> columnMap = row
													.getMapColumns();
											// Rows without columns have nothing to rewrite.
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
					// Any failure for this DAG is reported with its message and rolled back to the
					// savepoint. The loop then moves on to the next DAG.
					e.printStackTrace();
					resultInfo.append("-DAG [" + dagFullName
							+ "]\n\tError, Exception : " + e.getMessage()
							+ "\n");
					
					dagDBUtil.rollback(sp);
					continue dagloop;
				}

			}
		} else {

			dagloop: for (Map.Entry<String, List<TableVO>> entry : dagTableMap
					.entrySet()) {
				// The savepoint is taken before the main-job check, so skipped DAGs also take one.
				Savepoint sp = dagDBUtil.getSavePoint();
				String dagUid = entry.getKey();
				List<TableVO> dagTableList = entry.getValue();
				
				// The full name comes from the XML, not from target names. It is the key for the
				// job-name and stream maps.
				String dagFullName = resourceUtil.getFullName(dagUid);
				String busName = resourceUtil.getBusEntityName(dagTableList);
				String cateName = resourceUtil.getCategoryName(dagTableList);
				String dagName = resourceUtil.getDAGName(dagTableList);
				
				boolean hasError = false;
				boolean hasWarning = false;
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
					// Only main-job DAGs get a setting. All others are skipped without a message.
					if(resourceUtil.isMainJob(dagUid)){
						optSetting = mainDAGSetting;
					}
					if(optSetting == null){
						continue;
					}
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
							
							if (accessRight.checkImportRight(categoryUid)) {
								resultInfo.append("+DAG [" + dagFullName+ "]\n");
								String newDAGUID = "";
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
								resultInfo.append(dagDBUtil.onlyInsertDAGByTargetUid(dagTableList,
										resourceUtil, optSetting, categoryUid,
										newDAGUID, isExcludeResource));
								dagDBUtil.commit();
								dagDBUtil.addVersion("DAG", newDAGUID, useruid, ip);
								resultInfo.append("\tDAG check in success.\n");
								
								dbJobNameMap.put(dagFullName,newDAGUID);
								putToFileNameMap(resourceUtil.getJobNameMap());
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
					    
					    try {
						    // Here dagUid is replaced by the uid found in the database. If the
						    // name is not found and the original UUID is allowed, the XML uid
						    // stays.
						    dagUid = findDAGUidByName(con, categoryUid, dagName);
					    }catch(Exception e){
					    	if(!isUseOriginalUUID){
							   throw e;
					    	}
						}
					    if (!accessRight.checkImportRight(dagUid)) {
							resultInfo
									.append("-DAG ["
											+ dagFullName
											+ "]\n\tYou don't have the DAG permission.\n\n");
							continue dagloop;
					    }
						if (dagDBUtil.dagIsNotCheckOut(dagUid)) {
							resultInfo.append("+DAG [" + dagFullName + "].\n");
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
							
							if (!onlyDepStream) {
								resultInfo.append(dagDBUtil.onlyUpdateDAGByTargetUid(
										dagTableList, resourceUtil, optSetting,
										dagUid, isExcludeResource, isOverwriteStream));
							String diffString = diffColumnMap.get("DAG:"+ busName + cateName + dagName);
							if (diffString != null) {
								resultInfo.append(diffString);
							}
							}else{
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
					e.printStackTrace();
					resultInfo.append("-DAG [" + dagFullName
							+ "]\n\tError, Exception : " + e.getMessage()
							+ "\n");
					dagDBUtil.rollback(sp);
					continue dagloop;
				}

			}
		}
		// "result" is TRUE even when some DAGs failed. Per-DAG failures appear only as "-" lines
		// in importInfo. FALSE is returned only for exceptions outside the per-DAG handling,
		// together with the stack trace under "log".
		resultMap.put("result", Boolean.TRUE);
		resultMap.put("importInfo", resultInfo.toString());

		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", getStackTrace(e));
		}finally{
			// Auto-commit is set back to true before the connection is closed. Errors while
			// closing are ignored so they cannot replace the result map.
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
}
