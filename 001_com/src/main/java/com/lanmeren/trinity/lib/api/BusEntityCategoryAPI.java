/*
 * Lists all business-entity category rows. IDBBusEntityCategory fills a Vector on a ConnectionUtil
 * connection that try-with-resources closes, and the injected Jackson ObjectMapper converts each
 * row map into a BusEntityCategoryDTO.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBBusEntityCategory;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.model.BusEntityCategoryDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusEntityCategoryAPI {
	@Autowired
	private IDBBusEntityCategory dbBusEntityCate;
	@Autowired
	private ObjectMapper mapper;
		
	public List<BusEntityCategoryDTO> getAllBusEntityCategories() throws SQLException{
		try(Connection connection = ConnectionUtil.getConnection()){
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbBusEntityCate.getRecords(connection, records);
			return records.stream().map(this::convertDto).collect(Collectors.toList());
		}
	}
	
	private BusEntityCategoryDTO convertDto(Map<String, Object> record) {
		// Conversion goes through Jackson, so the injected mapper's configuration decides how row
		// keys map onto DTO properties.
		return mapper.convertValue(record, BusEntityCategoryDTO.class);
	}
}
