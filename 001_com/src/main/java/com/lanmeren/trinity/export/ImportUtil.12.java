package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.db.IDBRole;
import com.lanmeren.trinity.db.IDBRoleMember;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBRole;
import com.lanmeren.trinity.db.impl.DBRoleMember;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.Vector;

/**
 * Applies imported role and permission rows through con. Resources are matched by uid when
 * isResourceByUUID is set, and otherwise by role name and userid.
 */
public class ImportUtil {
	
	protected Map<String, String> resourceObjectMsg = new HashMap<String, String>();//记录资源导入的结果信息
	protected List<String> alreadyInsert = new ArrayList<String>();//记录已导入新建的资源
	protected List<String> alreadyUpdate = new ArrayList<String>();//记录已导入更新的资源
	
	protected IDBUser dbUser = new DBUser();
	protected IDBRole dbRole = new DBRole();
	
	protected IDBRoleMember dbRoleMember = new DBRoleMember();

	
	protected Connection con;
	
	protected boolean isResourceByUUID;
	
	protected CheckAccessRight accessRight;
	
	private boolean isFirstImportResPermission = true;//resource权限是否第一次导入

	/**
	 * Adds a role only if neither its uid (UUID mode) nor its name already exists. Members whose
	 * user is missing on the server are skipped and listed in the returned log.
	 */
	private String insertRole(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();//RoleMember中违反外键约束,需要被去除的useruid列表
			String name = "";
			String roleuid="";
			if(isResourceByUUID){
				dbRole.getRecord(con, uid, record);//检查导入的roleuid在服务器上是否存在
				if(record.size() != 0){//导入的roleuid在服务器上已存在,不能新增
					name = record.get("RoleName").toString();
					return "\t-Role ["+name+"] already exist, can not be add.\n";
				}else{
					//检查RoleMember是否有userid在服务器上不存在
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("Role".equals(tableName)){
							// Only the first Role row supplies the name. Member messages use the
							// name read so far, so a RoleMember table listed before Role logs an
							// empty name.
							name = table.getRow().get(0).getMapColumns().get("rolename");
							continue;
						}
						if("RoleMember".equals(tableName)){
							for(RowVO row : table.getRow()){
								String useruid = row.getMapColumns().get("useruid");
								String userid = row.getMapColumns().get("userid");
								// record is reused across lookups. An empty map after a lookup
								// means no row was found.
								record.clear();
								dbUser.getRecord(con, useruid, record);
								if(record.size() == 0){//useruid在服务器上不存在,跳过该成员
									continueUIDList.add(useruid);
									applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
								}
							}
						}
					}
					
					record.clear();
					// In UUID mode a free uid is still refused when another role already has this
					// name.
					dbRole.getRecordByName(con, name, record);//检查导入的role是否用名称在服务器存在
					if(record.size() == 0){//服务器上没有同名role
						roleuid = uid;
					}else{
						return "\t-Role ["+name+"] name duplicate, can not be add.\n";
					}
				}
			}else{
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("Role".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("rolename");
						roleuid = table.getRow().get(0).getMapColumns().get("roleuid");
						continue;
					}
					if("RoleMember".equals(tableName)){
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							dbUser.getRecordByUserID(con, userid, record);//检查导入的userid在服务器上是否存在
							if(record.size() == 0){//userid在服务器上不存在,跳过该成员
								continueUIDList.add(useruid);
								applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
							}else{
								String dbUserUid = (String) record.get("UserUID");
								// Name mode matches members by userid. The row's useruid becomes
								// the server's uid so inserted members reference existing users.
								row.getMapColumns().put("useruid", dbUserUid);//把导入的useruid替换成服务器上查出来的uid
							}
						}
					}
				}
				
				record.clear();
				dbRole.getRecordByName(con, name, record);//检查导入的role是否用名称在服务器存在
				if(record.size() == 0){//服务器上没有同名role
					record.clear();
					dbRole.getRecord(con, roleuid, record);//检查导入的roleuid在服务器上是否存在
					if(record.size() == 0){//导入的roleuid在服务器上不存在
						//不用新建GUUID
					}else{//导入的roleuid在服务器上存在
						roleuid = UUID.randomUUID().toString();//新建GUUID
					}
				}else{
					//服务器上已有同名role
					return "\t-Role ["+name+"] already exist, can not be add.\n";
				}
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					// Skipped rows are matched by the imported useruid, which is left unchanged
					// for users that were not found.
					if("RoleMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}
					if("RoleMember".equals(tablename)){//RoleMember表中useruid不可少，userid是多余的，去掉
						columnMap.remove("userid");
					}
					// Every row carrying a roleuid column, Role and RoleMember alike, is pointed
					// at the chosen uid so the members stay linked to this role.
					if ((columnMap.get("roleuid") != null)) {
						columnMap.put("roleuid", roleuid);
					}
					// Rows already present are not inserted again. Overwrite and update insert
					// without this check because the target was deleted first.
					if(!checkRecordIsExist(tablename, columnMap)){
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Role ["+name+"] add success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached only after an SQLException, so the caller gets an empty message for this role.
		return "";
	}
	
	/**
	 * Replaces an existing role: its row and all its members are deleted, then the imported rows
	 * are inserted under the target uid. Returns a failure message when no matching role exists.
	 */
	private String overwriteRole(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();//RoleMember中违反外键约束,需要被去除的useruid列表
			String name = "";
			//取得导入的role名称
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("Role".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("rolename");
					break;
				}
			}
			
			String targetUid = "";
			if(isResourceByUUID){
				dbRole.getRecord(con, uid, record);//检查导入的roleuid在服务器上是否存在
				if(record.size() != 0){//导入的roleuid在服务器上存在
					targetUid = uid;
					//检查RoleMember是否有userid在服务器上不存在，有的话跳过
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("RoleMember".equals(tableName)){
							for(RowVO row : table.getRow()){
								String useruid = row.getMapColumns().get("useruid");
								String userid = row.getMapColumns().get("userid");
								record.clear();
								dbUser.getRecord(con, useruid, record);//检查导入的useruid是否在服务器存在,
								if(record.size() == 0){//useruid不能找到对应uid,说明该useruid在服务器上不存在,跳过
									continueUIDList.add(useruid);
									applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
								}
							}
						}
					}
				}else{//导入的roleuid在服务器上不存在
					return "\t-Role ["+name+"] does not exist, can not be overwrite.\n";
				}
			}else{
				record.clear();
				dbRole.getRecordByName(con, name, record);//检查导入的role是否用名称在服务器存在
				if(record.size() == 0){//如果用role name不能找到对应uid,不存在
					return "\t-Role ["+name+"] does not exist, can not be overwrite.\n";
				}else{
					// Name mode targets the server's existing uid, which replaces the imported
					// roleuid in every row.
					targetUid = record.get("RoleUID").toString();
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("RoleMember".equals(tableName)){
							for(RowVO row : table.getRow()){
								String useruid = row.getMapColumns().get("useruid");
								String userid = row.getMapColumns().get("userid");
								record.clear();
								dbUser.getRecordByUserID(con, userid, record);//检查导入的userid在服务器上是否存在
								if(record.size() == 0){//userid在服务器上不存在,跳过该成员
									continueUIDList.add(useruid);
									applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
								}else{
									String dbUserUid = (String) record.get("UserUID");
									row.getMapColumns().put("useruid", dbUserUid);//把导入的useruid替换成服务器上查出来的uid
								}
							}
						}
					}
				}
			}
			
			//删除目标
			try {
				// Delete failures are only printed, and the inserts below still run.
				dbRole.delete(con, targetUid);
				dbRoleMember.deleteByUid(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//添加导入资源
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					if("RoleMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}
					if("RoleMember".equals(tablename)){//RoleMember表中useruid不可少，userid是多余的，去掉
						columnMap.remove("userid");
					}
					if ((columnMap.get("roleuid") != null)) {
						columnMap.put("roleuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			return "\t+Role ["+name+"] overwrite success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Works like overwriteRole, but members of the existing role that the import does not list are
	 * put back afterwards.
	 */
	private String updateRole(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();//RoleMember中违反外键约束,需要被去除的useruid列表
			String name = "";
			//取得导入的role名称
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("Role".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("rolename");
					break;
				}
			}
			
			String targetUid = "";
			if(isResourceByUUID){
				dbRole.getRecord(con, uid, record);//检查导入的roleuid在服务器上是否存在
				if(record.size() != 0){//导入的roleuid在服务器上存在
					targetUid = uid;
					//检查RoleMember是否有userid在服务器上不存在，有的话跳过
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("RoleMember".equals(tableName)){
							for(RowVO row : table.getRow()){
								String useruid = row.getMapColumns().get("useruid");
								String userid = row.getMapColumns().get("userid");
								record.clear();
								dbUser.getRecord(con, useruid, record);//检查导入的useruid是否在服务器存在,
								if(record.size() == 0){//useruid不能找到对应uid,说明该useruid在服务器上不存在,跳过
									continueUIDList.add(useruid);
									applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
								}
							}
						}
					}
				}else{//导入的roleuid在服务器上不存在
					return "\t-Role ["+name+"] does not exist, can not be overwrite.\n";
				}
			}else{
				record.clear();
				dbRole.getRecordByName(con, name, record);//检查导入的role是否用名称在服务器存在
				if(record.size() == 0){//如果用role name不能找到对应uid,不存在
					return "\t-Role ["+name+"] does not exist, can not be overwrite.\n";
				}else{
					targetUid = record.get("RoleUID").toString();
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("RoleMember".equals(tableName)){
							for(RowVO row : table.getRow()){
								String useruid = row.getMapColumns().get("useruid");
								String userid = row.getMapColumns().get("userid");
								record.clear();
								dbUser.getRecordByUserID(con, userid, record);//检查导入的userid在服务器上是否存在
								if(record.size() == 0){//userid在服务器上不存在,跳过该成员
									continueUIDList.add(useruid);
									applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
								}else{
									String dbUserUid = (String) record.get("UserUID");
									row.getMapColumns().put("useruid", dbUserUid);//把导入的useruid替换成服务器上查出来的uid
								}
							}
						}
					}
				}
			}
			
			//删除目标
			Vector<Map<String, Object>> roRecords = new Vector<Map<String, Object>>();
			Map<String, Map<String, Object>> roRecordsMap = new HashMap<String, Map<String, Object>>();
			try {
				dbRole.delete(con, targetUid);
				dbRoleMember.getRecordsByRoleUid(con, targetUid, roRecords);//取出要删除的RoleMember表
				dbRoleMember.deleteByUid(con, targetUid);
				
				//把要删除的rolemember放到map中
				for(Map<String, Object> dr : roRecords){
					// Keyed by UserUID, so a member returned twice keeps only the last record.
					String userUid = (String) dr.get("UserUID");
					roRecordsMap.put(userUid, dr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//添加导入资源
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					if("RoleMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}
					if("RoleMember".equals(tablename)){//RoleMember表中useruid不可少，userid是多余的，去掉
						columnMap.remove("userid");
						// In name mode this useruid has already been rewritten to the server's
						// uid, so it matches the UserUID keys of roRecordsMap.
						roRecordsMap.remove(columnMap.get("useruid"));
					}
					if ((columnMap.get("roleuid") != null)) {
						columnMap.put("roleuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			
			//把未覆盖的继续加上
			for(Entry<String, Map<String, Object>> entry : roRecordsMap.entrySet()) {
				Map<String, Object> dr = entry.getValue();
				Map<String, String> columnMap = new HashMap<String, String>();
				for(Entry<String, Object> en: dr.entrySet()){
					// Database column names are lowercased to match import keys such as "useruid"
					// and "roleuid". Every stored value must be non-null or toString throws.
					columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
				}
				insertTable("RoleMember", columnMap);
			}
			
			return "\t+Role ["+name+"] update success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	

	/**
	 * 导入资源的Permission,单独处理
	 */
	public String checkPermissionResource(ImportXMLUtil resourceUtil, OptionSetting opt, String permissionUid){
		StringBuffer sb = new StringBuffer();
		//已处理过的Permission直接返回之前的结果
		if(accessRight.isAdminRole()){
			Integer type = opt.getPermissionMode();
			List<TableVO> tables = resourceUtil.getPermission(permissionUid);
			if(OptionSetting.OVERWRITE == type) {//覆盖情况，把已经insert或update的情况显示出来
				// Overwrite and update share alreadyUpdate, so a permission handled in either mode
				// is not processed again and the cached message is returned.
				if(alreadyUpdate.contains("Permission"+permissionUid)){
					return resourceObjectMsg.get("Permission"+permissionUid);
				}else{
					sb.append(overwritePermission(tables,permissionUid));
					alreadyUpdate.add("Permission"+permissionUid);
				}
			} else if(OptionSetting.UPDATE == type) {//更新情况，把已经insert或update的情况显示出来
				if(alreadyUpdate.contains("Permission"+permissionUid)){
					return resourceObjectMsg.get("Permission"+permissionUid);
				}else{
					sb.append(updatePermission(tables,permissionUid));
					alreadyUpdate.add("Permission"+permissionUid);
				}
			} else if (OptionSetting.NO_CHANGE == type) {
				//无改变,不返回任何内容
				return "";
			} else {//新增情况，把已经insert的情况显示出来
				// Insert mode tracks alreadyInsert separately, so an uid handled by overwrite or
				// update is still inserted here.
				if(alreadyInsert.contains("Permission"+permissionUid)){
					return resourceObjectMsg.get("Permission"+permissionUid);
				}else{
					sb.append(insertPermission(tables,permissionUid));
					alreadyInsert.add("Permission"+permissionUid);
				}
			}
			// Cached under "Permission" plus the uid so that repeat calls return the same text.
			// NO_CHANGE returns before this point and caches nothing.
			resourceObjectMsg.put("Permission"+permissionUid, sb.toString());
			return sb.toString();

		}else{
			//非管理员只提示一次
			if(isFirstImportResPermission){
				isFirstImportResPermission = false;
				return "\t-You don't have permission to add/update permission.\n";
			}else{
				return "";
			}
		}
	}

}
