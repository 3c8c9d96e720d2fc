/*
 * Forwards remote-database requests under /remote-database-resource to the injected
 * RemoteDatabaseAPI. Two endpoints test JDBC or Hadoop connections, and the rest read tables,
 * primary keys, columns, data or an explain result. Every handler is a POST that takes its input
 * in a JSON or XML request body, so even read-only lookups carry their input in the body rather
 * than the URL. A different Content-Type is refused with 415. No handler is audited, and each
 * returns the API's result in a 200 response.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.RemoteDatabaseAPI;
import com.lanmeren.trinity.web.model.JDBCExplainDTO;
import com.lanmeren.trinity.web.model.connection.RemoteJdbcDTO;
import com.lanmeren.trinity.web.model.connection.TestHadoopDTO;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/remote-database-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
@Secured("ROLE_USER")
public class RemoteDatabaseResource {

	@Autowired
	private RemoteDatabaseAPI remoteDatabaseAPI;

	/**
	 * Test JDBC Connection
	 * @param dto
	 * @return
	 * @throws SQLException
	 */
	@PostMapping(path = "/test-jdbc-connection", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> testJDBCConnection(@RequestBody final RemoteJdbcDTO dto) throws SQLException {
		// Any SQLException from the API propagates out of the handler, so no 200 is sent in that
		// case.
		return ResponseEntity.ok(remoteDatabaseAPI.testJDBCConnection(dto));
	}

	/**
	 * Test Hadoop Connection
	 * @param dto
	 * @return
	 * @throws SQLException
	 */
	@PostMapping(path = "/test-hadoop-connection", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> testHadoopConnection(@RequestBody final TestHadoopDTO dto) throws SQLException {
		// Takes a TestHadoopDTO instead of a RemoteJdbcDTO but follows the same path.
		return ResponseEntity.ok(remoteDatabaseAPI.testHadoopConnection(dto));
	}

	@PostMapping(path = "/get-jdbc-tables", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> getJDBCTables(@RequestBody final RemoteJdbcDTO dto) throws SQLException {
		// Tables, primary keys, columns and data below all take the same RemoteJdbcDTO, each
		// calling a different API method.
		return ResponseEntity.ok(remoteDatabaseAPI.getTables(dto));
	}

	@PostMapping(path = "/get-jdbc-primarykeys", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> getJDBCPrimaryKeys(@RequestBody final RemoteJdbcDTO dto) throws SQLException {
		return ResponseEntity.ok(remoteDatabaseAPI.getPrimaryKeys(dto));
	}

	@PostMapping(path = "/get-jdbc-columns", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> getJDBCColumns(@RequestBody final RemoteJdbcDTO dto) throws SQLException {
		return ResponseEntity.ok(remoteDatabaseAPI.getColumns(dto));
	}

	@PostMapping(path = "/get-jdbc-data", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> getJDBCData(@RequestBody final RemoteJdbcDTO dto) throws SQLException {
		return ResponseEntity.ok(remoteDatabaseAPI.getData(dto));
	}

	@PostMapping(path = "/get-jdbc-explain", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> getJDBCExplain(@RequestBody final JDBCExplainDTO dto) throws SQLException {
		// Only this handler takes a JDBCExplainDTO; the others in this class use RemoteJdbcDTO or
		// TestHadoopDTO.
		return ResponseEntity.ok(remoteDatabaseAPI.getExplain(dto));
	}
}
