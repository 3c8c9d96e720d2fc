/*
 * HTTP endpoints for job notifications: create a notification (with a second CTBC-named variant),
 * remove one by uid, and look one up by name and target uid. All four delegate to a single
 * JobNotificationAPI. Unlike the neighbouring controllers, it has no auditing annotations and
 * builds its API object itself instead of having Spring inject it.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.JobNotificationAPI;
import com.lanmeren.trinity.web.model.JobNotificationDTO;

import java.sql.SQLException;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@Secured({"ROLE_USER"})
@RestController
@RequestMapping(path="/job-notification-resource", produces= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JobNotificationResource {
	
	// Created with new when the controller is constructed, so it is not a Spring bean, and the
	// same instance serves every request handled by this controller object.
	private JobNotificationAPI notiAPI = new JobNotificationAPI();

	// The DTO body may be JSON or XML, and the API's return value becomes the 200 body.
	@PostMapping(path = "/create-job-notification", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createJobNotification(@RequestBody JobNotificationDTO notiDto) throws SQLException {
		return ok(notiAPI.createJobNotification(notiDto));
	}
	
	@PostMapping(path = "/create-job-notification-CTBC", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createJobNotificationForCTBC(@RequestBody JobNotificationDTO notiDto) throws SQLException {
		return ok(notiAPI.createJobNotificationForCTBC(notiDto));
	}
	
	// Removal is mapped to GET, with the notification uid taken from the last path segment and the
	// API's result returned as the body.
	@GetMapping(path = "/remove-job-notification/{notificationUid}")
	public ResponseEntity<?> removeJobNotification(@PathVariable String notificationUid) throws SQLException {
        return ok(notiAPI.removeJobNotificationByNotiUid(notificationUid));
    }
	
	// Both path segments are required; for example, /visit-job-notification/nightly/abc binds name
	// "nightly" and targetUid "abc".
	@GetMapping(path = "/visit-job-notification/{name}/{targetUid}")
	public ResponseEntity<?> visitJobNotificationByNameAndTargetUid(@PathVariable("name") String name, @PathVariable("targetUid") String targetUid) throws SQLException {
        return ok(notiAPI.getJobNotificationByNameAndTargetUid(name, targetUid));
    }
}
