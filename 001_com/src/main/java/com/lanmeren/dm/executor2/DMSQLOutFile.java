package com.lanmeren.dm.executor2;

import com.lanmeren.dm.core.DMException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * The file that query results of a SQL script are written to.
 */
public class DMSQLOutFile {

	private String fileName;
	private Writer writer;

	/** Opens the file, in the encoding (the platform's when null), appending or not. */
	public void open(String fileName, String encoding, boolean append) throws DMException {
		try {
			this.fileName = fileName;
			Charset cs = encoding == null || encoding.trim().isEmpty() ? Charset.defaultCharset() : Charset.forName(encoding.trim());
			writer = new OutputStreamWriter(new FileOutputStream(fileName, append), cs);
		} catch (IOException | IllegalArgumentException e) {
			throw new DMException("Unable to open " + fileName + ": " + e.getMessage(), e);
		}
	}

	public void write(String text) throws DMException {
		try {
			writer.write(text);
		} catch (IOException e) {
			throw new DMException("Unable to write " + fileName + ": " + e.getMessage(), e);
		}
	}

	public boolean isClosed() {
		return writer == null;
	}

	public void close() throws DMException {
		if (writer == null)
			return;
		try {
			writer.close();
		} catch (IOException e) {
			throw new DMException("Unable to close " + fileName + ": " + e.getMessage(), e);
		} finally {
			writer = null;
		}
	}

	public String getFileName() {
		return fileName;
	}
}
