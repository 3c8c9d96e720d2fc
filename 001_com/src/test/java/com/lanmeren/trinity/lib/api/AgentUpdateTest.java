/*
 * Starts an UpdateService in a background thread and registers its host and port in disconfig. It
 * then creates an agent, uploads a package, asks the web service to update the agent with it, and
 * checks the agent's update log. The update service is closed in finally.
 */
package com.lanmeren.trinity.lib.api;

import static com.lanmeren.trinity.TestWebService.call;
import static com.lanmeren.trinity.TestWebService.ok;
import static com.lanmeren.trinity.lib.api.ConnectionResourceTest.name;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import jcsupdate.UpdateService;

import org.junit.jupiter.api.Test;

/**
 * Agent update: an uploaded package sent to the update service (the stand-in of
 * stubs/jcsupdate, on this machine) and logged for the agent.
 */
class AgentUpdateTest {

	@Test
	void anAgentUpdateIsSentToTheUpdateServiceAndLogged() throws Exception {
		// Port 0 lets the service pick a free port, which getPort reports below.
		UpdateService service = new UpdateService(0, TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);
		new Thread(service).start();
		try {
			// An upsert, so rows left over from an earlier run are overwritten with this run's
			// address and port.
			try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement(
					"INSERT INTO disconfig (module, configname, value) VALUES ('server', 'serverIP', '127.0.0.1'), ('jcsupdateservice', 'port', ?) "
							+ "ON CONFLICT (module, configname) DO UPDATE SET value = EXCLUDED.value")) {
				s.setString(1, String.valueOf(service.getPort()));
				s.executeUpdate();
			}
			String agent = ok(call("POST", "/current/agent-resource/create-agent", "{\"agentname\":\"" + name()
					+ "\",\"host\":\"127.0.0.1\",\"port\":6001,\"maximumjob\":1,\"activate\":\"1\",\"compresstransfer\":\"0\",\"cpuweight\":\"1\","
					+ "\"deadperiod\":\"60\",\"memweight\":\"1\",\"monitortime\":\"30\"}"));
			// The package body is the 10 bytes of PK-package, the size the update log must later
			// report.
			String packageUid = ok(TestWebService.upload("/current/update-resource/uploadpackage", "agent.zip",
					"application/octet-stream", "PK-package".getBytes(StandardCharsets.UTF_8)));

			// The endpoint answers Send once the package has gone to the update service.
			assertEquals("Send", ok(call("POST", "/current/update-resource/update-jcsagent?agentuid=" + agent + "&packageuid="
					+ packageUid, null)));
			String log = ok(call("GET", "/current/jcsagentupdatelog-resource/visit-all-by-agentuid/" + agent, null));
			// The log entry must say received and name the 10 bytes uploaded.
			assertTrue(log.contains("received") && log.contains("10 bytes"), log);
			// an unknown package is refused before anything is sent
			assertEquals(400, call("POST", "/current/update-resource/update-jcsagent?agentuid=" + agent + "&packageuid=nope", null)
					.statusCode());
			ok(call("GET", "/current/agent-resource/remove-agent/" + agent, null));
		} finally {
			service.close();
		}
	}
}
