/*
 * Parses two reply documents with TrinityJCSXMLHandler. A step-status reply must give its command
 * and status and leave run state and file items null. A file reply must take its run state from
 * the filesource status and give one file item per fileitem element.
 */
package com.lanmeren.jcs.server.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TrinityJCSXMLHandlerTest {

	@Test
	void stepStatusReply() throws Exception {
		TrinityJCSXML reply = new TrinityJCSXMLHandler("<trinity cmd=\"replystatus\"><reply><stepstatus taskuuid=\"t1\""
				+ " jobuuid=\"j1\" stepuuid=\"s1\" status=\"success\" returncode=\"0\"/></reply></trinity>").parse();
		assertEquals("replystatus", reply.getCommand());
		assertEquals("success", reply.getStatus());
		// Elements missing from the reply leave these fields null rather than empty.
		assertNull(reply.getRunState());
		assertNull(reply.getFileItems());
	}

	@Test
	void fileReplyCarriesRunStateAndItems() throws Exception {
		TrinityJCSXML reply = new TrinityJCSXMLHandler("<trinity cmd=\"replyfile\"><reply><filesource name=\"fs\" uuid=\"f1\""
				+ " status=\"Running\"/><filelist><fileitem filename=\"a.txt\" filepath=\"/in\" result=\"ok\"/></filelist>"
				+ "</reply></trinity>").parse();
		assertEquals("Running", reply.getRunState());
		assertEquals(1, reply.getFileItems().size());
		assertEquals("a.txt", reply.getFileItems().get(0).getFileName());
	}
}
