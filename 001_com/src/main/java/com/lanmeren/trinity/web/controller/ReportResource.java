/*
 * Produces four reports under /report. Each is a POST whose ReportSearchDTO body goes to the
 * generateReport method of its own injected report API, and the result comes back in a 200
 * response. Responses are JSON only, unlike the other controllers here, so a request that accepts
 * only XML is refused with 406. All four handlers declare SQLException, which propagates from the
 * API unchanged.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ReportDMRecordAPI;
import com.lanmeren.trinity.lib.api.ReportJobDependencyAPI;
import com.lanmeren.trinity.lib.api.ReportJobRelationAPI;
import com.lanmeren.trinity.lib.api.ReportTaskStatusAPI;
import com.lanmeren.trinity.web.model.report.ReportSearchDTO;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/report", produces = MediaType.APPLICATION_JSON_VALUE)
@Secured("ROLE_USER")
public class ReportResource {

	@Autowired
	private ReportTaskStatusAPI reportTaskStatusAPI;

	@Autowired
	private ReportDMRecordAPI reportDMRecordAPI;

	@Autowired
	private ReportJobDependencyAPI reportJobDependencyAPI;

	@Autowired
	private ReportJobRelationAPI reportJobRelationAPI;

	@InitBinder
	public void disAllowedFields(final WebDataBinder binder) {
		// Called with no field names, so nothing is excluded. It applies to parameter binding, not
		// to the ReportSearchDTO bodies, which message converters read.
		binder.setDisallowedFields();
	}

	/**
	 * Report Task Status
	 * @param searchDTO
	 * @return
	 * @throws SQLException
	 */
	@PostMapping(path = "/visit-taskstatus")
	public ResponseEntity<?> visitTaskStatus(@RequestBody final ReportSearchDTO searchDTO) throws SQLException {
		// No consumes is set, so any Content-Type that a registered converter can read into
		// ReportSearchDTO is accepted.
		return ResponseEntity.ok(reportTaskStatusAPI.generateReport(searchDTO));
	}

	/**
	 * Report DM Record
	 * @param searchDTO
	 * @return
	 * @throws SQLException
	 */
	@PostMapping(path = "/visit-dmrecord")
	public ResponseEntity<?> visitDMRecord(@RequestBody final ReportSearchDTO searchDTO) throws SQLException {
		return ResponseEntity.ok(reportDMRecordAPI.generateReport(searchDTO));
	}

	/**
	 * Report Job Dependency
	 * @param searchDTO
	 * @return
	 * @throws SQLException
	 */
	@PostMapping(path = "/visit-jobdependency")
	public ResponseEntity<?> visitJobDependency(@RequestBody final ReportSearchDTO searchDTO) throws SQLException {
		return ResponseEntity.ok(reportJobDependencyAPI.generateReport(searchDTO));
	}

	/**
	 * Report Job Relation
	 * @param searchDTO
	 * @return
	 * @throws SQLException
	 */
	@PostMapping(path = "/visit-jobrelation")
	public ResponseEntity<?> visitJobRelation(@RequestBody final ReportSearchDTO searchDTO) throws SQLException {
		// The same DTO type serves all four reports; each API decides which of its fields to read.
		return ResponseEntity.ok(reportJobRelationAPI.generateReport(searchDTO));
	}
}
