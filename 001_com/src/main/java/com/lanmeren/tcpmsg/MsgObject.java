package com.lanmeren.tcpmsg;

/**
 * One message: its code and its data bytes.
 */
public class MsgObject {
	public int msg;
	public byte[] data;

	public String getDataString() {
		return MsgUtil.getString(data);
	}
}
