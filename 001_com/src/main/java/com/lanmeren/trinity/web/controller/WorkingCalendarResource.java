/*
 * CRUD endpoints for working calendars, each forwarding its arguments to the injected API and
 * wrapping the result in a 200 response. The three write operations carry @Auditing annotations.
 * Their ${pN} placeholders refer to the handler's parameters by 1-based position, either a whole
 * parameter or a property of a DTO parameter. Only the edit result is HTML-encoded before it is
 * returned.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.WorkingCalendarAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.WorkingCalendarDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "WorkingCalendar")
@RestController
@RequestMapping(path= "/working-calendar-resource", produces = {
		MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class WorkingCalendarResource {

	@Autowired
	private WorkingCalendarAPI calAPI;
	
	// An empty argument list leaves the binder with no disallowed fields for this controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}
	
	// Add Working Calendar
	@Auditing(action=Action.Add, level=Level.HIGH, parameterUid="${p1.wcalendaruid}", parameterDescription="${p1.wcalendarname}")
	@PostMapping(path = "/create-working-calendar", consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createWorkingCalendar(@RequestBody WorkingCalendarDTO calDto) throws SQLException {
		// In the audit annotation, p1 is this DTO, so the audit uid and description come from its
		// wcalendaruid and wcalendarname properties.
		return ResponseEntity.ok(calAPI.createWorkingCalendar(calDto));
	}
	
	// Edit Working Calendar
	@Auditing(action=Action.Edit, level=Level.HIGH, parameterUid="${p1}", parameterDescription="${p2.wcalendarname}")
	@PostMapping(path = "/edit-working-calendar/{workingCalendarUid}", consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editWorkingCalendar(@PathVariable String workingCalendarUid, @RequestBody WorkingCalendarDTO calDto) throws SQLException {
		// Here p1 is the path uid and p2 the DTO. The API's string result goes through the OWASP
		// HTML encoder, so characters such as < and & reach the client as entities.
		return ResponseEntity.ok(Encode.forHtml(calAPI.editWorkingCalendar(workingCalendarUid, calDto)));
	}
	
	// Delete Working Calendar
	@Auditing(action=Action.Delete, level=Level.HIGH, parameterUid="${p1}", parameterDescription="#{getWorkingCalendarName('${q1}')}", quickEvaluate=true)
	@GetMapping(path = "/remove-working-calendar/{workingCalendarUid}")
	public ResponseEntity<?> removeWorkingCalendar(@PathVariable String workingCalendarUid) throws SQLException {
		// Removal is reached with a GET request. The uid comes from the path and is passed
		// unchanged.
		return ResponseEntity.ok(calAPI.removeWorkingCalendar(workingCalendarUid));
	}
	
	@GetMapping(path = "/visit-working-calendar-by-workingcalendaruid/{workingCalendarUid}")
	public ResponseEntity<?> visitWorkingCalendarByWorkingCalendarUid(@PathVariable String workingCalendarUid) throws SQLException {
		// Looks up one calendar by the uid taken from the path.
		return ResponseEntity.ok(calAPI.getWorkingCalendarByWorkingCalendarUid(workingCalendarUid));
	}
	
	@GetMapping(path = "/visit-working-calendar-by-workingcalendarname/{workingCalendarName}")
	public ResponseEntity<?> visitWorkingCalendarByWorkingCalendarName(@PathVariable String workingCalendarName) throws SQLException {
		// The name is a path variable, so it must fit in a single path segment.
		return ResponseEntity.ok(calAPI.getWorkingCalendarByWorkingCalendarName(workingCalendarName));
	}
	
	@GetMapping(path = "/visit-all-working-calendar")
	public ResponseEntity<?> visitAllWorkingCalendar() throws SQLException {
		// Returns every calendar the API yields, with no paging at this layer.
		return ResponseEntity.ok(calAPI.getAllWorkingCalendar());
	}
}
