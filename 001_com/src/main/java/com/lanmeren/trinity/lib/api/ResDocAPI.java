/*
 * Looks up resource-document rows for one module and language code and returns them as DTOs. Both
 * arguments are checked before a connection is opened. The injected IDBResDoc then fills a vector
 * of column maps, and the inherited convertToDTO turns each map into a ResDocDTO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBResDoc;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.ResDocDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResDocAPI extends AbstractAPI <ResDocDTO>{

	@Autowired
	private IDBResDoc dbResDoc;
	
	public List<ResDocDTO> getByModuleAndLangCode(String module, String langcode) throws SQLException{
		// Module must be non-blank and at most 30 characters, so a 31-character value is rejected
		// before any database work; langcode is limited to 16 the same way.
		if (StringUtils.isBlank(module) || module.length() > 30){
			throw new JCSRuntimeException("Invalid value of module : " + module);
		}
		if (StringUtils.isBlank(langcode) || langcode.length() > 16) {
			throw new JCSRuntimeException("Invalid value of langcode : " + langcode);			
		}
		
		// The list is fully collected inside the try block, so the connection is closed only after
		// every row has been converted.
		try(Connection connection = getConnection();){
			Vector<Map<String, Object>> records = new Vector<>();
			dbResDoc.getRecords(connection, records, module, langcode);
			
			return  records.stream().map(this::convertToDTO).collect(Collectors.toList());			
		} 
	}
}
