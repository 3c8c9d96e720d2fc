/*
 * Reads plugin property records, either for one plugin id or for all of them, through the injected
 * property service. Each method opens its own connection from the inherited getConnection, closes
 * it when the service returns, and turns any failure into JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobPluginPropertyDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobPluginPropertyService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobPluginPropertyAPI extends AbstractAPI<StreamJobPluginPropertyDTO> {

	@Autowired
	private StreamJobPluginPropertyService propertyService;
	
	
	public List<StreamJobPluginPropertyDTO> getPluginPropertiesbyPluginId(String pluginid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return propertyService.getPluginPropertiesbyPluginId(con, pluginid);
		} catch (RuntimeException re) {
			// JCSRuntimeException is unchecked, since methods without a throws clause throw it, so
			// one raised by the service is caught here and rewrapped with just its message.
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}	
	}
	
	public List<StreamJobPluginPropertyDTO> getAllPluginProperties() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return propertyService.getAllPluginProperties(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}	
	}
	
}
