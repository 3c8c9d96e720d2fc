package com.lanmeren.trinity.jcs2.jcsrun.execution;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The job runner's class loader, to which PathClassLoader adds the jars it finds.
 */
public class MyClassLoader extends URLClassLoader {

	public MyClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}
}
