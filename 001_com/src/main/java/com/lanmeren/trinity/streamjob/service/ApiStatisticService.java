package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBApiStatistic;
import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.model.ApiStatisticDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class provides operations on api statistic records, including basic CRUD and other more complex ones.
 *
 */
public class ApiStatisticService extends AbstractService<ApiStatisticDTO> {
    
    private IDBApi dbApi;
    private IDBStreamBroker dbBroker;
    private IDBApiStatistic dbApiStatistic;

    public ApiStatisticService(IDBApi dbApi, IDBStreamBroker dbBroker, IDBApiStatistic dbApiStatistic) {
        this.dbApi = dbApi;
        this.dbBroker = dbBroker;
        this.dbApiStatistic = dbApiStatistic;
    }

    /**
     * This method get a ApiStatisticDTO record according to apiuid and brokeruid
     * 
     * @param con
     * @param apiuid
     * @param brokeruid
     * @return ApiStatisticDTO corresponding to the apiuid and brokeruid
     * @throws SQLException
     */
    public ApiStatisticDTO get(Connection con, String apiuid, String brokeruid) throws SQLException {

        // A statistic is keyed by the pair of api and broker, and both uids must be well formed
        // before the lookup.
        if (!StrUtil.checkUUID(apiuid)) {
            throw new RuntimeException("Invalid apiuid: " + apiuid);
        }

        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("Invalid brokeruid: " + brokeruid);
        }

        Map<String, Object> row = dbApiStatistic.get(con, apiuid, brokeruid);
        if (row.size() == 0) {
            throw new RuntimeException("Api statistic does not exist.");
        }

        return convertToDTO(row);
    }

    /**
     * This method return a list of ApiStatisticDTO record
     * 
     * @param con
     * @return a list of ApiStatisticDTO 
     * @throws SQLException
     */
    public List<ApiStatisticDTO> getAll(Connection con) throws SQLException {
        return convertToDTOs(dbApiStatistic.getAll(con));
    }

    /**
     * This method return a list of ApiStatisticDTO record according to specific apiuid
     * 
     * @param con
     * @param apiuid
     * @return a list of ApiStatisticDTO related to a specific apiuid
     * @throws SQLException
     */
    public List<ApiStatisticDTO> getByApi(Connection con, String apiuid) throws SQLException {

        if (!StrUtil.checkUUID(apiuid)) {
            throw new RuntimeException("Invalid apiuid: " + apiuid);
        }

        // The api must exist. An unknown api throws, while a known api with no statistics returns
        // an empty list.
        if (dbApi.get(con, apiuid).size() == 0) {
            throw new RuntimeException("Api does not exist.");
        }

        return convertToDTOs(dbApiStatistic.getByApi(con, apiuid));
    }

    /**
     * This method return a list of ApiStatisticDTO record according to specific brokeruid
     * 
     * @param con
     * @param brokeruid
     * @return a list of ApiStatisticDTO
     * @throws SQLException
     */
    public List<ApiStatisticDTO> getByBroker(Connection con, String brokeruid) throws SQLException {

        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("Invalid brokeruid: " + brokeruid);
        }

        // The broker must exist. An unknown broker throws, while a known broker with no statistics
        // returns an empty list.
        if (dbBroker.getRecord(con, brokeruid).size() == 0) {
            throw new RuntimeException("Broker does not exist.");
        }

        return convertToDTOs(dbApiStatistic.getByBroker(con, brokeruid));
    }

    /**
     * This method return a list of ApiStatisticDTO record according to specific brokeruids
     * 
     * @param con
     * @param brokeruids
     * @return a list of ApiStatisticDTO
     * @throws SQLException
     */
    public List<ApiStatisticDTO> getByBroker(Connection con, Set<String> brokeruids) throws SQLException {
        // No format or existence checks are made on the set; it goes to the lookup as given.
        return convertToDTOs(dbApiStatistic.getByBroker(con, brokeruids));
    }

    /**
     * This method add a single ApiStatisticDTO record
     * 
     * @param con
     * @param apiStat
     * @return affected rows
     * @throws SQLException
     */
    public int add(Connection con, ApiStatisticDTO apiStat) throws SQLException {

        // The checks run in this order: api, then broker, then an existing statistic for the pair.
        // The first failing rule decides the message. Uids are not format-checked before these
        // lookups.
        if (dbApi.get(con, apiStat.getApiuid()).size() == 0) {
            throw new RuntimeException("Api does not exist.");
        }

        if (dbBroker.getRecord(con, apiStat.getBrokeruid()).size() == 0) {
            throw new RuntimeException("Broker does not exist.");
        }

        // At most one statistic is kept per api and broker pair.
        if (dbApiStatistic.get(con, apiStat.getApiuid(), apiStat.getBrokeruid()).size() > 0) {
            throw new RuntimeException("Api statistic has already existed.");
        }

        return dbApiStatistic.insert(con, convertToRecord(apiStat, IDBApiStatistic.COLUMN_NAMES));
    }

    /**
     * This method add a list of ApiStatisticDTO record 
     * 
     * @param con
     * @param apiStats
     * @return affected rows
     * @throws SQLException
     */
    public int batchAdd(Connection con, List<ApiStatisticDTO> apiStats) throws SQLException {

        // This applies the same three rules as add, but failing entries are dropped from the
        // caller's list instead of throwing. An SQLException inside the predicate is rethrown
        // wrapped, since removeIf cannot throw checked exceptions.
        apiStats.removeIf(apiStat -> {
            try {
                return dbApi.get(con, apiStat.getApiuid()).size() == 0
                       || dbBroker.getRecord(con, apiStat.getBrokeruid()).size() == 0
                       || dbApiStatistic.get(con, apiStat.getApiuid(), apiStat.getBrokeruid()).size() > 0;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });

        return dbApiStatistic.batchInsert(con, convertToRecords(apiStats, IDBApiStatistic.COLUMN_NAMES));
    }

    /**
     * This method edit a single ApiStatisticDTO record
     * 
     * @param con
     * @param apiStat
     * @return affected rows
     * @throws SQLException
     */
    public int edit(Connection con, ApiStatisticDTO apiStat) throws SQLException {

        // Only the pair's statistic must exist; the api and broker are not rechecked here.
        if (dbApiStatistic.get(con, apiStat.getApiuid(), apiStat.getBrokeruid()).size() == 0) {
            throw new RuntimeException("Api statistic does not exist.");
        }

        return dbApiStatistic.update(con, convertToRecord(apiStat, IDBApiStatistic.COLUMN_NAMES));
    }

    /**
     * This method edit a list of ApiStatisticDTO record
     * 
     * @param con
     * @param apiStats
     * @return affected rows
     * @throws SQLException
     */
    public int batchEdit(Connection con, List<ApiStatisticDTO> apiStats) throws SQLException {

        // Entries whose pair has no statistic are removed from the caller's list before the
        // update; a failed lookup is rethrown wrapped.
        apiStats.removeIf(apiStat -> {
            try {
                return dbApiStatistic.get(con, apiStat.getApiuid(), apiStat.getBrokeruid()).size() == 0;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });

        return dbApiStatistic.batchUpdate(con, convertToRecords(apiStats, IDBApiStatistic.COLUMN_NAMES));
    }

    /**
     * This method remove a ApiStatisticDTO record
     * 
     * @param con
     * @param apiuid
     * @param brokeruid
     * @return affected rows
     * @throws SQLException
     */
    public int remove(Connection con, String apiuid, String brokeruid) throws SQLException {

        if (!StrUtil.checkUUID(apiuid)) {
            throw new RuntimeException("Invalid apiuid: " + apiuid);
        }

        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("Invalid brokeruid: " + brokeruid);
        }

        // There is no existence check; the delete's row count is returned as is.
        return dbApiStatistic.delete(con, apiuid, brokeruid);
    }

    /**
     * This method remove ApiStatisticDTO records related a specific apiuid
     * 
     * @param con
     * @param apiuid
     * @return affected rows
     * @throws SQLException
     */
    public int removeByApi(Connection con, String apiuid) throws SQLException {

        if (!StrUtil.checkUUID(apiuid)) {
            throw new RuntimeException("Invalid apiuid: " + apiuid);
        }

        // Only the uid format is checked; the api itself need not exist.
        return dbApiStatistic.deleteByApi(con, apiuid);
    }

    /**
     * This method remove ApiStatisticDTO records related a specific brokeruid
     * 
     * @param con
     * @param brokeruid
     * @return affected rows
     * @throws SQLException
     */
    public int removeByBroker(Connection con, String brokeruid) throws SQLException {

        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("Invalid brokeruid: " + brokeruid);
        }

        // Only the uid format is checked; the broker itself need not exist.
        return dbApiStatistic.deleteByBroker(con, brokeruid);
    }

    /**
     * This method check if the ApiStatisticDTO record exists
     * 
     * @param con
     * @param apiuid
     * @param brokeruid
     * @return boolean corresponding to the apiuid and brokeruid is existing
     * @throws SQLException
     */
    public boolean isStatisticExisting(Connection con, String apiuid, String brokeruid) throws SQLException {
        // There is no format check, so any pair goes straight to the lookup.
        return dbApiStatistic.get(con, apiuid, brokeruid).size() > 0;
    }

}
