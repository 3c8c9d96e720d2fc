/*
 * Starts an RpcServer with a handler class for an interface, opens two RpcSession connections and
 * calls the handler through proxies from getService. The totals show which object answers:
 * ThreadLocal counters keep a total per session, while the Singleton counter adds up across both.
 * A handler's exception must come back as the cause, a call to an interface without handler fails
 * alone, and a stop command ends the server.
 */
package com.lanmeren.tcprpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.lanmeren.tcpcmd.CommandVO;
import com.lanmeren.trinity.TestProcesses;

class RpcServerTest {

	public interface ICounter {
		int add(int n) throws Exception;
	}

	public static class Counter implements ICounter {
		private int total;

		public int add(int n) throws Exception {
			if (n < 0)
				throw new IllegalArgumentException("negative: " + n);
			// Answers the new total, so successive results show whether two calls reached the same
			// object.
			return total += n;
		}
	}

	@Test
	void servesSessionsAndStopsOnCommand() throws Exception {
		int port = TestProcesses.freePort();
		RpcServer server = new RpcServer();
		server.setRpcHandler(ICounter.class, Counter.class);
		server.start("127.0.0.1", port);
		RpcSession a = new RpcSession("127.0.0.1", port);
		RpcSession b = new RpcSession("127.0.0.1", port);
		try {
			// ThreadLocal: each session has its own object; Singleton: one for the server
			ICounter la = a.getService(ICounter.class, InstanceType.ThreadLocal);
			ICounter lb = b.getService(ICounter.class, InstanceType.ThreadLocal);
			assertEquals(2, la.add(2));
			assertEquals(5, la.add(3));
			assertEquals(1, lb.add(1));
			// The Singleton counter is apart from the ThreadLocal ones: 0 + 4 gives 4, then b's
			// call on the same object gives 4 + 1 = 5.
			assertEquals(4, a.getService(ICounter.class, InstanceType.Singleton).add(4));
			assertEquals(5, b.getService(ICounter.class, InstanceType.Singleton).add(1));

			// the server's exception comes back as the cause
			RuntimeException e = assertThrows(RuntimeException.class, () -> la.add(-1));
			assertTrue(e.getCause() instanceof IllegalArgumentException);
			assertEquals("negative: -1", e.getCause().getMessage());

			// an interface without handler is refused, and the session goes on
			Runnable none = a.getService(Runnable.class, InstanceType.ThreadLocal);
			assertThrows(RuntimeException.class, none::run);
			// The exception came before the addition, so la still held 5 and adding 1 gives 6.
			assertEquals(6, la.add(1));
		} finally {
			a.close();
			b.close();
		}
		assertTrue(CommandVO.OK.isCommand(new RpcSession("127.0.0.1", port).send("stop")));
		// Gives the server time to close its listening socket before a new connection is expected
		// to fail.
		Thread.sleep(200);
		assertThrows(IOException.class, () -> new RpcSession("127.0.0.1", port).close());
	}
}
