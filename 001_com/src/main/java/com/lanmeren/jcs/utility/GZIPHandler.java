/*
 * Writes a string or byte array as gzip onto a caller's stream, and reads gzip streams back into
 * UTF-8 text or raw bytes. Each method closes its gzip wrapper in finally, which also closes the
 * caller's stream. Only compress rethrows failures, as unchecked exceptions; the others print the
 * stack trace and carry on.
 */
package com.lanmeren.jcs.utility;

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

	public void compress(OutputStream outStream,String respMessage)
	{
		GZIPOutputStream gzos=null;
		OutputStreamWriter osw=null;
		try
		{
			
			// This default-charset byte count only sizes the deflater buffer; the bytes actually
			// written are encoded as UTF-8 by the writer below.
			byte[] bytesData=respMessage.getBytes();
			// An empty message would make the size 0, which GZIPOutputStream rejects with
			// IllegalArgumentException, so at least 1 is used.
			gzos=new GZIPOutputStream(outStream,Math.max(1,bytesData.length));
			osw=new OutputStreamWriter(gzos,"UTF-8");
			osw.write(respMessage);
		    // Without this flush, text still buffered in the writer would not reach gzos before
		    // finish writes the trailer.
		    osw.flush();
		    gzos.finish();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			try {
				if(gzos!=null) gzos.close();
				if(osw!=null) osw.close();
			} catch (IOException e) {
			}
		}
	}
	
	public String decompress(InputStream request)
	{
		StringBuffer xmlStr=new StringBuffer();
		GZIPInputStream gzip=null;
		BufferedReader zipReader=null;
		try
		{
			gzip=new GZIPInputStream(request);
			zipReader =new BufferedReader(new InputStreamReader(gzip,"UTF-8"));
		    char charArray[] = new char[1024];
		    int len=0;
		    xmlStr = new StringBuffer(); 
			// Loops until read returns -1; for example, 2500 decoded chars arrive as reads of
			// 1024, 1024 and 452.
			while ((len = zipReader.read(charArray, 0, charArray.length)) >= 0) {
				xmlStr.append(charArray, 0, len);
			}
			charArray=null;
		}
		catch(IOException e)
		{
			// After an IOException the text decoded so far, possibly empty, is still returned.
			e.printStackTrace();
		}
		finally
		{
			try {
				if(gzip!=null) gzip.close();
				if(zipReader!=null) zipReader.close();
			} catch (IOException e) {
			}
		}
		return xmlStr.toString();
	}
	
	public void compressByte(OutputStream outStream,byte[] respMessage)
	{
		GZIPOutputStream gzos=null;
		OutputStreamWriter osw=null;
		try
		{
			// A null array throws NullPointerException here, which the IOException handler does
			// not catch.
			gzos=new GZIPOutputStream(outStream,Math.max(1,respMessage.length));
			osw=new OutputStreamWriter(gzos,"UTF-8");
			gzos.write(respMessage,0,respMessage.length);
		    gzos.finish();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try {
				if(gzos!=null) gzos.close();
				if(osw!=null) osw.close();
			} catch (IOException e) {
			}
		}
	}
	
	public byte[] decompressByte(InputStream request)
	{
		GZIPInputStream gzip=null;
		BufferedReader zipReader=null;
		ByteArrayOutputStream bos=null;
		try
		{
			bos=new ByteArrayOutputStream();
			
			gzip=new GZIPInputStream(request);
			
			zipReader =new BufferedReader(new InputStreamReader(gzip));
			
		    int len=0;
			// read raw bytes so binary content is not altered by charset decoding
			while ((len = gzip.read()) != -1) { 
				bos.write(len);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try {
				if(gzip!=null) gzip.close();
				if(zipReader!=null) zipReader.close();
			} catch (IOException e) {
			}
		}
		// After an IOException the bytes decoded before the failure are returned, so a truncated
		// stream yields a short array rather than an error.
		return bos.toByteArray();
	}
}
