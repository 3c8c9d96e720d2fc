package com.lanmeren.dm;

import com.lanmeren.trinity.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A DM step of the tests: rows of a source table of the test database moved through the default
 * transformer (a rule per output column and a filter) into a target table.
 */
public final class DMJobXml {

	private DMJobXml() {
	}

	/** Makes the tables src (3 rows) and dst (empty) under the given prefix. */
	public static void tables(String prefix) throws Exception {
		try (Connection con = TestDatabase.connect(); Statement st = con.createStatement()) {
			st.execute("DROP TABLE IF EXISTS " + prefix + "_src");
			st.execute("DROP TABLE IF EXISTS " + prefix + "_dst");
			st.execute("CREATE TABLE " + prefix + "_src (id int, name text, qty int)");
			st.execute("CREATE TABLE " + prefix + "_dst (id int, label text, total int)");
			st.execute("INSERT INTO " + prefix + "_src VALUES (1, 'Apple', 3), (2, 'Pear', 5), (3, 'Fig', 0)");
		}
	}

	public static List<String> rows(String table) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection con = TestDatabase.connect(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT id, label, total FROM " + table + " ORDER BY id")) {
			while (rs.next())
				rows.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getInt(3));
		}
		return rows;
	}

	/** Adds joiner j1 (rows fruit, color: Apple red, Pear green) to a DM XML. */
	public static String withJoiner(String xml) {
		return xml.replace("</wrapper>", "<plugin type=\"transformer\" id=\"j1\" class=\"com.lanmeren.dm.joiner.JoinerTransformer\" jar=\"\">"
				+ jdbc() + "<prop name=\"SQL_SELECT_STATEMENT\" value=\"SELECT 'Apple', 'red' UNION ALL SELECT 'Pear', 'green'\"/></plugin></wrapper>")
				.replace("</dm>", "<transformer id=\"j1\"><column-meta-input><column name=\"fruit\"/><column name=\"color\"/>"
						+ "</column-meta-input></transformer></dm>");
	}

	private static String jdbc() {
		return "<prop name=\"JDBC_DRIVER\" value=\"org.postgresql.Driver\"/><prop name=\"JDBC_URL\" value=\"" + TestDatabase.URL
				+ "\"/><prop name=\"JDBC_USERID\" value=\"" + TestDatabase.USER
				+ "\"/><prop name=\"JDBC_PASSWORD\" value=\"" + TestDatabase.PASSWORD + "\"/>";
	}

	/** The DM XML: reader r1 -> q1 -> transformer t1 (label rule) -> q2 -> writer w1. */
	public static String xml(String prefix, String labelRule) {
		return xml(prefix, labelRule, null);
	}

	/** The same, with an SQL executor x1 that runs the statements after the others when sqlAfter is set. */
	public static String xml(String prefix, String labelRule, String sqlAfter) {
		String executor = sqlAfter == null ? ""
				: "<plugin type=\"reader\" id=\"x1\" class=\"com.lanmeren.dm.plugin.PluginExecutorSQL\" jar=\"\">" + jdbc()
						+ "<prop name=\"RUN_MODE\" value=\"AFTER\"/><prop name=\"SQL_STATEMENT\" value=\"" + sqlAfter + "\"/></plugin>";
		return "<trinity><dm><licenses/><wrapper>" + executor
				+ "<plugin type=\"reader\" id=\"r1\" class=\"com.lanmeren.dm.reader.DMJDBCReader\" jar=\"\"><queue>q1</queue>" + jdbc()
				+ "<prop name=\"SQL_SELECT_STATEMENT\" value=\"SELECT id, name, qty FROM " + prefix + "_src ORDER BY id\"/></plugin>"
				+ "<plugin type=\"transformer\" id=\"t1\" class=\"com.lanmeren.dm.plugin.PluginTransformerDefault\" jar=\"\">"
				+ "<prop name=\"FILTER_RULE\" value=\"total &gt; 0\"/><inputqueue>q1</inputqueue><outputqueue id=\"0\">q2</outputqueue></plugin>"
				+ "<plugin type=\"writer\" id=\"w1\" class=\"com.lanmeren.dm.writer.DMJDBCWriter\" jar=\"\"><queue>q2</queue>" + jdbc()
				+ "<prop name=\"TABLE_NAME\" value=\"" + prefix + "_dst\"/></plugin>"
				+ "<dataqueue id=\"q1\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"16\" leftendname=\"r1\" rightendname=\"t1\"/>"
				+ "<dataqueue id=\"q2\" class=\"com.lanmeren.dm.dataqueue.FixedSizeQueue\" size=\"16\" leftendname=\"t1\" rightendname=\"w1\"/>"
				+ "</wrapper>"
				+ (sqlAfter == null ? "" : "<reader id=\"x1\"/>")
				+ "<reader id=\"r1\"><column-meta><column name=\"id\"/><column name=\"name\"/><column name=\"qty\"/></column-meta></reader>"
				+ "<transformer id=\"t1\"><column-meta-input><column name=\"id\"/><column name=\"name\"/><column name=\"qty\"/></column-meta-input>"
				+ "<column-meta-output><column name=\"id\" rule=\"id\"/><column name=\"label\" rule=\"" + labelRule.replace("\"", "&quot;")
				+ "\"/><column name=\"total\" rule=\"qty * 10\"/></column-meta-output></transformer>"
				+ "<writer id=\"w1\"><column-meta><column name=\"id\"/><column name=\"label\"/><column name=\"total\"/></column-meta></writer>"
				+ "</dm></trinity>";
	}
}
