package com.lanmeren.jcs.server.xml.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DMXMLGeneratorTest {

	private static final String STEP = "<trinity><dm><wrapper><prop name=\"commit\" value=\"100\"/>"
			+ "<plugin type=\"reader\" id=\"r1\" class=\"a.Reader\" jar=\"r.jar\"><outputqueue id=\"0\">q1</outputqueue>"
			+ "<connectionuid num=\"1\">c1</connectionuid><connectionuid num=\"2\">c2</connectionuid>"
			+ "<prop name=\"SQL\" value=\"select 1\"/></plugin>"
			+ "<plugin type=\"writer\" id=\"w1\" class=\"a.Writer\" jar=\"w.jar\"><inputqueue id=\"0\">q1</inputqueue></plugin>"
			+ "<dataqueue id=\"q1\" class=\"Q\" size=\"10\" leftendname=\"r1\" rightendname=\"w1\"/></wrapper>"
			+ "<reader id=\"r1\" mode=\"x\"/><writer id=\"w1\"/></dm></trinity>";

	@Test
	void generatedStepReadsBackTheSame() throws Exception {
		VODataManagement first = new DMParser(STEP).toDataManagement();
		VODataManagement second = new DMParser(new DMXMLGenerator(first).generate()).toDataManagement();
		assertEquals(first.getSettings(), second.getSettings());
		assertEquals(first.getOptions(), second.getOptions());
		assertEquals(2, second.getPlugins().size());
		VOPlugin reader = (VOPlugin) second.getPlugins().get(0);
		assertEquals("1|c1||2|c2", reader.getUrl());
		assertEquals(((VOPlugin) first.getPlugins().get(0)).getOptions(), reader.getOptions());
		assertEquals("select 1", ((VOProperty) reader.getProperties().get(0)).getValue());
		assertEquals(((VOPlugin) first.getPlugins().get(0)).getAlias(), reader.getAlias());
		assertEquals(((VOPlugin) first.getPlugins().get(1)).getSettings(), ((VOPlugin) second.getPlugins().get(1)).getSettings());
	}
}
