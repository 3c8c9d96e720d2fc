/*
 * Supervises per-agent worker threads in passes 10 seconds apart while
 * SystemContext.loggingEnabled holds. Each pass reads the agent list and looks up each host's
 * ResourceMonitorConfigModel in SystemContext.lockMap. If alerting is enabled, it keeps a live
 * ProcessUpdater thread for that host. Otherwise it stops any thread, tells the agent "false"
 * through requestProcess and sets the host's cacheMap entry to "none". It also keeps one
 * InsertAgentProcess thread alive, and an interrupt tears everything down.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VOJCSAgent;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*****
 * request service 
 *
 */
public class ProcessRequestService implements Runnable {
	
	private DataStoreSingleton dataStore = DataStoreSingleton.getInstance();
	/**
	 * Hosts kept on the previous pass. The next pass stops threads for hosts missing from it and
	 * only then rebuilds it.
	 */
	private Set activeAgents = new HashSet();
	/**
	 * Maps a host name to its ProcessUpdater thread.
	 */
	private HashMap agentThreads = new HashMap();	
	private Thread dbThread;
	
	
	public ProcessRequestService(){
		
	}
	
	public void run(){
		List agents;
		
		Thread thread;
		VOJCSAgent agent;
		// The loop ends when loggingEnabled is false at the start of a pass, or on interrupt.
		while(SystemContext.loggingEnabled){
			try{
				agents = dataStore.getAgents();
				// Remove threads that aren't in use
				String agentHost;
				// Iterates a copy of the keys, so entries can be removed from agentThreads inside
				// the loop without a ConcurrentModificationException. A host dropped from the
				// agent list is still in activeAgents from the pass before, so its thread is
				// stopped one pass later.
				for(Iterator iter = new HashSet(agentThreads.keySet()).iterator();iter.hasNext();) {
					agentHost = (String)iter.next();
					if(!activeAgents.contains(agentHost)){
						thread = (Thread)agentThreads.get(agentHost);
						if(thread != null){
							try{
								thread.interrupt();
								thread = null;

								agentThreads.remove(agentHost);
							}catch(Exception ex){

							}
						}
					}
				}
				
				// Cleared only after the cleanup above has used the previous pass's contents.
				activeAgents.clear();
				// Create any threads that are needed//loop all agents
				for(Iterator iter = agents.iterator();iter.hasNext();) {
					agent = (VOJCSAgent)iter.next(); //host
					agentHost = agent.getHostName(); //host-name
					// A host with no config entry is treated like one with alerting off.
					if(SystemContext.lockMap.get(agentHost)!=null) {
						ResourceMonitorConfigModel myjob = (ResourceMonitorConfigModel)SystemContext.lockMap.get(agentHost);
						if(myjob.getAlertEnabled()) {
							activeAgents.add(agentHost);
							// A new host gets a ProcessUpdater thread. An existing one is replaced
							// only after it has ended.
							if(agentThreads.get(agentHost) == null){
								ProcessUpdater task = new ProcessUpdater(agent,myjob);
								thread = new Thread(ThreadHouse.systemThreadGroup, task);
								thread.setDaemon(true);
								thread.setName("Process Updater-"+agentHost);
								agentThreads.put(agentHost, thread);
								thread.start();
							}else{
								thread = (Thread)agentThreads.get(agentHost);
								// A dead thread cannot be restarted, so a fresh one built from the
								// current agent and config takes its slot under a name marked
								// Reset.
								if(!thread.isAlive() || thread.getState().equals(Thread.State.TERMINATED)){
									try{
										thread.interrupt();
										thread = null;
										agentThreads.remove(agentHost);
									}catch(Exception ex){

									}
									ProcessUpdater task = new ProcessUpdater(agent,myjob);
									thread = new Thread(ThreadHouse.systemThreadGroup, task);
									thread.setDaemon(true);
									thread.setName("Process Updater(Reset)-"+agentHost);
									agentThreads.put(agentHost, thread);
									thread.start();
								}
							}	
						}else {
							// The agent is told "false" only when a thread was running, so a host
							// that is already off is not contacted on every pass. Its cacheMap
							// entry is still set to "none" each time.
							if(agentThreads.get(agentHost) != null) {
								try{
									thread = (Thread)agentThreads.get(agentHost);
									thread.interrupt();
									thread = null;
									agentThreads.remove(agentHost);
									requestProcess(agent, "false");
								}catch(Exception ex){

								}
							}
							SystemContext.cacheMap.put(agentHost, "none");
						}
					}else {
						if(agentThreads.get(agentHost) != null) {
							try{
								thread = (Thread)agentThreads.get(agentHost);
								thread.interrupt();
								thread = null;
								agentThreads.remove(agentHost);
								requestProcess(agent, "false");
							}catch(Exception ex){

							}
						}
						SystemContext.cacheMap.put(agentHost, "none");
					}	
				}
				
				// Create db insert thread
				if(dbThread == null){
					InsertAgentProcess task = new InsertAgentProcess();
					dbThread = new Thread(ThreadHouse.systemThreadGroup, task);
					dbThread.setDaemon(true);
					dbThread.setName("Process Updater-DB");
					dbThread.start();
				}else{
					if(!dbThread.isAlive() || dbThread.getState().equals(Thread.State.TERMINATED)){
						try{
							dbThread.interrupt();
							dbThread = null;
						}catch(Exception ex){

						}
						InsertAgentProcess task = new InsertAgentProcess();
						dbThread = new Thread(ThreadHouse.systemThreadGroup, task);
						dbThread.setDaemon(true);
						dbThread.setName("Process Updater(Reset)-DB");
						dbThread.start();
					}
				}
				
				// The pause is the only call in the try that throws InterruptedException. An
				// interrupt arriving mid-pass leaves the flag set, so the sleep throws as soon as
				// it is reached.
				Thread.sleep(1000*10);
			}catch(InterruptedException e){
				// Teardown interrupts every worker, sets each host's cacheMap entry to "none",
				// interrupts the DB thread and nulls the collections and dataStore before leaving
				// the loop.
				dataStore = null;
				
				activeAgents.clear();
				activeAgents = null;
				
				for(Iterator iter = new HashSet(agentThreads.keySet()).iterator();iter.hasNext();) {
					String ag = (String)iter.next();
					if(agentThreads.get(ag) != null){
						try{
							thread = (Thread)agentThreads.get(ag);
							thread.interrupt();
							thread = null;
							agentThreads.remove(ag);
						}catch(Exception ex){

						}	
					}
					SystemContext.cacheMap.put(ag, "none");
				}
				
				agentThreads.clear();
				agentThreads = null;
				
				if(dbThread != null){
					dbThread.interrupt();
					dbThread = null;
				}
				break;
			}catch(Exception e){
				continue;
			}	
		}
		return;
	}
	
	/**
	 * Sends the agent one line of "PROCESS_REQUEST" followed directly by the flag, with no
	 * separator, such as "PROCESS_REQUESTfalse", and returns its first reply line. An empty line
	 * gives "noprocess", while end of stream or any connect or I/O failure gives "none". Callers
	 * can therefore tell an agent that answered with nothing from one that could not be reached.
	 */
	public String requestProcess(VOJCSAgent agent, String requestProcess) {
		Socket socket = null;
		OutputStreamWriter writer = null;
		BufferedReader reader = null;
		String response = null;
		try{
			InetSocketAddress socketAddress = new InetSocketAddress(agent.getOsName(), agent.getPort());
			// Create socket with SSL support if enabled
			if (SystemContext.sslEnabled) {
				SSLSocketWrapper socketWrapper = new SSLSocketWrapper();
				// Same socket setup as the resource fetch: an optional bind to a non-loopback
				// local address and a 5-second connect unless SSL already connected. It also sets
				// a 100-second read timeout and a reset on close.
				if (SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress()) {
					socket = socketWrapper.createBoundClientSocket(
						agent.getOsName(), agent.getPort(), SystemContext.bindAddress, SystemContext.sslVerifyPeer);
				} else {
					socket = socketWrapper.createClientSocket(
						agent.getOsName(), agent.getPort(),SystemContext.sslVerifyPeer);
				}
			} else {
				socket = new Socket();
				if (SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress())
					socket.bind(new InetSocketAddress(SystemContext.bindAddress, 0));
			}
			if(!socket.isConnected()) socket.connect(socketAddress, 5000);
			socket.setSoTimeout(100000);
			socket.setSoLinger(true, 0);
			// Create stream writer and reader
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			writer.write("PROCESS_REQUEST"+requestProcess+"\n");
			writer.flush();
			String temp=null;
			if((temp=reader.readLine())!=null) {
				if(!temp.equals("")) {
					response = temp;
				}else {
					response = "noprocess";
				}
			}else {
				response = "none";
			}
		}catch (UnknownHostException e) {
			response = "none";
		}catch (ConnectException e) {
			response = "none";
		}catch (IOException e) {
			response = "none";
		}finally {
			// Closed one by one, so a failing close does not skip the socket.
			if(writer !=null) {
				try {
					writer.close();
				}catch(IOException e) {
				}
			}
			
			if(reader !=null) {
				try {
					reader.close();
				}catch(IOException e) {
				}
			}

			if(socket !=null) {
				try {
					socket.close();
				}catch(IOException e) {
				}
			}
		}
		return response;
	}

}
