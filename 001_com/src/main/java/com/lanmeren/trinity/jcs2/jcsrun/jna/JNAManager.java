package com.lanmeren.trinity.jcs2.jcsrun.jna;

import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;

/**
 * Points JNA's native library unpacking (jna.tmpdir) at java.io.tmpdir/JNA_TMP_DIR, the folder
 * that JNATmpCleanerThread cleans, when JNA_TMP_DIR is set.
 */
public class JNAManager {

	private JNAManager() {
	}

	public static void config() {
		String dir = PropertyReader.getProperty("JNA_TMP_DIR");
		if (dir != null && dir.length() > 0) {
			System.setProperty("jna.tmpdir", SystemUtility.putSeperator(System.getProperty("java.io.tmpdir")) + dir);
		}
	}

	/**
	 * The same for the job runner's JVM.
	 */
	public static void configUnhook() {
		config();
	}
}
