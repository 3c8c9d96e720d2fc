/*
 * Checks the data store rules dsload, dsdistinct, query and dsinsert against a JoinerTransformer
 * registered under the UID "h8j". The joiner is initialized with JDBC settings, a select with one
 * parameter and a target table. Each rule is then evaluated as a one-record expression through
 * run, and reaches the joiner by its UID in either letter case. The assertions must stay in order,
 * because each rule changes the store that the next one reads.
 */
package com.lanmeren.dm.joiner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.trinity.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules that work on a joiner's data store: dsload, dsdistinct, dsinsert, query. */
class JoinerTransformerTest {

	/**
	 * Parses the rule with no columns and no lookups, evaluates it on a one-field record holding
	 * "x", and returns the result as text.
	 */
	private static String run(String rule) throws Exception {
		List<DMMetaColumn> meta = new ArrayList<DMMetaColumn>();
		DMRecord record = new DMRecord(1);
		record.addData("x");
		return TRParserNew.parse(0, rule, meta, null, new HashMap<>(), new HashMap<>()).doExpress(record).toString();
	}

	@Test
	void rulesLoadAndWriteTheDataStore() throws Exception {
		try (Connection con = TestDatabase.connect(); Statement st = con.createStatement()) {
			st.execute("DROP TABLE IF EXISTS h8fruit");
			st.execute("DROP TABLE IF EXISTS h8fruit_copy");
			st.execute("CREATE TABLE h8fruit (fruit text, color text)");
			st.execute("CREATE TABLE h8fruit_copy (fruit text, color text)");
			st.execute("INSERT INTO h8fruit VALUES ('Pear', 'green'), ('Apple', 'red'), ('Apple', 'pale'), ('Kiwi', 'brown')");
		}
		DMProperty prop = new DMProperty();
		prop.setProperty("JDBC_DRIVER", "org.postgresql.Driver");
		prop.setProperty("JDBC_URL", TestDatabase.URL);
		prop.setProperty("JDBC_USERID", TestDatabase.USER);
		prop.setProperty("JDBC_PASSWORD", TestDatabase.PASSWORD);
		// The ordering by fruit then color fixes the load order as Apple/pale, Apple/red,
		// Pear/green once Kiwi is excluded.
		prop.setProperty("SQL_SELECT_STATEMENT", "SELECT fruit, color FROM h8fruit WHERE fruit <> ? ORDER BY fruit, color");
		prop.setProperty("TABLE_NAME", "h8fruit_copy");
		ArrayList<DMMetaColumn> columns = new ArrayList<DMMetaColumn>();
		for (String name : new String[] { "fruit", "color" }) {
			DMMetaColumn c = new DMMetaColumn();
			c.columnName = name;
			columns.add(c);
		}
		prop.setColumnMeta(columns);
		JoinerTransformer joiner = new JoinerTransformer();
		joiner.setUID("h8j");
		joiner.setProperty(prop);
		// initialize must follow setUID and setProperty, since the rules below find the store by
		// that UID.
		joiner.initialize();

		// "Kiwi" fills the select's ? parameter, so 3 of the 4 rows load even though the UID is
		// written "H8J".
		assertEquals("3", run("dsload(\"H8J\", \"Kiwi\")"));
		// query returns "pale" for Apple, the Apple row that comes first in the select's order.
		assertEquals("pale", run("query(\"h8j\", \"Apple\", \"none\")"));
		// Distinct on fruit leaves 2 rows, Apple/pale and Pear/green, as the copied table later
		// shows.
		assertEquals("2", run("dsdistinct(\"h8j\", \"fruit\")"));
		// Kiwi was never loaded, so query falls back to its third argument.
		assertEquals("none", run("query(\"h8j\", \"Kiwi\", \"none\")"));
		// dsinsert writes the store's 2 remaining rows into h8fruit_copy, the TABLE_NAME given
		// above.
		assertEquals("2", run("dsinsert(\"h8j\", \"h8j\")"));
		List<String> copied = new ArrayList<String>();
		try (Connection con = TestDatabase.connect(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT fruit, color FROM h8fruit_copy ORDER BY fruit")) {
			while (rs.next())
				copied.add(rs.getString(1) + "=" + rs.getString(2));
		}
		assertEquals(List.of("Apple=pale", "Pear=green"), copied);
	}
}
