package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBUser;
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

/**
 * Holds the state of one import run. Results are cached under keys like "User" + uid or "Role" +
 * uid, so each resource is written at most once per run, however many times it is referenced.
 */
public class ImportUtil {

    /**
     * Maps each "User" + uid or "Role" + uid key to the message produced the first time, which is
     * returned again on later calls.
     */
    protected Map<String, String> resourceObjectMsg = new HashMap<String, String>();
    /**
     * Keys handled in insert mode. This is kept apart from alreadyUpdate, so the same key can pass
     * through each mode once.
     */
    protected List<String> alreadyInsert = new ArrayList<String>();
    protected List<String> alreadyUpdate = new ArrayList<String>();
    protected IDBBusEntity dbBusEntity = new DBBusEntity();
    protected IDBConnection dbConnection = new DBConnection();
    protected IDBDomain dbDomain = new DBDomain();
	protected IDBFileSource dbFileSource = new DBFileSource();
	protected IDBFrequency dbFrequency = new DBFrequency();
	protected IDBJCSAgent dbJCSAgent = new DBJCSAgent();
	protected IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();
	protected IDBObjectAlias dbObjectAlias = new DBObjectAlias();
    protected IDBUser dbUser = new DBUser();
    protected Connection con;
    protected boolean isResourceByUUID;
    protected CheckAccessRight accessRight;
    /**
     * These flags make the missing-permission message for roles and users appear only once per
     * instance. Later calls return "".
     */
    private boolean isFirstImportResRole = true;
    private boolean isFirstImportResUser = true;


    /**
     * Update Alias
     *
     * @param tables Alias tables
     * @param uid    business entity uid (use name to get alias)
     * @return result message
     */
    private String updateAlias(List<TableVO> tables, String uid) {
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            StringBuffer successLog = new StringBuffer();
            StringBuffer errorLog = new StringBuffer();
            List<String> continueUIDList = new ArrayList<String>();
            String name = "";

            for (TableVO table : tables) {
                String tableName = table.getTableName();
                if ("objectalias".equals(tableName)) {
                    // The entity name comes from the first objectalias row's parentname and is
                    // used in messages and, in name mode, for lookup. That table must have at
                    // least one row.
                    name = table.getRow().get(0).getMapColumns().get("parentname");
                    break;
                }
            }

            String busEntityUid = "";
            if (isResourceByUUID) {
                dbBusEntity.getRecord(con, uid, record);
                // "global" (compared after trimming) is accepted even when no business entity
                // record exists for it.
                if (record.size() == 0 && !"global".equals(uid.trim())) {
                    return "\t-Business Entity [" + name + "] not exist, can not be overwrite alias.\n";
                }
                busEntityUid = uid;
                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("objectalias".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            Map<String, String> columnMap = row.getMapColumns();
                            String aliastype = columnMap.get("aliastype");
                            String aliasname = columnMap.get("aliasname");
                            String objectuid = columnMap.get("objectuid");
                            String objectname = columnMap.get("objectname");
                            record.clear();
                            // In UUID mode targets are checked by their exported uid, which is
                            // kept unchanged. An agent may be a real agent or a virtual one.
                            if ("Agent".equals(aliastype)) {
                                dbJCSAgent.getRecord(con, objectuid, record);
                                if (record.size() == 0) {
                                    dbJCSVirtualAgent.getRecord(con, objectuid, record);
                                    if (record.size() == 0) {
                                        // Rows whose target is missing are collected by objectuid.
                                        // The insert loop below skips every objectalias row with
                                        // that uid.
                                        continueUIDList.add(objectuid);
                                        errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                                + "] not add, because target agent [" + objectname + "] not exist.\n");
                                        continue;
                                    }
                                }
                            } else if ("Connection".equals(aliastype)) {
                                dbConnection.getRecord(con, objectuid, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target connection [" + objectname + "] not exist.\n");
                                    continue;
                                }
                            } else if ("Domain".equals(aliastype)) {
                                dbDomain.getRecord(con, objectuid, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target domain [" + objectname + "] not exist.\n");
                                    continue;
                                }
                            } else if ("Filesource".equals(aliastype)) {
                                dbFileSource.getRecord(con, objectuid, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target filesource [" + objectname + "] not exist.\n");
                                    continue;
                                }
                            } else if ("Frequency".equals(aliastype)) {
                                dbFrequency.getRecord(con, objectuid, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target frequency [" + objectname + "] not exist.\n");
                                    continue;
                                }
                            }
                            // An unrecognised aliastype is not checked and is reported as a
                            // success.
                            successLog.append("\t+Business Entity [" + name + "] Alias [" + aliasname + "] update success.\n");
                        }
                    }
                }
            } else {
                record.clear();
                // The lookup by name runs before the global check. For "global" its result is
                // ignored, and the name is replaced only for messages.
                dbBusEntity.getRecordByName(con, name, record);
                if ("global".equals(uid.trim())) {
                    busEntityUid = uid;
                    name = "Globale Alias";
                } else {
                    if (record.size() == 0) {
                        return "\t-Business Entity [" + name + "] not exist, can not be overwrite alias.\n";
                    }
                    // Imported rows are attached to the local entity uid, not the exported one.
                    busEntityUid = (String) record.get("BusEntityUID");
                }
                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("objectalias".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            Map<String, String> columnMap = row.getMapColumns();
                            String aliastype = columnMap.get("aliastype");
                            String aliasname = columnMap.get("aliasname");
                            String objectuid = columnMap.get("objectuid");
                            String objectname = columnMap.get("objectname");
                            record.clear();
                            if ("Agent".equals(aliastype)) {
                                dbJCSAgent.getRecordByName(con, objectname, record);
                                if (record.size() == 0) {
                                    dbJCSVirtualAgent.getRecordByName(con, objectname, record);
                                    if (record.size() == 0) {
                                        continueUIDList.add(objectuid);
                                        errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                                + "] not add, because target agent [" + objectname + "] not exist.\n");
                                        continue;
                                    }
                                    // In name mode the target is matched by name, and objectuid
                                    // becomes the local uid of whichever agent table matched.
                                    objectuid = (String) record.get("VirtualAgentUID");
                                } else {
                                    objectuid = (String) record.get("AgentUID");
                                }
                            } else if ("Connection".equals(aliastype)) {
                                dbConnection.getRecordByName(con, objectname, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target connection [" + objectname + "] not exist.\n");
                                    continue;
                                }
                                objectuid = (String) record.get("ConnectionUID");
                            } else if ("Domain".equals(aliastype)) {
                                dbDomain.getRecordByName(con, objectname, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target domain [" + objectname + "] not exist.\n");
                                    continue;
                                }
                                objectuid = (String) record.get("DomainUID");
                            } else if ("Filesource".equals(aliastype)) {
                                dbFileSource.getRecordByName(con, objectname, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target filesource [" + objectname + "] not exist.\n");
                                    continue;
                                }
                                objectuid = (String) record.get("FileSourceUID");
                            } else if ("Frequency".equals(aliastype)) {
                                dbFrequency.getRecordByName(con, objectname, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target frequency [" + objectname + "] not exist.\n");
                                    continue;
                                }
                                objectuid = (String) record.get("FrequencyUID");
                            }
                            // Success is logged before any row is inserted. An SQLException during
                            // insert drops both logs, because the method then returns "".
                            successLog.append("\t+Business Entity [" + name + "] Alias [" + aliasname + "] update success.\n");
                            // The row is rewritten so that insertTable stores the local target
                            // uid.
                            columnMap.put("objectuid", objectuid);
                        }
                    }
                }

            }

            Vector<Map<String, Object>> aliasRecords = new Vector<Map<String, Object>>();
            Map<String, Map<String, Object>> aliasRecordsMap = new HashMap<String, Map<String, Object>>();
            try {
                List<String> uidList = new ArrayList<String>();
                uidList.add(busEntityUid);
                // Existing aliases are read before the delete so that those not present in the
                // import can be put back afterwards. Errors here are only printed, and the import
                // continues.
                dbObjectAlias.getRecordsByUids(con, uidList, aliasRecords);
                dbObjectAlias.deleteByEntityUid(con, busEntityUid);
                for (Map<String, Object> dr : aliasRecords) {
                    String aliasname = (String) dr.get("aliasname");
                    aliasRecordsMap.put(aliasname, dr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // All tables are inserted, not only objectalias, and each gets the parentuid rewrite
            // below.
            for (TableVO table : tables) {
                String tablename = table.getTableName();
                for (RowVO row : table.getRow()) {
                    Map<String, String> columnMap = row.getMapColumns();
                    if ("objectalias".equals(tablename) && continueUIDList.contains(columnMap.get("objectuid"))) {
                        continue;
                    }

                    if ("objectalias".equals(tablename)) {
                        // parentname and objectname were used only for lookup and messages. They
                        // are removed before the row is inserted.
                        columnMap.remove("parentname");
                        columnMap.remove("objectname");
                        // An imported alias replaces an existing alias with the same aliasname.
                        // Whatever remains in the map afterwards is an old alias that the import
                        // does not mention.
                        aliasRecordsMap.remove(columnMap.get("aliasname"));
                    }

                    // Only rows that already carry a parentuid are repointed to the resolved
                    // entity.
                    if (columnMap.get("parentuid") != null) {
                        columnMap.put("parentuid", busEntityUid);
                    }
                    insertTable(tablename, columnMap);

                }
            }
            
            // Surviving old aliases are inserted again after the delete. Keys are lower-cased to
            // match the imported column names, for example "AliasName" becomes "aliasname".
            for (Map.Entry<String, Map<String, Object>> entry : aliasRecordsMap.entrySet()) {
                Map<String, Object> dr = entry.getValue();
                Map<String, String> columnMap = new HashMap<String, String>();
                for (Map.Entry<String, Object> en : dr.entrySet()) {
                    columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
                }
                insertTable("objectalias", columnMap);
            }

            // All success lines come first, then all error lines.
            return successLog.toString() + errorLog.toString();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Check user resource
     *
     * @param resourceUtil import xml util
     * @param opt          option setting
     * @param userUid      user uid
     * @return result message
     */
    public String checkUserResource(ImportXMLUtil resourceUtil, OptionSetting opt, String userUid) {
        StringBuffer sb = new StringBuffer();
        // A non-admin user gets the permission message on the first call only. Later calls return
        // "" and nothing is written.
        if (!accessRight.isAdminRole()) {
            if (isFirstImportResUser) {
                isFirstImportResUser = false;
                return "\t-You don't have permission to add/update user.\n";
            }
            return "";
        }
        Integer type = opt.getUserMode();
        // The tables are read before the mode is checked, so this happens even in NO_CHANGE mode.
        List<TableVO> tables = resourceUtil.getUser(userUid);
        // The mode is one of OVERWRITE, NO_CHANGE or insert. Any other value is treated as insert.
        if (OptionSetting.OVERWRITE == type) {
            if (alreadyUpdate.contains("User" + userUid)) {
                // This returns the message cached on the first pass rather than writing again.
                return resourceObjectMsg.get("User" + userUid);
            }
            sb.append(overwriteUser(tables, userUid));
            alreadyUpdate.add("User" + userUid);
        } else if (OptionSetting.NO_CHANGE == type) {
            // NO_CHANGE records nothing, so each call returns "" again.
            return "";
        } else {
            if (alreadyInsert.contains("User" + userUid)) {
                return resourceObjectMsg.get("User" + userUid);
            }
            sb.append(insertUser(tables, userUid));
            alreadyInsert.add("User" + userUid);
        }

        // The message is cached even when it reports a failure. A failed user is therefore not
        // retried in this run.
        resourceObjectMsg.put("User" + userUid, sb.toString());
        return sb.toString();
    }

    /**
     * insert user
     *
     * @param tables User tables
     * @param uid    user uid
     * @return result message
     */
    private String insertUser(List<TableVO> tables, String uid) {
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            String name = "";
            String useruid = "";
            if (isResourceByUUID) {
                dbUser.getRecord(con, uid, record);
                // In UUID mode an existing uid is a failure. After that the userid must also be
                // unused.
                if (record.size() != 0) {
                    name = record.get("UserID").toString();
                    return "\t-User ID [" + name + "] already exist, can not be add.\n";
                }

                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("TrinityUser".equals(tableName)) {
                        // The user ID is taken from the first TrinityUser row.
                        name = table.getRow().get(0).getMapColumns().get("userid");
                        break;
                    }
                }
                record.clear();
                dbUser.getRecordByUserID(con, name, record);
                if (record.size() != 0) {
                    return "\t-User ID [" + name + "] duplicate, can not be add.\n";
                }
                useruid = uid;
            } else {
                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("TrinityUser".equals(tableName)) {
                        name = table.getRow().get(0).getMapColumns().get("userid");
                        useruid = table.getRow().get(0).getMapColumns().get("useruid");
                        break;
                    }
                }
                record.clear();
                dbUser.getRecordByUserID(con, name, record);
                // In name mode only a userid clash is fatal.
                if (record.size() != 0) {
                    return "\t-User ID [" + name + "] already exist, can not be add.\n";
                }
                record.clear();
                dbUser.getRecord(con, useruid, record);
                if (record.size() != 0) {
                    // If the exported uid is already taken by another user, the new user gets a
                    // fresh random UUID, and every row below is written with it.
                    useruid = UUID.randomUUID().toString();
                }
            }

            for (TableVO table : tables) {
                String tablename = table.getTableName();
                for (RowVO row : table.getRow()) {
                    Map<String, String> columnMap = row.getMapColumns();

                    // Every row that has a useruid column is bound to the resolved uid, so child
                    // tables follow the user row.
                    if (columnMap.get("useruid") != null) {
                        columnMap.put("useruid", useruid);
                    }

                    // Rows that already exist are skipped rather than failing the whole add.
                    if (!checkRecordIsExist(tablename, columnMap)) {
                        insertTable(tablename, columnMap);
                    }

                }
            }
            return "\t+User ID [" + name + "] add success.\n";
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * overwrite user (the user must exist; it is deleted and added again)
     *
     * @param tables User tables
     * @param uid    user uid
     * @return result message
     */
    private String overwriteUser(List<TableVO> tables, String uid) {
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            String name = "";
            for (TableVO table : tables) {
                String tableName = table.getTableName();
                if ("TrinityUser".equals(tableName)) {
                    // The name here is used for messages and, in name mode, to find the user to
                    // replace.
                    name = table.getRow().get(0).getMapColumns().get("userid");
                    break;
                }
            }

            String targetUid = "";
            if (isResourceByUUID) {
                dbUser.getRecord(con, uid, record);
                if (record.size() == 0) {
                    return "\t-User ID [" + name + "] does not exist, can not be overwrite.\n";
                }
                targetUid = uid;
            } else {
                record.clear();
                dbUser.getRecordByUserID(con, name, record);
                if (record.size() == 0) {
                    return "\t-User ID [" + name + "] does not exist, can not be overwrite.\n";
                }
                // In name mode the existing local uid is kept, and imported rows are rewritten to
                // it.
                targetUid = record.get("UserUID").toString();
            }

            try {
                // The user is deleted and then added again. A delete failure is only printed, and
                // the inserts below still run, with no existence check.
                dbUser.delete(con, targetUid);
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (TableVO table : tables) {
                String tablename = table.getTableName();
                for (RowVO row : table.getRow()) {
                    Map<String, String> columnMap = row.getMapColumns();

                    if (columnMap.get("useruid") != null) {
                        columnMap.put("useruid", targetUid);
                    }
                    insertTable(tablename, columnMap);
                }
            }
            return "\t+User ID [" + name + "] overwrite success.\n";
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Check role resource
     *
     * @param resourceUtil import xml util
     * @param opt          option setting
     * @param roleUid      role uid
     * @return result message
     */
    public String checkRoleResource(ImportXMLUtil resourceUtil, OptionSetting opt, String roleUid) {
        StringBuffer sb = new StringBuffer();
        if (!accessRight.isAdminRole()) {
            if (isFirstImportResRole) {
                isFirstImportResRole = false;
                return "\t-You don't have permission to add/update role.\n";
            }
            return "";
        }
        // Roles also support UPDATE mode. OVERWRITE and UPDATE share the alreadyUpdate key, so
        // whichever runs first for a role wins.
        Integer type = opt.getRoleMode();
        List<TableVO> tables = resourceUtil.getRole(roleUid);
        if (OptionSetting.OVERWRITE == type) {
            if (alreadyUpdate.contains("Role" + roleUid)) {
                return resourceObjectMsg.get("Role" + roleUid);
            }
            sb.append(overwriteRole(tables, roleUid));
            alreadyUpdate.add("Role" + roleUid);
        } else if (OptionSetting.UPDATE == type) {
            if (alreadyUpdate.contains("Role" + roleUid)) {
                return resourceObjectMsg.get("Role" + roleUid);
            }
            sb.append(updateRole(tables, roleUid));
            alreadyUpdate.add("Role" + roleUid);
        } else if (OptionSetting.NO_CHANGE == type) {
            return "";
        } else {
            if (alreadyInsert.contains("Role" + roleUid)) {
                return resourceObjectMsg.get("Role" + roleUid);
            }
            sb.append(insertRole(tables, roleUid));
            alreadyInsert.add("Role" + roleUid);
        }
        // The message is cached so that repeated references to the same role return the first
        // result.
        resourceObjectMsg.put("Role" + roleUid, sb.toString());
        return sb.toString();
    }

}
