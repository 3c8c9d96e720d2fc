/*
 * Runs stream brokers and stream jobs against stub processes started from the stubs directory.
 * startStub launches a stub source file on a free port and records the process in STUBS.
 * startBroker and broker start the one broker process on first use, then register a cluster and a
 * broker for it, and keep the port and uids in static fields that GatewayTest shares. stop
 * destroys every recorded process and clears the port and the broker uid, so the next call to
 * broker() starts and registers anew. The tests publish, start and stop jobs, attach actions,
 * register a stream center, and page alerts inserted directly into the database.
 */
package com.lanmeren.trinity.streamjob;

import static com.lanmeren.trinity.streamjob.StreamJobResourceTest.call;
import static com.lanmeren.trinity.streamjob.StreamJobResourceTest.categoryWithJob;
import static com.lanmeren.trinity.streamjob.StreamJobResourceTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestProcesses;
import com.lanmeren.trinity.TestWebService;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stream jobs against the stream broker stand-in of stubs/streambroker: clusters and
 * brokers, publishing a stream job, starting and stopping it, its status and alerts.
 */
public class StreamBrokerTest {

	/**
	 * Every process started by startStub, destroyed by stop; static, so other test classes share
	 * it.
	 */
	static final List<Process> STUBS = new ArrayList<>();
	/**
	 * 0 means no broker process is running; set by startBroker and reset by stop.
	 */
	static int brokerPort;

	/** Starts a stand-in of stubs/ on a free port; returns the port. */
	static int startStub(String source, String log) throws Exception {
		int port = TestProcesses.freePort();
		// The java launcher of the running JVM, which runs a single stub source file directly.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The stubs directory is resolved as a sibling of the working directory, so the tests must
		// run from the module directory.
		File stub = Paths.get("").toAbsolutePath().resolveSibling("stubs").resolve(source).toFile();
		Process p = new ProcessBuilder(java, stub.getPath(), String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(new File("target/" + log)).start();
		// Only a stub whose port opens in time is recorded; otherwise the process is destroyed and
		// the start fails with an exception.
		if (TestProcesses.awaitPort(port, 30000, 500)) {
			STUBS.add(p);
			return port;
		}
		p.destroy();
		throw new IllegalStateException(source + " did not start");
	}

	static int startBroker() throws Exception {
		if (brokerPort == 0) {
			brokerPort = startStub("streambroker/StreamBrokerStub.java", "streambroker.log");
		}
		return brokerPort;
	}

	@BeforeAll
	static void start() throws Exception {
		startBroker();
	}

	@AfterAll
	static void stop() {
		STUBS.forEach(Process::destroy);
		STUBS.clear();
		brokerPort = 0;
		// clusteruid is left as it is; broker() overwrites it when it registers again.
		brokeruid = null;
	}

	static String clusteruid;
	static String brokeruid;

	/** The one broker of these tests, in a cluster of its own, at the stand-in's address. */
	static synchronized String broker() throws Exception {
		// Synchronized and checked against null, so the cluster and broker are registered once
		// until stop clears the uid, however many tests ask.
		if (brokeruid == null) {
			clusteruid = ok(TestWebService.call("POST", "/4100/cluster-resource/create-cluster", "{\"clustername\":\"CL-"
					+ UUID.randomUUID() + "\",\"maxbrokerinstance\":2,\"xmldata\":\"<cluster/>\"}", TestWebService.token()))
					.get("clusteruid").asText();
			// Registered at the stub's port, and startBroker starts the stub first if none is
			// running.
			brokeruid = call("POST", "/streambroker-resource/insert-broker", "{\"brokername\":\"BR-" + UUID.randomUUID()
					+ "\",\"activate\":\"1\",\"protocol\":\"http\",\"brokerip\":\"127.0.0.1\",\"brokerport\":" + startBroker()
					+ ",\"clusteruid\":\"" + clusteruid + "\"}");
		}
		return brokeruid;
	}

	@Test
	void brokerInClusterAnswersAndReportsStatus() throws Exception {
		String token = TestWebService.token();
		String brokeruid = broker();
		// a second broker on the same address is refused
		assertTrue(TestWebService.call("POST", "/4100/streambroker-resource/insert-broker", "{\"brokername\":\"BR2-" + UUID.randomUUID()
				+ "\",\"brokerip\":\"127.0.0.1\",\"brokerport\":" + brokerPort + "}", token).body().contains("Duplicate ip and port"));

		JsonNode inCluster = ok(TestWebService.call("GET", "/4100/streambroker-resource/visit-brokers-by-clusteruid/" + clusteruid, null, token));
		assertEquals(brokeruid, inCluster.get(0).get("brokeruid").asText());
		assertEquals("true", call("GET", "/streambroker-consumer-with-broker-resource/test-connection/" + brokeruid, null));

		call("POST", "/streambrokerstatus-resource/insert-brokerstatus", "{\"brokeruid\":\"" + brokeruid + "\",\"status\":\"R\",\"logcontent\":\"up\"}");
		assertEquals("R", ok(TestWebService.call("GET", "/4100/streambrokerstatus-resource/visit-brokerstatus-by-brokeruid/" + brokeruid, null, token))
				.get("status").asText());
	}

	@Test
	void publishedJobStartsAndStopsOnItsBroker() throws Exception {
		String token = TestWebService.token();
		String brokeruid = broker();
		// ids[1] is the uid of the job created under the given name.
		String[] ids = categoryWithJob("RUNJOB");
		String path = "/streambroker-consumer-with-job-resource/";

		// Publishing must leave one publish record named after the job and one published job.
		ok(TestWebService.call("POST", "/4100" + path + "publish", "{\"jobuid\":\"" + ids[1] + "\",\"brokeruid\":\"" + brokeruid + "\",\"version\":-1}", token));
		JsonNode records = ok(TestWebService.call("GET", "/4100/streampublishjobrecord-resource/visit-publishjobrecords-by-streamjob/" + ids[1], null, token));
		assertEquals("RUNJOB", records.get(0).get("jobname").asText());
		assertEquals(1, ok(TestWebService.call("GET", "/4100/streampublishjob-resource/visit-publishjob-by-streamjob/" + ids[1], null, token)).size());

		call("PUT", path + "start/" + brokeruid + "/" + ids[1], null);
		// After start, the job's state on the broker must contain R, and after stop it must
		// contain S.
		assertTrue(call("GET", path + "get-by-job/" + brokeruid + "/" + ids[1], null).contains("R"));
		call("PUT", path + "stop/" + brokeruid + "/" + ids[1], null);
		assertTrue(call("GET", path + "get-by-job/" + brokeruid + "/" + ids[1], null).contains("S"));

		JsonNode status = ok(TestWebService.call("GET", "/4100/streamjobstatus-resource/visit-streamjobstatus-by-streamjob/" + ids[1], null, token));
		// The job status row names the broker the job ran on.
		assertEquals(brokeruid, status.get(0).get("brokeruid").asText());
	}

	@Test
	void jobWithAnActionIsNotRemoved() throws Exception {
		String token = TestWebService.token();
		String brokeruid = broker();
		String[] ids = categoryWithJob("ACTJOB");
		// A notification and a START action are tied to the job; with the action in place, the
		// remove call answers with a message naming it, and the job is still readable.
		call("POST", "/streamnotification-resource/insert-streamnotification", "{\"notificationname\":\"N1\",\"notificationtype\":\"EMAIL\","
				+ "\"notificationtiming\":\"F\",\"activate\":\"1\",\"targetuid\":\"" + ids[1] + "\",\"targettype\":\"StreamJob\"}");
		assertEquals(1, ok(TestWebService.call("GET", "/4100/streamnotification-resource/visit-streamnotifications-by-targetuid/" + ids[1], null, token)).size());
		call("POST", "/streamaction-resource/create-action", "{\"jobuid\":\"" + ids[1] + "\",\"brokeruid\":\"" + brokeruid
				+ "\",\"action\":\"START\",\"version\":-1,\"retry\":0,\"retrycount\":0,\"retryinterval\":0}");
		assertEquals(1, ok(TestWebService.call("GET", "/4100/streamaction-resource/visit-by-job?jobuid=" + ids[1], null, token)).size());

		HttpResponse<String> remove = TestWebService.call("GET", "/4100/streamjob-resource/remove-streamjob-by-jobuid/" + ids[1], null, token);
		assertTrue(remove.body().contains("action"), remove.body());
		assertEquals("ACTJOB", ok(TestWebService.call("GET", "/4100/streamjob-resource/visit-streamjob-by-jobuid/" + ids[1], null, token)).get("jobname").asText());
	}

	@Test
	void centerAnswersAtTheAddressItRegistered() throws Exception {
		int port = startStub("streamcenter/StreamCenterStub.java", "streamcenter.log");
		// the stream center registers itself as the active system of type C
		try (Connection con = TestDatabase.connect()) {
			// Older type C rows are deleted first, so the service finds only this stub's address.
			con.createStatement().executeUpdate("DELETE FROM streamjob.streamsysteminfo WHERE type = 'C'");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO streamjob.streamsysteminfo (uid, type, status, host, port) VALUES (?, 'C', '1', '127.0.0.1', ?)")) {
				ps.setString(1, UUID.randomUUID().toString());
				ps.setInt(2, port);
				ps.executeUpdate();
			}
		}
		assertEquals("true", call("GET", "/streamcenter-consumer-resource/test-connection", null));
		// The performance call goes through the center and must return memory figures for the
		// shared broker.
		assertTrue(call("GET", "/streamcenter-consumer-resource/get-current-performance?brokeruid=" + broker(), null).contains("freememory"));
	}

	@Test
	void brokerAlertsArePagedInTheAskedOrder() throws Exception {
		String brokeruid = broker();
		// the broker writes its alerts into the repository
		try (Connection con = TestDatabase.connect();
				PreparedStatement ps = con.prepareStatement("INSERT INTO streamjob.brokeralert (brokeruid, alertcontent, alerttype, dismiss, alerttime) VALUES (?, ?, 'E', '0', ?)")) {
			// Three alerts on consecutive days, with alert 1 the oldest.
			for (int i = 1; i <= 3; i++) {
				ps.setString(1, brokeruid);
				ps.setString(2, "alert " + i);
				ps.setTimestamp(3, Timestamp.valueOf("2026-01-0" + i + " 10:00:00"));
				ps.executeUpdate();
			}
		}
		// Sorted by alerttime descending, the order is alert 3, alert 2, alert 1; with 2 rows per
		// page there are 2 pages, and page 2 holds only alert 1. The count of 3 holds because the
		// broker is fresh for this class.
		JsonNode page = ok(TestWebService.call("POST", "/4100/streambroker-alert-resource/visit-by-conditions-paging?brokeruid=" + brokeruid
				+ "&alerttype=&dismiss=0&start=&end=&pages=2&rows=2", "[{\"orderBy\":\"alerttime\",\"orderDir\":\"DESC\"}]", TestWebService.token()));
		assertEquals(3, page.get("totalRows").asInt());
		assertEquals(2, page.get("totalPages").asInt());
		assertEquals(1, page.get("list").size());
		assertEquals("alert 1", page.get("list").get(0).get("alertcontent").asText());
	}
}
