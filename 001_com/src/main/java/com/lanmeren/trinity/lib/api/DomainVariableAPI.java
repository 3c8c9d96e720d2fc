/*
 * Looks up the variables of one domain by its uid through IDBDomainVariable and returns them as
 * DomainVariableDTOs converted by the injected Jackson ObjectMapper, using one connection that is
 * closed before the method returns.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBDomainVariable;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DomainVariableDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DomainVariableAPI {
	@Autowired
	private IDBDomainVariable dbDomainVariable;

	@Autowired
	private ObjectMapper mapper;

	public List<DomainVariableDTO> getVariablesByDomainUid(String domainUid) throws SQLException {
		// An invalid uid fails fast with a JCSRuntimeException, so no connection is taken for it.
		if(!StrUtil.checkUUID(domainUid)){
			throw new JCSRuntimeException("Invalid value of domainuid : " + domainUid);
		}

		try (Connection connection = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			// The DAO adds rows to the supplied Vector; when it adds none, the result is an empty
			// list.
			dbDomainVariable.getRecordsByUID(connection, domainUid, records);
			return records.stream().map(this::convertToDto).collect(Collectors.toList());
		}
	}

	private DomainVariableDTO convertToDto(Map<String, Object> record) {
		// Jackson builds the DTO from the row map, matching keys to DTO property names.
		return mapper.convertValue(record, DomainVariableDTO.class);
	}
}
