/*
 * Creates an instance of a named class through its no-argument constructor, trying the current
 * class loader first and then jars on disk. The one-argument loadClass takes the comma-separated
 * jar names from the DATAMGT_JAR_EXTENTION property and tries each under the working directory's
 * "bin" folder, each with its own URLClassLoader, until one yields an instance. The other two
 * public methods load from one path or from several paths given by the caller. A loader is closed
 * only when no instance came out of it, and failures come back as null.
 */
package com.lanmeren.trinity.jcs2.jcsrun.execution;

import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class ExternalJarLoader {
	final String slash = System.getProperty("file.separator");
    final String sentence = PropertyReader.getProperty("DATAMGT_JAR_EXTENTION");
    
	final String bin;
	
	/**
	 * The separator is added before "bin", so "/opt/app" and "/opt/app/" both give "/opt/app/bin".
	 */
	public ExternalJarLoader(String workingDirectory) {
		if((!workingDirectory.endsWith(File.separator))){
			workingDirectory = workingDirectory.concat(File.separator);
		}
		bin = workingDirectory.concat("bin");
	}
	
	private Object loadClassFromCurrentLoader(String className) {
        try {
            return Class.forName(className).newInstance();
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
        	return null;
        }
    }
	
	public Object loadClass(String className) {
		Object rtnClass = loadClassFromCurrentLoader(className);
		if (rtnClass != null){
			return rtnClass;	
		}
		
		// Jars are tried in the order they are listed in the property, and the first one that
		// yields an instance wins.
		String[] filename = sentence.split(",");

		for (String name : filename) {
			String path = addSlash(bin) + name;
			rtnClass = loadClass(path, className);
			if (rtnClass != null){
				return rtnClass;
			}
		}
		return null;
	}
	
	/**
	 * Either slash style counts as already terminated.
	 */
	private String addSlash(String input) {
		if((!input.endsWith("/")) && (!input.endsWith("\\"))){
			return input + System.getProperty("file.separator");
		} else {
			return input;
		}
	}
	/**
	 * packagePath names a single jar or class directory. Missing classes, including
	 * NoClassDefFoundError, give null instead of an exception.
	 */
	public Object loadClass(String packagePath, String className) {
		Object rabClass = loadClassFromCurrentLoader(className);
		if (rabClass != null){
			return rabClass;	
		}
		
		URL[] url = new URL[1];
		try {
			url[0] = new File(packagePath).toURI().toURL();
			URLClassLoader loader = new URLClassLoader(url);
			try {
				rabClass = loader.loadClass(className).newInstance();
			} finally {
				// A loader that produced an instance stays open, so classes the instance needs
				// later can still be loaded from it.
				if (rabClass == null) {
					closeLoader(loader);
				}
			}
		} catch (MalformedURLException | ClassNotFoundException | InstantiationException 
				| IllegalAccessException | java.lang.NoClassDefFoundError e) {
		}
		return rabClass;
	}
	
	/**
	 * All semicolon-separated paths go into one loader. Only Exception is caught, so an Error
	 * still reaches the caller.
	 */
	public Object multiJarload(String packagePaths, String className) {
		Object rabClass = loadClassFromCurrentLoader(className);
		if (rabClass != null){
			return rabClass;	
		}
		
		String[] pathArray= packagePaths.split(";");
		URL[] url = new URL[pathArray.length];
		try {
			for(int i=0; i< pathArray.length; i++){
				url[i] = new File(pathArray[i]).toURI().toURL();
			}
			URLClassLoader loader = new URLClassLoader(url);
			try {
				rabClass = loader.loadClass(className).newInstance();
			} finally {
				if (rabClass == null) {
					closeLoader(loader);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rabClass;
	}

	private void closeLoader(URLClassLoader loader) {
		try {
			loader.close();
		} catch (IOException e) {
		}
	}
}
