/*
 * Manages notifications for a target uid: listing them, creating and editing from a
 * NotificationDTOEx body, bulk deletion by notification uid, a name-existence check and an HTTP
 * connection test. Writes are audited at HIGH level using the notification uid and name from the
 * body; reads and the connection test are not audited. Create and edit return the API's string
 * result HTML-encoded. The other endpoints return the API result unchanged, except delete, which
 * returns 204.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.NotificationAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.NotificationDTOEx;
import com.lanmeren.trinity.web.model.TestNotificationDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType ="Notification")
@RestController
@RequestMapping(path = "/notification-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class NotificationResource {
	
	// The only dependency; each handler forwards to it once.
	@Autowired
	private NotificationAPI notificationAPI;
	
	@GetMapping(path = "/visit-notifications-by-targetuid")
	public ResponseEntity<?> visitNotificationsByTargetUid(@RequestParam(name = "targetuid") String targetUid) throws SQLException {
		
		// Results are selected by the required targetuid query parameter.
		var notificationDtoExList = this.notificationAPI.getNotificationsByTargetUid(targetUid);
		
		return ResponseEntity.ok(notificationDtoExList);
	}
	
	// The audit uid and description come from getters on the request body, so the entry shows the
	// notification's uid and its name.
	@Auditing(
			action = Action.Edit, 
			level = Level.HIGH,
			parameterUid = "${p1.getNotificationuid()}",
			parameterDescription = "${p1.getNotificationname()}"
			)
	@PutMapping(path = "/edit-notification", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editNotificationByUidAndType(@RequestBody NotificationDTOEx notificationDto) throws SQLException {
		
		// The API's result is HTML-encoded before it is returned, so clients see entities such as
		// &lt; instead of raw characters.
		return ResponseEntity.ok(Encode.forHtml(this.notificationAPI.updateNotification(notificationDto)));
	}
	
	// Create is audited exactly like edit, so the two differ in the log only by action type.
	@Auditing(
			action = Action.Add, 
			level = Level.HIGH,
			parameterUid = "${p1.getNotificationuid()}",
			parameterDescription = "${p1.getNotificationname()}"
			)
	@PostMapping(path = "/create-notification", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createNotification(@RequestBody NotificationDTOEx notificationDto) throws SQLException {
		
		return ResponseEntity.ok(Encode.forHtml(this.notificationAPI.createNotification(notificationDto)));
	}
	
	@Auditing(
			action = Action.Delete, 
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "Delete Notifications by notificationuid"
			)
	@DeleteMapping(path = "/remove-notifications-by-notificationuid")
	public ResponseEntity<?> removeNotificationsByNotificationUid(@RequestParam(name = "notificationuid") String notificationUid) throws SQLException {
		
		// The key comes from the notificationuid query string rather than a path segment, and the
		// 204 response carries no body.
		this.notificationAPI.deleteNotificationsByNotificationUid(notificationUid);
		
		return ResponseEntity.noContent().build();
	}
	
	// Passes the TestNotificationDTO straight to the API and returns its result with no HTML
	// encoding and no audit entry.
	@PostMapping(path = "/test-http-connection")
	public ResponseEntity<?> testHttpConn(@RequestBody TestNotificationDTO notificationDto) throws SQLException {
		
		return ResponseEntity.ok(this.notificationAPI.testHttpConn(notificationDto));
	}
	
	// Both query parameters are required and are forwarded in order; the API's answer becomes the
	// response body unencoded.
	@GetMapping(path = "/is-notification-name-existing")
	public ResponseEntity<?> isNotificationNameExisting (
			@RequestParam(name = "targetuid") String targetuid, 
			@RequestParam(name = "notificationname") String notificationname) throws SQLException {
		
		return ResponseEntity.ok(this.notificationAPI.isNameExisting(targetuid, notificationname));
	}
	
}
