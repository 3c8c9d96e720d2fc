/*
 * Serves the version history of one job through two read-only GET endpoints. Each passes the
 * required jobuid query parameter to the injected JobVersionHistoryAPI and returns its result as a
 * 200 body. The class requires ROLE_USER but, unlike the other controllers here, carries no
 * auditing type.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobVersionHistoryAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/jobversionhistory-resource", produces = { "application/json", "application/xml" })
public class JobVersionHistoryResource {

	@Autowired
	private JobVersionHistoryAPI jobVersionHistoryAPI;
	
	@GetMapping(path = "/visit-histories-by-jobuid" )
	public ResponseEntity<?> visitHistoriesByJobUid(@RequestParam(name="jobuid") String jobUid) throws SQLException 
    {
        return ResponseEntity.ok(jobVersionHistoryAPI.getHistoriesByJobUid(jobUid));
    }

	@GetMapping(path = "/visit-histories-ex-by-jobuid" )
	public ResponseEntity<?> visitHistoriesExByJobUid(@RequestParam(name="jobuid") String jobUid) throws Exception 
    {
        // The handler declares Exception rather than SQLException, so any checked exception from
        // getHistoriesExByJobUid passes out of the handler to Spring's error handling.
        return ResponseEntity.ok(jobVersionHistoryAPI.getHistoriesExByJobUid(jobUid));
    }

}
