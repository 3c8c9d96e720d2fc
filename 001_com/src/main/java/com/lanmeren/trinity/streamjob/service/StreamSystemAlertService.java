/*
 * Serves system alert records through a single accessor. It supports reads by logid, filtered
 * counts, lists and deletes over an optional time interval, paged lists whose sort keys are
 * limited to the alert column names, and single or batch create and update. The four filtered
 * methods share one rule: a non-blank start or end must pass DateUtil.isFormatValid, while blank
 * bounds go to the accessor unchecked. Every method uses the connection the caller supplies.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamSystemAlert;
import com.lanmeren.trinity.streamjob.db.model.StreamSystemAlertDTO;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.streamjob.util.DateUtil;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class StreamSystemAlertService extends AbstractService<StreamSystemAlertDTO> {
    private IDBStreamSystemAlert dbSystemAlert;

    public StreamSystemAlertService(IDBStreamSystemAlert dbSystemAlert) {
        this.dbSystemAlert = dbSystemAlert;
    }

    /**
     * An empty map from the accessor means no alert has that logid, and this is reported as an
     * exception instead of a null DTO.
     */
    public StreamSystemAlertDTO get(Connection con, Integer logid) throws SQLException {
        Map<String, Object> record = dbSystemAlert.get(con, logid);
        if(record.size() < 1) {
            throw new RuntimeException("Logid doesn't exist: "+logid);
        }
        return convertToDTO(record);
    }

    public List<StreamSystemAlertDTO> getAll(Connection con) throws SQLException {
        return convertToDTOs(dbSystemAlert.getAll(con));
    }

    /**
     * Only the two time bounds are validated. Module, ip, alerttype and dismiss go to the accessor
     * as given, so their meaning when blank is defined there.
     */
    public Integer getCountByConditions(Connection con, String module, String ip, String alerttype, String dismiss,
                                        String start, String end) throws SQLException {
        if(!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: "+start);
        }
        if(!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: "+end);
        }
        return dbSystemAlert.getCountByConditions(con, module, ip, alerttype, dismiss, start, end);
    }
    public List<StreamSystemAlertDTO> getByConditions(Connection con, String module, String ip, String alerttype, String dismiss,
                                                      String start, String end) throws SQLException {
        if(!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: "+start);
        }
        if(!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: "+end);
        }
        return convertToDTOs(dbSystemAlert.getByConditions(con, module, ip, alerttype, dismiss, start, end));
    }

    /**
     * The time bounds are checked the same way as in getByConditions. limit and offset are passed
     * through unchanged.
     */
    public List<StreamSystemAlertDTO> getByConditionsPaging(Connection con, String module, String ip, String alerttype, String dismiss,
                                                            String start, String end, List<OrderInfo> orderList, Integer limit, Integer offset) throws SQLException {
        if(!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: "+start);
        }
        if(!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: "+end);
        }
        // keep only orderings on known columns
        Set<String> columns = Arrays.stream(IDBStreamSystemAlert.COLUMN_NAMES).collect(Collectors.toSet());
        // Iterator.remove is used because removing inside a for-each loop would throw
        // ConcurrentModificationException. orderList must be non-null and is changed in place for
        // the caller.
        Iterator<OrderInfo> orderIt = orderList.iterator();
        while(orderIt.hasNext()) {
            // The orderBy value is lowercased before the lookup, so "Module" is kept only if
            // COLUMN_NAMES holds the lowercase spelling "module".
            if(!columns.contains(orderIt.next().getOrderBy().toLowerCase())) {
                orderIt.remove();
            }
        }
        return convertToDTOs(dbSystemAlert.getByConditionsAndPaging(con, module, ip, alerttype, dismiss, start, end, orderList, limit, offset));
    }

    public List<String> getExistingModules(Connection con) throws SQLException {
        return dbSystemAlert.getExistingModules(con);
    }

    /**
     * A null DTO is rejected before conversion. The accessor's insert count is returned.
     */
    public int create(Connection con, StreamSystemAlertDTO dto) throws SQLException {
        if(dto == null){
            throw new RuntimeException("System alert can't be empty.");
        }
        return dbSystemAlert.insert(con, convertToRecord(dto, IDBStreamSystemAlert.COLUMN_NAMES));
    }

    public int batchCreate(Connection con, Set<StreamSystemAlertDTO> dtos) throws SQLException {
        if(dtos == null){
            throw new RuntimeException("List of system alerts can't be empty.");
        }
        // Null entries are removed from the caller's set in place. A set such as {null} becomes
        // empty and hits the same exception as a null set.
        dtos.removeIf(dto->dto == null);
        if(dtos.size() == 0){
            throw new RuntimeException("List of system alerts can't be empty.");
        }
        return dbSystemAlert.batchInsert(con, convertToRecords(dtos, IDBStreamSystemAlert.COLUMN_NAMES));
    }
    public int update(Connection con, StreamSystemAlertDTO dto) throws SQLException {
        if(dto == null){
            throw new RuntimeException("System alert can't be empty.");
        }
        return dbSystemAlert.update(con, convertToRecord(dto, IDBStreamSystemAlert.COLUMN_NAMES));
    }

    /**
     * Rejects a null or empty set, then converts every entry using the alert column names. Unlike
     * batchCreate, nothing is filtered out first.
     */
    public int batchUpdate(Connection con, Set<StreamSystemAlertDTO> dtos) throws SQLException {
        if(dtos == null || dtos.size() == 0){
            throw new RuntimeException("List of system alerts can't be empty.");
        }
        return dbSystemAlert.batchUpdate(con, convertToRecords(dtos, IDBStreamSystemAlert.COLUMN_NAMES));
    }
    /**
     * Returns the accessor's delete count. The logid is passed on without a check for whether the
     * alert exists.
     */
    public int delete(Connection con, Integer logid) throws SQLException {
        return dbSystemAlert.delete(con, logid);
    }

    public int batchDelete(Connection con, Set<Integer> logids) throws SQLException {
        return dbSystemAlert.batchDelete(con, logids);
    }

    /**
     * The bounds are checked the same way as in getByConditions, so a blank start or end reaches
     * deleteByConditions unchecked.
     */
    public int deleteByConditions(Connection con, String module, String ip, String alerttype, String dismiss,
                                  String start, String end) throws SQLException {
        if(!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: "+start);
        }
        if(!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: "+end);
        }
        return dbSystemAlert.deleteByConditions(con, module, ip, alerttype, dismiss, start, end);
    }
}
