package com.lanmeren.trinity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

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

	/**
	 * Writes a jar that is its manifest only: it names the main class, the premain class (when not
	 * null) and the entries of the class path, so that java -jar runs main on that class path.
	 */
	public static void manifestJar(Path jar, String main, String premain, String classPath) throws IOException {
		StringBuilder urls = new StringBuilder();
		for (String entry : classPath.split(File.pathSeparator)) {
			urls.append(new File(entry).toURI()).append(' ');
		}
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.put(Attributes.Name.MAIN_CLASS, main);
		a.put(Attributes.Name.CLASS_PATH, urls.toString().trim());
		if (premain != null) {
			a.putValue("Premain-Class", premain);
		}
		try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf)) {
			// the manifest is the whole jar
		}
	}
}
