/*
 * Java agent hook that runs before the application's main method. It finds a library directory
 * from system properties and adds the jar files in five fixed subdirectories to the system class
 * loader search path. premain chooses the directory, loadLibraries sets the order of the
 * subdirectories, and loadJarFiles scans each one.
 */
package com.lanmeren.schedule;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

public class PreMain {

	public static void premain(String args, Instrumentation inst) {
		String homeDir = System.getProperty("dis.home");
		String libDir = System.getProperty("dis.lib");
		// dis.lib wins when set; otherwise dis.home=/opt/x gives /opt/x/lib, and with neither set
		// the JVM exits with status 2.
		if(libDir == null || libDir.equals("") ){
	   		if(homeDir == null || homeDir.equals("") ){
	   		    System.out.println( "Unknown DIS LIB directory, please specify the -Ddis.home= or -Ddis.lib= in order to run DISServer.");
	   	    	System.exit(2);
	   	   	}
	   		libDir = homeDir + File.separator + "lib";
	   	}
		// An IOException is only printed, so startup goes on with whatever jars were already
		// appended.
		try {
			loadLibraries(libDir, inst);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void loadLibraries(String libDir,Instrumentation inst) throws IOException {
		if(libDir == null || libDir.equals("") ){
		    System.out.println( "Unknown DIS LIB directory, please specify the directory in order to run DISServer.");
	    	System.exit(2);
	   	}
		// Appended jars are searched in the order they are added, so jdbc comes first and service
		// last.
		loadJarFiles(libDir+ File.separator + "jdbc",inst);
		loadJarFiles(libDir+ File.separator + "app",inst);
		loadJarFiles(libDir+ File.separator + "common",inst);
		loadJarFiles(libDir+ File.separator + "core",inst);
		loadJarFiles(libDir+ File.separator + "service",inst);
	}

	private static void loadJarFiles(String dir, Instrumentation inst)
			throws IOException {
		File f = new File(dir);
		if(!f.exists()){
			return;
		}
		// list() returns null when the path is not a directory or cannot be read.
		String[] fileNameArray = f.list();
		
		if (fileNameArray == null ||  fileNameArray.length <=0){
			return;
		}
		for (int i=0;i<fileNameArray.length;i++){
			// Lowercasing lets names like X.JAR match, while the original name is still used to
			// build the path.
			String jarfile = fileNameArray[i].toLowerCase();
			if(!jarfile.endsWith(".jar")){
				continue;
			}
			String fulljarfile = dir + File.separatorChar
					+ fileNameArray[i];
			JarFile jf = null;
			try{
				jf = new JarFile(fulljarfile);
			}
			catch(IOException e){
				// not a readable jar file, skip it
				continue;
			}
			try{	
				// A failure on one jar is printed and the loop moves on to the next file.
				inst.appendToSystemClassLoaderSearch(jf);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
