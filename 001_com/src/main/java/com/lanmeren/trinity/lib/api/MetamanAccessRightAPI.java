/*
 * Spring service that answers metaman access-right checks and lists every stored access right as a
 * DTO. checkMatamanRight hands the check to AccessRightUtil and reports a denial as false.
 * getAllAccessRights opens a connection, has dbMetamanAccessRight fill a Vector of column-name
 * maps, and converts each map with the injected ObjectMapper.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBMetamanAccessRight;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.model.MetamanAccessRightDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class MetamanAccessRightAPI {
	@Autowired
	private IDBMetamanAccessRight dbMetamanAccessRight;
	
	@Autowired
	private AccessRightUtil accessRightUtil;
	@Autowired
	private ObjectMapper mapper;
	
	/**
	 * An AccessDeniedException becomes false, while any other exception still reaches the caller.
	 * rightTypes is forwarded unchanged, so a call with no types passes an empty array.
	 */
	public boolean checkMatamanRight(String targetUid, User user, int... rightTypes) {
		try {
			return accessRightUtil.checkMetamanRight(targetUid, user, rightTypes);
		} catch (AccessDeniedException e) {
			return false;
		}
	}
	
	public List<MetamanAccessRightDTO> getAllAccessRights() throws SQLException {
		// Try-with-resources closes the connection even when getRecords or a conversion throws.
		try(Connection connection = ConnectionUtil.getConnection()){
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			
			dbMetamanAccessRight.getRecords(connection, records);
			
			return records.stream().map(this::convertDto).collect(Collectors.toList());
		}
	}

	private MetamanAccessRightDTO convertDto(Map<String, Object> record) {
		// Jackson matches each map key to a DTO property, and whether an unmatched key fails
		// depends on how the injected mapper is configured.
		return mapper.convertValue(record, MetamanAccessRightDTO.class);
	}
}
