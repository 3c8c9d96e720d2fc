/*
 * Gathers jar URLs and class folders from the given paths and loads classes through the shared
 * DMWrapper.classLoader instead of a loader of its own. Paths come in through the constructor or
 * addJarUrls. getClass then pushes every collected URL into the shared loader before it looks up
 * the class, so that loader receives the URLs of every instance that loads through it.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects jar and class folder URLs and loads classes through the shared {@link DMWrapper#classLoader}.
 */
public class PathClassLoader {
	
	private static Log log = Log.logFor(PathClassLoader.class);
    private List<URL> urlList = new LinkedList<URL>();

	/**
	 * Manual concurrency check: 1000 threads each build a loader for a fixed folder and load the
	 * same class through the shared loader at once. The program then waits 20 seconds before it
	 * exits.
	 */
	public static void main(String[] argv) throws InterruptedException {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					String extDir = "C:/Trinity/DISServer/data/";
					PathClassLoader el = new PathClassLoader(extDir);
					Class<?> clz = el.getClass("com.microsoft.sqlserver.jdbc.SQLServerDriver");
					Object obj = clz.newInstance();
					System.out.println(obj);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		int size = 1000;
		Thread[] ts = new Thread[size];
		for (int i=0; i<size;i++) {
			ts[i] = new Thread(r);
		}
		for (Thread t:ts) {
			t.start();
		}
		for (Thread t:ts) {
			t.join();
		}
		System.out.println("Finished!");
		Thread.sleep(20000L);
		System.out.println("Done!");
	}

	/**
	 * Null entries are skipped. A directory contributes its jars, found recursively, plus its
	 * classes subfolder as a class-file root whether or not that subfolder exists. A jar path
	 * contributes itself.
	 */
	public PathClassLoader(String... jarDir) throws MalformedURLException {
		for (String jarOrDir: jarDir) {
			if(jarOrDir != null) {
				File fJarOrDir = new File(jarOrDir);
				addJarUrls(fJarOrDir);
				if(fJarOrDir.isDirectory()) {
					urlList.add(new File(jarOrDir, "classes").toURI().toURL());
				}
			}
		}
	}

	
	/**
	 * Every call re-adds all collected URLs to the shared loader. forName is asked not to
	 * initialize the class, so static initializers run only when the class is first used.
	 * loadClass is tried as a second lookup before the ClassNotFoundException is passed on.
	 */
	public Class<?> getClass(String className) throws ClassNotFoundException {

		if (!urlList.isEmpty()) {
			for (URL url: urlList) {
				DMWrapper.classLoader.addURL(url);
			}
		}

		Class<?> clz = null;
		if (DMWrapper.DEBUG)
			log.message(">>urlList= "+ urlList);
		try{
			clz = Class.forName(className, false, DMWrapper.classLoader);
		} catch(ClassNotFoundException e){
			try{
				clz = DMWrapper.classLoader.loadClass(className);
			} catch(ClassNotFoundException ce){
				throw ce;
			}
		}
		return clz;
	}

	public void addJarUrls(String file) throws MalformedURLException {
		addJarUrls(new File(file));
	}

	// Recursively collects the jar files of a directory, in sorted order.
	public void addJarUrls(File file) throws MalformedURLException {
		// listFiles returns null for an unreadable folder or on an I/O error, and such a folder is
		// treated as holding no jars.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null) {
				return;
			}
			// Sorting fixes the order in which jars reach the shared loader, whatever order the
			// file system lists them in.
			Arrays.sort(files);
			for (File childFile: files) {
				addJarUrls(childFile);
			}
		} else if (file.getName().endsWith(".jar")) {
			// Only names ending in lowercase .jar are taken, as jar:file URLs that point at the
			// archive root (suffix !/); other files are ignored.
			URL url = new URL("jar", "", -1, file.toURI().toString() + "!/");
			urlList.add(url);
		}
	}

}
