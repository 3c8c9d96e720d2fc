/*
 * Reads and edits the system configuration, and manages the list of meta report notification
 * recipients, through TrinityConfigAPI. The read endpoints are GETs that wrap the API result
 * directly. Each of the four writes is a POST that takes a JSON or XML body and carries an
 * Auditing annotation with HIGH level. The three recipient writes HTML-escape the string returned
 * by the API before sending it, while editTrinityConfig returns its result unescaped. The handlers
 * share nothing but the injected configAPI.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TrinityConfigAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MetaReportNotificationListDTO;
import com.lanmeren.trinity.web.model.TrinityConfigDTO;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "TrinityConfig")
@RestController
@RequestMapping(path = "/trinityconfig-resource", produces = { "application/json", "application/xml" })
public class TrinityConfigResource {
	
	@Autowired
	private TrinityConfigAPI configAPI;

	// Called with no field names, so no request fields are barred from binding.
	@InitBinder
    public void disAllowedFields(WebDataBinder binder){
        binder.setDisallowedFields();
    }
	
	// Only JSON or XML request bodies are accepted, and any other Content-Type is rejected before
	// the method runs. The audit entry uses action Edit and the description template ${p1}.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "${p1}")
	@PostMapping(path = "/edit-trinityconfig", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editTrinityConfig(@RequestBody TrinityConfigDTO configDto) throws SQLException {
		return ResponseEntity.ok(configAPI.editTrinityConfig(configDto));
	}
	
	@GetMapping(path = "/visit-trinityconfig")
	public ResponseEntity<?> visitTrinityConfig() throws SQLException {
		return ResponseEntity.ok(configAPI.getTrinityConfig());
	}
	
	// These annotations name MetaReportNotificationList as the target, which differs from the
	// class-level TrinityConfig. Each one embeds ${p1} inside a bracketed description.
	@Auditing(targetType = "MetaReportNotificationList", action = Action.Add, level = Level.HIGH, parameterDescription = "Add recipients [${p1}]")
	@PostMapping(path = "/add-recipients", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addRecipients(@RequestBody List<MetaReportNotificationListDTO> notisDto)
			throws SQLException {
		// Encode.forHtml takes a String, so addRecipients must return one. The result is escaped
		// before it is sent, e.g. a<b becomes a&lt;b.
		return ResponseEntity.ok(org.owasp.encoder.Encode.forHtml(configAPI.addRecipients(notisDto)));
	}

	@Auditing(targetType = "MetaReportNotificationList", action = Action.Edit, level = Level.HIGH, parameterDescription = "Edit recipients [${p1}]")
	@PostMapping(path = "/edit-recipients", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editRecipients(@RequestBody List<MetaReportNotificationListDTO> notisDto)
			throws SQLException {
		// The string returned by editRecipients is escaped the same way as in addRecipients before
		// it is wrapped in the response.
		return ResponseEntity.ok(org.owasp.encoder.Encode.forHtml(configAPI.editRecipients(notisDto)));
	}

	@Auditing(targetType = "MetaReportNotificationList", action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete recipients [${p1}]")
	@PostMapping(path = "/remove-recipients", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> removeRecipients(@RequestBody List<MetaReportNotificationListDTO> notisDto)
			throws SQLException {
		// Uses POST rather than DELETE and takes the recipients to remove as a list in the request
		// body. Its result is escaped like those of the other recipient writes.
		return ResponseEntity.ok(org.owasp.encoder.Encode.forHtml(configAPI.removeRecipients(notisDto)));
	}
	
	// Unlike the recipient writes, this read returns the API value without any HTML escaping.
	@GetMapping(path = "/visit-recipients")
	public ResponseEntity<?> visitRecipients() throws SQLException {
		return ResponseEntity.ok(configAPI.getRecipients());
	}
	
	// Takes no input, and the value from configAPI.isCluster() is returned as the body in JSON or
	// XML.
	@GetMapping(path = "/is-cluster")
	public ResponseEntity<?> isCluster() throws SQLException {
		return ResponseEntity.ok(configAPI.isCluster());
	}
}
