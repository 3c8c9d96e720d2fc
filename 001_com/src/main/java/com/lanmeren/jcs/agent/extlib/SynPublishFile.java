/*
 * Brings the local extension library folder in line with a remote publish service over TCP, plain
 * or SSL as SystemContext.useSSL says. syn first sends 'synpublishlist' and deserializes the reply
 * into a map of relative path to checksum, kept in synPublishMap. synPublishFileList compares that
 * map with checksums of the local library folder and returns the paths that are new or differ.
 * Each such path is then fetched with its own 'publishfile:' command and written under
 * libRootPath. Every command opens a fresh connection, and the list command must run first because
 * the comparison reads the map it stores.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SynPublishFile implements Runnable {
	
	private String serverIp;
	private Integer serverPort;
	/**
	 * Local address that outgoing sockets bind to; when null the platform picks one, and the log
	 * line shows 'default'.
	 */
	private InetAddress localadrAddress;
	/**
	 * Server map of relative path to checksum; it stays null if the list command fails, and then
	 * no file is downloaded.
	 */
	private Map<String,String> synPublishMap;
	
	private String libRootPath = PropertyReader.getProperty("JCS_AGENT_LIB_PATH");
	
	/**
	 * Names passed to FileDetailUtil.getFileDetail so that the local checksum scan leaves them
	 * out.
	 */
	public Set<String> excludeSet = new HashSet<String>();
	private void initExclude(){
		// Exclude Dir
		excludeSet.add("extlib");
	}

	public SynPublishFile(String serverIp, Integer serverPort) {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.initExclude();
	}
	
	public SynPublishFile(String serverIp, Integer serverPort, InetAddress localadrAddress) {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.localadrAddress = localadrAddress;
		this.initExclude();
	}
	
	/**
	 * Order matters: the first command fills synPublishMap, and the download list is built from it
	 * before any file is requested.
	 */
	public void syn(){
		this.sendCommand("synpublishlist");
		List<String> synList = synPublishFileList();
		for(String fileName:synList){
			this.sendCommand("publishfile:" + fileName);
		}
	}
	
	/**
	 * One request and reply per connection: writes the command line, hands the socket input to
	 * processCommond, and then closes writer, reader and socket, ignoring close errors.
	 */
	private void sendCommand(String command) {
		Socket target_sckt = null;
		InputStream in = null;
		OutputStreamWriter out = null;
		SocketAddress endpoint = null;
		try {
			JCSLog.log(getClass(), "sendcommand by localaddress<"+ (localadrAddress == null ? "default" : localadrAddress.getHostAddress()) + ">");
			endpoint = new InetSocketAddress(serverIp, serverPort);
			if(!SystemContext.useSSL){
				// This constructor connects at once and binds to an ephemeral local port on
				// localadrAddress, so the connect below is skipped for plain sockets.
				target_sckt = new Socket(serverIp, serverPort, localadrAddress, 0);
			}else{
				SSLSocketWrapper sw = new SSLSocketWrapper();
				target_sckt = sw.getSSLSocket(serverIp, serverPort, localadrAddress, false);
			}
			// Reads block for at most 30 s; connecting an unbound socket waits at most 5 s.
			target_sckt.setSoTimeout(30000);
			if (!target_sckt.isBound()) {
				target_sckt.connect(endpoint, 5000);
			}
			in = target_sckt.getInputStream();
			out = new OutputStreamWriter(target_sckt.getOutputStream(), "UTF-8");
			
			out.write(command + "\n");
			out.flush();
			
			// The reply is consumed inside this call, so the socket must stay open until it
			// returns.
			processCommond(command, in);
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Every IOException, including read timeouts and write errors, ends up in this one
			// connection message.
			JCSLog.error(getClass(),"Connection refused : Unable connect to Extension Library service "+serverIp+" TCP service on port "+serverPort);
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
			if (null != in) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}

			if (target_sckt != null) {
				try {
					target_sckt.close();
				} catch (IOException ex) {

				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void processCommond(String cmd, InputStream in){
		if(cmd.startsWith("synpublishlist")){
			try {
				// Deserialization is limited to String and Map classes from java.util; any other
				// class in the stream raises InvalidClassException, which the catch below prints.
				ObjectInputStream ois = new ObjectInputStream(in) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						Class<?> cls = super.resolveClass(desc);
						if (cls == String.class || (Map.class.isAssignableFrom(cls) && cls.getName().startsWith("java.util."))) {
							return cls;
						}
						throw new InvalidClassException(desc.getName(), "Unexpected class in publish list");
					}
				};
				synPublishMap = (Map<String, String>)ois.readObject();
			} catch (Exception e) {
					e.printStackTrace();
			}
		}else if(cmd.startsWith("publishfile:")){
			// The file name is the text after the first colon; for 'publishfile:lib/a.jar'
			// parts[1] is 'lib/a.jar'.
			String[] parts = cmd.split(":");
			this.wirteFile(this.libRootPath,parts[1], in);
		}
	}
	
	private List<String> synPublishFileList(){
		List<String> downloadlist = new ArrayList<String>();
		if(synPublishMap==null)
			return downloadlist;
		File dir = new File(libRootPath);
		if (!dir.exists())
			dir.mkdirs();
		Map<String,String> localFMap = FileDetailUtil.getFileDetail(libRootPath,this.excludeSet,true);
		for(Map.Entry<String,String> entry : synPublishMap.entrySet()){
			// A path is queued when it is missing locally or its local checksum differs from the
			// server's; for example a server value 'x1' against a local 'x0' queues that path.
			if(localFMap.containsKey(entry.getKey())){
				if(!localFMap.get(entry.getKey()).equals(entry.getValue())){
					downloadlist.add(entry.getKey());
					JCSLog.info(getClass(),"Download file path ["+entry.getKey()+"]. checksum different local ["+localFMap.get(entry.getKey())+"] server ["+entry.getValue()+"]");
				}
			}else{
				downloadlist.add(entry.getKey());
				JCSLog.info(getClass(),"Download new file path ["+entry.getKey()+"].");
			}
		}
		return downloadlist;
	}
	
	private void wirteFile(String rootPath,String filename, InputStream in){
		JCSLog.info(getClass(),"Start downloading files ( "+filename+" ) from the Extension Library service");
		File f = new File(rootPath, filename);
		// The target must resolve inside rootPath, so a name that leads out of the library folder
		// is logged and no file is written.
		if (!FileDetailUtil.isInsideFolder(new File(rootPath), f)) {
			JCSLog.error(getClass(),"File path ("+filename+") is outside the library directory, skipped");
			return;
		}
		FileDetailUtil.checkDir(rootPath,filename);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(in));
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			byte[] buf = new byte[1024];
			int readin = 0;
			// The file ends when the server closes the stream; the whole reply body, read in 1 KB
			// chunks, becomes the file.
			while ((readin = dis.read(buf)) != -1) {
				dos.write(buf, 0, readin);
				Thread.yield();
			}
			dos.flush();
			JCSLog.info(getClass(),"Download file ("+filename+") finish");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (dos != null)
					dos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		JCSLog.info(SynPublishFile.class, "Receive notice. Start synchronous jdbc file.");
		this.syn();
	}
}
