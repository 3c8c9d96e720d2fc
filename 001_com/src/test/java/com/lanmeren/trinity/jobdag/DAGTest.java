/*
 * Builds job DAGs from XML, with DAG.fromXML for level sorting and cycle checks and JCSDAGParser
 * for the dry-run cell map, and checks levels, parent and child links and a rejected cycle.
 */
package com.lanmeren.trinity.jobdag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanmeren.trinity.lib.dryrun.jobdag.DAGCell;
import com.lanmeren.trinity.lib.dryrun.jobdag.DAGMap;
import com.lanmeren.trinity.lib.dryrun.jobdag.JCSDAGParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DAGTest {

	/**
	 * Edges are a→b, a→c, b→d, c→e and e→d, so d has two parents, b and e.
	 */
	private static final String DIAMOND = "<dag>"
			+ "<job jobuid=\"a\"><next jobuid=\"b\" condition=\"if(success)\"/><next jobuid=\"c\"/></job>"
			+ "<job jobuid=\"b\"><next jobuid=\"d\"/></job>"
			+ "<job jobuid=\"c\" checkdaterule=\"true\"><next jobuid=\"e\"/></job>"
			+ "<job jobuid=\"e\"><next jobuid=\"d\"/></job>"
			+ "<job jobuid=\"d\"/></dag>";

	@Test
	void levelIsOneMoreThanTheHighestParent() throws Exception {
		// The levels trace as follows: a is 1; b and c are 2; e is 3; d is max(b=2, e=3)+1, which
		// is 4.
		DAG dag = DAG.fromXML(DIAMOND);
		dag.levelSort();
		Map<String, Integer> levels = new HashMap<>();
		for (Job job : dag.getAllJobs()) {
			levels.put(job.getJobUid(), job.getLevel());
		}
		assertEquals(1, levels.get("a"));
		assertEquals(2, levels.get("b"));
		assertEquals(3, levels.get("e"));
		assertEquals(4, levels.get("d"));
	}

	@Test
	void cycleIsRefusedWithAJobOfIt() throws Exception {
		// b and c point at each other, forming a cycle that a reaches through b. The exception
		// names b, a job in the cycle.
		DAG dag = DAG.fromXML("<dag><job jobuid=\"a\"><next jobuid=\"b\"/></job>"
				+ "<job jobuid=\"b\"><next jobuid=\"c\"/></job><job jobuid=\"c\"><next jobuid=\"b\"/></job></dag>");
		DAGValidateException e = assertThrows(DAGValidateException.class, dag::levelSort);
		assertEquals("b", e.getUUID());
	}

	@Test
	void dryRunParserLinksCellsBothWays() {
		// Parses the same XML, so d again sits at level 4 with parents b and e, a has the two
		// children b and c, and c's checkdaterule attribute is read as true.
		DAGMap map = JCSDAGParser.getInstance().parseMapFromXml(DIAMOND);
		DAGCell d = map.getDAGCells().get("d");
		assertEquals(4, d.getLevel());
		assertEquals(2, d.getParents().size());
		assertEquals(2, map.getDAGCells().get("a").getChildren().size());
		assertEquals(true, map.getDAGCells().get("c").isCheckDateRule());
	}
}
