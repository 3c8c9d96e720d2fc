/*
 * Returns CPU monitoring records for a set of device uids, optionally limited to a time window, as
 * DTOs. A DAO supplies rows as maps, and Jackson's ObjectMapper turns each map into a
 * MonitorCPUDTO. Both collaborators are injected by Spring.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBMonitorCPU;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MonitorCPUDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitorCPUAPI {
	
	@Autowired
	private IDBMonitorCPU dbMonitorCPU;
	@Autowired 
	private ObjectMapper mapper;
		
	/**
	 * If both times are null, all records for the devices are returned. If exactly one is null,
	 * the call throws. If both are set, only the window is queried. The list is fully collected
	 * inside the try block, before the connection closes.
	 */
	public List<MonitorCPUDTO> getMonitorCPUsByDeviceUid(Set<String> deviceUids, Date timeBegin, Date timeEnd) throws SQLException {
		
		try (Connection connection = ConnectionUtil.getConnection()) {
			if( null == timeBegin && null == timeEnd ) {
				return dbMonitorCPU
					.getRecordsByDeviceUids(connection, deviceUids)
					.stream()
					.map(this::convertToDto)
					.collect(Collectors.toList());
			} if (null == timeBegin || null == timeEnd){
				// Reached only when exactly one bound is given, because the both-null case has
				// already returned.
				throw new JCSRuntimeException("Please specify both of begin and end time.");
			} else { // there are begin and end time
				return dbMonitorCPU
					.getRecordsByDeviceUidsAndTime(connection, deviceUids, timeBegin, timeEnd)
					.stream()
					.map(this::convertToDto)
					.collect(Collectors.toList());
			}
		}

	}
	
	// populate data to DTO using Jackson JSON serializer/deserializer
	private MonitorCPUDTO convertToDto(Map<String, Object> record) {
		// convertValue maps each record key onto the matching DTO property.
		return mapper.convertValue(record, MonitorCPUDTO.class);
	}

}
