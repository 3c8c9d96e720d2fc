/*
 * Exposes file sources and their categories as REST endpoints under /filesource-resource: create,
 * edit, move, copy, remove and read. Each handler forwards its input to one FileSourceAPI instance
 * and wraps the result in a 200 response. Create and edit each have two handlers per path, chosen
 * by Content-Type. JSON or XML bodies bind straight to a DTO, while form-encoded requests are
 * first copied field by field into a DTO by the private converters. Where a category uid is
 * optional, a missing, blank or literal "null" value selects the API overload that takes no
 * category.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.FileSourceAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.FileSourceCategoryDTO;
import com.lanmeren.trinity.web.model.FileSourceDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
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

@Secured({ "ROLE_USER" })
@AuditingType(targetType="FileSource")
@RestController
@RequestMapping(path = "/filesource-resource", produces = { "application/json", "application/xml" })
public class FileSourceResource {

	// This is built with new rather than injected, so it is not a Spring bean. The controller
	// holds this one instance, and every request shares it along with any state it keeps.
	private FileSourceAPI fileAPI = new FileSourceAPI();

	@InitBinder
	public void disAllowedFields(WebDataBinder dataBinder) {
		// The empty array blocks no field. It applies only to request-parameter binding, not to
		// @RequestBody DTOs.
		String[] disallowed = {};
		dataBinder.setDisallowedFields(disallowed);
	}

	// The audit uid and name come from fields of the body DTO, so they are whatever the client
	// sent.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p2.filesourceuid}", parameterDescription = "${p2.filesourcename}")
	@PostMapping(path = "/create-filesource/{categoryUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createFileSource(@PathVariable(required=false) String categoryUid, @RequestBody FileSourceDTO fileDto) throws SQLException {
		// A missing, blank or literal "null" segment means no category. For example,
		// "/create-filesource/null" and "/create-filesource/%20" both reach the one-argument
		// createFileSource, while "/create-filesource/c1" passes "c1", untrimmed, to the
		// two-argument overload. The same test appears in the form variant, moveFileSource and
		// copyFileSource, so a change here must be made in all four.
		if ((null == categoryUid || categoryUid.trim().equals("")) || categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(fileAPI.createFileSource(fileDto));
		} else {
			return ResponseEntity.ok(fileAPI.createFileSource(categoryUid, fileDto));
		}
	}

	// This handler shares its path with the JSON/XML handler and is picked only for form-encoded
	// requests, so the two consumes lists must not overlap.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${r.getBody()}", parameterDescription = "${p2}")
	@PostMapping(path = "/create-filesource/{categoryUid}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> createFileSource(@PathVariable(required=false) String categoryUid, @RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		// The form is converted before the category test, so a bad numeric field fails the request
		// whatever the category is.
		FileSourceDTO fileDto = convertParamToFileSourceDTO(formParams);
		if ((null == categoryUid || categoryUid.trim().equals("")) || categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(fileAPI.createFileSource(fileDto));
		} else {
			return ResponseEntity.ok(fileAPI.createFileSource(categoryUid, fileDto));
		}
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/edit-filesource/{fileSourceUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editFileSource(@PathVariable String fileSourceUid, @RequestBody FileSourceDTO fileDto) throws SQLException {
		// The result is HTML-escaped before it is returned; for example, "<" becomes "&lt;".
		return ResponseEntity.ok(Encode.forHtml(fileAPI.editFileSource(fileSourceUid, fileDto)));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/edit-filesource/{fileSourceUid}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> editFileSource(@PathVariable String fileSourceUid, @RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		// The form variant applies the same HTML escaping as the JSON edit, after its form has
		// been converted.
		FileSourceDTO fileDto = convertParamToFileSourceDTO(formParams);
		return ResponseEntity.ok(Encode.forHtml(fileAPI.editFileSource(fileSourceUid, fileDto)));
	}

	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getFilesourceName('${q1}')}", quickEvaluate=true)
	@GetMapping(path = "/remove-filesource/{fileSourceUid}")
	public ResponseEntity<?> removeFileSource(@PathVariable String fileSourceUid) throws SQLException {
		return ResponseEntity.ok(fileAPI.removeFileSource(fileSourceUid));
	}

	@Auditing(action = Action.Move, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "[#{getFilesourceName('${p2}')}] Move to [#{getFilesourceCategoryName('${p1}')}]")
	@GetMapping(path = "/move-filesource/{categoryUid}/{fileSourceUid}")
	public ResponseEntity<?> moveFileSource(@PathVariable(name="categoryUid",required=false) String categoryUid, @PathVariable("fileSourceUid") String fileSourceUid) throws SQLException {
		// A blank or "null" category calls the one-argument moveFileSource. Both branches
		// HTML-escape the result, as the edits do.
		if ((null == categoryUid || categoryUid.trim().equals("")) || categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(Encode.forHtml(fileAPI.moveFileSource(fileSourceUid)));
		} else {
			return ResponseEntity.ok(Encode.forHtml(fileAPI.moveFileSource(categoryUid, fileSourceUid)));
		}
	}

	// The audit description combines the current source name, the target category name looked up
	// from the path, and the new name from the body DTO's filesourcename.
	@Auditing(action = Action.Duplicate, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "[#{getFilesourceName('${p2}')}] Copy to [#{getFilesourceCategoryName('${p1}')}.${p3.filesourcename}]")
	@PostMapping(path = "/copy-filesource/{categoryUid}/{fileSourceUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> copyFileSource(
			@PathVariable(name="categoryUid", required=false) String categoryUid,
			@PathVariable("fileSourceUid") String fileSourceUid, 
			@RequestBody FileSourceDTO fileDto
			) throws SQLException {
		if ((null == categoryUid || categoryUid.trim().equals("")) || categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(fileAPI.copyFileSource(fileSourceUid, fileDto));
		} else {
			return ResponseEntity.ok(fileAPI.copyFileSource(categoryUid, fileSourceUid, fileDto));
		}
	}

	@GetMapping(path = "/visit-filesource-by-filesourceuid/{fileSourceUid}")
	public ResponseEntity<?> visitFileSourceByFileSourceUid(@PathVariable String fileSourceUid) throws SQLException {
		return ResponseEntity.ok(fileAPI.getFileSourceByFileSourceUid(fileSourceUid));
	}

	@GetMapping(path = "/visit-filesource-by-filesourcename/{fileSourceName}")
	public ResponseEntity<?> visitConnectionByConnectionName(@PathVariable String fileSourceName) throws SQLException {
		return ResponseEntity.ok(fileAPI.getFileSourceByFileSourceName(fileSourceName));
	}

	@GetMapping(path = "/visit-filesources-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitConnectionsByCategoryUid(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(fileAPI.getFileSourcesByCategoryUid(categoryUid));
	}

	@GetMapping(path = "/visit-filesources-without-category")
	public ResponseEntity<?> visitFileSourcesWithoutCategory() throws SQLException {
		return ResponseEntity.ok(fileAPI.getFileSourcesWithoutCategory());
	}

	@GetMapping(path = "/visit-all-filesources")
	public ResponseEntity<?> visitAllFileSources() throws SQLException {
		return ResponseEntity.ok(fileAPI.getAllFileSources());
	}

	// The audit uid is read from the body's fscategoryuid, so it is what the client supplied.
	@Auditing(targetType="FileSourceCategory", action = Action.Add, level = Level.HIGH, parameterUid = "${p1.fscategoryuid}", parameterDescription = "${p1.fscategoryname}")
	@PostMapping(path = "/create-category", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createCategory(@RequestBody FileSourceCategoryDTO categoryDto) throws SQLException {
		return ResponseEntity.ok(fileAPI.createCategory(categoryDto));
	}

	@Auditing(targetType="FileSourceCategory", action = Action.Add, level = Level.HIGH, parameterUid = "${r.getBody()}", parameterDescription = "${p1}")
	@PostMapping(path = "/create-category", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> createCategory(@RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		// The converter copies only name and description, so a category created through a form
		// carries no uid from the request.
		FileSourceCategoryDTO categoryDto = convertParamToFileSourceCategoryDTO(formParams);
		return ResponseEntity.ok(fileAPI.createCategory(categoryDto));
	}

	// This method-level @Secured replaces the class-level rule. Only ADMIN, MANAGER or EDITOR may
	// edit a category through JSON/XML; the form-encoded edit below carries the same rule.
	@Auditing(targetType="FileSourceCategory", action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@Secured({ "ROLE_ADMIN", "ROLE_MANAGER", "ROLE_EDITOR" })
	@PostMapping(path = "/edit-category/{categoryUid}", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editCategory(@PathVariable String categoryUid, @RequestBody FileSourceCategoryDTO categoryDto) throws SQLException {
		// The result is HTML-escaped, the same as in the file source edits.
		return ResponseEntity.ok(Encode.forHtml(fileAPI.editCategory(categoryUid, categoryDto)));
	}

	@Auditing(targetType="FileSourceCategory", action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@Secured({ "ROLE_ADMIN", "ROLE_MANAGER", "ROLE_EDITOR" })
	@PostMapping(path = "/edit-category/{categoryUid}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> editCategory(@PathVariable String categoryUid, @RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		FileSourceCategoryDTO categoryDto = convertParamToFileSourceCategoryDTO(formParams);
		// Same escaping as the JSON category edit. The category uid comes from the path because
		// the converter never reads one.
		return ResponseEntity.ok(Encode.forHtml(fileAPI.editCategory(categoryUid, categoryDto)));
	}

	@Auditing(targetType="FileSourceCategory", action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getFilesourceCategoryName('${q1}')}", quickEvaluate=true)
	@GetMapping(path = "/remove-category/{categoryUid}")
	public ResponseEntity<?> removeCategory(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(fileAPI.removeCategory(categoryUid));
	}

	@GetMapping(path = "/visit-category-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitCategoryByCategoryUid(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(fileAPI.getCategoryByCategoryUid(categoryUid));
	}

	@GetMapping(path = "/visit-all-categories")
	public ResponseEntity<?> visitAllCategories() throws SQLException {
		return ResponseEntity.ok(fileAPI.getAllCategories());
	}

	// Each form key is copied into the DTO field of the same name. getFirst takes the first value
	// of a repeated key and returns null for a missing one, so absent text fields end up null.
	// Keys must match exactly, including the double underscore in "txdate__format".
	private FileSourceDTO convertParamToFileSourceDTO(MultiValueMap<String, String> formParams) throws SQLException {
		FileSourceDTO fileDto = new FileSourceDTO();
		fileDto.filesourceuid = formParams.getFirst("filesourceuid");
		fileDto.filesourcename = formParams.getFirst("filesourcename");
		fileDto.description = formParams.getFirst("description");
		fileDto.filetrigger = formParams.getFirst("filetrigger");
		fileDto.receive_dir = formParams.getFirst("receive_dir");
		fileDto.target_dir = formParams.getFirst("target_dir");
		fileDto.complete_dir = formParams.getFirst("complete_dir");
		fileDto.corrupt_dir = formParams.getFirst("corrupt_dir");
		fileDto.duplicate_dir = formParams.getFirst("duplicate_dir");
		fileDto.error_dir = formParams.getFirst("error_dir");
		fileDto.filename = formParams.getFirst("filename");
		fileDto.pattern = formParams.getFirst("pattern");
		// The five numeric fields are required. Integer.valueOf throws NumberFormatException on
		// null, "" or non-digits, so a form without start_position fails before any API call. "42"
		// becomes 42 and "-1" becomes -1.
		fileDto.start_position = Integer.valueOf(formParams.getFirst("start_position"));
		fileDto.end_position = Integer.valueOf(formParams.getFirst("end_position"));
		fileDto.filetype = formParams.getFirst("filetype");
		fileDto.min_file = Integer.valueOf(formParams.getFirst("min_file"));
		fileDto.max_file = Integer.valueOf(formParams.getFirst("max_file"));
		fileDto.timeout = Integer.valueOf(formParams.getFirst("timeout"));
		fileDto.check_duplicate = formParams.getFirst("check_duplicate");
		fileDto.filter_duplicate = formParams.getFirst("filter_duplicate");
		fileDto.checkrow = formParams.getFirst("checkrow");
		fileDto.bypass_zero = formParams.getFirst("bypass_zero");
		fileDto.ftpget = formParams.getFirst("ftpget");
		fileDto.txdate_end_pos = formParams.getFirst("txdate_end_pos");
		fileDto.ftp_connection_uid = formParams.getFirst("ftp_connection_uid");
		fileDto.ftp_post_action = formParams.getFirst("ftp_post_action");
		fileDto.trigger_job_uid = formParams.getFirst("trigger_job_uid");
		fileDto.sftp = formParams.getFirst("sftp");
		fileDto.checksum = formParams.getFirst("checksum");
		fileDto.ftp_move_dir = formParams.getFirst("ftp_move_dir");
		fileDto.txdate__format = formParams.getFirst("txdate__format");
		fileDto.checksum_fe = formParams.getFirst("checksum_fe");
		fileDto.passive = formParams.getFirst("passive");
		fileDto.ftp_binary = formParams.getFirst("ftp_binary");
		fileDto.txdate_start_pos = formParams.getFirst("txdate_start_pos");
		fileDto.checksum_alg = formParams.getFirst("checksum_alg");
		fileDto.ftp_remote_dir = formParams.getFirst("ftp_remote_dir");
		return fileDto;
	}

	// Only fscategoryname and description are read. Edits supply the category uid through the path
	// instead.
	private FileSourceCategoryDTO convertParamToFileSourceCategoryDTO(MultiValueMap<String, String> formParams) throws SQLException {
		FileSourceCategoryDTO categoryDto = new FileSourceCategoryDTO();
		categoryDto.fscategoryname = formParams.getFirst("fscategoryname");
		categoryDto.description = formParams.getFirst("description");
		return categoryDto;
	}
}
