/*
 * Lets ROLE_USER callers list system alerts, filter them by dismiss flag, dismiss a single alert
 * with a comment, or clear them all. A dismissal combines the alert uid from the path, the comment
 * from a query parameter, a User argument and the caller's IP obtained through RequestUtil.getIP.
 * The string the API returns for it is HTML-encoded before it is sent. Dismiss and clear are
 * audited, while the two reads are not.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.SystemAlertAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "SystemAlert")
@RestController
@RequestMapping(path = "/systemalert-resource", produces = {MediaType.APPLICATION_JSON_VALUE,
        MediaType.APPLICATION_XML_VALUE})
public class SystemAlertResource {
	
	@Autowired
	private SystemAlertAPI systemAlertAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
	    binder.setDisallowedFields();
	}
	
	// The audited uid is the path uid and the description is the raw comment, because p2 is the
	// comment parameter.
	@Auditing(action = Action.Dismiss, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PatchMapping(path = "/dismiss/{alertUid}")
	public ResponseEntity<?> dismiss(@PathVariable String alertUid, @RequestParam String comment, User user, HttpServletRequest request) throws Exception {
		// Encode.forHtml escapes markup characters in the returned text, so a result of a<b is
		// sent as a&lt;b.
		return ResponseEntity.ok(Encode.forHtml(systemAlertAPI.dismissSystemAlert(alertUid, comment, user, RequestUtil.getIP(request))));
	}
	
	// The flag binds to a Character, so a value longer than one character fails conversion and
	// never reaches the API.
	@GetMapping(path = "/visit-by-dismiss")
	public ResponseEntity<?> visitByDismiss(@RequestParam Character dismiss) throws SQLException{
		return ResponseEntity.ok(systemAlertAPI.getSystemAlertsByDismiss(dismiss));
	}
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		return ResponseEntity.ok(systemAlertAPI.getAllSystemAlerts());
	}
	
	// Audited with a fixed description, since no uid identifies what is cleared.
	@Auditing(action = Action.Clear, level = Level.HIGH,
			parameterDescription = "Clear all SystemAlerts")
	@DeleteMapping(path = "/clear")
	public ResponseEntity<?> clear() throws SQLException {
		systemAlertAPI.clearAllSystemAlerts();
		// The API call's outcome is not forwarded, and the client gets 204 with an empty body.
		return ResponseEntity.noContent().build();
	}
	
	
}
