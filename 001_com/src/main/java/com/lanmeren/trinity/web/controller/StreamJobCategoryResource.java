package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobCategoryAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.model.streamjob.StreamJobCategoryDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;
import java.util.Set;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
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
 * Every endpoint in this class requires ROLE_USER. The Accept header selects JSON or XML, and each
 * handler answers 200 with the API's result.
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "StreamJobCategory")
@RestController
@RequestMapping(path = "/streamjobcategory-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class StreamJobCategoryResource {

	@Autowired
	private StreamJobCategoryAPI streamJobCategoryAPI;

	// The array is empty, so query and form binding keeps every field. JSON bodies read with
	// @RequestBody do not pass through this list.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		final String[] disAllowedFields = new String[] {};
		binder.setDisallowedFields(disAllowedFields);
	}

	/**
	 * Retrieve all job categories.
	 *
	 * @return The job categories with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@GetMapping(path = "/visit-all-streamjobcategories")
	public ResponseEntity<?> visitAllJobCategorys() throws SQLException {
		return ResponseEntity.ok(streamJobCategoryAPI.getAllJobCategory());
	}

	/**
	 * Retrieve job category by category UID.
	 *
	 * @param categoryuid The UID of the category to retrieve.
	 * @return The job category with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@GetMapping(path = "/visit-streamjobcategory-by-categoryuid/{categoryuid}")
	public ResponseEntity<?> visitJobCategoryByUid(@PathVariable String categoryuid) throws SQLException {
		return ResponseEntity.ok(streamJobCategoryAPI.getJobCategoryByUid(categoryuid));
	}

	/**
	 * Retrieve job categories by multiple category UIDs.
	 *
	 * @param categoryuids A set of category UIDs to retrieve.
	 * @return The job categories with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@PostMapping(path = "/visit-streamjobcategories-by-categoryuids")
	public ResponseEntity<?> getJobCategorysByUids(@RequestBody Set<String> categoryuids) throws SQLException {
		// The body is a JSON array, and duplicate UIDs collapse into a single Set entry. An empty
		// array yields an empty set.
		return ResponseEntity.ok(streamJobCategoryAPI.getJobCategoryByUids(categoryuids));
	}

	/**
	 * Retrieve job categories by parent UID.
	 *
	 * @param parentuid The UID of the parent category.
	 * @return The job categories with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@GetMapping(path = "/visit-streamjobcategories-by-parentuid/{parentuid}")
	public ResponseEntity<?> getJobCategoryByParentUid(@PathVariable String parentuid) throws SQLException {

		return ResponseEntity.ok(streamJobCategoryAPI.getJobCategoryByParent(parentuid));
	}

	/**
	 * Insert a new job category.
	 *
	 * @param jobCategoryDTO The job category data to insert.
	 * @return The insert result with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.categoryuid}", parameterDescription = "${p1.categoryname}")
	@PostMapping(path = "/insert-streamjobcategory")
	public ResponseEntity<?> insertJobCategory(@RequestBody StreamJobCategoryDTO jobCategoryDTO) throws SQLException {
		// The audit uid is the categoryuid exactly as the client sent it in the body. The
		// description is the body's categoryname.
		return ResponseEntity.ok(streamJobCategoryAPI.insertJobCategory(jobCategoryDTO));
	}

	/**
	 * Update an existing job category by category UID.
	 *
	 * @param categoryuid    The UID of the category to update.
	 * @param jobCategoryDTO The updated job category data.
	 * @return The update result with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.categoryname}")
	@PostMapping(path = "/edit-streamjobcategory/{categoryuid}")
	public ResponseEntity<?> editJobCategoryByUid(@PathVariable String categoryuid,
			@RequestBody StreamJobCategoryDTO jobCategoryDTO) throws SQLException {
		// The category to change is named by the path, and the audit uid follows the path too. The
		// audit description still reads categoryname from the body.
		return ResponseEntity.ok(streamJobCategoryAPI.editJobCategoryByUid(categoryuid, jobCategoryDTO));
	}

	// Both the audit uid and description are the raw category UID, not a resolved name. parentuid
	// is a required query parameter, so leaving it out gives 400.
	@Auditing(action = Action.Move, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p1}", quickEvaluate = true)

	@PatchMapping(path = "move-streamjobcategory/{categoryUid}")
	public ResponseEntity<?> moveStreamJobCategoryByCategoryUid(@PathVariable String categoryUid,
			@RequestParam(name = "parentuid") String parentUid, User user) throws SQLException {
		// The API result is HTML-escaped before it is returned, so "a<b" reaches the client as
		// "a&lt;b". Clients must unescape it to get the raw text.
		return ResponseEntity.ok(Encode.forHtml(streamJobCategoryAPI.moveJobCategoryByUid(categoryUid, parentUid, user)));
	}

	/**
	 * Remove a job category by category UID.
	 *
	 * @param categoryuid The UID of the category to remove.
	 * @return The removal result with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getStreamJobCategoryName('${q1}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-streamjobcategory-by-categoryuid/{categoryuid}")
	public ResponseEntity<?> removeJobCategoryByUid(@PathVariable String categoryuid) throws SQLException {
		return ResponseEntity.ok(streamJobCategoryAPI.removeJobCategoryByUid(categoryuid));
	}

	/**
	 * Recursively remove a job category by category UID.
	 *
	 * @param categoryuid The UID of the category to remove.
	 * @return The removal result with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getStreamJobCategoryName('${q1}')}:recursively", quickEvaluate = true)
	@GetMapping(path = "/remove-streamjobcategory-recursively-by-categoryuid/{categoryuid}")
	public ResponseEntity<?> removeJobCategoryRecursivelyByUid(@PathVariable String categoryuid) throws SQLException {
		// The ":recursively" suffix in the audit description is what separates this entry from the
		// single-category removal above.
		return ResponseEntity.ok(streamJobCategoryAPI.removeJobCategoryRecursivelyByUid(categoryuid));
	}
}
