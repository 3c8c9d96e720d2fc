/*
 * Validates step and device identifiers and then runs monitor-process queries through
 * IDBMonitorProcess, opening one connection from ConnectionUtil for each call. Each public method
 * checks its ids with StrUtil.checkUUID before it opens a connection, so bad input raises
 * JCSRuntimeException without touching the database. Two methods turn the returned row maps into
 * MonitorProcessDTO through the inherited convertToDTO. The grouped query hands back the raw maps.
 * Try-with-resources closes the connection on every return or throw.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBMonitorProcess;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MonitorProcessDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MonitorProcessAPI extends AbstractAPI<MonitorProcessDTO>{
	@Autowired
	private IDBMonitorProcess dbMonitorProcess;
	
	/**
	 * Returns the rows as plain maps with no DTO conversion. The start bounds go to the DB layer
	 * unchecked, so how a null bound behaves depends on that layer.
	 */
	public List<Map<String, Object>> getMonitorProcessesByStepIdGroupByStartTime(
	        String stepid, Date startBegin, Date startEnd) throws SQLException {

	    if (!StrUtil.checkUUID(stepid)) {
	        throw new JCSRuntimeException("Invalid value of stepid : " + stepid);
	    }

	    try (Connection connection = ConnectionUtil.getConnection()) {
	        return dbMonitorProcess.getRecordsByStepIdGroupByStartTime(
	                connection, stepid, startBegin, startEnd);
	    }
	}
	
	public List<MonitorProcessDTO> getMonitorProcessesByStepIdsAndStartTime(
	        Set<String> stepids, Date startBegin, Date startEnd) throws SQLException {

	    // Rejects a null or empty set, and also a set in which any single id fails the UUID check.
	    // The message prints the whole set, so the caller can see every value that was passed.
	    if (CollectionUtils.isEmpty(stepids) ||
	            stepids.stream().anyMatch(id -> !StrUtil.checkUUID(id))) {
	        throw new JCSRuntimeException("Invalid value of stepids : " + stepids);
	    }

	    try (Connection connection = ConnectionUtil.getConnection()) {
	        return dbMonitorProcess.getRecordsByStepIdsAndStartTime(
	                connection, stepids, startBegin, startEnd)
	                .stream()
	                .map(this::convertToDTO)
	                .collect(Collectors.toList());
	    }
	}
	
	/**
	 * Both id sets must be non-empty and valid. The time range must either be left out entirely or
	 * given as both bounds.
	 */
	public List<MonitorProcessDTO> getMonitorProcessesByDeviceUidAndStepId(
	        Set<String> deviceuid, Set<String> stepids, 
	        Date startBegin, Date startEnd) throws SQLException {

	    // The device set is checked first, so when both sets are invalid the device message is the
	    // one reported.
	    if (CollectionUtils.isEmpty(deviceuid) ||
	            deviceuid.stream().anyMatch(id -> !StrUtil.checkUUID(id))) {
	        throw new JCSRuntimeException("Invalid value of deviceuids : " + deviceuid);
	    }

	    if (CollectionUtils.isEmpty(stepids) ||
	            stepids.stream().anyMatch(id -> !StrUtil.checkUUID(id))) {
	        throw new JCSRuntimeException("Invalid value of stepids : " + stepids);
	    }

	    try (Connection connection = ConnectionUtil.getConnection()) {

	        // Case 1: No time range
	        if (startBegin == null && startEnd == null) {
	            return dbMonitorProcess.getRecordsByDeviceUidsAndStepIds(
	                    connection, deviceuid, stepids)
	                    .stream()
	                    .map(this::convertToDTO)
	                    .collect(Collectors.toList());
	        }

	        // Case 2: With time range
	        if (startBegin != null && startEnd != null) {
	            return dbMonitorProcess.getRecordsByDeviceUidsAndStepIdsAndTime(
	                    connection, deviceuid, stepids, startBegin, startEnd)
	                    .stream()
	                    .map(this::convertToDTO)
	                    .collect(Collectors.toList());
	        }
	    }

	    // Reached only when exactly one bound is null. For example, a set startBegin with a null
	    // startEnd skips both branches, the connection closes, and this exception is thrown.
	    throw new JCSRuntimeException("Please specify both of begin and end time.");
	}

}
