/*
 * Sends one kill request for a process to the agent at host:nodePort, over plain TCP or SSL, and
 * returns the first line of the agent's reply. When SystemContext.bindAddress is set and is not
 * loopback, the socket binds to it. An unknown host, a refused connection, another I/O error, end
 * of stream or an empty reply each yield "none". The writer, reader and socket are closed on every
 * exit.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class KillAgentProcess{
	
public static String killProcess(String host, int nodePort, String processID, Boolean useSSL) {
	
	Socket   sockToTarget  = null;
	OutputStreamWriter out = null;
    BufferedReader   in  = null;
    SSLSocketWrapper sslSocketWrapper=null;
    String line = null;
    // Built before the try, so an IllegalArgumentException from an out-of-range port reaches the
    // caller instead of becoming "none".
    InetSocketAddress nodeAddress=new InetSocketAddress(host, nodePort);
    
		
	try {
		
		// useSSL must not be null: unboxing null throws a NullPointerException, which none of the
		// catches below handle.
		if(useSSL.booleanValue()){
			sslSocketWrapper = new SSLSocketWrapper();
			// Null or loopback leaves the choice of local address to the system.
			if(SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress()) {
				sockToTarget = sslSocketWrapper.createBoundClientSocket(host,nodePort,SystemContext.bindAddress,SystemContext.sslVerifyPeer);
			} else {
				sockToTarget = sslSocketWrapper.createClientSocket(host,nodePort,SystemContext.sslVerifyPeer);
			}
		} else{
			sockToTarget = new Socket();
			if(SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress()) {
				sockToTarget.bind(new InetSocketAddress(SystemContext.bindAddress, 0));
			}
		}
		
		// Runs only for a socket that is not yet connected, and waits at most 5000 ms.
		if(!sockToTarget.isConnected()){
			sockToTarget.connect(nodeAddress, 5000);
		}
		// Reads wait up to 100000 ms for the reply; a timeout is an IOException, so it returns
		// "none".
		sockToTarget.setSoTimeout(100000);
		// Linger on with a zero timeout makes close reset the connection at once rather than shut
		// it down gracefully.
		sockToTarget.setSoLinger(true, 0);
		in = new BufferedReader(
		new InputStreamReader(sockToTarget.getInputStream(), "UTF-8"));
		out = new OutputStreamWriter(sockToTarget.getOutputStream(), "UTF-8");
		
		// Send request message to kill the process
		String request = "KILL_PROCESS///" + processID + "\n";
		out.write(request);
		out.flush();
		// Only the first line is used, so a reply of "OK\nmore" returns "OK".
		if ( ( line = in.readLine()) != null ) {
			if(!line.equals(""))
				return line;
			else
				return "none";
		}
		return "none";
	}catch (UnknownHostException e) {
		return "none";
	} catch (ConnectException ne){
		return "none";
	} catch (IOException ie) {
		return "none";
	}finally{
		if(out != null){
			try {out.close();} catch (IOException e) {}
		}
		if(in != null){
			try { in.close(); } catch (IOException e) {}
		}
		if(sockToTarget != null){
			try {sockToTarget.close(); } catch (IOException e) {}
		}
	}
}
}
