/*
 * Runs the agent's FileSource main in its own JVM inside a copied agent home, passing the settings
 * file as argument and the job XML on standard input. A local FTP server started through Python's
 * pyftpdlib serves a folder holding one matching file and one other file. The test checks that
 * only the file whose name begins with the job's prefix lands in the target folder and is removed
 * from the server. It also checks that a replyfile message naming that file is written under
 * tmp/xml/unreplied. JCSAgentTest reuses ftpServer.
 */
package com.lanmeren.jcs.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lanmeren.trinity.TestProcesses;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * FileSource, as the agent starts it for a file step (the settings file as argument, the job XML
 * on its input), collects the files that the job names from an FTP server on this machine (the
 * one of Debian's python3-pyftpdlib) into its target folder and writes its reply.
 */
class FileSourceTest {

	/**
	 * The interpreter path used both by the module probe and by the server launch.
	 */
	static final String PYTHON = "/usr/bin/python3";

	/** That FTP server on the port, serving root to user u1 (password p1); skips the test when it is not installed. */
	static Process ftpServer(Path root, int port) throws Exception {
		// The probe only imports the module. A nonzero exit turns the test into a skipped one
		// rather than a failure.
		assumeTrue(new ProcessBuilder(PYTHON, "-c", "import pyftpdlib").start().waitFor() == 0,
				"the FTP server (Debian package python3-pyftpdlib) is not installed");
		// Binds to loopback with user u1 rooted at root, and -w allows writes so that uploads and
		// deletes work. Its output goes to /dev/null, so no unread pipe can fill up and stall the
		// server.
		Process ftpd = new ProcessBuilder(PYTHON, "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", String.valueOf(port), "-u", "u1",
				"-P", "p1", "-d", root.toString(), "-w").redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		// Polls the port every 200 ms for up to 20 s, and fails if it never opens.
		assertTrue(TestProcesses.awaitPort(ftpd, port, 20000, 200), "the FTP server did not start");
		return ftpd;
	}

	@Test
	void collectsTheNamedFilesFromAnFtpServer() throws Exception {
		AgentHome home = new AgentHome();
		Path root = Files.createTempDirectory("ftproot");
		Files.createDirectories(root.resolve("in"));
		Files.writeString(root.resolve("in/sales_001.csv"), "a,b,c\n");
		Files.writeString(root.resolve("in/other.txt"), "x\n");
		Path dirs = Files.createTempDirectory("filesource");
		// The job's fsdirectory names these five folders, and all of them must exist before
		// FileSource runs.
		for (String d : new String[] { "recv", "target", "corrupt", "dup", "complete" }) {
			Files.createDirectories(dirs.resolve(d));
		}
		int port = TestProcesses.freePort();
		Process ftpd = ftpServer(root, port);
		try {
			String uid = "44444444-4444-4444-4444-444444444444";
			// The job asks for files whose names begin with "sales_" under /in on the local
			// server, logged in as u1, with delete as the post action. Only sales_001.csv matches,
			// and other.txt must stay where it is.
			String job = "<trinity cmd=\"file\"><jcsserver ip=\"127.0.0.1\" mode=\"\" port=\"9\" tcpport=\"9\"/><domain name=\"d\"/>"
					+ "<job uuid=\"22222222-2222-2222-2222-222222222222\" category=\"c\" bussentity=\"b\" name=\"job1\" type=\"\"/>"
					+ "<flow name=\"\" uuid=\"\"/><task taskdate=\"20240102\" tasktime=\"0100\" txdate=\"20240101\" pretxdate=\"20231231\""
					+ " uuid=\"11111111-1111-1111-1111-111111111111\"/><fileservice ip=\"127.0.0.1\" port=\"9\"/>"
					+ "<filesource name=\"fs1\" triggerjob=\"\" uuid=\"" + uid + "\"/><fsdirectory receivedir=\"" + dirs.resolve("recv")
					+ "\" targetdir=\"" + dirs.resolve("target") + "\" corruptdir=\"" + dirs.resolve("corrupt") + "\" duplicatedir=\""
					+ dirs.resolve("dup") + "\" completedir=\"" + dirs.resolve("complete") + "\"/><fsname filename=\"sales_\""
					+ " filetype=\"data\" pattern=\"begin\" checkdup=\"false\" filterdup=\"false\" bypasszero=\"false\" maxfile=\"1\""
					+ " minfile=\"1\" timeout=\"1\" datafilecountmode=\"D\" txdateformat=\"0\" startpos=\"\" endpos=\"\" checksum=\"false\""
					+ " checksumfe=\"\" checksumalg=\"\" cfImpClass=\"\"/><fsftp ftpget=\"true\" ftpserver=\"ftp://127.0.0.1:" + port
					+ "\" ftpuser=\"u1\" ftppassword=\"p1\" ftpremotedir=\"/in\" ftppostaction=\"delete\" ftpmovedir=\"\" binary=\"true\""
					+ " passive=\"true\" sftp=\"0\"/></trinity>";
			// The job XML is written into the home and fed to FileSource as standard input. The
			// home is also the working directory, so the relative settings path resolves there.
			Path in = Files.writeString(home.dir.resolve("job.xml"), job);
			Process p = new ProcessBuilder(Arrays.asList(
					java.nio.file.Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", TestProcesses.classPath(),
					"com.lanmeren.jcs.agent.filesource.FileSource", "cfg/jcsagent.conf")).directory(home.dir.toFile())
					.redirectInput(in.toFile()).redirectErrorStream(true).redirectOutput(home.dir.resolve("filesource.out").toFile()).start();
			// Waits up to 120 s for the process; the file checks only make sense once it has
			// ended.
			assertTrue(p.waitFor(120, TimeUnit.SECONDS), "FileSource did not end");
			assertEquals("a,b,c\n", Files.readString(dirs.resolve("target/sales_001.csv")));
			assertFalse(Files.exists(dirs.resolve("target/other.txt")));
			assertFalse(Files.exists(root.resolve("in/sales_001.csv")), "the collected file stays on the server");
			assertTrue(Files.exists(root.resolve("in/other.txt")));
			// Takes the first file in the unreplied folder as the reply, which must be a replyfile
			// command naming the collected file.
			try (var replies = Files.list(home.dir.resolve("tmp/xml/unreplied"))) {
				String reply = Files.readString(replies.findFirst().get());
				assertTrue(reply.contains("cmd=\"replyfile\"") && reply.contains("filename=\"sales_001.csv\""), reply);
			}
		} finally {
			// Force-kills the FTP server even when an assertion has failed.
			ftpd.destroyForcibly();
		}
	}
}
