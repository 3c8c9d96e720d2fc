/*
 * Reads plugin runtime variable rows for one plugin, for a set of plugins, or for all plugins,
 * converting each row map to a DTO with the inherited convertToDTOs. Only the set lookup validates
 * its input.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobPluginRuntimeVariable;
import com.lanmeren.trinity.streamjob.db.model.StreamJobPluginRuntimeVariableDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class StreamJobPluginRuntimeVariableService extends AbstractService<StreamJobPluginRuntimeVariableDTO> {

    private IDBStreamJobPluginRuntimeVariable dbStreamJobPluginRuntimeVariable;

    public StreamJobPluginRuntimeVariableService(IDBStreamJobPluginRuntimeVariable dbStreamJobPluginRuntimeVar) {
        this.dbStreamJobPluginRuntimeVariable = dbStreamJobPluginRuntimeVar;
    }

    /**
     * The single plugin id is passed on without any format or emptiness check.
     */
    public List<StreamJobPluginRuntimeVariableDTO> getPluginRuntimeVariablesByPlugin(Connection con, String pluginid) throws SQLException {
        return convertToDTOs(dbStreamJobPluginRuntimeVariable.getRecordsById(con, pluginid));
    }

    public List<StreamJobPluginRuntimeVariableDTO> getPluginRuntimeVariablesByPlugins(Connection con, Set<String> pluginids) throws SQLException {
        // A null or empty id set is rejected before querying, so the database object never
        // receives an empty id list.
        if(pluginids==null || pluginids.size()<1)
            throw new RuntimeException("Uid list can't be empty.");

        return convertToDTOs(dbStreamJobPluginRuntimeVariable.getRecordsByIds(con, pluginids));
    }

    public List<StreamJobPluginRuntimeVariableDTO> getAllPluginRuntimeVariables(Connection con) throws SQLException {
        return convertToDTOs(dbStreamJobPluginRuntimeVariable.getAllRecords(con));
    }
}
