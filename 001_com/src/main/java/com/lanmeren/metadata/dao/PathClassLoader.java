/*
 * Builds a URLClassLoader over every .jar found recursively under the given directories, plus each
 * directory's classes subdirectory. The loader is created on the first getClass call, with this
 * class's loader as its parent. Adding a jar clears it, so the next lookup rebuilds it with all
 * collected URLs. After each lookup, the jar files opened for collected connections are closed.
 * MetadatabaseDao uses this to load JDBC drivers kept outside the application classpath.
 */
package com.lanmeren.metadata.dao;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class PathClassLoader {
    /**
     * Jar URLs and classes directories, in the order found. Their order is the order the
     * URLClassLoader searches them.
     */
    private List<URL> urlList = new LinkedList<URL>();
    /**
     * Connections kept only so their jar files can be closed after a lookup.
     */
    private List<JarURLConnection> urlJarList = new ArrayList<JarURLConnection>();
    /**
     * Null until the first lookup, and reset to null whenever a jar is added.
     */
    private URLClassLoader myClassLoader;
    public static void main(String[] argv) throws ClassNotFoundException, MalformedURLException {
	String extDir = "C:/DIS3.0-192.168.3.188/com.lanmeren.dis.build/build/DISServer/lib";
	PathClassLoader loader = new PathClassLoader(extDir);
	Class<?> clz = loader.getClass("net.sf.zalbetec.Persist");
	System.out.println(clz);
    }

    // Each directory contributes its jars plus its "classes" subdirectory
    public PathClassLoader(String... jarDir) throws MalformedURLException {
	for (String jarOrDir : jarDir) {
	    // Null entries are skipped, not rejected.
	    if (jarOrDir == null) continue;
	    addJarUrls(jarOrDir);
	    // The classes URL is added even when that subdirectory does not exist.
	    urlList.add(new File(jarOrDir, "classes").toURI().toURL());
	}
    }

    public Class<?> getClass(String className) throws ClassNotFoundException {
	// Each non-null directory adds at least a classes URL, so the loader stays null only when
	// every argument was null or none was given.
	if (myClassLoader == null && !urlList.isEmpty()) {
	    URL[] urls = urlList.toArray(new URL[urlList.size()]);
	    myClassLoader = new URLClassLoader(urls, getClass().getClassLoader());
	}
	Class<?> clz = null;
	try {
	    if(myClassLoader==null){
		// With no custom loader, the class is resolved through this class's own loader.
		clz = Class.forName(className);
	    }else{
		// Passing false defers static initialization of the class until first use.
		clz = Class.forName(className, false,
			myClassLoader);
	    }
	    
	} catch (ClassNotFoundException e) {
	    try {
		// Second attempt through loadClass on the same loader before giving up.
		clz = myClassLoader.loadClass(className);
	    } catch (ClassNotFoundException e2) {
		throw e2;
	    }
	}
	// Release the jar files opened by the collected jar connections
	if (urlJarList.size() != 0) {
	    for (JarURLConnection jarUrlconn : urlJarList) {
		try {
		    jarUrlconn.getJarFile().close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	return clz;
    }

    public void addJarUrls(String path) throws MalformedURLException {
	System.out.println("addJarUrl:" + path);
	addJarUrls(new File(path));
    }

    public void addJarUrls(File file) throws MalformedURLException {
	if (file.isDirectory()) {
	    File[] files = file.listFiles();
	    for (File childFile : files) {
		addJarUrls(childFile);
	    }
	} else if (file.getName().endsWith(".jar")) {
	    // A file at /x/a.jar becomes jar:file:/x/a.jar!/, which tells URLClassLoader to read
	    // classes from inside the archive.
	    URL url = new URL("jar", "", -1, file.toURI().toString() + "!/");
	    urlList.add(url);
	    try {
		JarURLConnection jarConn = (JarURLConnection) url.openConnection();
		// Without caching, the jar file this connection opens is its own, so closing it later does
		// not close a shared cached copy.
		jarConn.setUseCaches(false);
		urlJarList.add(jarConn);
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    // Force the class loader to be rebuilt with the new URL
	    myClassLoader = null;
	}
    }
}
