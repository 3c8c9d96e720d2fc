package com.lanmeren.tcpmsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes messages: an int code, an int length (-1 for no data) and the data bytes.
 */
public class MsgUtil {

	public static void readData(InputStream is, MsgObject mo) throws IOException {
		DataInputStream in = new DataInputStream(is);
		mo.msg = in.readInt();
		int len = in.readInt();
		if (len < 0) {
			mo.data = null;
		} else {
			// grows with the bytes actually received instead of trusting the length field
			mo.data = in.readNBytes(len);
			if (mo.data.length < len) {
				throw new EOFException();
			}
		}
	}

	public static void writeData(OutputStream os, MsgObject mo) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(mo.msg);
		if (mo.data == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(mo.data.length);
			out.write(mo.data);
		}
		out.flush();
	}

	/** Writes the text as a data message. */
	public static void writeString(OutputStream os, String s) throws IOException {
		MsgObject mo = new MsgObject();
		mo.msg = MsgInterface.MSG_DATA;
		mo.data = s == null ? null : s.getBytes(StandardCharsets.UTF_8);
		writeData(os, mo);
	}

	public static String getString(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
