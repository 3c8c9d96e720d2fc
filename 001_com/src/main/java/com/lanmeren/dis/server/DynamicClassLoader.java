package com.lanmeren.dis.server;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A URLClassLoader whose addURL is public, so that jars and class folders can be added after it
 * is made. DISServer adds the jars of its lib folders on Java 9 and later to one, DMWrapper's
 * plugin loader is one, and the job runner's MyClassLoader is one.
 */
public class DynamicClassLoader extends URLClassLoader {

	/** A loader with no URLs yet. */
	public DynamicClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	/** A loader that starts with the given URLs. */
	public DynamicClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}
}
