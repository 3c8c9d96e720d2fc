package com.lanmeren.jcs.agent.filesource.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The output log of a file receiving task: folder/name.out, the file that the agent hands back to
 * the server for the task's output.
 */
public class FileReceiveOutputLog {

	private final File file;

	public FileReceiveOutputLog(String folder, String name) {
		File dir = new File(folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		this.file = new File(dir, name + ".out");
	}

	public synchronized void append(String text) {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			w.write(text);
		} catch (IOException e) {
			com.lanmeren.jcs.agent.log.JCSLog.error(FileReceiveOutputLog.class, e);
		}
	}

	public void appendWithTime(String text) {
		append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text);
	}
}
