/*
 * Changes two settings of a dependency rule identified by a task uid and a dependency job uid:
 * whether it is active and whether it is synchronized. Each PATCH passes both path uids and the
 * new value, as an unparsed string, to TaskDependencyRuleAPI. The string the API returns is
 * HTML-encoded and sent back as a 200 body. Both changes are audited under the same uid form.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TaskDependencyRuleAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "TaskDependencyRule")
@RestController
@RequestMapping(path = "/task-dependency-rule-resource", produces = {MediaType.APPLICATION_JSON_VALUE,
        MediaType.APPLICATION_XML_VALUE})
public class TaskDependencyRuleResource {
	
	@Autowired
	private TaskDependencyRuleAPI taskDependencyRuleAPI;

	// The audit uid joins the two path uids with a slash, so task T1 and dependency job J9 give
	// "T1/J9". The description is built from the dependency job alone.
	@Auditing(action = Action.ChangeActivate, level = Level.HIGH, parameterUid = "${p1}/${p2}", parameterDescription = "#{getJobDesc('${p2}')}")
	@PatchMapping(path = "/change-activate/{taskUid}/{depJobUid}")
	public ResponseEntity<?> changeActivate(@PathVariable String taskUid, @PathVariable String depJobUid,
			@RequestParam("activate") String activate) throws SQLException {
		
		// The activate value goes to the API exactly as sent, and any check of its content happens
		// there.
		return ResponseEntity.ok(
				Encode.forHtml(taskDependencyRuleAPI.changeActivate(taskUid, depJobUid, activate)));
	}
	
	@Auditing(action = Action.ChangeSynchronized, level = Level.HIGH, parameterUid = "${p1}/${p2}", parameterDescription = "#{getJobDesc('${p2}')}")
	@PatchMapping(path = "/change-synchronized/{taskUid}/{depJobUid}")
	public ResponseEntity<?> changeSynchronized(@PathVariable String taskUid, @PathVariable String depJobUid,
			@RequestParam("synchronized") String synchronize) throws SQLException {
		
		// The reply is encoded the same way as in changeActivate, so markup in the API's message
		// is escaped.
		return ResponseEntity.ok(Encode.forHtml(taskDependencyRuleAPI.changeSynchronized(taskUid, depJobUid, synchronize)));
	}
}
