/*
 * Java agent entry point that runs before main and adds every jar in five subfolders of the
 * library directory to the system class loader's search path. The library directory is dis.lib, or
 * the lib folder under dis.home when dis.lib is empty. With neither set, the JVM exits with status
 * 2.
 */
package com.lanmeren.trinity.jfdserver;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

public class PreMain {

	public static void premain( String args, Instrumentation inst ) {
		String homeDir = System.getProperty("dis.home");
		String libDir = System.getProperty("dis.lib");
		if (libDir == null || libDir.equals("")) {
			if (homeDir == null || homeDir.equals("")) {
				System.out.println("Unknown DIS LIB directory, please specify the -Ddis.home= or -Ddis.lib= in order to run DISServer.");
				System.exit(2);
			} 
			// For example, dis.home=/opt/dis gives /opt/dis/lib.
			libDir = homeDir + File.separator + "lib";
		}
		
		try {
			loadLibraries(libDir, inst);
		} catch (IOException e) {
			// A failure while appending jars is printed, and startup continues with whatever jars
			// were already added.
			e.printStackTrace();
		}
	}
	
	private static void loadLibraries(String libDir, Instrumentation inst) throws IOException {
		if (libDir == null || libDir.equals("")) {
			System.out.println("Unknown DIS LIB directory, please specify the directory in order to run DISServer.");
			System.exit(2);
		}
		
		// Folders are appended in this order, so a class found in several of them loads from the
		// earliest, jdbc before app and so on.
		loadJarFiles(libDir + File.separator + "jdbc", inst);
		loadJarFiles(libDir + File.separator + "app", inst);
		loadJarFiles(libDir + File.separator + "common", inst);
		loadJarFiles(libDir + File.separator + "core", inst);
		loadJarFiles(libDir + File.separator + "service", inst);
	}

	private static void loadJarFiles(String dir, Instrumentation inst) throws IOException {
		File f = new File(dir);
		// A missing folder is skipped. Only its direct entries are read, not subfolders.
		if (!f.exists()) {
			return;
		}
		String[] fileNameArray = f.list();

		if (fileNameArray != null && fileNameArray.length > 0) {
			for (int i = 0; i < fileNameArray.length; i++) {
				String jarfile = fileNameArray[i].toLowerCase();
				
				// The suffix check is case-insensitive, so a file ending ".JAR" is included.
				if (jarfile.endsWith(".jar")) {
					String fulljarfile = dir + File.separatorChar + fileNameArray[i];
					JarFile jf = null;
					try {
						jf = new JarFile(fulljarfile);
					} catch (IOException e) {
						// A file that cannot be opened as a jar is skipped silently.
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
}
