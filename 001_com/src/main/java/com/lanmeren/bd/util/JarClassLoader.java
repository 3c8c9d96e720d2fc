package com.lanmeren.bd.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the handler classes of a big-data job from its files: each jar, and each folder with the
 * jars in it. The parent is asked first.
 */
public class JarClassLoader extends URLClassLoader {

	public JarClassLoader(ClassLoader parent, List<File> files) {
		super(urls(files), parent);
	}

	private static URL[] urls(List<File> files) {
		List<URL> urls = new ArrayList<URL>();
		try {
			for (File f : files) {
				urls.add(f.toURI().toURL());
				File[] jars = f.isDirectory() ? f.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar")) : null;
				if (jars != null) {
					for (File jar : jars) {
						urls.add(jar.toURI().toURL());
					}
				}
			}
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		return urls.toArray(new URL[0]);
	}
}
