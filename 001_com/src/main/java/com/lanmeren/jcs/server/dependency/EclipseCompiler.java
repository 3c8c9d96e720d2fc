/*
 * Runs the platform's Java compiler on one source string against the running JVM's class path,
 * routing the compiler's output through SpecialJavaFileManager to a new SpecialClassLoader, from
 * which the class is then loaded. A fresh loader per call means each compile yields a new Class,
 * even for the same name.
 */
package com.lanmeren.jcs.server.dependency;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles the source of one dependency rule class in memory (MemorySource, SpecialJavaFileManager)
 * and loads it (SpecialClassLoader).
 */
public class EclipseCompiler {

	public Class compile(String className, String code) throws ClassNotFoundException {
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// A runtime without a system compiler returns null here, and that is reported as a
		// ClassNotFoundException, the same way a failed compile is.
		if (javac == null) {
			throw new ClassNotFoundException(className + ": no Java compiler in this runtime");
		}
		SpecialClassLoader loader = new SpecialClassLoader();
		StandardJavaFileManager standardFileManager = javac.getStandardFileManager(null, null, null);
		SpecialJavaFileManager fileManager = new SpecialJavaFileManager(standardFileManager, loader);
		try {
			StringWriter out = new StringWriter();
			Boolean ok = javac.getTask(out, fileManager, null, Arrays.asList("-classpath", System.getProperty("java.class.path")),
					null, Arrays.asList(new MemorySource(className, code))).call();
			if (!Boolean.TRUE.equals(ok)) {
				// The compiler's diagnostics, gathered in out, become the exception message.
				throw new ClassNotFoundException(className + ": " + out);
			}
			return loader.loadClass(className);
		} finally {
			try {
				standardFileManager.close();
			} catch (IOException e) {
				// nothing more can be done for this compile
			}
		}
	}
}
