/*
 * Fetches the help record for one plugin id: a connection from the inherited getConnection is
 * passed with the id to the injected help service and closed once the result comes back.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobPluginHelpDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobPluginHelpService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobPluginHelpAPI extends AbstractAPI<StreamJobPluginHelpDTO> {

	@Autowired
	private StreamJobPluginHelpService helpService;
	
	public StreamJobPluginHelpDTO getPluginHelp(String pluginid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return helpService.getPluginHelp(con, pluginid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			// Checked exceptions, such as an SQLException from opening or closing the connection,
			// are wrapped whole rather than reduced to their message.
			throw new JCSRuntimeException(e);
		}	
	}

}
