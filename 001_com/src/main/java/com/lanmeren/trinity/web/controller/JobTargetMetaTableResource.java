/*
 * Exposes HTTP endpoints that list, add, edit and remove the target meta tables linked to a job,
 * each delegating in one call to the injected JobTargetMetaTableAPI. Create uses POST and edit
 * uses PUT, both with a JSON or XML body. Removal uses DELETE, either for one job and table pair
 * given in the path or for one job and a set of table uids given as query parameters. The write
 * and delete handlers carry HIGH-level Auditing annotations under the JobTargetMetaTable target
 * type, and every endpoint requires ROLE_USER. Unlike the other controllers here, this one
 * declares no InitBinder.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobTargetMetaTableAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobTargetMetaTableDTO;

import java.sql.SQLException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "JobTargetMetaTable")
@RestController
@RequestMapping(path = "/jobtargetmetatable-resource", produces = { "application/json", "application/xml" })
public class JobTargetMetaTableResource {
	
	@Autowired
	private JobTargetMetaTableAPI jobTargetMetaTableAPI;
	
	@GetMapping(path = "/visit-jobtargetmetatables-by-jobuid")
	public ResponseEntity<?> visitJobTargetMetaTablesByJobUid(@RequestParam(name="jobuid") String jobUid) throws SQLException 
    {
        // jobuid is a required query parameter rather than a path segment, so a request without it
        // fails binding with a client error.
        return ResponseEntity.ok(jobTargetMetaTableAPI.getJobTargetMetaTablesByJobUid(jobUid));
    }
	
	@Auditing(action=Action.Add , level=Level.HIGH, parameterUid="${p1.getJobuid()},${p1.getMetatableuid()}", parameterDescription="Job [#{getJobDesc('${p1.getJobuid()}')}] Add Target Table [#{getMetaTableDESC('${p1.getMetatableuid()}')}]")
	@PostMapping(path = "/create-jobtargetmetatable", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createJobTargetMetaTable(@RequestBody JobTargetMetaTableDTO jobTargetMetaTableDto) throws SQLException 
    {	
		// The API's return value becomes the response body unchanged, with no HTML escaping here.
		return ResponseEntity.ok(jobTargetMetaTableAPI.createJobTargetMetaTalbe(jobTargetMetaTableDto));
    }
	
	@Auditing(action=Action.Edit , level=Level.HIGH,parameterUid="${p1.getJobuid()},${p1.getMetatableuid()}", parameterDescription="Job [#{getJobDesc('${p1.getJobuid()}')}] Edit Target Table [#{getMetaTableDESC('${p1.getMetatableuid()}')}]")
	@PutMapping(path = "/edit-jobtargetmetatable", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editJobTargetMetaTable(@RequestBody JobTargetMetaTableDTO jobTargetMetaTableDto) throws SQLException 
    {	
		// Edit uses PUT where creation uses POST, and the API's return value is again the body
		// as-is.
		return ResponseEntity.ok(jobTargetMetaTableAPI.updateJobTargetMetaTable(jobTargetMetaTableDto));
    }

	@Auditing(action=Action.Delete , level=Level.HIGH,parameterUid="${p2}.${p1}", parameterDescription="Job [#{getJobDesc('${p2}')}] Delete Target Table [#{getMetaTableDESC('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-jobtargetmetatable/{metaTableUid}/{jobUid}")
	public ResponseEntity<?> removeJobTargetMetaTable(@PathVariable String metaTableUid, @PathVariable String jobUid) throws SQLException 
    {
        // The API takes the job uid first, so the arguments are swapped relative to their order in
        // the path, /{metaTableUid}/{jobUid}.
        jobTargetMetaTableAPI.deleteJobTargetMetaTablesByJobUidAndMetaTableUid(jobUid, metaTableUid);
        // The delete's outcome is not echoed: success is a 200 with an empty body, and an
        // SQLException propagates out of the handler instead.
        return ResponseEntity.ok().build();
    }

	@Auditing(action=Action.Delete , level=Level.HIGH,parameterUid="${p1}.${p2}", parameterDescription="Job [#{getJobDesc('${p1}')}] Delete Target Table [${q2}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-jobtargetmetatables-by-jobuid-and-metatableuids")
	public ResponseEntity<?> removeJobTargetMetaTablesByJobUidAndMetaTableUids(
			@RequestParam(name="jobuid") String jobUid,
            @RequestParam(name="metatableuid") Set<String> metaTableUids)
                    throws SQLException {
        // Repeated metatableuid values are collected into a Set, so duplicates collapse; for
        // example, ?jobuid=j&metatableuid=t1&metatableuid=t1 calls the API with j and {t1}.
        jobTargetMetaTableAPI.deleteJobTargetMetaTablesByJobUidAndMetaTableUids(jobUid, metaTableUids);
        return ResponseEntity.ok().build();
    }

}
