/*
 * Holds the settings of one file source as plain mutable properties: several directory paths, a
 * file name and pattern, two position bounds, a file type, two file-count bounds, several
 * string-valued options, an XML payload and a timeout. Every setter stores its argument unchanged
 * and every getter returns the stored value, so no value is checked, trimmed or converted here.
 * Callers fill it through the no-argument constructor and the setters, and any later reader sees
 * whatever was last set.
 */
package com.lanmeren.jcs.agent.filesource.file;

public class FileSourceBean {
	
	/**
	 * Each String field starts as null and stays null until its setter runs, so callers must
	 * handle null from any getter.
	 */
	private String FileSourceUID;
	
	private String FileSourceName;
	
	private String Description;
	
	private String FileTrigger;
	
	private String ReceiveDir;
	
	private String TargetDir;
	
	private String CompleteDir;
	
	private String CorruptDir;
	
	private String DuplicateDir;
	
	private String ErrorDir;
	
	private String FileName;
	
	private String Pattern;
	
	/**
	 * No relation between StartPos and EndPos is enforced: setting StartPos 10 and EndPos 3 is
	 * stored as given, and both read 0 until set.
	 */
	private int StartPos;
	
	private int EndPos;
	
	private String FileType;
	
	/**
	 * As with the positions, MinFile may exceed MaxFile; nothing here compares them.
	 */
	private int MinFile;
	
	private int MaxFile;
	
	/**
	 * These options are kept as free text, so nothing here limits them to particular values and
	 * callers must agree on the spelling they compare against.
	 */
	private String CheckDuplicate;
	
	private String FilterDuplicate;
	
	private String CheckRow;
	
	private String BypassZero;
	
	private String FTPGet;
	
	/**
	 * Stored as an unparsed string; setXMLData does not check that the text is well-formed XML.
	 */
	private String XMLData;
	
	/**
	 * Reads 0 until setTimeOut is called.
	 */
	private int TimeOut;
	
	public int getTimeOut() {
		return TimeOut;
	}

	public void setTimeOut(int timeOut) {
		TimeOut = timeOut;
	}

	/**
	 * Leaves every field at its default, null or 0, so a bean used before any setter reports those
	 * values.
	 */
	public FileSourceBean()
	{}

	public String getFileSourceUID() {
		return FileSourceUID;
	}

	public void setFileSourceUID(String fileSourceUID) {
		FileSourceUID = fileSourceUID;
	}

	public String getFileSourceName() {
		return FileSourceName;
	}

	public void setFileSourceName(String fileSourceName) {
		FileSourceName = fileSourceName;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getFileTrigger() {
		return FileTrigger;
	}

	public void setFileTrigger(String fileTrigger) {
		FileTrigger = fileTrigger;
	}

	public String getReceiveDir() {
		return ReceiveDir;
	}

	public void setReceiveDir(String receiveDir) {
		ReceiveDir = receiveDir;
	}

	public String getTargetDir() {
		return TargetDir;
	}

	public void setTargetDir(String targetDir) {
		TargetDir = targetDir;
	}

	public String getCompleteDir() {
		return CompleteDir;
	}

	public void setCompleteDir(String completeDir) {
		CompleteDir = completeDir;
	}

	public String getCorruptDir() {
		return CorruptDir;
	}

	public void setCorruptDir(String corruptDir) {
		CorruptDir = corruptDir;
	}

	public String getDuplicateDir() {
		return DuplicateDir;
	}

	public void setDuplicateDir(String duplicateDir) {
		DuplicateDir = duplicateDir;
	}

	public String getErrorDir() {
		return ErrorDir;
	}

	public void setErrorDir(String errorDir) {
		ErrorDir = errorDir;
	}

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String fileName) {
		FileName = fileName;
	}

	public String getPattern() {
		return Pattern;
	}

	public void setPattern(String pattern) {
		Pattern = pattern;
	}

	public int getStartPos() {
		return StartPos;
	}

	public void setStartPos(int startPos) {
		StartPos = startPos;
	}

	public int getEndPos() {
		return EndPos;
	}

	public void setEndPos(int endPos) {
		EndPos = endPos;
	}

	public String getFileType() {
		return FileType;
	}

	public void setFileType(String fileType) {
		FileType = fileType;
	}

	public int getMinFile() {
		return MinFile;
	}

	public void setMinFile(int minFile) {
		MinFile = minFile;
	}

	public int getMaxFile() {
		return MaxFile;
	}

	public void setMaxFile(int maxFile) {
		MaxFile = maxFile;
	}

	public String getCheckDuplicate() {
		return CheckDuplicate;
	}

	public void setCheckDuplicate(String checkDuplicate) {
		CheckDuplicate = checkDuplicate;
	}

	public String getFilterDuplicate() {
		return FilterDuplicate;
	}

	public void setFilterDuplicate(String filterDuplicate) {
		FilterDuplicate = filterDuplicate;
	}

	public String getCheckRow() {
		return CheckRow;
	}

	public void setCheckRow(String checkRow) {
		CheckRow = checkRow;
	}

	public String getBypassZero() {
		return BypassZero;
	}

	public void setBypassZero(String bypassZero) {
		BypassZero = bypassZero;
	}

	public String getFTPGet() {
		return FTPGet;
	}

	/**
	 * The parameter name differs from the field, but the value is still assigned to FTPGet.
	 */
	public void setFTPGet(String get) {
		FTPGet = get;
	}

	public String getXMLData() {
		return XMLData;
	}

	/**
	 * As with setFTPGet, the short parameter name still assigns XMLData.
	 */
	public void setXMLData(String data) {
		XMLData = data;
	}
}
