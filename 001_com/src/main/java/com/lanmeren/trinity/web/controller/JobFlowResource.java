/*
 * Exposes job flows over HTTP under /job-flow-resource to callers with ROLE_USER, answering in
 * JSON or XML. Each handler passes its path variable, request parameters or body straight to the
 * injected JobFlowAPI and wraps the result in a 200 response; any exception from the API
 * propagates out of the handler. Read handlers return the API's objects as they are, while the
 * state-changing handlers HTML-encode the API's string reply first. Every changing handler carries
 * an Auditing annotation that builds the audit target from its parameters or its response, and
 * restore, rollback, check-out and check-in also pass the caller's IP, read from the request,
 * along with the User.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobFlowAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobFlowDTO;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.Set;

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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Secured here covers every handler in the class, and AuditingType names JobFlow as the target
 * type for all the Auditing annotations below.
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "JobFlow")
@RestController
@RequestMapping(path = "/job-flow-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobFlowResource {
	// The only collaborator; the controller keeps no state of its own between requests.
	@Autowired
	private JobFlowAPI jobFlowAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// An empty array leaves the disallowed list empty, so binding excludes no field by name.
		binder.setDisallowedFields(new String[0]);
	}

	// Read handlers like this one return the API result without encoding, so the object is
	// serialized to JSON or XML according to what the client accepts.
	@GetMapping(path = { "/visit-flows-by-entity/{entityUid}" })
	public ResponseEntity<?> visitFlowsByEnitity(@PathVariable String entityUid) throws SQLException {
		return ResponseEntity.ok(jobFlowAPI.getFlowsByEntity(entityUid));
	}

	@GetMapping(path = { "/visit-flows-by-domain/{domainUid}" })
	public ResponseEntity<?> visitFlowsByDomain(@PathVariable String domainUid) throws SQLException {
		return ResponseEntity.ok(jobFlowAPI.getFlowsByDomainUid(domainUid));
	}

	@GetMapping(path = { "/visit-flows-by-frequency/{frequencyUid}" })
	public ResponseEntity<?> visitFlowsByFrequency(@PathVariable String frequencyUid) throws SQLException {
		return ResponseEntity.ok(jobFlowAPI.getFlowsByFrequencyUid(frequencyUid));
	}

	// Only domainUid is taken from the path; the alias part of the lookup is entirely up to
	// getFlowsByDomainUidAndAlias.
	@GetMapping(path = { "/visit-flows-by-domain-and-alias/{domainUid}" })
	public ResponseEntity<?> visitFlowsByDomainAndAlias(@PathVariable String domainUid) throws SQLException {
		return ResponseEntity.ok(jobFlowAPI.getFlowsByDomainUidAndAlias(domainUid));
	}

	@GetMapping(path = { "/visit-flows-by-frequency-and-alias/{frequencyUid}" })
	public ResponseEntity<?> visitFlowsByFrequencyAndAlias(
			@PathVariable String frequencyUid) throws SQLException {
		return ResponseEntity.ok(jobFlowAPI.getFlowsByFrequencyUidAndAlias(frequencyUid));
	}

	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobFlowDesc('${q1}')}", quickEvaluate = true)
	@DeleteMapping(path = { "/delete/{jobFlowUid}" })
	public ResponseEntity<?> delete(@PathVariable String jobFlowUid) throws SQLException {
		// The API's string result is HTML-encoded before it is sent, so a<b reaches the client as
		// a&lt;b. Every Encode.forHtml call below does the same.
		return ResponseEntity.ok(Encode.forHtml(jobFlowAPI.deleteJobFlow(jobFlowUid)));
	}

	// The audit entry reads its UID and description from the request body itself, through the
	// DTO's getJobflowuid and getFlowname getters.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.getJobflowuid()}", parameterDescription = "${p1.getFlowname()}")
	@PostMapping(path = { "/update" },
	consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> update(@RequestBody JobFlowDTO jobFlowDTO) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobFlowAPI.updateJobFlow(jobFlowDTO)));
	}

	// The new flow's UID does not exist until createJobFlow returns, so the audit reads it from
	// the response body, which is the encoded string built below.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${r.getBody()}", parameterDescription = "#{getJobFlowDesc('${r.getBody()}')}")
	@PostMapping(path = { "/create" },
	consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> create(@RequestBody JobFlowDTO jobFlowDTO) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobFlowAPI.createJobFlow(jobFlowDTO)));
	}

	// The audit expressions refer to parameters by position, so here p1 is jobFlowUid and p2 is
	// versionId; reordering the parameters would change what is recorded.
	@Auditing(action = Action.Restore, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "[#{getJobFlowDesc('${p1}')}] Restore from version [${p2}]")
	@PostMapping(path = { "/restore/{jobFlowUid}" })
	public ResponseEntity<?> restore(@PathVariable("jobFlowUid") String jobFlowUid,
			@RequestParam(name = "versionid") Short versionId,
			@RequestParam(name = "categoryuid") String categoryUid,
			@RequestParam(name = "newflowname") String newFlowName,
			@RequestParam(name = "comment", required = false) String comment, HttpServletRequest request, User user)
			throws Exception {
		// The IP comes from RequestUtil.getIP and is passed with the User and comment so the API
		// can record who restored the flow and from where.
		return ResponseEntity.ok(
				Encode.forHtml(jobFlowAPI.restore(jobFlowUid, versionId, categoryUid, newFlowName, RequestUtil.getIP(request), user, comment))        );
	}

	// docheckin is required and binds to a Boolean, so a request must send it as true or false;
	// comment is optional and may be null.
	@Auditing(action = Action.Rollback, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "[#{getJobFlowDesc('${p1}')}] Rollback to version [${p2}]")
	@PostMapping(path = { "/rollback/{jobFlowUid}" })
	public ResponseEntity<?> rollback(@PathVariable("jobFlowUid") String jobFlowUid,
			@RequestParam(name = "versionid") Short versionId,
			@RequestParam(name = "docheckin") Boolean doCheckIn,
			@RequestParam(name = "comment", required = false) String comment, HttpServletRequest request, User user)
			throws Exception {

		// Same shape as restore: the API's string result is encoded and returned, and the caller's
		// IP travels with the User.
		return ResponseEntity.ok(Encode.forHtml(
				jobFlowAPI.rollback(jobFlowUid, versionId, doCheckIn, comment, RequestUtil.getIP(request), user)));
	}

	// Audit uses p2 because HttpServletRequest is the first parameter and flowUid the second;
	// unlike restore and rollback, comment is required here.
	@Auditing(action = Action.CheckOut, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "#{getJobFlowDesc('${p2}')}")
	@PostMapping(path = "/checkout/{flowUid}")
	public ResponseEntity<?> checkOut(HttpServletRequest request, @PathVariable String flowUid,
			@RequestParam String comment, User user) throws Exception {
		return ResponseEntity
				.ok(Encode.forHtml(jobFlowAPI.checkout(flowUid, comment, RequestUtil.getIP(request), user)));
	}

	// Mirrors checkOut with the same parameter order, so p2 is again flowUid.
	@Auditing(action = Action.CheckIn, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "#{getJobFlowDesc('${p2}')}")
	@PostMapping(path = { "/checkin/{flowUid}" })
	public ResponseEntity<?> checkIn(HttpServletRequest request, @PathVariable String flowUid,
			@RequestParam String comment, User user) throws Exception {
		return ResponseEntity
				.ok(Encode.forHtml(jobFlowAPI.checkin(flowUid, comment, RequestUtil.getIP(request), user)));
	}

	// Only the UID and the User go to the API; this route and the force variant below differ
	// solely in which API method they call.
	@Auditing(action = Action.ReleaseLock, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobFlowDesc('${p1}')}")
	@PostMapping(path = "/release-lock/{flowUid}")
	public ResponseEntity<?> releaseLockJobFlowByUid(@PathVariable String flowUid, User user) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobFlowAPI.releaseLock(flowUid, user)));
	}

	@Auditing(action = Action.ForceReleaseLock, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobFlowDesc('${p1}')}")
	@PostMapping(path = "/force-release-lock/{flowUid}")
	public ResponseEntity<?> forceReleaseLockJobFlowByUid(@PathVariable String flowUid, User user) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobFlowAPI.forceReleaseLock(flowUid, user)));
	}
	
	// flowname, description and categoryuid are all required, so leaving any of them out rejects
	// the request before moveFlow runs.
	@Auditing(action = Action.Move, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "[#{getJobFlowDesc('${q1}')}] Move to [#{getJobFlowDesc('${p1}')}]", quickEvaluate = true)
	@PatchMapping(path = "/move-flow/{flowUid}")
	public ResponseEntity<?> moveFlow(@PathVariable String flowUid, @RequestParam(name = "flowname") String flowName,
			@RequestParam(name = "description") String description,
			@RequestParam(name = "categoryuid") String categoryUid, User user) throws SQLException {
		return ResponseEntity
				.ok(Encode.forHtml(jobFlowAPI.moveFlow(flowUid, flowName, description, categoryUid, user)));
	}

	// activate is required and binds to a Boolean, so the new state must be sent explicitly.
	@Auditing(action = Action.ChangeActivate, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobFlowDesc('${p1}')}")
	@PatchMapping(path = { "/change-flow-activate/{flowUid}" })
	public ResponseEntity<?> changeFlowActivate(@PathVariable String flowUid, @RequestParam Boolean activate, User user)
			throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobFlowAPI.changeJobFlowActivate(flowUid, activate, user)));
	}

	@GetMapping(path = "/visit-all-flows")
	public ResponseEntity<?> visitAllFlows() throws SQLException {
		return ResponseEntity.ok(jobFlowAPI.getAllFlows());
	}

	@GetMapping(path = "/visit-flows-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitFlowsByCategory(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(jobFlowAPI.getFlowsByCategory(categoryUid));
	}

	@GetMapping(path = "/visit-flows-with-version-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitFlowsWithVersionByCategory(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(jobFlowAPI.getFlowsWithVersionByCategory(categoryUid));
	}

	// Accepts GET or POST; repeated jobflowuid values collect into a Set, so duplicates collapse,
	// and a comma-separated value is split as well, e.g. jobflowuid=a,b&jobflowuid=a gives {a, b}.
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST },
			path = { "/visit-flows-by-flowuids" })
	public ResponseEntity<?> visitFlowsByFlowUids(@RequestParam(name = "jobflowuid") final Set<String> jobFlowUids)
			throws SQLException {
		return ResponseEntity.ok(jobFlowAPI.getFlowsByFlowUids(jobFlowUids));
	}

	@GetMapping(path = "/visit-flow-by-flowuid/{flowUid}")
	public ResponseEntity<?> visitFlowByFlowUid(@PathVariable String flowUid) throws SQLException {
		return ResponseEntity.ok(jobFlowAPI.getFlowByFlowUid(flowUid));
	}
}
