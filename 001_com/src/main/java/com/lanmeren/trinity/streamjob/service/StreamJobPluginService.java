/*
 * Looks up stream job plugins by id, by plugin name, by plugin type, or all at once, and converts
 * the rows to DTOs with the inherited converters. The two single-record lookups treat an empty
 * record map as a missing plugin and throw a RuntimeException; the list lookups return whatever
 * rows match.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobPlugin;
import com.lanmeren.trinity.streamjob.db.model.StreamJobPluginDTO;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class StreamJobPluginService extends AbstractService<StreamJobPluginDTO> {
    private IDBStreamJobPlugin dbStreamJobPlugin;

    public StreamJobPluginService(IDBStreamJobPlugin dbStreamJobPlugin){
        this.dbStreamJobPlugin = dbStreamJobPlugin;
    }


    public StreamJobPluginDTO getPluginById(Connection con, String pluginid) throws Exception {
        Map<String, Object> record = dbStreamJobPlugin.getRecordById(con, pluginid);
        if(record.size()<1)
            throw new RuntimeException("Plugin not exist!");

        return convertToDTO(record);
    }

    /**
     * Same not-found rule as the id lookup, but the key is the plugin name; the name is passed on
     * unchecked.
     */
    public StreamJobPluginDTO getPluginByPluginName(Connection con, String pluginname) throws Exception {
        Map<String, Object> record = dbStreamJobPlugin.getRecordByPluginName(con, pluginname);
        if(record.size()<1)
            throw new RuntimeException("Plugin not exist!");

        return convertToDTO(record);
    }

    public List<StreamJobPluginDTO> getAllPlugins(Connection con) throws Exception{
        List<Map<String, Object>> records = dbStreamJobPlugin.getAllRecords(con);

        return convertToDTOs(records);
    }

    /**
     * The plugin type string is forwarded as is; no match simply gives the converted result of
     * whatever rows the database object returns.
     */
    public List<StreamJobPluginDTO> getPluginsByPluginType(Connection con, String pluginType) throws Exception{
        List<Map<String, Object>> records = dbStreamJobPlugin.getRecordsByType(con, pluginType);

        return convertToDTOs(records);
    }
}
