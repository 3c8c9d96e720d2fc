/*
 * Starts one agent process for the whole class from a copied home and drives it the way its server
 * would. Control actions run as separate JVMs, and job XML, status queries, GRAB for a step's
 * output and STOP for a running step go over the agent's TCP port. runStep plays the server: it
 * listens on a UDP socket whose port goes into the job XML, and waits for the agent's completion
 * datagram before querying. Every test shares the one agent, and @Order fixes the sequence, with
 * suspend and resume first and stop last.
 */
package com.lanmeren.jcs.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dm.DMJobXml;
import com.lanmeren.trinity.TestProcesses;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The agent as its start script runs it (JCSAgent -start in its home), driven the way the JCS
 * server drives it: its control commands, job steps sent as job XML, and TestSocket.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JCSAgentTest {

	/**
	 * Main class used both to start the agent and to run each control action against it.
	 */
	static final String AGENT = "com.lanmeren.jcs.agent.JCSAgent";
	/**
	 * Static, so every test talks to the single home and agent set up in start. agent stays null
	 * if start fails before launching, which stop checks.
	 */
	static AgentHome home;
	static Process agent;

	/** The MariaDB user of the sql-mysql step: its runner needs a password, and root has none here. */
	static final String MARIADB_USER = "trinity_agent", MARIADB_PASSWORD = "agent-pw";

	@BeforeAll
	static void start() throws Exception {
		// Recreates the database user through the mysql client on loopback, so that a rerun does
		// not trip over an existing user. A nonzero exit fails the whole class before the agent
		// starts.
		assertEquals(0, new ProcessBuilder("mysql", "-h", "127.0.0.1", "-u", "root", "-e", "CREATE OR REPLACE USER '" + MARIADB_USER
				+ "'@'127.0.0.1' IDENTIFIED BY '" + MARIADB_PASSWORD + "'").inheritIO().start().waitFor());
		home = new AgentHome();
		// start sends the agent's output to a file named after AGENT in the home.
		agent = home.start(AGENT, "-start", "-config", "cfg/jcsagent.conf");
		long end = System.currentTimeMillis() + 30000;
		// Polls -status every 500 ms for up to 30 s. An agent that has already exited fails at
		// once instead of waiting out the deadline.
		while (!control("-status").contains("Status is running")) {
			assertTrue(agent.isAlive() && System.currentTimeMillis() < end, "the agent did not start");
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stop() {
		if (agent != null) {
			// The force-kill covers runs in which the stop test never ran or failed; after a
			// normal stop the process has already ended.
			agent.destroyForcibly();
		}
	}

	static String control(String action) throws Exception {
		// Runs a control action against the same config and returns only its output text. The exit
		// code at index 0 is dropped.
		return home.run(AGENT, action, "-config", "cfg/jcsagent.conf")[1];
	}

	/** One exchange with the agent: the identity, the command line, then the message. */
	static String send(String command, String message) throws Exception {
		try (Socket s = new Socket("127.0.0.1", home.port)) {
			// A 30 s read timeout keeps a silent agent from blocking the test for ever.
			s.setSoTimeout(30000);
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// Three lines go out in order: identity, command header, then the message. The header
			// carries the message length in chars, which matches the byte count only for ASCII
			// messages, since the stream is UTF-8.
			String[] lines = { "IDENTITY:JCSAgent",
					"COMMAND:" + command + " XML LENGTH:" + message.length() + " XML DIGEST:0 VERSION:v4.1.1", message };
			String reply = null;
			for (String line : lines) {
				out.write(line + "\n");
				out.flush();
				reply = in.readLine();
				// Any reply other than +OK ends the exchange. The returned reply is therefore the
				// first refusal, or the agent's answer to the message itself.
				if (!"+OK".equals(reply)) {
					break;
				}
			}
			return reply;
		}
	}

	static String grab(String id) throws Exception {
		try (Socket s = new Socket("127.0.0.1", home.port)) {
			s.setSoTimeout(30000);
			// Half-closes the output after the GRAB line so the agent sees end of input.
			// Everything it writes until it closes the socket is the step's output.
			s.getOutputStream().write(("GRAB[" + id + "]\n").getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Sends a step of the type, whose successrule and elements are body. */
	static String[] sendStep(String type, String body, int serverPort) throws Exception {
		// Fresh random UUIDs for each call keep steps apart in the shared agent. The ids are
		// returned in the order task, job, step, which query, grab and the lock file name rely on.
		String task = UUID.randomUUID().toString(), job = UUID.randomUUID().toString(), step = UUID.randomUUID().toString();
		// serverPort fills both port and tcpport of jcsserver. runStep passes its UDP port so that
		// the completion notice reaches it.
		String run = "<trinity cmd=\"run\"><jcsserver ip=\"127.0.0.1\" mode=\"\" port=\"" + serverPort + "\" tcpport=\"" + serverPort
				+ "\"/><domain name=\"d\"/>" + ids(task, job) + "<flow name=\"\" uuid=\"\"/>"
				+ "<step command=\"\" name=\"s1\" seq=\"1\" type=\"" + type + "\" uuid=\"" + step + "\"/>" + body + "</trinity>";
		assertEquals("+OK", send("JOB", run));
		return new String[] { task, job, step };
	}

	/** The rule "return code equals expected". */
	static String rule(int expected) {
		// For example, rule(3) yields value1="3", which matches a step whose return code is 3.
		return "<successrule rule=\"1\" value1=\"" + expected + "\"/>";
	}

	/** A shell command as an external command step. */
	static String command(String cmd, int expected) {
		// cmd is placed in the attribute without escaping, so it must not contain a double quote,
		// an ampersand or a less-than sign.
		return rule(expected) + "<command args=\"\" cmd=\"" + cmd
				+ "\" embeddedsql=\"\" fileext=\"\" scriptsql=\"\" scriptencoding=\"\" donotapplyfilearg=\"true\" loadprofile=\"\"/>";
	}

	static String ids(String task, String job) {
		return "<job uuid=\"" + job + "\" category=\"c\" bussentity=\"b\" name=\"job1\" type=\"\"/>"
				+ "<task taskdate=\"20240102\" tasktime=\"0100\" txdate=\"20240101\" pretxdate=\"20231231\" uuid=\"" + task + "\"/>";
	}

	/** The step's status reply, as the server queries it. */
	static String query(String[] step) throws Exception {
		// The status query repeats the task and job elements and names the step by its uuid, the
		// third id from sendStep.
		return send("JOB", "<trinity cmd=\"querystatus\">" + ids(step[0], step[1])
				+ "<step name=\"s1\" seq=\"1\" type=\"external command\" uuid=\"" + step[2] + "\"/></trinity>");
	}

	/**
	 * Runs the step; waits for the agent's completion notice (a datagram) to the server, then
	 * answers the status reply and the step's output.
	 */
	static String[] runStep(String type, String body) throws Exception {
		// Binds an ephemeral loopback UDP port with a 60 s receive timeout. If no notice arrives
		// in time, receive throws and the test fails.
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(60000);
			String[] step = sendStep(type, body, server.getLocalPort());
			DatagramPacket notice = new DatagramPacket(new byte[4096], 4096);
			server.receive(notice);
			String message = new String(notice.getData(), 0, notice.getLength(), StandardCharsets.UTF_8);
			// The datagram must name this step's uuid, which shows that the notice belongs to the
			// step just sent.
			assertTrue(message.contains(step[2]), message);
			// Queries the status first, then grabs the output under the three ids concatenated in
			// task, job, step order.
			return new String[] { query(step), grab(step[0] + step[1] + step[2]) };
		}
	}

	@Test
	@Order(1)
	void answersStatusSuspendAndResume() throws Exception {
		assertTrue(control("-suspend").contains("Server is suspended"));
		assertTrue(control("-status").contains("Status is suspend"));
		assertTrue(control("-resume").contains("Server is resumed"));
		assertTrue(control("-status").contains("Status is running"));
	}

	@Test
	@Order(2)
	void runsAnExternalCommandStep() throws Exception {
		String[] r = runStep("external command", command("echo hello from the step; exit 3", 3));
		// The step's rule expects return code 3, so exiting with 3 counts as success; the echoed
		// text comes back through GRAB.
		assertTrue(r[0].contains("returncode=\"3\"") && r[0].contains("status=\"success\""), r[0]);
		assertTrue(r[1].contains("hello from the step"), r[1]);
	}

	@Test
	@Order(3)
	void reportsAFailingStep() throws Exception {
		String[] r = runStep("external command", command("exit 5", 0));
		// The command exits 5 while the rule expects 0, so the status reports both the code and an
		// error.
		assertTrue(r[0].contains("returncode=\"5\"") && r[0].contains("status=\"error\""), r[0]);
	}

	/**
	 * A script file or SQL script step of each sub-type that runs here, with its script in a file:
	 * its runner of cfg/jcsagent.conf launches the program, whose output the step answers.
	 */
	@ParameterizedTest
	@MethodSource("scripts")
	@Order(4)
	void runsScriptSteps(String type, String scripttype, String connection, String script, String output) throws Exception {
		// The script file is created in the home directory, whose path and file name the script
		// element carries.
		Path file = Files.writeString(Files.createTempFile(home.dir, "script", ".txt"), script);
		String[] r = runStep(type, rule(0) + connection + "<script args=\"\" name=\"" + file.getFileName() + "\" path=\"" + home.dir
				+ "\" type=\"" + scripttype + "\" embeddedsql=\"false\" scriptsql=\"\" encoding=\"\"/>");
		assertTrue(r[0].contains("status=\"success\""), r[0]);
		assertTrue(r[1].contains(output), r[1]);
	}

	static Stream<Arguments> scripts() {
		// Each row gives the step type, the script sub-type, the connection element (empty for
		// script files), the script text, and a substring expected in the output. For example, the
		// shell row expects $((6*7)) evaluated to "shell says 42".
		return Stream.of(Arguments.of("script file", "shell with bteq", "", "echo shell says $((6*7))\n", "shell says 42"),
				Arguments.of("script file", "perl with bteq", "", "print 'perl says ', 6*7, \"\\n\";\n", "perl says 42"),
				// bteq (its stand-in echoes the script): a line ending in the encrypt call's name
				Arguments.of("script file", "bteq", "", "SELECT sysdba.aes_encrypt\n('a', 'k');\n.QUIT bteq done\n", "bteq done"),
				// multiload (its stand-in echoes the script): a placeholder other than the data file's is kept
				Arguments.of("script file", "multiload", "", "FILE=${DATAFILE};\n${ENDLOADING}\n", "${ENDLOADING}"),
				Arguments.of("sql script", "sql-postgresql", database("postgres", "pw", "127.0.0.1:5432@postgres"),
						"SELECT 'pg' || 6*7 AS answer;\n", "pg42"),
				Arguments.of("sql script", "sql-mysql", database(MARIADB_USER, MARIADB_PASSWORD, "127.0.0.1:3306"),
						"SELECT CONCAT('my', 6*7) AS answer;\n", "my42"),
				// DB2 through RunnerSQLDB2Cmd1 in the home's jobrunner.jar, and the stand-in of stubs/vendorclients
				Arguments.of("sql script", "sql-db2", database("db2inst1", "pw", "127.0.0.1"), "SELECT 1 FROM SYSIBM.SYSDUMMY1;\n",
						"db2 stand-in, arguments: [-t] [-v] [-m] [-s] [-f]"));
	}

	static String database(String user, String password, String server) {
		// The values go into attributes unescaped, so they must not contain quotes.
		return "<targetconnection type=\"database\" userid=\"" + user + "\" password=\"" + password + "\" server=\"" + server + "\"/>";
	}

	@Test
	@Order(4)
	void runsDataManagementSteps() throws Exception {
		// The second run names agentdm_missing, whose tables were never created, so that step
		// fails and its output carries the database's missing-relation error.
		DMJobXml.tables("agentdm");
		String[] r = runStep("data management", dm(DMJobXml.xml("agentdm", "lower(name)")));
		assertTrue(r[0].contains("status=\"success\""), r[0]);
		assertEquals(Arrays.asList("1|apple|30", "2|pear|50"), DMJobXml.rows("agentdm_dst"));
		r = runStep("data management", dm(DMJobXml.xml("agentdm_missing", "name")));
		assertTrue(r[0].contains("status=\"error\""), r[0]);
		assertTrue(r[1].contains("relation \"agentdm_missing_src\" does not exist"), r[1]);
	}

	/** A DM step with the wrapper's heap sizes, from a DM XML of DMJobXml. */
	static String dm(String xml) {
		// Cuts the <dm> element out of a full DMJobXml document, up to </trinity>, and adds minmem
		// and maxmem properties to its wrapper. The XML must contain both markers, or indexOf
		// yields -1 and substring throws.
		return rule(0) + xml.substring(xml.indexOf("<dm>"), xml.indexOf("</trinity>"))
				.replace("<wrapper>", "<wrapper><prop name=\"minmem\" value=\"32\"/><prop name=\"maxmem\" value=\"256\"/>");
	}

	@Test
	@Order(5)
	void sendsAMail() throws Exception {
		int port = TestProcesses.freePort();
		// try-with-resources closes the sink even when an assertion fails.
		try (SmtpSink smtp = new SmtpSink(port)) {
			String[] r = runStep("send mail", rule(0) + "<mail server=\"127.0.0.1\" port=\"" + port + "\" account=\"\" password=\"\""
					+ " mail_to_path=\"\" tolist=\"ops@example.com\" cctolist=\"\" bcctolist=\"\" mail_attach_path=\"\" subject=\"Agent mail\""
					+ " content=\"false;;true;true;Hello from the agent\" mailFrom=\"agent@example.com\" mail_attach_send=\"\" mailssl=\"false\""
					+ " mailtls=\"false\" move_act=\"\" move_path=\"\"/>");
			assertTrue(r[0].contains("status=\"success\""), r[0]);
			// Exactly one mail must reach the sink. The step's output serves as the failure
			// message.
			assertEquals(1, smtp.mails.size(), r[1]);
			assertTrue(smtp.mails.get(0).contains("Subject: Agent mail") && smtp.mails.get(0).contains("Hello from the agent"),
					smtp.mails.get(0));
		}
	}

	@Test
	@Order(5)
	void putsFilesOnAnFtpServer() throws Exception {
		Path root = Files.createTempDirectory("ftproot"), local = Files.createTempDirectory("ftpstep");
		Files.createDirectories(root.resolve("in"));
		Files.writeString(local.resolve("sales_001.csv"), "a,b,c\n");
		int port = TestProcesses.freePort();
		Process ftpd = FileSourceTest.ftpServer(root, port);
		try {
			// The upload goes to /in on the local FTP server. With move_act MOVE, the assertions
			// expect the local file to end up under done and to be gone from its folder.
			String[] r = runStep("ftp", rule(0) + "<targetconnection type=\"ftp\" userid=\"u1\" password=\"p1\" server=\"127.0.0.1:" + port
					+ "\" targetdir=\"/in\"/><ftp path=\"" + local + "\" name=\"sales_001.csv\" remote=\"\"/><setting mode=\"1\""
					+ " binary=\"true\" passive=\"true\" checksize=\"true\" sftp=\"0\" file_check=\"1\" move_act=\"MOVE\" move_path=\""
					+ local.resolve("done") + "\" file_type=\"\"/>");
			assertTrue(r[0].contains("status=\"success\""), r[0]);
			assertEquals("a,b,c\n", Files.readString(root.resolve("in/sales_001.csv")), r[1]);
			assertTrue(Files.exists(local.resolve("done/sales_001.csv")) && !Files.exists(local.resolve("sales_001.csv")), r[1]);
		} finally {
			ftpd.destroyForcibly();
		}
	}

	/** The post action "move and overwrite" on a binary file: the moved copy keeps its bytes. */
	@Test
	@Order(5)
	void movesAnUploadedBinaryFileOverAnOldCopy() throws Exception {
		Path root = Files.createTempDirectory("ftproot"), local = Files.createTempDirectory("ftpstep");
		Files.createDirectories(root.resolve("in"));
		Files.createDirectories(local.resolve("done"));
		// These bytes include zero bytes and bytes above 0x7f, so byte-for-byte equality shows the
		// moved copy went through untouched by any text conversion.
		byte[] data = { 0x1f, (byte) 0x8b, 0x08, 0x00, (byte) 0xff, (byte) 0xfe, 0x00, (byte) 0x80, 0x0a };
		Files.write(local.resolve("sales_001.gz"), data);
		// An old text copy already sits in done, so MOVE1 has to replace it with the uploaded
		// bytes.
		Files.writeString(local.resolve("done/sales_001.gz"), "old copy");
		int port = TestProcesses.freePort();
		Process ftpd = FileSourceTest.ftpServer(root, port);
		try {
			String[] r = runStep("ftp", rule(0) + "<targetconnection type=\"ftp\" userid=\"u1\" password=\"p1\" server=\"127.0.0.1:" + port
					+ "\" targetdir=\"/in\"/><ftp path=\"" + local + "\" name=\"sales_001.gz\" remote=\"\"/><setting mode=\"1\""
					+ " binary=\"true\" passive=\"true\" checksize=\"true\" sftp=\"0\" file_check=\"1\" move_act=\"MOVE1\" move_path=\""
					+ local.resolve("done") + "\" file_type=\"\"/>");
			assertTrue(r[0].contains("status=\"success\""), r[0]);
			assertTrue(Arrays.equals(data, Files.readAllBytes(local.resolve("done/sales_001.gz"))), r[1]);
			assertFalse(Files.exists(local.resolve("sales_001.gz")), r[1]);
		} finally {
			ftpd.destroyForcibly();
		}
	}

	/**
	 * The report's query result, written to a file and moved to a folder, and its notice mail, sent to port 25: the step names no port.
	 * A comment line inside the statement, with a quote in it, is left out of it.
	 */
	@Test
	@Order(5)
	void runsASqlReport() throws Exception {
		Path folder = Files.createTempDirectory("report");
		// The sink listens on port 25 because the report's mail element gives no port.
		try (SmtpSink smtp = new SmtpSink(25)) {
			// The script attribute uses &#10; for newlines, so the statement spans three lines,
			// with the quoted comment line in the middle.
			String[] r = runStep("sql report", rule(0) + "<mail ssl=\"false\" server=\"127.0.0.1\" user=\"\" password=\"\""
					+ " mailFrom=\"agent@example.com\" subject=\"Daily report\" topath=\"\" tolist=\"ops@example.com\" cctolist=\"\""
					+ " bcctolist=\"\" footer=\"Report done\"/><report script=\"SELECT 'r' || 6*7&#10;-- the answer's name&#10;AS answer;\" reporttype=\"R\""
					+ " isautofile=\"true\" isvartext=\"true\" delimiter=\",\" outputtitle=\"true\" outputtype=\"L\" localpath=\"" + folder
					+ "\"/><srcconnection dbtype=\"PostgreSQL\" driver=\"org.postgresql.Driver\" url=\"jdbc:postgresql://127.0.0.1:5432/postgres\""
					+ " useruid=\"postgres\" password=\"pw\"/><ftpconnection/>");
			assertTrue(r[0].contains("status=\"success\""), r[0]);
			// The report's file name is generated by the step, so the first file listed in the
			// folder is read.
			try (var files = Files.list(folder)) {
				String report = Files.readString(files.findFirst().get());
				assertTrue(report.contains("answer") && report.contains("r42"), report);
			}
			assertEquals(1, smtp.mails.size(), r[1]);
			assertTrue(smtp.mails.get(0).contains("Subject: Daily report") && smtp.mails.get(0).contains("Report done"), smtp.mails.get(0));
		}
	}

	/** The report's file put on an FTP server, in a target folder that names no remote list ("dir::a:b"). */
	@Test
	@Order(5)
	void putsASqlReportOnAnFtpServer() throws Exception {
		Path root = Files.createTempDirectory("ftproot");
		Files.createDirectories(root.resolve("out"));
		int port = TestProcesses.freePort();
		Process ftpd = FileSourceTest.ftpServer(root, port);
		// The FTP server is stopped in the finally below, even when the step or an assertion
		// fails.
		try (SmtpSink smtp = new SmtpSink(25)) {
			String[] r = runStep("sql report", rule(0) + "<mail ssl=\"false\" server=\"127.0.0.1\" user=\"\" password=\"\""
					+ " mailFrom=\"agent@example.com\" subject=\"Daily report\" topath=\"\" tolist=\"ops@example.com\" cctolist=\"\""
					+ " bcctolist=\"\" footer=\"Report done\"/><report script=\"SELECT 'r' || 6*7 AS answer;\" reporttype=\"R\""
					+ " isautofile=\"true\" isvartext=\"true\" delimiter=\",\" outputtitle=\"true\" outputtype=\"F\"/>"
					+ "<srcconnection dbtype=\"PostgreSQL\" driver=\"org.postgresql.Driver\" url=\"jdbc:postgresql://127.0.0.1:5432/postgres\""
					+ " useruid=\"postgres\" password=\"pw\"/><ftpconnection server=\"127.0.0.1:" + port + "\" userid=\"u1\" password=\"p1\""
					+ " targetdir=\"/out\" binary=\"1\" checksize=\"0\" passive=\"1\" sftp=\"0\"/>");
			assertTrue(r[0].contains("status=\"success\""), r[0]);
			// The report file lands in the FTP root's out folder, the targetdir given in
			// ftpconnection.
			try (var files = Files.list(root.resolve("out"))) {
				String report = Files.readString(files.findFirst().get());
				assertTrue(report.contains("r42"), report);
			}
			assertEquals(1, smtp.mails.size(), r[1]);
		} finally {
			ftpd.destroyForcibly();
		}
	}

	@Test
	@Order(5)
	void runsARestClientStep() throws Exception {
		AtomicReference<String> request = new AtomicReference<String>();
		// Port 0 picks a free port. The handler records the method, the URI with its query string,
		// the User-Agent header and the body into request, then answers 201 with a small JSON
		// body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/orders", exchange -> {
			request.set(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = "{\"accepted\":7}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(201, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		Path saved = home.dir.resolve("reply.json");
		// The expected request below shows the User-Agent taken from the text after the colon, and
		// query_param appended to the URL as ?id=7.
		String rest = rule(0) + "<rest timeout=\"30\" encoding=\"utf-8\" action=\"POST\" url=\"http://127.0.0.1:" + server.getAddress().getPort()
				+ "/orders\" header_User-Agent=\"1:step s1\" header_Accept=\"1:*/*\" header_Accept-Encoding=\"0:\" body_type=\"raw\""
				+ " body_rawtype=\"json\" body_rawcontent=\"{&quot;id&quot;:7}\" response_type=\"json\" response_printout=\"1\" response_save=\"1\""
				+ " response_savefilepath=\"" + saved + "\" query_param=\"{id=7}\" header_param=\"{}\" body_param=\"{}\"/>";
		try {
			String[] r = runStep("rest client", rest);
			assertTrue(r[0].contains("status=\"success\""), r[0]);
			assertTrue(r[1].contains("{\"accepted\":7}"), r[1]);
			assertEquals("POST /orders?id=7 step s1 {\"id\":7}", request.get());
			assertEquals("{\"accepted\":7}", Files.readString(saved));
		} finally {
			// The server is stopped before the second run, so the same step hits a closed port and
			// must end in error with a ConnectException in its output.
			server.stop(0);
		}
		String[] r = runStep("rest client", rest);
		assertTrue(r[0].contains("status=\"error\""), r[0]);
		assertTrue(r[1].contains("ConnectException"), r[1]);
	}

	@Test
	@Order(6)
	void stopsARunningStepThroughJcsKill() throws Exception {
		// The step sleeps for 120 s so that it is still running when STOP arrives. No notice is
		// awaited here, so the server port given is not listened on.
		String[] step = sendStep("external command", command("sleep 120", 0), 9);
		Path lock = home.dir.resolve("lock").resolve(step[0] + step[1] + step[2] + ".lock");
		long end = System.currentTimeMillis() + 30000;
		// The agent's lock file for the step, named by the three ids, holds the child's pid once
		// the step runs. The loop waits up to 30 s for that pid to appear.
		while (!Files.exists(lock) || !Files.readString(lock).matches("(?s).*<pid>\\d+</pid>.*")) {
			assertTrue(System.currentTimeMillis() < end, "the step did not start");
			Thread.sleep(200);
		}
		try (Socket s = new Socket("127.0.0.1", home.port)) {
			// STOP names only the task and job ids, not the step.
			s.getOutputStream().write(("STOP[" + step[0] + step[1] + "]\n").getBytes(StandardCharsets.UTF_8));
			assertEquals("+OK", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
		String reply = query(step);
		// Polls the status every 500 ms until it reads error or interrupted, allowing 30 s beyond
		// the start deadline.
		while (!reply.contains("status=\"error\"") && !reply.contains("status=\"interrupted\"")) {
			assertTrue(System.currentTimeMillis() < end + 30000, reply);
			Thread.sleep(500);
			reply = query(step);
		}
		// After the kill, the lock file is found under lock/kill. Its pid must no longer be alive,
		// and an empty ProcessHandle for an ended pid counts as not alive.
		String killed = Files.readString(home.dir.resolve("lock/kill").resolve(lock.getFileName()));
		long pid = Long.parseLong(killed.replaceAll("(?s).*<pid>(\\d+)</pid>.*", "$1"));
		assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), "the step still runs");
	}

	@Test
	@Order(7)
	void testSocketTellsTheAgentFromAnUnusedPort() throws Exception {
		String main = "com.lanmeren.trinity.testsocket.TestSocket";
		// TestSocket probes the agent's port and must exit 0 with the server address in its
		// output.
		String[] up = home.run(main, "-type", "jcsagent", "-server", "127.0.0.1", "-serverport", String.valueOf(home.port));
		assertEquals("0", up[0], up[1]);
		assertTrue(up[1].contains("serverip = 127.0.0.1"), up[1]);
		// A fresh free port has nothing listening on it, so the probe exits 1.
		String[] down = home.run(main, "-type", "jcsagent", "-server", "127.0.0.1", "-serverport",
				String.valueOf(TestProcesses.freePort()));
		assertEquals("1", down[0], down[1]);
	}

	@Test
	@Order(8)
	void stops() throws Exception {
		// Runs last in the order. -stop must end the agent within 30 s, after which the AfterAll
		// force-kill finds nothing left to do.
		assertTrue(control("-stop").contains("Server is stopped"));
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
		assertFalse(agent.isAlive());
	}
}
