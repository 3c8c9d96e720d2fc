/*
 * Reads domain resource rows through IDBDomainResource and turns each row map into a
 * DomainResourceDTO with the injected Jackson ObjectMapper. Each read method takes one connection
 * from ConnectionUtil and converts the fetched rows inside the try-with-resources block. That
 * block closes the connection before the list reaches the caller.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBDomainResource;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DomainResourceDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DomainResourceAPI {
    @Autowired
    private IDBDomainResource dbDomainResource;

    @Autowired
    private ObjectMapper mapper;

    public List<DomainResourceDTO> getDomainResourcesByDomainUid(String domainUid) throws SQLException {
        // A domainUid that fails StrUtil.checkUUID is rejected before any connection is opened,
        // and the value is echoed in the JCSRuntimeException message.
        if (!StrUtil.checkUUID(domainUid)) {
            throw new JCSRuntimeException("Invalid value of domainuid : " + domainUid);
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            // getRecords is given an empty Vector, and the stream below reads whatever rows it
            // adds; when no rows are added, the result is an empty list.
            dbDomainResource.getRecords(connection, domainUid, records);
            return records.stream().map(this::convertToDto).collect(Collectors.toList());
        }
    }

    public List<DomainResourceDTO> getAllDomainResources() throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            return dbDomainResource.getAllRecords(connection).stream().map(this::convertToDto).collect(Collectors.toList());
        }
    }

    private DomainResourceDTO convertToDto(Map<String, Object> record) {
        // convertValue matches each map key to the DTO property of the same name; what happens to
        // a key with no matching property depends on how the mapper is configured.
        return mapper.convertValue(record, DomainResourceDTO.class);
    }
}
