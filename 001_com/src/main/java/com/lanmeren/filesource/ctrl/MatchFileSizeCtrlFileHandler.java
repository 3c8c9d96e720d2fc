package com.lanmeren.filesource.ctrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * this is a <code>CtrlFileHandler</code> implementation.<br>
 * in this handler, each line of the control file holds file name and file
 * size, optionally followed by a record count.<br>
 * when do process control file:<br>
 * <ul>
 * <li>if control file is empty(file.length()==0), then we treat it as good one.
 * <li>before append any control file record into the list, we need to ensure the
 * "file name" and "file size" are given and valid. if we cannot find valid data
 * in control file, we treat it as syntax error.
 * </ul>
 * <br>
 * when do control files, we will check all target files to find out if there is
 * any file miss or already corrupt.<br>
 */
public class MatchFileSizeCtrlFileHandler extends DefaultCtrlFileHandler {

	/**
	 * Counts every line read, malformed ones included; protected so
	 * MatchFileSizeCtrlFileHandlerWithStepVar can publish it.
	 */
	protected int lineCnt = 0;

	@Override
	protected void internalProcessControlFile(StringBuilder receiveFileLog, boolean bypassNsfEmptyException, StringBuilder stdOutputLog) throws CtrlFileFailedException {

		// Records collect here and replace list only in finally, so list always reflects the
		// latest run, even one ended by an error or the limit.
		List<CtrlFileRecord> tmpList = new ArrayList<CtrlFileRecord>();

		String tempStr;
		lineCnt = 0;
		BufferedReader br = null;
		try {

			br = new BufferedReader(new FileReader(ctrlFile));

			while ((tempStr = br.readLine()) != null) {
				lineCnt++;
				// Splits on whitespace; a blank line has 0 tokens and is reported as a format
				// error.
				StringTokenizer st = new StringTokenizer(tempStr);

				int tkcount = st.countTokens();
				// we must have at at least 2 columns
				if (tkcount < 2) {
					receiveFileLog.append("Error - The format is not correct at line ").append(lineCnt).append(". Content=").append(tempStr).append("\n");
					processError = true;

				} else {
					CtrlFileRecord record = new CtrlFileRecord();
					String token = "";
					token = st.nextToken();
					record.setFilename((token != null) ? token : "");
					token = st.nextToken();
					long size = 0;
					try {
						size = Long.valueOf(token);
						record.setSize(size);

					} catch (NumberFormatException e) {
						receiveFileLog.append("Error - File Size is illegal at line ").append(lineCnt).append(". Size String=").append(token).append("\n");
						processError = true;
						// A bad size drops only this line; reading goes on.
						continue;
					}

					// The record count is read only with exactly three tokens; with four or more
					// it stays 0 and the extra tokens are ignored.
					if (tkcount == 3) {
						token = st.nextToken();
						long reccnt = 0;
						try {
							reccnt = Long.valueOf(token);
							record.setRecord(reccnt);
						} catch (NumberFormatException e) {
							receiveFileLog.append("Error - Record Count is illegal at line ").append(lineCnt).append(". Record Count String=").append(token).append("\n");
							processError = true;
							continue;
						}
					}

					tmpList.add(record);
					if (lineCnt >= 60000) {
						receiveFileLog.append("Error - We reach the maximun line count 60000 in control file.\n");
						processError = true;
						break;
					}
				}
			}

		} catch (FileNotFoundException e) {
			stdOutputLog.append("Control File is not exist [").append(ctrlFile.getAbsolutePath()).append("].\n");
			processError = true;
			// With bypass set, the error is only logged and flagged and the run ends with an empty list.
			if(!bypassNsfEmptyException){
				throw new CtrlFileFailedException("Control File is not exist [" + ctrlFile.getAbsolutePath() + "].", e);
			}
		} catch (IOException e) {
			stdOutputLog.append("Control File I/O error [").append(ctrlFile.getAbsolutePath()).append("].\n");
			processError = true;
			if(!bypassNsfEmptyException){
				throw new CtrlFileFailedException("Control File I/O error [" + ctrlFile.getAbsolutePath() + "].", e);
			}
		} finally {
			if (null != br)
				try {
					br.close();
				} catch (IOException e) {
				}
			if (list == null) {
				list = tmpList;
			} else {
				// Clears the old list object before replacing it, so a list returned by an earlier
				// getCtrlFileRecords call is emptied too.
				list.clear();
				list = tmpList;
			}
		}

	}

	public void doControl(String targetPath, StringBuilder receiveFileLog, boolean bypassNsfEmptyException, StringBuilder stdOutputLog) throws CtrlFileFailedException {
		List<CtrlFileRecord> tmpList = new ArrayList<CtrlFileRecord>();

		// list is filled by internalProcessControlFile; that must run first.
		Iterator<CtrlFileRecord> iter = list.iterator();
		while (iter.hasNext()) {
			CtrlFileRecord record = iter.next();
			// Names in the control file are resolved relative to targetPath.
			File file = new File(targetPath, record.getFilename());
			receiveFileLog.append("[").append(getCurrentTime(System.currentTimeMillis())).append("] ").append("Checking file:").append(file.getPath()).append("\n");
			if (!file.exists()) {
				receiveFileLog.append("Error!-File is not existing.\n");
				controlError = true;
				stdOutputLog.append("control record file[").append(record.getFilename()).append("] does not exist.\n");
				if (!bypassNsfEmptyException){
					throw new CtrlFileFailedException("control record file["+record.getFilename()+"] does not exist.");
				}
				// Missing files are not added to postList.
				continue;
			}
			if (file.length() != record.getSize()) {
				receiveFileLog.append("Error!-File size is not match. (Length:").append(file.length()).append(")\n");
				// mark the record as corrupt
				controlError = true;
				stdOutputLog.append("control record file[").append(record.getFilename()).append("] size ").append(file.length()).
				append(" bytes does not match record ").append(record.getSize()).append(" bytes.\n");
				record.setControlFileName(ctrlFile.getName());
				record.setIsCorrupt(true);
				tmpList.add(record);
				// Throwing here skips the swap below, so postList keeps the previous run's
				// content; this record is already marked corrupt.
				if(!bypassNsfEmptyException){
					throw new CtrlFileFailedException("control record file["+record.getFilename()+"] size "+file.length()+" bytes"+
							" does not match record "+record.getSize()+" bytes.");
				}
			} else {
				// append all good record and later we will process it.
				receiveFileLog.append("File '").append(record.getFilename()).append("' check ok.\n");
				record.setControlFileName(ctrlFile.getName());
				record.setIsCorrupt(false);
				tmpList.add(record);
			}
		}
		if (postList == null) {
			postList = tmpList;
		} else {
			postList.clear();
			postList = tmpList;
		}
	}
}
