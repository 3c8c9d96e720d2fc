/*
 * Serves one read-only query under /monitordisk-resource. It returns disk monitoring data for a
 * set of device uids within an optional time window, delegating to the injected MonitorDiskAPI and
 * wrapping the result in a 200 response.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MonitorDiskAPI;

import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/monitordisk-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class MonitorDiskResource {

    @Autowired
    private MonitorDiskAPI monitorDiskAPI;

    // deviceuid may be repeated or comma-separated; deviceuid=a&deviceuid=b&deviceuid=a binds to
    // the set {a, b}, with the duplicate dropped. Both bounds use the yyyy-MM-dd HH:mm:ss pattern
    // and arrive as null when omitted. A value that does not match the pattern is rejected with
    // 400 before the API is called.
    @GetMapping(path = "/visit-by-deviceuids")
    public ResponseEntity<?> visitByDeviceUids(
            @RequestParam(name = "deviceuid") Set<String> deviceUid,
            @RequestParam(name = "timebegin", required = false)
            @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date timeBegin,
            @RequestParam(name = "timeend", required = false)
            @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date timeEnd
            ) throws SQLException {
        return ResponseEntity.ok(monitorDiskAPI.getMonitorDisksByDeviceUid(deviceUid, timeBegin, timeEnd));
    }
}
