package com.lanmeren.dis;

import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestProcesses;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A home folder of the service servers for the tests: the cfg files that the main code ships, with
 * the database that TRINITY_DB names; the servers run in JVMs of their own with -Ddis.home and
 * -Dserver.ip/-Dserver.port.
 */
public final class DisHome {

	static final Path MODULE = Paths.get("").toAbsolutePath();

	public final Path dir;
	public final int port;

	public DisHome() throws IOException {
		dir = Files.createTempDirectory("dishome");
		port = TestProcesses.freePort();
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		Files.createDirectories(dir.resolve("log"));
		Files.createDirectories(dir.resolve("work"));
		Files.createDirectories(dir.resolve("data/jdbc"));
		try (var files = Files.list(MODULE.resolve("target/classes/dis/cfg"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, cfg.resolve(f.getFileName()));
			}
		}
		for (String name : new String[] { "trinity.properties", "dis.server.properties" }) {
			String props = Files.readString(cfg.resolve(name))
					.replaceAll("(?m)^trinity.database.url=.*$", "trinity.database.url=" + TestDatabase.URL)
					.replaceAll("(?m)^trinity.database.username=.*$", "trinity.database.username=" + TestDatabase.USER)
					.replaceAll("(?m)^trinity.database.password=.*$", "trinity.database.password=" + TestDatabase.PASSWORD);
			Files.writeString(cfg.resolve(name), props);
		}
	}

	/** The class path of this build, tests and the provided Jetty libraries included. */
	public static String classPath() throws IOException {
		return System.getProperty("java.class.path");
	}

	private ProcessBuilder builder(String main, String... args) throws IOException {
		String cp = classPath();
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Ddis.home=" + dir,
				"-Dserver.ip=127.0.0.1", "-Dserver.port=" + port, "-cp", cp, main));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
	}

	/** Starts a main in the home; its output goes to the file main.out there. */
	public Process start(String main, String... args) throws IOException {
		return builder(main, args).redirectOutput(dir.resolve(main + ".out").toFile()).start();
	}

	/** Runs a main to its end and returns its output. */
	public String run(String main, String... args) throws Exception {
		Process p = builder(main, args).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return out;
	}
}
