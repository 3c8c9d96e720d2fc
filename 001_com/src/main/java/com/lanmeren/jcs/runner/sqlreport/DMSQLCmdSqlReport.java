package com.lanmeren.jcs.runner.sqlreport;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor.handler.DMSQLCmdSql;
import com.lanmeren.dm.executor2.DMSQLOutFile;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DMSQLCmdSqlReport extends DMSQLCmdSql {
	private List<String> outFileList;
	private List<String> sensitiveList;
	private Boolean autoFile;
	private Boolean isVarText;
	private Boolean outputTitle;
	private Boolean outputSeparatorLine;
	private String delimiter;
	private String separatorLine;
	private String autoFilePattern;
	private String workingDir;
	private String outFileEncoding;
	private List<String> finishOutFileList;
	private boolean isFirst = true;
	private String namePrefix;
	private String nameSuffix;
	private int count = 1;
	
	@SuppressWarnings({ "unchecked"})
	public DMSQLCmdSqlReport(Map<String, Object> prop) {
		this.outFileList = (List<String>)prop.get("OutFileList");	
		this.autoFile = (Boolean)prop.get("AutoFile");
		this.autoFilePattern = (String)prop.get("AutoFilePattern");
		this.workingDir = (String)prop.get("WorkingDir");
		this.isVarText = (Boolean)prop.get("IsVarText");
		this.delimiter = (String)prop.get("Delimiter");
		this.outputTitle = (Boolean)prop.get("OutputTitle");
		this.outputSeparatorLine = (Boolean)prop.get("OutputSeparatorLine");
		this.separatorLine = (String)prop.get("SeparatorLine");
		this.outFileEncoding = (String)prop.get("OutFileEncoding");
		this.sensitiveList = (List<String>)prop.get("sensitiveList");
		this.finishOutFileList = new ArrayList<String>();
	}

	/**
	 * Executes the query and writes the results to an output file, either an automatically named one or the next one from the output file list.
	 * @throws DMException
	 */
	@SuppressWarnings({ "unchecked"})
	protected void executeSQLQuery(ResultSet rs, DMSQLScriptExecutor context, long timeBegin) throws DMException
	{
		long timeEnd = 0;
		List<Integer> columnWidth = new ArrayList<Integer>();
		ResultSetMetaData rsMeta = null;
		int retrieveCols = 0;

		// The context is reused across queries, so the cache left by the previous one is cleared
		// first.
		context.records.clear();
		boolean bTooBig = false;
		boolean bOutputAlready = false;

		try {			
			rsMeta = rs.getMetaData();
			retrieveCols = rsMeta.getColumnCount();

			if(autoFile) {
				String fileName = getAutoFileName();
				File temp = new File(workingDir, fileName);
				context.outfile = new DMSQLOutFile();
				context.outfile.open(temp.getAbsolutePath(), this.outFileEncoding, false);
			} else {
				if(outFileList == null || outFileList.size() == 0) {
					context.exitcode = 2;
					context.log(">>>SQL指令需要產出的檔案數量與指定的檔案數量不符");
				    throw new DMException("SQL指令需要產出的檔案數量與指定的檔案數量不符");
				}
				// Each query takes the next path from the list. Running out of paths ends the
				// script with exitcode 2.
				String filePath = outFileList.remove(0);
				context.outfile = new DMSQLOutFile();
				context.outfile.open(filePath, this.outFileEncoding, false);
			}
			
			if (isVarText) {
				context.settingTrim = 1;
				context.settingDelimiter = 1;
				context.delimiterValue = this.delimiter;
			} //end of if

			if (outputTitle) {
				context.settingTitle = 1;	
			}

			String sensitiveColumn = "";
			for (int i=1; i <= retrieveCols; i++)
			{
				String name = rsMeta.getColumnName(i); 

				// Names are lowercased before the lookup, so sensitiveList entries have to be
				// lowercase. The check runs after the output file is opened but before any row is
				// read.
				if(sensitiveList.contains(name.toLowerCase())){
					sensitiveColumn = sensitiveColumn + name + ", ";
				}

				// This counts bytes in the platform default charset, so a multibyte column name
				// gets a wider column than its character count.
				int len1 = name.getBytes().length;
				int len2 = rsMeta.getColumnDisplaySize(i); 
				// A display size over 1024 falls back to the name's byte length, which the
				// buffered rows may then widen. Example: column NOTE with display size 4000 starts
				// at width 4 and grows to the longest cached value.
				if (len2 > 1024) { 
					//If the max col size is too big, just use column name as the col size.
					bTooBig = true; 
					len2 = len1; 
				}

				if (len1 >= len2) {
					columnWidth.add(new Integer(len1));
				} else columnWidth.add(new Integer(len2));
			} //end of for loop

			if(!sensitiveColumn.isEmpty()) {
				// Drops the trailing ", " left by the loop above.
				sensitiveColumn = sensitiveColumn.substring(0, sensitiveColumn.length()-2);
				context.exitcode = 1;
				context.log(">>>Sensitive fields was found in SQL Report Script : " + sensitiveColumn);
			    throw new DMException("Sensitive fields was found in SQL Report Script : " +sensitiveColumn);
			}

			if (context.settingEcho >= 3)
			{
				context.log(">>>Query output:\n");
				for (int i=1; i <= retrieveCols; i++)
				{
					String name = rsMeta.getColumnName(i); 
					
					context.log(name).append(i==retrieveCols ? "\n" : "\t");
				} //end of for loop
			} //end of if

			context.recordcnt = 0;
			while (rs.next()) {	
				context.recordcnt++;
				List<String> rec = new ArrayList<String>();
				for (int i=1; i <= retrieveCols; i++)
				{
					String obj = rs.getString(i);
					// A SQL NULL becomes an empty string, so the trim and padding below never see
					// null.
					if (rs.wasNull()) obj = "";
					if (context.settingTrim == 1) obj = obj.trim();
					rec.add(obj);

					if (context.settingEcho >= 3 && 
							context.recordcnt < context.settingBufSize // when settingBufSize equals 1, this line wouldn't execute
							) {
								context.log(obj).append(i==retrieveCols ? "\n" : "\t");
							}
				} //end of for loop

				// Rows up to settingBufSize are only cached, and the one that reaches it triggers
				// the header plus every cached row being written. Later rows are streamed straight
				// to the file with the widths fixed by then, so widening after that point has no
				// effect.
				if (context.recordcnt > context.settingBufSize) { // up to the buffer size the records are only cached in memory
					if (context.outfile != null && !context.outfile.isClosed())
					{//output directly for the large resultset
						StringBuffer sbuf = new StringBuffer();
						for (int i=0; i < rec.size(); i++)
						{
							if (i > 0 && context.settingDelimiter == 1) sbuf.append( context.delimiterValue);
							if (context.settingTrim == 1) sbuf.append( rec.get(i).trim()); //欄位無左右空白(精簡)
							else {
								String data = rec.get(i);
								int width = columnWidth.get(i);
								sbuf.append(getStringWithPadding(data, width, context));
							}
						} //end of for loop
						sbuf.append("\r\n");
						context.outfile.write(sbuf.toString());
					} //end of if
				} 
				else if (bTooBig) {
					//adjust column width to the buffered data
					for (int i=0; i < rec.size(); i++)
					{
						// Widening uses character length, not bytes, and only looks at rows that
						// are still being cached.
						int width = rec.get(i).length();	
						if (width > columnWidth.get(i)) columnWidth.set(i, new Integer(width));
					}
				}
				
				if (context.recordcnt <= context.settingBufSize) { //cache the resultset in memory
					context.records.add(rec);
				}
				
				// The header, optional separator and cached rows are written exactly once, here or
				// after the loop. bOutputAlready keeps them from being written twice.
				if (context.recordcnt == context.settingBufSize) {	
					bOutputAlready = true;
					if (context.outfile != null && !context.outfile.isClosed()) {
						if (context.settingTitle >= 1) {
							StringBuffer sbuf = new StringBuffer();
							for (int i=1; i <= retrieveCols; i++) {
								if (i > 1 && context.settingDelimiter == 1) {
									sbuf.append(context.delimiterValue);
								}

								String name = rsMeta.getColumnName(i); 
								if (context.settingTrim == 1) 
									sbuf.append(name.trim());
								else {												
									sbuf.append(getStringWithPadding(name, columnWidth.get(i-1),context));
								}
							}

							sbuf.append("\r\n");
							// The header is written for any settingTitle of 1 or more, but the
							// separator line only when it is exactly 1.
							if (outputSeparatorLine && (context.settingTitle == 1)) {
								for (int i=1; i <= retrieveCols; i++) {
									if (i > 1 && context.settingDelimiter == 1) sbuf.append( context.delimiterValue);
									if(context.settingTrim == 0) 
										sbuf.append(getPadString(columnWidth.get(i-1),separatorLine));
									else {
										String name = rsMeta.getColumnName(i); 
										sbuf.append(getPadString(name.length(),separatorLine));
									}
								} // end of for loop
								sbuf.append("\r\n");
							} //end of if

							context.outfile.write(sbuf.toString());
						}

						for (int n=0; n < context.records.size(); n++) {			
							List<String> record = (List<String>) context.records.get(n);
							StringBuffer sbuf = new StringBuffer();
							for (int i=0; i < record.size(); i++) {
								if (i > 0 && context.settingDelimiter == 1) {
									sbuf.append(context.delimiterValue);
								}
								if (context.settingTrim == 1) {
									sbuf.append(record.get(i).trim());
									//欄位無左右空白(精簡)
								}
								else {
									String data = record.get(i);
									int width = columnWidth.get(i);
									sbuf.append(getStringWithPadding(data, width, context));
								}
							} //end of for loop
							sbuf.append("\r\n");
							context.outfile.write(sbuf.toString());
						} //end of for loop
					} //end of if
				} //end of if

				rec = null; //help GC
			} //end of while

			// write the cached records if they have not been written yet
			if (!bOutputAlready && context.outfile != null && !context.outfile.isClosed()) {
				if (context.settingTitle >= 1) {
					StringBuffer sbuf = new StringBuffer();
					for (int i=1; i <= retrieveCols; i++) {
						if (i > 1 && context.settingDelimiter == 1) sbuf.append( context.delimiterValue);
						String name = rsMeta.getColumnName(i); 
						if (context.settingTrim == 1) sbuf.append( name.trim());
						else sbuf.append(getStringWithPadding(name, columnWidth.get(i-1), context));
					}

					sbuf.append("\r\n");
					if (this.outputSeparatorLine && (context.settingTitle == 1)) {
						for (int i=1; i <= retrieveCols; i++) {
							if (i > 1 && context.settingDelimiter == 1) sbuf.append( context.delimiterValue);
							if(context.settingTrim == 0) 
								sbuf.append(getPadString(columnWidth.get(i-1),separatorLine));
							else {
								String name = rsMeta.getColumnName(i); 
								sbuf.append(getPadString(name.length(),separatorLine));
							}
						} //end of for loop

						sbuf.append("\r\n");
					}

					context.outfile.write(sbuf.toString());
				}

				for (int n=0; n < context.records.size(); n++) {			
					List<String> record = (List<String>) context.records.get(n);
					StringBuffer sbuf = new StringBuffer();
					for (int i=0; i < record.size(); i++) {
						if (i > 0 && context.settingDelimiter == 1) {
							sbuf.append(context.delimiterValue);
						}
						if (context.settingTrim == 1)
							sbuf.append(record.get(i).trim());
						else {
							String data = record.get(i);
							int width = columnWidth.get(i);
							sbuf.append(getStringWithPadding(data, width, context));
						}
					}  //end of for loop
					sbuf.append("\r\n");
					context.outfile.write(sbuf.toString());
				} //end of for loop
			} // end of if

			if (context.outfile != null && !context.outfile.isClosed())
			{ //save files name into output list
				// Only files that are still open at this point are recorded as finished.
				this.finishOutFileList.add(context.outfile.getFileName());
				context.outfile.close();
			}

			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = context.getElapsedTime(timeElapsed);

			if (context.settingEcho >= 1)
				context.log(">>>Elapsed time: ").append(elapsedTime).append(", Record Count="+ context.recordcnt + "\n");

			context.errorcode = 0;
			// A positive exitcode set earlier is kept, and only zero or negative values are
			// normalised to 0.
			if (context.exitcode <= 0)
				context.exitcode = 0;

		} catch (SQLException e) {
			handleException(timeEnd, timeBegin, e, context);

			DMException ex = new DMException(e);
			throw ex;
		} finally {
			try {
				// The result set is closed on every path, and a failure to close it is ignored.
				if (rs != null) rs.close();
			}
			catch(SQLException e) { }
		} // end of try
	}

	public List<String> getFinishFileList() {
		return finishOutFileList;
	}

	/**
	 * Prefix and suffix are parsed once, and each call then uses the next sequence number.
	 * Example: "rpt_${seq}.csv" gives rpt_01.csv, rpt_02.csv … rpt_10.csv. "report" gives
	 * report01.txt.
	 */
	private String getAutoFileName() {
		if(isFirst) {
			String temp = autoFilePattern.toLowerCase();
			// The search is case-insensitive, so ${SEQ} matches too. The substrings are taken from
			// the original pattern, so their case is kept.
			int index = temp.indexOf("${seq}");
			if(index != -1) {
				namePrefix = autoFilePattern.substring(0, index);
				// The 6 skips the length of "${seq}".
				nameSuffix = autoFilePattern.substring(index + 6);
				// With no dot anywhere in the pattern, any text after the placeholder is replaced.
				// "a${seq}b" gives a01.txt.
				if(autoFilePattern.lastIndexOf(".") == -1)
					nameSuffix = ".txt";
			} else {   // no ${seq} placeholder
				index = autoFilePattern.lastIndexOf(".");
				if (index == -1) { //Not found
					namePrefix = autoFilePattern; 
					nameSuffix = ".txt"; 
				} else {
					namePrefix = autoFilePattern.substring(0, index);
					nameSuffix = autoFilePattern.substring(index);
				}
			}
			isFirst = false;
		}
		
		String retStr = "";
		retStr = retStr + namePrefix;
		// Only numbers below 10 are zero-padded, so 9 gives "09" and 100 stays "100".
		retStr = retStr + (count < 10 ? "0" : "");
		retStr = retStr + count;
		retStr = retStr + nameSuffix;
		count++;
		return retStr;
	}
}
