/*
 * Serves stream system alert log entries, each identified by an Integer logid, to ROLE_USER
 * callers. Queries fetch one entry, all entries, or a set filtered by six string filters (module,
 * ip, alert type, dismiss, start, end) that go unchanged to StreamSystemAlertAPI. The paging
 * variant also takes a page number, a row count and a sort list from the body. Edits and removals
 * are audited, either by logid or with a fixed description when many entries are affected.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamSystemAlertAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamSystemAlertDTO;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.util.List;
import java.util.Set;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "StreamSystemAlert")
@RestController
@RequestMapping(path = "/stream-system-alert-resource", produces = {MediaType.APPLICATION_JSON_VALUE,
        MediaType.APPLICATION_XML_VALUE})
public class StreamSystemAlertResource {
	
	// Sole collaborator: every handler forwards to it and returns its result with status 200.
	@Autowired
	private StreamSystemAlertAPI sysAlertAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
	    binder.setDisallowedFields();
	}

	// The unnamed @PathVariable binds by the Java parameter name, so logid must keep matching the
	// {logid} segment. A segment that is not an integer fails conversion before the API is called.
	@GetMapping(path = "/visit/{logid}")
	public ResponseEntity<?> visit(@PathVariable Integer logid){
		return ResponseEntity.ok(sysAlertAPI.get(logid));
	}
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll(){
		return ResponseEntity.ok(sysAlertAPI.getAll());
	}
	
	// Each @RequestParam is required by default, so a request that omits any of the six filters is
	// rejected before reaching getByConditions.
	@GetMapping(path = "/visit-by-conditions")
	public ResponseEntity<?> visitByConditions(@RequestParam String module,
			@RequestParam String ip, @RequestParam String alerttype,
			@RequestParam String dismiss, @RequestParam String start,
			@RequestParam String end){
		return ResponseEntity.ok(sysAlertAPI.getByConditions(module, ip, alerttype, dismiss, start, end));
	}
	
	// Mapped to POST because the sort list arrives in the body. Note the argument order in the API
	// call: orderList comes before pages and rows, unlike the order of the request parameters.
	@PostMapping(path = "/visit-by-conditions-paging")
	public ResponseEntity<?> visitByConditionsPaging(@RequestParam String module,
			@RequestParam String ip, @RequestParam String alerttype,
			@RequestParam String dismiss, @RequestParam String start,
			@RequestParam String end, @RequestParam Integer pages,
			@RequestParam Integer rows, @RequestBody List<OrderInfo> orderList){
		return ResponseEntity.ok(sysAlertAPI.getByConditionsPaging(module, ip, alerttype, dismiss, start, end, orderList, pages, rows));
	}
	
	@GetMapping(path = "/visit-existing-modules")
	public ResponseEntity<?> visitExistingModules(){
		return ResponseEntity.ok(sysAlertAPI.getExistingModules());
	}
	
	// p1 is the DTO, so the audited uid is the logid carried inside the body.
	@Auditing(action = Action.Edit, level = Level.HIGH,
			parameterUid = "${p1.logid}")
	@PostMapping(path = "/edit")
	public ResponseEntity<?> edit(@RequestBody StreamSystemAlertDTO dto){
		return ResponseEntity.ok(sysAlertAPI.update(dto));
	}
	
	// Received as a Set, so entries that are equal under the DTO's equals and hashCode collapse
	// into one before batchUpdate sees them.
	@Auditing(action = Action.Edit, level = Level.HIGH,
			parameterDescription = "Batch Edit")
	@PostMapping(path = "/batch-edit")
	public ResponseEntity<?> batchEdit(@RequestBody Set<StreamSystemAlertDTO> dtos){
		return ResponseEntity.ok(sysAlertAPI.batchUpdate(dtos));
	}
	
	// Although mapped to POST, logid is read as a request parameter rather than from the body, and
	// that value becomes the audited uid.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}")
	@PostMapping(path = "/remove")
	public ResponseEntity<?> remove(@RequestParam Integer logid){
		return ResponseEntity.ok(sysAlertAPI.remove(logid));
	}
	
	// Ids sent more than once collapse in the Set, so each logid reaches batchRemove at most once.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterDescription = "Batch Remove")
	@PostMapping(path = "/batch-remove")
	public ResponseEntity<?> batchRemove(@RequestBody Set<Integer> logids){
		return ResponseEntity.ok(sysAlertAPI.batchRemove(logids));
	}
	
	// Takes the same six required filters as visit-by-conditions and passes them to
	// removeByCondition in the same order. The audit keeps only the fixed description, not the
	// filter values.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterDescription = "Remove By Conditions")
	@PostMapping(path = "/remove-by-conditions")
	public ResponseEntity<?> removeByConditions(@RequestParam String module,
			@RequestParam String ip, @RequestParam String alerttype,
			@RequestParam String dismiss, @RequestParam String start,
			@RequestParam String end){
		return ResponseEntity.ok(sysAlertAPI.removeByCondition(module, ip, alerttype, dismiss, start, end));
	}
	
}
