/*
 * Runs JCSKill's main in a child JVM built from target/classes and points it at a sleep process,
 * either by pid or through a lock file in a temporary directory; it then checks JCSKill's exit
 * code, whether the sleep ended and where the lock file went.
 */
package com.lanmeren.trinity.jcs2.jcskill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * JCSKill as the agent runs it (java -jar jcskill.jar, here its main in a JVM of its own).
 */
class JCSKillTest {

	static final Path MODULE = Paths.get("").toAbsolutePath();

	/**
	 * The first four entries are java, -cp, the classpath and the main class, and args are copied
	 * after them. Output goes to /dev/null, which needs a Unix-like system. The test fails if the
	 * child takes longer than 60 seconds; otherwise its exit code is returned.
	 */
	static int kill(String... args) throws Exception {
		String cp = MODULE.resolve("target/classes").toString();
		String[] command = new String[args.length + 4];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-cp";
		command[2] = cp;
		command[3] = JCSKill.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	/**
	 * A 300-second sleep serves as a long-running step for JCSKill to end.
	 */
	static Process step() throws Exception {
		return new ProcessBuilder("sleep", "300").start();
	}

	@Test
	void endsAProcessByItsPid() throws Exception {
		Process step = step();
		assertEquals(0, kill("-pid", String.valueOf(step.pid())));
		assertTrue(step.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	void endsTheStepOfALockFileAndMovesTheLock() throws Exception {
		Process step = step();
		Path lock = Files.createTempDirectory("lock");
		String name = "task-1job-1step-1.lock";
		// The lock file name joins the task, job and step uids, and its XML gives the sleep's pid
		// with status running.
		Files.writeString(lock.resolve(name), "<xml><taskuid>task-1</taskuid><jobuid>job-1</jobuid><stepuid>step-1</stepuid><pid>"
				+ step.pid() + "</pid><status>running</status></xml>", StandardCharsets.UTF_8);
		assertEquals(0, kill("-taskuid", "task-1", "-jobuid", "job-1", "-lockdir", lock.toString(), "-waittime", "1", "-quiet"));
		assertTrue(step.waitFor(30, TimeUnit.SECONDS));
		assertFalse(Files.exists(lock.resolve(name)));
		// The lock ends up in the kill subdirectory with its status rewritten to killed.
		assertTrue(Files.readString(lock.resolve("kill").resolve(name)).contains("<status>killed</status>"));
	}

	@Test
	void leavesOtherJobsAlone() throws Exception {
		Process step = step();
		Path lock = Files.createTempDirectory("lock");
		Files.writeString(lock.resolve("task-1job-2step-1.lock"), "<xml><taskuid>task-1</taskuid><jobuid>job-2</jobuid><pid>"
				+ step.pid() + "</pid></xml>");
		// The lock's job uid does not match job-1, so JCSKill exits with 1 and leaves the sleep
		// running; destroyForcibly then ends it.
		assertEquals(1, kill("-taskuid", "task-1", "-jobuid", "job-1", "-lockdir", lock.toString(), "-quiet"));
		assertTrue(step.isAlive());
		step.destroyForcibly();
	}
}
