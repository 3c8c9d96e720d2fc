/*
 * Reads a license key from, and writes a machine ID to, files in the directory named by the
 * JCS_AGENT_CFG_PATH property, which is read once when the class loads.
 */
package com.lanmeren.license;

import com.lanmeren.jcs.agent.utility.PropertyReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class LicenseReader {
	private static final String pt_cfg = PropertyReader.getProperty("JCS_AGENT_CFG_PATH");
	private static final String ky = "license.key";

	/**
	 * Lines are joined with newlines and the result is trimmed, so a file holding "KEY\n\n" gives
	 * "KEY". A missing or unreadable file throws to the caller, while a failure to close is
	 * ignored.
	 */
	public static String getLicenseKey() throws IOException {
		BufferedReader br = null;
		StringBuilder sb = null;
		try {
			br = new BufferedReader(new FileReader(pt_cfg + System.getProperty("file.separator") + ky));

			sb = new StringBuilder();
			String line = br.readLine();

			while (line != null) {
				sb.append(line + "\n");
				line = br.readLine();
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Replaces license.mid with mid followed by a newline; I/O errors are printed and not passed
	 * on.
	 */
	public static void writeMachineId(String mid) {
		String midf = pt_cfg + System.getProperty("file.separator") + "license.mid";
		File f = new File(midf);

		FileWriter fw = null;
		try {
			if (f.exists()) {
				f.delete();
			}
			fw = new FileWriter(f);
			fw.write(mid + "\n");
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException e) {
			}
		}
	}
}
