/*
 * Exposes REST endpoints under /streamnotificationlist-resource for entries that pair a
 * notification uid with a destination uid. Each handler passes its path variables or JSON body
 * straight to the injected StreamNotificationListAPI and wraps whatever comes back in a 200
 * response. The insert, edit and two remove handlers also carry @Auditing templates, which build
 * the audit uid as notificationuid&destinationuid and a description from the notification name
 * plus destination fields. The controller keeps no state of its own beyond the injected API.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamNotificationListAPI;
import com.lanmeren.trinity.streamjob.db.model.NotificationListDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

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
@AuditingType(targetType = "StreamNotificationList")
@RestController
@RequestMapping(path = "/streamnotificationlist-resource", produces={"application/json","application/xml"})
public class StreamNotificationListResource {

	// Field-injected by Spring and left package-private; every handler delegates to this single
	// API object.
	@Autowired
	StreamNotificationListAPI streamNotificationListAPI;
	

	/**
	  *  Sets an empty list of fields disallowed for HTTP request parameter binding.
	  **/		
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
			// An empty array blocks no property from parameter binding; names added here would
			// only affect binding in this controller, not the @RequestBody JSON bodies, which go
			// through message converters.
			binder.setDisallowedFields(new String[] {});
	} 
	
	
	// Both uids are needed to address one entry; even a null result is sent with status 200.
	@GetMapping (path = "/visit-streamnotificationlist-by-uid/{notificationuid}/{destinationuid}")
	public ResponseEntity<?> visitStreamNotificationListByUid(@PathVariable String notificationuid, @PathVariable String destinationuid) 
	{
		return ResponseEntity.ok(streamNotificationListAPI.getNotificationListByUid(notificationuid, destinationuid));
	}
	 
	@GetMapping (path = "/visit-all-streamnotificationlists")
	public ResponseEntity<?> visitAllStreamNotificationLists()
	{	
		// Takes no filter and returns whatever the API yields for all entries.
		return ResponseEntity.ok(streamNotificationListAPI.getAllNotificationList());
	}
	 
	@GetMapping(path = "/visit-streamnotificationlists-by-notificationuid/{notificationuid}")
	public ResponseEntity<?> visitStreamNotificationListsByNotificationUid(@PathVariable String notificationuid) 
	{
		// Filters on the notification side of the pair only, so the result can span many
		// destinations.
		return ResponseEntity.ok(streamNotificationListAPI.getNotificationListByNotificationUid(notificationuid));
	}
	 
	@GetMapping(path = "/visit-streamnotificationlists-by-destinationuid/{destinationuid}")
	public ResponseEntity<?> visitStreamNotificationListsByDestinationUid(@PathVariable String destinationuid) 
	{
		// Mirror of the notification lookup, filtering on the destination side of the pair.
		return ResponseEntity.ok(streamNotificationListAPI.getNotificationListByDestinationUid(destinationuid));
	}
	 
	@GetMapping(path = "/visit-streamnotificationlists-activated-by-notificationuid/{notificationuid}")
	public ResponseEntity<?> visitStreamNotificationListsActivatedByNotificationUid(@PathVariable String notificationuid) 
	{
		// Same filter as the notification lookup, but the activated restriction is applied inside
		// the API.
		return ResponseEntity.ok(streamNotificationListAPI.getNotificationListActivatedByNotificationUid(notificationuid));
	}
	 
	@GetMapping(path = "/visit-streamnotificationlists-activated-by-destinationuid/{destinationuid}")
	public ResponseEntity<?> visitStreamNotificationListsActivatedByDestinationUid(@PathVariable String destinationuid) 
	{
		// Destination-side counterpart of the activated lookup.
		return ResponseEntity.ok(streamNotificationListAPI.getNotificationListActivatedByDestinationUid(destinationuid));
	}
	 
	
	// Here p1 is the request body, so a DTO with notificationuid N1 and destinationuid D1 is
	// audited under the uid N1&D1.
	@Auditing(
			action = Action.Add,
			level = Level.HIGH,
			parameterUid = "${p1.getNotificationuid()}&${p1.getDestinationuid()}",
			parameterDescription = "#{getStreamNotificationName('${p1.getNotificationuid()}')}:${p1.getDestinationuid()}:${p1.getDestinationtype()}"			
		)
	@PostMapping(path = "/insert-streamnotificationlist")
	public ResponseEntity<?> insertStreamNotificationList(@RequestBody NotificationListDTO notificationList) 
	{
		// The body goes to the API unchanged, and its return value becomes the response body.
		return ResponseEntity.ok(streamNotificationListAPI.insertNotificationList(notificationList));
	}
	
	// The audit uid comes from the path variables p1 and p2, but the description reads destination
	// uid and type from the body p3.
	@Auditing(
			action = Action.Edit,
			level = Level.HIGH,
			parameterUid = "${p1}&${p2}",
			parameterDescription = "#{getStreamNotificationName('${p1}')}:${p3.getDestinationuid()}:${p3.getDestinationtype()}"			
		)
	@PutMapping(path = "/edit-streamnotificationlist/{notificationuid}/{destinationuid}")
	public ResponseEntity<?> editStreamNotificationList(@PathVariable String notificationuid,
														@PathVariable String destinationuid,
														@RequestBody NotificationListDTO notificationList) 
	{
		// Only the body reaches the update; the two path variables feed the audit record alone, so
		// the row changed is decided by the fields inside notificationList.
		return ResponseEntity.ok(streamNotificationListAPI.updateNotificationList(notificationList));
	}
	 
	// For path N1 and D1 the description becomes Remove [name:D1], with the name taken from the
	// getStreamNotificationName call on N1.
	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1}&${p2}",
			parameterDescription = "Remove [#{getStreamNotificationName('${p1}')}:${p2}]",
			quickEvaluate = true
	)
	@DeleteMapping(path = "/remove-streamnotificationlist/{notificationuid}/{destinationuid}")
	public ResponseEntity<?> removeStreamNotificationList(@PathVariable String notificationuid, 
														  @PathVariable String destinationuid) 
	{
		// Deletes the single entry addressed by both uids.
		return ResponseEntity.ok(streamNotificationListAPI.removeNotificationList(notificationuid, destinationuid));
	}
	 
	// The audit uid here is the notification uid alone, because every destination under it is
	// removed at once.
	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "Remove by [#{getStreamNotificationName('${p1}')}]",
			quickEvaluate = true
	)
	@DeleteMapping(path = "/remove-streamnotificationlist-by-notificationuid/{notificationuid}")
	public ResponseEntity<?> removeStreamNotificationListByNotificationUid(@PathVariable String notificationuid) 
	{
		// Removes all entries sharing this notification uid, whatever their destination.
		return ResponseEntity.ok(streamNotificationListAPI.removeNotificationListByNotificationUid(notificationuid));
	}
	 
	@GetMapping(path = "/is-streamnotificationlist-existing/{notificationuid}/{destinationuid}")
	public ResponseEntity<?> isStreamNotificationListExisting(@PathVariable String notificationuid, @PathVariable String destinationuid) 
	{
		// Existence check for one pair; the API's answer is returned as is, with no auditing.
		return ResponseEntity.ok(streamNotificationListAPI.isNotificationListExisting(notificationuid, destinationuid));
	}


}
