/*
 * Defines classes from in-memory bytecode registered by name, and defers to the parent class
 * loader's lookup when it holds no bytecode for that name.
 */
package com.lanmeren.jcs.server.dependency;

import java.util.HashMap;
import java.util.Map;

class SpecialClassLoader extends ClassLoader {

	private Map classCodes = new HashMap();

	protected Class findClass(String name) throws ClassNotFoundException {
		MemoryByteCode mbc = (MemoryByteCode) classCodes.get(name);
		if (mbc == null) {
			// Entries stored under slash names are also found; a request for a.b.C tries the key
			// a/b/C here.
			mbc = (MemoryByteCode) classCodes.get(name.replace(".", "/"));
			if (mbc == null) {
				return super.findClass(name);
			}
		}
		return defineClass(name, mbc.getByteCode(), 0, mbc.getByteCode().length);
	}

	public void addClassCode(String name, MemoryByteCode byteCode) {
		classCodes.put(name, byteCode);
	}
}
