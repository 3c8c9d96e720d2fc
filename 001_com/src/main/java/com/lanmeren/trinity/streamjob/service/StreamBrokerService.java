/*
 * Manages broker records: creating them, reading them by uid, name, ip and port, a set of uids or
 * a cluster, and editing and deleting them, with DTO conversion through the inherited helpers.
 * Insert and edit require a non-empty name that is unique among brokers and an ip accepted by
 * StrUtil.checkIP. Insert also rejects a second broker on the same ip and port by reusing
 * getBrokerByIpAndPort. Deletion is refused while publish jobs or actions still refer to the
 * broker, which is why the action and publish job accessors are kept alongside the broker
 * accessor.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamAction;
import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamPublishJob;
import com.lanmeren.trinity.streamjob.db.model.BrokerDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StreamBrokerService extends AbstractService<BrokerDTO> {

    /**
     * These two accessors are read only in removeBrokerByUid, to find references that block a
     * delete.
     */
    private IDBStreamAction streamAction;
    private IDBStreamBroker streamBroker;
    private IDBStreamPublishJob streamPublishJob;

    public StreamBrokerService(
            IDBStreamAction streamAction, IDBStreamBroker streamBroker
            ,IDBStreamPublishJob streamPublishJob){
        this.streamAction = streamAction;
        this.streamBroker = streamBroker;
        this.streamPublishJob = streamPublishJob;
    }


    /* Add one broker */
    public String insertBroker(Connection con, BrokerDTO brokerDTO) throws Exception {

        // A missing or unparseable uid is replaced with a random one rather than rejected, and a
        // parseable caller uid is kept. For example, "abc" makes UUID.fromString throw, and the
        // DTO receives a generated uid.
        if(brokerDTO.getBrokeruid() == null){
            brokerDTO.setBrokeruid(UUID.randomUUID().toString());
        }else{
            try{
                UUID.fromString(brokerDTO.getBrokeruid());
            }catch(Exception e){
                brokerDTO.setBrokeruid(UUID.randomUUID().toString());
            }
        }

        // The name is checked first, then ip/port uniqueness, then ip format. A null ip or port
        // therefore fails inside getBrokerByIpAndPort with "Lack of broker ip or port." and never
        // reaches the "invalid" message.
        if(brokerDTO.getBrokername() != null && brokerDTO.getBrokername().length() > 0){
            if(this.streamBroker.isNameExisting(con, brokerDTO.getBrokername()))
                throw new RuntimeException("Duplicate broker name!");
        }else{
            throw new RuntimeException("Broker name can not be empty!");
        }

        if(null != getBrokerByIpAndPort(con, brokerDTO.getBrokerip(), brokerDTO.getBrokerport())){
            throw new RuntimeException("Duplicate ip and port!");
        }

        if(!StrUtil.checkIP(brokerDTO.getBrokerip()))
            throw new RuntimeException("Broker ip is invalid!");

        Map<String,Object> map = convertToRecord(brokerDTO, IDBStreamBroker.BROKER_COLUMN_NAMES);
        this.streamBroker.insert(con, map);

        // The uid returned is the one kept or generated above, and it is also left on the caller's
        // DTO.
        return brokerDTO.getBrokeruid();
    }

    /* Get all brokers */
    public List<BrokerDTO> getAllBroker(Connection con) throws Exception {
        List<Map<String, Object>> records = this.streamBroker.getAllRecords(con);
        return convertToDTOs(records);
    }


    public List<BrokerDTO> getBrokerActivated(Connection con) throws Exception {

        // Which brokers count as activated is decided entirely by the accessor's getRecordsActived
        // query.
        List<Map<String, Object>> records = this.streamBroker.getRecordsActived(con);
        return convertToDTOs(records);

    }

    public BrokerDTO getBrokerByUid(Connection con, String brokeruid) throws Exception {
        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        Map<String, Object> record = this.streamBroker.getRecord(con, brokeruid);

        if(record.size() < 1)
            throw new RuntimeException("Broker not exist!");

        return convertToDTO(record);
    }



    public BrokerDTO getBrokerByName(Connection con, String brokername) throws Exception {
        if(brokername == null || brokername.length() == 0)
            throw new RuntimeException("Broker name can't be empty.");

        // Unlike getBrokerByUid, an empty result does not raise an error here; the map goes to
        // convertToDTO whatever its size.
        Map<String, Object> record = this.streamBroker.getRecordByName(con, brokername);

        return this.convertToDTO(record);
    }

    public BrokerDTO getBrokerByIpAndPort(Connection con, String ip, Integer port) throws Exception {
        if(ip == null || port == null)
            throw new RuntimeException("Lack of broker ip or port.");

        Map<String, Object> record = this.streamBroker.getRecordByIpAndPort(con, ip, port);

        // Returning null for no match is what insertBroker relies on for its duplicate test.
        if(record.size() > 0)
            return convertToDTO(record);
        else
            return null;
    }

    public List<BrokerDTO> getBrokerByUids(Connection con, Set<String> brokeruids) throws Exception {
        // Every uid is validated before any query, so one malformed entry fails the whole call. An
        // empty set skips the loop and is still passed to the accessor.
        for(String brokeruid : brokeruids){
            if(!StrUtil.checkUUID(brokeruid))
                throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
        }

        List<BrokerDTO> dtoList = new ArrayList<BrokerDTO>();

        List<Map<String, Object>> records = this.streamBroker.getRecordsByUids(con, brokeruids);
        for(Map<String, Object> record : records){
            // Empty maps are skipped, so the list can be shorter than the set of uids asked for.
            if(record.size() > 0){
                dtoList.add(convertToDTO(record));
            }
        }

        return dtoList;
    }

    public List<BrokerDTO> getBrokerByClusterUid(Connection con, String clusterUid) throws Exception {
        if(!StrUtil.checkUUID(clusterUid))
            throw new RuntimeException("CluseterUid is invalid: " + clusterUid);

        List<BrokerDTO> dtoList = new ArrayList<BrokerDTO>();

        // Empty maps are skipped here too; a cluster with no brokers yields an empty list.
        List<Map<String, Object>> records = this.streamBroker.getRecordsByClusterUid(con, clusterUid);
        for(Map<String, Object> record : records){
            if(record.size() > 0){
                dtoList.add(convertToDTO(record));
            }
        }

        return dtoList;
    }

    /* Delete one broker */
    public int removeBrokerByUid(Connection con, String brokeruid) throws Exception {
        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        // Publish jobs are checked before actions, so when both refer to the broker only the
        // publish job message is reported.
        if(this.streamPublishJob.getRecordsByBroker(con, brokeruid).size() > 0)
            throw new RuntimeException("This broker can't be removed because " +
                    "there are still StreamJobs published on it.");

        if(this.streamAction.getRecordsByBroker(con, brokeruid).size() > 0)
            throw new RuntimeException("This broker can't be removed because " +
                    "there are still actions relating to it");

        return this.streamBroker.delete(con, brokeruid);
    }

    /* Update one broker */
    public int editBrokerByUid(Connection con, String brokeruid, BrokerDTO brokerDTO) throws Exception {
        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        Map<String, Object> record = this.streamBroker.getRecord(con, brokeruid);

        if(record.size() < 1)
            throw new RuntimeException("Broker not exist!");

        if(brokerDTO.getBrokername() != null && brokerDTO.getBrokername().length() > 0){
            // The stored name is compared without regard to case, so renaming "Edge" to "EDGE"
            // skips the uniqueness lookup, while any other new name must not already exist. A null
            // stored name throws NullPointerException.
            String oldName = (String) record.get("brokername");
            String newName = brokerDTO.getBrokername();
            if(!oldName.equalsIgnoreCase(newName) && this.streamBroker.isNameExisting(con, newName))
                throw new RuntimeException("Duplicate broker name!");
        }else{
            throw new RuntimeException("Broker name can not be empty!");
        }

        if(!StrUtil.checkIP(brokerDTO.getBrokerip()))
            throw new RuntimeException("Broker ip is invalid!");

        Map<String, Object> map = convertToRecord(brokerDTO, IDBStreamBroker.BROKER_COLUMN_NAMES);
        // The row is chosen by the brokeruid argument; the DTO's own brokeruid is not compared
        // with it here.
        return this.streamBroker.edit(con, brokeruid, map);
    }

}
