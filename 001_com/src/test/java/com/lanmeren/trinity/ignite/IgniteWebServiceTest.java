/*
 * Checks that the web service keeps its login sessions in Ignite: after a session's database row
 * is deleted, its bearer token must still authorise. launch starts each instance as a separate JVM
 * through ServiceController -start and polls an is-alive endpoint until it answers. login and call
 * then talk to the instance over HTTP, and deleteStoredSessions removes rows straight from the
 * database. launch appends to started and controlPorts together, so entry i of each list belongs
 * to the same instance; stopAll walks both lists by index after every test. Instance n listens on
 * HTTP 18100+n, HTTPS 18150+n and control port 18190+n.
 */
package com.lanmeren.trinity.ignite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeren.trinity.ServiceController;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestProcesses;
import com.lanmeren.trinity.TestWebService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The web service with its session store in Ignite: standalone, and two instances in one cluster.
 * Each instance runs in a JVM of its own, with the --add-opens options Ignite needs on Java 17.
 */
// Runs after the other web-service tests: each instance it starts wipes ./temp of src/main.
@org.junit.jupiter.api.Order(Integer.MAX_VALUE - 1)
public class IgniteWebServiceTest {

	/**
	 * These options go before -cp on the child's command line, so they apply to the child JVM and
	 * not the test JVM; each one opens a JDK package to the unnamed module for reflective access.
	 */
	static final String[] IGNITE_JVM_OPTIONS = { "--add-opens=java.base/jdk.internal.access=ALL-UNNAMED",
			"--add-opens=java.base/jdk.internal.misc=ALL-UNNAMED", "--add-opens=java.base/sun.nio.ch=ALL-UNNAMED",
			"--add-opens=java.base/sun.util.calendar=ALL-UNNAMED", "--add-opens=java.management/com.sun.jmx.mbeanserver=ALL-UNNAMED",
			"--add-opens=jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED",
			"--add-opens=java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
			"--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED", "--add-opens=java.base/java.io=ALL-UNNAMED",
			"--add-opens=java.base/java.nio=ALL-UNNAMED", "--add-opens=java.base/java.net=ALL-UNNAMED",
			"--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.base/java.util.concurrent=ALL-UNNAMED",
			"--add-opens=java.base/java.util.concurrent.locks=ALL-UNNAMED", "--add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED",
			"--add-opens=java.base/java.lang=ALL-UNNAMED", "--add-opens=java.base/java.lang.invoke=ALL-UNNAMED",
			"--add-opens=java.base/java.math=ALL-UNNAMED", "--add-opens=java.sql/java.sql=ALL-UNNAMED",
			"--add-opens=java.base/java.lang.reflect=ALL-UNNAMED", "--add-opens=java.base/java.time=ALL-UNNAMED",
			"--add-opens=java.base/java.text=ALL-UNNAMED", "--add-opens=java.management/sun.management=ALL-UNNAMED",
			"--add-opens=java.desktop/java.awt.font=ALL-UNNAMED" };

	/**
	 * Only the connect timeout is set here; call gives each request its own 60-second timeout.
	 */
	static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	/**
	 * Module root, taken from the working directory when tests run; launch resolves the child's
	 * working directory and its log file against it.
	 */
	static final Path MODULE = Paths.get("").toAbsolutePath();

	/**
	 * Filled by launch, in step with controlPorts; stopAll reads both lists by the same index and
	 * then clears them.
	 */
	final List<Process> started = new ArrayList<>();
	final List<Integer> controlPorts = new ArrayList<>();

	/** One web service on HTTP port 18100 + n, with the given settings as environment variables. */
	Process launch(int n, Map<String, String> settings) throws Exception {
		// The java binary of the running JVM is used, so the child runs on the same Java as the
		// tests.
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(List.of(IGNITE_JVM_OPTIONS));
		command.add("-cp");
		command.add(TestProcesses.classPath());
		command.add(ServiceController.class.getName());
		command.add("-start");
		// Control port 18190+n, for example 18191 for n=1; stopAll later sends -stop to this same
		// port.
		command.add(String.valueOf(18190 + n));
		// The child runs in src/main and writes stdout and stderr together into
		// target/webservice-igniteN.log, the file the failure messages below point to.
		ProcessBuilder pb = new ProcessBuilder(command).directory(MODULE.resolve("src/main").toFile()).redirectErrorStream(true)
				.redirectOutput(MODULE.resolve("target/webservice-ignite" + n + ".log").toFile());
		Map<String, String> env = pb.environment();
		env.put("TRINITY_HTTP_PORT", String.valueOf(18100 + n));
		env.put("TRINITY_HTTPS_PORT", String.valueOf(18150 + n));
		// A fresh pair of UUIDs is made on each launch, so no two instances share an identity.
		env.put("TRINITY_WEBSERVICE_HTTP_UUID", UUID.randomUUID().toString());
		env.put("TRINITY_WEBSERVICE_HTTPS_UUID", UUID.randomUUID().toString());
		// The caller's settings are applied last, so they override any of the four values set
		// above.
		env.putAll(settings);
		Process p = pb.start();
		started.add(p);
		controlPorts.add(18190 + n);
		// Polls once a second for up to 300000 ms, which is five minutes.
		long end = System.currentTimeMillis() + 300_000;
		while (System.currentTimeMillis() < end) {
			// Checking liveness first makes a crashed child fail at once, instead of after the
			// full five minutes.
			if (!p.isAlive()) {
				throw new IllegalStateException("web service " + n + " ended; see target/webservice-ignite" + n + ".log");
			}
			try {
				// A non-200 answer also loops, just as an IOException from a port that is not
				// listening yet does.
				if (call(n, "GET", "/4100/instance-resource/is-alive", null, null).statusCode() == 200) {
					return p;
				}
			} catch (java.io.IOException e) {
				// not listening yet
			}
			Thread.sleep(1000);
		}
		throw new IllegalStateException("web service " + n + " did not answer in time");
	}

	/**
	 * Sends to the loopback address on port 18100+n. A null body sends no body and no Content-Type
	 * header; a null token leaves out the Authorization header.
	 */
	static HttpResponse<String> call(int n, String method, String path, String body, String token) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + (18100 + n) + path))
				.timeout(Duration.ofSeconds(60)).header("Accept", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (body != null) {
			request.header("Content-Type", "application/json");
		}
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/**
	 * Uses the password grant, with the password Base64-encoded from UTF-8. The token comes from
	 * the response's Authorization header with the "Bearer " prefix removed; if that header is
	 * missing, the thrown exception carries the response body.
	 */
	static String login(int n, String application) throws Exception {
		String body = "{\"client_id\":\"" + TestWebService.CLIENT_ID + "\",\"grant_type\":\"password\",\"username\":\"" + TestWebService.USER
				+ "\",\"password\":\"" + Base64.getEncoder().encodeToString(TestWebService.PASSWORD.getBytes(StandardCharsets.UTF_8))
				+ "\",\"application\":\"" + application + "\"}";
		HttpResponse<String> response = call(n, "POST", "/login", body, null);
		return response.headers().firstValue("Authorization").orElseThrow(() -> new IllegalStateException(response.body()))
				.substring("Bearer ".length());
	}

	/** Removes the application's sessions from ws.session, so only the Ignite cache still holds them. */
	static int deleteStoredSessions(String application) throws Exception {
		// Returns the number of deleted rows. The tests expect exactly 1, which shows that login
		// stored one row for that application.
		try (Connection con = TestDatabase.connect();
				PreparedStatement ps = con.prepareStatement("DELETE FROM ws.session WHERE application = ?")) {
			ps.setString(1, application);
			return ps.executeUpdate();
		}
	}

	/**
	 * An endpoint that answers 200 only with a valid token, so a call to it tells whether a
	 * session is still recognised.
	 */
	static final String AUTHORISED = "/4100/streamjobcategory-resource/visit-all-streamjobcategories";

	/**
	 * Each instance gets a separate ServiceController -stop JVM aimed at its control port, and the
	 * test waits for that JVM to finish; destroy() then ends the instance process in case it is
	 * still running.
	 */
	@AfterEach
	void stopAll() throws Exception {
		for (int i = 0; i < started.size(); i++) {
			new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", TestProcesses.classPath(),
					ServiceController.class.getName(), "-stop", String.valueOf(controlPorts.get(i))).start().waitFor();
			started.get(i).destroy();
		}
		started.clear();
		controlPorts.clear();
	}

	@Test
	void standaloneKeepsTheSessionInIgnite() throws Exception {
		launch(0, Map.of("TRINITY_WEBSERVICE_IGNITE_MODE", "standalone"));
		// The nanoTime suffix makes the application name unique per run, so the delete count
		// covers only this test's row.
		String application = "ignite-standalone-" + System.nanoTime();
		String token = login(0, application);
		assertEquals(1, deleteStoredSessions(application));
		// the stored row is gone, the session in Ignite still authorises
		assertEquals(200, call(0, "GET", AUTHORISED, null, token).statusCode());

		// logout removes a session from both stores
		String second = login(0, application + "-logout");
		assertEquals(200, call(0, "POST", "/logout", null, second).statusCode());
		assertEquals(401, call(0, "GET", AUTHORISED, null, second).statusCode());
	}

	@Test
	void clusterSharesSessionsBetweenInstances() throws Exception {
		// Fixed discovery ports (no port range), below Linux's ephemeral range 32768-60999, where an
		// outgoing connection could hold one and make the bind fail.
		for (int n = 1; n <= 2; n++) {
			// Each instance gets its own discovery port (27611 or 27612) and cluster port (27711
			// or 27712), and both member lists name both ports, so each instance can find the
			// other on loopback.
			launch(n, Map.ofEntries(Map.entry("TRINITY_WEBSERVICE_IGNITE_MODE", "cluster"),
					Map.entry("TRINITY_WEBSERVICE_IGNITE_HOST", "127.0.0.1"), Map.entry("TRINITY_WEBSERVICE_IGNITE_PORT", String.valueOf(27610 + n)),
					Map.entry("TRINITY_WEBSERVICE_IGNITE_GROUP", "trinity-test"),
					Map.entry("TRINITY_WEBSERVICE_IGNITE_MEMBERS", "127.0.0.1:27611,127.0.0.1:27612"),
					Map.entry("TRINITY_WEBSERVICE_IGNITE_REBALANCE_POOL_SIZE", "2"),
					Map.entry("TRINITY_WEBSERVICE_IGNITE_CLUSTER_ACTIVATE", "1"),
					Map.entry("TRINITY_WEBSERVICE_IGNITE_CLUSTER_HOST", "127.0.0.1"),
					Map.entry("TRINITY_WEBSERVICE_IGNITE_CLUSTER_PORT", String.valueOf(27710 + n)),
					Map.entry("TRINITY_WEBSERVICE_IGNITE_CLUSTER_NAME", "trinity-test-cluster"),
					Map.entry("TRINITY_WEBSERVICE_IGNITE_CLUSTER_MEMBERS", "127.0.0.1:27711,127.0.0.1:27712"),
					Map.entry("TRINITY_WEBSERVICE_IGNITE_CLUSTER_INTERVAL", "5000")));
		}
		String application = "ignite-cluster-" + System.nanoTime();
		// The login happens on instance 1 and the check on instance 2. Since the database row is
		// deleted first, instance 2 can authorise the token only from the shared Ignite session.
		String token = login(1, application);
		assertEquals(1, deleteStoredSessions(application));
		// the session made on instance 1 is known on instance 2
		assertEquals(200, call(2, "GET", AUTHORISED, null, token).statusCode());
	}
}
