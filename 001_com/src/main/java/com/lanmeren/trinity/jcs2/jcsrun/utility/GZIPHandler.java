/*
 * Compresses text or bytes into a caller's stream in GZIP format and expands GZIP input back to
 * UTF-8 text or raw bytes. Each method wraps the caller's stream, and closing the wrapper closes
 * that stream too, so it cannot be reused afterward. I/O errors are logged through JCSLog and not
 * thrown; callers get partial or empty output instead.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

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

    /**
     * The text is compressed as UTF-8. Its byte length, at least 1, is used only as the buffer
     * size.
     */
    public void compress(OutputStream outStream, String respMessage){
        GZIPOutputStream gzos = null;
        OutputStreamWriter osw = null;

        try {
            byte[] bytesData = respMessage.getBytes();
            // GZIPOutputStream rejects a buffer size of zero or less, so an empty message still
            // gets 1; getBytes here uses the platform default charset, which affects only this
            // size.
            gzos = new GZIPOutputStream(outStream,Math.max(1, bytesData.length));
            osw = new OutputStreamWriter(gzos,"UTF-8");

            osw.write(respMessage);
            // Without this flush the writer's pending characters would still sit in its encoder
            // when finish writes the trailer, and the later close of osw could not deliver them to
            // the already-closed gzos.
            osw.flush();
            gzos.finish();
        } catch (IOException e) {
            JCSLog.error(GZIPHandler.class, e);
        } finally {
            try {
                if (gzos != null) {
                    // Closing gzos also closes outStream; the osw close that follows has nothing
                    // left to send.
                    gzos.close();
                }
            } catch (IOException e) {
            }
            try {
                if (osw != null) {
                    osw.close();
                }
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Bytes are compressed as given; osw is never written to. The caller's stream is closed on
     * return.
     */
    public void compressByte(OutputStream outStream, byte[] respMessage){
        GZIPOutputStream gzos = null;
        OutputStreamWriter osw = null;

        try {
            // As in compress, an empty array raises the size to 1, so zero bytes produce a valid
            // empty GZIP stream.
            gzos = new GZIPOutputStream(outStream,Math.max(1, respMessage.length));
            osw = new OutputStreamWriter(gzos,"UTF-8");

            gzos.write(respMessage, 0, respMessage.length);
            gzos.finish();
        } catch (IOException e) {
            JCSLog.error(GZIPHandler.class, e);
        } finally {
            try {
                if (gzos != null) {
                    gzos.close();
                }
            } catch (IOException e) {
            }
            try {
                if (osw != null) {
                    osw.close();
                }
            } catch (IOException e1) {
            }
        }
    }

    /**
     * The decompressed bytes are returned as read, without character decoding. On error, whatever
     * was read so far is returned.
     */
    public  byte[] decompressByte(InputStream request){
        GZIPInputStream gzip = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPInputStream(request);

            // 读取解压后的字符串
            int len = 0;
            // Reads one decompressed byte at a time; read gives 0 to 255 per byte and -1 at the
            // end of the data.
            while( (len = gzip.read())!= -1){
                bos.write(len);
            }
        } catch (IOException e) {
            JCSLog.error(GZIPHandler.class, e);
        } finally {
            try {
                if (gzip != null) {
                    gzip.close();
                }
            } catch (IOException e) {

            }
        }
        // bos exists before the GZIP header is read, so input that is not GZIP makes the
        // constructor throw and an empty array, never null, is returned.
        return bos.toByteArray();
    }

    public  String decompress(InputStream request){
        StringBuilder xmlStr = new StringBuilder(1024);
        GZIPInputStream gzip = null;
        BufferedReader zipReader = null;
        try {
            gzip = new GZIPInputStream(request);

            // 接收GZIPInputStream解压后的字符串
            zipReader = new BufferedReader(new InputStreamReader(gzip, "UTF-8"));

            // 读取解压后的字符串
            char[] chars = new char[1024];
            int len = 0;
            // read returns -1 at end of stream; each chunk of up to 1024 chars is appended as it
            // arrives, and the builder grows past its starting capacity as needed.
            while( (len = zipReader.read(chars, 0, chars.length))>= 0){
                xmlStr.append(chars, 0, len);
            }
            chars = null;

        } catch (IOException e) {
            JCSLog.error(GZIPHandler.class, e);
        } finally {
            try {
                if (gzip != null) {
                    gzip.close();
                }
            } catch (IOException e) {

            }
            try {
                if (zipReader != null) {
                    zipReader.close();
                }
            } catch (IOException e) {

            }
        }
        // Input that is not valid GZIP fails in the constructor and yields an empty string; a
        // failure mid-stream yields the text decoded up to that point.
        return xmlStr.toString();
    }
}
