/*
 * Builds a graph in which a (50) and b (20) both precede c (10), and checks the value getMapOfEST
 * gives c and the levels after initCalPredictFinishTime, then again after updateGraph marks a
 * passed.
 */
package com.lanmeren.trinity.criticalpath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class CriticalPathMethodTest {

	private CriticalPathMethod chain() {
		// a and b feed c; a is the longer way
		CriticalPathMethod cpm = new CriticalPathMethod();
		cpm.addNode("c");
		cpm.putEdge("a", "c");
		cpm.putEdge("b", "c");
		cpm.setTaskTime("a", 50L);
		cpm.setTaskTime("b", 20L);
		cpm.setTaskTime("c", 10L);
		cpm.initCalPredictFinishTime();
		return cpm;
	}

	@Test
	void finishFollowsTheLongestPredecessor() {
		CriticalPathMethod cpm = chain();
		// c gets the longer way through a, 50 + 10 = 60, not b's 20 + 10 = 30.
		assertEquals(60L, cpm.getMapOfEST().get("c"));
		assertEquals(Arrays.asList("a", "b"), cpm.getMemberOfEachLevel().get(0));
		assertEquals(Collections.singletonList("c"), cpm.getMemberOfEachLevel().get(1));
	}

	@Test
	void passedNodeNoLongerHoldsUpItsSuccessor() {
		CriticalPathMethod cpm = chain();
		cpm.updateGraph(Collections.singletonMap("a", true));
		// With a passed only b holds c up: 20 + 10 = 30.
		assertEquals(30L, cpm.getMapOfEST().get("c"));
	}
}
