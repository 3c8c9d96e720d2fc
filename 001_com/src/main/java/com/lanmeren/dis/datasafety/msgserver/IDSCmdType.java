/*
 * Command codes a client sends in its command message to choose the data-protection operation,
 * added on top of the MsgInterface constants.
 */
package com.lanmeren.dis.datasafety.msgserver;

import com.lanmeren.tcpmsg.MsgInterface;

public interface IDSCmdType  extends MsgInterface{

	/**
	 * These codes are matched against curCmd in DataProtectionService. Code -1 selects masking,
	 * which needs no rule object.
	 */
	public static final int CMD_MAKSING = -1;
	public static final int CMD_ENCRYPT = -2;
	public static final int CMD_DECRYPT = -3;
	public static final int CMD_TOKEN = -4;
	public static final int CMD_DETOKEN = -5;
	
	//command for cache base
	public static final int CMD_UNCACHE_MASK = -100;
	public static final int CMD_UNCACHE_ENCRYPT = -102;
	public static final int CMD_UNCACHE_TOKRN = -103;
	
}
