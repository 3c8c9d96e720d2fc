package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.ImportFlowUtil;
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
 * The four maps are instance fields and are never cleared here. Entries therefore accumulate
 * across every import run on the same instance.
 */
public class ExportAndImportUtil implements IExportAndImportUtil {
	
	/**
	 * Key is the full flow name "entity::category::flow", value is the flow uid stored in the
	 * database.
	 */
	private Map<String, String> dbJobNameMap = new HashMap<String, String>();
	/**
	 * Stream rows of flows that were added. This map is filled only when isOverwriteStream is set
	 * and the flow has JobStream rows.
	 */
	private Map<String, List<RowVO>> addStreamMap = new HashMap<String, List<RowVO>>();
	/**
	 * Stream rows of flows that were overwritten, under the same condition as addStreamMap.
	 */
	private Map<String, List<RowVO>> updateStreamMap = new HashMap<String, List<RowVO>>();
	/**
	 * Full flow name to the name of the file it was imported from, recorded together with the
	 * stream maps.
	 */
	private Map<String, String> fileMap = new HashMap<String, String>();
	private ImportMetaData importMetaData;
	
	/**
	 * Imports every main flow found in the XML. Returns "result" true with the per-flow report in
	 * "importInfo", where lines starting with "+" were imported and "-" were skipped or failed. On
	 * an unexpected failure it returns "result" false with the stack trace in "log".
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
			
			ImportFlowUtil flowDBUtil = new ImportFlowUtil(con, resourceMatchMode, accessRight, importMetaData);
			// Auto-commit is turned off so each flow can be committed or rolled back to its own
			// savepoint.
			flowDBUtil.setAutoCommit(false);
			
			ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);
			OptionSetting mainFlowSetting = new OptionSetting(mode, opt);
			
			// get job, key=jobuid, value=flow tableVO
			Map<String, List<TableVO>> flowTableMap = resourceUtil.getFlowTables();
			flowDBUtil.initFlowuidReplaceMap(flowTableMap);
			
			// Check flow setting map
			if (!flowDBUtil.checkFlowMap(mainFlowSetting.getMapMode(), flowTableMap, resourceUtil)) {
				// A failed map check still returns result true. The failure is shown only by the
				// leading "-" in importInfo.
				resultMap.put("result", true);
				resultMap.put("importInfo",  "-" + flowDBUtil.getFlowMapCheckResult());
				return resultMap;	
			}
			
			// import into the given target entity and category
			if ( targetEntityName != null && targetCategoryName != null ) {
				
				// Target mode: only main jobs are imported, and they are placed under the given
				// entity and category instead of the names in the XML.
				for (Map.Entry<String, List<TableVO>> entry : flowTableMap.entrySet()) {
					// A savepoint is taken per flow before any work. The catch at the end of the
					// loop rolls back only to it, so flows committed earlier in this loop stay in
					// the database.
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
					// The check always runs. Its result only blocks the import when
					// isResourceExistImportJob is set; otherwise hasError stays false and any
					// errors are reported later, and only when isExcludeResource is set.
					Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(flowTableList, resourceUtil, flowDBUtil, con, targetEntityName, targetCategoryName, "Flow", "", mainFlowSetting, accessRight, isExcludeResource, true, isOverwriteStream, onlyDepStream);
					
					// check resource results
					if (isResourceExistImportJob == true) {	
						// Both values are unboxed. A missing ERROR or WARNING key throws outside
						// the per-flow try, which aborts the whole import with result false.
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
					
					// hasError can only be true here when isResourceExistImportJob is set.
					if(hasError) {
						continue;
					}

					try {
						boolean flowIsExist = false;
						
						if ( OptionSetting.ADD == mainFlowSetting.getJobMode() ) {
							flowIsExist = flowDBUtil.flowIsExistByName ( 
													targetEntityName, 
													targetCategoryName,
													flowName);
							flowFullName = targetEntityName + "::" + targetCategoryName + "::" + flowName;
							
							if ( flowIsExist ) {	
								resultInfo.append( "-Flow [" + flowFullName + "]\n\tAlready exists, can not add.\n\n");
								
							} else {	
								String targetBusUid = "";
								String targetCategoryUid = "";
								
								try {
									// Both lookups throw when the name is not found. If the entity
									// lookup fails, both uids are still empty, so the catch
									// creates the entity first and then the category under it.
									targetBusUid = findBusEntityUidByName(con, targetEntityName);
									targetCategoryUid = findCategoryUidByName(con, targetBusUid, targetCategoryName);

								} catch ( Exception e ) {
									if ( targetBusUid.isEmpty() ){
										if (!accessRight.isAdminRole()) {
											resultInfo.append( "-Flow [" + flowFullName + "]\n\tDon't have permission to add business entity ["+busName+"]\n");
											// Leaving from inside the catch skips this flow with
											// nothing written for it.
											continue;
										}

										targetBusUid = flowDBUtil.insertBusEntityWithNewName(flowTableList, useruid, usertype, targetEntityName);
										// Creating the entity is committed at once and a fresh
										// savepoint is taken. A later failure of this flow
										// therefore keeps the new entity. Rights are reloaded so
										// the following checkImportRight sees it.
										flowDBUtil.commit();
										sp = flowDBUtil.getSavePoint();
										accessRight.loadAccessRight();
									}	
									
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
								
								if (accessRight.checkImportRight(targetCategoryUid) == true ) {
									resultInfo.append("+Flow [" + flowFullName + "]\n");
									
									String newUid = "";
									
									// The original uid is kept only when no flow already uses it;
									// otherwise a random one is generated, so an add never reuses
									// an existing uid.
									if (isUseOriginalUUID == true) {
										if (flowDBUtil.flowIsExist(flowUid) == true) {
											newUid = UUID.randomUUID().toString();
										} else {
											newUid = flowUid;
										}
										
									} else {
										newUid = UUID.randomUUID().toString();
									}
									
									if (isExcludeResource == true) {
										// log warning information
										hasError = (boolean) checkResourceResultMap.get("ERROR");
										
										if (hasError == true) {	
											String info = (String) checkResourceResultMap.get("INFO");
											// Each tab-indented line is marked with a dash, e.g.
											// "\tAlias A not found\n" becomes "\t-Alias A not
											// found\n".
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
									flowDBUtil.commit();
									
									// add new flow version control history
									flowDBUtil.addVersion("flow", newUid, useruid, ip);
									resultInfo.append ("\tFlow check in success.\n");
									
									// update DBJobNameMap, fileMap and addStreamMap
									dbJobNameMap.put(flowFullName, newUid);
									
									// update main and sub flow name map
									putToFileNameMap(resourceUtil.getJobNameMap());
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
							// Overwriting in target mode needs a target flow name, which replaces
							// the flow name from the XML.
							if ((targetFlowName != null) && (!targetFlowName.isEmpty())) {
								flowIsExist = flowDBUtil.flowIsExistByName(
																	targetEntityName, 
																	targetCategoryName, 
																	targetFlowName);
								flowName = targetFlowName;
								flowFullName = targetEntityName + "::" + targetCategoryName + "::" + targetFlowName;
								
								// With isUseOriginalUUID the overwrite goes ahead even when no
								// flow of that name exists. The name lookup then fails and the uid
								// from the XML is used instead.
								if ( flowIsExist || isUseOriginalUUID ) {	
									// These lookups sit outside the inner try. If the entity or
									// category is missing, the flow-level catch reports it and
									// rolls back.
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
									
									if (accessRight.checkImportRight(targetFlowUid)) {
										// A flow checked out by any user is left untouched, and
										// that user's id is reported.
										if ( flowDBUtil.flowIsNotCheckOut( targetFlowUid ) ) {	
											resultInfo.append("+Flow [" + flowFullName + "].\n");
											// In overwrite mode the version entry is written
											// before the content is updated. Add mode writes it
											// only after the insert is committed.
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
												// The key joins the names with no separator, e.g.
												// "FLOW:" + "Sales" + "Daily" + "Load" gives
												// "FLOW:SalesDailyLoad". Here the entity and
												// category come from the XML, while flowName has
												// been replaced by targetFlowName.
												String diffString = (String) diffColumnMap.get("FLOW:"+busName+cateName+flowName);
												if ( diffString != null ) {
													resultInfo.append (diffString);	
												}
											
											} else {
												
												// In dependency-only mode the flow itself is not
												// written. Instead, the job uid columns in the
												// parsed rows are rewritten in place to the target
												// uid, so the JobStream rows read by getStreamRow
												// below point at the existing flow. Rows with no
												// columns are skipped, and only keys that are
												// already present and non-null are replaced.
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
								resultInfo.append( "-Please input flow name.\n\n");
							}
						}
						
					} catch ( Exception e) {
						// One flow failing does not stop the loop. Its changes since the savepoint
						// are undone and the error is appended to the report.
						e.printStackTrace();
						resultInfo.append( "-Flow [" + flowFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
						flowDBUtil.rollback(sp);
					}
			   }
			
			} else {
				
				// Without a target, each flow goes to the entity and category named in the XML,
				// and only main jobs are imported.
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
						
						if (resourceUtil.isMainJob(flowUid ))
							optSetting = mainFlowSetting;
						
						if (optSetting == null)
							continue;
	
						// Existence is checked by the names from the XML, not by uid.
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
								
								if (accessRight.checkImportRight(categoryUid) == true ) {
									resultInfo.append("+Flow [" + flowFullName + "]\n");
									
									String newFlowUID = "";
									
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
							if (flowIsExist || isUseOriginalUUID) {	
								// A missing entity or category throws here to the flow-level
								// catch.
								String busUid = findBusEntityUidByName(con, busName);
								String categoryUid = findCategoryUidByName(con, busUid, cateName);
								
								try {
									// flowUid is replaced by the uid found in the database. When
									// it is not found and isUseOriginalUUID is set, the uid from
									// the XML key is used instead.
									flowUid = findFlowUidByName(con, categoryUid, flowName);
		
								} catch(Exception e) {
									if (isUseOriginalUUID == false)
										throw e;
								}
	
								if ( accessRight.checkImportRight(flowUid) ) {
									if( flowDBUtil.flowIsNotCheckOut(flowUid) ) {	 
										resultInfo.append( "+Flow [" + flowFullName + "].\n");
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
											resultInfo.append (flowDBUtil.onlyUpdateFlowByTargetUid(flowTableList, resourceUtil, optSetting, flowUid, isExcludeResource, isOverwriteStream));
											String diffString = (String) diffColumnMap.get("FLOW:"+busName+cateName+flowName);
											if (diffString != null)
												resultInfo.append(diffString);	
										
										} else {
											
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
						e.printStackTrace();
						resultInfo.append( "-Flow [" + flowFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
						flowDBUtil.rollback(sp);
	
					}
			   }
			}
			
			resultMap.put("result", true);
			resultMap.put("importInfo", resultInfo.toString() );
			
		} catch (Exception e) {
			// Flows committed before this failure stay in the database, but no importInfo is
			// returned.
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
			
		} finally {
			try {
				if(con != null) {
					// Under JDBC, switching auto-commit back on commits any work still pending on
					// the connection, including version entries written after the last commit.
					// Errors while closing are ignored.
					con.setAutoCommit(true);
					con.close();
				}
				
			} catch (SQLException e1) {

			}
		}
		return resultMap;
	}
	
}
