/*
 * Maintains notification-list entries, each keyed by a notification uid, a destination uid and a
 * type character. Reads and deletes take that key from query or path variables. Creates and edits
 * take a NotificationListDTOEx body and return the API's string result HTML-encoded with the OWASP
 * encoder. Every write is audited at HIGH level against the NotificationList target, with a uid
 * built from the key parts joined by slashes. Deletes answer 204 No Content.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.NotificationListAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.NotificationListDTOEx;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType ="NotificationList")
@RestController
@RequestMapping(path = "/notificationlist-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class NotificationListResource {
	
	@Autowired
	private NotificationListAPI notificationListAPI;
	
	// The notificationuid query parameter is required, and its value passes unchanged to the API.
	@GetMapping(path = "/visit-notificationlists-by-notificationuid")
	public ResponseEntity<?> visitNotificationListsByNotificationUid(@RequestParam(name = "notificationuid") String notificationUid) throws SQLException {
		
		var notificationListDtoExList = this.notificationListAPI.getNotificationListsByNotificationUid(notificationUid);
		
		return ResponseEntity.ok(notificationListDtoExList);
	}
	
	// The audit uid joins the body's notification uid, destination uid and destination type; for
	// values n1, d1 and E it reads n1/d1/E.
	@Auditing(
			action = Action.Add, 
			level = Level.HIGH,
			parameterUid = "${p1.getNotificationuid()}/${p1.getDestinationuid()}/${p1.getDestinationtype()}"
			)
	@PostMapping(path = "/create-notificationlist", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createNotificationList(@RequestBody NotificationListDTOEx notificationListDtoEx) throws SQLException {
		
		// Encode.forHtml takes a String, so the API result is a string, and characters such as <
		// and & come back as &lt; and &amp;.
		return ResponseEntity.ok(Encode.forHtml(this.notificationListAPI.createNotificationList(notificationListDtoEx)));
	}
	
	// Uses the same audit template and body type as the plain create; only the API method called
	// differs.
	@Auditing(
			action = Action.Add, 
			level = Level.HIGH,
			parameterUid = "${p1.getNotificationuid()}/${p1.getDestinationuid()}/${p1.getDestinationtype()}"
			)
	@PostMapping(path = "/create-notificationlist-CTBC", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createNotificationListForCTBC(@RequestBody NotificationListDTOEx notificationListDtoEx) throws SQLException {
		
		return ResponseEntity.ok(Encode.forHtml(this.notificationListAPI.createNotificationListForCTBC(notificationListDtoEx)));
	}
	
	// Edit audits the same three-part uid as create, so create and edit entries for one row share
	// a uid.
	@Auditing(
			action = Action.Edit, 
			level = Level.HIGH,
			parameterUid = "${p1.getNotificationuid()}/${p1.getDestinationuid()}/${p1.getDestinationtype()}"
			)
	@PutMapping(path = "/edit-notificationlist", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editNotificationList(@RequestBody NotificationListDTOEx notificationListDtoEx) throws SQLException {
		
		return ResponseEntity.ok(Encode.forHtml(this.notificationListAPI.updateNotificationList(notificationListDtoEx)));
	}
	
	// The three path variables fill the audit uid in order, giving the same slash-joined shape as
	// the create and edit entries.
	@Auditing(
			action = Action.Delete, 
			level = Level.HIGH,
			parameterUid = "${p1}/${p2}/${p3}"
			)
	@DeleteMapping(path = "/remove-notificationlist/{notificationUid}/{destinationUid}/{notificationType}")
	public ResponseEntity<?> removeNotificationList(
			@PathVariable(name = "notificationUid") String notificationUid, 
			@PathVariable(name = "destinationUid") String destinationUid, 
			@PathVariable(name = "notificationType") Character notificationType) throws SQLException {
		
		// Spring converts the last path segment to a Character, so a segment longer than one
		// character fails conversion and never reaches this call.
		this.notificationListAPI.deleteNotificationList(notificationUid, destinationUid, notificationType);
		
		// Whatever the API call yields is not forwarded; the client gets 204 with no body.
		return ResponseEntity.noContent().build();
	}

	// Bulk delete by notification uid, audited with a fixed description because only that uid is
	// known at this point.
	@Auditing(
			action = Action.Delete, 
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "Delete NotificationLists by notificationuid"
			)
	@DeleteMapping(path = "/remove-notificationlists-by-notificationuid")
	public ResponseEntity<?> removeNotificationListsByNotificationUid(@RequestParam(name = "notificationuid") String notificationUid) throws SQLException {
		
		this.notificationListAPI.deleteNotificationLists(notificationUid);
		
		return ResponseEntity.noContent().build();
	}
	
}
