/*
 * Serves the list of stream job plugin categories. It opens a connection from the inherited
 * getConnection, hands it to the injected category service and closes it when the call ends.
 * Checked failures surface as SQLException and runtime ones as JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.web.model.streamjob.StreamJobPluginCategoryDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobPluginCategoryService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class StreamJobPluginCategoryAPI extends AbstractAPI<StreamJobPluginCategoryDTO> {

	@Autowired
	private StreamJobPluginCategoryService categoryService;
	
	public List<StreamJobPluginCategoryDTO> getAll() throws SQLException{
		try (Connection con = getConnection()) {
			return categoryService.getAll(con);
		} catch (RuntimeException re) {
			// Only the message is carried over, so the original runtime exception's type and stack
			// trace are not passed on.
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new SQLException(e);
		}	
		
	}


}
