/*
 * Gives read-only access to stream job plugin definitions. Each method opens a connection from the
 * inherited getConnection, delegates to StreamJobPluginService, and closes the connection through
 * try-with-resources. Failures reach callers as JCSRuntimeException: unchecked ones carry only
 * their message, while checked ones are wrapped as the cause.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobPluginDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobPluginService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobPluginAPI extends AbstractAPI<StreamJobPluginDTO> {

    /**
     * Performs every plugin query; this class adds only connection handling and exception
     * translation.
     */
    @Autowired
    private StreamJobPluginService pluginService;


    /**
     * Looks up a plugin by its id string as the service interprets it.
     */
    public StreamJobPluginDTO getPluginById(String pluginid) throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return pluginService.getPluginById(con, pluginid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }
    public StreamJobPluginDTO getPluginByPluginName(String pluginname) throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return pluginService.getPluginByPluginName(con, pluginname);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Returns the full plugin list in one call with no paging.
     */
    public List<StreamJobPluginDTO> getAllPlugins() throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return pluginService.getAllPlugins(con);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * The type string is passed through unchanged for the service to match.
     */
    public List<StreamJobPluginDTO> getPluginsByPluginType(String plugintype) throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return pluginService.getPluginsByPluginType(con, plugintype);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }


}
