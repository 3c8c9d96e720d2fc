package com.lanmeren.jcs.agent;

import com.lanmeren.trinity.TestProcesses;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The agent home that the build lays out (target/jcsagent: cfg/jcsagent.conf, and bin/jcsrun.jar,
 * bin/jcskill.jar and the data-movement jars), copied, on a free port. Programs run in JVMs of
 * their own, in the home, with the stand-in of the vendor database clients on their PATH.
 */
public final class AgentHome {

	/** The stand-in of the vendor database clients, first on the PATH of the programs, as the README starts the agent. */
	static final Path CLIENTS = Paths.get("").toAbsolutePath().resolveSibling("stubs/vendorclients/bin");

	final Path dir;
	final int port;

	AgentHome() throws IOException {
		dir = TestProcesses.copyHome("jcsagent");
		port = TestProcesses.freePort();
		Path conf = dir.resolve("cfg/jcsagent.conf");
		Files.writeString(conf, Files.readString(conf).replaceAll("(?m)^JCS_AGENT_PORT_TCP=.*$", "JCS_AGENT_PORT_TCP=" + port));
	}

	private ProcessBuilder builder(String main, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", TestProcesses.classPath(), main));
		command.addAll(Arrays.asList(args));
		ProcessBuilder b = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		b.environment().put("PATH", CLIENTS + File.pathSeparator + System.getenv("PATH"));
		return b;
	}

	/** Starts a main of this build in the home, its output going to the file main.out there. */
	Process start(String main, String... args) throws IOException {
		return builder(main, args).redirectOutput(dir.resolve(main + ".out").toFile()).start();
	}

	/** Runs a main of this build to its end; returns exit code and output. */
	String[] run(String main, String... args) throws Exception {
		Process p = builder(main, args).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException(main + " did not end");
		}
		return new String[] { String.valueOf(p.exitValue()), new String(out, StandardCharsets.UTF_8) };
	}
}
