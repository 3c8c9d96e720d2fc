/*
 * Exposes REST endpoints under /permission-resource that add, edit, remove and look up access
 * rights of five kinds (functional, job, alias, agent and connection) by passing each request to
 * the injected PermissionAPI. Write endpoints take a JSON or XML list of AccessRightDTO and carry
 * an Auditing annotation. Lookups take a people or object uid from the path and are not audited.
 * Every handler makes one API call and wraps its result in a 200 response. The list-based job,
 * alias, agent and connection writes first HTML-escape that result with Encode.forHtml; the
 * functional writes, the uid-based removals and all lookups return it unchanged.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.PermissionAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.AccessRightDTO;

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
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@Secured("ROLE_USER")
@AuditingType(targetType = "AccessRight")
@RestController
@RequestMapping(path = "/permission-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class PermissionResource {
	// Field-injected by Spring and the only collaborator, so what each endpoint returns, and when
	// it raises SQLException, is decided inside PermissionAPI.
	@Autowired
	private PermissionAPI accessAPI;

	// Takes a list body in JSON or XML; Spring rejects any other Content-Type with 415 before this
	// method runs. The list is handed over unchanged in a single call, and a SQLException
	// propagates to Spring's exception handling instead of producing a 200.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Add function permissions [${p1}]")
	@PostMapping(path = "/add-functional-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addFunctionalPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.addFunctionalPermissions(accessDto));
	}

	// Same shape as the add handler, differing only in the API method and the Edit audit action,
	// so a body of three DTOs reaches editFunctionalPermissions as one three-element list in one
	// call.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Edit function permissions [${p1}]")
	@PostMapping(path = "/edit-functional-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editFunctionalPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.editFunctionalPermissions(accessDto));
	}
	
	// Mapped to POST, so the list travels in the request body, while the audit action is still
	// Delete.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete function permissions [${p1}]")
	@PostMapping(path = "/remove-functional-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> removeFunctionalPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.removeFunctionalPermissions(accessDto));
	}
	
	// Removes by a single uid taken from the path and is mapped to GET. Unlike the list-based
	// writes, its audit annotation also sets parameterUid, using the same ${p1} placeholder the
	// list templates use in their descriptions.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Delete function permissions by peopleuid")
	@GetMapping(path = "/remove-functional-permissions-by-peopleuid/{peopleUid}")
	public ResponseEntity<?> removeFunctionalPermissionsByPeopleUid(@PathVariable String peopleUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.removeFunctionalPermissionsByPeopleUid(peopleUid));
	}
	
	// Lookup with no audit annotation. The path segment is passed verbatim, and whatever type the
	// API returns is serialized as JSON or XML.
	@GetMapping(path = "/visit-functional-permissions-by-peopleuid/{peopleUid}")
	public ResponseEntity<?> visitFunctionalPermissionsByPeopleUid(@PathVariable String peopleUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.getFunctionalPermissionsByPeopleUid(peopleUid));
	}

	// Same lookup, keyed by object uid instead of people uid; neither lookup escapes its result.
	@GetMapping(path = "/visit-functional-permissions-by-objectuid/{objectUid}")
	public ResponseEntity<?> visitFunctionalPermissionsByObjectUid(@PathVariable String objectUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.getFunctionalPermissionsByObjectUid(objectUid));
	}
	
	// Audited like the functional add, but the escaped result is a single string, so the JSON or
	// XML body carries text rather than a structured object.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Add job permissions [${p1}]")
	@PostMapping(path = "/add-job-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addJobPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		// Encode.forHtml accepts only a String, so this API result must be a String. The client
		// receives entity-escaped text, for example "<" arrives as "&lt;".
		return ResponseEntity.ok(Encode.forHtml(accessAPI.addJobPermissions(accessDto)));
	}

	// Follows the job add handler: one API call with the whole list, then HTML escaping of its
	// String result.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Edit job permissions [${p1}]")
	@PostMapping(path = "/edit-job-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editJobPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(Encode.forHtml(accessAPI.editJobPermissions(accessDto)));
	}
	
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete job permissions [${p1}]")
	@PostMapping(path = "/remove-job-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> removeJobPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(Encode.forHtml(accessAPI.removeJobPermissions(accessDto)));
	}
	
	// Job removal by uid is keyed by object uid, whereas functional removal is keyed by people
	// uid. Its result is returned without the HTML escaping that the list-based job writes apply.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Delete job permissions by objectuid")
	@GetMapping(path = "/remove-job-permissions-by-objectuid/{objectUid}")
	public ResponseEntity<?> removeJobPermissionsByObjectUid(@PathVariable String objectUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.removeJobPermissionsByObjectUid(objectUid));
	}
	
	// The job lookups mirror the functional ones: an unaudited GET per key, with the result
	// returned unescaped.
	@GetMapping(path = "/visit-job-permissions-by-peopleuid/{peopleUid}")
	public ResponseEntity<?> visitJobPermissionsByPeopleUid(@PathVariable String peopleUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.getJobPermissionsByPeopleUid(peopleUid));
	}
	
	@GetMapping(path = "/visit-job-permissions-by-objectuid/{objectUid}")
	public ResponseEntity<?> visitJobPermissionsByObjectUid(@PathVariable String objectUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.getJobPermissionsByObjectUid(objectUid));
	}
	
	// Alias permissions have add and remove endpoints but no edit endpoint. Both escape the String
	// result, so an ampersand in it comes back as &amp;.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Add alias permissions [${p1}]")
	@PostMapping(path = "/add-alias-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addAliasPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(Encode.forHtml(accessAPI.addAliasPermissions(accessDto)));
	}
	
	// Audited as a Delete like the other list removals; the escaped API result is the whole
	// response body.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete alias permissions [${p1}]")
	@PostMapping(path = "/remove-alias-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> removeAliasPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(Encode.forHtml(accessAPI.removeAliasPermissions(accessDto)));
	}
	
	// Alias lookups are unaudited and, unlike the alias writes, return the API result as an object
	// without escaping.
	@GetMapping(path = "/visit-alias-permissions-by-peopleuid/{peopleUid}")
	public ResponseEntity<?> visitAliasPermissionsByPeopleUid(@PathVariable String peopleUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.getAliasPermissionsByPeopleUid(peopleUid));
	}
	
	@GetMapping(path = "/visit-alias-permissions-by-objectuid/{objectUid}")
	public ResponseEntity<?> visitAliasPermissionsByObjectUid(@PathVariable String objectUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.getAliasPermissionsByObjectUid(objectUid));
	}

	// Agent and connection endpoints repeat the alias pattern: list-based add and remove with
	// escaped String results, plus two unescaped lookups.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Add agent permissions [${p1}]")
	@PostMapping(path = "/add-agent-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addAgentPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(Encode.forHtml(accessAPI.addAgentPermissions(accessDto)));
	}
	
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete agent permissions [${p1}]")
	@PostMapping(path = "/remove-agent-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> removeAgentPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(Encode.forHtml(accessAPI.removeAgentPermissions(accessDto)));
	}
	
	
	// Looks agent permissions up by people uid; the object-uid variant below differs only in the
	// key and the API method.
	@GetMapping(path = "/visit-agent-permissions-by-peopleuid/{peopleUid}")
	public ResponseEntity<?> visitAgentPermissionsByPeopleUid(@PathVariable String peopleUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.getAgentPermissionsByPeopleUid(peopleUid));
	}
	
	@GetMapping(path = "/visit-agent-permissions-by-objectuid/{objectUid}")
	public ResponseEntity<?> visitAgentPermissionsByObjectUid(@PathVariable String objectUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.getAgentPermissionsByObjectUid(objectUid));
	}

	// Connection add: the whole list goes in one API call and the String result is escaped before
	// it is returned.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Add connection permissions [${p1}]")
	@PostMapping(path = "/add-connection-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addConnectionPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(Encode.forHtml(accessAPI.addConnectionPermissions(accessDto)));
	}
	
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete connection permissions [${p1}]")
	@PostMapping(path = "/remove-connection-permissions", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> removeConnectionPermissions(@RequestBody List<AccessRightDTO> accessDto) throws SQLException
	{		
		return ResponseEntity.ok(Encode.forHtml(accessAPI.removeConnectionPermissions(accessDto)));
	}
	
	// Connection lookups close the set; like every lookup in this class they carry no audit
	// annotation.
	@GetMapping(path = "/visit-connection-permissions-by-peopleuid/{peopleUid}")
	public ResponseEntity<?> visitConnectionPermissionsByPeopleUid(@PathVariable String peopleUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.getConnectionPermissionsByPeopleUid(peopleUid));
	}
	
	@GetMapping(path = "/visit-connection-permissions-by-objectuid/{objectUid}")
	public ResponseEntity<?> visitConnectionPermissionsByObjectUid(@PathVariable String objectUid) throws SQLException
	{		
		return ResponseEntity.ok(accessAPI.getConnectionPermissionsByObjectUid(objectUid));
	}
}
