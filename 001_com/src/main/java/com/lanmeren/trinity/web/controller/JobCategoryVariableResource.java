/*
 * Adds, removes and reads the variables attached to job categories under
 * /category-variable-resource, sending each request to one JobCategoryVariableAPI held by the
 * controller. The two write handlers take a list of variable DTOs in the body, are audited with
 * the first element's category uid, and HTML-encode the API result. The two reads return the API
 * result unchanged.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobCategoryVariableAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobCategoryVariableDTO;

import java.sql.SQLException;
import java.util.List;

import org.owasp.encoder.Encode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "JobCategoryVariable")
@RestController
@RequestMapping(path = "/category-variable-resource", produces = { "application/json", "application/xml" })
public class JobCategoryVariableResource {

	// Built with new rather than injected, so this single instance lives as long as the controller
	// bean and is shared by every request it serves.
	private JobCategoryVariableAPI varAPI = new JobCategoryVariableAPI();

	/* C */
	@Auditing(
			action = Action.Add,
			level = Level.HIGH,
			parameterUid = "${p1.get(0).categoryuid}",
			parameterDescription = "${p1}"
			)
	@PostMapping(
			path = "/add-variables-to-category",
			consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> addVariablesToCategory(@RequestBody List<JobCategoryVariableDTO> varsDto)
			throws SQLException {
		// The audit uid is read from element 0 only, so a list that mixes categories is recorded
		// under the first element's category. The encoded result turns characters such as & into
		// &amp;.
		return ResponseEntity.ok(Encode.forHtml(varAPI.addVariablesToCategory(varsDto)));
	}

	/* D */
	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1.get(0).categoryuid}",
			parameterDescription = "${p1}"
			)
	@PostMapping(
			path = "/remove-variables-from-category",
			consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> removeVariablesFromCategory(@RequestBody List<JobCategoryVariableDTO> varsDto)
			throws SQLException {
		// Same shape as the add handler: the same list body, the same audit expressions, and an
		// HTML-encoded result.
		return ResponseEntity.ok(Encode.forHtml(varAPI.removeVariablesFromCategory(varsDto)));
	}
	
	/* R */
	@GetMapping(path = "/visit-variable-by-categoryuid-and-varname/{categoryUid}/{varName}")
	public ResponseEntity<?> visitVariableByCategoryUidAndVarName(
			@PathVariable(name = "categoryUid") String categoryUid,
			@PathVariable(name = "varName") String varName)
			throws SQLException {
		// Both path variables are bound by explicit name, so the names in the path template must
		// match the names given in the annotations.
		return ResponseEntity.ok(varAPI.getVarByCategoryUidAndVarName(categoryUid, varName));
	}

	/* R */
	@GetMapping(path = "/visit-variables-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitVariablesByCategoryUid(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(varAPI.getVarByCategoryUid(categoryUid));
	}

}
