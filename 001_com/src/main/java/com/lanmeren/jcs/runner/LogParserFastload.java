/*
 * Gathers load-summary counters from log text passed in one piece per call. Calls are ignored
 * until one contains "END LOADING COMPLETE"; that call only sets the flag. Later calls look for
 * six labels, and each counter is captured at most once, guarded by its isCheck flag, from the
 * number after the first '=' in that text.
 */
package com.lanmeren.jcs.runner;

public class LogParserFastload {
	public long total_read_count = 0;
	public long total_sent_count = 0;
	public long total_errtab1_count = 0;
	public long total_errtab2_count = 0;
	public long total_insert_count = 0;
	public long total_duprow_count = 0;
	private boolean isEndLoadingComplete = false;
	private boolean isCheckRead = false;
	private boolean isCheckSent = false;
	private boolean isCheckErrTab1 = false;
	private boolean isCheckErrTab2 = false;
	private boolean isCheckInsert = false;
	private boolean isCheckDupRow = false;
	
	public boolean isEndLoadingComplete() {
		return isEndLoadingComplete;
	}
	
	public void parseLog(String logtext) {
		if (isEndLoadingComplete == false) {
			int markpos = logtext.indexOf("END LOADING COMPLETE");
			if (markpos != -1) {
				isEndLoadingComplete = true;
			}
			// The marker text itself is not scanned for counters.
			return;
		}
		
		int total_read_idx = logtext.indexOf("Total Records Read");
		int total_sent_idx = logtext.indexOf(" - sent to the RDBMS");
		int total_errtab1_idx = logtext.indexOf("Total Error Table 1");
		int total_errtab2_idx = logtext.indexOf("Total Error Table 2");
		int total_insert_idx = logtext.indexOf("Total Inserts Applied");
		int total_duprow_idx = logtext.indexOf("Total Duplicate Rows");
		
		// Because the number is read after the first '=' of the whole text, two labels in one call
		// would both get the same value.
		if (isCheckRead == false && total_read_idx != -1) {
			total_read_count = getCountAfterEqual(logtext);
			isCheckRead = true;
		}
		
		if (isCheckSent == false && total_sent_idx != -1) {
			total_sent_count = getCountAfterEqual(logtext);
			isCheckSent = true;
		}
		
		if (isCheckErrTab1 == false && total_errtab1_idx != -1) {
			total_errtab1_count = getCountAfterEqual(logtext);
			isCheckErrTab1 = true;
		}
		
		if (isCheckErrTab2 == false && total_errtab2_idx != -1) {
			total_errtab2_count = getCountAfterEqual(logtext);
			isCheckErrTab2 = true;
		}
		
		if (isCheckInsert == false && total_insert_idx != -1) {
			total_insert_count = getCountAfterEqual(logtext);
			isCheckInsert = true;
		}
		
		if (isCheckDupRow == false && total_duprow_idx != -1) {
			total_duprow_count = getCountAfterEqual(logtext);
			isCheckDupRow = true;
		}
	}
	
	/**
	 * Skips spaces after the first '=', then reads up to a space, CR or LF. "Total Inserts Applied
	 * = 42\n" gives 42. No '=' gives 0, and non-numeric or empty digits make parseLong throw
	 * NumberFormatException.
	 */
	public long getCountAfterEqual(String text) {
		long count = 0;
		int idx = text.indexOf("=");
		if (idx == -1) {
			return count;
		}
		StringBuffer sbuf = new StringBuffer();
		boolean flag = false;
		for (int i = idx + 1; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (flag == false) {
				if (ch == ' ') {
					continue;
				}
				flag = true;
			}
			
			if (ch == ' ' || ch == '\r' || ch == '\n') {
				break; 
			}
			sbuf.append(ch);
		}
		count = Long.parseLong(sbuf.toString());
		return count;
	}
	
}
