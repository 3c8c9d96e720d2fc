/*
 * Looks up runtime variable records of stream job plugins for a single plugin id, a set of ids, or
 * all plugins, by delegating to the injected runtime variable service. Every call opens a fresh
 * connection from the inherited getConnection, passes it first to the service and closes it on
 * exit, so no connection is held between calls.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobPluginRuntimeVariableDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobPluginRuntimeVariableService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobPluginRuntimeVariableAPI extends AbstractAPI<StreamJobPluginRuntimeVariableDTO> {

	@Autowired
	private StreamJobPluginRuntimeVariableService runtimeVariableService;

	
	/**
	 * Declares no checked exception; JCSRuntimeException is unchecked, since it is thrown here
	 * without a throws clause.
	 */
	public List<StreamJobPluginRuntimeVariableDTO> getRuntimeVariablesByPluginId(String pluginid){
		try (Connection con = getConnection()) {
			return runtimeVariableService.getPluginRuntimeVariablesByPlugin(con,pluginid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}	
	}
	
	
	/**
	 * The id set goes to the service unchanged; this method adds no check for an empty or null
	 * set.
	 */
	public List<StreamJobPluginRuntimeVariableDTO> getRuntimeVariablesByPluginIds(Set<String> pluginids) {
		try (Connection con = getConnection()) {
			return runtimeVariableService.getPluginRuntimeVariablesByPlugins(con,pluginids);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}	
	}
	
	public List<StreamJobPluginRuntimeVariableDTO> getAllRuntimeVariables(){
		try (Connection con = getConnection()) {
			return runtimeVariableService.getAllPluginRuntimeVariables(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}	
	}
	
}
