/*
 * Parses a two-level flow map in which job L1J1 links to L2J2 on success. Each job must land in
 * the cell grid at its level, and one link object must serve as child of the source and parent of
 * the target. Start and skip flags must be collected by job id. A map whose job has only the id X
 * must throw, and so must a mask path that is not XML.
 */
package com.lanmeren.jcs.server.worker.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JCSFlowParser2Test {

	private static final String MAP = "<flow><level id=\"1\"><job id=\"L1J1\" uuid=\"job-a\" flag=\"start\">"
			+ "<next condition=\"success\"><goto jobid=\"L2J2\" group=\"true\"/></next></job></level>"
			+ "<level id=\"2\"><job id=\"L2J2\" uuid=\"job-b\" flag=\"skip\"/></level></flow>";

	@Test
	void jobsLandOnTheirGridCellsAndShareTheirLinks() throws Exception {
		FlowMap map = new JCSFlowParser2(MAP).parseFlowMap();
		FlowCell a = map.getCells()[0][0];
		// L2J2 sits at row 1, column 1, so [1][0] stays null.
		FlowCell b = map.getCells()[1][1];
		assertEquals("job-a", a.getJobName());
		assertEquals("L2J2", b.getGridKey());
		assertEquals(2, b.getLevel());
		assertNull(map.getCells()[1][0]);
		JCSFlowElement2 link = (JCSFlowElement2) a.getChildren().get(0);
		assertSame(link, b.getParents().get(0));
		assertEquals("success", link.getCondition());
		assertTrue(map.getStartJobs().contains("L1J1") && map.getSkipJobs().contains("L2J2"));
	}

	@Test
	void badMapOrMaskIsAFormatError() {
		assertThrows(Exception.class, () -> new JCSFlowParser2("<flow><level id=\"1\"><job id=\"X\"/></level></flow>").parseFlowMap());
		JCSFlowParser2 parser = new JCSFlowParser2(MAP);
		parser.setMaskPath("not xml");
		assertThrows(Exception.class, parser::parseFlowMask);
	}
}
