/*
 * Acts as a Java agent entry point that extends the system class loader's search path before the
 * application's main runs. The comma-separated agent argument gives a working directory and,
 * optionally, a second part that enables timestamped console logging. Jars come from the working
 * directory's lib folder (skipping dmplugin11.jar), then a groovy folder two levels up, then, on
 * runtimes other than 1.7 or 1.8, a JavaScriptEngine folder.
 */
package com.lanmeren.dm.loader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.JarFile;

public class ExtJarLoader {
	private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
	
	/**
	 * Set in premain before any jar is appended, so log only prints when a second argument was
	 * given.
	 */
	static boolean debug = false;
	public static void premain(String agentArgs, Instrumentation instrumentation) {
		String[] args = agentArgs.split(",");
		String workingdir = "";
		if (args.length == 0) {
			return;
		} else if (args.length == 1) {
			workingdir = args[0];
		} else if (args.length == 2) {
			// a second argument turns on debug logging
			workingdir = args[0];
			debug = true;
		}
		
		String javaVersion = System.getProperty("java.version");
		
		File libdir = new File(workingdir, "lib");
		File[] libfiles = libdir.listFiles();
		// listFiles returns null for a missing lib folder, which is treated as empty.
		for (File file : libfiles != null ? libfiles : new File[0]) {
			if (!file.isDirectory() &&
					!"dmplugin11.jar".equals(file.getName()) &&
					file.getName().endsWith(".jar")) {
				try {
					// A jar that fails to open is printed and skipped; the remaining jars still
					// load.
					instrumentation.appendToSystemClassLoaderSearch(new JarFile(file));
					log(file.getAbsolutePath() + " will be loaded!");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		File groovylibdir = new File(workingdir, "../../lib/groovy");
		if (groovylibdir.exists()) {
			for (File file : groovylibdir.listFiles()) {
				if (!file.isDirectory() &&
						file.getName().endsWith(".jar")) {
					try {
						instrumentation.appendToSystemClassLoaderSearch(new JarFile(file));
						log(file.getAbsolutePath() + " will be loaded!");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Any version string not starting with 1.7 or 1.8 goes on to load the engine jars.
		if (javaVersion.startsWith("1.7") || javaVersion.startsWith("1.8")) {
			return;
		}
		File enginelibdir = new File(workingdir, "../../lib/JavaScriptEngine");
		if (enginelibdir.exists()) {
			for (File file : enginelibdir.listFiles()) {
				if (!file.isDirectory() &&
						file.getName().endsWith(".jar")) {
					try {
						instrumentation.appendToSystemClassLoaderSearch(new JarFile(file));
						log(file.getAbsolutePath() + " will be loaded!");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private static void log(String message) {
		if (debug) {
			System.out.println("[" + sdf.format(new Date()) + "] [JarLoader] : " + message);
		}
	}
	
}
