/*
 * Java agent premain hook that runs before main and appends each readable jar from five
 * subdirectories of the library directory to the system class loader search path. The library
 * directory comes from dis.lib, or else dis.home plus "lib". With neither set, the JVM exits with
 * status 2. The subdirectories are scanned in a fixed order, and a missing one is skipped.
 */
package com.lanmeren.dis.service.jetty;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

public class PreMain {

	public static void premain(String args, Instrumentation inst){
		String homeDir = System.getProperty("dis.home");
		String libDir = System.getProperty("dis.lib");
		if(libDir == null || libDir.equals("")){
			if(homeDir == null || homeDir.equals("")){
				System.out.println("Unknown DIS LIB directory, please specify the -Ddis.home= or -Ddis.lib= in order to run DISServer.");
				System.exit(2);
			}
			libDir = homeDir + File.separator + "lib";
		}
		
		try {
			loadLibraries(libDir,inst);
		} catch (IOException e) {
			// The failure is only printed, so startup goes on with whatever jars were already
			// appended.
			e.printStackTrace();
		}
	}
	
	private static void loadLibraries(String libDir, Instrumentation inst) throws IOException{
	   	if(libDir == null || libDir.equals("")){
		    System.out.println("Unknown DIS LIB directory, please specify the directory in order to run DISServer.");
	   		System.exit(2);
	   	}
 	   /*
	   		 1. jdbc
	   		 2. lib/app
	   		 3. lib/common
	   		 4. lib/core
	   		 5. lib/service
	   	*/
	   	loadJarFiles(libDir+File.separator+"jdbc",inst);
	   	loadJarFiles(libDir+File.separator+"app",inst);
	   	loadJarFiles(libDir+File.separator+"common",inst);
	   	loadJarFiles(libDir+File.separator+"core",inst);
	   	loadJarFiles(libDir+File.separator+"service",inst);
	}
	
	private static void loadJarFiles(String dir, Instrumentation inst) throws IOException {
		File f = new File(dir);
		if(!f.exists()){
			return;
		}
		// File.list gives no guaranteed order, so jar order within one directory is not fixed.
		String[] fileNameArray = f.list();
		System.out.println("Loading jar file from ["+dir+"]");
		if(fileNameArray != null && fileNameArray.length>0){
		  for (int i = 0; i < fileNameArray.length; i++) {
			  // The suffix test ignores case, so Driver.JAR is accepted, while the path keeps the
			  // original spelling.
			  String jarfile = fileNameArray[i].toLowerCase();  
			  if (jarfile.endsWith(".jar")){
				  String fulljarfile = dir+File.separatorChar+fileNameArray[i];
				  JarFile jf = null;
				  try {
					  jf = new JarFile(fulljarfile);
				  }
				  catch (IOException ioe) 
				  {
					  // A jar that cannot be opened is skipped without a message.
					  continue;
				  }
			
	              	  try{
	                	  // Appended jars are searched after the existing class path and in the
	                	  // order they were appended, so earlier directories take precedence for
	                	  // duplicate classes.
	                	  inst.appendToSystemClassLoaderSearch(jf);
	              	  }catch(Exception ce){
	              		  ce.printStackTrace();
	              	  }
			  }
		  }
		}  
		
		return;
	  }
	
}
