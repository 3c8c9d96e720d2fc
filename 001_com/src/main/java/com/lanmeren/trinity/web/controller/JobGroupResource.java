/*
 * Exposes job groups over HTTP. Three read endpoints look groups up (all of them, by
 * business-entity uid, or by group uid), and three write endpoints create, edit and remove one
 * group. Each endpoint forwards straight to the injected JobGroupAPI and wraps the result in a 200
 * response. Responses are negotiated between JSON and XML from the Accept header, and the write
 * endpoints accept either format as the request body. Only the write endpoints carry @Auditing
 * annotations, whose templates pull values from the call.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.JobGroupAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobGroupDTO;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({"ROLE_USER"})
@AuditingType(targetType = "JobGroup")
@RestController
@RequestMapping(path="/jobgroup-resource", produces= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JobGroupResource {
	
	// Field injection leaves this null unless the controller is created by Spring.
	@Autowired
	private JobGroupAPI jobGroupAPI;
	
	@GetMapping(path = "/visit-all")
    public ResponseEntity<?> visitAll() throws SQLException {
        return ok(jobGroupAPI.getAll());
    }

	// The busentityuid query parameter is required, so a request without it gets a 400 from Spring
	// before the API is reached.
	@GetMapping(path = "/visit-jobgroup-by-entityuid")
	public ResponseEntity<?> visitJobGroupByEntityUid(@RequestParam(name = "busentityuid") String busEntityUid) throws SQLException {
		return ok(jobGroupAPI.getJobGroupByBusEntityUid(busEntityUid));
	}
	
	@GetMapping(path = "/visit-jobgroup-by-jobgroupuid")
	public ResponseEntity<?> visitJobGroupUid(@RequestParam(name = "jobgroupuid") String jobgroupuid) throws SQLException {
		return ok(jobGroupAPI.getJobGroupByUid(jobgroupuid));
	}
	
	// The uid template reads the group uid from the request-body DTO, and the description passes
	// that same uid to getJobGroupDesc.
	@Auditing(action=Action.Add,level=Level.HIGH, parameterUid="${p1.getJobgroupuid()}", parameterDescription = "#{getJobGroupDesc('${p1.getJobgroupuid()}')}")
	@PostMapping(path = "/create-jobgroup", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createJobGroup(@RequestBody JobGroupDTO jobGroupDto) throws SQLException {
		return ok(jobGroupAPI.createJobGroup(jobGroupDto));
	}
	
	// The edit audit uses the whole DTO as its description instead of resolving a description by
	// uid as create does.
	@Auditing(action=Action.Edit,level=Level.HIGH, parameterUid="${p1.getJobgroupuid()}", parameterDescription="${p1}")
	@PutMapping(path = "/edit-jobgroup", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editJobGroup(@RequestBody JobGroupDTO jobGroupDto) throws SQLException {
		return ok(jobGroupAPI.updateJobGroup(jobGroupDto));
	}
	
	// quickEvaluate is set here alongside a ${q1} reference; every ${q...} reference in these
	// controllers sits on an annotation with quickEvaluate = true.
	@Auditing(action=Action.Delete,level=Level.HIGH, parameterUid="${p1}", parameterDescription = "#{getJobGroupDesc('${q1}')}", quickEvaluate = true)
	@DeleteMapping(path = "/remove-jobgroup")
	public ResponseEntity<?> removeJobGroup(@RequestParam(name = "jobgroupuid") String jobgroupuid) throws SQLException {
		// Deletion has no result to send, so the reply is an empty 200 built by ok().build(),
		// while an SQLException from the API escapes the handler instead.
		jobGroupAPI.deleteJobGroupByUid(jobgroupuid);
		return ok().build();
	}
}
