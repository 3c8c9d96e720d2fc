/*
 * Runs as a Java agent's premain before the application's main method and adds jars to the system
 * class loader search, so their classes resolve without being on the launch classpath. The first
 * comma-separated agent argument names a working directory, and a second argument of any value
 * turns on timestamped console output through log. Jars come from the working directory's lib
 * folder, from a relative JavaScriptEngine folder on Java versions other than 1.7 and 1.8, and
 * from dm11.jar in bin.
 */
package com.lanmeren.trinity.jcs2.jcsrun;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.JarFile;

/*
 * Java agent that appends the jars found under the working directory's lib
 * folder (and related engine/bin jars) to the system class loader search.
 */
public class ExtJarLoader  {

	private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

	static boolean debug = false;

	public static void premain(String agentArgs, Instrumentation instrumentation) {
		String[] args = agentArgs.split(",");
		String workingdir = "";

		if(args.length == 0 )
			return;

		// Only exactly two comma-separated parts switch debug on; the value of the second part is
		// never read.
		if(args.length == 1){
			workingdir = args[0];
		}else if(args.length == 2){
			workingdir = args[0];
			debug = true;
		}

		final String javaVersion = System.getProperty("java.version");
		File libdir = new File(workingdir, "lib");
		final File[] libfiles = libdir.listFiles();
		// listFiles returns null when lib is missing or cannot be listed, and the empty array
		// turns that into no iterations instead of a failure.
		for (final File file : libfiles != null ? libfiles : new File[0]) {
			if (!file.isDirectory() 
					&& !"dmplugin11.jar".equals(file.getName()) 
					&& file.getName().endsWith(".jar")) {
				try {
					instrumentation.appendToSystemClassLoaderSearch(new JarFile(file));
					log(file.getAbsolutePath() + " will be loaded!");
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		if(!javaVersion.startsWith("1.7") && !javaVersion.startsWith("1.8")){
			File enginelibdir = new File(workingdir, "../../lib/JavaScriptEngine");
			if(enginelibdir.exists()){
				for (final File file : enginelibdir.listFiles()) {
					if (!file.isDirectory() && file.getName().endsWith(".jar")) {
						try {
							instrumentation.appendToSystemClassLoaderSearch(new JarFile(file));
							log(file.getAbsolutePath() + " will be loaded!");
						} catch (final IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		// Resolved relative to lib, this path points at bin/dm11.jar under the working directory.
		File dmFile = new File(libdir, "../bin/dm11.jar");
		if (dmFile.exists()) {
			try {
				instrumentation.appendToSystemClassLoaderSearch(new JarFile(dmFile));
				log(dmFile.getAbsolutePath() + " will be loaded!");
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 *  use to debug the ExtJarLoader class!
	 *  prints the message tagged "[JarLoader]" when debug is on
	 * @param message the text to print
	 */
	private static void log(String message){
		if(debug){
			System.out.println("[" + sdf.format(new Date()) + "] [JarLoader] : " + message);
		}
	}
}
