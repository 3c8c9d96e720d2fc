/*
 * Keeps compiler output in memory. Each requested output file becomes a MemoryByteCode registered
 * with the shared SpecialClassLoader, and that same loader is returned for class loading, so
 * compiled classes come straight from those bytes.
 */
package com.lanmeren.jcs.server.dependency;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

class SpecialJavaFileManager extends ForwardingJavaFileManager {
	private SpecialClassLoader classLoader;

	public SpecialJavaFileManager(StandardJavaFileManager stdManager, SpecialClassLoader classLoader) {
		super(stdManager);
		this.classLoader = classLoader;
	}

	// 把编译成的字节码临时保存到 MemoryByteCode 中
	public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className,
			JavaFileObject.Kind kind, FileObject sibling) {
		// Location, kind and sibling are not used, and output for a name already held replaces the
		// earlier entry.
		MemoryByteCode mbc = new MemoryByteCode(className);
		classLoader.addClassCode(className, mbc);
		return mbc;
	}

	// 然后修改类加载器的加载方式，这样就可以直接加载内存中的字节码了
	public ClassLoader getClassLoader(JavaFileManager.Location location) {
		return classLoader;
	}
}
