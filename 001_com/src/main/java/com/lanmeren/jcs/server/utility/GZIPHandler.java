/*
 * Compresses strings or raw bytes as gzip onto a caller's stream, and decompresses gzip streams
 * back into strings or bytes. Strings are encoded and decoded as UTF-8 on both sides, so
 * writeGzipString pairs with readGzipString. IOExceptions are logged through JCSLog and not
 * rethrown, so callers get partial or empty output instead of an error. Each method closes the
 * gzip stream it creates, and with it the caller's stream.
 */
package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.log.JCSLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPHandler {
	public void writeGzipString(OutputStream out, String data) {
		GZIPOutputStream zipoutstream= null;
		OutputStreamWriter buff= null;
		byte[] bytes;

		try {
			bytes = data.getBytes();
			// The default-charset byte count only sizes the gzip buffer, at least 1 because
			// GZIPOutputStream rejects a size of 0.
			zipoutstream = new GZIPOutputStream(out, Math.max(1, bytes.length));
			buff = new OutputStreamWriter(zipoutstream, "UTF-8");
			buff.write(data);
			buff.flush();
			// finish writes the gzip trailer; without it a reader would hit an unexpected end of
			// stream.
			zipoutstream.finish();
		} catch (IOException e) {
			JCSLog.c(GZIPHandler.class, e);
		}
		finally {
			if(zipoutstream!= null)
				try {zipoutstream.close(); } catch (IOException e) {}
			if(buff!= null)
				try {buff.close(); } catch (IOException e) {}
		}
	}

	public void writeGzipBytes(OutputStream out, byte[] bytes) {
		GZIPOutputStream zipoutstream= null;
		OutputStreamWriter buff= null;

		try {
			// Buffer size follows the raw byte count, with the same minimum of 1.
			zipoutstream = new GZIPOutputStream(out, Math.max(1, bytes.length));
			buff = new OutputStreamWriter(zipoutstream, "UTF-8");
			// The bytes go straight into the gzip stream with no charset step.
			zipoutstream.write(bytes, 0, bytes.length);
			zipoutstream.finish();
		} catch (IOException e) {
			JCSLog.c(GZIPHandler.class, e);
		}
		finally {
			if(zipoutstream!= null)
				try {zipoutstream.close(); } catch (IOException e) {}
			if(buff!= null)
				try {buff.close(); } catch (IOException e) {}
		}
	}
	/**
	 * The decompressed bytes are returned as read, without character decoding.
	 */
	public byte[] readGzipBytes(InputStream in){
		GZIPInputStream zipinstream= null;		
		ByteArrayOutputStream outputBstream = null;
		try {
			int data;
			outputBstream = new ByteArrayOutputStream();
			zipinstream = new GZIPInputStream(in);		

			// Reads one decompressed byte at a time until read returns -1 at the end.
			while ((data=zipinstream.read())!=-1) {
				outputBstream.write(data);
			}
	    } catch (IOException e) {
	    	JCSLog.c(GZIPHandler.class, e);
		}
		finally {
			if(zipinstream!= null)
				try {zipinstream.close(); } catch (IOException e) {}
		}
		// outputBstream is created before the GZIPInputStream, so a bad gzip header that makes the
		// constructor throw still yields an empty array rather than null.
		return outputBstream.toByteArray();
	}

	public String readGzipString(InputStream in) {
		StringBuffer data = new StringBuffer();
		GZIPInputStream zipinstream= null;		
		BufferedReader buff= null;

		try {
			zipinstream = new GZIPInputStream(in);		
			buff = new BufferedReader(new InputStreamReader(zipinstream, "UTF-8"));

			char[] buffer = new char[1024];
			int readcount;
			// read returns -1 at the end of the data; if an IOException occurs partway through,
			// the text read so far is still returned.
			while ((readcount = buff.read(buffer, 0, buffer.length)) >= 0) {
				data.append(buffer, 0, readcount);
			}
	    } catch (IOException e) {
	    	JCSLog.c(GZIPHandler.class, e);
		}
		finally {
			if(zipinstream!= null)
				try {zipinstream.close(); } catch (IOException e) {}
			if(buff!= null)
				try {buff.close(); } catch (IOException e) {}
		}
		return data.toString();
	}
}
