/*
 * Returns CPU monitoring records for a set of device uids, optionally bounded by a begin and an
 * end time, by passing the bound query parameters directly to the injected CPU monitor API.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MonitorCPUAPI;

import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@RestController
@RequestMapping(path = "/monitorcpu-resource", produces = { "application/json", "application/xml" })
public class MonitorCPUResource {

	@Autowired
	private MonitorCPUAPI monitorCPUAPI;
	
	@GetMapping(path = "/visit-by-deviceuids")
	public ResponseEntity<?> visitByDeviceUids(
		@RequestParam(name = "deviceuid") Set<String> deviceUid,
		@RequestParam(name = "timebegin", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date timeBegin,
		@RequestParam(name = "timeend", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date timeEnd) throws SQLException {
		// Repeated deviceuid parameters collapse into a Set, so a duplicate uid is passed once.
		// The time bounds must match yyyy-MM-dd HH:mm:ss or conversion fails before this call, and
		// an omitted bound arrives as null.
		return ResponseEntity.ok(monitorCPUAPI.getMonitorCPUsByDeviceUid(deviceUid, timeBegin, timeEnd));
	}

}
