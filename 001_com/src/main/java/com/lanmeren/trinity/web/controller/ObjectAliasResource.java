/*
 * Manages aliases attached to a parent object, identified by a parent uid and an alias name.
 * Create and edit each have two handlers on the same path, and Spring picks one by Content-Type.
 * JSON or XML bodies bind straight into ObjectAliasDTO, while form-urlencoded requests go through
 * convertParamToObjectAliasDTO first; both then call the same API method, and the string result is
 * HTML-encoded. Reads fetch aliases by parent, by parent and name, all at once, or by parent
 * through one API method per kind of parent. Writes are audited at HIGH level against the
 * ObjectAlias target.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ObjectAliasAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.ObjectAliasDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.util.MultiValueMap;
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
@AuditingType(targetType = "ObjectAlias")
@RestController
@RequestMapping(path = "/alias-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class ObjectAliasResource {

	@Autowired
	private ObjectAliasAPI aliasAPI;
	
	// Runs as an @InitBinder for this controller; the empty array lists no disallowed field names,
	// so this hook itself blocks no fields.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[]{});
	}
	
	// This is the JSON/XML variant: the audit uid template names p1, and the description reads the
	// aliasname field of p2, the bound DTO.
	@Auditing(
			action = Action.Add, 
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "${p2.aliasname}"
			)
	@PostMapping(path = "/create-alias/{parentUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createAlias (
			@PathVariable String parentUid,
			@RequestBody ObjectAliasDTO aliasDto) throws SQLException {

		return ResponseEntity.ok(Encode.forHtml(this.aliasAPI.createObjectAlias(parentUid, aliasDto)));

	}
	
	// This is the form variant on the same path, which Spring routes here only for
	// application/x-www-form-urlencoded; its description uses p2 as a whole, the form map, rather
	// than a field.
	@Auditing(
			action = Action.Add, 
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "${p2}"
			)
	@PostMapping(path = "/create-alias/{parentUid}", consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE})
	public ResponseEntity<?> createAlias (
			@PathVariable String parentUid,
			@RequestParam MultiValueMap<String, String> formParams) throws SQLException {

		// The form map is turned into a DTO so both create variants call the API with the same
		// argument types.
		ObjectAliasDTO aliasDto = convertParamToObjectAliasDTO(formParams);
		
		return ResponseEntity.ok(Encode.forHtml(this.aliasAPI.createObjectAlias(parentUid, aliasDto)));

	}

	// Parent uid and alias name come from the path and the DTO from the body, and all three are
	// passed to the API.
	@Auditing(
			action = Action.Edit, 
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "${p2}"
			)
	@PostMapping(path = "/edit-alias/{parentUid}/{aliasName}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editAlias(
			@PathVariable(name="parentUid") String parentUid,
			@PathVariable(name="aliasName") String aliasName,
			@RequestBody ObjectAliasDTO aliasDto) throws SQLException {

		return ResponseEntity.ok(Encode.forHtml(this.aliasAPI.editObjectAlias(parentUid, aliasName, aliasDto)));

	}
	
	// This is the form variant of edit, chosen by the urlencoded Content-Type; it differs from the
	// body variant only in how the DTO is built.
	@Auditing(
			action = Action.Edit, 
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "${p2}"
			)
	@PostMapping(path = "/edit-alias/{parentUid}/{aliasName}", consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE})
	public ResponseEntity<?> editAlias(
			@PathVariable(name="parentUid") String parentUid,
			@PathVariable(name="aliasName") String aliasName,
			@RequestParam MultiValueMap<String, String> formParams) throws SQLException {

		// The form's own parentuid is copied into the DTO separately from the path's parentUid;
		// both reach the API, and neither overrides the other here.
		ObjectAliasDTO aliasDto = convertParamToObjectAliasDTO(formParams);
		
		return ResponseEntity.ok(Encode.forHtml(this.aliasAPI.editObjectAlias(parentUid, aliasName, aliasDto)));

	}
	
	// Both keys come from the path, and unlike create and edit, the API's result is returned
	// without HTML encoding.
	@Auditing(
			action = Action.Delete, 
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "${p2}"
			)
	@GetMapping(path = "/remove-alias/{parentUid}/{aliasName}")
	public ResponseEntity<?> removeAlias (
			@PathVariable(name="parentUid") String parentUid,
			@PathVariable(name="aliasName") String aliasName) throws SQLException {

		return ResponseEntity.ok(this.aliasAPI.removeObjectAlias(parentUid, aliasName));

	}
	
	// The path variables are named explicitly, so they bind regardless of whether parameter names
	// are kept in the compiled class.
	@GetMapping(path = "/visit-alias-by-parentuid-aliasname/{parentUid}/{aliasName}")
	public ResponseEntity<?> visitAliasByParentUidAndAliasName(
			@PathVariable(name="parentUid") String parentUid,
			@PathVariable(name="aliasName") String aliasName) throws SQLException {

		return ResponseEntity.ok(this.aliasAPI.getObjectAliasByParentUidAndAliasName(parentUid, aliasName));

	}
	
	@GetMapping(path = "/visit-alias-by-parentuid/{parentUid}")
	public ResponseEntity<?> visitAliasByParentUid(
			@PathVariable String parentUid) throws SQLException {
		
		return ResponseEntity.ok(this.aliasAPI.getObjectAliasByParentUid(parentUid));
		
	}
	
	@GetMapping(path = "/visit-all-alias")
	public ResponseEntity<?> visitAllAlias() throws SQLException {
		
		return ResponseEntity.ok(this.aliasAPI.getAllObjectAlias());
		
	}
	
	// This lookup and the next three each take a parent uid from the path and call a separate API
	// method, so each kind of parent is queried through its own method.
	@GetMapping(path = "/visit-agent-alias-by-parentuid/{parentUid}")
	public ResponseEntity<?> visitAliasByAgent(
			@PathVariable(name="parentUid") String parentUid) throws SQLException {

		return ResponseEntity.ok(this.aliasAPI.getObjectAliasByAgent(parentUid));

	}
	
	@GetMapping(path = "/visit-connection-alias-by-parentuid/{parentUid}")
	public ResponseEntity<?> visitAliasByConnection(
			@PathVariable(name="parentUid") String parentUid) throws SQLException {

		return ResponseEntity.ok(this.aliasAPI.getObjectAliasByConnection(parentUid));

	}
	
	@GetMapping(path = "/visit-frequency-alias-by-parentuid/{parentUid}")
	public ResponseEntity<?> visitAliasByFrequency(
			@PathVariable(name="parentUid") String parentUid) throws SQLException {

		return ResponseEntity.ok(this.aliasAPI.getObjectAliasByFrequency(parentUid));

	}
	
	@GetMapping(path = "/visit-domain-alias-by-parentuid/{parentUid}")
	public ResponseEntity<?> visitAliasByDomain(
			@PathVariable(name="parentUid") String parentUid) throws SQLException {

		return ResponseEntity.ok(this.aliasAPI.getObjectAliasByDomain(parentUid));

	}
	
	// Follows the same pattern as the lookups above but calls
	// getFileSourceObjectAliasesByParentUid, whose name departs from theirs.
	@GetMapping(path = "/visit-filesource-alias-by-parentuid/{parentUid}")
	public ResponseEntity<?> visitAliasByFileSource(
			@PathVariable(name="parentUid") String parentUid) throws SQLException {

		return ResponseEntity.ok(this.aliasAPI.getFileSourceObjectAliasesByParentUid(parentUid));

	}
	
	// Builds a DTO from six form keys using getFirst, so only the first value of a repeated key is
	// used and a missing key leaves its field null; for aliasname=a&aliasname=b the name becomes
	// a. Any other form keys are ignored.
	private ObjectAliasDTO convertParamToObjectAliasDTO(MultiValueMap<String, String> formParams) {
		
		ObjectAliasDTO aliasDto = new ObjectAliasDTO();
		
		aliasDto.aliasname = formParams.getFirst("aliasname");
		aliasDto.aliastype = formParams.getFirst("aliastype");
		aliasDto.description = formParams.getFirst("description");
		aliasDto.parentuid = formParams.getFirst("parentuid");
		aliasDto.targetname = formParams.getFirst("targetname");
		aliasDto.targetuid = formParams.getFirst("targetuid");
		
		return aliasDto;
	}
}
