/*
 * Offers helper endpoints under /utility-resource. They compute writer-side column metadata for a
 * source and target database type, test-run a transformer rule against column names, and read
 * metadata for an SQL statement on a connection. Every call goes to the injected UtilAPI. The two
 * rule tests report success as true and rethrow DMTransformerException as JCSRuntimeException. The
 * metadata-by-SQL lookup is served for both GET and POST with the same behaviour.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.trinity.lib.api.UtilAPI;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetadataTableLayoutDTO;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@RestController
@RequestMapping(path = "/utility-resource", produces = { "application/json", "application/xml" })
public class UtilityResource {

	@Autowired
	private UtilAPI utilAPI;
	
	// Both database types come from the path and the column layouts from the body, and the API's
	// result is returned as is.
	@PostMapping(path = "/get-writer-metadata-columns-info/{sourceDBtype}/{targetDBtype}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> getWriterMetadataColumnsInfo(
		@PathVariable("sourceDBtype") String sourceDBtype,
		@PathVariable("targetDBtype") String targetDBtype,
		@RequestBody List<MetadataTableLayoutDTO> colsDto) throws SQLException {
		return ResponseEntity.ok(utilAPI.getWriterMetadataColumnsInfo(sourceDBtype, targetDBtype, colsDto));
	}
	
	// Returns true only when testRule completes without throwing. A DMTransformerException is
	// rethrown as JCSRuntimeException carrying only its message. Repeated columnname parameters,
	// for example columnname=a&columnname=b, bind as the list [a, b].
	@PostMapping(path = "/test-transformer-rule")
	public ResponseEntity<?> testRule(@RequestParam(name = "rule") String rule, @RequestParam(name = "columnname") List<String> columnnameList) throws JCSRuntimeException {
		try{
			utilAPI.testRule(rule, columnnameList);
		}catch(DMTransformerException e){
			throw new JCSRuntimeException(e.getMessage());
		}
		return ResponseEntity.ok(true);
	}
	
	// Same contract as testRule, except that the rule and columns go to testStreamJobRule.
	@PostMapping(path = "/test-streamjob-transformer-rule")
	public ResponseEntity<?> testStreamJobRule(@RequestParam(name = "rule") String rule, @RequestParam(name = "columnname") List<String> columnnameList) throws JCSRuntimeException {
		try{
			utilAPI.testStreamJobRule(rule, columnnameList);
		}catch(DMTransformerException e){
			throw new JCSRuntimeException(e.getMessage());
		}

		return ResponseEntity.ok(true);
	}
	
	// Passes the connection uid, the SQL text and the request scheme (such as http or https) to
	// getMetadataBySQL. The result then goes through getOriginArg before it is returned.
	@GetMapping(path = "/get-metadata-by-sql") 
		public ResponseEntity<?> getMetadataBySQL(
				@RequestParam(name = "connectionuid") String connectionuid,
				@RequestParam(name = "sql") String sql,
				HttpServletRequest request) throws SQLException {
		return ResponseEntity.ok(FortifyUtil.getOriginArg(utilAPI.getMetadataBySQL(connectionuid, sql, request.getScheme())));
	}
	
	// Handles POST on the same path as the GET handler above and behaves the same, so
	// connectionuid and sql may also arrive as form fields.
	@PostMapping(path = "/get-metadata-by-sql") 
	public ResponseEntity<?> getMetaColumnBySQL( 
			@RequestParam(name = "connectionuid") String connectionuid, 
			@RequestParam(name = "sql") String sql,
			HttpServletRequest request) throws SQLException {
		return ResponseEntity.ok(FortifyUtil.getOriginArg((utilAPI.getMetadataBySQL(connectionuid, sql, request.getScheme()))));
	}

}
