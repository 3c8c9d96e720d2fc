package com.lanmeren.dis.scl.loader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The class loader of a service module jar; tells the module's main class from its manifest.
 */
public class ServiceClassLoader extends URLClassLoader {

	private final URL jar;

	public ServiceClassLoader(URL jar) {
		super(new URL[] { jar });
		this.jar = jar;
	}

	/**
	 * The Main-Class of the jar's manifest; null when it has none.
	 */
	public String getMainClassName() throws IOException {
		try (JarFile f = new JarFile(new java.io.File(java.net.URI.create(jar.toExternalForm())))) {
			Manifest mf = f.getManifest();
			return mf == null ? null : mf.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
		}
	}
}
