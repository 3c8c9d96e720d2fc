/*
 * Reads the version history of one pluginlet in two shapes. One is raw maps from IHelpDAO with
 * their keys lower-cased; the other is typed DTOs from the history table DAO. Both methods reject
 * a uid that fails StrUtil.checkUUID before touching the database.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.IDBPluginletVersionHistory;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.PluginletVersionHistoryDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginletVersionHistoryAPI extends AbstractAPI<PluginletVersionHistoryDTO> {
    @Autowired
    private IDBPluginletVersionHistory dbPluginletVersionHistory;
    @Autowired
    private IHelpDAO helpDAO;

    public List<Map<String, Object>> getHistoriesExByPluginletUid(String pluginletUid) throws Exception {
        if (!StrUtil.checkUUID(pluginletUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletuid : " + pluginletUid);
        }

        // Apart from the key conversion the maps are returned as built by the DAO query, so all of
        // its columns reach the caller.
        return convertMapsKeyToLowerCase(helpDAO.getDBPluginletVersionHistoryRecordsEx(pluginletUid));
    }

    public List<PluginletVersionHistoryDTO> getHistoriesByPluginletUid(String pluginletUid) throws SQLException {
        if (!StrUtil.checkUUID(pluginletUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletuid : " + pluginletUid);
        }

        // The connection comes straight from ConnectionUtil and is closed by the try block once
        // the records are converted.
        try (Connection connection = ConnectionUtil.getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbPluginletVersionHistory.getRecords(connection, pluginletUid, records);
            return convertToDTOs(records);
        }
    }
}
