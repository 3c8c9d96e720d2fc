/*
 * Keeps an in-memory registry that maps SID strings to a client address and info string, driven by
 * text requests of the form "DmDPPlugin:command:content". handleRequest splits out the command and
 * dispatches it to register, unregister or look up a SID. The synchronized helpers guard the
 * shared map, and entries stay until unregistered.
 */
package com.lanmeren.jcs.server.utility;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class DMPluginDataPipeSIDUtil {
	
	private Map sidMap = new HashMap();
	
	private static DMPluginDataPipeSIDUtil instance;
	
	public static synchronized DMPluginDataPipeSIDUtil getInstance() {
		
		if (instance == null) {
			instance = new DMPluginDataPipeSIDUtil();
		}
		
		return instance;
		
	}
	
	public String handleRequest(String request, Socket socket) {
		
    	String result = "";
    	// Example: "DmDPPlugin:GetSID:abc" gives command "GetSID" and content "abc". An
    	// unrecognised command returns "".
    	String commandStr = request.replace("DmDPPlugin:", "");
    	int commandCode = commandStr.indexOf(":");
    	String command = commandStr.substring(0, commandCode);
    	String commandContent = commandStr.substring(commandCode + 1);
    	if ("RegisterSID".equals(command)) {
    		result = registerSid(commandContent, socket);
    	} else if ("UnRegisterSID".equals(command)) {
    		result = unregisterSid(commandContent);
    	} else if ("GetSID".equals(command)) {
    		result = getSid(commandContent);
    	}
    	
    	return result;
    	
	}
	
	private synchronized String registerSid(String commandContent, Socket socket) {
		
		String result = "OK";
		// Content is "sid;address;info". Splitting with a limit of -1 keeps empty trailing fields,
		// so "s1;*;" registers an empty info string.
		String[] args = commandContent.split(";", -1);
		String sid = args[0];
		String clientAddr = args[1];
		String clientInfo = args[2];
		
		// An address of "*" is replaced with the remote IP of the socket that sent the request.
		if ("*".equals(clientAddr)) {
			clientAddr = getClientAddress(socket);
		}
		// Registering an existing SID again overwrites its stored value.
		sidMap.put(sid, clientAddr + ";" + clientInfo);
		
		return result;
		
	}
	
	private synchronized String unregisterSid(String sid) {
		
		String result = "OK";
		sidMap.remove(sid);
		
		return result;
		
	}
	
	private synchronized String getSid(String sid) {
		
		// A successful reply is "OK+" followed by the stored "address;info"; a missing or empty
		// entry gives an error text instead.
		String result = "OK+";
		String clientInfo = (String)sidMap.get(sid);
		if (clientInfo != null && !clientInfo.isEmpty()){
			result += clientInfo;
		} else{
			result = "Can't find register SID: " + sid;
		}
		
		return result;
	}
	
	private String getClientAddress(Socket socket) {
		
		return socket.getInetAddress().getHostAddress();
		
	}

}
