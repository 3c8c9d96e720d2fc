/*
 * Gathers deletes and lookups that span several tables: lineage, relations and their mappings,
 * business rules and their versions, diagrams, ER models and note data. Three query methods fill
 * caller-supplied vectors and one method tests whether a diagram uid exists. The rest remove rows
 * by a single uid or, for ER models, by an entity and diagram pair. Unlike its neighbours it
 * declares no TABLE_NAME or COLUMN_NAMES.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBMetamanAllDiagramForDelete {
    public int deleteLineageBySourceOrTarget(Connection con, String uid) throws SQLException;
    public void queryAllUidByParentUidOrChildUid(Connection con, String uid, Vector<Map<String, Object>> vecRecords) throws SQLException;
    public int deleteMappingByRelationUid(Connection con, String relationUid) throws SQLException;
    public int deleteRelationByUid(Connection con,String uid) throws SQLException;
    public int deleteBusRuleToMetaByEntityUid(Connection con, String entityUid) throws SQLException;
    public int deleteBusRuleToMetaVersionByEntityUid(Connection con, String entityUid) throws SQLException;
    public void queryDiagramByInstanceUid(Connection con, String instanceUid, Vector<Map<String, Object>> vecRecords) throws SQLException;
    public int deleteDiagramByDiagramUid(Connection con,String diagramUid) throws SQLException;
    public boolean isDiagramUidExisting(Connection con, String diagramUid) throws SQLException;
    public void queryERModelByDiagramUid(Connection con, String diagramUid, Vector<Map<String, Object>> vecRecords) throws SQLException;
    /**
     * Takes both parts of the key, whereas deleteERModelByEntityUid takes only the entity uid and
     * so is not limited to one diagram by its arguments.
     */
    public int deleteERModelByPKs(Connection con,String entityUid,String diagramUid) throws SQLException;
    public int deleteERModelByEntityUid(Connection con,String entityUid) throws SQLException;
    public int deleteNoteDataByNodeDataUid(Connection con,String nodeDataUid) throws SQLException;
    public int deleteBusRuleByInstanceUid(Connection con, String instanceUid) throws SQLException;
    public int deleteBusRuleVersionByInstanceUid(Connection con, String instanceUid) throws SQLException;
}
