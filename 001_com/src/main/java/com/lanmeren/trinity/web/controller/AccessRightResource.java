/*
 * Exposes access-right management and permission checks over HTTP under /accessright-resource,
 * each handler turning request parameters and bodies into a single call on the injected
 * AccessRightAPI and returning the result in a 200 response. Write handlers (create, edit, delete,
 * their multi variants and the batch update) carry @Auditing annotations whose description
 * templates pull in request arguments by position, while read and check handlers are not audited.
 * Check handlers come in three forms: one uid with one right type, a set of uids, or one uid with
 * a list of right types. Job, flow and job-DAG checks share one API method and are told apart by a
 * type code. The export handler sends a spreadsheet built by the API back as a file download.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.AccessRightAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.AccessRightDTOEx;
import com.lanmeren.trinity.web.model.ExportAccessRightDTO;

import jakarta.validation.Valid;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured(value = {"ROLE_USER"})
@AuditingType(targetType = "AccessRight")
@RestController
@RequestMapping(path = "/accessright-resource", produces = {"application/json", "application/xml"})
public class AccessRightResource {

	// The only collaborator: all permission logic and every SQLException source sit behind it, and
	// the controller keeps no state of its own.
	@Autowired
	private AccessRightAPI accessRightAPI;

	// Runs before request binding for handlers in this controller.
	@InitBinder
    public void disAllowedFields(WebDataBinder binder) {
        // Called with no field names, so the disallowed list is empty and binding is not
        // restricted by field name.
        binder.setDisallowedFields();
    }
	
	// Placeholders follow parameter order: ${p1} is the uid set, ${p2} the object uid and ${p3}
	// the object type, which the #{...} expression upper-cases inside the audit text.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete #{'${p3}'.toUpperCase()} permissions [peopleuid=${p1}, objectuid=${p2}]")
	@DeleteMapping(path = "/multi-delete")
	public ResponseEntity<?> delete(@RequestParam(name = "peopleuid") Set<String> peopleUids, @RequestParam(name = "objectuid") String objectUid, @RequestParam(name = "objecttype") String objectType) throws SQLException {
		// peopleuid binds to a Set, so repeated values collapse:
		// peopleuid=a&peopleuid=a&peopleuid=b reaches the API as two uids. The response is an
		// empty 200, and a failure surfaces only as the SQLException propagating out.
		accessRightAPI.deleteAccessRights(peopleUids, objectUid, objectType);
		return ResponseEntity.ok().build();
	}
	
	// Takes the same query parameters as multi-delete, but peopleuid binds to a single String; the
	// audit template is identical, so both variants log the same description format.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete #{'${p3}'.toUpperCase()} permissions [peopleuid=${p1}, objectuid=${p2}]")
	@DeleteMapping(path = "/delete")
	public ResponseEntity<?> delete(@RequestParam(name = "peopleuid") String peopleUid, @RequestParam(name = "objectuid") String objectUid, @RequestParam(name = "objecttype") String objectType) throws SQLException {
		accessRightAPI.deleteAccessRight(peopleUid, objectUid, objectType);
		return ResponseEntity.ok().build();
	}
	
	// ${p1} is the whole body list and ${p3} the object type, because objectuid sits between them
	// in the signature.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Edit #{'${p3}'.toUpperCase()} permissions [${p1}]")
	@PutMapping(path = "/multi-edit", consumes = {"application/json", "application/xml"})
	public ResponseEntity<?> multiEdit(@Valid @RequestBody List<AccessRightDTOEx> accessRights, @RequestParam(name = "objectuid") String objectUid, @RequestParam(name = "objecttype") String objectType) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.editAccessRights(accessRights, objectUid, objectType));
	}
	
	// With no objectuid parameter the object type moves to second position, hence ${p2}; the DTO
	// itself must identify the target.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Edit #{'${p2}'.toUpperCase()} permissions [${p1}]")
	@PutMapping(path = "/edit", consumes = {"application/json", "application/xml"})
	public ResponseEntity<?> edit(@Valid @RequestBody AccessRightDTOEx accessRight, @RequestParam(name = "objecttype") String objectType) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.editAccessRight(accessRight, objectType));
	}
	
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Add #{'${p3}'.toUpperCase()} permissions [${p1}]")
	@PostMapping(path = "/multi-create", consumes = {"application/json", "application/xml"})
	public ResponseEntity<?> multiCreate(@Valid @RequestBody List<AccessRightDTOEx> accessRights, @RequestParam(name = "objectuid") String objectUid, @RequestParam(name = "objecttype") String objectType) throws SQLException {
		// Mirrors multi-edit: one shared object uid and type for the list, and the API's return
		// value becomes the response body.
		return ResponseEntity.ok(accessRightAPI.createAccessRights(accessRights, objectUid, objectType));
	}
	
	// As in edit, objecttype is the second argument, so the template uses ${p2}.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Add #{'${p2}'.toUpperCase()} permissions [${p1}]")
	@PostMapping(path = "/create", consumes = {"application/json", "application/xml"})
	public ResponseEntity<?> create(@Valid @RequestBody AccessRightDTOEx accessRight, @RequestParam(name = "objecttype") String objectType) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.createAccessRight(accessRight, objectType));
	}
	
	// Audited as an Add, with the object uid as the record uid and the body list rendered after
	// the word MERGE. Unlike the other writes, no consumes list limits the body media type.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "MERGE ${p2}")
	@PostMapping(path = "/batch-update-by-objectuid")
	public ResponseEntity<?> batchUpdateByObjectUID(@RequestParam String objectuid, @RequestBody List<AccessRightDTOEx> dtoList) throws SQLException{
		return ResponseEntity.ok(accessRightAPI.batchUpdateByObjectUID(objectuid, dtoList));
	}
	
	// Read-only lookups are not audited; each returns whatever the API lists for one person uid or
	// one object uid.
	@GetMapping(path = "/visit-by-peopleuid")
	public ResponseEntity<?> visitByPeopleUid(@RequestParam(name = "peopleuid") String peopleUid) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.getAccessRightsByPeopleUid(peopleUid));
	}
	
	@GetMapping(path = "/visit-by-objectuid")
	public ResponseEntity<?> visitByObjectUid(@RequestParam(name = "objectuid") String objectUid) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.getAccessRightsByObjectUid(objectUid));
	}
	
	// The User argument has no binding annotation, so it is supplied by whichever argument
	// resolver the application registers; it goes to the API together with the target uid and one
	// right type.
	@GetMapping(path = "/check-right")
	public ResponseEntity<?> checkRight(@RequestParam(name = "targetuid") String targetUid, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkRight(targetUid, user, rightType));
	}
	
	// The uids arrive as a set in the JSON or XML body instead of query parameters, and duplicates
	// collapse in the Set before the API sees them.
	@PostMapping(path = "/batch-check-right")
	public ResponseEntity<?> batchCheckRight(@RequestBody Set<String> targetUids, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.batchCheckRight(targetUids, user, rightType));
	}
	
	// Accepts GET or POST; on POST, @RequestParam also reads form-encoded body fields, so many
	// jobuid values can be sent that way. The three set-based endpoints here differ only in the
	// code passed to checkJobAndFlowsRight: "J" for jobs, "F" for flows, "D" for job DAGs.
	@RequestMapping(path = "/check-jobs-right", method = {RequestMethod.GET, RequestMethod.POST})
	public ResponseEntity<?> checkJobsAccessRight(@RequestParam(name = "jobuid") Set<String> jobUids, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobAndFlowsRight(jobUids, "J", user, rightType));
	}
	
	@RequestMapping(path = "/check-flows-right", method = {RequestMethod.GET, RequestMethod.POST})
	public ResponseEntity<?> checkFlowsAccessRight(@RequestParam(name = "flowuid") Set<String> flowUids, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobAndFlowsRight(flowUids, "F", user, rightType));
	}
	
	@RequestMapping(path = "/check-jobdags-right", method = {RequestMethod.GET, RequestMethod.POST})
	public ResponseEntity<?> checkJobDAGsAccessRight(@RequestParam(name = "jobdaguid") Set<String> jobDAGUids, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobAndFlowsRight(jobDAGUids, "D", user, rightType));
	}
	
	// Single-uid counterparts of the set checks above, using checkJobAndFlowRight with the same J,
	// F and D codes.
	@GetMapping(path = "/check-job-right")
	public ResponseEntity<?> checkJobAccessRight(@RequestParam(name = "jobuid") String jobUid, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobAndFlowRight(jobUid, "J", user, rightType));
	}
	
	@GetMapping(path = "/check-flow-right")
	public ResponseEntity<?> checkFlowAccessRight(@RequestParam(name = "flowuid") String flowUid, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobAndFlowRight(flowUid, "F", user, rightType));
	}
	
	@GetMapping(path = "/check-jobdag-right")
	public ResponseEntity<?> checkJobDAGAccessRight(@RequestParam(name = "jobdaguid") String jobDAGUid, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobAndFlowRight(jobDAGUid, "D", user, rightType));
	}
	
	// Category, mutex and pluginlet checks each call their own API method instead of passing a
	// type code.
	@GetMapping(path = "/check-category-right")
	public ResponseEntity<?> checkCategoryRight(@RequestParam(name = "targetuid") String targetUid, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobCategoryRight(targetUid, user, rightType));
	}
	
	@GetMapping(path = "/check-mutex-right")
	public ResponseEntity<?> checkMutexAccessRight(@RequestParam(name = "mutexuid") String mutexUid, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkMutexRight(mutexUid, user, rightType));
	}
	
	@GetMapping(path = "/check-pluginlet-right")
	public ResponseEntity<?> checkPluginletAccessRight(@RequestParam(name = "pluginletuid") String pluginletUid, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkPluginletRight(pluginletUid, user, rightType));
	}
	
	// Returns every access right in one unaudited call; no paging or filtering is applied here.
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		return ResponseEntity.ok(accessRightAPI.getAllAccessRights());
	}
	
	@PostMapping(path = "/export-accessright",consumes = {"application/json", "application/xml"})
	public ResponseEntity<?> exportAccessRight(@RequestBody ExportAccessRightDTO exportAccessRightDTO) throws SQLException {
		// Unpacks the DTO into the five arguments the API expects; the returned bytes are the
		// whole file, held in memory.
		byte[] data = accessRightAPI.exportAccessRight(exportAccessRightDTO.getViewName(),exportAccessRightDTO.getViewType(),exportAccessRightDTO.getTrinityAccessRights(),exportAccessRightDTO.getStreamDataAccessRights(),exportAccessRightDTO.getOtherAccessRights());
		// Wraps the bytes so Spring writes them directly as the response body.
		ByteArrayResource resource = new ByteArrayResource(data);
		// A new formatter per request keeps SimpleDateFormat, which is not thread-safe, out of
		// shared state.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		HttpHeaders httpHeaders = new HttpHeaders();
		// The file name is PermissionView- plus an eight-digit yyyyMMdd stamp of the server's
		// current date and an .xls extension; the attachment disposition asks the browser to
		// download the file rather than display it.
		httpHeaders.set(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + "PermissionView" + "-" + sdf.format(new Date()) + ".xls");
		// The content type is set explicitly to the Excel media type for this binary body.
		return ResponseEntity.ok().headers(httpHeaders)
				.contentType(MediaType.parseMediaType("application/vnd.ms-excel"))
				.body(resource);
	}
	
	// Takes no parameters; the API works out the current user on its own.
	@GetMapping(path = "/visit-accessright-by-user")
	public ResponseEntity<?> visitAccessrightByUser() throws SQLException {
		return ResponseEntity.ok(accessRightAPI.getAccessRightByUser());
	}
	// righttype binds to a List, so it may be repeated (righttype=1&righttype=2) or
	// comma-separated; all listed types are checked in one call for one target uid.
	@GetMapping(path = "/check-rights")
	public ResponseEntity<?> checkRights(@RequestParam(name = "targetuid") String targetUid, @RequestParam(name = "righttype") List<Integer> rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkRights(targetUid, user, rightType));
	}
	
	// The query parameter is categoryuid even though the Java variable is named targetUid.
	@GetMapping(path = "/check-category-rights")
	public ResponseEntity<?> checkCategoryRights(@RequestParam(name = "categoryuid") String targetUid, @RequestParam(name = "righttype") List<Integer> rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobCategoryRights(targetUid, user, rightType));
	}
	
	// List-of-types forms of the flow, job and job-DAG checks, reusing the F, J and D codes
	// through checkJobAndFlowRights.
	@GetMapping(path = "/check-flow-rights")
	public ResponseEntity<?> checkFlowAccessRights(@RequestParam(name = "flowuid") String flowUid, @RequestParam(name = "righttype") List<Integer> rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobAndFlowRights(flowUid, "F", user, rightType));
	}
	
	@GetMapping(path = "/check-job-rights")
	public ResponseEntity<?> checkJobAccessRights(@RequestParam(name = "jobuid") String jobUid, @RequestParam(name = "righttype") List<Integer> rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobAndFlowRights(jobUid, "J", user, rightType));
	}
	
	@GetMapping(path = "/check-jobdag-rights")
	public ResponseEntity<?> checkJobDAGAccessRights(@RequestParam(name = "jobdaguid") String jobDAGUid, @RequestParam(name = "righttype") List<Integer> rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkJobAndFlowRights(jobDAGUid, "D", user, rightType));
	}
	
	@GetMapping(path = "/check-mutex-rights")
	public ResponseEntity<?> checkMutexAccessRights(@RequestParam(name = "mutexuid") String mutexUid, @RequestParam(name = "righttype") List<Integer> rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkMutexRights(mutexUid, user, rightType));
	}
	
	// Binds categoryuid into a variable named mutexUid and passes it to the mutex-category check.
	@GetMapping(path = "/check-mutex-category-rights")
	public ResponseEntity<?> checkMutexCategoryAccessRights(@RequestParam(name = "categoryuid") String mutexUid, @RequestParam(name = "righttype") List<Integer> rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkMutexCategoryRights(mutexUid, user, rightType));
	}
	
	@GetMapping(path = "/check-pluginlet-rights")
	public ResponseEntity<?> checkPluginletAccessRights(@RequestParam(name = "pluginletuid") String pluginletUid, @RequestParam(name = "righttype") List<Integer> rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkPluginletRights(pluginletUid, user, rightType));
	}
	
	// Stream API checks follow the same pattern as the others: single type, list of types, and uid
	// set.
	@GetMapping(path = "/check-streamapi-right")
	public ResponseEntity<?> checkStreamApiAccessRight(@RequestParam(name = "streamapiuid") String streamapiUid, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkStreamApiRight(streamapiUid, user, rightType));
	}
	
	@GetMapping(path = "/check-streamapi-rights")
	public ResponseEntity<?> checkStreamApiAccessRights(@RequestParam(name = "streamapiuid") String streamApiUid, @RequestParam(name = "righttype") List<Integer> rightType,User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkStreamApiRights(streamApiUid, user, rightType));
	}
	
	// Accepts GET or POST like the other set-based checks; the uid set comes from repeated
	// streamapiuid parameters.
	@RequestMapping(path = "/check-streamapis-right", method = {RequestMethod.GET, RequestMethod.POST})
	public ResponseEntity<?> checkStreamApisAccessRight(@RequestParam(name = "streamapiuid") Set<String> StreamApiUids, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkStreamApisRight(StreamApiUids, user, rightType));
	}
	
	// Unlike most handlers here, this one and its list form declare no SQLException.
	@GetMapping(path = "/check-apiauth-right")
	public ResponseEntity<?> checkStreamApiAuthAccessRight(@RequestParam(name = "streamapiauthuid") String streamapiUid, @RequestParam(name = "righttype") Integer rightType, User user) {
		return ResponseEntity.ok(accessRightAPI.checkStreamApiAuthRight(streamapiUid, user, rightType));
	}
	
	@GetMapping(path = "/check-apiauth-rights")
	public ResponseEntity<?> checkStreamApiAuthAccessRights(@RequestParam(name = "streamapiauthuid") String streamApiUid, @RequestParam(name = "righttype") List<Integer> rightType,User user) {
		return ResponseEntity.ok(accessRightAPI.checkStreamApiAuthRights(streamApiUid, user, rightType));
	}
	
	// The body is a string-to-string map of targets, passed unchanged with one right type; what
	// its keys and values mean is decided by the API.
	@PostMapping(path = "/check-right-by-function-setting-opt4")
	public ResponseEntity<?> checkRightByFunctionSettingOpt4(@RequestBody Map<String, String> targets, @RequestParam(name = "righttype") Integer rightType, User user) throws SQLException {
		return ResponseEntity.ok(accessRightAPI.checkRightByFunctionSettingOpt4(targets, user, rightType));
	}
	
	// Set-based API-auth check, reachable by GET or POST, with the uids taken from repeated
	// streamapiauthuid parameters.
	@RequestMapping(path = "/check-apiauths-right", method = {RequestMethod.GET, RequestMethod.POST})
	public ResponseEntity<?> checkStreamApiAuthsAccessRight(@RequestParam(name = "streamapiauthuid") Set<String> StreamApiUids, @RequestParam(name = "righttype") Integer rightType, User user) {
		return ResponseEntity.ok(accessRightAPI.checkStreamApiAuthsRight(StreamApiUids, user, rightType));
	}


}
