/*
 * Wraps a local file as a SuperFile and marks it not ready when check3minutes is true.
 */
package com.lanmeren.jcs.agent.filesource.file;

import com.lanmeren.jcs.agent.file.SuperFile;

import java.io.File;

public class DataFileReader extends SuperFile {

	/**
	 * @param file
	 * @param check3minutes
	 */
	public DataFileReader(File file, boolean check3minutes) {
		super(file, false);

		if (check3minutes) {
			this.setIsReady(false);
		}

	}

}
