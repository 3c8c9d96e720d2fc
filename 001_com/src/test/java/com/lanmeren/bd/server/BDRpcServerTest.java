package com.lanmeren.bd.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

import com.lanmeren.bd.util.BDUtil;
import com.lanmeren.dis.DisHome;
import com.lanmeren.trinity.TestProcesses;

/**
 * BDRpcServer starts BDMain in a JVM of its own, which loads a handler jar, finds its handler
 * through the service locator, serves it over RPC and ends itself on its timeout.
 */
class BDRpcServerTest {

	public interface Greeter {
		String greet(String name) throws Exception;
	}

	public static class Hello implements Greeter {
		public String greet(String name) {
			return "hello " + name;
		}
	}

	@Test
	void hostsAHandlerJarUntilItsTimeout() throws Exception {
		// The handler jar: the two classes and the service locator entry.
		String work = new DisHome().dir.toString();
		Path jar = Files.createTempDirectory("bd").resolve("handler.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			TestProcesses.putClasses(out, Greeter.class, Hello.class);
			out.putNextEntry(new JarEntry("META-INF/services/" + Greeter.class.getName()));
			out.write(Hello.class.getName().getBytes("UTF-8"));
		}
		// the class path that BDUtil.query gives BDMain: the build's lib/com.lanmeren.bd.jar of the DIS home
		String cp = BDUtil.getBDMainClasspath(work, "com.lanmeren.bd.jar", "com.lanmeren.common.jar");
		int port = TestProcesses.freePort();
		BDRpcServer server = new BDRpcServer();
		try {
			server.start("127.0.0.1", port, 8, work, cp, jar.toString(), Greeter.class.getName());
			server.monitor();
			long end = System.currentTimeMillis() + 30000;
			while (!server.isBDMainAlive("127.0.0.1", port)) {
				assertTrue(System.currentTimeMillis() < end, "BDMain did not start: " + server.getErrorMessage());
				Thread.sleep(200);
			}
			String answer = server.invoke("127.0.0.1", port, Greeter.class, "greet", new Class<?>[] { String.class }, "bd");
			assertEquals("hello bd", answer);
			end = System.currentTimeMillis() + 30000;
			while (server.isBDMainAlive("127.0.0.1", port)) {
				assertTrue(System.currentTimeMillis() < end, "BDMain did not end on its timeout");
				Thread.sleep(500);
			}
			Thread.sleep(500);
			assertTrue(server.getErrorMessage().contains("timeout"), server.getErrorMessage());
		} finally {
			server.close();
		}
	}
}
