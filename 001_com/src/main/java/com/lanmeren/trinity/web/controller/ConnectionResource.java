/*
 * Serves connections and their categories over REST under /connection-resource for ROLE_USER
 * callers. Each handler makes one call on the injected ConnectionAPI, using its path variables,
 * query or form parameters, or JSON/XML body, and wraps the result with status 200. Mutating
 * handlers carry @Auditing, whose p1, p2 and p3 expressions follow parameter order; the
 * class-level audit target is Connection, and the category handlers override it with
 * ConnectionCategory. Move and copy accept an optional category segment and fall back to
 * single-argument API overloads. Category create and edit each come as a JSON/XML and form-encoded
 * pair on one path.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.ConnectionCategoryDTO;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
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

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "Connection")
@RestController
@RequestMapping(path = "/connection-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class ConnectionResource {

	// Injected by Spring and used by every handler; the handlers keep no other state.
	@Autowired
	private ConnectionAPI  conAPI;

	// Spring runs this for each WebDataBinder of this controller; the call passes no field names,
	// so the list it sets is empty.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	/**
	 * Delete a connection by connection UID.
	 * 
	 * @param connectionUid
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getConnectionName('${q1}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-connection/{connectionUid}")
	public ResponseEntity<?> removeConnection(@PathVariable String connectionUid) throws SQLException {
		// The audit description resolves the connection name from the uid, with quickEvaluate set
		// as in the other name-resolving deletes.
		return ResponseEntity.ok(conAPI.removeConnection(connectionUid));
	}

	/**
	 * Move a connection to another category by connection UID.
	 * 
	 * @param connectionUid, categoryUid
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Move, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "[#{getConnectionName('${p2}')}] Move to [#{getConnectionCategoryName('${p1}')}]")
	@GetMapping(path = {"/move-connection/{categoryUid}/{connectionUid}","/move-connection/{connectionUid}"})
	public ResponseEntity<?> moveConnection(@PathVariable(required = false, name = "categoryUid") String categoryUid,
			@PathVariable("connectionUid") String connectionUid) throws SQLException {
		// A category counts as given only when it is non-null and, after trimming, is neither
		// empty nor the literal text null; for example, /move-connection/null/C7 and
		// /move-connection/C7 both reach moveConnection(C7), while /move-connection/K2/C7 calls
		// moveConnection(K2, C7).
		if(null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			// Both branches HTML-encode the String that the API returns.
			return ResponseEntity.ok(Encode.forHtml(conAPI.moveConnection(categoryUid, connectionUid)));
		}else {
			return ResponseEntity.ok(Encode.forHtml(conAPI.moveConnection(connectionUid)));
		}
	}
	
	/**
	 * Copy a connection to another category by connection UID.
	 * 
	 * @param connectionUid, categoryUid
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Duplicate, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "[#{getConnectionName('${p2}')}] Copy to [#{getConnectionCategoryName('${p1}')}.${p3.connectionname}]")
	@PostMapping(path = {"/copy-connection/{categoryUid}/{connectionUid}","/copy-connection/{connectionUid}"},
				 consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> copyConnection(@PathVariable(required = false, name = "categoryUid") String categoryUid,
			@PathVariable("connectionUid") String connectionUid, 
			@RequestBody ConnectionDTO conDto) 
			throws SQLException {
		// Uses the same category test as moveConnection, and the body goes to either overload; the
		// audit description appends the body's connectionname after the target category name.
		// Unlike move, copy returns its result without HTML encoding.
		if(null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(conAPI.copyConnection(categoryUid, connectionUid, conDto));
		}else {
			return ResponseEntity.ok(conAPI.copyConnection(connectionUid, conDto));
		}
	}

	/**
	 * Retrieve a connection by connection UID.
	 * 
	 * @param connectionUid
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-connection-by-connectionuid/{connectionUid}")
	public ResponseEntity<?> visitConnectionByConnectionUid(@PathVariable String connectionUid) throws SQLException {
		// The DTO is returned as is; if the API gives null, ok(null) still answers 200 with an
		// empty body.
		ConnectionDTO conDto = conAPI.getConnectionByConnectionUid(connectionUid);
		return ResponseEntity.ok(conDto);
	}

	/**
	 * Retrieve dbtype by connection UID.
	 * 
	 * @param connectionUid
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-dbtype-by-connectionuid/{connectionUid}")
	public ResponseEntity<?> vistDBTypeByConnectionUid(@PathVariable String connectionUid) throws SQLException {
		// The db type from the API passes through FortifyUtil.getOriginArg before it is wrapped,
		// which makes this the only read handler here that transforms its result.
		return ResponseEntity.ok(FortifyUtil.getOriginArg(conAPI.getDBTypeByConnectionUid(connectionUid)));
	}
	
	/**
	 * Retrieve a connection by specific connection name.
	 * 
	 * @param connectionName
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-connection-by-connectionname/{connectionName}")
	public ResponseEntity<?> visitConnectionByConnectionName(@PathVariable String connectionName) throws SQLException {
		// Name-based counterpart of the uid lookup; the name comes from a URL-decoded path
		// segment.
		ConnectionDTO conDto = conAPI.getConnectionByConnectionName(connectionName);
		return ResponseEntity.ok(conDto);
	}

	/**
	 * Retrieve connections by specific type.
	 * 
	 * @param connectionType
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-connections-by-connectiontype/{connectionType}")
	public ResponseEntity<?> visitConnectionsByConnectionType(@PathVariable String connectionType) throws SQLException {
		// The type string goes unchanged to getConnectionsByType, and no check on allowed values
		// happens here.
		return ResponseEntity.ok(conAPI.getConnectionsByType(connectionType));
	}

	/**
	 * Retrieve connections by category UID.
	 * 
	 * @param categoryUid
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-connections-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitConnectionsByCategoryUid(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(conAPI.getConnectionsByCategoryUid(categoryUid));
	}
	
	/**
	 * Retrieve connections without connection category.
	 * 
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-connections-without-category")
	public ResponseEntity<?> visitConnectionsWithoutCategory() throws SQLException {
		// Takes no input; the API decides which connections count as having no category.
		return ResponseEntity.ok(conAPI.getConnectionsWithoutCategory());
	}

	/**
	 * Retrieve all connections.
	 * 
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-all-connections")
	public ResponseEntity<?> visitAllConnection() throws SQLException {
		return ResponseEntity.ok(conAPI.getAllConnections());
	}

	/**
	 * Create a connection category.
	 * 
	 * @param categoryDto
	 * @return
	 * @throws SQLException
	 */
	@Auditing(targetType = "ConnectionCategory",action = Action.Add, level = Level.HIGH, parameterUid = "${p1.conncategoryuid}", parameterDescription = "${p1.conncategoryname}")
	@PostMapping(path = "/create-category", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createCategory(@RequestBody ConnectionCategoryDTO categoryDto) throws SQLException {
		// This is the JSON/XML variant. Both create methods share /create-category, so Spring
		// chooses between them by the request Content-Type. The audit uid reads conncategoryuid
		// from the body.
		return ResponseEntity.ok(conAPI.createCategory(categoryDto));
	}

	// This is the form-encoded variant, and both parameters are required. Here p1 is
	// conncategoryname and p2 the description, so the audit record carries those raw values.
	@Auditing(targetType = "ConnectionCategory",action = Action.Add, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/create-category", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> createCategory(@RequestParam String conncategoryname, @RequestParam String description)
			throws SQLException {
		// Only the name and description are set on the new DTO; its other fields keep their
		// defaults when createCategory sees it.
		ConnectionCategoryDTO categoryDto = new ConnectionCategoryDTO();
		categoryDto.conncategoryname = conncategoryname;
		categoryDto.description = description;
		return ResponseEntity.ok(conAPI.createCategory(categoryDto));
	}

	/**
	 * Edit a connection category by category UID.
	 * 
	 * @param categoryUid, categoryDto
	 * @return
	 * @throws SQLException
	 */
	@Auditing(targetType = "ConnectionCategory",action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.conncategoryname}")
	@PostMapping(path = "/edit-category/{categoryUid}", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editCategory(@PathVariable String categoryUid,
			@RequestBody ConnectionCategoryDTO categoryDto) throws SQLException {
		// The edit result is a String and is HTML-encoded before return, as in the form variant
		// below.
		return ResponseEntity.ok(Encode.forHtml(conAPI.editCategory(categoryUid, categoryDto)));
	}

	// Form counterpart of editCategory, chosen by Content-Type; as in the form create, p2 is the
	// raw description string.
	@Auditing(targetType = "ConnectionCategory",action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/edit-category/{categoryUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> editCategory(@PathVariable String categoryUid, @RequestParam String conncategoryname,
			@RequestParam String description) throws SQLException {
		ConnectionCategoryDTO categoryDto = new ConnectionCategoryDTO();
		categoryDto.conncategoryname = conncategoryname;
		categoryDto.description = description;
		return ResponseEntity.ok(Encode.forHtml(conAPI.editCategory(categoryUid, categoryDto)));
	}

	/**
	 * Delete a connection category by category UID.
	 * 
	 * @param categoryUid
	 * @return
	 * @throws SQLException
	 */
	@Auditing(targetType = "ConnectionCategory",action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getConnectionCategoryName('${q1}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-category/{categoryUid}")
	public ResponseEntity<?> removeCategory(@PathVariable String categoryUid) throws SQLException {
		// The audit description resolves the category name from its uid, with quickEvaluate set
		// like the other name-resolving deletes.
		return ResponseEntity.ok(conAPI.removeCategory(categoryUid));
	}

	/**
	 * Retrieve a connection category by category UID.
	 * 
	 * @param categoryUid
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-category-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitCategoryByCategoryUid(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(conAPI.getCategoryByCategoryUid(categoryUid));
	}
	
	/**
	 * Retrieve all connection categories.
	 * 
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-all-categories")
	public ResponseEntity<?> visitAllCategories() throws SQLException {
		// Returns all categories in one response, with no paging.
		return ResponseEntity.ok(conAPI.getAllCategories());
	}
	
}
