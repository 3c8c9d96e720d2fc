/*
 * Keeps the local extension library folder in step with a remote service, opening a new plain or
 * SSL socket for each command. syn() sends commands in a fixed order: "synlist" stores the
 * server's path-to-checksum map, synFileList compares it with local files, one "file:" command per
 * differing path streams that file in, and "synextrule" fetches the rule list. processCommond
 * parses each reply into the fields synMap or synExtRuleList, so later steps depend on earlier
 * commands having filled them.
 */
package com.lanmeren.jcs.agent.extlib;

import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.sslsocketwrapper.SSLSocketWrapper;
import com.lanmeren.jcs.agent.utility.FileDetailUtil;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.jcs.agent.utility.SystemContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SynExtension implements Runnable {
	private String serverIp;
	private Integer serverPort;
	private InetAddress localadrAddress;
	/**
	 * Parsed when the object is built; a missing or non-numeric property throws
	 * NumberFormatException from the constructor.
	 */
	private Integer agentPort = Integer.valueOf(PropertyReader.getProperty("JCS_AGENT_PORT_TCP"));
	private String agentIP = PropertyReader.getProperty("JCS_AGENT_IP");
	private String rootPath = PropertyReader.getProperty("JCS_AGENT_EXTLIB_PATH");
	private List<Map<String, String>> localExtRuleList;
	private List<Map<String, String>> synExtRuleList;
	/**
	 * Relative path to checksum from the server; null when the list could not be read, in which
	 * case synFileList downloads and deletes nothing.
	 */
	private Map<String,String> synMap;
	
	public SynExtension(String serverIp, Integer serverPort) {
		super();
		this.serverIp = serverIp;
		this.serverPort = serverPort;
	}

	/**
	 * Binds outgoing sockets to the given local address; the other constructor leaves it null,
	 * meaning any address.
	 */
	public SynExtension(String serverIp, Integer serverPort, InetAddress localadrAddress) {
		super();
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.localadrAddress = localadrAddress;
	}
	
	public void syn(){
		this.sendCommand(serverIp, serverPort, "synlist;" + agentIP +":"+ agentPort);
		List<String> synList = synFileList();
		for(String f : synList){
			this.sendCommand(serverIp, serverPort, "file:" + f);
		}		
		this.sendCommand(serverIp, serverPort, "synextrule;" + agentIP +":"+ agentPort);
		this.localExtRuleList = FileDetailUtil.getExtRuleDetail(rootPath);
		// A null rule list (failed read) leaves the local rule file untouched; the file is
		// rewritten only when the lists differ.
		if(synExtRuleList!=null && !localExtRuleList.equals(synExtRuleList)){
			FileDetailUtil.writeExtRuleFile(synExtRuleList,rootPath);
			this.localExtRuleList = synExtRuleList; 
		}
		// delete all empty folder
		FileDetailUtil.deleteEmptyFolders(rootPath);
	}

	/**
	 * Writes one command line and hands the reply stream to processCommond. Connection errors are
	 * logged rather than thrown, so syn() carries on with the next command.
	 */
	private void sendCommand(String ip, Integer port, String command) {
		Socket target_sckt = null;
		InputStream in = null;
		OutputStreamWriter out = null;
		SocketAddress endpoint = null;
		try {
			JCSLog.log(getClass(), "sendcommand by localaddress<" + (localadrAddress == null ? "any" : localadrAddress.getHostAddress()) + ">");
			
			endpoint = new InetSocketAddress(ip, port);
			if (!SystemContext.useSSL) {
				// This constructor connects immediately, using an ephemeral local port (0).
				target_sckt  = new Socket(ip,port,localadrAddress,0);
			} else {
				SSLSocketWrapper sw = new SSLSocketWrapper();
				target_sckt = sw.getSSLSocket(ip, port, localadrAddress, false);	
			}
			target_sckt.setSoTimeout(30000);
			
			// The 5-second connect runs only when the socket came back unbound.
			if (!target_sckt.isBound()) {
				target_sckt.connect(endpoint, 5000);
			}
			
			in = target_sckt.getInputStream();
			out = new OutputStreamWriter(target_sckt.getOutputStream());
			out.write(command + "\n");
			out.flush();
			processCommond(command, in);
		} catch (UnknownHostException e) {
			JCSLog.error(getClass(),"Unknown host : Unable to resolve Extension Library service "+ ip + " (" + e.getMessage() + ")");
		} catch (IOException e) {
			JCSLog.error(getClass(),"Connection refused : Unable connect to Extension Library service "+ ip + " TCP service on port " + port);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			try {
				if (target_sckt != null)
					target_sckt.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Example: server {a.jar:X}, local {a.jar:Y, b.jar:Z} gives a download list of [a.jar] and
	 * deletes b.jar.
	 */
	private List<String> synFileList(){
		List<String> downloadlist = new ArrayList<String>();
		if(synMap == null){
			return downloadlist;
		}
		File dir = new File(rootPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
		Map<String,String> localFMap = FileDetailUtil.getFileDetail(rootPath);
		
		//comparison 
		//1 find need be downloaded list
		for(Map.Entry<String, String> s : synMap.entrySet()){
			if(localFMap.containsKey(s.getKey())){
				if(!localFMap.get(s.getKey()).equals(s.getValue())){
					downloadlist.add(s.getKey());
					JCSLog.info(getClass(),"Download file path [" + s.getKey() + "]. checksum different local [" + localFMap.get(s.getKey()) + "] server [" + s.getValue() + "]");
				}
			}else{
				downloadlist.add(s.getKey());
				JCSLog.info(getClass(),"Download new file path [" + s.getKey() + "].");
			}
		}
		//2 delete extend's path not in server.
		
		for(Map.Entry<String, String> lm : localFMap.entrySet()){
			if(!synMap.containsKey(lm.getKey())){
				File f = new File(rootPath,lm.getKey());
				// Kept although the server list omits it, because the synextrule step writes it.
				if(f.getName().equals("extrule.xml")){
					continue;
				}
				f.delete();
				JCSLog.info(getClass(),"Delete file (" + lm.getKey() + ") finish");
			}
		}
		return downloadlist;
	}
	
	private void processCommond(String cmd, InputStream in){
		if(cmd.startsWith("synlist")){
			ObjectInputStream ois;
			try {
				ois = openObjectStream(in);
				this.synMap = (Map<String, String>) ois.readObject();
			} catch (Exception e) {
				this.synMap = null;
				JCSLog.error(getClass(),"Unable to read synchronization list : " + e);
			}	
		}else if(cmd.startsWith("file:")){
			// s[1] is the text between the first and second colon, so a path containing a colon is
			// cut short.
			String[] s = cmd.split(":");
			// Rejects names such as "../x" that would resolve outside rootPath.
			if(!FileDetailUtil.isInsideFolder(new File(rootPath), new File(rootPath, s[1]))){
				JCSLog.error(getClass(),"Skip file path [" + s[1] + "] outside the extension library directory");
				return;
			}
			this.wirteFile(rootPath, s[1], in);
		}else if(cmd.startsWith("synextrule")){
			ObjectInputStream ois;
			try {
				ois = openObjectStream(in);
				this.synExtRuleList = (List<Map<String, String>>) ois.readObject();
			} catch (Exception e) {
				this.synExtRuleList = null;
				JCSLog.error(getClass(),"Unable to read extension rule list : " + e);
			}
		}
	}
	
	/**
	 * Accepts only String and java.util Map or List types: the name check runs before any class is
	 * loaded, and the type check runs after resolution.
	 */
	private ObjectInputStream openObjectStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals("java.lang.String") && !name.startsWith("java.util.")) {
					throw new InvalidClassException(name, "Unexpected class in synchronization data");
				}
				Class<?> c = super.resolveClass(desc);
				if (c != String.class && !Map.class.isAssignableFrom(c) && !List.class.isAssignableFrom(c)) {
					throw new InvalidClassException(name, "Unexpected class in synchronization data");
				}
				return c;
			}
		};
	}
	
	/**
	 * Copies until the server closes the stream, so the file's length is whatever arrives before
	 * that.
	 */
	private void wirteFile(String rootPath, String filename, InputStream in){
		JCSLog.info(getClass(),"Start downloading files (" + " " + filename + " )" + " from the Extension Library service");
		FileDetailUtil.checkDir(rootPath,filename);
		File f = new File(rootPath,filename);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(in));
		DataOutputStream dos = null;
		boolean failed = false;
		try{
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			byte[] buf = new byte[1024];
			int readin = 0;
			while(( readin = dis.read(buf)) != -1 ){
				dos.write(buf, 0, readin);
				Thread.yield();
			}
			dos.flush();
			JCSLog.info(getClass(),"Download file ("+filename+") finish");
		}catch(FileNotFoundException e){
			e.printStackTrace();
			JCSLog.error(getClass(),"Unable to open file (" + filename + ") : " + e.getMessage());
		}catch (IOException e) {
			failed = true;
			e.printStackTrace();
			JCSLog.error(getClass(),"Download file (" + filename + ") failed : " + e.getMessage());
		}finally{
			try {
				if(dis!=null){
					dis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
			try {
				if(dos!=null){
					dos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
			// Removes a partially written file after a read or write failure.
			if(failed){
				f.delete();
			}
			
		}
	}

	@Override
	public void run() {
		syn();
	}
}
