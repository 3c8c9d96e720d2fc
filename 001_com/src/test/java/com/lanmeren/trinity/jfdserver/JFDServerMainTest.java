package com.lanmeren.trinity.jfdserver;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dis.DisHome;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.tcprpc.RpcSession;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.ITransRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class JFDServerMainTest {

	/**
	 * Starts JFDServerMain -start in a home of its own and waits until it serves its services
	 * (they are registered once it listens).
	 */
	public static Process start(DisHome home) throws Exception {
		Process server = home.start("lib/service/uiap.jar", "-start");
		for (int i = 0; i < 600; i++) {
			assertTrue(server.isAlive(), "JFDServerMain ended");
			try {
				RpcSession session = new RpcSession("127.0.0.1", home.port);
				try {
					session.getService(IHelpDAO.class, InstanceType.ThreadLocal).getDBFrequencyRecords();
					return server;
				} finally {
					session.close();
				}
			} catch (IOException | RuntimeException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("JFDServerMain does not serve");
	}

	@Test
	void servesTheServicesUntilStopped() throws Exception {
		DisHome home = new DisHome();
		Process server = start(home);
		try {
			RpcSession session = new RpcSession("127.0.0.1", home.port);
			try {
				List<DMMetaColumn> columns = new ArrayList<DMMetaColumn>();
				DMMetaColumn name = new DMMetaColumn();
				name.columnName = "name";
				columns.add(name);
				ITransRule rules = session.getService(ITransRule.class, InstanceType.ThreadLocal);
				rules.testRule("lower(name)", columns);
				RuntimeException e = assertThrows(RuntimeException.class, () -> rules.testRule("lower(name", columns));
				assertTrue(e.getCause() instanceof DMTransformerException);

				IHelpDAO help = session.getService(IHelpDAO.class, InstanceType.ThreadLocal);
				assertNotNull(help.getDBFrequencyRecords());
			} finally {
				session.close();
			}
			home.run("lib/service/uiap.jar", "-stop");
			assertTrue(server.waitFor(30, TimeUnit.SECONDS), "-stop ends the server");
		} finally {
			server.destroy();
		}
	}
}
