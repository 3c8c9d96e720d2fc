/*
 * Service for API actions linking an api to a stream broker. It validates uids, checks that the
 * referenced api and broker rows exist, and passes row maps built by AbstractService to
 * IDBApiAction, reading back through convertToDTO(s). New actions always get a server-generated
 * random UUID, and edit refuses to move an action to a different api or broker. Every call runs on
 * the caller's Connection and leaves commit and close to the caller.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBApiAction;
import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.model.ApiActionDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiActionService extends AbstractService<ApiActionDTO> {

    private IDBApiAction dbApiAction;
    private IDBApi dbApi;
    private IDBStreamBroker dbBroker;

    public ApiActionService(IDBApiAction dbApiAction, IDBApi dbApi, IDBStreamBroker dbBroker) {
        this.dbApiAction = dbApiAction;
        this.dbApi = dbApi;
        this.dbBroker = dbBroker;
    }

    public ApiActionDTO get(Connection con, String actionuid) throws SQLException {
        return convertToDTO(dbApiAction.get(con, actionuid));
    }

    public List<ApiActionDTO> getAll(Connection con) throws SQLException {
        return convertToDTOs(dbApiAction.getAll(con));
    }

    public List<ApiActionDTO> getByApi(Connection con, String apiuid) throws SQLException {
        if (!StrUtil.checkUUID(apiuid)) {
            throw new RuntimeException("Apiuid is invalid: " + apiuid);
        }
        return convertToDTOs(dbApiAction.getByApi(con, apiuid));
    }

    public List<ApiActionDTO> getByBroker(Connection con, String brokeruid) throws SQLException {
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("Brokeruid is invalid: " + brokeruid);
        }
        return convertToDTOs(dbApiAction.getByBroker(con, brokeruid));
    }

    public List<ApiActionDTO> getByApiAndBroker(Connection con, String apiuid, String brokeruid) throws SQLException {
        if (!StrUtil.checkUUID(apiuid)) {
            throw new RuntimeException("Apiuid is invalid: " + apiuid);
        }
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("Brokeruid is invalid: " + brokeruid);
        }
        return convertToDTOs(dbApiAction.getByApiAndBroker(con, apiuid, brokeruid));
    }

    /**
     * An empty result from dbApi.get or dbBroker.getRecord means the target is missing. Any
     * actionuid already on the DTO is overwritten with a new random UUID, so the caller's object
     * is changed and the new uid is returned.
     */
    public String add(Connection con, ApiActionDTO apiAction) throws SQLException {
        if (dbApi.get(con, apiAction.getApiuid()).size() == 0) {
            throw new RuntimeException("Target api does not exist.");
        }
        if (dbBroker.getRecord(con, apiAction.getBrokeruid()).size() == 0) {
            throw new RuntimeException("Target broker does not exist.");
        }
        apiAction.setActionuid(UUID.randomUUID().toString());
        dbApiAction.insert(con, convertToRecord(apiAction, IDBApiAction.COLUMN_NAMES));
        return apiAction.getActionuid();
    }

    /**
     * Every entry is checked before any uid is assigned or any row inserted, so one missing api or
     * broker leaves the whole batch untouched. The return value is whatever batchInsert reports.
     */
    public int batchAdd(Connection con, List<ApiActionDTO> apiActions) throws SQLException {
        for (ApiActionDTO apiAction : apiActions) {
            if (dbApi.get(con, apiAction.getApiuid()).size() == 0
                || dbBroker.getRecord(con, apiAction.getBrokeruid()).size() == 0) {
                throw new RuntimeException("Target api or broker does not exist.");
            }
        }
        apiActions.forEach(apiAction -> apiAction.setActionuid(UUID.randomUUID().toString()));
        return dbApiAction.batchInsert(con, convertToRecords(apiActions, IDBApiAction.COLUMN_NAMES));
    }

    /**
     * The stored apiuid and brokeruid are read from the row under COLUMN_NAMES[1] and
     * COLUMN_NAMES[2], so those positions must name those columns with the key casing the DAO
     * returns. A null apiuid or brokeruid on the DTO throws NullPointerException at the equals
     * call.
     */
    public int edit(Connection con, ApiActionDTO apiAction) throws SQLException {
        String actionuid = apiAction.getActionuid();
        if (!StrUtil.checkUUID(actionuid)) {
            throw new RuntimeException("Actionuid is invalid: " + actionuid);
        }
        Map<String, Object> row = dbApiAction.get(con, actionuid);
        if (row.size() == 0) {
            throw new RuntimeException("Action does not exist.");
        }
        if (!apiAction.getApiuid().equals(row.get(IDBApiAction.COLUMN_NAMES[1])) ||
            !apiAction.getBrokeruid().equals(row.get(IDBApiAction.COLUMN_NAMES[2]))) {
            throw new RuntimeException("Apiuid and brokeruid can't be changed, update failed.");
        }
        return dbApiAction.update(con, convertToRecord(apiAction, IDBApiAction.COLUMN_NAMES));
    }

    /**
     * Only the action's existence is checked; retryCount is passed through without a range check,
     * so zero or negative values reach the DAO.
     */
    public int editRetryCount(Connection con, String actionuid, int retryCount) throws SQLException {
        if (!StrUtil.checkUUID(actionuid)) {
            throw new RuntimeException("Actionuid is invalid: " + actionuid);
        }
        Map<String, Object> row = dbApiAction.get(con, actionuid);
        if (row.size() == 0) {
            throw new RuntimeException("Action does not exist.");
        }
        return dbApiAction.updateRetryCount(con, actionuid, retryCount);
    }

    /**
     * Returns the DAO's delete count; there is no existence check, unlike edit.
     */
    public int remove(Connection con, String actionuid) throws SQLException {
        if (!StrUtil.checkUUID(actionuid)) {
            throw new RuntimeException("Actionuid is invalid: " + actionuid);
        }
        return dbApiAction.delete(con, actionuid);
    }

    public int removeByApi(Connection con, String apiuid) throws SQLException {
        if (!StrUtil.checkUUID(apiuid)) {
            throw new RuntimeException("Apiuid is invalid: " + apiuid);
        }
        return dbApiAction.deleteByApi(con, apiuid);
    }

    public int removeByBroker(Connection con, String brokeruid) throws SQLException {
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("Brokeruid is invalid: " + brokeruid);
        }
        return dbApiAction.deleteByBroker(con, brokeruid);
    }

    /**
     * Both uids are checked before the delete; the first invalid one aborts with its own message.
     */
    public int removeByApiAndBroker(Connection con, String apiuid, String brokeruid) throws SQLException {
        if (!StrUtil.checkUUID(apiuid)) {
            throw new RuntimeException("Apiuid is invalid: " + apiuid);
        }
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("Brokeruid is invalid: " + brokeruid);
        }
        return dbApiAction.deleteByApiAndBroker(con, apiuid, brokeruid);
    }

}
