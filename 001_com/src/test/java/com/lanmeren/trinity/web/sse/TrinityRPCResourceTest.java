/*
 * Runs a small socket server on the job-control port for the whole class and checks two RPC
 * endpoints of the web service against it. Each connection carries one command line, which the
 * server records in COMMANDS. The server answers with a status document, a process-monitor record,
 * or an echo ending in Done. The tests check both what the web service sent and how it turned the
 * answer into its reply.
 */
package com.lanmeren.trinity.web.sse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The job-control server's text commands, answered by a socket on the port that
 * sql/10-operations.sql gives trinityconfig.
 */
class TrinityRPCResourceTest {

	/**
	 * Filled by the server thread and read by the test thread, hence a copy-on-write list.
	 */
	private static final List<String> COMMANDS = new CopyOnWriteArrayList<>();
	private static ServerSocket server;

	@BeforeAll
	static void jcsServer() throws Exception {
		// Bound to loopback on port 9191 with a backlog of 5; the setup fails if the port is
		// already taken.
		server = new ServerSocket(9191, 5, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
						OutputStreamWriter out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
					// Only the first line of each connection is read and recorded.
					String command = in.readLine();
					COMMANDS.add(command);
					if ("serverstatus".equals(command)) {
						out.write("<status><item><name>servertime</name><value>" + System.currentTimeMillis()
								+ "</value></item></status>");
					} else if (command.startsWith("ProcessMonitor///")) {
						// the piece after the last ":::" closes the list and is not read
						out.write("4242///1700000000000///5242880///R///java///1///" + UUID.randomUUID() + ":::end");
					} else {
						// Any other command is echoed after Primary Server, followed by a Done
						// line.
						out.write("Primary Server " + command + "\nDone\n");
					}
					out.flush();
				} catch (Exception e) {
					// closed
				}
			}
		});
		// Daemon, so a thread blocked in accept cannot keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterAll
	static void stop() throws Exception {
		// Closing the socket makes a pending accept throw; the loop then sees the socket closed
		// and ends.
		server.close();
	}

	@Test
	void suspendCommandStreamsTheServersAnswer() throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestWebService.BASE_URL
				+ "/current/trinity-rpc-resource/suspend-resume-jcsserver?command=suspend-all"))
				.timeout(Duration.ofSeconds(60)).header("Accept", "text/event-stream")
				.header("Authorization", "Bearer " + TestWebService.token()).GET().build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		// The query value suspend-all reaches the server as Suspend-All, and the streamed body
		// carries the echoed answer.
		assertTrue(response.body().contains("Primary Server Suspend-All"), response.body());
		assertTrue(response.body().contains("Done"), response.body());
		assertTrue(COMMANDS.contains("Suspend-All"), COMMANDS.toString());
	}

	@Test
	void processFiguresOfAnAgentAreParsed() throws Exception {
		String agent = UUID.randomUUID().toString();
		HttpResponse<String> response = TestWebService.call("GET",
				"/current/trinity-rpc-resource/visit-process-monitor-data?agentuid=" + agent, null, TestWebService.token());
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(COMMANDS.contains("ProcessMonitor///" + agent), COMMANDS.toString());
		assertTrue(response.body().contains("\"processName\":\"java\""), response.body());
		// 5242880 bytes divided by 1048576 gives 5, shown with two decimals as 5.00 MB; the field
		// java becomes processName.
		assertTrue(response.body().contains("\"usageMemory\":\"5.00 MB\""), response.body());
	}
}
