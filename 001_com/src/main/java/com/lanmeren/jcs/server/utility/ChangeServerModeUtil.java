/*
 * Switches work between the primary and standby servers of a redundant pair, driven by console
 * commands. "ChangeMode-1" on the primary hands work to the standby, and "ChangeMode-2" on the
 * standby hands it back. Each path first sends "serverstatus2" to the peer over TCP, parses the
 * XML reply into a map, and stops with a message unless the peer is running in the expected
 * heartbeat role. It then runs its steps in a fixed order, changing shared SystemContext flags and
 * JCSServerService service fields, and writes progress and "[STATUS]" lines to the caller's
 * writer. writeLine depends on the writer stored by changeMode or resumePrimaryServer, so one of
 * those must run first.
 */
package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.JCSServer;
import com.lanmeren.jcs.server.JCSServerService;
import com.lanmeren.jcs.server.JCSServerUDPService;
import com.lanmeren.jcs.server.backup.BackupManager;
import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.dispatcher.JobDispatcher;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.housekeeping.HousekeepingService;
import com.lanmeren.jcs.server.monitorstatistic.MonitorStatisticService;
import com.lanmeren.jcs.server.notification.EmailNotification;
import com.lanmeren.jcs.server.notification.ExCommandNotification;
import com.lanmeren.jcs.server.notification.HttpNotification;
import com.lanmeren.jcs.server.notification.SMSNotification;
import com.lanmeren.jcs.server.notification.SystemAlertService;
import com.lanmeren.jcs.server.redundant.JCSServerHeartbeat;
import com.lanmeren.jcs.server.redundant.JCSServerHeartbeatMonitor;
import com.lanmeren.jcs.server.redundant.JCSServerStandbyStatus;
import com.lanmeren.jcs.server.repository.DataStore;
import com.lanmeren.jcs.server.runner.ServerRunner;
import com.lanmeren.jcs.server.schedule.JobSchedule;
import com.lanmeren.jcs.server.standby.StandbyService;
import com.lanmeren.jcs.server.statistic.StatCollection;
import com.lanmeren.jcs.server.worker.JCSAgentManager;
import com.lanmeren.jcs.server.worker.JCSWorkerManager;
import com.lanmeren.jcs.server.worker.TaskQueueManager;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

public class ChangeServerModeUtil {
	
	/**
	 * Set by each public entry point that takes a writer and read by writeLine; it holds the
	 * writer of the most recent caller.
	 */
	private OutputStreamWriter writer = null;
	
	private static ChangeServerModeUtil instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ChangeServerModeUtil getInstance() {
		
		if(instance == null) {
			instance = new ChangeServerModeUtil();
		}
		
		return instance;
	}
	
	/**
	 * Any command other than the two mode names does nothing and writes nothing. The SystemContext
	 * node-type check makes each switch run only on the matching side of the pair.
	 */
	public void changeMode(String command, OutputStreamWriter writer) throws IOException {
		
		this.writer = writer;
		
		if("ChangeMode-1".equals(command)) {
		
			// check if current is primary		
			if(SystemContext.nodeType != SystemContext.MODE_PRIMARY) {
				String output = "The server node type not primary, can't change mode1.";
				writeLine(output);
				return;
			}
			
			
			takeOverStandby();
			
			
		} else if("ChangeMode-2".equals(command)) {
			// check if current is standby		
			if(SystemContext.nodeType != SystemContext.MODE_STANDBY) {
				String output = "The server node type not standby, can't change mode2.";
				writeLine(output);
				return;
			}
			
			
			restorePrimary();
			
			
		} 
		
	}
	
	/**
	 * Runs on the primary. It confirms that the standby is running, is in the standby heartbeat
	 * role and has not yet taken over. Then it stops this node's heartbeats, suspends all work
	 * here, and asks the standby to take over by force. suspendAllFlag is set only after the
	 * standby has replied.
	 */
	private void takeOverStandby() throws IOException {
		// step 1 check Standby Server Status
    	// step 2 check the server node type is standby or not
    	// step 3 check the standby server has takeover or no 1:already takeover
    	
    	String ip = PropertyReader.getProperty("JCS_SERVER_STANDBY_IP");
    	// A missing or non-numeric port property leaves port at 0, because Integer.parseInt throws
    	// NumberFormatException for null as well.
    	Integer port = 0;
    	try {
    		port = Integer.parseInt(PropertyReader.getProperty("JCS_SERVER_STANDBY_PORT_TCP"));
    	} catch(NumberFormatException nfe) {
    		// keep port 0
    	}
    	
    	XMLDataUtility util = new XMLDataUtility ();
    	
    	String statusXML = queryServerStatus(ip, port);
    	Map<String, String> map = util.parseToMap(statusXML);
    	
    	// Calling equalsIgnoreCase on the constant tolerates a missing key, so an absent
    	// serverstatus counts as not running.
    	boolean isRunning = "running".equalsIgnoreCase(map.get("serverstatus"));
    	String heartbeat_status = map.get("heartbeatstatus");
    	String standby_takeover = map.get("standbytakeover");
    	
    	
		// server status
		if(!isRunning){
			// alive check false, exit
			String output = "Standby server no alive.";
			writeLine(output);
			return;
		}
		
		// heartbeat status
		if(!"standby".equals(heartbeat_status)) {
			// not standby, exit
			String output = "The server not 'JCSServer Heartbeat service - Standby'.";
			writeLine(output);
			return;
		}
		
		
		// takeover status
		if("1".equals(standby_takeover)){
			// already takeover, exit
			String output = "Standby server already takeover.";
			writeLine(output);
			return;
		}
    	
	 // step 4 print output "[STATUS]:P=Alive,S=Standby"
		writeLine("[STATUS]:P=Alive,S=Standby");
		
	 // step 5 call 'heartbeat shutdown'
		JCSServerHeartbeat.getInstance().stopAll();
		
	 // step 6 print output "Primary Server Suspend-All"
		writeLine("===========================");
		writeLine("Primary Server Suspend-All ");
		writeLine("===========================");
		
	 // step 7 call suspend all
		SuspendResumeUtil.getInstance().handleCommand("Suspend-All", writer);
	 // step 8 wait for suspend all result
		writeLine("===========================\n");
		
	 // step 9 print output "[STATUS]:P=SuspendAll,S=Standby"
		writeLine("[STATUS]:P=SuspendAll,S=Standby");
		
	 // step 10 print output "Standby Server Force Takeover"
		writeLine("===========================");
		writeLine("Standby Server Force Takeover");
		writeLine("===========================");
		
     // step 11 call standby force takeover
		String takeoverResult = sendCommand("ForceTakeover\n", ip, port);
		if(takeoverResult == null) {
			writeLine("Standby server force takeover failed.");
			return;
		}
		takeoverResult = takeoverResult.trim();
		
	 // step 12 wait for takeover result
		writeLine(takeoverResult);
		
		writeLine("===========================\n");
		
	 // step 13 print output "[STATUS]:P=SuspendAll,S=Takeover"
		writeLine("[STATUS]:P=SuspendAll,S=Takeover");
		
	 // step 14 print output "Change success."
		writeLine("Change success.");
		
	 // step 15 set the flag to true.
		
		SystemContext.suspendAllFlag = true;
		
		
	}
	
	/**
	 * Runs on the standby after a takeover. It checks that the primary is up in the primary
	 * heartbeat role and that this node has taken over. It then stops the local services, has the
	 * primary sync its database and restart, and finally brings this node back into standby.
	 */
	private void restorePrimary() throws IOException {
		
		
		// step 2 check Primary Server Status
    	// step 3 check the server node type is primary or not
    	// step 4 check this standby server has taken over
    	
    	String ip = PropertyReader.getProperty("JCS_SERVER_PRIMARY_IP");
    	Integer port = 0;
    	try {
    		port = Integer.parseInt(PropertyReader.getProperty("JCS_SERVER_PRIMARY_PORT_TCP"));
    	} catch(NumberFormatException nfe) {
    		// keep port 0
    	}
    	
    	XMLDataUtility util = new XMLDataUtility ();
    	
    	String statusXML = queryServerStatus(ip, port);
    	Map<String, String> map = util.parseToMap(statusXML);
    	
    	// A missing serverstatus key counts as not running, the same as in takeOverStandby.
    	boolean isRunning = "running".equalsIgnoreCase(map.get("serverstatus"));
    	String heartbeat_status = map.get("heartbeatstatus");
    	
    	
		// server status
		if(!isRunning){
			// alive check false, exit
			String output = "Primary server no alive.";
			writeLine(output);
			return;
		}
		
		// heartbeat status
		if(!"primary".equals(heartbeat_status)) {
			// not primary, exit
			String output = "The server not 'JCSServer Heartbeat service - Primary'.";
			writeLine(output);
			return;
		}
		
		
		// takeover status
		if(!SystemContext.standbyTakeover){
			// not takeover, exit
			String output = "Standby server not takeover.";
			writeLine(output);
			return;
		}
	
	 // step 5 print output "[STATUS]:P=SuspendAll,S=Takeover"
		
		writeLine("[STATUS]:P=SuspendAll,S=Takeover");
		
	 // step 6 print output "Stop Standby Server"
		writeLine("===========================");
		writeLine("Stop Standby Server");
		writeLine("===========================");
		
	 // step 7 set the flag to false.
		SystemContext.nodeServiceActive = false;
		
		
	 // step 8 wait X second
		try {
			// wait for 10s
			Thread.sleep(10*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	 // step 9 stop all services
		stopAllServices();
		
		writeLine("ok");
		writeLine("===========================\n");
		
	 // step 10 SystemContext.standbyTakeover = false;
		SystemContext.standbyTakeover = false;
		
	 // step 11 print output "[STATUS]:P=SuspendAll,S=SuspendAll"
		writeLine("[STATUS]:P=SuspendAll,S=SuspendAll");
		
	 // step 12 print output "Primary Server db sync"
		writeLine("===========================");
		writeLine("Primary Server db sync ");
		writeLine("===========================");
		
	 // step 13 primary server, db sync
		if(sendCommandAndRelay("dbsync\n", ip, port) == null) {
			writeLine("Primary server db sync failed.");
			return;
		}
	 // step 14 wait for result
		writeLine("===========================\n");
		
	 // step 15 print output "Restart Primary Server"
		writeLine("===========================");
		writeLine("Restart Primary Server");
		writeLine("===========================");
		
	 // step 16 primary server, restart primary server service
		if(sendCommandAndRelay("restart\n", ip, port) == null) {
			writeLine("Restart primary server failed.");
			return;
		}
	 // step 17 wait for result
		writeLine("===========================\n");
		
	 // step 18 print output "[STATUS]:P=Alive,S=SuspendAll"
		writeLine("[STATUS]:P=Alive,S=SuspendAll");
		
	 // step 19 print output "Reset Standby Server"
		writeLine("===========================");
		writeLine("Reset Standby Server");
		writeLine("===========================");
		
	 // step 20 start service (monitor, standby, udp)
		startStandbyServices();
		
	 // step 21 wait for result
		writeLine("ok");
		writeLine("===========================\n");
		
	 // step 22 print output "[STATUS]:P=Alive,S=Standby"
		writeLine("[STATUS]:P=Alive,S=Standby");
		
	 // step 23 print output "Change success."
		writeLine("Change success.");

		
		
	}
	
	
	
	
	
	// ================= Utility ====================
	
	
	public void stopHeartbeatMonitor() {
		
		JCSLog.info(JCSServer.class, "Stopping JCSServer Heartbeat monitor service.");

    	JCSServerHeartbeatMonitor monitor = JCSServerHeartbeatMonitor.getInstance();
		monitor.stop();
		JCSServerHeartbeat.getInstance().stopAll();
		
		monitor.takeover();
		
	}
	
	/**
	 * Restarts the standby-status watcher, then pauses the job dispatcher and resets the data
	 * store, task queue, mutexes and agents. Only after that does it clear suspendAllFlag and
	 * resume all work, so the resumed work starts from cleared state. Each step writes its name to
	 * the caller's writer first.
	 */
	public void resumePrimaryServer(OutputStreamWriter writer) throws IOException {
		
		this.writer = writer;
		
		// The watcher is created on first use; calling stop then start restarts it whether or not
		// it was running.
		if (ServerRunner.standbyStatus == null) {
			ServerRunner.standbyStatus = new JCSServerStandbyStatus();
		}
		
		ServerRunner.standbyStatus.stop();
		ServerRunner.standbyStatus.start();
		
		// reset  
		writeLine("Reset JobDispatcher");
		JCSServerService.jobDispatcher.pause();
		
		writeLine("Reset DataStore");
		JCSServerService.dataStore.reset();
		
		writeLine("Reset TaskQueueManager");
		TaskQueueManager.getInstance().reset();
		
		writeLine("Reset MutexManager");
		MutexManager.getInstance().restart();
		
		writeLine("Reset JCSAgentManager");
		JCSAgentManager.getInstance().restart();
		
		// suspend all flag turn off
		SystemContext.suspendAllFlag = false;
		
		writeLine("Resume Primary Server");
		// resume all service
		SuspendResumeUtil.getInstance().handleCommand("Resume-All", writer);
	}
	
	/**
	 * Returns the peer's full status reply, or null when the host is empty or the connection
	 * fails.
	 */
	private String queryServerStatus(String host, Integer port) {
		
		String command = "serverstatus2\n";
		String result = sendCommand(command, host, port);
		
		return result;
	}
	
	
	/**
	 * Opens a TCP connection, or an SSL one when SystemContext.sslEnabled is set, sends one
	 * command line and reads until the peer closes the stream. It returns every line with "\n"
	 * appended. It returns null when ip is null or empty, or on any UnknownHost, Connect or other
	 * IOException. The streams and the socket are closed in finally in every case.
	 */
	private String sendCommand(String command, String ip, Integer port) {
		
		Socket tcpServerSocket = new Socket();
		OutputStreamWriter outs = null;
	    BufferedReader reader = null;
	    StringBuffer buffer = new StringBuffer();
		try {
			if (ip != null && ip.length() > 0) {

				InetSocketAddress addr = new InetSocketAddress(ip, port);
				if(SystemContext.sslEnabled) {
	    			SSLSocketWrapper wrapper = new SSLSocketWrapper();
	    			// A non-loopback bind address fixes the local interface for the outgoing
	    			// connection; a null or loopback one lets the system choose.
	    			if(SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress()) {
	    				tcpServerSocket = wrapper.createSocket(ip, port, SystemContext.bindAddress, SystemContext.sslSettings);
	    			} else {
	    				tcpServerSocket = wrapper.createSocket(ip, port, SystemContext.sslSettings);
	    			}
	    		} else if(SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress()) {
		    		tcpServerSocket = new Socket(ip, port, SystemContext.bindAddress, 0);
		    	} else {
		    		tcpServerSocket = new Socket(ip, port);
		    	}

				// SO_LINGER enabled with a timeout of 0 makes close() discard unsent data and
				// reset the connection instead of closing it gracefully.
				final int linger = 0;
				tcpServerSocket.setSoLinger(true, linger);

				// 180 second read timeout
				tcpServerSocket.setSoTimeout(180 * 1000);

				// The java.net.Socket host/port constructors connect on creation, so this
				// 10-second timed connect runs only for a socket that is still unbound.
				if(!tcpServerSocket.isBound()) {
					tcpServerSocket.connect(addr,10 * 1000);
				}
				
				reader = new BufferedReader(new InputStreamReader(tcpServerSocket.getInputStream(), "UTF-8"));
				outs = new OutputStreamWriter(tcpServerSocket.getOutputStream(), "UTF-8");
				outs.write(command);
		    	outs.flush();
		    	
		    	String line = "";
		    	// Reading ends only at end of stream, so the peer must close the connection after
		    	// replying. A silent peer hits the 180-second timeout, whose
		    	// SocketTimeoutException is an IOException, and the method returns null.
		    	while( (line = reader.readLine()) != null) {
		    		buffer.append(line).append("\n");
		    	}
		    	
		    	return buffer.toString();

			} 
		} catch (UnknownHostException uhe) {
		} catch (ConnectException ce) {
		}catch (IOException ioe) {
		} finally {
			if(outs != null) {
	              try{ outs.close();}catch(IOException ioe){}
	        }
	        if(reader != null) {
	              try{reader.close();}catch(IOException ioe){};
	        }
	        if (tcpServerSocket != null) {
		    	try {
		    		tcpServerSocket.close();
				} catch (IOException ioe){
					ioe.printStackTrace();
				}
		    }
			
		}
		
		return null;
		
	}
	
	/**
	 * Uses the same connection setup as sendCommand but with a 60-second read timeout. Each reply
	 * line goes straight to the caller's writer. The buffer is never filled, so success returns ""
	 * and callers only test for null. An IOException from the caller's writer is caught here too
	 * and also gives null.
	 */
	private String sendCommandAndRelay(String command, String ip, Integer port) {
		
		Socket tcpServerSocket = new Socket();
		OutputStreamWriter outs = null;
	    BufferedReader reader = null;
	    StringBuffer buffer = new StringBuffer();
		try {
			if (ip != null && ip.length() > 0) {

				InetSocketAddress addr = new InetSocketAddress(ip, port);
				
				if(SystemContext.sslEnabled) {
	    			SSLSocketWrapper wrapper = new SSLSocketWrapper();
	    			if(SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress()) {
	    				tcpServerSocket = wrapper.createSocket(ip, port, SystemContext.bindAddress, SystemContext.sslSettings);
	    			} else {
	    				tcpServerSocket = wrapper.createSocket(ip, port, SystemContext.sslSettings);
	    			}
	    		} else if(SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress()) {
	    			tcpServerSocket = new Socket(ip, port, SystemContext.bindAddress, 0);
	    		} else {
	    			tcpServerSocket = new Socket(ip, port);
	    		}
				
				final int linger = 0;
				tcpServerSocket.setSoLinger(true, linger);
				
				tcpServerSocket.setSoTimeout(60 * 1000);
				
				if(!tcpServerSocket.isBound()) {
					tcpServerSocket.connect(addr,10 * 1000);
				}
					
				reader = new BufferedReader(new InputStreamReader(tcpServerSocket.getInputStream(), "UTF-8"));
				outs = new OutputStreamWriter(tcpServerSocket.getOutputStream(), "UTF-8");
				outs.write(command);
		    	outs.flush();
		    	
		    	String line = "";
		    	while( (line = reader.readLine()) != null) {
		    		// writeLine flushes every line, so the operator sees the peer's progress while
		    		// the command is still running.
		    		writeLine(line);
		    	}
		    	
		    	return buffer.toString();

			}
		} catch (UnknownHostException uhe) {
		} catch (ConnectException ce) {
		}catch (IOException ioe) {
		} finally {
			if(outs != null) {
	              try{ outs.close();}catch(IOException ioe){}
	        }
	        if(reader != null) {
	              try{reader.close();}catch(IOException ioe){};
	        }
	        if (tcpServerSocket != null) {
		    	try {
		    		tcpServerSocket.close();
				} catch (IOException ioe){
					ioe.printStackTrace();
				}
		    }
			
		}
		
		return null;
	}
	
	/**
	 * Stops UDP first, then each non-null service in JCSServerService, replacing each with a new
	 * instance that has not been started. Services that are null stay null. The agent, worker and
	 * task-queue managers are shut down last.
	 */
	private void stopAllServices() {
		// udp
	    JCSServerUDPService.getInstance().stop();

	    // system alert service
	    if (JCSServerService.systemAlertService != null) {
	    	JCSServerService.systemAlertService.stop();
			JCSServerService.systemAlertService = new SystemAlertService();
		}
	 
	    // data store
	    if (JCSServerService.dataStore != null) {
	    	JCSServerService.dataStore.stop();
	    	JCSServerService.dataStore = new DataStore();
	    }
	    
	    // job schedule service
	    if (JCSServerService.jobSchedule != null) {
	    	JCSServerService.jobSchedule.stop();
	        JCSServerService.jobSchedule = new JobSchedule();
	    }
	    
	    // job dispatch service
	    if (JCSServerService.jobDispatcher != null) {
			JCSServerService.jobDispatcher.stop();
		    JCSServerService.jobDispatcher = new JobDispatcher();
		}
	    
		if (JCSServerService.statCollection != null) {
			JCSServerService.statCollection.stop();
			JCSServerService.statCollection = new StatCollection();
		}

		if (JCSServerService.emailNotification != null) {
			JCSServerService.emailNotification.stop();
			JCSServerService.emailNotification = new EmailNotification();
		}

		if (JCSServerService.smsNotification != null) {
			JCSServerService.smsNotification.stop();
			JCSServerService.smsNotification = new SMSNotification();
		}

		if (JCSServerService.httpNotification != null) {
			JCSServerService.httpNotification.stop();
			JCSServerService.httpNotification = new HttpNotification();
		}

		if (JCSServerService.exCommandNotification != null) {
			JCSServerService.exCommandNotification.stop();
			JCSServerService.exCommandNotification = new ExCommandNotification();
		}
		
		if (JCSServerService.backupManager != null) {
			JCSServerService.backupManager.stop();
			JCSServerService.backupManager = new BackupManager();
		}

		if (JCSServerService.monitorStatistic != null) {
			JCSServerService.monitorStatistic.stop();
			JCSServerService.monitorStatistic = new MonitorStatisticService();
		}

		if (JCSServerService.housekeepingService != null) {
			JCSServerService.housekeepingService.stop();
			JCSServerService.housekeepingService = new HousekeepingService();
		}

		JCSAgentManager.getInstance().shutdown();
		JCSWorkerManager.getInstance().shutdown();
		TaskQueueManager.getInstance().shutdown();
		
	}
	
	/**
	 * Loads the heartbeat monitor config before starting the heartbeat, then marks the node
	 * active. It starts a new StandbyService and reopens UDP using the address and port from the
	 * "standby" server settings.
	 */
	private void startStandbyServices() {
	
		JCSLog.info(JCSServer.class, "Starting JCSServer Heartbeat monitor service.");
		JCSServerHeartbeatMonitor.getInstance().loadConfig();
		// start heartbeat
		JCSServerHeartbeat.getInstance().startService();
		JCSLog.notice(JCSServer.class, "JCSServer Heartbeat started.");

		// mark this node's service as started
		SystemContext.nodeServiceActive = true;
		
		// start standby service
		JCSServerService.standbyService = new StandbyService();
		JCSServerService.standbyService.start();

		// udp
		ServerRunner.loadServerSettings("standby","standby");
		String serverip = (String) ServerRunner.serverSettings.get("serverip");
		String port = (String) ServerRunner.serverSettings.get("udp");
		// The udp setting must be a numeric string; otherwise new Integer throws
		// NumberFormatException to the caller before UDP starts.
		JCSServerUDPService.getInstance().initialize(serverip, new Integer(port));
		JCSServerUDPService.getInstance().start();
		
		SystemContext.standbyTakeover = false;
		
	}
	
	/**
	 * Appends a newline and flushes on every call, so output reaches the caller line by line
	 * instead of at the end.
	 */
	private void writeLine(String data) throws IOException {
		writer.write(data + "\n");
		writer.flush();
	}	

}
