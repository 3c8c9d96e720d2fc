/*
 * Tests agent-related endpoints of the web service: agent create, read and remove, the agent
 * update log, per-agent task-count logs, object aliases and agent info. Some tests first seed rows
 * directly in the database and then read them back over HTTP; ok returns the response body of a
 * successful call.
 */
package com.lanmeren.trinity.lib.api;

import static com.lanmeren.trinity.TestWebService.call;
import static com.lanmeren.trinity.TestWebService.ok;
import static com.lanmeren.trinity.lib.api.ConnectionResourceTest.name;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Agents, their update log and object aliases.
 */
class AgentResourceTest {

	@Test
	void anAgentIsCreatedReadAndRemoved() throws Exception {
		String name = name();
		// The create call returns the new agent's uid, which the read and remove calls use.
		String uid = ok(call("POST", "/current/agent-resource/create-agent", "{\"agentname\":\"" + name
				+ "\",\"host\":\"127.0.0.1\",\"port\":6000,\"maximumjob\":5,\"activate\":\"1\",\"compresstransfer\":\"0\",\"cpuweight\":\"1\",\"deadperiod\":\"60\",\"memweight\":\"1\",\"monitortime\":\"30\"}"));
		String read = ok(call("GET", "/current/agent-resource/visit-agent-by-agentuid/" + uid, null));
		assertTrue(read.contains(name) && read.contains("6000"), read);
		// Removal is a GET; afterwards the uid must be missing from the full agent list.
		ok(call("GET", "/current/agent-resource/remove-agent/" + uid, null));
		assertFalse(ok(call("GET", "/current/agent-resource/visit-all-agents", null)).contains(uid));
	}

	@Test
	void theUpdateLogShowsTheLatestStepOfEachAgent() throws Exception {
		String agent = UUID.randomUUID().toString();
		// Two rows for one agent: sent one minute ago and done now, so done is the newer step.
		try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement(
				"INSERT INTO jcsagentupdatelog (agentuid, status, timestamp, log) VALUES (?, 'sent', now() - interval '1 minute', 'a'), (?, 'done', now(), 'b')")) {
			s.setString(1, agent);
			s.setString(2, agent);
			s.executeUpdate();
		}
		String all = ok(call("GET", "/current/jcsagentupdatelog-resource/visit-all-by-agentuid/" + agent, null));
		assertTrue(all.contains("sent") && all.contains("done"), all);
		// The latest view must show done and not "sent", which shows that only the newest row per
		// agent is returned. A path id that is not a UUID must give 400.
		String latest = ok(call("GET", "/current/jcsagentupdatelog-resource/visit-all-latest", null));
		assertTrue(latest.contains("done") && !latest.contains("\"sent\""), latest);
		assertEquals(400, call("GET", "/current/jcsagentupdatelog-resource/visit-all-by-agentuid/not-a-uuid", null).statusCode());
	}

	@Test
	void theTaskCountsAnAgentLoggedAreListedByTime() throws Exception {
		// Timestamps are stored as epoch milliseconds from Timestamp.valueOf, which reads the text
		// in the test JVM's time zone.
		String agent = UUID.randomUUID().toString();
		// as the job-control server's TaskStatusLogService writes them: the time in epoch milliseconds
		try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement(
				"INSERT INTO taskstatusagentlog (uuid, agentuid, taskrunning, taskwaiting, timestamp) VALUES (?, ?, ?, 0, ?)")) {
			// Rows are inserted out of time order: running 2 at 11:00, running 1 at 10:00 and
			// running 9 on the next day.
			for (String[] row : new String[][] { { "2", "2026-12-01 11:00:00" }, { "1", "2026-12-01 10:00:00" }, { "9", "2026-12-02 10:00:00" } }) {
				s.setString(1, UUID.randomUUID().toString());
				s.setString(2, agent);
				s.setInt(3, Integer.parseInt(row[0]));
				s.setLong(4, Timestamp.valueOf(row[1]).getTime());
				s.executeUpdate();
			}
		}
		// The window covers only the first day. Spaces are removed so the JSON matching does not
		// depend on formatting.
		String logs = ok(call("GET", "/current/taskstatusagentlog-resource/visit-by-agentuid-and-time?agentuid=" + agent
				+ "&timebegin=2026-12-01%2000:00:00&timeend=2026-12-01%2023:59:59", null)).replace(" ", "");
		// Running 1 must be present and come before 2, which shows the rows are ordered by time
		// and not by insertion; 9 falls outside the window and must be absent.
		assertTrue(logs.indexOf("\"taskrunning\":1") < logs.indexOf("\"taskrunning\":2") && logs.indexOf("\"taskrunning\":1") > 0
				&& !logs.contains("\"taskrunning\":9"), logs);
	}

	@Test
	void anAliasNamesAConnectionUnderABusinessEntity() throws Exception {
		// The business entity is inserted directly, to act as the alias's parent.
		String entity = UUID.randomUUID().toString();
		try (Connection c = TestDatabase.connect();
				PreparedStatement s = c.prepareStatement("INSERT INTO busentity (busentityuid, busentityname) VALUES (?, ?)")) {
			s.setString(1, entity);
			s.setString(2, name());
			s.executeUpdate();
		}
		String target = name();
		// The connection named target is created first, because an alias can only point at a
		// target that exists.
		String connection = ok(call("POST", "/current/connection-resource/database/create-connection/null",
				"{\"connectionname\":\"" + target + "\",\"server\":\"h\"}"));
		ok(call("POST", "/current/alias-resource/create-alias/" + entity,
				"{\"aliasname\":\"src\",\"aliastype\":\"Connection\",\"targetname\":\"" + target + "\"}"));
		String aliases = ok(call("GET", "/current/alias-resource/visit-connection-alias-by-parentuid/" + entity, null));
		// The alias given as src is listed as $SRC together with the connection's uid, and it is
		// later removed under that $SRC name.
		assertTrue(aliases.contains("$SRC") && aliases.contains(connection), aliases);
		// the target must exist
		assertTrue(call("POST", "/current/alias-resource/create-alias/" + entity,
				"{\"aliasname\":\"x\",\"aliastype\":\"Connection\",\"targetname\":\"NO_SUCH\"}").statusCode() >= 400);
		ok(call("GET", "/current/alias-resource/remove-alias/" + entity + "/$SRC", null));
		ok(call("GET", "/current/connection-resource/remove-connection/" + connection, null));
	}

	@Test
	void theInfoAnAgentReportedIsRead() throws Exception {
		String agent = UUID.randomUUID().toString();
		// One info row, containing an XML property list, is seeded for a random agent uid.
		try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement(
				"INSERT INTO jcsagentinfo (agentuid, agentversion, infotext) VALUES (?, 'v4.1.1', '<xmldata><prop name=\"osname\" value=\"Linux\"/></xmldata>')")) {
			s.setString(1, agent);
			s.executeUpdate();
		}
		String info = ok(call("GET", "/current/agentinfo-resource/visit-agentinfo-by-agentuid/" + agent, null));
		// Both the version and the value of the osname property must come back, and a path id that
		// is not a UUID must be refused with a status of 400 or above.
		assertTrue(info.contains("v4.1.1") && info.contains("Linux"), info);
		assertTrue(call("GET", "/current/agentinfo-resource/visit-agentinfo-by-agentuid/not-a-uuid", null).statusCode() >= 400);
	}
}
