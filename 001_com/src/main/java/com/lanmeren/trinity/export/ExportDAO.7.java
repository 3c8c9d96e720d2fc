package com.lanmeren.trinity.export;
import com.lanmeren.trinity.db.IDBAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBGroupMember;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobGroup;
import com.lanmeren.trinity.db.IDBMetaDatabase;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBMutexCategory;
import com.lanmeren.trinity.db.IDBPluginlet;
import com.lanmeren.trinity.db.IDBPluginletCategory;
import com.lanmeren.trinity.db.IDBRole;
import com.lanmeren.trinity.db.IDBRoleMember;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.IDBUserGroup;
import com.lanmeren.trinity.db.impl.DBAccessRight;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBGroupMember;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobGroup;
import com.lanmeren.trinity.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.db.impl.DBMutex;
import com.lanmeren.trinity.db.impl.DBMutexCategory;
import com.lanmeren.trinity.db.impl.DBPluginlet;
import com.lanmeren.trinity.db.impl.DBPluginletCategory;
import com.lanmeren.trinity.db.impl.DBRole;
import com.lanmeren.trinity.db.impl.DBRoleMember;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.db.impl.DBUserGroup;
import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.BusEntityVariableResource;
import com.lanmeren.trinity.export.vo.resource.CategoryVariableResource;
import com.lanmeren.trinity.export.vo.resource.GroupResource;
import com.lanmeren.trinity.export.vo.resource.PermissionResource;
import com.lanmeren.trinity.export.vo.resource.RoleResource;
import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamCluster;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamBroker;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamCluster;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ExportDAO {

    /**
     * Every query in this class runs on this connection.
     */
    private Connection conn;

    /**
     * Each export method adds its tables to one of these resources, keyed by the uid the tables
     * belong to.
     */
    private BusEntityVariableResource beVarRes = new BusEntityVariableResource();

    private PermissionResource permissionRes = new PermissionResource();
    
    private RoleResource roleRes = new RoleResource();
    
    private GroupResource groupRes = new GroupResource();
    
    private CategoryVariableResource catVarRes = new CategoryVariableResource();

    /**
     * Exports each role with its members.
     */
    public void exportRole(List<String> uidList) throws SQLException {

        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBRole dbRole = new DBRole();
        dbRole.getRecordsByUidList(conn, uidList, records);

        final IDBRoleMember dbRoleMember = new DBRoleMember();
        Vector<Map<String, Object>> memberRecords = new Vector<Map<String, Object>>();
        dbRoleMember.getRecordsByRoleUidList(conn, uidList, memberRecords);

        // Members of all requested roles were fetched in one query above. Each role's members are
        // picked out in memory by getRoleMember.
        for (Map<String, Object> role : records) {
            RowVO dRow = new RowVO();
            for (int i = 0; i < IDBRole.COLUMN_NAMES.length; i++) {
                dRow.addColumn(new ColumnVO(IDBRole.COLUMN_NAMES[i], role.get(IDBRole.COLUMN_NAMES[i])));
            }

            TableVO roleTable = new TableVO();
            roleTable.setTableName("Role");
            roleTable.addRow(dRow);

            List<TableVO> tableList = new ArrayList<TableVO>();
            tableList.add(roleTable);
            // The list order is fixed: the Role table first, then its RoleMember table.
            tableList.add(getRoleMember(role.get(IDBRole.COLUMN_NAMES[0]), memberRecords));
            roleRes.add((String)role.get(IDBRole.COLUMN_NAMES[0]), tableList);
        }
    }

    /**
     * Builds the RoleMember table for one role from rows that were already fetched.
     */
    private TableVO getRoleMember(Object roleUid, Vector<Map<String, Object>> records) {

        String uid = roleUid.toString();
        final String[] columns = { "roleuid", "useruid", "userid" };

        TableVO roleMemberTable = new TableVO();
        roleMemberTable.setTableName("RoleMember");

        for (Map<String, Object> roleMember : records) {
            // Matching is by exact string equality with the role uid, so a member row whose
            // roleuid differs only in padding is left out. A role with no members still gets an
            // empty RoleMember table.
            if (!uid.equals(roleMember.get(columns[0]))) {
                continue;
            }
            RowVO row = new RowVO();
            for (int i = 0; i < columns.length; i++) {
                row.addColumn(new ColumnVO(columns[i], roleMember.get(columns[i])));
            }
            roleMemberTable.addRow(row);
        }
        return roleMemberTable;
    }
    
    /**
     * Exports each group with its members.
     */
    public void exportGroup(final List<String> uidList) throws SQLException {
        
        final IDBUserGroup dbUserGroup = new DBUserGroup();
        final IDBGroupMember dbGroupMember = new DBGroupMember();
        
        // Each group is read with its own query. Any column absent from the returned record is
        // exported with a null value.
        for (String groupUid : uidList) {
            final List<TableVO> tableList = new ArrayList<TableVO>();
            
            final Map<String, Object> record = new HashMap<String, Object>();
            dbUserGroup.getRecord(this.conn, groupUid, record);
            
            final TableVO groupTable = new TableVO();
            groupTable.setTableName("UserGroup");
            final RowVO dRow = new RowVO();
            for (int i = 0; i < IDBUserGroup.COLUMN_NAMES.length; i++) {
                dRow.addColumn(new ColumnVO(IDBUserGroup.COLUMN_NAMES[i], record.get(IDBUserGroup.COLUMN_NAMES[i])));
            }
            groupTable.addRow(dRow);
            tableList.add(groupTable);
            
            // The group table comes first in the list and the member table second.
            tableList.add(this.getGroupMember(groupUid, dbGroupMember));
        
            this.groupRes.add(groupUid, tableList);
        }
    }

    /**
     * Builds the GroupMember table for one group, adding each member's UserID.
     */
    private TableVO getGroupMember(final String groupUid, final IDBGroupMember dbGroupMember) throws SQLException {
        
        final TableVO groupMemberTable = new TableVO();
        groupMemberTable.setTableName("GroupMember");
        
        final Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        dbGroupMember.getRecordByGroupUid(this.conn, groupUid, records);
        
        final IDBUser dbUser = new DBUser();
        // Each member costs one extra user query. UserID is appended after the group member
        // columns and is null when the user record holds no UserID.
        for (Map<String, Object> roleMember : records) {
            
            final String useruid = (String)roleMember.get("UserUID"); 
            final Map<String, Object> record = new HashMap<String, Object>();
            dbUser.getRecord(this.conn, useruid, record);
            final String userid = (String)record.get("UserID");
            RowVO row = new RowVO();
            for (int i = 0; i < IDBGroupMember.COLUMN_NAMES.length; i++) {
                row.addColumn(new ColumnVO(IDBGroupMember.COLUMN_NAMES[i], roleMember.get(IDBGroupMember.COLUMN_NAMES[i])));
            }
            row.addColumn(new ColumnVO("UserID", userid));
            groupMemberTable.addRow(row);
        }
        return groupMemberTable;
    }

    /**
     * The constant itself is placed in the PeopleType column of exported access rights.
     */
    private enum PeopleType {
        User, Role
    }

    /**
     * The constant itself is placed in the ObjectType column of exported access rights.
     */
    private enum ObjectType {
        BusEntity, Category, Job, Flow, DAG, Mutex, Mutex_Category, Connection, Agent, Alias, MetaData, Job_Group, Working_Calendar, Pluginlet, Pluginlet_Category,
        Virtual_Agent, StreamJob, StreamJob_Cagegory, StreamBroker, StreamCluster
    }

    /**
     * Resolved name and type for one object uid. Built only by getObject and setObjectName.
     */
    private class AccessObject {
        public String name;

        public ObjectType type;
    }

    /**
     * Exports access rights of the given users and roles, grouped per people uid, with the people
     * and object names resolved.
     */
    public void exprotPermission(List<String> userList, List<String> roleList) throws SQLException {

        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        final IDBAccessRight asRight = new DBAccessRight();
        // User and role rights are appended to the same vector, so one pass below handles both
        // kinds.
        asRight.getRecordsByPeopleUidList(conn, userList, records);
        asRight.getRecordsByPeopleUidList(conn, roleList, records);

        List<String> objUidList = new ArrayList<String>();
        for (Map<String, Object> accessRight : records) {
            String objUid = (String) accessRight.get(IDBAccessRight.COLUMN_NAMES[1]);
            if (!objUidList.contains(objUid)) {
                objUidList.add(objUid.trim());
            }
        }

        Map<String, String> peopleMap = getPeople(userList, PeopleType.User);
        Map<String, String> roleMap = getPeople(roleList, PeopleType.Role);
        Map<String, AccessObject> objMap = getObject(objUidList);

        Map<String, List<TableVO>> tableMap = new HashMap<String, List<TableVO>>();
        for (Map<String, Object> accessRight : records) {

            RowVO row = new RowVO();
            final String[] columns = IDBAccessRight.COLUMN_NAMES;
            for (int i = 0; i < columns.length; i++) {
                row.addColumn(new ColumnVO(columns[i], accessRight.get(columns[i])));
            }

            // Both uids are trimmed here because the lookup maps are keyed by trimmed uids. An
            // untrimmed key would miss and send the row to the empty or dropped branches.
            String peopleUid = ((String) accessRight.get(columns[0])).trim();
            String objUid = ((String) accessRight.get(columns[1])).trim();

            // A uid found among the users wins over the same uid among the roles. A uid found in
            // neither is still exported, with empty PeopleType and PeopleName.
            if (peopleMap.containsKey(peopleUid)) {
                row.addColumn(new ColumnVO("PeopleType", PeopleType.User));
                row.addColumn(new ColumnVO("PeopleName", peopleMap.get(peopleUid)));
            } else if (roleMap.containsKey(peopleUid)) {
                row.addColumn(new ColumnVO("PeopleType", PeopleType.Role));
                row.addColumn(new ColumnVO("PeopleName", roleMap.get(peopleUid)));
            } else {
                row.addColumn(new ColumnVO("PeopleType", ""));
                row.addColumn(new ColumnVO("PeopleName", ""));
            }

            // A row whose object uid resolves to no known object is dropped entirely, unless the
            // uid starts with "function". In that case it is kept with empty type and name.
            if (objMap.containsKey(objUid)) {
                AccessObject asObj = objMap.get(objUid);
                row.addColumn(new ColumnVO("ObjectType", asObj.type));
                row.addColumn(new ColumnVO("ObjectName", asObj.name));
            } else if (objUid.startsWith("function")) {
                row.addColumn(new ColumnVO("ObjectType", ""));
                row.addColumn(new ColumnVO("ObjectName", ""));
            } else {
                continue;
            }

            // Rows are grouped per trimmed people uid. Each group's list holds exactly one
            // AccessRight table, at index 0, which later rows are appended to.
            if (tableMap.containsKey(peopleUid)) {
                tableMap.get(peopleUid).get(0).addRow(row);
                continue;
            }

            TableVO table = new TableVO();
            table.setTableName("AccessRight");
            table.addRow(row);

            List<TableVO> tableList = new ArrayList<TableVO>();
            tableList.add(table);
            tableMap.put(peopleUid, tableList);
        }

        // Each people uid is added once, with its whole list of rights.
        for (String key : tableMap.keySet()) {
            permissionRes.add(key, tableMap.get(key));
        }
    }

    /**
     * Maps trimmed uid to name for the given users or roles.
     */
    private Map<String, String> getPeople(List<String> uidList, PeopleType type) throws SQLException {

        Map<String, String> peopleMap = new HashMap<String, String>();
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        if (type == PeopleType.User) {
            IDBUser dbUser = new DBUser();
            dbUser.getRecordsByUidList(conn, uidList, records);
        } else {
            IDBRole dbRole = new DBRole();
            dbRole.getRecordsByUidList(conn, uidList, records);
        }

        for (Map<String, Object> record : records) {
            String uid = "";
            String name = "";
            if (type == PeopleType.User) {
                uid = (String) record.get(IDBUser.COLUMN_NAMES[0]);
                name = (String) record.get(IDBUser.COLUMN_NAMES[1]);
            } else {
                uid = (String) record.get(IDBRole.COLUMN_NAMES[0]);
                name = (String) record.get(IDBRole.COLUMN_NAMES[1]);
            }
            // Keys are trimmed so they match the trimmed people uids of the access right rows. The
            // first column is read as the uid and the second as the name.
            peopleMap.put(uid.trim(), name);
        }
        return peopleMap;
    }

    /**
     * Lookups run in a fixed order and each match replaces any earlier entry for the same uid, so
     * when a uid is found by several lookups, the last one wins. Moving a block changes which type
     * an ambiguous uid is exported as.
     */
    private Map<String, AccessObject> getObject(List<String> objUidList) throws SQLException {

        Map<String, AccessObject> objMap = new HashMap<String, AccessObject>();
        Map<String, String> nameMap = new HashMap<String, String>();

        final IDBBusEntity dbBusEntity = new DBBusEntity();
        // A uid containing "$" is treated as an alias. The part before the first "$" is looked up
        // as a bus entity. For "BE1$x", "BE1" is queried, and if no bus entity record comes back,
        // "BE1" itself becomes the alias name.
        for (String uid : objUidList) {
            int idx = uid.indexOf("$");
            if (idx != -1) {
                final String busEntityUid = uid.substring(0, idx);
                Map<String, Object> busEntity = new HashMap<String, Object>();
                dbBusEntity.getRecord(this.conn, busEntityUid, busEntity);
                if (busEntity.size() == 0) {
                    nameMap.put(uid, busEntityUid);
                    continue;
                }
                nameMap.put(uid, (String)busEntity.get(IDBBusEntity.COLUMN_NAMES[1]));
            }
        }
        setObjectName(objMap, objUidList, nameMap, ObjectType.Alias);
        nameMap.clear();

        dbBusEntity.getBusEntityNameByUids(this.conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.BusEntity);
        nameMap.clear();
        
        IDBJobCategory dbJobCategory = new DBJobCategory();
        dbJobCategory.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Category);
        nameMap.clear();

        IDBJob dbJob = new DBJob();
        dbJob.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Job);
        nameMap.clear();

        IDBJobFlow dbJobFlow = new DBJobFlow();
        dbJobFlow.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Flow);
        nameMap.clear();

        IDBJobDAG dbJobDAG = new DBJobDAG();
        dbJobDAG.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.DAG);
        nameMap.clear();

        IDBMutexCategory dbMutexCategory = new DBMutexCategory();
        dbMutexCategory.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Mutex_Category);
        nameMap.clear();

        IDBMutex dbMutex = new DBMutex();
        dbMutex.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Mutex);
        nameMap.clear();

        IDBConnection dbCon = new DBConnection();
        dbCon.getNameByUids(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Connection);
        nameMap.clear();

        IDBJCSAgent dbJcsAgent = new DBJCSAgent();
        dbJcsAgent.getNameByUids(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Agent);
        nameMap.clear();

        IDBJCSVirtualAgent dbJcsVirtualAgent = new DBJCSVirtualAgent();
        dbJcsVirtualAgent.getNameByUids(this.conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Virtual_Agent);
        nameMap.clear();

        IDBMetaDatabase dbMetaDB = new DBMetaDatabase();
        dbMetaDB.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.MetaData);
        nameMap.clear();

        IDBJobGroup dbJobGroup = new DBJobGroup();
        dbJobGroup.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Job_Group);
        nameMap.clear();

        final IDBPluginlet dbPluginlet = new DBPluginlet();
        dbPluginlet.getNameByUids(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Pluginlet);
        nameMap.clear();

        final IDBPluginletCategory dbPluginletCategory = new DBPluginletCategory();
        dbPluginletCategory.getNameByUids(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Pluginlet_Category);

        // These three fixed uids are set after all table lookups before this point, so they
        // override any name those lookups found. The stream lookups that follow can still replace
        // them.
        for (String objUid : objUidList) {
            if ("working-calendar-folder".equals(objUid.trim())) {
                AccessObject asObj = new AccessObject();
                asObj.name = "Working Calendar";
                asObj.type = ObjectType.Working_Calendar;
                objMap.put(objUid, asObj);
                continue;
            }
            if ("Mutex".equals(objUid.trim())) {
                AccessObject asObj = new AccessObject();
                asObj.name = "Mutex";
                asObj.type = ObjectType.Mutex_Category;
                objMap.put(objUid, asObj);
                continue;
            }
            if ("Pluginlet".equals(objUid.trim())) {
                AccessObject asObj = new AccessObject();
                asObj.name = "Pluginlet";
                asObj.type = ObjectType.Pluginlet_Category;
                objMap.put(objUid, asObj);
                continue;
            }
        }
        nameMap.clear();

        final IDBStreamStreamJob dbStreamStreamJob = DBStreamStreamJob.getInstance();
        dbStreamStreamJob.getNameByUids(this.conn, objUidList, nameMap);
        this.setObjectName(objMap, objUidList, nameMap, ObjectType.StreamJob);
        nameMap.clear();

        final IDBStreamJobCategory dbStreamJobCategory = DBStreamJobCategory.getInstance();
        dbStreamJobCategory.getNameByUids(this.conn, objUidList, nameMap);
        this.setObjectName(objMap, objUidList, nameMap, ObjectType.StreamJob_Cagegory);
        nameMap.clear();

        final IDBStreamBroker dbStreamBroker = DBStreamBroker.getInstance();
        dbStreamBroker.getNameByUids(this.conn, objUidList, nameMap);
        this.setObjectName(objMap, objUidList, nameMap, ObjectType.StreamBroker);
        nameMap.clear();

        final IDBStreamCluster dbStreamCluster = DBStreamCluster.getInstance();
        dbStreamCluster.getNameByUids(this.conn, objUidList, nameMap);
        this.setObjectName(objMap, objUidList, nameMap, ObjectType.StreamCluster);

        return objMap;
    }

    /**
     * Only uids present in the name map get an entry, and that entry replaces whatever the target
     * map held for the uid. Names are stored trimmed.
     */
    private void setObjectName(Map<String, AccessObject> map, List<String> uidList, Map<String, String> nameMap, ObjectType type) {

        for (String objUid : uidList) {
            if (nameMap.containsKey(objUid)) {
                AccessObject asObj = new AccessObject();
                asObj.name = nameMap.get(objUid).trim();
                asObj.type = type;
                map.put(objUid, asObj);
            }
        }
    }

    /**
     * Exports variables grouped per bus entity uid.
     */
    public void exportBusEntityVariable(List<String> uidList) throws SQLException {

        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        final IDBBusEntityVariable dbBusEntityVar = new DBBusEntityVariable();
        dbBusEntityVar.getRecoresByUidList(conn, uidList, records);

        // The fourth column is taken from the bus entity column names, so each variable record is
        // expected to carry that column as well.
        final String columns[] = { IDBBusEntityVariable.COLUMN_NAMES[0], IDBBusEntityVariable.COLUMN_NAMES[1],
                IDBBusEntityVariable.COLUMN_NAMES[2], IDBBusEntity.COLUMN_NAMES[1] };
        Map<String, List<TableVO>> tableMap = new HashMap<String, List<TableVO>>();
        for (Map<String, Object> busEntityVar : records) {

            String uid = (String) busEntityVar.get(columns[0]);
            RowVO row = new RowVO();
            for (int i = 0; i < columns.length; i++) {
                row.addColumn(new ColumnVO(columns[i], busEntityVar.get(columns[i])));
            }

            // Records are grouped by their first column. Each group's list holds a single
            // BusEntityVariable table at index 0, and later records with the same uid are appended
            // to it.
            if (tableMap.containsKey(uid)) {
                tableMap.get(uid).get(0).addRow(row);
                continue;
            }

            TableVO table = new TableVO();
            table.setTableName("BusEntityVariable");
            table.addRow(row);

            List<TableVO> tableList = new ArrayList<TableVO>();
            tableList.add(table);
            tableMap.put(uid, tableList);
        }

        for (String key : tableMap.keySet()) {
            this.beVarRes.add(key, tableMap.get(key));
        }
    }

    /**
     * Exports variables grouped per job category uid.
     */
    public void exportCategoryVariable(List<String> uidList) throws SQLException {

        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        final IDBJobCategoryVariable dbJobCategoryVar = new DBJobCategoryVariable();
        dbJobCategoryVar.getRecoresByUidList(this.conn, uidList, records);

        // The fourth column comes from the job category column names and is read from each
        // variable record.
        final String columns[] = { IDBJobCategoryVariable.COLUMN_NAMES[0], IDBJobCategoryVariable.COLUMN_NAMES[1],
                IDBJobCategoryVariable.COLUMN_NAMES[2], IDBJobCategory.COLUMN_NAMES[1] };
        Map<String, List<TableVO>> tableMap = new HashMap<String, List<TableVO>>();
        for (Map<String, Object> categoryVar : records) {

            String uid = (String) categoryVar.get(columns[0]);
            // This runs for every record, so a category uid with several variables triggers it
            // once per variable, not once per category.
            this.initNameMapByCategoryUid(uid);
            final RowVO row = new RowVO();
            for (int i = 0; i < columns.length; i++) {
                row.addColumn(new ColumnVO(columns[i], categoryVar.get(columns[i])));
            }

            // The grouping works the same way as for bus entity variables: one JobCategoryVariable
            // table per uid, at index 0 of its list.
            if (tableMap.containsKey(uid)) {
                tableMap.get(uid).get(0).addRow(row);
                continue;
            }

            final TableVO table = new TableVO();
            table.setTableName("JobCategoryVariable");
            table.addRow(row);

            final List<TableVO> tableList = new ArrayList<TableVO>();
            tableList.add(table);
            tableMap.put(uid, tableList);
        }

        for (String key : tableMap.keySet()) {
            catVarRes.add(key, tableMap.get(key));
        }
    }
}
