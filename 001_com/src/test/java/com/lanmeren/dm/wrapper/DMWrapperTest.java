/*
 * Runs whole data-movement jobs built by DMJobXml, either through DMWrapper.main with a config
 * file or through run on a parsed document. The tests then check the destination rows, each given
 * as its fields joined with "|". run returns 0 on success, and 9 when a rule has a syntax error.
 */
package com.lanmeren.dm.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dm.DMJobXml;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class DMWrapperTest {

	@Test
	void movesRowsThroughTheTransformRules() throws Exception {
		// Creates the prefixed source and destination tables before the job reads them.
		DMJobXml.tables("h8dm");
		Path xml = Files.createTempFile("dm", ".xml");
		Files.writeString(xml, DMJobXml.xml("h8dm", "concat(lower(name), \"#\", id)", "UPDATE h8dm_dst SET total = total + 1"));
		// The after SQL adds 1 to every moved total, so the rows land with 31 and 51.
		DMWrapper.main(new String[] { "-config", xml.toString() });
		// the filter drops the row whose total is 0; the SQL executor runs after the rows moved
		assertEquals(Arrays.asList("1|apple#1|31", "2|pear#2|51"), DMJobXml.rows("h8dm_dst"));
	}

	@Test
	void looksValuesUpInAJoiner() throws Exception {
		DMJobXml.tables("h8dmj");
		// withJoiner adds a joiner J1 to the job, and join replaces each name with its color,
		// falling back to "none" on a miss.
		String xml = DMJobXml.withJoiner(DMJobXml.xml("h8dmj", "join(\"J1\", name, \"color\", \"none\")"));
		assertEquals(0, new DMWrapper().run(new SAXBuilder().build(new StringReader(xml))));
		assertEquals(Arrays.asList("1|red|30", "2|green|50"), DMJobXml.rows("h8dmj_dst"));
	}

	@Test
	void concatSkipsANullArgument() throws Exception {
		DMJobXml.tables("h8dmcnull");
		// substring past the end of the name is null
		String xml = DMJobXml.xml("h8dmcnull", "concat(name, substring(name, 9, 1))");
		assertEquals(0, new DMWrapper().run(new SAXBuilder().build(new StringReader(xml))));
		// concat leaves the null out, so each row keeps just its name.
		assertEquals(Arrays.asList("1|Apple|30", "2|Pear|50"), DMJobXml.rows("h8dmcnull_dst"));
	}

	@Test
	void splitTakesADotAsAPlainDelimiter() throws Exception {
		DMJobXml.tables("h8dmsplit");
		// Splitting "Apple.1" on "." and taking part 2 gives "1", which shows the dot is matched
		// literally and not as a pattern.
		String xml = DMJobXml.xml("h8dmsplit", "split(concat(name, \".\", id), \".\", 2)");
		assertEquals(0, new DMWrapper().run(new SAXBuilder().build(new StringReader(xml))));
		assertEquals(Arrays.asList("1|1|30", "2|2|50"), DMJobXml.rows("h8dmsplit_dst"));
	}

	@Test
	void aRuleWithASyntaxErrorStopsTheTaskBeforeAnyRowMoves() throws Exception {
		DMJobXml.tables("h8dmerr");
		String xml = DMJobXml.xml("h8dmerr", "concat(lower(name), \"#\"");
		// The rule lacks its closing parenthesis, so run returns 9 and no row reaches the
		// destination.
		int rc = new DMWrapper().run(new SAXBuilder().build(new StringReader(xml)));
		assertEquals(9, rc);
		assertTrue(DMJobXml.rows("h8dmerr_dst").isEmpty());
	}
}
