package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBApiAction;
import com.lanmeren.trinity.streamjob.db.IDBPublishApi;
import com.lanmeren.trinity.streamjob.db.model.ApiDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * 
 * This class provides operations on api records, including basic CRUD and other more complex ones.
 *
 */
public class ApiService extends AbstractService<ApiDTO> {

    private IDBApi dbApi;
    private IDBPublishApi dbPublishApi;
    private IDBApiAction dbAction;

    public ApiService(IDBApi dbApi, IDBPublishApi dbPublishApi, IDBApiAction dbAction) {
        this.dbApi = dbApi;
        this.dbPublishApi = dbPublishApi;
        this.dbAction = dbAction;
    }

    /**
     * This method returns ApiDTO object according to apiuid
     * 
     * @param con
     * @param apiuid
     * @return ApiDTO corresponding to the apiuid
     * @throws SQLException
     */
    public ApiDTO get(Connection con, String apiuid) throws SQLException {
        // The format is checked before any query, so a malformed uid fails without touching the
        // database.
        if (!StrUtil.checkUUID(apiuid)) {
            throw new RuntimeException("Invalid apiuid: " + apiuid);
        }

        Map<String, Object> row = dbApi.get(con, apiuid);
        // Not found is signalled by an empty map. A missing or malformed uid both end in a
        // RuntimeException, never in a null return.
        if (row.size() == 0) {
            throw new RuntimeException("Api does not exist.");
        }

        return convertToDTO(row);
    }

    /**
     * This method returns ApiDTO object according to apiname 
     * 
     * @param con
     * @param apiname
     * @return ApiDTO corresponding to the apiname
     * @throws SQLException
     */
    public ApiDTO getByName(Connection con, String apiname) throws SQLException {
        if (StrUtil.isBlank(apiname)) {
            throw new RuntimeException("Invalid apiname: " + apiname);
        }

        Map<String, Object> row = dbApi.getByName(con, apiname);
        if (row.size() == 0) {
            throw new RuntimeException("Api does not exist.");
        }

        return convertToDTO(row);
    }

    /**
     * This method returns a list of ApiDTO object of all records
     * 
     * @param con
     * @return a list of all ApiDTO 
     * @throws SQLException
     */
    public List<ApiDTO> getAll(Connection con) throws SQLException {
        return convertToDTOs(dbApi.getAll(con));
    }

    /**
     * This method returns a list of ApiDTO object with specific category
     * 
     * @param con
     * @param categoryuid
     * @return a list of ApiDTO records with specific category
     * @throws SQLException
     */
    public List<ApiDTO> getByCategory(Connection con, String categoryuid) throws SQLException {
        if (!StrUtil.checkUUID(categoryuid)) {
            throw new RuntimeException("Invalid categoryuid: " + categoryuid);
        }
        return convertToDTOs(dbApi.getByCategory(con, categoryuid));
    }

    /**
     * This method get a list of ApiDTO records according to condition
     * 
     * @param con
     * @param apiuids
     * @return a list of ApiDTO records
     * @throws SQLException
     */
    public List<ApiDTO> get(Connection con, Set<String> apiuids) throws SQLException {
        return convertToDTOs(dbApi.get(con, apiuids));
    }

    /**
     * This method get a list of ApiDTO records according to condition
     * 
     * @param con
     * @param method HTTP method, matched in lower case
     * @return a list of ApiDTO records
     * @throws SQLException
     */
    public List<ApiDTO> getByMethod(Connection con, String method) throws SQLException {
        // A null method throws NullPointerException here, before any query.
        return convertToDTOs(dbApi.getByHttpMethod(con, method.toLowerCase()));
    }

    /**
     * This method add a ApiDTO record
     * 
     * @param con
     * @param api
     * @return apiuid
     * @throws SQLException
     */
    public String add(Connection con, ApiDTO api) throws SQLException {

        // A missing apiuid, or one that does not parse as a UUID, is replaced with a random one. A
        // well-formed uid from the caller is kept and becomes the key.
        try {
            UUID.fromString(api.getApiuid());
        } catch (IllegalArgumentException | NullPointerException e) {
            api.setApiuid(UUID.randomUUID().toString());
        }

        // The name must be non-empty and not used by any stored api. Only null and the empty
        // string are rejected here, so a name made of spaces passes.
        String name = api.getApiname();
        if (name != null && name.length() != 0) {
            if (dbApi.isNameExisting(con, name)) {
                throw new RuntimeException("Duplicate apiname: " + name);
            }
        } else {
            throw new RuntimeException("Invalid apiname: " + name);
        }

        dbApi.insert(con, convertToRecord(api, IDBApi.COLUMN_NAMES));
        // The returned uid is the one actually stored, which may have been generated above.
        return api.getApiuid();
    }

    /**
     * This method add a list of ApiDTO records
     * 
     * @param con
     * @param apis
     * @return affected rows
     * @throws SQLException
     */
    public int batchAdd(Connection con, List<ApiDTO> apis) throws SQLException {
        // removeIf edits the caller's list. Entries with an empty or already used name are dropped
        // without error, so the returned count covers only what is left. The predicate cannot
        // throw the checked SQLException, so a failed lookup is rethrown wrapped.
        Set<String> seenNames = new HashSet<>();
        apis.removeIf(api -> {
            try {
                String name = api.getApiname();
                return (name == null || name.length() == 0) 
                       || dbApi.isNameExisting(con, name) || !seenNames.add(name);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });

        // Uids are filled in only after filtering, so dropped entries keep their original uid.
        apis.forEach(api -> {
            try {
                UUID.fromString(api.getApiuid());
            } catch (IllegalArgumentException | NullPointerException e) {
                api.setApiuid(UUID.randomUUID().toString());
            }
        });

        return dbApi.batchInsert(con, convertToRecords(apis, IDBApi.COLUMN_NAMES));
    }

    /**
     * This method edit a ApiDTO record
     * 
     * @param con
     * @param api
     * @return affected rows
     * @throws SQLException
     */
    public int edit(Connection con, ApiDTO api) throws SQLException {

        if (!StrUtil.checkUUID(api.getApiuid())) {
            throw new RuntimeException("Invalid apiuid: " + api.getApiuid());
        }

        Map<String, Object> origin = dbApi.get(con, api.getApiuid());
        if (origin.size() == 0) {
            throw new RuntimeException("Api doesn't exist.");
        }

        String oldName = (String)origin.get("apiname");
        String newName = api.getApiname();
        if (newName != null && newName.length() != 0) {
            // Keeping the current name is allowed. The duplicate check runs only when the name
            // changes, so a record is not rejected for matching itself.
            if (!oldName.equals(newName) && dbApi.isNameExisting(con, newName)) {
                throw new RuntimeException("Duplicate apiname: " + newName);
            }
        } else {
            throw new RuntimeException("Invalid apiname: " + newName);
        }

        return dbApi.update(con, convertToRecord(api, IDBApi.COLUMN_NAMES));
    }

    /**
     * This method edit a list of ApiDTO records
     * 
     * @param con
     * @param apis
     * @return affected rows
     * @throws SQLException
     */
    public int batchEdit(Connection con, List<ApiDTO> apis) throws SQLException {
        // This applies the same rules as edit, but failing entries are removed from the caller's
        // list instead of throwing. An unknown uid, an empty name or a name clash each drop the
        // entry; an SQLException is rethrown wrapped.
        Set<String> seenNames = new HashSet<>();
        apis.removeIf(api -> {
            try {
    
                Map<String, Object> origin = dbApi.get(con, api.getApiuid());
                if (origin.size() == 0) {
                    return true;
                }
                String oldName = (String)origin.get("apiname");
                String newName = api.getApiname();
                return !StrUtil.checkUUID(api.getApiuid()) || (newName == null || newName.length() == 0) 
                       || (!oldName.equals(newName) && dbApi.isNameExisting(con, newName)) || !seenNames.add(newName);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });

        return dbApi.batchUpdate(con, convertToRecords(apis, IDBApi.COLUMN_NAMES));
    }

    /**
     * This method remove a ApiDTO record
     * 
     * @param con
     * @param apiuid
     * @return affected rows
     * @throws SQLException
     */
    public int remove(Connection con, String apiuid) throws SQLException {

        //check if apiuid is valid
        if (!StrUtil.checkUUID(apiuid)) {
            throw new RuntimeException("Invalid apiuid: " + apiuid);
        }

        //if the api is published on any broker, remove should be failed
        if (dbPublishApi.getByApi(con, apiuid).size() > 0) {
            throw new RuntimeException("Api has been published on at least one broker, remove failed.");
        }

        //if there are still actions associated with the api, remove should be failed
        List<Map<String, Object>> apiActions = dbAction.getByApi(con, apiuid);
        if (apiActions.size() > 0) {
            throw new RuntimeException("There is still at least one action relating to this api, remove failed.");
        }

        return dbApi.delete(con, apiuid);
    }

    /**
     * This method remove a list of ApiDTO records
     * 
     * @param con
     * @param apiuids
     * @return affected rows
     * @throws SQLException
     */
    public int batchRemove(Connection con, Set<String> apiuids) throws SQLException {
        // Unlike remove, uids are not format-checked here. Each uid still published or still tied
        // to actions is dropped from the caller's set, so batchDelete receives only the remaining
        // uids.
        apiuids.removeIf(apiuid -> {
            try {
                //if the api is published on any broker, or there are still actions relating to it, remove should be failed
                return dbPublishApi.getByApi(con, apiuid).size() > 0 || dbAction.getByApi(con, apiuid).size() > 0;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });

        return dbApi.batchDelete(con, apiuids);
    }

    /**
     * This method remove a ApiDTO record with specific category
     * 
     * @param con
     * @param categoryuid
     * @return affected rows
     * @throws SQLException
     */
    public int removeByCategory(Connection con, String categoryuid) throws SQLException {
        if (!StrUtil.checkUUID(categoryuid)) {
            throw new RuntimeException("CategoryUid is invalid: " + categoryuid);
        }
        
        // Every api in the category is checked before anything is deleted. A single published api,
        // or one with actions, stops the whole category delete.
        List<String> apiList = dbApi.getByCategory(con, categoryuid)
                               .stream()
                               .map(m -> (String)m.get("apiuid"))
                               .collect(Collectors.toList());
        for (String apiuid : apiList) {
            //if the api is published on any broker, remove should be failed
            if (dbPublishApi.getByApi(con, apiuid).size() > 0) {
                throw new RuntimeException(
                    "Cant't remove api: " + apiuid + ", because it has been published.");
            }
            //if there are still actions relating to the api, remove should be failed
            if (dbAction.getByApi(con, apiuid).size() > 0) {
                throw new RuntimeException(
                    "Cant't remove api: " + apiuid + ", because there are still actions relating to it.");
            }
        }

        return dbApi.deleteByCategory(con, categoryuid);
    }

    /**
     * This method check if the ApiDTO record exists
     * 
     * @param con
     * @param apiuid
     * @return boolean apiuid is existing
     * @throws SQLException
     */
    public boolean isApiExisting(Connection con, String apiuid) throws SQLException {
        // There is no format check, so any string goes straight to the lookup. A missing api gives
        // false rather than an exception.
        return dbApi.get(con, apiuid).size() > 0;
    }

}
