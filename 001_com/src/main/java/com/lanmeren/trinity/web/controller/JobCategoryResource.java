/*
 * Exposes job category operations over HTTP under /category-resource. Each handler passes its path
 * variables, query parameters or body to one shared JobCategoryAPI and wraps the result in a 200
 * response. Handlers that create, edit, move, copy or delete carry @Auditing metadata whose
 * placeholder expressions draw on the method's arguments, while the read handlers carry none. Some
 * results go through Encode.forHtml before being returned and the rest are returned as the API
 * produced them.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobCategoryAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobCategoryDTO;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Because these annotations sit on the class, the role check covers every handler below, and each
 * response is negotiated as JSON or XML from the produces list.
 */
@Secured({ "ROLE_USER" })
@AuditingType(targetType = "JobCategory")
@RestController
@RequestMapping(path = "/category-resource", produces = { "application/json", "application/xml" })
public class JobCategoryResource {

	// Injected by Spring and shared by all requests; the controller keeps no per-request data of
	// its own.
	@Autowired
	private JobCategoryAPI categoryAPI;

	// Runs for each binder this controller creates; since no names are passed, no field is put on
	// the disallowed list.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	/* C */
	@Auditing(
			action = Action.Add,
			level = Level.HIGH,
			parameterUid = "${p2.categoryuid}",
			parameterDescription = "${p2.categoryname}"
			)
	@PostMapping(
			path = "/create-category/{entityUid}",
			consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createCategory(@PathVariable String entityUid, @RequestBody JobCategoryDTO categoryDto)
			throws SQLException {
		// The p2 placeholders in the audit metadata line up with categoryDto, the second
		// parameter, so reordering the parameters would change what they point at.
		return ResponseEntity.ok(categoryAPI.createCategory(entityUid, categoryDto));
	}
	
	/* U */
	@Auditing(
			action = Action.Edit,
			level = Level.HIGH,
			parameterUid = "${p2}",
			parameterDescription = "${p3}"
			)
	@PostMapping(
			path = "/edit-category/{entityUid}/{categoryUid}",
			consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editCategory(
			@PathVariable(name = "entityUid") String entityUid,
			@PathVariable(name = "categoryUid") String categoryUid,
			@RequestBody JobCategoryDTO categoryDto) throws SQLException {
		
		// The API result is HTML-encoded here, so a returned value such as <b> reaches the client
		// as &lt;b&gt;; createCategory skips this step.
		return ResponseEntity.ok(Encode.forHtml(categoryAPI.editCategory(entityUid, categoryUid, categoryDto)));
	}

	/* D */
	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobCategoryDesc('${q1}')}",
			quickEvaluate = true
			)
	@GetMapping(path = "/remove-category/{categoryUid}")
	public ResponseEntity<?> removeCategory(@PathVariable String categoryUid) throws SQLException {
		// A GET that removes a category; it shares the name removeCategory with the DELETE handler
		// at the end of the class, and Java tells the two apart by their parameter lists.
		return ResponseEntity.ok(categoryAPI.removeCategory(categoryUid));
	}

	/* U */
	@Auditing(
			action = Action.Move,
			level = Level.HIGH,
			parameterUid = "${p2}",
			parameterDescription = "[#{getJobCategoryDesc('${q2}')}] Move to [#{getJobCategoryDesc('${p2}')}]",
			quickEvaluate = true
			)
	@PatchMapping(path = "/move-category")
	public ResponseEntity<?> moveCategory(@RequestParam(name = "targetbusentityuid") String targetBusEntityUid,
			@RequestParam(name = "categoryuid") String categoryUid) throws SQLException {
		// The API call's result is not used; once the call returns without throwing, the handler
		// answers 200 with an empty body.
		categoryAPI.moveCategory(targetBusEntityUid, categoryUid);
		
		return ResponseEntity.ok().build();
	}

	/* R */
	@GetMapping(path = "check-enable-inactivate/{categoryUid}")
	public ResponseEntity<?> checkEnableInactivate(@PathVariable String categoryUid,
			@RequestParam Boolean activate,
			User user) throws SQLException {
		// activate is a required query parameter, so a request without it fails binding and never
		// reaches this call.
		return ResponseEntity.ok(categoryAPI.checkEnableInactivate(categoryUid, activate, user));
	}

	/* R */
	@GetMapping(path = "/visit-category-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitCategoryByCategoryUid(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(categoryAPI.getCategoryByCategoryUid(categoryUid));
	}

	/* R */
	@GetMapping(path = "visit-category-by-categoryname/{entityName}/{categoryName}")
	public ResponseEntity<?> visitCategoryByCategoryName(
			@PathVariable(name = "entityName") String entityName,
			@PathVariable(name = "categoryName") String categoryName)
			throws SQLException {
		return ResponseEntity.ok(categoryAPI.getCategoryByCategoryName(entityName, categoryName));
	}

	/* R */
	@GetMapping(path = "/visit-categories-by-categoryname/{categoryName}")
	public ResponseEntity<?> visitCategoriesByCategoryName(@PathVariable String categoryName) throws SQLException {
		return ResponseEntity.ok(categoryAPI.getCategoriesByCategoryName(categoryName));
	}

	/* R */
	@GetMapping(path = "/visit-all-categories")
	public ResponseEntity<?> visitAllCategories() throws SQLException {
		return ResponseEntity.ok(categoryAPI.getAllCategories());
	}

	/* R */
	@GetMapping(path = "/visit-categories-by-entityuid/{entityUid}")
	public ResponseEntity<?> visitCagegoriesByEntity(@PathVariable String entityUid) throws SQLException {
		return ResponseEntity.ok(categoryAPI.getCategoriesByEntity(entityUid));
	}

	/* R */
	@GetMapping(path = "/visit-categories-by-entityname/{entityName}")
	public ResponseEntity<?> visitCagegoriesByEntityName(@PathVariable String entityName) throws SQLException {
		// Sends the fixed string "%" as the category name, so this endpoint reuses the
		// two-argument lookup while taking only the entity name from the request.
		return ResponseEntity.ok(categoryAPI.getCategoriesByBusEntityNameAndCategoryName(entityName, "%"));
	}

	/* R */
	@GetMapping(path = "/visit-category-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitCategoryByJobUid(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(categoryAPI.getCategoryByJobUid(jobUid));
	}

	/* C */
	@Auditing(
			action = Action.Duplicate,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "[#{getJobCategoryDesc('${p1}')}] Copy to [#{getJobCategoryDesc('${r.getBody()}')}]"
			)
	@PostMapping(path = "/duplicate-category/{categoryUid}")
	public ResponseEntity<?> duplicateCategory(
			@PathVariable String categoryUid,
			@RequestParam(name = "targetbusentityuid") String targetBusEntityUid,
			@RequestParam(name = "targetcategoryuid") String targetCategoryUid,
			@RequestParam(name = "categoryname") String categoryName,
			@RequestParam(name = "domainuid", required = false) String domainUid,
			@RequestParam(name = "removefrequency") boolean removeFrequency,
			@RequestParam(name = "removeconnection") boolean removeConnection,
			HttpServletRequest request,
			User user) throws Exception {
		
		// domainUid is null when domainuid is absent, but both boolean flags are required. The
		// client address from RequestUtil.getIP and the user are passed along, and the returned
		// string is HTML-encoded before it is sent.
		return ResponseEntity.ok(Encode.forHtml(categoryAPI.duplicateCategory(
				categoryUid, targetBusEntityUid, targetCategoryUid, categoryName,
				domainUid, removeFrequency, removeConnection, RequestUtil.getIP(request), user)));
	}

	/* D */
	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "Remove [#{getJobCategoryDesc('${q1}')}] include under Job/Flow/JobDAG",
			quickEvaluate = true
			)
	@DeleteMapping(path = "/remove-category-and-under-jobs/{categoryUid}")
	public ResponseEntity<?> removeCategory(@PathVariable String categoryUid, User user) throws Exception {
		
		// Unlike the GET removeCategory above, this one is mapped to DELETE, also takes the user,
		// and returns the API result without encoding.
		return ResponseEntity.ok(categoryAPI.removeCategoryAndUnderJobs(categoryUid, user));
	}

}
