/*
 * Lists every mutex-to-category relation row. Unlike the other services, it does not extend
 * AbstractAPI and instead maps each row with the injected Jackson ObjectMapper.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBMutexRelation;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.model.MutexRelationDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MutexRelationAPI{
	@Autowired
	private IDBMutexRelation dbMutexRelation;
	
    @Autowired
    private ObjectMapper mapper;
	
	public List<MutexRelationDTO> getAllMutexRelations() throws SQLException{
		try(Connection connection = ConnectionUtil.getConnection()) {
	        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
			dbMutexRelation.getRecords(connection, records);
			// getRecords fills the vector with one map per relation row. Each map is then
			// converted on its own.
			return records.stream().map(this::convertDto).collect(Collectors.toList());
		}
	}

	private MutexRelationDTO convertDto(Map<String, Object> record) {
		// convertValue matches map keys to MutexRelationDTO properties using the injected mapper's
		// configuration.
		return mapper.convertValue(record, MutexRelationDTO.class);
	}
}
