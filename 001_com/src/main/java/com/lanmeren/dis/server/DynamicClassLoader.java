package com.lanmeren.dis.server;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The loader to which DISServer adds the jars of its lib folders on Java 9 and later.
 */
public class DynamicClassLoader extends URLClassLoader {

	public DynamicClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}
}
