package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.db.IDBGroupMember;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.IDBUserGroup;
import com.lanmeren.trinity.db.impl.DBGroupMember;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.db.impl.DBUserGroup;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class ImportUtil {
	
	//Apply message of each already handled object, returned again when the same object is imported twice
	protected Map<String/*object key*/, String/*apply message*/> resourceObjectMsg = new HashMap<String, String>();
	
	//Objects already inserted, used to prevent repeat import of the same object
	protected List<String/*object key*/> alreadyInsert = new ArrayList<String>();
	
	//Objects already overwritten or updated, used to prevent repeat import of the same object
	protected List<String/*object key*/> alreadyUpdate = new ArrayList<String>();
	
	protected Connection con;
	
	protected IDBUser dbUser = new DBUser();
	
	protected IDBUserGroup dbUserGroup = new DBUserGroup();

    protected IDBGroupMember dbGroupMember = new DBGroupMember();
    
    protected com.lanmeren.trinity.streamjob.db.IDBNotification dbStreamJobNotification = com.lanmeren.trinity.streamjob.db.impl.DBNotification.getInstance();
    
    /**
     * Set to false after the first denied group, so the permission message is reported only once.
     */
    private boolean isFirstImportResGroup = true;
    
    protected CheckAccessRight accessRight;
    
    /**
     * true matches existing groups, users and notifications by uid; false matches them by group
     * name or user id.
     */
    protected boolean isResourceByUUID = false;
	
	public String checkGroupResource(ImportXMLUtil resourceUtil, OptionSetting opt, String groupUid){
		StringBuffer sb = new StringBuffer();
		// Non-admins get the permission message only on the first call; later calls return "" so
		// the denial is reported once per import.
		if(!this.accessRight.isAdminRole()){
			if(this.isFirstImportResGroup){
				this.isFirstImportResGroup = false;
				return "\t-You don't have permission to add/update group.\n";
			}else{
				return "";
			}
		}
		Integer type = opt.getGroupMode();
		List<TableVO> tables = resourceUtil.getGroup(groupUid);
		if(OptionSetting.OVERWRITE == type){
			//Check already overwrite or not
			if(this.alreadyUpdate.contains("Group"+groupUid)){
				return this.resourceObjectMsg.get("Group"+groupUid);
			}else{
				sb.append(this.overwriteGroup(tables, groupUid));
				this.alreadyUpdate.add("Group"+groupUid);
			}
		}else if(OptionSetting.UPDATE == type){
			//Check already update or not
			if(this.alreadyUpdate.contains("Group"+groupUid)){
				return this.resourceObjectMsg.get("Group"+groupUid);
			}else{
				sb.append(this.updateGroup(tables, groupUid));
				this.alreadyUpdate.add("Group"+groupUid);
			}
		}else if(OptionSetting.NO_CHANGE == type){
			return "";
		}else{
			if(this.alreadyInsert.contains("Group"+groupUid)){
				return this.resourceObjectMsg.get("Group"+groupUid);
			}else{
				sb.append(this.insertGroup(tables, groupUid));
				this.alreadyInsert.add("Group"+groupUid);
			}
		}
		// The message is cached even when empty (for example after an SQLException), so a repeat
		// import of this group returns that same text.
		this.resourceObjectMsg.put("Group"+groupUid, sb.toString());
		return sb.toString();
	}
	
	private String insertGroup(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object> ();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String name = "";
			String groupuid = "";
			// By uid, an existing group uid is rejected outright and the imported uid is kept as
			// the new group uid.
			if(this.isResourceByUUID){
				this.dbUserGroup.getRecord(this.con, uid, record);
				if(record.size() != 0){
					name = record.get("GroupName").toString();
					return "\t-Group ["+name+"] already exist, can not be add.\n";
				}
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("UserGroup".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("groupname");
					}else if("GroupMember".equals(tableName)){
						// The member message uses name, which is still "" unless the UserGroup
						// table comes before GroupMember in tables.
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecord(this.con, useruid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
						}
					}
				}
				record.clear();
				this.dbUserGroup.getRecordByName(this.con, name, record);
				if(record.size() != 0){
					return "\t-Group ["+name+"] name duplicate, can not be add.\n";
				}
				groupuid = uid;
			} else {
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("UserGroup".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("groupname");
						groupuid = table.getRow().get(0).getMapColumns().get("groupuid");
					}else if("GroupMember".equals(tableName)){
						// Members are looked up by user id, and the row's useruid is rewritten to
						// the target's UserUID. continueUIDList keeps the file's useruid, because
						// rows that are not found are never rewritten.
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecordByUserID(this.con, userid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
							//replace useruid to real exist user uid
							String dbUserUid = (String) record.get("UserUID");
							row.getMapColumns().put("useruid", dbUserUid);
						}
					}
				}
				record.clear();
				this.dbUserGroup.getRecordByName(this.con, name, record);
				if(record.size() != 0){
					return "\t-Group ["+name+"] already exist, can not be add.\n";
				}
				// A name that is free but a uid that is taken gets a fresh random uid, so the
				// insert cannot collide with another group.
				record.clear();
				this.dbUserGroup.getRecord(this.con, groupuid, record);
				if(record.size() != 0){
					//add new uuid to prevent uuid duplicate
					groupuid = UUID.randomUUID().toString();
				}
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					// columnMap is the row's own map, so these edits change the tables passed in.
					Map<String, String> columnMap = row.getMapColumns();
					//Skip members whose user does not exist
					if("GroupMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}else if("GroupMember".equals(tablename)){
						// userid is used only for lookup and messages, so it is dropped before the
						// row is inserted.
						columnMap.remove("userid");
					}
					// groupuid is set only on rows that already carry the column.
					if(columnMap.get("groupuid") != null){
						columnMap.put("groupuid", groupuid);
					}
					// Rows already present are skipped rather than inserted twice.
					if(!checkRecordIsExist(tablename, columnMap)){
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Group ["+name+"] add success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private String overwriteGroup(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object> ();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String name = "";
			// The group name comes from the first UserGroup table. With none, name stays "" and
			// the name lookup in the non-uid branch runs with "".
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("UserGroup".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("groupname");
					break;
				}
			}
			String targetUid = "";
			if(this.isResourceByUUID){
				this.dbUserGroup.getRecord(this.con, uid, record);
				if(record.size() == 0){
					return "\t-Group ["+name+"] does not exist, can not be overwrite.\n";
				}
				targetUid = uid;
				//Collect group members whose user does not exist
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("GroupMember".equals(tableName)){
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecord(this.con, useruid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
						}
					}
				}
			} else {
				record.clear();
				this.dbUserGroup.getRecordByName(this.con, name, record);
				if(record.size() == 0){
					return "\t-Group ["+name+"] does not exist, can not be overwrite.\n";
				}
				// Without uids, the existing group's own uid becomes the target, whatever uid the
				// file holds.
				targetUid = record.get("GroupUID").toString();
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("GroupMember".equals(tableName)){
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecordByUserID(this.con, userid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
							//replace useruid to real exist user uid
							String dbUserUid = (String) record.get("UserUID");
							row.getMapColumns().put("useruid", dbUserUid);
						}
					}
				}
			}
			// Delete failures are only printed, and the inserts below still run against targetUid.
			try {
				this.dbUserGroup.delete(this.con, targetUid);
				this.dbGroupMember.deleteByGroupUid(this.con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					//Skip members whose user does not exist
					if("GroupMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}else if("GroupMember".equals(tablename)){
						columnMap.remove("userid");
					}
					if(columnMap.get("groupuid") != null){
						//use the uid of the existing target group
						columnMap.put("groupuid", targetUid);
					}
					// Unlike insert, nothing is checked before inserting, because the old group
					// and its members were just deleted.
					insertTable(tablename, columnMap);
				}
			}
			return "\t+Role ["+name+"] overwrite success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	private String updateGroup(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object> ();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String name = "";
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("UserGroup".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("groupname");
					break;
				}
			}
			String targetUid = "";
			if(this.isResourceByUUID){
				this.dbUserGroup.getRecord(this.con, uid, record);
				if(record.size() == 0){
					return "\t-Group ["+name+"] does not exist, can not be overwrite.\n";
				}
				targetUid = uid;
				//Collect group members whose user does not exist
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("GroupMember".equals(tableName)){
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecord(this.con, useruid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
						}
					}
				}
			} else {
				record.clear();
				this.dbUserGroup.getRecordByName(this.con, name, record);
				if(record.size() == 0){
					return "\t-Group ["+name+"] does not exist, can not be overwrite.\n";
				}
				targetUid = record.get("GroupUID").toString();
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("GroupMember".equals(tableName)){
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecordByUserID(this.con, userid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
							//replace useruid to real exist user uid
							String dbUserUid = (String) record.get("UserUID");
							row.getMapColumns().put("useruid", dbUserUid);
						}
					}
				}
			}
			// Update is overwrite plus keeping the existing members that the import does not list.
			Vector<Map<String, Object>> gmRecords = new Vector<Map<String, Object>>();
			Map<String, Map<String, Object>> gmRecordsMap = new HashMap<String, Map<String, Object>>();
			try {
				this.dbUserGroup.delete(this.con, targetUid);
				// The members must be read before deleteByGroupUid, or nothing is left to restore.
				// If the read throws, no old members are restored.
				this.dbGroupMember.getRecordByGroupUid(this.con, targetUid, gmRecords);
				this.dbGroupMember.deleteByGroupUid(this.con, targetUid);
				for (Map<String, Object> dr : gmRecords) {
					String userId = (String) dr.get("UserUID");
					// The old members are keyed by UserUID, which matches the rewritten useruid of
					// imported rows.
					gmRecordsMap.put(userId, dr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					//Skip members whose user does not exist
					if("GroupMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}else if("GroupMember".equals(tablename)){
						columnMap.remove("userid");
						// An imported member replaces the saved row for the same user, so that
						// user is not inserted twice.
						gmRecordsMap.remove(columnMap.get("useruid"));
					}
					if(columnMap.get("groupuid") != null){
						//use the uid of the existing target group
						columnMap.put("groupuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			//Re-insert the original members that the import does not contain
			for (Map.Entry<String, Map<String, Object>> entry : gmRecordsMap.entrySet()) {
				Map<String, Object> dr = entry.getValue();
				Map<String, String> columnMap = new HashMap<String, String>();
				for (Map.Entry<String, Object> en : dr.entrySet()) {
					// Keys are lowercased to match the imported column names, for example
					// "UserUID" becomes "useruid".
					columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
				}
				insertTable("GroupMember", columnMap);
			}
			return "\t+Role ["+name+"] update success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String checkStreamJobNotificationResource(ImportXMLUtil resourceUtil, OptionSetting opt, String jobUid, String targetCategoryUid,String jobName){
		StringBuffer sb = new StringBuffer();
		checkNotification();
		Integer type = opt.getNotificationMode();
		Map<String, List<TableVO>> tablesMap = resourceUtil.getNotificationAll();

		if(OptionSetting.OVERWRITE == type){
			//Check already overwrite or not
			if(this.alreadyUpdate.contains("NT")){
				return this.resourceObjectMsg.get("NT");
			}else{
				sb.append(this.overwriteStreamJobNoti(tablesMap, jobUid,targetCategoryUid,jobName));
				this.alreadyUpdate.add("NT");
			}
		}else if(OptionSetting.NO_CHANGE == type){
			return "";
		}else{
			//Check already insert or not
			if(this.alreadyInsert.contains("NT")){
				return this.resourceObjectMsg.get("NT");
			}else{
				sb.append(this.insertStreamJobNoti(tablesMap, jobUid,targetCategoryUid,jobName));
				this.alreadyInsert.add("NT");
			}
		}
		this.resourceObjectMsg.put("NT", sb.toString());
		return sb.toString();
	}
	
	private String insertStreamJobNoti(Map<String, List<TableVO>> tablesMap, String jobUid,String targetCategoryUid, String targetJobName){
		// A null jobUid gives an empty table list, so nothing is inserted and the message is "".
		List<TableVO> jfNotiList = (jobUid == null) ? new ArrayList<TableVO>() : tablesMap.get(jobUid);
		Map<String, String> targetUidMap = getStreamJobTargetDBUid(targetCategoryUid, targetJobName);
		String targetJobFlowUid = targetUidMap.get("JobUID");
		StringBuffer sb = new StringBuffer();

			sb.append(this.insertStreamJobNotiByTarget(jfNotiList, targetJobFlowUid, "StreamJob"));

		return sb.toString();
	}
	
	/**
	 * @param tables notification tables from the import xml
	 * @param dbTargetUid uid of the import target
	 * @param dbTargetType target type used in the apply messages
	 * @return apply messages
	 */
	private String insertStreamJobNotiByTarget(List<TableVO> tables, String dbTargetUid, String dbTargetType){
		StringBuffer sb = new StringBuffer();
		Map<String, Object> record = new HashMap<String, Object> ();
		List<String> continusList = new ArrayList<>();
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		Map<String, String> notiNameMap = new HashMap<String, String>();
		Map<String, String> importDBUidMap = new HashMap<String, String>();
		try{
			String name = "";
			String notiuid = "";
			
			//When not importing by uuid, skip notifications whose name already exists on the target
			if(!this.isResourceByUUID){
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("streamjob.notification".equals(tableName)){
						List<RowVO> rows = table.getRow();
						for(RowVO row : rows){
							name = row.getMapColumns().get("notificationname");
							notiuid = row.getMapColumns().get("notificationuid");

							// The contains check keeps one message per notification uid when the
							// same uid appears in several rows.
							if(!continusList.contains(notiuid) && dbStreamJobNotification.isNameExisting(this.con, dbTargetUid, name)){
								sb.append("\t-"+dbTargetType +" notification [" + name + "] already exist, can not be add.\n");
								continusList.add(notiuid);
								continue;
							}

						}
					}
				}
			}
			List<String> inserted = new ArrayList<String>();
			for(TableVO table : tables){
				String tablename = table.getTableName();				
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();					
					if("streamjob.notification".equals(tablename)){
						String notiName = columnMap.get("notificationname");
						String oldNotiUid = columnMap.get("notificationuid");
						// The name is stored before the skip check, so the notificationlist
						// messages can still name skipped notifications.
						notiNameMap.put(oldNotiUid, notiName);
						if(continusList.contains(oldNotiUid))
							continue;
						
						//generate one new notification uid per original uid
						String newNotiUid = "";
						if(uidChangeMap.containsKey(oldNotiUid)){
							newNotiUid = uidChangeMap.get(oldNotiUid);
						}else{
							newNotiUid = UUID.randomUUID().toString();
						}
						columnMap.put("notificationuid", newNotiUid);
						uidChangeMap.put(oldNotiUid, newNotiUid);
						columnMap.remove("targetname");// resource export with targetname, remove it
						// Only one success message is written per new uid, however many rows it
						// has.
						if(!inserted.contains(newNotiUid)){
							sb.append("\t+"+dbTargetType +" notification ["+notiName+"] add success.\n");
							inserted.add(newNotiUid);
						}
						if(columnMap.get("targetuid") != null){
							//replace targetuid with the real target uid
							columnMap.put("targetuid", dbTargetUid);
						}
						
						if(!checkRecordIsExist(tablename, columnMap)){
							insertTable(tablename, columnMap);
						}
					}else if("streamjob.notificationlist".equals(tablename)){
						// uidChangeMap is filled only from the notification table. That table must
						// come before notificationlist in tables, or newUid below is null.
						String oldNotiUid = columnMap.get("notificationuid");		
						if(continusList.contains(oldNotiUid))
							continue;					
						//replace userid/group name to user/group uid
						String destinationType = columnMap.get("destinationtype");
						// "name" is removed from every list row. For U it is a user id and for G a
						// group name, each resolved to a destinationuid. Any other type keeps its
						// destinationuid unchanged.
						String targetName = columnMap.remove("name");
						if("U".equals(destinationType)){
							record.clear();
							this.dbUser.getRecordByUserID(this.con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+dbTargetType +" notification ["+name+"] user id ["+targetName+"] not exist, so passing this record.\n");
								// A recipient missing on the target drops only this list row. The
								// notification itself stays inserted.
								continue;
							}
							String userUid = (String) record.get("UserUID");
							columnMap.put("destinationuid", userUid);
						}else if("G".equals(destinationType)){
							record.clear();
							this.dbUserGroup.getRecordByName(this.con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+dbTargetType +" notification ["+name+"] group name ["+targetName+"] not exist, so passing this record.\n");
								continue;
							}
							String groupUid = (String) record.get("GroupUID");
							columnMap.put("destinationuid", groupUid);
						}
						//replace uuid as new generated uuid to prevent duplicate
						String newUid = uidChangeMap.get(oldNotiUid);
						columnMap.put("notificationuid", newUid);
						if(columnMap.get("targetuid") != null){
							//replace targetuid with the real target uid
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
	
	private String overwriteStreamJobNoti(Map<String, List<TableVO>> tablesMap, String jobUid, String targetCategoryUid,String targetJobName){
		// A null jobUid gives an empty table list, as in insert.
		List<TableVO> jfNotiList = (jobUid == null) ? new ArrayList<TableVO>() : tablesMap.get(jobUid);
		Map<String, String> targetUidMap = getStreamJobTargetDBUid(targetCategoryUid, targetJobName);
		String targetJobUid = targetUidMap.get("JobUID");
		StringBuffer sb = new StringBuffer();
		
			sb.append(this.overwriteStreamJobNotiByTarget(jfNotiList, targetJobUid, "StreamJob"));

		return sb.toString();
	}
	
}
