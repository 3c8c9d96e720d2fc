/*
 * Wraps a File with a readiness flag and copy/move helpers. With monitoring on, a daemon
 * FileStabilizer thread sets the flag once the file's size stops changing; otherwise the file is
 * ready at once. The flag is an AtomicBoolean so a value written by that thread is seen by callers
 * of isReady. moveFileTo tries a rename first and falls back to copy-then-delete.
 */
package com.lanmeren.trinity.jcs2.jcsrun.file;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class SuperFile {
	
	public File file;
	private AtomicBoolean isReady = new AtomicBoolean(false);
	
	public SuperFile(File file, boolean threeMinuteMonitor) {
		this.file = file;
		if (threeMinuteMonitor) {
			getReady();
		} else {
			isReady.set(true);
		}
	}
	
	public Long lastModified() {
		return file.lastModified();
	}
	
	public String lastModifiedDataTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(file.lastModified());		

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		return sdf.format(cal.getTime());
	}
	
	private void getReady() {
		FileStabilizer fs = new FileStabilizer(this);
		Thread th = new Thread(fs);
		// As a daemon, the stabilizer thread does not keep the JVM alive.
		th.setDaemon(true);
		th.start();
	}
	
	public String getFileName() {
		return file.getName();
	}
	
	public boolean isReady() {
		return isReady.get();
	}
	
	public void setIsReady(boolean isReady) {
		this.isReady.set(isReady);
	}
	
	/**
	 * Returns -1 when the file does not exist.
	 */
	public long getFileSize() {
		if (file.exists()) {
			long size = file.length();
			return size;
		}
		return -1;
	}
	
	public void moveFileTo(String dest) {
		renameFile(dest);
	}
	
	public void copyFileTo(String dest) {
		move(dest, false);
	}
	
	/**
	 * dest is treated as a directory, created if absent, and the file keeps its own name inside
	 * it.
	 */
	private void renameFile(String dest) {
		if (!dest.endsWith(System.getProperty("file.separator")))
			dest += System.getProperty("file.separator");
		boolean bRename = false;
		try {
			File dir = new File(dest);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		
			bRename = file.renameTo(new File(dest + file.getName()));
			if (!bRename) {
				move(dest, true);
			}
		} catch (Exception e) {
			JCSLog.error(SuperFile.class, e);
		}
	}
	
	/**
	 * Copies in 1 KB chunks and overwrites any existing target of the same name.
	 */
	private void move(String dest, boolean deleteOriginal) {
		InputStream in = null;
		OutputStream out = null;
		boolean copied = false;
		if (!dest.endsWith(System.getProperty("file.separator")))
			dest += System.getProperty("file.separator");
		File dir = new File(dest);
		dest += file.getName();
		File newFile = new File(dest);
		try {
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (!newFile.exists()) {
				newFile.createNewFile();
			}
			
			in = new FileInputStream(file);
		    out = new FileOutputStream(newFile);
		    
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    copied = true;
		} catch (IOException e) {
			JCSLog.error(SuperFile.class, e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) { }
			try {
				if (out != null) out.close();
			} catch (IOException e) { }
			// This runs even when the copy failed, so a partial target still gets the source's
			// timestamp.
			newFile.setLastModified(file.lastModified());
			
			// only remove the original once the copy succeeded
			if (deleteOriginal && copied) {
				file.delete();
			}
		}
	}
	
}
