package com.lanmeren.trinity.jcs2.jcsrun.execution;

import com.lanmeren.trinity.jcs2.jcsrun.jobhandler.JCSAgentJobThread;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects jar and "classes" directory URLs from the given paths. Classes load through the shared
 * JCSAgentJobThread.classLoader, not through a loader of its own.
 */
public class PathClassLoader {
	
	/**
	 * URLs of the jar files and class directories found under the given paths
	 */
	private List < URL > urlList = new LinkedList < URL > ();

	/**
	 * Constructor takes one or multiple paths of directories or jars as String
	 * 
	 * @param jarDir a string array of one or multiple paths of jars or directories
	 */
	public PathClassLoader(final String ... jarDir) throws MalformedURLException {
		
		// first add jars in each directory to urlList
		// next add the directory's "classes" subdirectory to urlList
		for (String jarOrDir : jarDir) {
			if (jarOrDir != null) {
				File fJarOrDir = new File(jarOrDir);
				// Jars are added before the "classes" directory, so they come first in the list.
				addJarUrls(fJarOrDir);
				
				// if it is directory add its "classes" subdirectory
				if (fJarOrDir.isDirectory()) {
					// Added whether or not the "classes" subdirectory exists.
					urlList.add(new File(jarOrDir, "classes").toURI().toURL());
				}
			}
		}
	}

	// Adds the collected URLs to the shared job class loader, then loads the class through it
	public Class < ? > getClass(String className) throws ClassNotFoundException {

		// Each call adds the whole list to the shared loader again.
		if (!urlList.isEmpty()) {
			for (URL url: urlList) {
				JCSAgentJobThread.classLoader.addURL(url);
			}
		}

		Class < ? > clz = null;
		try {
				// With false, the class is found but its static initializers do not run here.
				clz = Class.forName (className, false, JCSAgentJobThread.classLoader);
		} catch (ClassNotFoundException e) {
			try {
				clz = JCSAgentJobThread.classLoader.loadClass(className);
			} catch (ClassNotFoundException e1) {
				throw e1;
			}
		}
		return clz;
	}
	/**
	 * add URL to urlList for given path of jar file
	 * @param file path of a jar file or directory
	 * @throws MalformedURLException
	 */
	public void addJarUrls(String file) throws MalformedURLException {
		addJarUrls(new File(file));
	}
	public void addJarUrls(File file) throws MalformedURLException {
		// if it is directory add urls of self files and subfiles to urlList
		if (file.isDirectory()) {

			File[] files = file.listFiles();
			// Sorting fixes the order in which jars are added, so the result does not depend on
			// the file system's listing order.
			Arrays.sort(files);
			for (File childFile: files) {

				// Recurses into every subdirectory, so jars nested at any depth are added,
				// including any inside "classes".
				addJarUrls(childFile);
			}
		} else {
			// if it is jar file add url to list
			if(file.getName().endsWith(".jar")){
				// Gives a URL such as "jar:file:/x/a.jar!/" that points at the root of the
				// archive.
				URL url = new URL("jar", "", -1, file.toURI().toString() + "!/");
				urlList.add(url);
			}
		}
	}
}
