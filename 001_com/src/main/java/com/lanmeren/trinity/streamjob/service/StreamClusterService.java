/*
 * Provides create, read, update and delete operations for stream clusters through the cluster DAO,
 * all on a caller-supplied Connection. Two rules are enforced across methods. Cluster names must
 * not collide, which is checked with isNameExisting on insert and on a rename. A cluster cannot be
 * removed while the broker DAO still returns brokers for its uid. DTO and map conversions use the
 * inherited helpers with IDBStreamCluster.COLUMN_NAMES.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamCluster;
import com.lanmeren.trinity.web.model.streamjob.StreamClusterDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StreamClusterService  extends AbstractService<StreamClusterDTO> {

    private IDBStreamCluster dbStreamCluster;
    private IDBStreamBroker dbStreamBroker;

    public StreamClusterService(IDBStreamCluster dbStreamCluster, IDBStreamBroker dbStreamBroker) {
        this.dbStreamCluster = dbStreamCluster;
        this.dbStreamBroker = dbStreamBroker;
    }


    public List<StreamClusterDTO> getAll(Connection con) throws Exception{
        return this.convertToDTOs(dbStreamCluster.getRecords(con));
    }

    public List<StreamClusterDTO> getClusterByType(Connection con, String clustertype) throws Exception {
        return this.convertToDTOs(dbStreamCluster.getRecordsByType(con, clustertype));
    }

    public  List<StreamClusterDTO>  getClusterByUids(Connection con, Set<String> uids) throws Exception {
        // A null or empty set returns a new empty list without querying the database.
        if (uids == null || uids.size() == 0) {
            return new ArrayList<>();
        }
        return this.convertToDTOs(dbStreamCluster.getRecordsByUids(con, uids));
    }

    public StreamClusterDTO getClusterByUid(Connection con, String Uid) throws Exception {
        Map<String, Object> record = dbStreamCluster.getRecordByUid(con, Uid);
        // The DAO signals a missing row with an empty map, so any non-empty map is treated as
        // found.
        if (record.size() <= 0) {
            throw new RuntimeException("Cluster does not exist!");
        }
        return this.convertToDTO(record);
    }

    public StreamClusterDTO insertCluster(Connection con, StreamClusterDTO clusterDTO) throws Exception {

        // Any uid that UUID.fromString rejects is replaced with a random UUID written back into
        // the caller's DTO. This includes null, whose NullPointerException is caught by the broad
        // catch. The returned DTO therefore carries the uid actually used.
        try {
            UUID.fromString(clusterDTO.getClusteruid());
        } catch (Exception e) {
            clusterDTO.setClusteruid(UUID.randomUUID().toString());
        }

        // A well-formed uid supplied by the caller that already exists is rejected rather than
        // overwritten. A freshly generated uid passes through the same check.
        if (dbStreamCluster.getRecordByUid(con, clusterDTO.getClusteruid()).size() > 0) {
            throw new RuntimeException("Cluster already exist!");
        }

        if (this.isNameExisting((con), clusterDTO.getClustername())) {
            throw new RuntimeException("Duplicate cluster name: " + clusterDTO.getClustername());
        }

        dbStreamCluster.insert(con, convertToRecord(clusterDTO, IDBStreamCluster.COLUMN_NAMES));

        return clusterDTO;
    }

    public StreamClusterDTO updateCluster(Connection con, StreamClusterDTO clusterDTO) throws Exception {

        // This single fetch both proves that the cluster exists and supplies the stored name used
        // for the rename check.
        Map<String, Object> record = dbStreamCluster.getRecordByUid(con, clusterDTO.getClusteruid());

         dbStreamCluster.getRecordByUid(con, clusterDTO.getClusteruid());
        if (record.isEmpty()) {
            throw new RuntimeException("Cluster does not exist! clusteruid : " + clusterDTO.getClusteruid());
        }

        String oldName = (String) record.get("clustername");
        String newName = clusterDTO.getClustername();

        // The duplicate-name lookup runs only when the name really changes, ignoring case.
        // Renaming "Alpha" to "ALPHA" therefore skips the check and cannot collide with the
        // cluster's own row.
        if (!oldName.equalsIgnoreCase(newName) && this.isNameExisting(con, clusterDTO.getClustername())) {
            throw new RuntimeException("Duplicate cluster name: " + clusterDTO.getClustername());
        }

        dbStreamCluster.update(con, convertToRecord(clusterDTO, IDBStreamCluster.COLUMN_NAMES));

        return clusterDTO;
    }

    public int updateStopExecution(Connection con, String clusteruid, String stopexecution) throws Exception {

        // The uid format is checked first, then existence, so an unknown cluster fails before the
        // update. The stopexecution value itself is passed through unchecked.
        if (!StrUtil.checkUUID(clusteruid)) {
            throw new RuntimeException("ClusterUid is invalid: " + clusteruid);
        }

        if (dbStreamCluster.getRecordByUid(con, clusteruid).size() < 1) {
            throw new RuntimeException("Cluster doesn't exist.");
        }

        return dbStreamCluster.updateStopExecution(con, clusteruid , stopexecution);

    }

    public int removeCluster(Connection con, String clusteruid) throws Exception {

        if(!StrUtil.checkUUID(clusteruid)) {
            throw new RuntimeException("ClusterUid is invalid!");
        }
        // Any broker still referencing this cluster blocks removal. The cluster's own existence is
        // not checked, so an unknown uid reaches delete and the DAO's count is returned.
        List<Map<String, Object>> listObject = dbStreamBroker.getRecordsByClusterUid(con, clusteruid);
        if (listObject.size() > 0) {
            throw new RuntimeException("This cluster can't be removed because there are still brokers belong to it.");
        }
        return dbStreamCluster.delete(con, clusteruid);
    }

    /**
     * This is public so that callers can pre-check a name, and the answer comes entirely from the
     * DAO.
     */
    public boolean isNameExisting(Connection con, String clusterName) throws Exception {
        return dbStreamCluster.isNameExisting(con, clusterName);
    }
}
