/*
 * Exposes job dependency rules over HTTP as a thin Spring MVC controller: every handler forwards
 * its query parameters, path variables or request body unchanged to the injected
 * JobDependencyRuleAPI and wraps the result in a 200 response. Two endpoints take a single rule
 * string and return a format check or an explanation of it. Others look rules up by job uid, by a
 * list of job uids, by dependent job uid, or by both uids together. The POST endpoints add, edit,
 * remove or change activation for a whole list of rule DTOs in one API call, and HTML-encode the
 * string result before returning it.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobDependencyRuleAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobDependencyRuleDTO;

import java.sql.SQLException;
import java.util.List;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "JobDependencyRule")
@RestController
@RequestMapping(path = "/dependency-resource",
		produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JobDependencyRuleResource {

	// Field-injected service that does all rule checking and persistence; the controller keeps no
	// state of its own between requests.
	@Autowired
	private JobDependencyRuleAPI depRuleAPI;

	// The rule query parameter is required by default, so Spring rejects a request without it
	// before the API is reached.
	@GetMapping(path = "/job-dependency-rule-format-check")
	public ResponseEntity<?> jobDependencyRuleCheck(@RequestParam(name="rule") String rule) throws SQLException{

		return ResponseEntity.ok(this.depRuleAPI.checkDependencyRuleFormat(rule));
	}

	// Takes the same input as the format check but returns whatever testDependencyRuleExplain
	// produces for the rule, unencoded.
	@GetMapping(path = "/job-dependency-rule-explain")
	public ResponseEntity<?> jobDependencyRuleExplain(@RequestParam(name="rule") String rule) throws SQLException{

		return ResponseEntity.ok(this.depRuleAPI.testDependencyRuleExplain(rule));
	}

	// Audited as a HIGH-level Add; the whole posted list goes to one addJobDependencyRules call,
	// so a batch of three DTOs still gives one response.
	@Auditing(action = Action.Add, level = Level.HIGH,
			parameterDescription = "${p1}")
	@PostMapping(path = "/add-job-dependency-rules",
			consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addJobDependencyRules(@RequestBody List<JobDependencyRuleDTO> depRulesDto) throws SQLException{

		// Encode.forHtml escapes HTML metacharacters in the string result, so text such as "<b>"
		// echoed back from a rule comes out as "&lt;b&gt;".
		return ResponseEntity.ok(Encode.forHtml(this.depRuleAPI.addJobDependencyRules(depRulesDto)));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH,
			parameterDescription = "${p1}")
	@PostMapping(path = "/edit-job-dependency-rules",
			consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editJobDependencyRules(@RequestBody List<JobDependencyRuleDTO> depRulesDto) throws SQLException {

		return ResponseEntity.ok(Encode.forHtml(this.depRuleAPI.editJobDependencyRules(depRulesDto)));
	}

	// Audited as a HIGH-level Delete of the posted batch; the removal takes the same DTO list
	// shape as add and edit, and its string result is HTML-encoded in the same way.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterDescription = "${p1}")
	@PostMapping(path = "/remove-job-dependency-rules-by-uids",
			consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> removeJobDependencyRulesByUids(@RequestBody List<JobDependencyRuleDTO> depRulesDto) throws SQLException {

		return ResponseEntity.ok(Encode.forHtml(this.depRuleAPI.removeJobDependencyRulesByUids(depRulesDto)));
	}

	// Unlike the batch removal, this deletion is a GET keyed by one job uid in the path, and its
	// result is returned without HTML encoding.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobDesc('${p1}')}")
	@GetMapping(path = "/remove-job-dependency-rules-by-jobuid/{jobUid}")
	public ResponseEntity<?> removeJobDependencyRulesByJobUid(@PathVariable String jobUid) throws SQLException {

		return ResponseEntity.ok(this.depRuleAPI.removeJobDependencyRulesByJobUid(jobUid));
	}

	@GetMapping(path = "/visit-job-dependency-rules-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitJobDependencyRulesByJobUid(@PathVariable String jobUid) throws SQLException {

		return ResponseEntity.ok(this.depRuleAPI.getJobDependencyRulesByJobUid(jobUid));
	}

	// Accepts GET or POST; repeated jobuid parameters, or one comma-separated value, bind into the
	// list, e.g. ?jobuid=a&jobuid=b gives [a, b], and duplicates are kept.
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, path = "/visit-job-dependency-rules-by-jobuids")
	public ResponseEntity<?> visitJobDependencyRulesByJobUids(@RequestParam(name = "jobuid") List<String> jobUids) throws SQLException {

		return ResponseEntity.ok(this.depRuleAPI.getJobDependencyRulesByJobUids(jobUids));
	}

	// Looks rules up by depJobUid instead of jobUid; the path segment is passed through as it is.
	@GetMapping(path = "/visit-job-dependency-rules-by-depjobuid/{depJobUid}")
	public ResponseEntity<?> visitJobDependencyRulesByDepJobUid(@PathVariable String depJobUid) throws SQLException {

		return ResponseEntity.ok(this.depRuleAPI.getJobDependencyRulesByDepJobUid(depJobUid));
	}

	// Both path segments are required and bound by explicit names, so the uid pair selects the
	// rule returned by getJobDependencyRuleByUids.
	@GetMapping(path = "/visit-job-dependency-rule-by-uids/{jobUid}/{depJobUid}")
	public ResponseEntity<?> getJobDependencyRuleByUids(@PathVariable("jobUid") String jobUid,
			@PathVariable("depJobUid") String depJobUid) throws SQLException {

		return ResponseEntity.ok(this.depRuleAPI.getJobDependencyRuleByUids(jobUid, depJobUid));
	}

	// Audited as HIGH-level ChangeActivate; the posted batch goes whole to
	// changeJobDependencyActivate, and its string result is HTML-encoded.
	@Auditing(action = Action.ChangeActivate, level = Level.HIGH,
			parameterDescription = "${p1}")
	@PostMapping(path = "/change-job-dependency-activate",
			consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> changeJobDependencyActivate(@RequestBody List<JobDependencyRuleDTO> depRulesDto) throws SQLException {

		return ResponseEntity.ok(Encode.forHtml(this.depRuleAPI.changeJobDependencyActivate(depRulesDto)));
	}

}
