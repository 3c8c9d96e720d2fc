/*
 * Returns a task step's stored log as text; the log is kept in the database as gzip-compressed
 * UTF-8 bytes. getOutputLogContent queries by TaskStepLogUID and passes the first row's LogContent
 * stream to the inner GZIPHandler's decompress. It closes that stream and then the statement.
 * GZIPHandler also has compress, which does the reverse onto a caller's OutputStream. Stream
 * errors inside the handler go to ErrorReport and are not thrown.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBTaskStepOutputLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DBTaskStepOutputLog implements IDBTaskStepOutputLog {
	public class GZIPHandler {
		public void compress(OutputStream outStream, String respMessage) {
			GZIPOutputStream gzos = null;
			try {
				byte[] bytesData = respMessage.getBytes("UTF-8");
				// GZIPOutputStream rejects a buffer size of zero or less, so the size is kept at
				// least 1: an empty message gives 0 bytes and a buffer of 1.
				gzos = new GZIPOutputStream(outStream, Math.max(bytesData.length, 1));
				gzos.write(bytesData, 0, bytesData.length);
				gzos.finish();
			} catch (IOException ignore) {
				ErrorReport.report(ignore, "cannot decompress content.");
			} finally {
				if (null != gzos) {
					try {
						// Closing the gzip stream also closes outStream, so the caller cannot
						// write to it afterwards.
						gzos.close();
					} catch (IOException ignore) {
						ErrorReport.report(ignore, "close gzip output stream failed.");
					}
				}
			}
		}

		public String decompress(InputStream request) {
			StringBuffer xmlStr = new StringBuffer();
			GZIPInputStream gzip = null;
			BufferedReader zipReader = null;
			try {
				gzip = new GZIPInputStream(request);
				zipReader = new BufferedReader(new InputStreamReader(gzip,"UTF-8"));
				char[] chars = new char[1024];
				int len = 0;
				// read returns -1 at end of stream; each pass appends up to 1024 chars.
				while ((len = zipReader.read(chars, 0, chars.length)) >= 0) {
					xmlStr.append(chars,0, len);
				}
				chars = null;
			} catch (IOException ignore) {
				// After a read failure the text appended so far, possibly empty, is still
				// returned.
				ErrorReport.report(ignore, "cannot decompress content.");
			} finally {
				if (null != gzip) {
					try {
						gzip.close();
					} catch (IOException ignore) {
						ErrorReport.report(ignore, "close gzip input stream failed.");
					}
				}
				if (null != zipReader) {
					try {
						zipReader.close();
					} 
					catch (IOException ignore) {
						ErrorReport.report(ignore, "close zip reader failed.");
					}
				}
			}
			String content = xmlStr.toString();
			return content;  
		}
	}
	
    /**
     * One handler instance serves every call; it holds no fields of its own.
     */
    GZIPHandler gh = new GZIPHandler();

	@Override
	public String getOutputLogContent(Connection con, String tasksteploguid) throws SQLException {
		String sqltext = "SELECT LogContent FROM TaskStepOutputLog WHERE TaskStepLogUID = ?";
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, tasksteploguid);
			r = s.executeQuery();

			// only the first matching row is read
			while (r.next()) {
			    InputStream is = r.getBinaryStream("LogContent");
			    String logcontent = "";
			    try
			    {
			      logcontent = gh.decompress(is);
			    } finally {
			    	if (null != is) {
			    		try {
			    			is.close();
						} catch (IOException ignore) {
							ErrorReport.report(ignore, "close resource failed.");
						}
			    	}
			    }
			    return logcontent;
			}
			
			// No row matched, and null keeps this apart from an empty log, which comes back as an
			// empty string.
			return null;
		} catch (SQLException e) {
			throw e;
		} finally {
			// Closing the statement also closes its result set r under JDBC rules.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
}
