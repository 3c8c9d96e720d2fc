/*
 * Handles one client session of the data-protection protocol. A command message stores its code in
 * curCmd and is acknowledged, and the following data message names a rule class. The session then
 * does one of three things: evicts that class from DataSafeFactory's caches, returns the mask
 * pattern and symbol, or reads a run of data strings, passes them through a token, detoken,
 * encrypt or decrypt rule, and writes the results back. Errors become an error reply carrying the
 * message text, and RUNNING is cleared.
 */
package com.lanmeren.dis.datasafety.msgserver;

import com.lanmeren.dis.datasafety.dao.DataSafeFactory;
import com.lanmeren.dis.datasafety.rule.IDsRule;
import com.lanmeren.dis.datasafety.rule.encyption.DsDecrypt;
import com.lanmeren.dis.datasafety.rule.encyption.DsEncrypt;
import com.lanmeren.dis.datasafety.rule.token.DsDetoken;
import com.lanmeren.dis.datasafety.rule.token.DsToken;
import com.lanmeren.dis.datasafety.vo.Maskclass;
import com.lanmeren.tcpmsg.MsgInterface;
import com.lanmeren.tcpmsg.MsgObject;
import com.lanmeren.tcpmsg.MsgServer;
import com.lanmeren.tcpmsg.MsgService;
import com.lanmeren.tcpmsg.MsgUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProtectionService extends MsgService{
	private static final Logger log = LoggerFactory.getLogger(DataProtectionService.class);
	/**
	 * Set in onCommand and read in onData, so a command message must come before the data message
	 * it applies to.
	 */
	int curCmd;

	public DataProtectionService(Socket sckt, MsgServer server) throws IOException {
		super(sckt, server);
	}

	@Override
	protected List<MsgObject> onCommand(MsgObject im, MsgObject om) {
		curCmd = im.msg;
		om.msg = MsgInterface.MSG_ACK;
		return null;
	}
	
	/**
	 * Returns true only when curCmd is one of the three evict commands. In that case the reply
	 * becomes MSG_CLOSE and RUNNING is cleared, so no data strings are read.
	 */
	private boolean unCache(MsgObject om, String className){
		boolean isUnCache = false;
		switch (curCmd) {
		case IDSCmdType.CMD_UNCACHE_TOKRN:
			DataSafeFactory.unCacheTokenClass(className);
			om.msg = MsgInterface.MSG_CLOSE;
			RUNNING = false;
			isUnCache = true;
			break;
		case IDSCmdType.CMD_UNCACHE_ENCRYPT:
			DataSafeFactory.unCacheEncryptClass(className);
			om.msg = MsgInterface.MSG_CLOSE;
			RUNNING = false;
			isUnCache = true;
			break;
		case IDSCmdType.CMD_UNCACHE_MASK:
			DataSafeFactory.unCacheMaskClass(className);
			om.msg = MsgInterface.MSG_CLOSE;
			RUNNING = false;
			isUnCache = true;
			break;
		default:
			break;
		}
		return isUnCache;
	}
	
	/**
	 * Returns null for any other command, including CMD_MAKSING, which onData handles without a
	 * rule.
	 */
	private IDsRule createRule(){
		IDsRule rule = null;
		switch (curCmd) {
        case IDSCmdType.CMD_DETOKEN:
        	rule = new DsDetoken();
        	break;
        case IDSCmdType.CMD_TOKEN:
        	rule = new DsToken();
        	break;
        case IDSCmdType.CMD_DECRYPT:
			rule = new DsDecrypt();
			break;
		case IDSCmdType.CMD_ENCRYPT:
			rule = new DsEncrypt();
			break;
		default:
			break;
		}
		return rule;
	}
	
	/**
	 * Builds text such as "class java.lang.IllegalStateException, some message", followed by one
	 * tab-indented "at" line per stack frame.
	 */
	private String getTraceStack(Exception e){
        StringBuffer sb = new StringBuffer();
        sb.append(e.getClass()).append(", ").append(e.getMessage()).append("\n");
        StackTraceElement[] elms = e.getStackTrace();
        for(StackTraceElement elm : elms){
                sb.append("\t\tat ").append(elm.toString()).append("\n");
        }
        return sb.toString();
    }
	
	private void outError(MsgObject om, String msg){
		log.error(msg);
		om.msg = MsgInterface.MSG_ERROR;
		// The text is turned into the error payload with the platform default charset.
		om.data = msg.getBytes();
		RUNNING = false;
	}

	@Override
	protected List<MsgObject> onData(MsgObject im, MsgObject om) throws IOException {
		String dataString = im.getDataString();
		// The first data message carries the rule class name. A null or empty name is rejected
		// before any further reads.
		String className = dataString;
		if(className == null || className.length() == 0){
			String msg = "Unknown ClassName: "+className;
			outError(om, msg);
			return null;
		}
		if(unCache(om, className))
			return null;

		// read data messages until the end-of-data marker arrives
		List<String> dataList = new LinkedList<String>();
		do{
			MsgUtil.readData(is, im);
			// Messages whose type is non-negative or equal to MSG_DATA are kept as strings. The
			// loop ends when MSG_END is read.
			if(im.msg >= 0 || im.msg == MsgInterface.MSG_DATA)
				dataList.add(MsgUtil.getString(im.data));
		}while(im.msg != MsgInterface.MSG_END);
		
		
		IDsRule rule = createRule();
		// Masking is checked before the null-rule test because createRule has no rule for it. The
		// data strings read above go unused here, and only the pattern and then the symbol are
		// written.
		if(curCmd == IDSCmdType.CMD_MAKSING){
			Maskclass maskClass = DataSafeFactory.queryMaskClass(className);
			if(maskClass == null){
				outError(om, "The mask class not found, input className: "+className);
				return null;
			}
			MsgUtil.writeString(os, maskClass.getPattern());
			MsgUtil.writeString(os, maskClass.getSymbol());
			
			om.msg = MsgInterface.MSG_END;
			return null;
		}
		
		if(rule==null){
			String msg = "Unknown Command: "+curCmd;
			outError(om, msg);
			return null;
		}
		
		List<String> rsList = new ArrayList<String>();
		// Any exception from initinal or execute becomes an error reply holding the full trace,
		// and finish runs on both the success and the failure path.
		try {
			String[] parms = {className};
			rule.initinal(parms);
			rsList= rule.execute(dataList);
		} catch (Exception e) {
			outError(om, getTraceStack(e));
			return null;
		}finally{
			rule.finish();
		}
		

		// Results are written one string each in list order, and then MSG_END ends the reply.
		for(String ret : rsList){
			MsgUtil.writeString(os, ret);
		}
		
		om.msg = MsgInterface.MSG_END;
		return null;
	}

}
