/*
 * Java agent entry that runs before the application's main and adds JAR files from subfolders of a
 * library directory to the system class loader search path. The directory comes from dis.lib, or
 * else from dis.home plus "lib". If neither property is set, the process exits with status 2.
 * Because each JAR is appended, classes are looked up after the existing class path and in the
 * order jdbc, app, common, core, service.
 */
package com.lanmeren.dm.debug.server;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

public class PreMain {
	public static void premain(String args, Instrumentation inst) {
		String homeDir = System.getProperty("dis.home");
		String libDir = System.getProperty("dis.lib");
		if (libDir == null || libDir.equals("")) {
			if (homeDir == null || homeDir.equals("")) {
				System.out.println("Unknown DIS LIB directory, please specify the -Ddis.home= or -Ddis.lib= in order to run DISServer.");
				System.exit(2);
			}
			libDir = homeDir + File.separator + "lib";
		}

		// An IOException is only printed, so premain returns normally and startup continues with
		// whatever was already appended.
		try {
			loadLibraries(libDir, inst);
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}

	private static void loadLibraries(String libDir, Instrumentation inst) throws IOException {		
		if (libDir == null || libDir.equals("")) {
			System.out.println("Unknown DIS LIB directory, please specify the directory in order to run DISServer.");
			System.exit(2);
		}

		// JDBC Lib
		loadJarFiles(libDir + File.separator + "jdbc", inst);

		// APP Lib
		loadJarFiles(libDir + File.separator + "app", inst);
		
		//load Common lib
		loadJarFiles(libDir + File.separator + "common", inst);
		
		//load Core lib
		loadJarFiles(libDir + File.separator + "core", inst);

		// Service Lib
		loadJarFiles(libDir + File.separator + "service", inst);
	}

	private static void loadJarFiles(String dir, Instrumentation inst) throws IOException {
		File f = new File(dir);
		// A missing folder is skipped silently, and so is a path that is not a directory, because
		// list then returns null.
		if(!f.exists()) return;
		String[] fileNameArray = f.list();
		if (fileNameArray == null || fileNameArray.length <= 0) {
			return;
		}

		for (int i = 0; i < fileNameArray.length; i++) {						
			// The extension check ignores case, so "Driver.JAR" counts, while the path uses the
			// name as listed.
			String jarfile = fileNameArray[i].toLowerCase();
			if (jarfile.endsWith(".jar")) { // Is Jar
				String fulljarfile = dir + File.separatorChar + fileNameArray[i];
				JarFile jf = null;
				try {
					// A JAR that cannot be opened is skipped, and a failure while appending is
					// printed, so one bad file never stops the rest of the folder.
					jf = new JarFile(fulljarfile);
				} catch (IOException e) {
					// skip
					continue;
				}
				try {
					inst.appendToSystemClassLoaderSearch(jf);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
