package com.lanmeren.trinity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Ports of this machine and the class path of this build, for the programs that the tests start. */
public final class TestProcesses {

	private static final Path MODULE = Paths.get("").toAbsolutePath();

	private TestProcesses() {
	}

	/** A port that nothing listens on at the moment. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Whether something listens on the port of this machine. */
	public static boolean answers(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Waits until the port answers, trying every pause ms; false when timeout ms passed first. */
	public static boolean awaitPort(int port, long timeout, long pause) throws InterruptedException {
		return awaitPort(null, port, timeout, pause);
	}

	/** The same, false also when the process (if not null) ended first. */
	public static boolean awaitPort(Process p, int port, long timeout, long pause) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (!answers(port)) {
			if ((p != null && !p.isAlive()) || System.currentTimeMillis() >= end) {
				return false;
			}
			Thread.sleep(pause);
		}
		return true;
	}

	/** The class path that the start commands run on: target/classes and the runtime libraries of target/classpath.txt. */
	public static String classPath() throws IOException {
		return MODULE.resolve("target/classes") + File.pathSeparator
				+ Files.readString(MODULE.resolve("target/classpath.txt")).trim();
	}

	/** Copies a home that the build lays out under target (target/jcsagent, target/dis) into a new folder. */
	public static Path copyHome(String name) throws IOException {
		Path from = MODULE.resolve("target").resolve(name);
		Path to = Files.createTempDirectory(name);
		try (var paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		return to;
	}

	/** Writes the class file of each class into the jar, under its own path. */
	public static void putClasses(JarOutputStream jar, Class<?>... classes) throws IOException {
		for (Class<?> c : classes) {
			String name = c.getName().replace('.', '/') + ".class";
			jar.putNextEntry(new JarEntry(name));
			try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
				in.transferTo(jar);
			}
		}
	}
}
