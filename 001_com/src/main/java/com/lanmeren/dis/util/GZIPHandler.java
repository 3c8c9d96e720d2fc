/*
 * Converts between gzip streams and plain data. compress and compressByte deflate a UTF-8 string
 * or a byte array into the caller's stream, and decompress and decompressByte inflate a stream
 * back into text or bytes. Each method builds its own wrapper streams and closes them in finally,
 * which also closes the stream it was given. IOExceptions are only logged, so callers get partial
 * or empty output instead of an exception.
 */
package com.lanmeren.dis.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GZIPHandler
{
	private static final Logger log = LoggerFactory.getLogger(GZIPHandler.class);

	public void compress(OutputStream outStream, String respMessage){
		GZIPOutputStream gzos = null;
		OutputStreamWriter osw = null;
		try {
			byte[] bytesData = respMessage.getBytes();
			// The deflate buffer size is the message's byte length in the default charset, at
			// least 1 because GZIPOutputStream rejects a size of 0.
			gzos = new GZIPOutputStream(outStream, Math.max(1, bytesData.length));
			osw = new OutputStreamWriter(gzos, "UTF-8");
			osw.write(respMessage);
			osw.flush();
			// finish writes the remaining deflated data and the gzip trailer before the close in
			// finally.
			gzos.finish();
		} catch (IOException e) {
			log.error(e.getMessage());
		} finally {
			try {
				// Closing gzos also closes outStream, so the caller cannot write to it afterwards.
				if(gzos != null) gzos.close();
				if(osw != null) osw.close();
			} catch (IOException idx) {
			}
		}
	}
	public void compressByte(OutputStream outStream, byte[] respMessage){
		GZIPOutputStream gzos = null;
		OutputStreamWriter osw = null;
		try {
			gzos = new GZIPOutputStream(outStream, Math.max(1, respMessage.length));
			osw = new OutputStreamWriter(gzos, "UTF-8");
			
			gzos.write(respMessage, 0, respMessage.length);
			
			gzos.finish();
			
		} catch (IOException e) {
			log.error(e.getMessage());
		} finally {
			try {
				if(gzos != null) gzos.close();
				if(osw != null) osw.close();
			} catch (IOException idx) {
			}
		}
	}
	
	public byte[] decompressByte(InputStream request){
		GZIPInputStream gzip = null;
	    ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			gzip = new GZIPInputStream(request);
			
			int len = 0;
			// Reads one inflated byte per call, and -1 marks the end of the gzip data.
			while((len = gzip.read()) != -1){
				bos.write(len);
			}
		} catch (IOException e) {
			log.error(e.getMessage());
		} finally {
			try {
				if(gzip != null) gzip.close();
			} catch (IOException ex) {
			}
		}
		// On an IOException this returns the bytes inflated before the failure, possibly none.
		return bos.toByteArray();
	}
	
	public String decompress(InputStream request){
		StringBuffer xmlStr = new StringBuffer();
		GZIPInputStream gzip = null;
		BufferedReader zipReader = null;
		try {
			gzip = new GZIPInputStream(request);
			zipReader = new BufferedReader(new InputStreamReader(gzip, "UTF-8"));
			char[] chars = new char[1024];
			int len = 0;
			xmlStr = new StringBuffer();
			// read returns -1 at end of stream, and each pass appends a chunk of up to 1024 chars.
			while((len = zipReader.read(chars, 0, chars.length)) >= 0){
				xmlStr.append(chars, 0, len);
			}
			chars = null;
		} catch (IOException e) {
			log.error(e.getMessage());
		} finally {
			try {
				if(zipReader != null) zipReader.close();
				if(gzip != null) gzip.close();
			} catch (IOException e) {
			}
		}
		return xmlStr.toString();
	}
}
