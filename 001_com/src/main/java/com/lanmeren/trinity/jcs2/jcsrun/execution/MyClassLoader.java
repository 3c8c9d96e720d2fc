package com.lanmeren.trinity.jcs2.jcsrun.execution;

import com.lanmeren.dis.server.DynamicClassLoader;

import java.net.URL;

/**
 * The job runner's class loader, to which PathClassLoader adds the jars it finds. Kept as a class
 * of its own because JCSAgentJobThread names it; the loading is DynamicClassLoader's.
 */
public class MyClassLoader extends DynamicClassLoader {

	public MyClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
