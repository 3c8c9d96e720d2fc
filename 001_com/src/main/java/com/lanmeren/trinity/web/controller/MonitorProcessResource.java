/*
 * Answers three read-only queries under /monitorprocess-resource that fetch process monitoring
 * data from the injected MonitorProcessAPI. The first looks up one step id grouped by start time,
 * the second several step ids within a start-time range, and the third device uids combined with
 * step ids within an optional time range. Each handler only binds and converts request parameters
 * and forwards them unchanged.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MonitorProcessAPI;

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
@RequestMapping(path = "/monitorprocess-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class MonitorProcessResource {

    @Autowired
    private MonitorProcessAPI monitorProcessAPI;

    // All three parameters are required here, so a request missing either start-time bound gets
    // 400 before the API runs; dates must match yyyy-MM-dd HH:mm:ss.
    @GetMapping(path = "/visit-by-stepid-group-by-starttime")
    public ResponseEntity<?> visitByStepIdAndStartEndTime(
            @RequestParam(name = "stepid") String stepId,
            @RequestParam(name = "starttimebegin")
            @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date startTimeBegin,
            @RequestParam(name = "starttimeend")
            @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date startTimeEnd
            ) throws SQLException {
        return ResponseEntity.ok(monitorProcessAPI.getMonitorProcessesByStepIdGroupByStartTime(stepId, startTimeBegin, startTimeEnd));
    }

    // Same required bounds as above, but stepid binds to a set: stepid=s1&stepid=s2 queries both
    // steps, and repeated ids collapse.
    @GetMapping(path = "/visit-by-stepids-and-starttime")
    public ResponseEntity<?> visitByStepIdsAndStartEndTime(
            @RequestParam(name = "stepid") Set<String> stepId,
            @RequestParam(name = "starttimebegin")
            @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date startTimeBegin,
            @RequestParam(name = "starttimeend")
            @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date startTimeEnd
            ) throws SQLException {
        return ResponseEntity.ok(monitorProcessAPI.getMonitorProcessesByStepIdsAndStartTime(stepId, startTimeBegin, startTimeEnd));
    }

    // Only this handler makes its bounds optional, so an omitted timebegin or timeend reaches the
    // API as null. deviceuid and stepid are each bound to their own set.
    @GetMapping(path = "/visit-by-deviceuids-and-stepids")
    public ResponseEntity<?> visitByDeviceUidsAndStepIds(
            @RequestParam(name = "deviceuid") Set<String> deviceUid,
            @RequestParam(name = "stepid") Set<String> stepId,
            @RequestParam(name = "timebegin", required = false)
            @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date timeBegin,
            @RequestParam(name = "timeend", required = false)
            @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date timeEnd
            ) throws SQLException {
        return ResponseEntity.ok(monitorProcessAPI.getMonitorProcessesByDeviceUidAndStepId(deviceUid, stepId, timeBegin, timeEnd));
    }

}
