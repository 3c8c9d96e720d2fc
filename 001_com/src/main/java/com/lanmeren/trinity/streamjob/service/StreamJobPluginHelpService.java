/*
 * Looks up the help record of a single plugin by its id and converts it to a DTO, throwing a
 * RuntimeException when the lookup returns an empty record map.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobPluginHelp;
import com.lanmeren.trinity.streamjob.db.model.StreamJobPluginHelpDTO;

import java.sql.Connection;
import java.util.Map;

public class StreamJobPluginHelpService extends AbstractService<StreamJobPluginHelpDTO> {
    private IDBStreamJobPluginHelp dbStreamJobPluginHelp;

    public StreamJobPluginHelpService(IDBStreamJobPluginHelp dbStreamJobPluginHelp) {
        this.dbStreamJobPluginHelp = dbStreamJobPluginHelp;
    }

    /**
     * The plugin id goes to the database object unchecked; no UUID or emptiness test is applied
     * here.
     */
    public StreamJobPluginHelpDTO getPluginHelp(Connection con, String pluginid) throws Exception {
        Map<String, Object> record = dbStreamJobPluginHelp.getRecord(con, pluginid);
        if(record.size() < 1)
            throw new RuntimeException("PluginHelp not exist!");

        return convertToDTO(record);
    }
}
