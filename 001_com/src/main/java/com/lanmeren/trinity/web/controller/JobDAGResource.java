/*
 * Serves job DAG reads and changes over HTTP under /job-dag-resource, and only ROLE_USER callers
 * may reach it. Each handler passes its path, query or body values to the injected JobDAGAPI and
 * wraps what comes back in a 200 response. Read handlers return the API's objects unchanged, while
 * every write handler HTML-escapes the string the API returns. Each write handler also carries an
 * @Auditing rule, whose expressions pull the uid and description from the method's parameters or
 * from its response.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobDAGAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobDAGDTO;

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

@Secured({"ROLE_USER"})
@AuditingType(targetType = "JobDAG")
@RestController
@RequestMapping(path = "/job-dag-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobDAGResource {

	// This is the only collaborator, and handlers add nothing to it beyond HTML encoding and the
	// IP lookup.
	@Autowired
	private JobDAGAPI jobDAGAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	// The read handlers from here down take one uid from the path and return the API result
	// without encoding.
	@GetMapping(path = "/visit-jobdags-by-entity/{entityUid}")
	public ResponseEntity<?> visitJobDAGsByEntity(@PathVariable String entityUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGAPI.getJobDAGsByEntity(entityUid));
	}

	@GetMapping(path = "/visit-jobdags-by-domain/{domainUid}")
	public ResponseEntity<?> visitJobDAGsByDomain(@PathVariable String domainUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGAPI.getJobDAGsByDomainUid(domainUid));
	}

	@GetMapping(path = "/visit-jobdags-by-frequency/{frequencyUid}")
	public ResponseEntity<?> visitJobDAGsByFrequency(@PathVariable String frequencyUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGAPI.getJobDAGsByFrequencyUid(frequencyUid));
	}

	// Only the domain uid comes from the path, and no alias value is read from the request.
	@GetMapping(path = "/visit-jobdags-by-domain-and-alias/{domainUid}")
	public ResponseEntity<?> visitJobDAGsByDomainAndAlias(@PathVariable String domainUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGAPI.getJobDAGsByDomainUidAndAlias(domainUid));
	}

	@GetMapping(path = "/visit-jobdags-by-frequency-and-alias/{frequencyUid}")
	public ResponseEntity<?> visitJobDAGsByFrequencyAndAlias(@PathVariable String frequencyUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGAPI.getJobDAGsByFrequencyUidAndAlias(frequencyUid));
	}

	// ${p1} is the first method parameter, the jobDAGUid path value.
	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobDAGDesc('${q1}')}",
			quickEvaluate = true
	)
	@DeleteMapping(path = "/delete/{jobDAGUid}")
	public ResponseEntity<?> delete(@PathVariable String jobDAGUid) throws SQLException {
		// The string from the API is HTML-escaped before it is returned, so a value like "a<b"
		// reaches the client as "a&lt;b". The read endpoints return their objects without this
		// encoding.
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.deleteJobDAG(jobDAGUid)));
	}

	// The audit expressions call getJobdaguid() and getDagname() on the bound DTO, so renaming
	// those getters breaks this rule.
	@Auditing(
			action = Action.Edit,
			level = Level.HIGH,
			parameterUid = "${p1.getJobdaguid()}",
			parameterDescription = "${p1.getDagname()}"
	)
	@PostMapping(path = "/update", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> update(@RequestBody JobDAGDTO jobDAGDTO) throws SQLException {
		// The body is bound from JSON or XML, as the consumes list allows.
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.updateJobDAG(jobDAGDTO)));
	}

	// The audit uid comes from r.getBody(), the body of the returned response, instead of from a
	// method parameter.
	@Auditing(
			action = Action.Add,
			level = Level.HIGH,
			parameterUid = "${r.getBody()}",
			parameterDescription = "#{getJobDAGDesc('${r.getBody()}')}"
	)
	@PostMapping(path = "/create", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> create(@RequestBody JobDAGDTO jobDAGDTO) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.createJobDAG(jobDAGDTO)));
	}

	// ${p2} in the description is versionId, the second parameter.
	@Auditing(
			action = Action.Restore,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "[#{getJobDAGDesc('${p1}')}] Restore from version [${p2}]"
	)
	@PostMapping(path = "/restore/{jobDAGUid}")
	public ResponseEntity<?> restore(@PathVariable("jobDAGUid") String jobDAGUid,
			@RequestParam(name = "versionid") Short versionId,
			@RequestParam(name = "categoryuid") String categoryUid,
			@RequestParam(name = "newjobdagname") String newjobdagname,
			@RequestParam(name = "comment", required = false) String comment,
			HttpServletRequest request,
			User user) throws Exception {
		// Every request parameter except comment is required, so a request without versionid,
		// categoryuid or newjobdagname is rejected before this runs. versionid binds to Short, so
		// versionid=40000 fails conversion. The caller's IP comes from the servlet request and is
		// passed on with the user.
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.restore(jobDAGUid, versionId, categoryUid,
				newjobdagname, RequestUtil.getIP(request), user, comment)));
	}

	// Here too ${p1} is the uid and ${p2} the version.
	@Auditing(
			action = Action.Rollback,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "[#{getJobDAGDesc('${p1}')}] Rollback to version [${p2}]"
	)
	@PostMapping(path = "/rollback/{jobDAGUid}")
	public ResponseEntity<?> rollbackJob(@PathVariable("jobDAGUid") String jobDAGUid,
			@RequestParam(name = "versionid") Short versionId,
			@RequestParam(name = "docheckin") Boolean doCheckIn,
			@RequestParam(name = "comment", required = false) String comment,
			HttpServletRequest request,
			User user) throws Exception {
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.rollback(jobDAGUid, versionId, doCheckIn,
				comment, RequestUtil.getIP(request), user)));
	}

	// The uid is ${p2} because the servlet request is the first parameter. The audit expressions
	// index parameters by position, so reordering this signature means updating them as well.
	@Auditing(
			action = Action.CheckOut,
			level = Level.HIGH,
			parameterUid = "${p2}",
			parameterDescription = "#{getJobDAGDesc('${p2}')}"
	)
	@PostMapping(path = "/checkout/{jobDAGUid}")
	public ResponseEntity<?> checkOut(HttpServletRequest request, @PathVariable String jobDAGUid,
			@RequestParam String comment, User user) throws Exception {
		// comment is a required query parameter here, unlike in restore and rollback.
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.checkout(jobDAGUid, comment, RequestUtil.getIP(request), user)));
	}

	@Auditing(
			action = Action.CheckIn,
			level = Level.HIGH,
			parameterUid = "${p2}",
			parameterDescription = "#{getJobDAGDesc('${p2}')}"
	)
	@PostMapping(path = "/checkin/{jobDAGUid}")
	public ResponseEntity<?> checkIn(HttpServletRequest request, @PathVariable String jobDAGUid,
			@RequestParam String comment, User user) throws Exception {
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.checkin(jobDAGUid, comment, RequestUtil.getIP(request), user)));
	}

	// This has the same shape as force-release-lock below, and the two differ only in which API
	// method they call.
	@Auditing(
			action = Action.ReleaseLock,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobDAGDesc('${p1}')}"
	)
	@PostMapping(path = "/release-lock/{jobDAGUid}")
	public ResponseEntity<?> releaseLockJobDAGByUid(@PathVariable String jobDAGUid, User user) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.releaseLock(jobDAGUid, user)));
	}

	@Auditing(
			action = Action.ForceReleaseLock,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobDAGDesc('${p1}')}"
	)
	@PostMapping(path = "/force-release-lock/{jobDAGUid}")
	public ResponseEntity<?> forceReleaseLockJobDAGByUid(@PathVariable String jobDAGUid, User user) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.forceReleaseLock(jobDAGUid, user)));
	}

	// The description uses ${q1} and ${p1} with quickEvaluate set, as the delete rule does.
	@Auditing(
			action = Action.Move,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "[#{getJobDAGDesc('${q1}')}] Move to [#{getJobDAGDesc('${p1}')}]",
			quickEvaluate = true
	)
	@PatchMapping(path = "/move-jobdag/{jobDAGUid}")
	public ResponseEntity<?> moveJobDAG(
			@PathVariable String jobDAGUid,
			@RequestParam(name = "jobdagname") String jobDAGName,
			@RequestParam(name = "description") String description,
			@RequestParam(name = "categoryuid") String categoryUid,
			User user) throws SQLException {
		// All four query parameters are required, but for these String parameters an empty value
		// such as description= still binds, as an empty string.
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.moveJobDAG(jobDAGUid, jobDAGName, description, categoryUid, user)));
	}

	@Auditing(
			action = Action.ChangeActivate,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobDAGDesc('${p1}')}"
	)
	@PatchMapping(path = "/change-jobdag-activate/{jobDAGUid}")
	public ResponseEntity<?> changeJobDAGActivateByJobUid(
			@PathVariable String jobDAGUid,
			@RequestParam Boolean activate,
			User user) throws SQLException {
		// activate is required and must convert to Boolean, so activate=maybe fails binding before
		// the API is called.
		return ResponseEntity.ok(Encode.forHtml(this.jobDAGAPI.changeJobDAGActivate(jobDAGUid, activate, user)));
	}

	@GetMapping(path = "/visit-all-jobdags")
	public ResponseEntity<?> visitAllJobDAGs() throws SQLException {
		return ResponseEntity.ok(this.jobDAGAPI.getAllJobDAGs());
	}

	@GetMapping(path = "/visit-jobdags-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitJobDAGsByCategory(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGAPI.getJobDAGsByCategory(categoryUid));
	}

	@GetMapping(path = "/visit-jobdags-with-version-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitJobDAGsWithVersionByCategory(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGAPI.getJobDAGsWithVersionByCategory(categoryUid));
	}

	// GET and POST both map here, and repeated jobdaguid values are collected into a Set. So
	// jobdaguid=a&jobdaguid=a&jobdaguid=b reaches the API as {a, b}.
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, path = "/visit-jobdags-by-jobdaguids")
	public ResponseEntity<?> visitJobDAGsByDAGUids(@RequestParam(name = "jobdaguid") Set<String> jobDAGUids) throws SQLException {
		return ResponseEntity.ok(this.jobDAGAPI.getJobDAGsByDAGUids(jobDAGUids));
	}

	@GetMapping(path = "/visit-jobdag-by-jobdaguid/{jobDAGUid}")
	public ResponseEntity<?> visitJobDAGByDAGUid(@PathVariable String jobDAGUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGAPI.getJobDAGByDAGUid(jobDAGUid));
	}
}
