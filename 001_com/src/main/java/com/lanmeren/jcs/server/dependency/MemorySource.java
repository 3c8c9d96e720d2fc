package com.lanmeren.jcs.server.dependency;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

class MemorySource extends SimpleJavaFileObject {

    private String content;

    public MemorySource(String className, String content) {
        super(URI.create("file:///" + className + ".java"), JavaFileObject.Kind.SOURCE);
        this.content = content;
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return content;
    }

    @Override
    public OutputStream openOutputStream() {
        // Writing is not supported; any attempt throws IllegalStateException.
        throw new IllegalStateException();
    }

    @Override
    public InputStream openInputStream() {
        // The bytes use the platform default charset, since getBytes is called without one.
        return new ByteArrayInputStream(content.getBytes());
    }
}
