/*
 * Reads plugin property rows, either for one plugin id or for all plugins, and converts each row
 * map to a DTO with the inherited convertToDTOs. No validation happens here; the injected database
 * object does all the selection.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobPluginProperty;
import com.lanmeren.trinity.streamjob.db.model.StreamJobPluginPropertyDTO;

import java.sql.Connection;
import java.util.List;

public class StreamJobPluginPropertyService extends AbstractService<StreamJobPluginPropertyDTO> {
    private IDBStreamJobPluginProperty dbStreamJobPluginProperty;

    public StreamJobPluginPropertyService(IDBStreamJobPluginProperty dbStreamJobPluginProperty) {
        this.dbStreamJobPluginProperty = dbStreamJobPluginProperty;
    }

    public List<StreamJobPluginPropertyDTO> getPluginPropertiesbyPluginId(Connection con, String pluginid) throws Exception{
        return convertToDTOs(dbStreamJobPluginProperty.getRecordsById(con, pluginid));
    }

    public List<StreamJobPluginPropertyDTO> getAllPluginProperties(Connection con) throws Exception{
        return convertToDTOs(dbStreamJobPluginProperty.getAllRecords(con));
    }
}
