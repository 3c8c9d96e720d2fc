package com.lanmeren.jcs.agent.filesource.file;

import com.lanmeren.jcs.agent.file.SuperFile;
import com.lanmeren.jcs.agent.utility.PropertyReader;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Marks each file ready when its size stays the same over FILERECEIVE_FILECHECKTIME seconds (3 by
 * default), i.e. when nothing is still writing it. The files are checked on concurrentSize threads.
 */
public class FileSizeVariantCheckValidator<T extends SuperFile> {

	private final List<T> files;
	private int concurrentSize = 1;

	public FileSizeVariantCheckValidator(List<T> files) {
		this.files = files;
	}

	public void setConcurrentSize(int concurrentSize) {
		this.concurrentSize = Math.max(1, concurrentSize);
	}

	/**
	 * Checks every file and waits for the checks; true when all of them were done.
	 */
	public boolean startWaitAndClose() throws InterruptedException {
		int seconds = 3;
		try {
			seconds = Integer.parseInt(PropertyReader.getProperty("FILERECEIVE_FILECHECKTIME").trim());
		} catch (NumberFormatException | NullPointerException e) {
			// the default stays
		}
		final long wait = seconds * 1000L;
		ExecutorService pool = Executors.newFixedThreadPool(concurrentSize);
		try {
			for (final T f : files) {
				pool.execute(() -> {
					long before = f.getFileSize();
					try {
						Thread.sleep(wait);
					} catch (InterruptedException e) {
						return;
					}
					long after = f.getFileSize();
					f.setIsReady(after >= 0 && before == after);
				});
			}
			pool.shutdown();
			return pool.awaitTermination(Math.max(1, files.size()) * (wait + 60000L), TimeUnit.MILLISECONDS);
		} finally {
			pool.shutdownNow();
		}
	}

	public boolean isAnyFileNotReady() {
		for (T f : files) {
			if (!f.isReady()) {
				return true;
			}
		}
		return false;
	}
}
