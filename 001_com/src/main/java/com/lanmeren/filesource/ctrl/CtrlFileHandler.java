package com.lanmeren.filesource.ctrl;

import java.io.File;
import java.util.List;

/**
 * Handlers are built by CtrlFileFactory through reflection, so an implementation needs a public
 * no-argument constructor. The expected order is setCtrlFile, doProcessControlFile, then
 * doControl. The MatchFileSize handlers read the records parsed by doProcessControlFile inside
 * doControl, so doControl must not run first. getPostControlRecords holds the same record objects
 * as getCtrlFileRecords, updated in place.
 */
public interface CtrlFileHandler {

	/**
	 * Set the valid control file object.
	 * @param ctrlFile a valid control file instance.
	 */
	void setCtrlFile(File ctrlFile);

	/**
	 * get the valid control file object.
	 * @return a valid control file instance. if no work file is set, return null.
	 */
	File getCtrlFile();

	/**
	 * start process control file.
	 * 
	 * @param receiveFileLog
	 *            <code>StringBuilder</code> object to store process log.
	 * @param bypassNsfEmptyException
	 *            "true" internally handle exception(if any) its control file, and will
	 *            continue process un-handled control file; "false" stop the process if encounter any exception when process
	 *            its control file.
	 * @param stdOutputLog
	 *            <code>StringBuilder</code> object to store standard output log.
	 * @throws CtrlFileFailedException
	 */
	void doProcessControlFile(StringBuilder receiveFileLog, boolean bypassNsfEmptyException, StringBuilder stdOutputLog) throws CtrlFileFailedException;

	/**
	 * @return "true" if there is any error occurred while do process control
	 *         file.
	 */
	boolean hasProcessError();

	/**
	 * @return a list of all records in control file.
	 */
	List<CtrlFileRecord> getCtrlFileRecords();

	/**
	 * control files which are in <code>targetPath</code>.<br>
	 * 
	 * @param targetPath
	 *            the path where all control file located.
	 * @param receiveFileLog
	 *            process log.
	 * @param bypassNsfEmptyException
	 *            "true" internally handle exception(if any) its control file, and will
	 *            continue process un-handled control file; "false" stop the process if encounter any exception when process
	 *            its control file.
	 * @param stdOutputLog
	 *            <code>StringBuilder</code> object to store standard output log.
	 * @throws CtrlFileFailedException
	 */
	void doControl(String targetPath, StringBuilder receiveFileLog, boolean bypassNsfEmptyException, StringBuilder stdOutputLog) throws CtrlFileFailedException;

	/**
	 * @return "true" if there is any error while do control.
	 */
	boolean hasControlError();

	/**
	 * @return a list of all records which has file in
	 *         <code>getCtrlFileRecords()</code> list. and the data in this list
	 *         are the same as the records in
	 *         <code>getCtrlFileRecords()</code> list, but there will be a flag
	 *         to indicate if the file is corrupt.
	 */
	List<CtrlFileRecord> getPostControlRecords();

}
