/*
 * Runs SQL scripts against the test database, parsing each with DMSQLScriptParser and executing it
 * with DMSQLScriptExecutor. The parser's lines and statement fields are handed to the executor,
 * and the tests read its recordcnt, exitcode and log.
 */
package com.lanmeren.dm.executor2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.trinity.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

class DMSQLScriptTest {

	/**
	 * Parsing must finish before the executor is built, because the executor takes the parser's
	 * lines and statement. The executor is returned so callers can inspect its counters and log.
	 */
	private static DMSQLScriptExecutor run(String script, Connection con) throws DMException {
		DMSQLScriptParser parser = new DMSQLScriptParser(script);
		parser.parse();
		DMSQLScriptExecutor executor = new DMSQLScriptExecutor(parser.lines, parser.statement, con);
		executor.execute();
		return executor;
	}

	@Test
	void writesQueryRowsToTheOutFile() throws Exception {
		Path out = Files.createTempFile("sqlscript", ".txt");
		try (Connection con = TestDatabase.connect()) {
			DMSQLScriptExecutor executor = run("-- trinity\n.outfile " + out + "\n"
					+ "SELECT 'a;b' AS x, 1 AS n UNION ALL SELECT 'c', 2 ORDER BY 2;\n.output end\n.closefile\n", con);
			assertEquals(2, executor.recordcnt);
			assertEquals("a;b,1\r\nc,2\r\nend\r\n", Files.readString(out));
			assertTrue(executor.getLog().contains("Record Count=2"));
		}
	}

	@Test
	void refusesUnknownCommandsAndStopsAtAFailingStatement() throws Exception {
		// An unknown dot command is rejected by parse itself, before any connection is used.
		assertThrows(DMException.class, () -> new DMSQLScriptParser(".nosuch x\nSELECT 1;").parse());
		try (Connection con = TestDatabase.connect()) {
			DMSQLScriptParser parser = new DMSQLScriptParser("SELECT * FROM h8_no_such_table;\nSELECT 1;");
			parser.parse();
			DMSQLScriptExecutor executor = new DMSQLScriptExecutor(parser.lines, parser.statement, con);
			// The first statement fails, so execute throws and does not go on to the second
			// statement. It leaves a nonzero exit code and a log that names the missing table.
			assertThrows(DMException.class, executor::execute);
			assertTrue(executor.exitcode != 0);
			assertTrue(executor.getLog().contains("h8_no_such_table"));
		}
	}
}
