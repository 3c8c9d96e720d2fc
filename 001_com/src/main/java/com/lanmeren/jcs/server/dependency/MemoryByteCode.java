/*
 * Keeps a compiled class in memory: a compiler that opens this CLASS file object for output writes
 * into the byte buffer output, which getByteCode copies out as an array.
 */
package com.lanmeren.jcs.server.dependency;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

class MemoryByteCode extends SimpleJavaFileObject {

    ByteArrayOutputStream output = new ByteArrayOutputStream();

    MemoryByteCode(String name) {
        super(URI.create("mem:///" + name + JavaFileObject.Kind.CLASS.extension), JavaFileObject.Kind.CLASS);
    }

    byte[] getByteCode() {
        return output.toByteArray();
    }

    @Override
    public OutputStream openOutputStream() {
        return output;
    }
}
