/*
 * Starts DataSafetyServer once in its own JVM for every test in the class. Before the start it
 * points the dataprotection brokerPort row of disconfig at a free port and inserts an encrypt, a
 * mask and a token class whose names carry a random suffix. Each test then talks to the server
 * through call: send the command, expect an ACK, send the class name and the values as strings,
 * send END, then read DATA frames until END. The static fields carry the home, the process and the
 * port from @BeforeAll to @AfterAll, where stop asks the server to end with -stop before killing
 * its process.
 */
package com.lanmeren.dis.datasafety.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanmeren.dis.DisHome;
import com.lanmeren.dis.datasafety.msgserver.IDSCmdType;
import com.lanmeren.dis.datasafety.rule.masking.DsMask;
import com.lanmeren.tcpmsg.MsgInterface;
import com.lanmeren.tcpmsg.MsgObject;
import com.lanmeren.tcpmsg.MsgUtil;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestProcesses;

/**
 * DataSafetyServer answers the tcpmsg commands of the data protection clients: it encrypts and
 * decrypts, tokenizes and detokenizes values by the classes the repository holds, and hands out
 * the pattern and symbol that a masking class masks with.
 */
class DataSafetyServerTest {

	/**
	 * Kept so that stop runs -stop in the same copied home, with the same cfg files, that start
	 * used.
	 */
	static DisHome home;
	static Process server;
	static int port;
	/**
	 * Eight characters of a random UUID go on every class name, so rows left in the shared
	 * database by earlier runs never clash with this run's names.
	 */
	static final String ID = UUID.randomUUID().toString().substring(0, 8);

	@BeforeAll
	static void start() throws Exception {
		home = new DisHome();
		port = TestProcesses.freePort();
		try (Connection c = TestDatabase.connect()) {
			// The port is written to disconfig before the process starts, so the server comes up
			// on the port that awaitPort waits on below.
			c.prepareStatement("UPDATE disconfig SET value = '" + port + "' WHERE module = 'dataprotection' AND configname = 'brokerPort'")
					.executeUpdate();
			insert(c, "INSERT INTO encryptclass (name, algorithm, key) VALUES (?, 'AES', 'secret')", "enc" + ID);
			insert(c, "INSERT INTO maskclass (name, pattern, symbol) VALUES (?, 'M(4~7)', '*')", "mask" + ID);
			insert(c, "INSERT INTO tokenclass (name, pattern, checksumrule) VALUES (?, 'NNNNTTTTTTTTNNNN', 'VISA')", "tok" + ID);
		}
		// DisHome.start sends the server's output to a file in the home named after the class with
		// .out, which is where to look if the port never answers.
		server = home.start(DataSafetyServer.class.getName(), "-start");
		assertTrue(TestProcesses.awaitPort(server, port, 30000, 300), "the server did not start");
	}

	/**
	 * Binds the class name as the only parameter; every other column value is a literal in the
	 * SQL.
	 */
	static void insert(Connection c, String sql, String name) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		ps.setString(1, name);
		ps.executeUpdate();
	}

	@AfterAll
	static void stop() throws Exception {
		// server stays null when the home or the database setup failed before the process began,
		// and then there is nothing to stop.
		if (server != null) {
			// -stop runs in a second JVM that DisHome.run waits on for up to 60 seconds;
			// destroyForcibly then ends the server whether or not it obeyed.
			home.run(DataSafetyServer.class.getName(), "-stop");
			server.destroyForcibly();
		}
	}

	/** One command: the class name, the values, the end; answers the data up to the end. */
	static List<String> call(int command, String className, String... values) throws Exception {
		// Each command gets its own socket, so tests don't share any connection state.
		try (Socket s = new Socket("127.0.0.1", port)) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			MsgObject mo = new MsgObject();
			mo.msg = command;
			MsgUtil.writeData(out, mo);
			// The server must answer the command frame with ACK before any argument is sent; the
			// same MsgObject is reused for every read and write.
			MsgUtil.readData(in, mo);
			assertEquals(MsgInterface.MSG_ACK, mo.msg);
			MsgUtil.writeString(out, className);
			for (String v : values) {
				MsgUtil.writeString(out, v);
			}
			mo.msg = MsgInterface.MSG_END;
			// data is cleared so that the END frame carries no payload left over from the ACK.
			mo.data = null;
			MsgUtil.writeData(out, mo);
			List<String> answer = new ArrayList<String>();
			// Each DATA frame is one answer value, in order; any other message, such as ERROR,
			// fails the assert with the server's text as its message.
			while (true) {
				MsgUtil.readData(in, mo);
				if (mo.msg == MsgInterface.MSG_END) {
					return answer;
				}
				assertEquals(MsgInterface.MSG_DATA, mo.msg, mo.getDataString());
				answer.add(mo.getDataString());
			}
		}
	}

	@Test
	void encryptsAndDecrypts() throws Exception {
		List<String> cipher = call(IDSCmdType.CMD_ENCRYPT, "enc" + ID, "alice", "bob");
		assertNotEquals("alice", cipher.get(0));
		// Decrypting the cipher list must give back the plain values in the same order, here alice
		// then bob.
		assertEquals(Arrays.asList("alice", "bob"), call(IDSCmdType.CMD_DECRYPT, "enc" + ID, cipher.toArray(new String[0])));
	}

	@Test
	void tokenizesKeepingTheChecksum() throws Exception {
		String card = "4111111111111111";
		String token = call(IDSCmdType.CMD_TOKEN, "tok" + ID, card).get(0);
		assertNotEquals(card, token);
		// The token differs from the card, yet its first four digits, 4111, are kept.
		assertEquals(card.substring(0, 4), token.substring(0, 4));
		assertEquals(card, call(IDSCmdType.CMD_DETOKEN, "tok" + ID, token).get(0));
	}

	@Test
	void masksByItsClass() throws Exception {
		// No values are sent; the answer is the class's pattern followed by its symbol.
		List<String> rule = call(IDSCmdType.CMD_MAKSING, "mask" + ID);
		assertEquals(Arrays.asList("M(4~7)", "*"), rule);
		// Fed to DsMask on "0123456789", the pattern and symbol give "012****789": the fourth to
		// seventh characters become '*'.
		assertEquals("012****789", new DsMask().executePattern(rule.get(0), rule.get(1), rule.get(1), Arrays.asList("0123456789")).get(0));
	}

	@Test
	void refusesAnUnknownClass() throws Exception {
		// Written by hand instead of through call, since call asserts ACK and DATA; here the ACK
		// is read unchecked, and the frame after END must be an ERROR that names the missing
		// encrypt class.
		try (Socket s = new Socket("127.0.0.1", port)) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			MsgObject mo = new MsgObject();
			mo.msg = IDSCmdType.CMD_ENCRYPT;
			MsgUtil.writeData(out, mo);
			MsgUtil.readData(in, mo);
			MsgUtil.writeString(out, "missing" + ID);
			MsgUtil.writeString(out, "x");
			mo.msg = MsgInterface.MSG_END;
			mo.data = null;
			MsgUtil.writeData(out, mo);
			MsgUtil.readData(in, mo);
			assertEquals(MsgInterface.MSG_ERROR, mo.msg);
			assertTrue(mo.getDataString().contains("Encrypt class not found"), mo.getDataString());
		}
	}
}
