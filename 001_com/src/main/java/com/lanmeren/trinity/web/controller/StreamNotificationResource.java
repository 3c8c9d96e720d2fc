/*
 * Exposes REST endpoints under /streamnotification-resource for notifications, each identified by
 * a notification uid and grouped under a target uid. Every handler forwards its path variables or
 * JSON body to the injected StreamNotificationAPI and returns the result with status 200. Insert,
 * edit and both remove handlers are audited, while lookups and existence checks are not. Apart
 * from the injected API, the controller holds no state.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamNotificationAPI;
import com.lanmeren.trinity.streamjob.db.model.NotificationDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SuppressWarnings("rawtypes")
@Secured("ROLE_USER")
@AuditingType(targetType = "StreamNotification")
@RestController
@RequestMapping(path = "/streamnotification-resource", produces={"application/json","application/xml"})
public class StreamNotificationResource {
	
	// Single field-injected API that all handlers delegate to.
	@Autowired
	StreamNotificationAPI streamNotificationAPI;
			
	/**
	  *  Sets an empty list of fields disallowed for HTTP request parameter binding.
	  **/		
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
			// The empty array leaves every property open to parameter binding; JSON request bodies
			// are not affected by this binder.
			binder.setDisallowedFields(new String[] {});
	} 
	
	
	@GetMapping (path = "/visit-streamnotification-by-notificationuid/{notificationuid}")
	public ResponseEntity<?> visitStreamNotificationByUid(@PathVariable String notificationuid) 
	{
		// Returns the one notification for this uid, or whatever the API gives when none matches,
		// still with status 200.
		return ResponseEntity.ok(streamNotificationAPI.getNotificationByUid(notificationuid));
	}
	 
	@GetMapping (path = "/visit-all-streamnotifications")
	public ResponseEntity<?> visitAllStreamNotification() 
	{
		// Unfiltered listing of all notifications.
		return ResponseEntity.ok(streamNotificationAPI.getAllNotifications());
	}
	 
	// Although this is a GET, the uids are read from a JSON request body; binding to a Set
	// collapses duplicate uids before the API sees them.
	@GetMapping (path = "/visit-streamnotifications-by-notificationuids")
	public ResponseEntity<?> visitStreamNotificationsByUids(@RequestBody Set<String> notificationuids) 
	{
		return ResponseEntity.ok(streamNotificationAPI.getNotificationsByUids(notificationuids));
	}
	 
	@GetMapping (path = "/visit-streamnotifications-by-targetuid/{targetuid}")
	public ResponseEntity<?> visitStreamNotificationsByTarget(@PathVariable String targetuid) 
	{
		// Lists the notifications attached to one target uid.
		return ResponseEntity.ok(streamNotificationAPI.getNotificationsByTarget(targetuid));
	}
	 
	@GetMapping (path = "/visit-streamnotifications-activated-by-targetuid/{targetuid}")
	public ResponseEntity<?> visitStreamNotificationsActivatedByTargetuid(@PathVariable String targetuid) 
	{
		// Like the target lookup, with the activated restriction applied inside the API.
		return ResponseEntity.ok(streamNotificationAPI.getNotificationsActivatedByTarget(targetuid));
	}
	 
	
	// Both audit fields are read from the body, so the uid and name recorded are whatever the
	// client sent in the DTO.
	@Auditing(
			action = Action.Add,
			level = Level.HIGH,
			parameterUid = "${p1.getNotificationuid()}",
			parameterDescription = "${p1.getNotificationname()}"			
		)
	@PostMapping (path = "/insert-streamnotification")
	public ResponseEntity<?> insertStreamNotification(@RequestBody NotificationDTO notificationDTO) 
	{
		return ResponseEntity.ok(streamNotificationAPI.insertNotification(notificationDTO));
	}
	 
	// The audit uid comes from the path variable p1, while the description uses the name inside
	// the body p2.
	@Auditing(
			action = Action.Edit,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "${p2.getNotificationname()}"
	)
	@PutMapping (path = "/edit-streamnotification/{notificationuid}")
	public ResponseEntity<?> editStreamNotification(@PathVariable String notificationuid,
													@RequestBody NotificationDTO notificationDTO) 
	{
		// Only the body reaches the update, so the notification changed is the one named by the
		// DTO, not by the path variable.
		return ResponseEntity.ok(streamNotificationAPI.updateNotification(notificationDTO));
	}
	 
	// The description is built by passing the path uid into getStreamNotificationName.
	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription="#{getStreamNotificationName('${p1}')}",
			quickEvaluate = true
	)	
	@DeleteMapping (path = "/remove-streamnotification/{notificationuid}")
	public ResponseEntity<?> removeStreamNotification(@PathVariable String notificationuid) 
	{
		return ResponseEntity.ok(streamNotificationAPI.removeNotification(notificationuid));
	}
	 
	// The description uses the raw target uid, so target T1 is recorded as Remove by [T1].
	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "Remove by [${p1}]",
			quickEvaluate = true
	)	
	@DeleteMapping (path = "/remove-streamnotification-by-targetuid/{targetuid}")
	public ResponseEntity<?> removeStreamNotificationByTarget(@PathVariable String targetuid) 
	{
		// Removes every notification under the target in one call.
		return ResponseEntity.ok(streamNotificationAPI.removeNotificationByTarget(targetuid));
	}
	 
	@GetMapping (path = "/is-streamnotification-existing/{notificationuid}")
	public ResponseEntity<?> isStreamNotificationExisting(@PathVariable String notificationuid) 
	{
		return ResponseEntity.ok(streamNotificationAPI.isNotificationExisting(notificationuid));
	}

	@GetMapping(path = "/is-notification-name-existing/{targetuid}/{notificationname}")
	public ResponseEntity<?> isNotificationNameExisting(@PathVariable(value="targetuid") String targetuid, @PathVariable(value="notificationname") String notificationname ) 
	{
		// The name is checked within one target, so the same name under a different target is a
		// separate query.
		return ResponseEntity.ok(streamNotificationAPI.isNameExisting(targetuid, notificationname));
	}


	 
	
}
