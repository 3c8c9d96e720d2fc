/*
 * Wraps a File with a readiness flag and offers move and copy into a destination directory,
 * keeping the file name. With the monitor flag, it hands itself to a FileStabilizer on a daemon
 * thread and starts not ready; otherwise it is ready at once. A move first tries a rename and
 * falls back to copying and then deleting the original.
 */
package com.lanmeren.jcs.agent.file;

import com.lanmeren.jcs.agent.log.JCSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class SuperFile{
	 public File file;
	 /**
	  * Atomic so that a value set from another thread, such as the one given this instance, is
	  * visible to callers of isReady.
	  */
	 private AtomicBoolean isReady = new AtomicBoolean(false);
	 public SuperFile(File file,boolean threeMinuteMonitor){
		 this.file = file;
		 if(threeMinuteMonitor){
				getReady();
		 }else{
			 isReady.set(true);
		 }
	 }
	 
	 public Long lastModified(){
		 return file.lastModified();
	 }
	 
	public String lastModifiedDataTime(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(file.lastModified());
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
	}
	 
	 private  void getReady(){
			FileStabilizer fs = new FileStabilizer(this);
			Thread th = new Thread(fs);
			// Daemon, so a running monitor never keeps the JVM alive.
			th.setDaemon(true);
			th.start();
		}
		
		public String getFileName(){
			return file.getName();
		}
		
	public boolean isReady(){
		return isReady.get();
	}
	
	public void setIsReady(boolean isReady){
		this.isReady.set(isReady);
	}
	
	public long getFileSize() {
		if (file.exists()) {
			long file_size = file.length();
				return file_size;
		} else {
			// Returning -1 tells a missing file apart from an empty one, whose length is 0.
			return -1;
		}
	}
	
	public void moveFileTo(String dest){	
		renameFile(dest);	
	}
	
	public void copyFileTo(String dest){	
		move(dest,false);
		
	}
	
	private void renameFile(final String dest) {
		
		 String new_dest = dest.endsWith(System.getProperty("file.separator")) ? dest
				: dest + System.getProperty("file.separator");	
		boolean bRename = false;
		
		try {		
			File dir = new File(new_dest);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			// renameTo can fail, for example across file systems, so a false result falls back to
			// copy-and-delete.
			bRename = file.renameTo(new File(new_dest + file.getName()));

			if (!bRename) {
				// copy and delete operation
				move(new_dest, true);
			}
		} catch (Exception e) {
			JCSLog.error(SuperFile.class, e);
		}
	}
	
	private void move(final String dest, boolean deleteOriginal) {
		InputStream in = null;
		OutputStream out = null;
		boolean copied = false;
		
		 String new_dest = dest.endsWith(System.getProperty("file.separator")) ? dest
					: dest + System.getProperty("file.separator");
		File dir = new File(new_dest);

		new_dest = new_dest + file.getName();

		File newFile = new File(new_dest);

		try {
			// create file folder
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
			out.flush();
			copied = true;
		} catch (IOException e) {
			JCSLog.error(SuperFile.class, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				// A failed close may leave the copy incomplete, so it cancels deletion of the
				// original.
				copied = false;
			}
			// update timestamp for new file
			newFile.setLastModified(file.lastModified());
			// delete original file
			if (deleteOriginal && copied) {
				file.delete();
			}
		}
	}
		
}
