/*
 * Receives the files for one file-source task. It works out directories and a file-name pattern
 * from the task XML, can pull files over FTP into the receive directory, and waits until enough
 * files arrive or the timeout passes. It then moves or copies each file into the target, corrupt,
 * duplicate or complete directory. In control mode ("C"), pluggable CtrlFileHandler objects read
 * control files that name the data files; in data mode the matching files themselves are handled.
 * run() drives everything: init, the lock file, the mode routine, then exit(), which writes the
 * reply XML, deletes the lock file and ends the JVM. Fields such as dataSortedFiles,
 * dataFileCounter and the three error flags are shared state that each step updates and writeXML
 * reads to pick the reply status.
 */
package com.lanmeren.jcs.agent.filesource.file;

import com.lanmeren.filesource.ctrl.CtrlFileFactory;
import com.lanmeren.filesource.ctrl.CtrlFileFailedException;
import com.lanmeren.filesource.ctrl.CtrlFileHandler;
import com.lanmeren.filesource.ctrl.CtrlFileRecord;
import com.lanmeren.filesource.ctrl.StepVariableHelper;
import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;
import com.lanmeren.jcs.agent.file.SuperFile;
import com.lanmeren.jcs.agent.filesource.runner.FileSourceRunner;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FileItem;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.jcs.agent.utility.SystemDataGenerator;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;
import com.lanmeren.trinity.common.util.SystemVariableDrawer;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXML;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXMLGenerator;
import com.lanmeren.jcs.agent.utility.XMLDataUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each run() finishes by calling exit(), which calls System.exit, so one instance handles one task
 * for the life of the process.
 */
public class JCSAgentFileThread extends FileSourceRunner implements Runnable {

	/**
	 * Process exit codes. SUCCESS is also used after an FTP failure; that failure shows up instead
	 * as the "error" status in the reply XML.
	 */
	private final int SUCCESS = 0;

	private final int INTERRUPTED = 1;

	/**
	 * "C" selects control-file handling. processFileType replaces any value other than C or D with
	 * "D".
	 */
	private String fileType;

	/**
	 * Like the other directory fields, this is resolved in init and has a trailing separator, so
	 * file paths are built by plain concatenation, as in receiveDir + name.
	 */
	private String receiveDir;

	private String targetDir;

	private String corruptDir;

	private String duplicateDir;

	private String completeDir;

	/**
	 * Compared case-insensitively with "true" to decide whether files are fetched over FTP before
	 * each local listing.
	 */
	private String ftpget;

	private boolean checkDup;

	/**
	 * When false, a single duplicate reported by the server sends every file of the run to
	 * duplicateDir (see doCheckDup).
	 */
	private boolean filterDup;

	private boolean checksum;

	/**
	 * Suffix added to a data file name to form its checksum sidecar. listFile leaves these
	 * sidecars out of the data listing when checksum is on.
	 */
	private String checksumFileExt;

	private String checkSumAlgorithm;

	private String fileName;

	/**
	 * Wildcard pattern built in init from fileName and the pattern mode. It is passed both to the
	 * local FileTitleFilter and to the remote listing.
	 */
	private String fileNameRegex;

	/**
	 * A count below minFile makes the run a timeout. maxFile caps how many files, or control
	 * files, one run takes.
	 */
	private int minFile;

	private int maxFile;

	/**
	 * Milliseconds, converted in init from the task's value in minutes and measured from
	 * startTime.
	 */
	private long timeout;
	
	/**
	 * Used only when minFile is 0 and no file was taken: true gives "success", false gives
	 * "timeout".
	 */
	private boolean sIfNoFile;

	/**
	 * In control mode this is the number of usable data files, or the number of passing control
	 * files in control-count mode. writeXML uses it as the file count for type "C".
	 */
	private int dataFileCounter;

	/**
	 * The error flags are read by writeXML. fileError or ftpHasError forces an "error" status;
	 * controlHasError changes the timeout message and which items are reported.
	 */
	private boolean ftpHasError = false;

	private boolean controlHasError = false;

	private boolean fileError = false;

	/**
	 * The latest listing of receiveDir. prepareDataFileRecords replaces it on each refresh, and
	 * processFTP reads it to skip names that were already received.
	 */
	private List<File> dataSortedFiles = new ArrayList<File>();

	/**
	 * From the FILERECEIVE_MOVEFILE property: true moves files out of the receive directory,
	 * otherwise they are copied and the source stays.
	 */
	private boolean moveToDir;

	private TrinityJCSXML trixml;

	private final String FILERECEIVEFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_OUTPUT");

	/**
	 * Base folder for both the output log and the unreplied reply XML written by writeToFile.
	 */
	private final String TMPFILEPATH = PropertyReader.getProperty("JCS_AGENT_TMP_PATH");
	
	// AUTOMATION_FILEMODE
	private boolean isAutomationFileMode = "true".equals(PropertyReader.getProperty("AUTOMATION_FILEMODE"));

	/**
	 * Seconds between polling rounds in every wait loop.
	 */
	private int sleepSec = 30;

	/**
	 * Set in run() after the lock file is written; every timeout check subtracts it from the
	 * current time.
	 */
	private long startTime;

	/**
	 * Items reported back in the reply XML. They are added by moveToTarget, by addToItemList in
	 * control mode below minFile, and by addDataSortedToItemList on a timeout.
	 */
	private List<FileItem> fileItemList = new ArrayList<FileItem>();

	/**
	 * Created on first use and kept across polling rounds; each FTP method connects at the start
	 * and disconnects in finally.
	 */
	private FTPHandlerInterface ftp;

	private String ctrlFileHandlerClassname = null;

	/**
	 * One handler per control file. executeCtrlFileHandlerAndReturnRecords cuts it down to the
	 * handlers it actually used, and only those control files are routed at the end.
	 */
	private List<CtrlFileHandler> ctrlFileHandlers = null;

	/**
	 * The data-file records from the latest handler pass. processControlFileFTP counts names
	 * listed here as present instead of downloading them again.
	 */
	private List<CtrlFileRecord> controlFileRecords = null;
	
	/**
	 * Created first in run(), because init appends to it and may exit on failure.
	 */
	private FileReceiveOutputLog outputLog = null;
	
	/**
	 * The first processFTP call logs the remote directory and skips the already-received filter;
	 * later calls collect the names already listed locally.
	 */
	private boolean bFTPFirstTime = true;
	
	/**
	 * Set from the task XML in init. It decides whether maxFile limits data files or control
	 * files, and whether the first FTP fetch takes a single control file.
	 */
	private boolean bDataFileCountMode = true; // true:数据文件个数;false:控制文件个数;
	
	// files are sorted by name instead of last-modified time when set
	private boolean bUseOverrideTxdate = false;

	/**
	 * The comparators listFile uses to order a directory listing.
	 */
	private SortByName sortByName = new SortByName();
	private SortByLastModify sortByLastModify = new SortByLastModify();

	/**
	 * The poll interval comes from a property; a missing, empty or non-numeric value keeps 30
	 * seconds. For example "45" gives 45 seconds between rounds.
	 */
	public JCSAgentFileThread(TrinityJCSXML trixml) {
		this.trixml = trixml;
		String strSleep = PropertyReader.getProperty("JCS_AGENT_FILERECEIVING_SLEEPTIM");
		if (strSleep != null && strSleep.length() > 0) {
			try {
				this.sleepSec = Integer.parseInt(strSleep);
			} catch (NumberFormatException e) {
				this.sleepSec = 30;
			}
		}
	}

	@Override
	public void run() {
		try {
			JCSLog.log(2, JCSAgentFileThread.class,
					"Started handling file receiving Task[" + trixml.getTask_uuid() + "].");
			String folder = SystemUtility.putSeperator(TMPFILEPATH) + FILERECEIVEFOLDER
					+ System.getProperty("file.separator");
			this.outputLog = new FileReceiveOutputLog(folder,
					this.trixml.getTask_uuid() + this.trixml.getJob_uuid() + this.trixml.getFilesource_uuid());
			init();
			// Inherited fields are filled before writeLockFile(). The wait loops stop early once
			// isLockFileExisting() reports the lock file gone.
			this.workingDirectory = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");
			this.uuid = this.trixml.getTask_uuid() + this.trixml.getJob_uuid();
			writeLockFile();
			this.startTime = System.currentTimeMillis();
			// After init, fileType is "C" or "D" in any letter case.
			if (fileType.equalsIgnoreCase("C")) {
				runFileTypeAsControlFile();
			} else {
				runFileTypeAsRegularData();
			}
			JCSLog.log(2, JCSAgentFileThread.class,
					"Completed handling file receiving Task[" + this.trixml.getTask_uuid() + "].");
			exit(this.SUCCESS);
		} catch (Throwable e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			this.outputLog.append("\n" + JCSLog.getExceptionStack(e));
			this.fileError = true;
			exit(this.INTERRUPTED);
		}
	}

	/**
	 * Runs control mode in phases. It lists control files and waits until none is still growing,
	 * creates one handler per control file (or lets the FTP path create them and download the
	 * named data files), and runs the handlers until enough data files pass or time runs out. It
	 * then routes each named data file, and after that each control file, to its directory.
	 */
	private void runFileTypeAsControlFile() throws Exception {
		JCSLog.log(3, JCSAgentFileThread.class,
				"Task[" + this.trixml.getTask_uuid() + "] handling Control file type with file name '" + fileName + "'.");
		// Starts as an empty list, so the first processControlFileFTP call treats no data file as
		// already present.
		this.controlFileRecords = Collections.emptyList();
		// Over FTP this fetches control files first. In data-count mode only one new control file
		// is taken per call.
		validateFtpGet(true);
		prepareDataFileRecords();
		// The result says whether a control file was still growing when waiting stopped. Later
		// loops only log it.
		boolean isWaitingFile = loopContorlFileData();

		int filecount = 0;
		// Without FTP, a handler is built for each listed control file; in control-count mode
		// building stops after maxFile handlers. With FTP, doControlFileFTP builds the handlers
		// and downloads the data files they name.
		if (!"true".equalsIgnoreCase(this.ftpget)) {
			this.ctrlFileHandlers = new ArrayList<>();
			CtrlFileFactory factory = CtrlFileFactory.createFactory().impl(this.ctrlFileHandlerClassname);
			for (File thisFile : this.dataSortedFiles) {
				CtrlFileHandler handler = factory.newCtrlFileHandlerInstance(thisFile);
				this.ctrlFileHandlers.add(handler);
				filecount++;

				if (!bDataFileCountMode) {
					if (filecount >= this.maxFile) {
						break;
					}
				}
				
			}
		} else {
			doControlFileFTP();
		}
		
		// The first pass runs the handlers on what is present. Further passes happen only over FTP
		// while fewer than maxFile data files pass. Each one fetches one more control file and
		// stops when the listing does not grow. For example, with maxFile 3 and one data file per
		// control file, the counter goes 1, 2, 3 across passes unless the remote side runs out of
		// control files first.
		boolean bFirst = true;
		int currentDataSize = dataSortedFiles.size();
		do {
			if(!bFirst) {
				validateFtpGet(true);
				prepareDataFileRecords();
				
				if(currentDataSize == dataSortedFiles.size()) {
					break;
				}
				
				currentDataSize = dataSortedFiles.size();
				
				doControlFileFTP();
			}
			controlFileRecords = executeCtrlFileHandlerAndReturnRecords();
			
			bFirst = false;
		}while("true".equalsIgnoreCase(this.ftpget) && dataFileCounter < this.maxFile);

		// Cleared so that, on a timeout reply, addDataSortedToItemList adds no control files as
		// data items.
		this.dataSortedFiles.clear();
				
		// Keeps polling until maxFile data files pass, the timeout passes or the lock file
		// disappears.
		loopContorlFileRecordData(isWaitingFile);

		StringBuffer contentMessage = new StringBuffer();
		contentMessage.append("Process Log\n=======================================\n");
		HashMap<String, String> fileDuplicateMap;
		boolean hasDuplicate = false;
		fileDuplicateMap = new HashMap<String, String>();
		// The reply map holds a status per file name; countDuplicate also writes the duplicate
		// names into the process log.
		if (checkDup && this.controlFileRecords.size() > 0) {
			fileDuplicateMap.putAll(checkDuplicateCtrlFileRecords(this.controlFileRecords));
					
			hasDuplicate = countDuplicate(fileDuplicateMap, contentMessage);
		}
		for (CtrlFileRecord cfrecord : this.controlFileRecords) {
			// A record name that resolves outside receiveDir, such as "../x", is neither moved nor
			// reported.
			if (!isInsideReceiveDir(cfrecord.getFilename())) {
				JCSLog.log(3, JCSAgentFileThread.class, "Task[" + this.trixml.getTask_uuid() + "] skipped file '"
						+ cfrecord.getFilename() + "' outside receive directory.");
				continue;
			}
			File file = new File(this.receiveDir + cfrecord.getFilename());
			DataFileReader dfr = new DataFileReader(file, false);
			// Below minFile, every data file from a passing control file goes to corrupt and is
			// still listed in fileItemList, so the timeout reply names it.
			if (this.dataFileCounter < minFile && !controlFileHasError(cfrecord.getControlFileName())) {
				moveToCorrupt(dfr, contentMessage);
				this.addToItemList(file);
			} else {
				// A data file named by a failed control file always goes to corrupt.
				if (controlFileHasError(cfrecord.getControlFileName())) {
					moveToCorrupt(dfr, contentMessage);
				} else {
					// checkDup takes precedence and runs the checksum itself when it is enabled;
					// otherwise checksum, otherwise a direct move carrying the control file's
					// record count.
					if (checkDup) {
						doCheckDup(dfr, file, cfrecord.getControlFileName(), contentMessage, fileDuplicateMap, hasDuplicate);
					} else if (checksum) {
						doCheckSum(dfr, file, cfrecord.getControlFileName(), contentMessage);
					} else {
						moveToTarget(dfr, file, cfrecord.getControlFileName(), contentMessage, cfrecord.getRecord());
					}

				}
			}
		}
		StringBuilder outputStepVar = new StringBuilder();
		// Control files are routed after their data files. A handler error sends the control file
		// to corrupt, too few data files also send it to corrupt, and an unfiltered duplicate
		// sends it to duplicateDir. In every other case it goes to completeDir, or to targetDir in
		// automation mode.
		for (CtrlFileHandler handler : this.ctrlFileHandlers) {
			SuperFile superFile = new SuperFile(handler.getCtrlFile(), false);
			if (handler.hasControlError()) {
				moveFile(superFile, this.corruptDir);
				contentMessage.append("Control File    : " + this.corruptDir + superFile.getFileName() + "\n");
			} else {
				if ((dataFileCounter >= minFile) && (!handler.hasControlError())) {
					if (filterDup || !hasDuplicate) {
						if(this.isAutomationFileMode) {
							// 进入#TARGET，而不是#COMPLETE
							moveFile(superFile, this.targetDir);
							contentMessage.append("Control File    : " + this.targetDir + superFile.getFileName() + "\n");
						}else {
							// 进入#COMPLETE
							moveFile(superFile, this.completeDir);
							contentMessage.append("Control File    : " + this.completeDir + superFile.getFileName() + "\n");
						}
					} else {
						moveFile(superFile, this.duplicateDir);
						contentMessage.append("Control File    : " + this.duplicateDir + superFile.getFileName() + "\n");
					}
				} else {
					moveFile(superFile, this.corruptDir);
					contentMessage.append("Control File    : " + this.corruptDir + superFile.getFileName() + "\n");
				}
			}

			// Handlers that also implement StepVariableHelper add their variable output, which is
			// logged after the process log.
			if (handler instanceof StepVariableHelper) {
				StepVariableHelper helper = StepVariableHelper.class.cast(handler);
				outputStepVar.append(helper.getStringVariableOutputLog());
			}
		}

		this.outputLog.append(contentMessage.toString());

		if (outputStepVar.length() > 0) {
			this.outputLog.append("\n" + outputStepVar.toString());
		}
	}

	/**
	 * Runs data mode. It polls until maxFile files are listed or the timeout passes, drops files
	 * still being written, and then either sends everything to corrupt (below minFile) or routes
	 * each file through the duplicate, checksum or target path. At most maxFile files are handled.
	 */
	private void runFileTypeAsRegularData() throws Exception {
		JCSLog.log(3, JCSAgentFileThread.class,
				"Task[" + this.trixml.getTask_uuid() + "] handling Data file type with file name '" + fileName + "'.");
		validateFtpGet(false);
		prepareDataFileRecords();
		StringBuffer contentMessage = new StringBuffer();
		contentMessage.append("Process Log\n=======================================\n");
		loopRegularFileData();
		// 这里对文件进行过滤处理，把暂时不能处理的文件过滤掉
		dataSortedFiles = filterWaitingFile(dataSortedFiles);
		// For example, with minFile 5 and 3 stable files, all 3 go to corrupt. fileItemList stays
		// empty, and writeXML then reports a timeout that lists these files through
		// addDataSortedToItemList.
		if (this.dataSortedFiles.size() < minFile) {
			// 这里每次仍然挑选一个maxFile数量的文件进行移动，如果不够maxFile则能移动多少就移动多少
			contentMessage.append("File No.[" + dataSortedFiles.size() + "] < Min. File[" + minFile + "]\n");
			int fileCounter = 0;
			for (int i = 0; i < this.dataSortedFiles.size(); i++) {
				File file = this.dataSortedFiles.get(i);
				DataFileReader dfr = new DataFileReader(file, false);
				moveToCorrupt(dfr, contentMessage);
				
				fileCounter++;
				if (fileCounter == maxFile) {
					break;
				}				
			}
		} else {
			int fileCounter = 0;
			HashMap<String, String> fileDuplicateMap;
			boolean hasDuplicate = false;
			fileDuplicateMap = new HashMap<String, String>();
			// All listed names are sent to the server in one request before any file is moved.
			if (checkDup && this.dataSortedFiles.size() > 0) {
				fileDuplicateMap.putAll(checkDuplicateFiles(this.dataSortedFiles));
				hasDuplicate = countDuplicate(fileDuplicateMap, contentMessage);
			}
			for (int i = 0; i < this.dataSortedFiles.size(); i++) {
				File file = this.dataSortedFiles.get(i);
				DataFileReader dfr = new DataFileReader(file, false);
				if (checkDup) {
					doCheckDup(dfr, file, dfr.getFileName(), contentMessage, fileDuplicateMap, hasDuplicate);
				} else if (checksum) {
					doCheckSum(dfr, file, dfr.getFileName(), contentMessage);
				} else {
					// Data mode has no control file, so the record count is 0 and the file's own
					// name stands in the control-file field.
					moveToTarget(dfr, file, dfr.getFileName(), contentMessage, 0L);
				}
				fileCounter++;
				if (fileCounter == maxFile) {
					break;
				}
			}
		}
		this.outputLog.append(contentMessage.toString());
	}

	/**
	 * When FTP fails, the stack trace goes to the log and the process ends at once. writeXML still
	 * reports "error" because ftpHasError is set.
	 */
	private void validateFtpGet(boolean isCtrFile) {
		if ("true".equalsIgnoreCase(this.ftpget)) {
			String message = processFTP(isCtrFile);
			if (this.ftpHasError) {
				this.outputLog.appendWithTime(message);
				JCSLog.log(2, JCSAgentFileThread.class,
						"Completed handling file receiving Task[" + this.trixml.getTask_uuid() + "] with error.");
				exit(this.SUCCESS);
			}
		}
	}

	/**
	 * The reply XML is written before the lock file is deleted. Because of System.exit, no code in
	 * any caller runs after exit().
	 */
	protected void exit(int result) {
		writeXML();
		deleteLockFile();
		System.exit(result);
	}

	/**
	 * Lists the remote directory with the name pattern and downloads up to a limit into
	 * receiveDir. After each successful receive it applies the post action: "1" moves the remote
	 * file to the move directory, "2" deletes it. An FTP error sets ftpHasError and returns the
	 * stack trace; otherwise it returns "".
	 */
	private String processFTP(boolean isCtrFile) {
		if (this.ftp == null) {
			this.ftp = new FTPHandler(this.trixml);
			this.ftp.setOutputLog(this.outputLog);
		}
		try {
			this.ftp.connect();

			String remotedir = trixml.getFsftp_ftpremotedir();
			remotedir = replaceDomainVariables(replaceVariable(remotedir));

			String msg = "Check remote directory '" + remotedir + "' with pattern '" + this.fileNameRegex + "'\n";
			
			final Set<String> recFileName = new HashSet<String>();
			// After the first call, names already in the local listing are collected so they are
			// not fetched again.
			if(bFTPFirstTime) {
				this.outputLog.append(msg);
				this.bFTPFirstTime = false;
			}else {
				for(File recFile: this.dataSortedFiles) {
					recFileName.add(recFile.getName());
				}
			}
			
			FTPHandlerFile[] handlerFile = this.ftp.listFiles(remotedir, this.fileNameRegex);

			// The limit is 1 when fetching a control file in data-count mode, otherwise the
			// smaller of maxFile and the remote count; for example maxFile 10 with 4 remote files
			// gives 4.
			int smallerCount = 0;
			if(isCtrFile && this.bDataFileCountMode) {
				smallerCount = 1;
			}else {
				smallerCount = maxFile < handlerFile.length ? maxFile : handlerFile.length;
			}
			
			if (handlerFile.length != 0) {
				for (int x = 0; x < smallerCount; x++) {
					String fileName = handlerFile[x].getName();
					
					if("..".equals(fileName) || ".".equals(fileName)) {
						// 避免显示.和..， 理论上不太可能，以防万一
						continue;
					}
					
					// An already-received name does not use up the limit: the limit grows by one
					// while more remote entries remain. For example, with limit 1 and three remote
					// files of which the first two are local, the third is fetched. Skipped "."
					// and ".." entries do not extend the limit.
					if(recFileName.contains(fileName)) {
						if(handlerFile.length > smallerCount) {
							smallerCount++;
						}						
						continue;
					}
					
					// Remote names that would resolve outside receiveDir are not downloaded.
					if (!isInsideReceiveDir(fileName)) {
						this.outputLog.append("Skip file '" + fileName + "' outside receive directory\n");
						continue;
					}
					
					String sourcefile = SystemUtility.appendFTPSeperator(remotedir) + fileName;
					String targetfile = SystemUtility.putSeperator(this.receiveDir) + fileName;
					boolean successReceive = this.ftp.receiveFile(sourcefile, targetfile,
							handlerFile[x].getTimestamp());

					if (successReceive) {
						if (trixml.getFsftp_ftppostaction().equalsIgnoreCase("1")) {
							String movedir = trixml.getFsftp_ftpmovedir();
							movedir = replaceDomainVariables(replaceVariable(movedir));
							msg = "Move file '" + fileName + "' from " + remotedir + " to " + movedir + "\n";
							this.outputLog.append(msg);
							this.ftp.moveFile(sourcefile, movedir, fileName);
						} else if (trixml.getFsftp_ftppostaction().equalsIgnoreCase("2")) {
							msg = "Delete file '" + sourcefile + "'\n";
							this.outputLog.append(msg);
							this.ftp.deleteFile(sourcefile);
						}
					}
					// Only data mode fetches the checksum sidecar here, using the data file's
					// remote timestamp. In control mode processControlFileFTP handles sidecars for
					// each record.
					if (!this.fileType.equalsIgnoreCase("C")) {
						if (checksum) {
							sourcefile = SystemUtility.appendFTPSeperator(remotedir) + fileName + this.checksumFileExt;
							targetfile = SystemUtility.putSeperator(receiveDir) + fileName + this.checksumFileExt;
							successReceive = this.ftp.receiveFile(sourcefile, targetfile, handlerFile[x].getTimestamp());
							if (successReceive) {
								if (trixml.getFsftp_ftppostaction().equalsIgnoreCase("1")) {
									String movedir = trixml.getFsftp_ftpmovedir();
									movedir = replaceDomainVariables(replaceVariable(movedir));
									msg = "Move file '" + fileName + this.checksumFileExt + "' from " + remotedir
											+ " to " + movedir + "\n";
									this.outputLog.append(msg);
									this.ftp.moveFile(sourcefile, movedir, fileName + this.checksumFileExt);
								} else if (trixml.getFsftp_ftppostaction().equalsIgnoreCase("2")) {
									msg = "Delete filr '" + sourcefile + "'\n";
									this.outputLog.append(msg);
									this.ftp.deleteFile(sourcefile);
								}
							}
						}
					}
				}
			}
		} catch (FTPHandlerException e) {
			this.ftpHasError = true;
			return JCSLog.getExceptionStack(e);
		} finally {
			try {
				if (this.ftp != null)
					this.ftp.disconnect();
			} catch (FTPHandlerException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * Rebuilds the handlers from the control files now in receiveDir and reads each one without
	 * running its checks. It then downloads every data file the records name that exists remotely
	 * and is not already known, together with its sidecar when checksum is on. dataFileCounter is
	 * recounted from zero on each call.
	 */
	private String processControlFileFTP() {
		List<File> ctrlFiles = listFile(this.receiveDir, fileNameRegex);
		if (this.ftp == null) {
			this.ftp = new FTPHandler(this.trixml);
			this.ftp.setOutputLog(this.outputLog);
		}
		try {
			this.ftp.connect();
			String remotedir = trixml.getFsftp_ftpremotedir();
			remotedir = replaceDomainVariables(replaceVariable(remotedir));
			// The counter and handler list are rebuilt, so they reflect only this call.
			this.dataFileCounter = 0;
			this.ctrlFileHandlers = new ArrayList<>();
			CtrlFileFactory factory = CtrlFileFactory.createFactory().impl(this.ctrlFileHandlerClassname);
			for (int i = 0; i < ctrlFiles.size(); i++) {
				File thisFile = ctrlFiles.get(i);
				List<CtrlFileRecord> records;
				try {
					CtrlFileHandler handler = factory.newCtrlFileHandlerInstance(thisFile);
					this.ctrlFileHandlers.add(handler);
					StringBuilder receiveFileLog = new StringBuilder();
					
					handler.doProcessControlFile(receiveFileLog, false, new StringBuilder());
					
					records = handler.getCtrlFileRecords();
					this.outputLog.append(receiveFileLog.toString());
					receiveFileLog.setLength(0);
				} catch (CtrlFileFailedException e) {
					records = Collections.emptyList();
					JCSLog.error(getClass(), e);
				}
				// The filter ignores the pattern and keeps only the record names and their
				// sidecars, so the remote listing is limited to them.
				FileTitleFilterWithList ft = new FileTitleFilterWithList("");
				ft.setNameList(getControlFileRecordNameList(records));
				FTPHandlerFile[] handlerFile = this.ftp.listFiles(remotedir, ft);
				for(CtrlFileRecord record : records) {
					String fileName = record.getFilename();
					if (!isInsideReceiveDir(fileName)) {
						this.outputLog.appendWithTime("Skip file '" + fileName + "' outside receive directory\n");
						continue;
					}
					String sourcefile = SystemUtility.appendFTPSeperator(remotedir) + fileName;
					String targetfile = SystemUtility.putSeperator(receiveDir) + fileName;
					
					// Names already in controlFileRecords are counted as present and not
					// downloaded again.
					if (this.controlFileRecords != null) {
						List<String> list = new ArrayList<String>();
						for (CtrlFileRecord file : this.controlFileRecords) {
							list.add(file.getFilename());
						}
						if (list.contains(fileName)) {
							this.dataFileCounter++;
							continue;
						}
					}
					
					// The timestamp stays -1 unless the name is in the remote listing. A name
					// missing remotely is skipped and not counted.
					long fileStamp = -1;
					boolean exist = false;
					for (FTPHandlerFile fileInfo : handlerFile) {
						if (fileInfo.getName().equals(fileName)) {
							exist = true;
							fileStamp = fileInfo.getTimestamp();
							break;
						}
					}
					if (exist) {
						boolean successReceive = this.ftp.receiveFile(sourcefile, targetfile, fileStamp);
						if (successReceive) {
							if (this.trixml.getFsftp_ftppostaction().equalsIgnoreCase("1")) {
								String movedir = this.trixml.getFsftp_ftpmovedir();
								movedir = replaceDomainVariables(replaceVariable(movedir));
								String msg = "Move file '" + fileName + "' from " + remotedir + " to " + movedir + "\n";
		
								this.outputLog.appendWithTime(msg);
								this.ftp.moveFile(sourcefile, movedir, fileName);
							} else if (trixml.getFsftp_ftppostaction().equalsIgnoreCase("2")) {
								String msg = "Delete file '" + sourcefile + "'\n";
								this.outputLog.appendWithTime(msg);
								this.ftp.deleteFile(sourcefile);
							}
							// A data file is counted only after a successful receive.
							this.dataFileCounter++;
						}
						if (this.checksum) {
							String sourcefileCheckSum = SystemUtility.appendFTPSeperator(remotedir) + fileName + this.checksumFileExt;
							String targetfileCheckSum = SystemUtility.putSeperator(this.receiveDir) + fileName + this.checksumFileExt;
							if (this.controlFileRecords != null) {
								List<String> list = new ArrayList<String>();
								for (CtrlFileRecord file : this.controlFileRecords) {
									list.add(file.getFilename());
								}
								// A sidecar already among the records counts as a data file and
								// ends this record's handling.
								if (list.contains(fileName + this.checksumFileExt)) {
									this.dataFileCounter++;
									continue;
								}
							}
							fileStamp = -1;
							exist = false;
							for (FTPHandlerFile fileInfo : handlerFile) {
								if (fileInfo.getName().equals(fileName + this.checksumFileExt)) {
									exist = true;
									fileStamp = fileInfo.getTimestamp();
									break;
								}
							}
							if (exist) {
								successReceive = this.ftp.receiveFile(sourcefileCheckSum, targetfileCheckSum, fileStamp);
								if (successReceive) {
									if (this.trixml.getFsftp_ftppostaction().equalsIgnoreCase("1")) {
										String movedir = this.trixml.getFsftp_ftpmovedir();
										movedir = replaceDomainVariables(replaceVariable(movedir));
										String msg = "Move file '" + fileName + this.checksumFileExt + "' from " + remotedir + " to " + movedir + "\n";
										this.outputLog.appendWithTime(msg);
										this.ftp.moveFile(sourcefileCheckSum, movedir, fileName + this.checksumFileExt);
									} else if (this.trixml.getFsftp_ftppostaction().equalsIgnoreCase("2")) {
										String msg = "Delete file '" + sourcefileCheckSum + "'\n";
										this.outputLog.appendWithTime(msg);
										this.ftp.deleteFile(sourcefileCheckSum);
									}
								}
							}
						}
					}
				}
			}
		} catch (FTPHandlerException e) {
			this.ftpHasError = true;
			return e.getMessage();
		} finally {
			try {
				if (this.ftp != null)
					this.ftp.disconnect();
			} catch (FTPHandlerException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Canonical paths resolve ".." and links before comparing, and the trailing separator stops a
	 * sibling directory from matching. For example, with base /data/in, the name "../in2/x"
	 * becomes /data/in2/x, which does not start with "/data/in/". A null name or an I/O failure
	 * gives false.
	 */
	private boolean isInsideReceiveDir(String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			String base = new File(this.receiveDir).getCanonicalPath();
			String path = new File(this.receiveDir, fileName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * An empty list returns true, so the caller keeps waiting for the first control file.
	 * Otherwise it returns whether the validator found any file not ready; an interrupt ends the
	 * process.
	 */
	private boolean checkHasFileWaiting(List<File> dataSortedFiles) {
		if (dataSortedFiles.size() == 0)
			return true;
		List<DataFileReader> dtrList = new ArrayList<DataFileReader>();
		for (int x = dataSortedFiles.size() - 1; x >= 0; x--) {
			File fil = dataSortedFiles.get(x);
			dtrList.add(new DataFileReader(fil, true));
		}
		FileSizeVariantCheckValidator<DataFileReader> validator = new FileSizeVariantCheckValidator<DataFileReader>(
				dtrList);
		try {
			validator.startWaitAndClose();
		} catch (InterruptedException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			JCSLog.log(2, getClass(), "Interrupted Task[" + trixml.getTask_uuid() + "].");
			exit(INTERRUPTED);
		}
		return validator.isAnyFileNotReady();
	}

	/**
	 * Checks readiness for the first maxFile files and returns those that are ready, in listing
	 * order. For example, with maxFile 2 and files a, b, c where b is still being written, the
	 * result is [a].
	 */
	private List<File> filterWaitingFile(List<File> dataSortedFiles) {
		// 这里的处理逻辑是:我一次移动maxFile个文件,我就判断是否都已经接收完成
		// 如果某个文件没有接收完成,我就不移动了,接收没有完成的也不计算在minFile 和 maxFileb内
		List<DataFileReader> dtrList = new ArrayList<DataFileReader>();
		List<File> tmpList = new ArrayList<File>();
		for (int x = 0; x < dataSortedFiles.size(); x++) {
			File fil = dataSortedFiles.get(x);
			
			dtrList.add(new DataFileReader(fil, true));
			tmpList.add(fil);
			if ((x + 1) >= maxFile) {
				break;
			}
		}
		FileSizeVariantCheckValidator<DataFileReader> validator = new FileSizeVariantCheckValidator<DataFileReader>(dtrList);
		try {
			outputLog.appendWithTime("File Size Variant Check begin.\n");
			boolean result = validator.startWaitAndClose();
			outputLog.appendWithTime("File Size Variant Check completed" + (result ? "" : ", with some files has not been checked") + ".\n");
		} catch (InterruptedException e) {
			String msg = "Interrupted Task[" + trixml.getTask_uuid() + "].";
			JCSLog.error(JCSAgentFileThread.class, e);
			JCSLog.log(2, JCSAgentFileThread.class,msg);
			outputLog.appendWithTime("File Size Variant Check " + msg + ", exit application" + "\n");

			exit(INTERRUPTED);
		}
		for(DataFileReader fil: dtrList) {
			if(!fil.isReady()) {
				// The entry is removed by the File the reader was built from; the skipped file
				// stays in receiveDir for a later run.
				tmpList.remove(fil.file);
				outputLog.append("Pass downloading file[" + fil.getFileName() + "]." + "\n");
			}
		}
		return tmpList;
	}

	/**
	 * A separator is added when missing. If the file already sits at the target path, as when the
	 * target directory is the receive directory, nothing is done; otherwise moveToDir decides
	 * between move and copy.
	 */
	private void moveFile(SuperFile dfr, String dir) {
		if (!dir.endsWith(System.getProperty("file.separator")))
			dir = dir + System.getProperty("file.separator");
		File tar = new File(dir + dfr.file.getName());
		
		if(dfr.file.compareTo(tar) == 0) {
			return;
		}
		
		if (this.moveToDir) {
			dfr.moveFileTo(dir);
		} else {
			dfr.copyFileTo(dir);
		}
	}

	/**
	 * Sends the three ids, under quoted keys, plus each file name mapped to "check" as XML, and
	 * returns the parsed reply map. It retries with no attempt limit until the reply is not blank.
	 * Before the first error a blank reply is retried at once; after any error every later try
	 * waits 10 seconds.
	 */
	protected HashMap<String, String> checkDuplicateFiles(List<File> files) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("\"TaskUID\"", this.trixml.getTask_uuid());
		map.put("\"JobUID\"", this.trixml.getJob_uuid());
		map.put("\"FileSourceUID\"", this.trixml.getFilesource_uuid());
		for (File file : files) {
			map.put(file.getName(), "check");
		}
		XMLDataUtility util = new XMLDataUtility();
		String message = util.parseHashMapToXMLString(map);
		String reply = "";
		boolean retry = false;
		while (reply == null || reply.trim().length() == 0) {
			try {
				reply = sendCommand(this.trixml.getFileservice_ip(), Integer.valueOf(this.trixml.getFileservice_port()),
						message);
				if (reply == null || reply.trim().length() <= 0) {
				} else {
					break;
				}
			} catch (NumberFormatException e1) {
				retry = true;
			} catch (IOException e1) {
				retry = true;
			}
			if (retry) {
				doSleep(10000L);
			}
		}
		HashMap<String, String> replyMap = new HashMap<String, String>();
		replyMap = util.parseXMLDataToHashMap(reply);
		return replyMap;
	}

	@Deprecated
	protected HashMap<String, String> checkDuplicateRecords(List<CtrlFileRecord> controlFileRecords) {
		return new HashMap<String, String>();
	}

	/**
	 * Same request and retry rules as checkDuplicateFiles, but for the record names from control
	 * files. Request and reply are both logged.
	 */
	protected HashMap<String, String> checkDuplicateCtrlFileRecords(List<CtrlFileRecord> controlFileRecords) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("\"TaskUID\"", this.trixml.getTask_uuid());
		map.put("\"JobUID\"", this.trixml.getJob_uuid());
		map.put("\"FileSourceUID\"", this.trixml.getFilesource_uuid());
		for (CtrlFileRecord cfrecord : controlFileRecords) {
			map.put(cfrecord.getFilename(), "check");
		}
		XMLDataUtility util = new XMLDataUtility();
		String message = util.parseHashMapToXMLString(map);
		JCSLog.log(3, JCSAgentFileThread.class,
				"Task[" + this.trixml.getTask_uuid() + "] check duplicate with XML[" + message + "].");
		String reply = "";
		boolean retry = false;
		while (reply == null || reply.trim().length() == 0) {
			try {
				reply = sendCommand(this.trixml.getFileservice_ip(), Integer.valueOf(this.trixml.getFileservice_port()),
						message);
				if (reply == null || reply.trim().length() <= 0) {
				} else {
					break;
				}
			} catch (NumberFormatException e1) {
				retry = true;
			} catch (IOException e1) {
				retry = true;
			}
			if (retry) {
				doSleep(10000L);
			}
		}
		JCSLog.log(3, JCSAgentFileThread.class, "Task[" + this.trixml.getTask_uuid()
				+ "] check duplicate with JCSServer replied XML[" + reply + "].");
		HashMap<String, String> replyMap = new HashMap<String, String>();
		replyMap = util.parseXMLDataToHashMap(reply);
		return replyMap;
	}

	/**
	 * Sends one command line over TCP in UTF-8 and returns everything read until the server closes
	 * the stream. A read error is logged and whatever was read so far is returned. Host and
	 * connection errors are logged and rethrown to the retry loop.
	 */
	private static String sendCommand(String ip, Integer port, String command) throws IOException {
		Socket s = null;
		String output = "";
		try {
			s = new Socket(ip, port.intValue());
			// With linger 0, close() discards any unsent data and resets the connection instead of
			// waiting.
			s.setSoLinger(true, 0);
			InputStream ins = s.getInputStream();
			InputStreamReader in = new InputStreamReader(ins, "UTF8");
			OutputStreamWriter out = new OutputStreamWriter(s.getOutputStream(), "UTF8");

			JCSLog.info(JCSAgentFileThread.class, "Sent message <" + command + "> to JCSServer TCP service.");

			out.write(command + "\n");
			out.flush();

			int ch = 0;
			try {
				// The reply ends only at end of stream, so the server has to close its side for
				// this call to return.
				while ((ch = in.read()) != -1)
					output = output + (char) ch;
				JCSLog.info(JCSAgentFileThread.class,
						"Received message <" + output + "> for <" + command + "> from JCSServer TCP service.");
			} catch (IOException ex) {
				JCSLog.error(JCSAgentFileThread.class, ex.getMessage());
			}
			out.close();
			in.close();
		} catch (UnknownHostException e) {
			JCSLog.error(JCSAgentFileThread.class, "Unknown TCP Host " + ip + ":" + port + ". " + e.getMessage()
					+ ". Message[" + command + "].");
			throw e;
		} catch (IOException ex) {
			JCSLog.error(JCSAgentFileThread.class,
					"IO error to " + ip + ":" + port + ". " + ex.getMessage() + ". Message[" + command + "].");
			throw ex;
		} finally {
			if (s != null)
				try {
					s.close();
				} catch (IOException e) {
				}
		}
		return output;
	}

	private FileItem convertToFileItem(String controlfile, String createdatetime, String receivedatetime,
			String filename, String filepath, String record, String result, String size) {
		FileItem fileItem = new FileItem();

		fileItem.setFileitem_controlfile(controlfile);
		fileItem.setFileitem_createdatetime(createdatetime);
		fileItem.setFileitem_filename(filename);
		fileItem.setFileitem_filepath(filepath);
		fileItem.setFileitem_receivedatetime(receivedatetime);
		fileItem.setFileitem_record(record);
		fileItem.setFileitem_result(result);
		fileItem.setFileitem_size(size);

		return fileItem;
	}

	/**
	 * Chooses the reply status in this order: error flags, too few files after a control error,
	 * too few files, zero files with minFile 0, and success. The count is dataFileCounter for type
	 * "C" and fileItemList.size() otherwise. For example, in data mode with minFile 2 and one file
	 * moved, the count is 1, so the status is timeout. With minFile 0 and nothing taken, the
	 * fourth branch applies and sIfNoFile decides.
	 */
	protected boolean writeXML() {
		this.trixml.setTrinity_cmd("replyfile");
		
		int currentFileItemSize = 0;
		if (this.fileType.equalsIgnoreCase("C")) {
			currentFileItemSize = this.dataFileCounter; 
		} else {
			currentFileItemSize = fileItemList.size();
		}
		if (this.fileError || this.ftpHasError) {
			this.outputLog.appendWithTime("Reply Status = error, due to"
					+ (this.fileError ? " File Source error" : "")
					+ (this.ftpHasError ? (this.fileError ? ", and " : "") + " FTP error" : "") + ".\n");
			this.trixml.setFilesource_status("error");
		}else if (this.controlHasError && currentFileItemSize < minFile) {
			this.outputLog.appendWithTime("Reply Status = timeout" + ", control file record was corrupt.\n");
			this.trixml.setFilesource_status("timeout");
			this.trixml.setFileitem(fileItemList);
		}else if (!this.controlHasError && currentFileItemSize < minFile) {
			this.outputLog.appendWithTime("Reply Status = timeout"
					+ ", due to number of files is less than minimum file: number of files ["
					+ currentFileItemSize + "], minimum file [" + minFile + "].\n");
			this.trixml.setFilesource_status("timeout");
			addDataSortedToItemList();
			this.trixml.setFileitem(fileItemList);
		}else if(this.minFile == 0 && currentFileItemSize == this.minFile){
			if(sIfNoFile){
				this.outputLog.appendWithTime("Reply Status = success" + ", number of files and minimum file are zero, and success if no file is set to true.\n");
				this.trixml.setFilesource_status("success");
			}else {
				this.outputLog.appendWithTime("Reply Status = timeout" + ", number of files and minimum file are zero, and success if no file is set to false.\n");
				this.trixml.setFilesource_status("timeout");
			}
		} else {
			this.trixml.setFilesource_status("success");
			this.trixml.setFileitem(fileItemList);
		}

		TrinityJCSXMLGenerator generator = new TrinityJCSXMLGenerator(this.trixml);
		writeToFile(this.trixml.getTask_uuid() + this.trixml.getJob_uuid() + this.trixml.getFilesource_uuid(), "xml",
				generator.generateXML());
		
		return true;
	}
	
	/**
	 * Writes to TMPFILEPATH/xml/unreplied/<name>.<extension>, creating the folders first. A
	 * message shorter than 2 characters is not written and still returns true. The bytes use the
	 * platform default charset.
	 */
	private boolean writeToFile(String filename, String extension, String message) {
		if (message.length() < 2)
			return true;
		FileOutputStream fos = null;
		String dest;
		try {
			dest = this.TMPFILEPATH;
			if (!dest.endsWith(System.getProperty("file.separator"))) {
				dest = dest + System.getProperty("file.separator");
			}
			dest = dest + "xml" + System.getProperty("file.separator") + "unreplied"
					+ System.getProperty("file.separator");
			File fileDir = new File(dest);
			if (!fileDir.exists())
				fileDir.mkdirs();
			dest = dest + filename + "." + extension;
			File wFile = new File(dest);
			JCSLog.log(2, getClass(), "Writing message length " + message.length() + " to file[" + dest
					+ "] file-exist is '" + wFile.exists() + "' and can-write is '" + wFile.canWrite() + "'.");
			fos = new FileOutputStream(wFile);
			fos.write(message.getBytes());
			fos.flush();
		} catch (FileNotFoundException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			return false;
		} catch (IOException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			return false;
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
				}
		}
		// After writing, a path that turns out to be a directory is only logged.
		File fileDir = new File(dest);
		if (fileDir.isDirectory()) {
			JCSLog.log(2, getClass(), "Created an folder instead of file [" + dest + "].");
		}
		return true;
	}

	/**
	 * Sends the task, job and file-source ids in one UDP datagram. Socket, host and I/O errors are
	 * logged and give false.
	 */
	protected boolean sendUDP2Server() {
		HashMap<String, String> msgMap = new HashMap<String, String>();
		msgMap.put("taskuid", trixml.getTask_uuid());
		msgMap.put("jobuid", trixml.getJob_uuid());
		msgMap.put("fileresourceuid", trixml.getFilesource_uuid());
		String message = new XMLDataUtility().parseHashMapToXMLString(msgMap);

		DatagramSocket socket = null;

		try {
			byte[] buf = message.getBytes();
			socket = new DatagramSocket();
			InetAddress address = InetAddress.getByName(trixml.getJcsserver_ip());
			DatagramPacket packet = new DatagramPacket(buf, buf.length, address,
					Integer.parseInt(trixml.getJcsserver_udp_port()));
			socket.send(packet);
			JCSLog.info(JCSAgentFileThread.class, "UDP Message [" + message + "] was sent to "
					+ trixml.getJcsserver_ip() + ":" + trixml.getJcsserver_udp_port());
		} catch (SocketException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			return false;
		} catch (UnknownHostException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			return false;
		} catch (IOException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			return false;
		} finally {
			if (null != socket) {
				socket.close();
			}
		}
		return true;
	}

	/**
	 * Loads everything the run needs from the task XML in a fixed order: file type, directories,
	 * duplicate and checksum flags, the name pattern, limits and modes. It then writes the
	 * specification header. A missing receive directory marks fileError and ends the process with
	 * INTERRUPTED.
	 */
	private void init() {

		this.fileType = processFileType();

		JCSLog.log(3, getClass(),
				"Task[" + this.trixml.getTask_uuid() + "] txdate is " + this.trixml.getTask_txdate() + ".");

		// Each directory goes through date tokens, then checkFolder (other variables, domain
		// variables, relative-path resolution), then gets a trailing separator.
		this.receiveDir = SystemUtility.putSeperator(checkFolder(
				replaceTXDate(trixml.getFsdirectory_receivedir(), trixml.getTask_txdate(), trixml.getTask_pretxdate())));
		JCSLog.log(3, getClass(),
				"Task[" + this.trixml.getTask_uuid() + "] receive directory is '" + this.receiveDir + "'.");

		this.targetDir = SystemUtility.putSeperator(checkFolder(
				replaceTXDate(trixml.getFsdirectory_targetdir(), trixml.getTask_txdate(), trixml.getTask_pretxdate())));
		JCSLog.log(3, getClass(),
				"Task[" + this.trixml.getTask_uuid() + "] target directory is '" + targetDir + "'.");
		
		this.completeDir = SystemUtility.putSeperator(checkFolder(replaceTXDate(trixml.getFsdirectory_completedir(),
				trixml.getTask_txdate(), trixml.getTask_pretxdate())));
		JCSLog.log(3, getClass(),
				"Task[" + this.trixml.getTask_uuid() + "] complete directory is '" + completeDir + "'.");

		this.corruptDir = SystemUtility.putSeperator(checkFolder(
				replaceTXDate(trixml.getFsdirectory_corruptdir(), trixml.getTask_txdate(), trixml.getTask_pretxdate())));
		JCSLog.log(3, getClass(),
				"Task[" + this.trixml.getTask_uuid() + "] corrupt directory is '" + corruptDir + "'.");

		this.duplicateDir = SystemUtility.putSeperator(checkFolder(replaceTXDate(trixml.getFsdirectory_duplicatedir(),
				trixml.getTask_txdate(), trixml.getTask_pretxdate())));
		JCSLog.log(3, getClass(),
				"Task[" + this.trixml.getTask_uuid() + "] duplicate directory is '" + duplicateDir + "'.");

		// The flags accept "true" or "1" in any letter case.
		this.checkDup = trixml.getFsname_checkdup().equalsIgnoreCase("true")
				|| trixml.getFsname_checkdup().equalsIgnoreCase("1");
		JCSLog.log(3, getClass(),
				"Task[" + this.trixml.getTask_uuid() + "] check duplicate is '" + checkDup + "'.");

		this.filterDup = trixml.getFsname_filterdup().equalsIgnoreCase("true")
				|| trixml.getFsname_filterdup().equalsIgnoreCase("1");
		JCSLog.log(3, getClass(),
				"Task[" + this.trixml.getTask_uuid() + "] filter duplicate is '" + filterDup + "'.");

		this.checksum = this.trixml.getCheck_sum().equalsIgnoreCase("true")
				|| this.trixml.getCheck_sum().equalsIgnoreCase("1");
		JCSLog.log(3, getClass(),
				"Task[" + this.trixml.getTask_uuid() + "] checksum is '" + checksum + "'.");

		this.fileName = replaceDomainVariables(replaceTXDate(trixml.getFsname_filename(), trixml.getTask_txdate(),
				trixml.getTask_pretxdate()));

		// Pattern modes: "1" appends "*" (ABC becomes ABC*), "2" prepends it (*ABC), "3" builds a
		// positional mask, and "4" uses the name as given. Any other value leaves fileNameRegex
		// null.
		if (trixml.getFsname_pattern().equalsIgnoreCase("1")) {
			this.fileNameRegex = this.fileName;
			if (!this.fileNameRegex.endsWith("*"))
				this.fileNameRegex += "*";
		} else if (trixml.getFsname_pattern().equalsIgnoreCase("2")) {
			this.fileNameRegex = this.fileName;
			if (!this.fileNameRegex.startsWith("*"))
				this.fileNameRegex = "*" + this.fileNameRegex;
		} else if (trixml.getFsname_pattern().equalsIgnoreCase("3")) {
			// Mode 3 writes spos-1 "?" characters, then the name's characters for positions
			// spos..epos, with "?" once the name runs out, then "*". For example, spos 3 and epos
			// 5 turn "XYZ" into "??XYZ*" and "XY" into "??XY?*".
			this.fileNameRegex = "";
			int spos = 1;
			int epos = 1;
			try {
				if (trixml.getFsname_startpos() != null && trixml.getFsname_startpos().length() > 0)
					spos = Integer.parseInt(trixml.getFsname_startpos());
			} catch (NumberFormatException e) {
				spos = 1;
			}
			try {
				if (trixml.getFsname_endpos() != null && trixml.getFsname_endpos().length() > 0)
					epos = Integer.parseInt(trixml.getFsname_endpos());
			} catch (NumberFormatException e) {
				epos = 1;
			}
			// An end before the start is raised to the start, so the mask always holds at least
			// one position.
			if (epos < spos)
				epos = spos;
			char[] fname = this.fileName.toCharArray();
			StringBuffer sbuf = new StringBuffer();
			for (int i = 1; i < spos; i++) {
				sbuf.append("?");
			}
			for (int i = spos; i <= epos; i++) {
				int n = i - spos;
				if (n < fname.length) {
					sbuf.append(fname[n]);
				} else {
					sbuf.append("?");
				}
			}
			sbuf.append("*");
			this.fileNameRegex = sbuf.toString();
		} else if (trixml.getFsname_pattern().equalsIgnoreCase("4")) {
			this.fileNameRegex = this.fileName;
		}

		this.ftpget = trixml.getFsftp_ftpget();

		this.minFile = trixml.getFsname_minfile();

		this.maxFile = trixml.getFsname_maxfile();
		
		this.sIfNoFile = "true".equals(trixml.getFsname_bypasszero());

		// For example, 30 minutes becomes 1,800,000 milliseconds.
		this.timeout = trixml.getFsname_timeout() * 60 * 1000;

		this.checksumFileExt = trixml.getCheck_sum_file_extension();
		this.checkSumAlgorithm = trixml.getCheck_sum_algorithm();
		this.dataFileCounter = 0;
		this.moveToDir = PropertyReader.getProperty("FILERECEIVE_MOVEFILE").equalsIgnoreCase("true");

		this.ctrlFileHandlerClassname = trixml.getFscf_impl_class();
		
		// Only exactly "C" switches to control-count mode; any other value counts data files.
		this.bDataFileCountMode = !"C".equals(trixml.getFsname_datafilecountmode());
		
		this.bUseOverrideTxdate = "1".equals(trixml.getFsname_isoverridetxdate());
		
		// The existence check feeds the "(missing)" mark in the header and the exit below.
		boolean recExist = false;
		File f = new File(this.receiveDir);
		if(f.exists()) {
			recExist = true;
		}

		StringBuffer headMessage = new StringBuffer();
		headMessage.append("File Receiving Specification\n").append("=======================================\n")
				.append("File Name       : ").append(this.fileName).append("\n").append("File Type       : ")
				.append(this.fileType != null & this.fileType.equalsIgnoreCase("C") ? "Control" : this.fileType == null ? "unknown" : "Regular")
				.append("\n").append("Check Duplicate : ").append(this.checkDup).append("\n")
				.append("Filter Duplicate: ").append(this.filterDup).append("\n").append("Receive Dir.    : ")
				.append(receiveDir + (recExist ? "" : " (missing)")).append("\n").append("Target Dir.     : ").append(targetDir).append("\n")
				.append("Corrupt Dir.    : ").append(this.corruptDir).append("\n").append("Duplicate Dir.  : ")
				.append(this.duplicateDir).append("\n").append("FTP Get         : ").append(this.ftpget).append("\n");
		// FTP details are shown only when ftpget is exactly "true".
		if ("true".equals(this.ftpget)) {
			String ftpMode = getProtocol(trixml.getFsftp_ftpserver());
			headMessage.append("FTP Protocol    : ").append(ftpMode).append("\n");
			headMessage.append("FTP Host        : ").append(removeProtocol(trixml.getFsftp_ftpserver())).append("\n");
			headMessage.append("FTP Login User  : ").append(trixml.getFsftp_ftpuser()).append("\n");
		}
		headMessage.append("Max. File       : ").append(maxFile).append("\n")
				.append("Min. File       : ").append(minFile).append("\n")
				
				.append("Check Mode      : ").append(bDataFileCountMode?"Data File Quantity":"Control File Quantity").append("\n")
				
				.append("Timeout         : ").append(this.timeout / 1000L / 60L).append("\n")
				.append("Checksum        : ").append(this.checksum).append("\n")
				.append("=======================================\n\n");
		this.outputLog.append(headMessage.toString());
		if(!recExist) {
			this.outputLog.append("Initialization Failed");
			this.fileError = true;
			this.exit(INTERRUPTED);
		}
	}

	private String getProtocol(String host) {
		host = host.toLowerCase();
		if (host.startsWith("ftps://")) { // FTPS
			return "FTPS";
		} else if (host.startsWith("sftp://")) { // SFTP
			return "SFTP";
		} else if (host.startsWith("ftpes://")) { // FTPES
			return "FTPES";
		} else if ("1".equals(trixml.getFtp_sftp())) {
			return "SFTP";
		} else if (Boolean.valueOf(PropertyReader.getProperty("FTPSTEP_FILESOURCE_FTPS"))) {
			return "FTPS";
		}
		return "FTP";
	}

	private String removeProtocol(String host) {
		host = host.toLowerCase();
		host = host.replace("sftp://", "");
		host = host.replace("ftps://", "");
		host = host.replace("ftp://", "");
		host = host.replace("ftpes://", "");
		return host;
	}

	/**
	 * Collects every ${...} token upper-cased, asks SystemVariableDrawer for its value using the
	 * given dates, and replaces every occurrence in any letter case. A token whose value equals
	 * the token itself is left as written.
	 */
	public String replaceTXDate(String text, String txdate, String pretxdate) {
		Calendar ca = SystemDataGenerator.changeYYYYMMDD2Calendar(txdate);
		Calendar capretxdate = SystemDataGenerator.changeYYYYMMDD2Calendar(pretxdate);

		String[] parts = text.split("\\$\\{");
		String finalText = text;
		HashMap<String, String> strPairs = new HashMap<String, String>();
		SystemVariableDrawer draw = new SystemVariableDrawer(ca, capretxdate);

		for (String str : parts) {
			if (str.indexOf("}") > -1) {
				String temp = "${" + str.substring(0, str.indexOf("}") + 1).toUpperCase();
				strPairs.put(temp, draw.getSystemVariables(temp));
			}
		}
		for (String ikey : strPairs.keySet()) {
			// Strips "${" and "}" to get the bare name used in the pattern.
			String key = ikey.trim().substring(2, ikey.length() - 1);
			if (!strPairs.get(ikey).equalsIgnoreCase(ikey)) {
				finalText = finalText.replaceAll("\\$\\{(?i)" + key + "\\}", strPairs.get(ikey));
			}
		}
		return finalText;
	}

	/**
	 * A path is treated as absolute when it starts with "\" or "/", or has a drive colon at index
	 * 1 such as "C:\in". Any other path is placed under JCS_AGENT_DATA_PATH.
	 */
	private String checkFolder(String fileDir) {
		fileDir = replaceVariable(fileDir);
		fileDir = replaceDomainVariables(fileDir);

		if (fileDir.startsWith("\\") || fileDir.trim().startsWith("/") || fileDir.trim().indexOf(":") == 1) {

		} else {
			String dataDir = PropertyReader.getProperty("JCS_AGENT_DATA_PATH");
			while (fileDir.startsWith("\\") || fileDir.startsWith("/"))
				fileDir = fileDir.substring(1, fileDir.length());
			fileDir = SystemUtility.putSeperator(dataDir) + fileDir;
		}
		return fileDir;
	}

	/**
	 * Same substitution as replaceTXDate, but it always uses the task's own txdate and pretxdate.
	 */
	private String replaceVariable(String text) {
		Calendar ca = SystemDataGenerator.changeYYYYMMDD2Calendar(this.trixml.getTask_txdate());
		Calendar capretxdate = SystemDataGenerator.changeYYYYMMDD2Calendar(this.trixml.getTask_pretxdate());
		String[] parts = text.split("\\$\\{");
		String finalText = text;
		HashMap<String, String> strPairs = new HashMap<String, String>();
		SystemVariableDrawer draw = new SystemVariableDrawer(ca, capretxdate);
		for (String str : parts) {
			if (str.indexOf("}") > -1) {
				String temp = "${" + str.substring(0, str.indexOf("}") + 1).toUpperCase();
				strPairs.put(temp, draw.getSystemVariables(temp));
			}
		}
		for (String ikey : strPairs.keySet()) {
			String key = ikey.trim().substring(2, ikey.length() - 1);
			if (!strPairs.get(ikey).equalsIgnoreCase(ikey)) {
				finalText = finalText.replaceAll("\\$\\{(?i)" + key + "\\}", strPairs.get(ikey));
			}
		}
		return finalText;
	}

	/**
	 * Replaces the shared listing rather than adding to it.
	 */
	public void prepareDataFileRecords() {
		this.dataSortedFiles = listFile(this.receiveDir, this.fileNameRegex);
	}

	/**
	 * Runs each handler in two steps: parse, then doControl against receiveDir. Handler exceptions
	 * are logged, and failures are taken from hasControlError(). Non-corrupt records from passing
	 * handlers are counted. The loop stops once passing data files, or passing control files in
	 * control-count mode, reach maxFile. Handlers after the stop are dropped from
	 * ctrlFileHandlers, so their control files are not routed. For example, with maxFile 3 and
	 * handlers holding 2 and 2 records, it stops after the second with a count of 4.
	 */
	private List<CtrlFileRecord> executeCtrlFileHandlerAndReturnRecords() {
		List<CtrlFileRecord> controlFileRecords = new ArrayList<CtrlFileRecord>();
		this.controlHasError = false;
		this.dataFileCounter = 0;
		
		int okDataFileCount = 0;
		int okCtrFileCount = 0;
		
		List<CtrlFileHandler> tmpCtrlFileList = new ArrayList<>();
		
		for (CtrlFileHandler handler : this.ctrlFileHandlers) {
			StringBuilder receiveFileLog = new StringBuilder();
			try {
				handler.doProcessControlFile(receiveFileLog, false, new StringBuilder());
			} catch (CtrlFileFailedException e) {
				JCSLog.log(3, getClass(),
						"Task[" + trixml.getTask_uuid() + "] CtrlFileHandler.processControlFile() error");
				JCSLog.error(getClass(), e);
			} finally {
				this.outputLog.append(receiveFileLog.toString());
				receiveFileLog.setLength(0);
			}
			StringBuilder jcsLog = new StringBuilder();
			try {
				handler.doControl(this.receiveDir, receiveFileLog, true, jcsLog);
			} catch (CtrlFileFailedException e) {
				JCSLog.log(3, getClass(),
						"Task[" + trixml.getTask_uuid() + "] CtrlFileHandler.doControl() error");
				JCSLog.error(getClass(), e);
			} finally {
				boolean ret = handler.hasControlError();
				if (ret)
					this.controlHasError = true;
				List<CtrlFileRecord> tmpList = handler.getPostControlRecords();

				for (CtrlFileRecord cfr : tmpList) {
					// Records from a failing handler still go into the returned list, so they are
					// routed to corrupt, but they are never counted.
					if (!ret && (cfr.getIsCorrupt() == null || !cfr.getIsCorrupt()))
						this.dataFileCounter++;
				}
				
				if(!ret) {
					okDataFileCount += tmpList.size();
					okCtrFileCount++;
				}
				
				controlFileRecords.addAll(tmpList);
				this.outputLog.append(receiveFileLog.toString());
				JCSLog.log(3, getClass(), "Task[" + trixml.getTask_uuid() + "]:\n" + jcsLog.toString());
				receiveFileLog.setLength(0);
				jcsLog.setLength(0);
			}
			
			JCSLog.log(3, getClass(), 
					"Task[" + trixml.getTask_uuid() + "] used contol file[" + handler.getCtrlFile().getName() + "].");
			tmpCtrlFileList.add(handler);
			
			if(this.bDataFileCountMode) {
				if(okDataFileCount >= this.maxFile) {
					break;
				}
			}else {
				if(okCtrFileCount >= this.maxFile) {
					break;
				}
			}
		}

		// In control-count mode the counter becomes the number of passing control files, and
		// writeXML compares that with minFile.
		if(!this.bDataFileCountMode) {
			this.dataFileCounter = okCtrFileCount;
		}
		
		this.ctrlFileHandlers = tmpCtrlFileList;
		
		return controlFileRecords;
	}

	@Deprecated
	public List<CtrlFileRecord> prepareControlFileRecords() {
		List<CtrlFileRecord> controlFileRecords = new ArrayList<CtrlFileRecord>();
		return controlFileRecords;
	}

	/**
	 * Replaces the ${name} placeholders in the input text with the values of the
	 * task's domain variables.
	 */
	public String replaceDomainVariables(String text) {
		// Names are case-sensitive and unknown names stay as written. A literal replace keeps the
		// name and any "$" and "\" in values literal.
		String[] parts = text.split("\\$\\{");
		String finalText = text;
		HashMap<String, String> strPairs = new HashMap<String, String>();
		for (String str : parts) {
			if (str.indexOf("}") > -1) {
				String temp = "${" + str.substring(0, str.indexOf("}") + 1);
				strPairs.put(temp, temp);
			}
		}
		// For example, "${REGION}/in" with REGION mapped to "east" becomes "east/in", while
		// "${region}" stays as written.
		HashMap<String, String> domainMap = this.trixml.getDomain_var();

		for (String ikey : strPairs.keySet()) {
			String key = ikey.trim().substring(2, ikey.length() - 1);
			if (domainMap.get(key) != null) {
				finalText = finalText.replace(ikey, domainMap.get(key));
			}
		}
		return finalText;
	}
	
	/**
	 * Lists matches of the pattern, ordered by name or by last-modified time (oldest first). A
	 * null from listFiles, such as for a missing directory, gives an empty list. When checksum is
	 * on, names ending in the sidecar suffix are left out; for example, with ".md5", a.dat stays
	 * and a.dat.md5 does not.
	 */
	public List<File> listFile(String tdir, String regex) {
		File dir = new File(tdir);
		List<File> myList = new ArrayList<File>();
		File[] children = dir.listFiles(new FileTitleFilter(regex));
		
		if (children != null) {
			if (this.bUseOverrideTxdate) {
				Arrays.sort(children, this.sortByName);
			} else {
				Arrays.sort(children, this.sortByLastModify);
			}
		}
		
		List<String> nameList = new ArrayList<String>();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				File file = children[i];
				if (!this.checksum || !file.getName().endsWith(this.checksumFileExt)) {
					myList.add(file);
					nameList.add(file.getName());
				}
			}
		}
		JCSLog.log(3, JCSAgentFileThread.class,
				"Task[" + this.trixml.getTask_uuid() + "], directory[" + tdir + "] with file name regex[" + regex + "] returns files" + nameList + ".");
		return myList;
	}

	/**
	 * Any value other than D or C (in any case) is logged and replaced by "D"; "c" or "d" keep
	 * their case, which callers handle with equalsIgnoreCase.
	 */
	private String processFileType() {
		String fileType = trixml.getFsname_filetype();
		if (!fileType.equalsIgnoreCase("D") && !fileType.equalsIgnoreCase("C")) {
			JCSLog.error(JCSAgentFileThread.class, this.trixml.getFilesource_uuid() + ":"
					+ this.trixml.getFilesource_name() + ", File Type is neither 'D' nor 'C'. Default 'D' is used.");
			fileType = "D";
		}
		return fileType;
	}
	
	/**
	 * If the checksum does not match, or a file is missing, both the data file and its sidecar go
	 * to corrupt and an exception is thrown. run() catches it, sets fileError and exits, so files
	 * later in the loop are not handled. On a match, the sidecar goes to completeDir and the data
	 * file to target.
	 */
	private void doCheckSum(DataFileReader dfr, File file, String fileName, StringBuffer contentMessage) throws Exception {
		String srcFile = this.receiveDir + dfr.getFileName();
		String chkFile = this.receiveDir + dfr.getFileName() + this.checksumFileExt;
		DataFileReader checkSumdfr = new DataFileReader(new File(this.receiveDir, dfr.getFileName() + this.checksumFileExt), false);
		try {
			if (!CheckSumUtil.testCheckSum(srcFile, chkFile, this.checkSumAlgorithm)) {
				moveFile(checkSumdfr, this.corruptDir);
				moveToCorrupt(dfr, contentMessage);
				throw new Exception("File : '" + dfr.getFileName() + "' chechsum is not the same.");
			}
			moveFile(checkSumdfr, this.completeDir);
			moveToTarget(dfr, file, fileName, contentMessage, 0L);
		} catch (FileNotFoundException e) {
			moveFile(checkSumdfr, this.corruptDir);
			moveToCorrupt(dfr, contentMessage);
			throw e;
		}
	}
	
	/**
	 * With filterDup off, any duplicate in the batch sends every file to duplicateDir. Otherwise
	 * only files the server marked "unique" go on (through the checksum when it is enabled), and
	 * all others go to duplicateDir.
	 */
	private void doCheckDup(DataFileReader dfr, File file, String fileName, StringBuffer contentMessage,
			HashMap<String, String> fileDuplicateMap, boolean hasDuplicate) throws Exception {
		if (!filterDup && hasDuplicate) {
			moveToDuplicate(dfr, contentMessage);
		} else {
			if (fileDuplicateMap.get(dfr.getFileName()).equalsIgnoreCase("unique")) {
				if (checksum) {
					doCheckSum(dfr, file, fileName, contentMessage);
				} else {
					moveToTarget(dfr, file, fileName, contentMessage, 0L);
				}
			} else {
				moveToDuplicate(dfr, contentMessage);
			}
		}
	}
	
	/**
	 * Counts and logs every entry whose value is "duplicate", then writes the total.
	 */
	private boolean countDuplicate(HashMap<String, String> fileDuplicateMap, StringBuffer contentMessage) {
		boolean hasDuplicate = false;
		int dupCount = 0;
		for (String value : fileDuplicateMap.keySet()) {
			if (fileDuplicateMap.get(value).equalsIgnoreCase("duplicate")) {
				hasDuplicate = true;
				contentMessage.append("Dup. File       : " + value + "\n");
				dupCount ++;
			}
		}
		contentMessage.append("Dup. File Count : " + dupCount + "\n");
		
		return hasDuplicate;
	}
	
	/**
	 * The file item is built before the move because File reads the receive-directory path; after
	 * a move, its size and time could no longer be read there. Created time is the file's
	 * modification time, received time is now, and the result is "0".
	 */
	private void moveToTarget(DataFileReader dfr, File file, String fileName, StringBuffer contentMessage, Long record) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(file.lastModified());
		this.fileItemList.add(convertToFileItem(fileName,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ca.getTime()),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()), file.getName(),
				this.targetDir, (record + ""), "0", file.length() + ""));
		moveFile(dfr, this.targetDir);
		contentMessage.append("Target File     : " + this.targetDir + dfr.getFileName() + "\n");
	}
	
	private void moveToDuplicate(DataFileReader dfr, StringBuffer contentMessage) {
		moveFile(dfr, this.duplicateDir);
		contentMessage.append("Duplicate File  : " + this.duplicateDir + dfr.getFileName() + "\n");
	}
	
	private void moveToCorrupt(DataFileReader dfr, StringBuffer contentMessage) {
		moveFile(dfr, this.corruptDir);
		contentMessage.append("Corrupt File    : " + this.corruptDir + dfr.getFileName() + "\n");
	}
	
	/**
	 * Same failure handling as validateFtpGet, for the control-file FTP path.
	 */
	private void doControlFileFTP() {
		String message = processControlFileFTP();
		if (this.ftpHasError) {
			this.outputLog.appendWithTime(message);
			JCSLog.log(2, JCSAgentFileThread.class, "Completed handling file receiving Task[" + this.trixml.getTask_uuid() + "] with error.");
			exit(this.SUCCESS);
		}
	}
	
	/**
	 * An interrupt during a sleep ends the process with INTERRUPTED.
	 */
	private void doSleep(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			JCSLog.log(2, getClass(), "Interrupted Task[" + trixml.getTask_uuid() + "].");
			exit(this.INTERRUPTED);
		}
	}
	
	/**
	 * Waits until at least one control file is listed and none is still growing, or until the
	 * timeout or lock removal. Each round sleeps, fetches over FTP when enabled, and lists again.
	 * If the time is already up, the initial true is returned.
	 */
	private boolean loopContorlFileData() {
		boolean isWaitingFile = true;
		while (true) {
			if (System.currentTimeMillis() - startTime >= timeout || !isLockFileExisting())
				break;
			
			// 用于判断是否存在正在下载中的数据文件
			isWaitingFile = checkHasFileWaiting(this.dataSortedFiles);
			
			if (!isWaitingFile)
				break;
			
			doSleep(sleepSec * 1000);
			validateFtpGet(true);
			prepareDataFileRecords(); // 直接重新刷新目录下的文件
			JCSLog.log(3, getClass(),
					"Task[" + trixml.getTask_uuid() + "] has been waiting "
							+ ((System.currentTimeMillis() - startTime) / 1000) + " secs where timeout is "
							+ (timeout / 1000) + " secs and file growth status is " + isWaitingFile + ".");

		}
		
		return isWaitingFile;
	}
	
	/**
	 * Re-runs the handlers after each sleep until maxFile data files pass, the timeout passes or
	 * the lock file goes. Without FTP the handler set is fixed, so control files that arrive later
	 * are not picked up here.
	 */
	private void loopContorlFileRecordData(boolean isWaitingFile) {
		while (System.currentTimeMillis() - startTime < timeout 
				&& isLockFileExisting() 
				&& this.dataFileCounter < this.maxFile) { 
			
			// 首先等待NUM秒
			doSleep(sleepSec * 1000);
			
			if ("true".equalsIgnoreCase(this.ftpget)) {
				doControlFileFTP();
			}
			controlFileRecords = executeCtrlFileHandlerAndReturnRecords();
			JCSLog.log(3, getClass(),
					"Task[" + trixml.getTask_uuid() + "] has been waiting "
							+ ((System.currentTimeMillis() - startTime) / 1000) + " secs where timeout is "
							+ (timeout / 1000) + " secs and file growth status is " + isWaitingFile + ".");
		}
	}
	
	/**
	 * Sleeps before each refresh and stops as soon as maxFile files are listed; if they are
	 * already there, it does not sleep at all.
	 */
	private void loopRegularFileData() {
		boolean isWaitingFile = true;
		while (System.currentTimeMillis() - startTime < timeout 
				&& isLockFileExisting()
				&& this.dataSortedFiles.size() < this.maxFile) {
			doSleep(sleepSec * 1000);
			validateFtpGet(false);
			prepareDataFileRecords();// 直接重新刷新目录下的文件
			JCSLog.log(3, getClass(),
					"Task[" + trixml.getTask_uuid() + "] has been waiting "
							+ ((System.currentTimeMillis() - startTime) / 1000) + " secs where timeout is "
							+ (timeout / 1000) + " secs and file growth status is " + isWaitingFile + ".");
		}
	}
	
	/**
	 * Used only for a timeout reply. It lists each file with the configured file name as its
	 * control file, an empty path and "0" for record and result.
	 */
	private void addDataSortedToItemList() {
		for (int i = 0; i < this.dataSortedFiles.size(); i++) {
			File file = this.dataSortedFiles.get(i);
			Calendar ca = Calendar.getInstance();
			ca.setTimeInMillis(file.lastModified());
			this.fileItemList
					.add(convertToFileItem(this.fileName,
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ca.getTime()),
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()),
							file.getName(), "", "0", "0", file.length() + ""));
		}
	}
	
	/**
	 * The file's own name fills both the control-file and file-name fields.
	 */
	private void addToItemList(File file) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(file.lastModified());
		this.fileItemList.add(convertToFileItem(file.getName(),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ca.getTime()),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()),
				file.getName(), "", "0", "0", file.length() + ""));
	}
	
	/**
	 * Matches by control file name among the current handlers; a name with no handler gives false.
	 */
	private boolean controlFileHasError(String cfName) {
		for(CtrlFileHandler handler : this.ctrlFileHandlers) {
			String name = handler.getCtrlFile().getName();
			if(name.equals(cfName)  && handler.hasControlError()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Ignores the pattern and accepts only exact names from the list. setNameList must be called
	 * before the filter is used, because accept reads nameList.
	 */
	class FileTitleFilterWithList extends FileTitleFilter {
		List<String> nameList;
		
		public FileTitleFilterWithList(String filterRegex){
			super("");
		}
		
		public void setNameList(List<String> nameList) {
			this.nameList = nameList;
		}

		@Override
		public boolean accept(File file, String name) {
			return this.nameList.contains(name);
		}		
	}
	/**
	 * When checksum is on, each record name is followed by its sidecar name, so both can be found
	 * in the remote listing.
	 */
	private List<String> getControlFileRecordNameList(List<CtrlFileRecord> records){
		List<String> nameList =  new ArrayList<String>();
		for(CtrlFileRecord f : records) {
			nameList.add(f.getFilename());
			if(this.checksum) {
				nameList.add(f.getFilename() + this.checksumFileExt);
			}
		}
		
		return nameList;
	}
	
	/**
	 * Case-sensitive String order, so "B.dat" comes before "a.dat".
	 */
	class SortByName implements Comparator<File> {

		@Override
		public int compare(File s1, File s2) {
			return s1.getName().compareTo(s2.getName());
		}

	}

	/**
	 * Ascending modification time, so the oldest file comes first and is taken first when maxFile
	 * cuts the list.
	 */
	class SortByLastModify implements Comparator<File> {

		@Override
		public int compare(File s1, File s2) {
			return Long.valueOf(s1.lastModified()).compareTo(Long.valueOf(s2.lastModified()));
		}

	}
}
