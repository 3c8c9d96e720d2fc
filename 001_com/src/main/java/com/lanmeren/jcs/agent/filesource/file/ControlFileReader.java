package com.lanmeren.jcs.agent.filesource.file;

import com.lanmeren.filesource.ctrl.CtrlFileRecord;
import com.lanmeren.jcs.agent.file.SuperFile;
import com.lanmeren.jcs.agent.log.JCSLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

@Deprecated
public class ControlFileReader extends SuperFile {
	private FileReceiveOutputLog outputLog = null;
	/**
	 * Set on any rejected line or on reaching the limit, and never reset by this class.
	 */
	public boolean bHasError = false;

	public ControlFileReader(File file, FileReceiveOutputLog outputLog2) {
		super(file, false);
		outputLog = outputLog2;
	}

	public List<CtrlFileRecord> getRecords() {
		List<CtrlFileRecord> myList = new LinkedList<CtrlFileRecord>();
		CtrlFileRecord record = null;
		int lineCnt = 0;
		BufferedReader reader = null;
		try {
			String line;
			reader = new BufferedReader(new FileReader(file));
			while ((line = reader.readLine()) != null) {
				String s = "";
				lineCnt++;
				StringTokenizer tokenizer = new StringTokenizer(line);
				// What we need parse filename, file size from each line.
				int tokenCount = tokenizer.countTokens();
				// Blank or single-token lines are rejected. lineCnt still advances, so messages
				// carry 1-based file line numbers.
				if (tokenCount < 2) {
					outputLog
							.append("Error - The format is not correct at line "
									+ lineCnt);
					outputLog.append(". Content=" + line + "\n");
					bHasError = true;
					continue;
				}
				record = new CtrlFileRecord();

				// assign the source file name
				s = tokenizer.nextToken();
				record.setFilename(s != null ? s : "");

				// assign file size
				s = tokenizer.nextToken();
				long l = 0;
				try {
					l = Long.valueOf(s).longValue();
					record.setSize(l);
				} catch (NumberFormatException e) {
					outputLog
							.append("Error - File Size is illegal at line "
									+ lineCnt);
					outputLog.append(". Size String=" + s + "\n");
					bHasError = true;
					continue;
				}

				// assign record count
				if (tokenCount == 3) {
					s = tokenizer.nextToken();
					l = 0;
					try {
						l = Long.valueOf(s).longValue();
						record.setRecord(l);
					} catch (NumberFormatException e) {
						outputLog
								.append("Error - Record Count is illegal at line "
										+ lineCnt);
						outputLog.append(". Record Count String=" + s + "\n");
						bHasError = true;
						continue;
					}
				}

				myList.add(record);

				// Rejected lines continue past this check. Reading therefore stops at the first
				// valid line numbered 60000 or above, after it has been added.
				if (lineCnt >= 60000) {
					outputLog
							.append(
									"Error - We reach the maximun line count 60000 in control file.\n");
					bHasError = true;
					break;
				}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			JCSLog.error(ControlFileReader.class, e);
		} catch (IOException e) {
			JCSLog.error(ControlFileReader.class, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					JCSLog.error(ControlFileReader.class, e);
				}
			}
		}

		// A missing file yields an empty list without setting bHasError.
		return myList;
	}
}
