/*
 * Serves exclude-frequency records under /exclude-frequency-resource, along with three kinds of
 * exclusion lists tied to them: jobs, job flows and frequencies. Each handler makes one call to
 * the injected ExcludeFrequencyAPI and returns the result with status 200. Write handlers are
 * marked @Deprecated but stay mapped and carry HIGH-level audit annotations; edit and the list
 * writes HTML-encode the String the API returns. Read handlers are unaudited and return API
 * results unchanged. Exclusions are read by the exclude frequency's uid in the path but written as
 * a list in the request body.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ExcludeFrequencyAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.ExcludeFrequencyDTO;
import com.lanmeren.trinity.web.model.FreqExcludeDTO;
import com.lanmeren.trinity.web.model.JobExcludeDTO;
import com.lanmeren.trinity.web.model.JobFlowExcludeDTO;

import java.sql.SQLException;
import java.util.List;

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
import org.springframework.web.bind.annotation.RestController;

/**
 * ExcludeFrequencyResource is exposed as a REST API resource. In this class, it
 * includes the following endpoints. 
 * Manage Exclude Frequency : '/create-exclude-frequency' '/create-global-exclude-frequency'
 * '/edit-exclude-frequency/{excludeFrequencyUid}'
 * '/remove-exclude-frequency/{excludeFrequencyUid}'
 * '/visit-exclude-frequency-by-excludefrequencyuid/{excludeFrequencyUid}'
 * '/visit-exclude-frequency-by-excludefrequencyname/{excludeFrequencyName}'
 * '/visit-all-exclude-frequency' 
 * Manage Job Exclude : '/add-job-exclude' 
 * '/remove-job-exclude'
 * '/visit-job-exclude-by-excludefrequencyuid/{excludeFrequencyUid}'
 * Manage Job Flow Exclude: '/add-jobflow-exclude' 
 * '/remove-jobflow-exclude'
 * '/visit-jobflow-exclude-by-excludefrequencyuid/{excludeFrequencyUid}'
 * '/visit-jobdag-exclude-by-excludefrequencyuid/{excludeFrequencyUid}'
 * Manage Frequency Exclude: '/add-frequency-exclude'
 * '/remove-frequency-exclude'
 * '/visit-frequency-exclude-by-excludefrequencyuid/{excludeFrequencyUid}'
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "ExcludeFrequency")
@RestController
@RequestMapping(path = "/exclude-frequency-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class ExcludeFrequencyResource {
	
	// Shared by every handler; Spring injects it once, so the controller holds no per-request
	// state of its own.
	@Autowired
	private ExcludeFrequencyAPI excludeAPI;
	
	// The empty array disallows no field names for binders created in this controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[]{});
	}
	
	/**********************************************************
	 * Manage Exclude Frequency
	 **********************************************************/

	@Deprecated
	@Auditing(action = Action.Add, level=Level.HIGH, parameterUid="${p1.excludefrequencyuid}", parameterDescription="${p1.excludefrequencyname}")
	@PostMapping(path = "/create-exclude-frequency", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createExcludeFrequency(@RequestBody ExcludeFrequencyDTO excludeDto) throws SQLException {
		// The audit uid is read from ${p1.excludefrequencyuid} and the description from
		// ${p1.excludefrequencyname}; the API result goes back without HTML encoding.
		return ResponseEntity.ok( excludeAPI.createExcludeFrequency(excludeDto));
	}
	
	// Goes to the API's global create method rather than createExcludeFrequency; its audit uses
	// ${p1} itself as uid, not a property of it.
	@Deprecated
	@Auditing(action = Action.Add, level=Level.HIGH, parameterUid="${p1}", parameterDescription="${p1.excludefrequencyname}")
	@PostMapping(path = "/create-global-exclude-frequency", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createGlobalExcludeFrequency(@RequestBody ExcludeFrequencyDTO excludeDto) throws SQLException {
		return ResponseEntity.ok( excludeAPI.createGlobalExcludeFrequency(excludeDto));
	}
	
	@Deprecated
	@Auditing(action = Action.Edit, level=Level.HIGH, parameterUid="${p1}", parameterDescription="${p2}")
	@PostMapping(path = "/edit-exclude-frequency/{excludeFrequencyUid}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editExcludeFrequency(@PathVariable("excludeFrequencyUid") String excludeFrequencyUid,
			@RequestBody ExcludeFrequencyDTO excludeDto) throws SQLException {
		// Encode.forHtml accepts a String, so editExcludeFrequency returns one; markup characters
		// in it, such as < and &, reach the client escaped.
		return ResponseEntity.ok(Encode.forHtml(excludeAPI.editExcludeFrequency(excludeFrequencyUid, excludeDto)));
	}

	// The audit description is the getExcludeFrequencyName expression over q1, and this is the
	// only audit in this class that sets quickEvaluate. Removal is mapped to GET, with the uid in
	// the path.
	@Deprecated
	@Auditing(action = Action.Delete, level=Level.HIGH, parameterUid="${p1}", parameterDescription="#{getExcludeFrequencyName('${q1}')}", quickEvaluate=true)
	@GetMapping(path = "/remove-exclude-frequency/{excludeFrequencyUid}")
	public ResponseEntity<?> removeExcludeFrequency(@PathVariable("excludeFrequencyUid") String excludeFrequencyUid)
			throws SQLException {
		return ResponseEntity.ok( excludeAPI.removeExcludeFrequency(excludeFrequencyUid));
	}
	
	// Looks up one exclude frequency by the uid path segment, without auditing.
	@GetMapping(path = "/visit-exclude-frequency-by-excludefrequencyuid/{excludeFrequencyUid}")
	public ResponseEntity<?> visitExcludeFrequencyByExcludeFrequencyUid(
			@PathVariable("excludeFrequencyUid") String excludeFrequencyUid) throws SQLException {
		return ResponseEntity.ok( excludeAPI.getExcludeFrequencyByExcludeFrequencyUid(excludeFrequencyUid));
	}

	// Looks up by name instead; the name must fit in a single path segment, so it cannot contain
	// an unencoded slash.
	@GetMapping(path = "/visit-exclude-frequency-by-excludefrequencyname/{excludeFrequencyName}")
	public ResponseEntity<?> visitExcludeFrequencyByExcludeFrequencyName(
			@PathVariable("excludeFrequencyName") String excludeFrequencyName) throws SQLException {
		return ResponseEntity.ok( excludeAPI.getExcludeFrequencyByExcludeFrequencyName(excludeFrequencyName));
	}
	
	// Returns every exclude frequency from the API in one response, with no paging or filtering
	// here.
	@GetMapping(path = "/visit-all-exclude-frequency")
	public ResponseEntity<?> visitAllExcludeFrequency() throws SQLException {
		return ResponseEntity.ok( excludeAPI.getAllExcludeFrequency() );
	}

	/**********************************************************
	 * Manage Job Exclusion
	 **********************************************************/

	@Deprecated
	@Auditing(targetType = "JobExclude", action = Action.Add, level=Level.HIGH, parameterDescription="${p1}")
	@PostMapping(path = "/add-job-exclude", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> addJobExclude(@RequestBody List<JobExcludeDTO> jobExcludesDto) throws SQLException {
		// Takes a list body, for example two JobExcludeDTO entries in one JSON array, and passes
		// it whole to the API in one call. The audit sets targetType JobExclude instead of the
		// class-level ExcludeFrequency and records ${p1} as the description with no uid.
		return ResponseEntity.ok(Encode.forHtml(excludeAPI.addJobExclude(jobExcludesDto)));
	}
	
	@Deprecated
	@Auditing(targetType = "JobExclude", action = Action.Delete, level=Level.HIGH, parameterDescription="${p1}")
	@PostMapping(path = "/remove-job-exclude", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> removeJobExclude(@RequestBody List<JobExcludeDTO> jobExcludesDto) throws SQLException {
		// Mirrors addJobExclude: same list body and audit target, recorded as Delete, and the
		// String result is HTML-encoded the same way.
		return ResponseEntity.ok(Encode.forHtml(excludeAPI.removeJobExclude(jobExcludesDto)));
	}	
	
	@GetMapping(path = "/visit-job-exclude-by-excludefrequencyuid/{excludeFrequencyUid}")
	public ResponseEntity<?> visitJobExcludeByExcludeFrequencyUid(@PathVariable("excludeFrequencyUid") String excludeFrequencyUid) throws SQLException {
		// Reads job exclusions for one exclude frequency by the uid path segment, not by the body
		// list that the writes use.
		return ResponseEntity.ok(excludeAPI.getJobExclude(excludeFrequencyUid));
	}

	/**********************************************************
	 * Manage JobFlow Exclusion
	 **********************************************************/

	@Deprecated
	@Auditing(targetType = "JobFlowExclude", action = Action.Add, level=Level.HIGH, parameterDescription="${p1}")
	@PostMapping(path = "/add-jobflow-exclude", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> addJobFlowExclude(@RequestBody List<JobFlowExcludeDTO> jobFlowExcludesDto) throws SQLException {
		// Same shape as the job exclusion add, but for JobFlowExcludeDTO lists, audited under
		// targetType JobFlowExclude.
		return ResponseEntity.ok(Encode.forHtml(excludeAPI.addJobFlowExclude(jobFlowExcludesDto)));
	}
	
	@Deprecated
	@Auditing(targetType = "JobFlowExclude", action = Action.Delete, level=Level.HIGH, parameterDescription="${p1}")
	@PostMapping(path = "/remove-jobflow-exclude", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> removeJobFlowExclude(@RequestBody List<JobFlowExcludeDTO> jobFlowExcludesDto) throws SQLException {
		// Deletes the listed job-flow exclusions in one API call and returns the encoded String
		// result.
		return ResponseEntity.ok(Encode.forHtml(excludeAPI.removeJobFlowExclude(jobFlowExcludesDto)));
	}	
	
	@GetMapping(path = "/visit-jobflow-exclude-by-excludefrequencyuid/{excludeFrequencyUid}")
	public ResponseEntity<?> visitJobFlowExcludeByExcludeFrequencyUid(@PathVariable("excludeFrequencyUid") String excludeFrequencyUid) throws SQLException {
		// This read and the jobdag read below take the same excludeFrequencyUid but call separate
		// API methods, getJobFlowExclude and getJobDAGExclude.
		return ResponseEntity.ok(excludeAPI.getJobFlowExclude(excludeFrequencyUid));
	}
	
	@GetMapping(path = "/visit-jobdag-exclude-by-excludefrequencyuid/{excludeFrequencyUid}")
	public ResponseEntity<?> visitJobDAGExcludeByExcludeFrequencyUid(@PathVariable("excludeFrequencyUid") String excludeFrequencyUid) throws SQLException {
		// Returns the API's jobdag exclusions for the uid unchanged, with status 200.
		return ResponseEntity.ok(excludeAPI.getJobDAGExclude(excludeFrequencyUid));
	}
	
	/**********************************************************
	 * Manage Frequency Exclusion
	 **********************************************************/

	@Deprecated
	@Auditing(targetType = "FreqExclude", action = Action.Add, level=Level.HIGH, parameterDescription="${p1}")
	@PostMapping(path = "/add-frequency-exclude", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> addFreqExclude(@RequestBody List<FreqExcludeDTO> freqExcludesDto) throws SQLException {
		// Frequency exclusions follow the job pattern: a FreqExcludeDTO list in the body, audited
		// under targetType FreqExclude with only a description.
		return ResponseEntity.ok(Encode.forHtml(excludeAPI.addFreqExclude(freqExcludesDto)));
	}
	
	@Deprecated
	@Auditing(targetType = "FreqExclude", action = Action.Delete, level=Level.HIGH, parameterDescription="${p1}")
	@PostMapping(path = "/remove-frequency-exclude", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> removeFreqExclude(@RequestBody List<FreqExcludeDTO> freqExcludesDto) throws SQLException {
		// Removes the listed frequency exclusions in one API call; the String it returns is
		// HTML-encoded before it is sent.
		return ResponseEntity.ok(Encode.forHtml(excludeAPI.removeFreqExclude(freqExcludesDto)));
	}	
	
	@GetMapping(path = "/visit-frequency-exclude-by-excludefrequencyuid/{excludeFrequencyUid}")
	public ResponseEntity<?> visitFreqExcludeByExcludeFrequencyUid(@PathVariable("excludeFrequencyUid") String excludeFrequencyUid) throws SQLException {
		// Reads frequency exclusions for one exclude frequency, keyed by the uid path segment.
		return ResponseEntity.ok(excludeAPI.getFreqExclude(excludeFrequencyUid));
	}
}
