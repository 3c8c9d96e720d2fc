package com.lanmeren.trinity.export;
import com.lanmeren.trinity.db.IDBNotification;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.IDBUserGroup;
import com.lanmeren.trinity.db.impl.DBNotification;
import com.lanmeren.trinity.db.impl.DBNotificationList;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.db.impl.DBUserGroup;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.streamjob.db.IDBNotificationList;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Imports notifications and their recipient lists into the target database, giving each imported
 * notification a new uid. One instance keeps the import state per resource code such as "NT":
 * alreadyInsert and alreadyUpdate record which codes have run in which mode, and resourceObjectMsg
 * holds the report they produced.
 */
public class ImportUtil {
	protected Map<String, String> resourceObjectMsg = new HashMap<String, String>();
	
	protected List<String> alreadyInsert = new ArrayList<String>();
	protected List<String> alreadyUpdate = new ArrayList<String>();

	protected IDBUser dbUser = new DBUser();
	protected IDBUserGroup dbUserGroup = new DBUserGroup();
	protected IDBNotification dbNotification = new DBNotification();
	protected DBNotificationList dbNotificationList = new DBNotificationList();
	protected com.lanmeren.trinity.streamjob.db.IDBNotification dbStreamJobNotification = com.lanmeren.trinity.streamjob.db.impl.DBNotification.getInstance(); 
	protected IDBNotificationList dbStreamJobNotificationList = com.lanmeren.trinity.streamjob.db.impl.DBNotificationList.getInstance();
	
	protected Connection con;
	protected boolean isResourceByUUID;
	private boolean notificationColumnFlag = false;

	/**
	 * Stream job version of the overwrite. It uses the "streamjob.notification" and
	 * "streamjob.notificationlist" tables, reads the lowercase key "notificationuid" from target
	 * records, and does no notificationtype inheritance.
	 */
	private String overwriteStreamJobNotiByTarget(List<TableVO> tables, String dbTargetUid, String dbTargetType) {
		StringBuffer sb = new StringBuffer();
		List<String> continusList = new ArrayList<String>();
		List<String> existList = new ArrayList<String>();
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		Map<String, String> notiNameMap = new HashMap<String, String>();
		try {
			/*
			 * logic to know the notification is exist or not, check by notification name
			 */
			String name = "";
			String notiuid = "";
			if (!isResourceByUUID) {
				List<String> overwrited = new ArrayList<String>();
				for (TableVO table : tables) {
					String tableName = table.getTableName();
					if ("streamjob.notification".equals(tableName)) {
						List<RowVO> rows = table.getRow();
						for (RowVO row : rows) {
							name = row.getMapColumns().get("notificationname");
							notiuid = row.getMapColumns().get("notificationuid");
							Map<String, Object> record = dbStreamJobNotification.getRecordByName(con, dbTargetUid, name);
							if (record.size() != 0) {
								String uid = (String) record.get("notificationuid");
								existList.add(uid);
								continue;
							} else {
								// overwrited is keyed by the target uid, so only the first missing
								// name for each target is reported and the rest are skipped
								// without a message.
								if (!overwrited.contains(dbTargetUid)) {
									sb.append("\t-" + dbTargetType + " notification [" + name
											+ "] does not exist, can not be overwrite.\n");
									overwrited.add(dbTargetUid);
								}
							}
							// Only names missing on the target get here, and their list rows are
							// skipped through continusList as well.
							continusList.add(notiuid);
						}
					}
				}
			}
			/*
			 * delete the existing notifications of the target that are about to be
			 * overwritten, together with their notification lists
			 */
			try {
				List<Map<String, Object>> records = dbStreamJobNotification.getRecordsByTarget(con, dbTargetUid);
				for (Map<String, Object> rec : records) {
					String nu = (String) rec.get("notificationuid");
					// Only target notifications whose names matched are removed. With
					// isResourceByUUID set, existList stays empty, nothing is deleted, and every
					// imported notification is added next to the existing ones.
					if (!existList.contains(nu)) {
						continue;
					}
					// The lists are deleted before their notification, so none is left referring
					// to a notification that is already gone.
					dbStreamJobNotificationList.deleteByNotification(con, nu);
					dbStreamJobNotification.delete(con, nu);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			List<String> inserted = new ArrayList<String>();
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if ("streamjob.notification".equals(tablename)) {
						String notiName = columnMap.get("notificationname");
						String oldNotiUid = columnMap.get("notificationuid");
						notiNameMap.put(oldNotiUid, notiName);
						if (continusList.contains(oldNotiUid))
							continue;
						String newNotiUid = "";
						// A repeated row with the same source uid reuses the uid already assigned,
						// so it ends up in one record and is reported once.
						if (uidChangeMap.containsKey(oldNotiUid))
							newNotiUid = uidChangeMap.get(oldNotiUid);
						else {
							// An overwritten notification is reinserted under a fresh random uid,
							// not the uid of the record deleted above.
							newNotiUid = UUID.randomUUID().toString();
							if (!inserted.contains(newNotiUid)) {
								sb.append("\t+" + dbTargetType + " notification [" + notiName
										+ "] overwrite success.\n");
								inserted.add(newNotiUid);
							}
						}
						columnMap.put("notificationuid", newNotiUid);
						uidChangeMap.put(oldNotiUid, newNotiUid);
						// targetname only identifies the source target. The row is tied to the
						// target through targetuid, and that column is replaced with dbTargetUid
						// only when the row already has one.
						columnMap.remove("targetname");
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						// The row is inserted only when checkRecordIsExist reports no matching
						// record.
						if (!checkRecordIsExist(tablename, columnMap)) {
							insertTable(tablename, columnMap);
						}
					} else if ("streamjob.notificationlist".equals(tablename)) {
						String oldNotiUid = columnMap.get("notificationuid");
						if (continusList.contains(oldNotiUid))
							continue;
						String destinationType = columnMap.get("destinationtype");
						// The name column holds a user ID for "U" or a group name for "G". It is
						// removed from the row and resolved to destinationuid in the target
						// database. Any other destination type keeps its destinationuid unchanged.
						String targetName = columnMap.remove("name");
						Map<String, Object> record = new HashMap<String, Object>();
						if ("U".equals(destinationType)) {
							record.clear();
							dbUser.getRecordByUserID(con, targetName, record);
							// A missing user or group drops only this list row, and the
							// notification itself is still imported.
							if (record.size() == 0) {
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-" + dbTargetType + " notification [" + name + "] user id [" + targetName
										+ "] not exist, so passing this record.\n");
								continue;
							}
							String userUid = (String) record.get("UserUID");
							columnMap.put("destinationuid", userUid);
						} else if ("G".equals(destinationType)) {
							record.clear();
							dbUserGroup.getRecordByName(con, targetName, record);
							if (record.size() == 0) {
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-" + dbTargetType + " notification [" + name + "] group name ["
										+ targetName + "] not exist, so passing this record.\n");
								continue;
							}
							String groupUid = (String) record.get("GroupUID");
							columnMap.put("destinationuid", groupUid);
						}
						String newUid = uidChangeMap.get(oldNotiUid);
						columnMap.put("notificationuid", newUid);
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						if (!checkRecordIsExist(tablename, columnMap)) {
							insertTable(tablename, columnMap);
						}
					}
				}
			}
		} catch (SQLException e) {
			// An SQLException ends the work for this target, and the lines appended so far are
			// still returned.
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Runs the notification import at most once per instance for each mode, and later calls return
	 * the cached report. NO_CHANGE returns "", and any mode other than OVERWRITE or NO_CHANGE is
	 * handled as insert.
	 */
	public String checkNotificationResource(ImportXMLUtil resourceUtil, OptionSetting opt, String busUid, String cateUid, String jobUid, String targetCategoryUid, String jobName){
		StringBuffer sb = new StringBuffer();
		this.checkNotification();
		Integer type = opt.getNotificationMode();
		Map<String, List<TableVO>> tablesMap = resourceUtil.getNotificationAll();
		
		if (OptionSetting.OVERWRITE == type) {
			if(alreadyUpdate.contains("NT")){
				return resourceObjectMsg.get("NT");
			}
			sb.append(overwriteNoti(tablesMap, busUid, cateUid, jobUid, targetCategoryUid, jobName));
			alreadyUpdate.add("NT");
		} else if(OptionSetting.NO_CHANGE == type){
			//nothing to do
			return "";
		} else {
			if(alreadyInsert.contains("NT")){
				return resourceObjectMsg.get("NT");
			}
			sb.append(insertNoti(tablesMap, busUid, cateUid, jobUid, targetCategoryUid, jobName));
			alreadyInsert.add("NT");
		}
		resourceObjectMsg.put("NT", sb.toString());
		return sb.toString();
	}
	
	/**
	 * Source tables are keyed by bus entity, category and job uid, and a null uid contributes an
	 * empty list. The target uids come from getTargetDBUid, and the reports are joined in the
	 * order bus entity, category, Job/Flow/DAG.
	 */
	private String insertNoti(Map<String, List<TableVO>> tablesMap, String busUid, String cateUid, String jobUid, String targetCategoryUid, String targetJobName){
		List<TableVO> busNotiList = (busUid == null) ? new ArrayList<TableVO>() : tablesMap.get(busUid);
		List<TableVO> cateNotiList = (cateUid == null) ? new ArrayList<TableVO>() : tablesMap.get(cateUid);
		List<TableVO> jfNotiList = (jobUid == null) ? new ArrayList<TableVO>() : tablesMap.get(jobUid);	// Job/Flow/DAG UID
		Map<String,String> targetUidMap = getTargetDBUid(targetCategoryUid, targetJobName);
		
		String targetBusUid= targetUidMap.get("BusEntityUID");
	    String targetCateUid= targetUidMap.get("CategoryUID");
	    String targetJobFlowUid= targetUidMap.get("JobFlowUID");

		StringBuffer sb = new StringBuffer();
		sb.append(insertNotiByTarget(busNotiList, targetBusUid,"BusEntity"));
		sb.append(insertNotiByTarget(cateNotiList, targetCateUid,"Category"));
		sb.append(insertNotiByTarget(jfNotiList, targetJobFlowUid,"Job/Flow/DAG"));
		return sb.toString();
	}

	/**
	 * Adds each source notification under a new random uid and points its list rows at that uid.
	 * Unless isResourceByUUID is set, a notification whose name already exists on the target is
	 * skipped together with its lists. Report lines start with "\t+" when a notification is added
	 * and "\t-" when it is skipped.
	 */
	private String insertNotiByTarget(List<TableVO> tables, String dbTargetUid,String dbTargetType){
		StringBuffer sb = new StringBuffer();
		Map<String, Object> record = new HashMap<String, Object> ();

		List<String> continusList = new ArrayList<String>();
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		Map<String, String> notiNameMap = new HashMap<String, String>();
		Map<String, String> notiTypeMap = new HashMap<String, String>();
		try {
			//logic to know the notification is exist or not, check by notification name
			String name = "";
			String notiuid = "";
			if(!isResourceByUUID){
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("Notification".equals(tableName)){
						List<RowVO> rows= table.getRow();
						for (RowVO row : rows) {
							name = row.getMapColumns().get("notificationname");
							notiuid = row.getMapColumns().get("notificationuid");
							// A source uid already marked as skipped is not checked or reported a
							// second time.
							if( continusList.contains(notiuid))continue;
							
							if (dbNotification.isNameExisting(con, dbTargetUid, name)) {
								sb.append("\t-" + dbTargetType + " notification [" + name + "] already exist, can not be add.\n");
								continusList.add(notiuid);
								continue;
							}
						}
					}
				}
			}
			List<String> inserted = new ArrayList<String>();
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if ("Notification".equals(tablename)) {
						String notiName = columnMap.get("notificationname");
						String oldNotiUid = columnMap.get("notificationuid");
						notiNameMap.put(oldNotiUid, notiName);
						if (continusList.contains(oldNotiUid))
							continue;
							String newNotiUid = "";
							if (uidChangeMap.containsKey(oldNotiUid))
								newNotiUid = uidChangeMap.get(oldNotiUid);
							else{
								newNotiUid = UUID.randomUUID().toString();
							}
							
						// remember the notification type so list rows without one can inherit it
						if(notificationColumnFlag) {
							String notiType = columnMap.get("notificationtype");
							notiTypeMap.put(newNotiUid, notiType);
						}
							
						columnMap.put("notificationuid", newNotiUid);
						uidChangeMap.put(oldNotiUid, newNotiUid);
						columnMap.remove("targetname");
						// Even when the same source notification appears in several rows, it is
						// reported only once.
						if (!inserted.contains(newNotiUid)){
							sb.append("\t+" + dbTargetType + " notification [" + notiName + "] add success.\n");
							inserted.add(newNotiUid);
						}
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						if (!checkRecordIsExist(tablename, columnMap)) {
								insertTable(tablename, columnMap);
						}
					} else if ("NotificationList".equals(tablename)) {
						String oldNotiUid = columnMap.get("notificationuid");
						if (continusList.contains(oldNotiUid))
							continue;
						String destinationType = columnMap.get("destinationtype");
						String targetName = columnMap.remove("name");
						if ("U".equals(destinationType)) {
							record.clear();
							dbUser.getRecordByUserID(con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+ dbTargetType +" notification ["+ name +"] user id ["+ targetName +"] not exist, so passing this record.\n");
								continue;
							}
							String userUid = (String) record.get("UserUID");
							columnMap.put("destinationuid", userUid);
						} else if ("G".equals(destinationType)) {
							record.clear();
							dbUserGroup.getRecordByName(con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+ dbTargetType +" notification ["+ name +"] group name ["+ targetName +"] not exist, so passing this record.\n");
								continue;
							}
							String groupUid = (String) record.get("GroupUID");
							columnMap.put("destinationuid", groupUid);
						}
						// The new uid comes from uidChangeMap, which is filled while the
						// "Notification" table is walked, so that table has to come before
						// "NotificationList" in tables. If no parent row has been seen yet, the
						// notificationuid is set to null.
						String newUid = uidChangeMap.get(oldNotiUid);
						columnMap.put("notificationuid", newUid);
							
						// A list row without its own notificationtype takes the type stored for
						// its parent under the new uid.
						if(notificationColumnFlag && columnMap.get("notificationtype") == null) {
							columnMap.put("notificationtype", notiTypeMap.get(newUid)); 
						 }
						
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						if(!checkRecordIsExist(tablename, columnMap)){
							insertTable(tablename, columnMap);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	/**
	 * Same split of source lists and target uids as insertNoti, but each target is overwritten
	 * instead of added to.
	 */
	private String overwriteNoti(Map<String, List<TableVO>> tablesMap, String busUid, String cateUid, String jobUid, String targetCategoryUid, String targetJobName){
		List<TableVO> busNotiList = (busUid == null) ? new ArrayList<TableVO>() : tablesMap.get(busUid);
		List<TableVO> cateNotiList = (cateUid == null) ? new ArrayList<TableVO>() : tablesMap.get(cateUid);
		List<TableVO> jfNotiList = (jobUid == null) ? new ArrayList<TableVO>() : tablesMap.get(jobUid);	// Job/Flow/DAG UID
		Map<String,String> targetUidMap = getTargetDBUid(targetCategoryUid, targetJobName);
		
		String targetBusUid= targetUidMap.get("BusEntityUID");
	    String targetCateUid= targetUidMap.get("CategoryUID");
	    String targetJobFlowUid= targetUidMap.get("JobFlowUID");

		StringBuffer sb = new StringBuffer();
		sb.append(overwriteNotiByTarget(busNotiList, targetBusUid, "BusEntity"));
		sb.append(overwriteNotiByTarget(cateNotiList, targetCateUid, "Category"));
		sb.append(overwriteNotiByTarget(jfNotiList, targetJobFlowUid, "Job/Flow/DAG"));
		return sb.toString();
	}

	/**
	 * Replaces target notifications that match imported ones by name. The matches are deleted and
	 * the imported rows are inserted under new uids. An imported notification with no match on the
	 * target is not created, and its list rows are dropped as well.
	 */
	private String overwriteNotiByTarget(List<TableVO> tables, String dbTargetUid,String dbTargetType){
		StringBuffer sb = new StringBuffer();
		Map<String, Object> record = new HashMap<String, Object> ();

		List<String> continusList = new ArrayList<String>();
		List<String> existList = new ArrayList<String>();
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		Map<String, String> notiNameMap = new HashMap<String, String>();
		Map<String, String> notiTypeMap = new HashMap<String, String>();
		try {
			/*
			 * logic to know the notification is exist or not, check by
			 * notification name
			 */
			String name = "";
			String notiuid = "";
			if (!isResourceByUUID) {
				List<String> overwrited = new ArrayList<String>();
				for (TableVO table : tables) {
					String tableName = table.getTableName();
					if ("Notification".equals(tableName)) {
						List<RowVO> rows = table.getRow();
						for (RowVO row : rows) {
							name = row.getMapColumns().get("notificationname");
							notiuid = row.getMapColumns().get("notificationuid");
							record.clear();
							dbNotification.getRecordByName(con, dbTargetUid, name, record);
							if (record.size() != 0) {
								// The target's uid is collected here so the matching record can be
								// deleted before the reinsert.
								String uid = (String) record.get("NotificationUID");
								existList.add(uid);
								continue;
							} else {
								if (!overwrited.contains(dbTargetUid)) {
									sb.append("\t-" + dbTargetType +" notification [" + name + "] does not exist, can not be overwrite.\n");
									overwrited.add(dbTargetUid);
								}
							}
							continusList.add(notiuid);
						}
					}
				}
			}
			/*
			 * delete the existing notifications of the target that are about to be
			 * overwritten, together with their notification lists
			 */
			try {
				Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
				dbNotification.getRecordsByTargetUid(con, records, dbTargetUid);
				for (Map<String,Object> rec : records) {
					String nu = (String) rec.get("NotificationUID");
					if (!existList.contains(nu)){
						continue;
					}
					dbNotificationList.delete(con, nu);
					dbNotification.delete(con, nu);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			List<String> inserted = new ArrayList<String>();
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if ("Notification".equals(tablename)) {
						String notiName = columnMap.get("notificationname");
						String oldNotiUid = columnMap.get("notificationuid");
						notiNameMap.put(oldNotiUid, notiName);

						if( continusList.contains(oldNotiUid)) continue;
						String newNotiUid = "";
						if (uidChangeMap.containsKey(oldNotiUid))
							newNotiUid = uidChangeMap.get(oldNotiUid);
						else{
							newNotiUid = UUID.randomUUID().toString();
							if (!inserted.contains(newNotiUid)) {
								sb.append( "\t+" + dbTargetType +" notification [" + notiName +"] overwrite success.\n");
								inserted.add(newNotiUid);
							}
						}
						
						// remember the notification type so list rows without one can inherit it
						if(notificationColumnFlag) {
							String notiType = columnMap.get("notificationtype");
							notiTypeMap.put(newNotiUid, notiType);
						}
						
						columnMap.put("notificationuid", newNotiUid);
						uidChangeMap.put(oldNotiUid, newNotiUid);
						columnMap.remove("targetname");
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						if(!checkRecordIsExist(tablename, columnMap)){
							insertTable(tablename, columnMap);
						}
					} else if ("NotificationList".equals(tablename)) {
						String oldNotiUid = columnMap.get("notificationuid");
						if (continusList.contains(oldNotiUid))
							continue;
						String destinationType = columnMap.get("destinationtype");
						String targetName = columnMap.remove("name");
						if ("U".equals(destinationType)) {
							record.clear();
							dbUser.getRecordByUserID(con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+ dbTargetType +" notification ["+ name +"] user id ["+ targetName +"] not exist, so passing this record.\n");
								continue;
							}
							String userUid = (String) record.get("UserUID");
							columnMap.put("destinationuid", userUid);
						} else if ("G".equals(destinationType)) {
							record.clear();
							dbUserGroup.getRecordByName(con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+ dbTargetType +" notification ["+ name +"] group name ["+ targetName +"] not exist, so passing this record.\n");
								continue;
							}
							String groupUid = (String) record.get("GroupUID");
							columnMap.put("destinationuid", groupUid);
						}
						String newUid = uidChangeMap.get(oldNotiUid);
						columnMap.put("notificationuid", newUid);
						
						if(notificationColumnFlag && columnMap.get("notificationtype") == null) {
							columnMap.put("notificationtype", notiTypeMap.get(newUid)); 
						 }
						
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						if(!checkRecordIsExist(tablename, columnMap)){
							insertTable(tablename, columnMap);
						}
					} 
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sb.toString();
		
	}

}
