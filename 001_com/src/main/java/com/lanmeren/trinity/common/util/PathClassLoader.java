/*
 * Builds a URLClassLoader over every .jar found recursively under the given directories, plus each
 * directory's classes subfolder, with this class's own loader as parent. Paths are gathered into
 * urlList first. The loader is created lazily on the first getClassLoader or getClass call, and is
 * built again after any later jar is added, because adding a jar clears it. Each jar's connection
 * is kept so its JarFile can be closed after those calls.
 */
package com.lanmeren.trinity.common.util;

import com.lanmeren.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PathClassLoader  {
	private static Log log = Log.logFor(PathClassLoader.class);
	private List<URL> urlList = new LinkedList<URL>();
	private List<JarURLConnection> urlJarList = new ArrayList<JarURLConnection>();
	private URLClassLoader myClassLoader;

	public PathClassLoader(String... jarDir) throws MalformedURLException {
		for (String jarOrDir : jarDir) {
			if (jarOrDir != null) {
				addJarUrls(jarOrDir);
				// Added after the directory's jars, so URLClassLoader searches those jars before
				// the classes folder.
				urlList.add(new File(jarOrDir, "classes").toURI().toURL());
			}
		}
	}

	public ClassLoader getClassLoader() {
		if (myClassLoader == null && !urlList.isEmpty()) {
			final URL[] urls = urlList.toArray(new URL[urlList.size()]);

			myClassLoader = new URLClassLoader(urls, getClass().getClassLoader());
		}
		//close jar file to release memory
		if (urlJarList.size() !=0 ){
			for(JarURLConnection jarUrlconn:urlJarList){
				try {
					jarUrlconn.getJarFile().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return myClassLoader;
	}

	public Class<?> getClass(String className) throws ClassNotFoundException {
		if (myClassLoader == null && !urlList.isEmpty()) {
			final URL[] urls = urlList.toArray(new URL[urlList.size()]);

			// The no-argument getClass here is Object's method, so this object's own loader
			// becomes the parent.
			myClassLoader = new URLClassLoader(urls, getClass().getClassLoader());
			
		}

		Class<?> clz = null;
		log.debug(">>urlList= " + urlList);
		try {
			// With no URLs this falls back to Class.forName with the caller's loader; otherwise
			// initialize is false, so static initializers don't run yet.
			clz = (myClassLoader == null ? Class.forName(className) : Class
					.forName(className, false, myClassLoader));
		} catch (ClassNotFoundException e) {
			try {
				clz = myClassLoader.loadClass(className);
			} catch (ClassNotFoundException e2) {
				throw e2;
			}
		}
		//close jar file to release memory
		if (urlJarList.size() !=0 ){
			for(JarURLConnection jarUrlconn:urlJarList){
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
		log.debug("addJarUrl:" + path);
		addJarUrls(new File(path));
	}

	public void addJarUrls(File file) throws MalformedURLException {
		if (file.isDirectory()) {
			final File[] files = file.listFiles();

			// Sorting makes the jar order, and so which duplicate class wins, follow file names
			// rather than the file system's listing order.
			Arrays.sort(files);
			for (File childFile : files) {
				addJarUrls(childFile);
			}
		} else if (file.getName().endsWith(".jar")) {
			// Builds a jar: URL whose entry path after !/ is the jar root, for example
			// jar:file:/lib/a.jar!/.
			final URL url = new URL("jar", "", -1, file.toURI() + "!/");
			urlList.add(url);
			try {
				JarURLConnection jarConn = (JarURLConnection)url.openConnection();
				jarConn.setUseCaches(false);
				urlJarList.add(jarConn);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Forces the next getClassLoader or getClass call to build a new loader that includes
			// this URL.
			myClassLoader = null;
		}
	}
}
