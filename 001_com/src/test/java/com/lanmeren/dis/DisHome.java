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
 * The home of the service servers that the build lays out (target/dis: the cfg files that the main
 * code ships, lib/service with a jar per module), copied, with the database that TRINITY_DB names.
 * The servers run in JVMs of their own with -Ddis.home and -Dserver.ip/-Dserver.port: a module from
 * its jar, as DISServer starts it, any other main on the class path of the README.
 */
public final class DisHome {

	public final Path dir;
	public final int port;

	public DisHome() throws IOException {
		dir = TestProcesses.copyHome("dis");
		port = TestProcesses.freePort();
		for (String name : new String[] { "trinity.properties", "dis.server.properties" }) {
			Path cfg = dir.resolve("cfg").resolve(name);
			String props = Files.readString(cfg)
					.replaceAll("(?m)^trinity.database.url=.*$", "trinity.database.url=" + TestDatabase.URL)
					.replaceAll("(?m)^trinity.database.username=.*$", "trinity.database.username=" + TestDatabase.USER)
					.replaceAll("(?m)^trinity.database.password=.*$", "trinity.database.password=" + TestDatabase.PASSWORD);
			Files.writeString(cfg, props);
		}
	}

	/** main: a class name, or a module's jar in the home, such as lib/service/schedule.jar. */
	private ProcessBuilder builder(String main, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Ddis.home=" + dir,
				"-Dserver.ip=127.0.0.1", "-Dserver.port=" + port));
		if (main.endsWith(".jar")) {
			command.addAll(Arrays.asList("-javaagent:" + dir.resolve(main), "-jar", dir.resolve(main).toString()));
		} else {
			command.addAll(Arrays.asList("-cp", TestProcesses.classPath(), main));
		}
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
	}

	/** Starts a main in the home; its output goes to the file main.out there (the jar's name for a jar). */
	public Process start(String main, String... args) throws IOException {
		return builder(main, args).redirectOutput(dir.resolve(Paths.get(main).getFileName() + ".out").toFile()).start();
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
