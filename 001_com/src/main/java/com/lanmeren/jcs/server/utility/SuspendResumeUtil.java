/*
 * Carries out six text commands that suspend or resume the server's data store, job schedule, job
 * dispatcher and worker manager, and reports each step as a line to the caller's writer.
 * handleCommand picks the handler for the command. Each handler checks the suspend flags in
 * SystemContext and refuses with an error line when the request clashes with them. Otherwise it
 * sets its flag, saves it to status.conf and waits for the affected parts to report the new state.
 * In primary mode, Resume All first asks the standby over TCP or SSL whether it has taken over; on
 * a "0" reply or no reply at all, it restarts the heartbeat and rewrites the opmode table.
 */
package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.JCSServerService;
import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.redundant.JCSServerHeartbeat;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.JDBCConnectionFactory;
import com.lanmeren.jcs.server.worker.JCSWorkerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Properties;

public class SuspendResumeUtil {
	/**
	 * Keys in status.conf are spelled with dots, unlike the KEY_SUSPEND_* names in SystemContext,
	 * which this class does not use.
	 */
	private static final String SUSPEND_ALL_KEY = "suspend.all";
	private static final String SUSPEND_SCHEDULE_KEY = "suspend.schedule";
	private static final String SUSPEND_JCSWORKER_KEY = "suspend.jcsworker";
	private static SuspendResumeUtil instance = null;
	/**
	 * handleCommand sets this for each command, and every private helper writes to it; it stays
	 * set after the call returns.
	 */
	private OutputStreamWriter writer;
	/**
	 * The instance is created lazily and the method is synchronized, so two first callers cannot
	 * build two objects and all commands share one lock in handleCommand.
	 */
	public static synchronized SuspendResumeUtil getInstance(){
		if(instance == null)
			instance = new SuspendResumeUtil();
		return instance;
	}
	/**
	 * Synchronized so that one command runs at a time and the writer field cannot be swapped in
	 * the middle of a command. Matching is exact and case-sensitive; any other string, null
	 * included, does nothing and writes no reply.
	 */
	public synchronized void handleCommand(String command, OutputStreamWriter writer){
		this.writer = writer;
		if("Suspend-All".equals(command)){
			suspendAll();
		}else if("Suspend-Schedule".equals(command)){
			suspendSchedule();
		}else if("Suspend-JCSWorker".equals(command)){
			suspendJcsWorker();
		}else if("Resume-All".equals(command)){
			resumeAll();
		}else if("Resume-Schedule".equals(command)){
			resumeSchedule();
		}else if("Resume-JCSWorker".equals(command)){
			resumeJcsWorker();
		}
	}
	
	// Suspend All and resume All

	private void suspendAll(){
		// Any IOException here comes from writing to the caller and silently ends the command;
		// every step after the failed write is skipped.
		try {
			// These three checks make Suspend All exclusive: it is refused while either narrower
			// suspend is on, as well as when it is already on.
			if(SystemContext.suspendAll == true){
				writeLine(writer, "Error, server is already 'Suspend All'.");
				return;
			}
			
			if(SystemContext.suspendSchedule == true){
				writeLine(writer, "Error, server is already 'Suspend Schedule', can't 'Suspend All'.");
				return;
			}
			
			if(SystemContext.suspendJcsWorker == true){
				writeLine(writer, "Error, server is already 'Suspend JCSWorker', can't 'Suspend All'.");
				return;
			}
			SystemContext.suspendAll = true;
			// The flag is saved as soon as it is set, so status.conf matches it even if writing to
			// the caller fails.
			saveStatusProperty(SUSPEND_ALL_KEY, "true");
			// The order is data store, schedule, dispatcher, then worker manager. Each wait
			// returns only when that part reports suspended, so Done means all four have reported.
			suspendDataStore();
			suspendJobSchedule();
			suspendJobDispatcher();
			suspendJcsWorkerManager();
			writeLine(writer, "Done.");
		} catch (IOException e) {
			// do nothing
		}
	}

	private void resumeAll(){
		try {
			if(SystemContext.suspendAll == false){
				writeLine(writer, "Error, server is already 'Resume All'.");
				return;
			}
			
			if(SystemContext.suspendSchedule == true){
				writeLine(writer, "Error, server is already 'Suspend Schedule', can't 'Resume All', please use 'Resume Schedule'.");
				return;
			}
			
			if(SystemContext.suspendJcsWorker == true){
				writeLine(writer, "Error, server is already 'Suspend JCSWorker', can't 'Resume All', please use 'Resume JCSWorker'.");
				return;
			}

			// Only primary mode talks to the standby; in standby or cluster mode the resume goes
			// straight to clearing the flag.
			if(SystemContext.serverMode == SystemContext.MODE_PRIMARY){
				if(SystemContext.forceTakeover == true){
					writeLine(writer, "Error, standby server is already 'Force Takeover'.");
					return;
				}
				// status is null when no standby IP is configured or the connection or read fails.
				String status = queryStandbyStatus();
				XMLDataUtility p = new XMLDataUtility();
				HashMap m = p.parse(status);
				// Trace: a null reply restarts the heartbeat and marks primary up. A reply with
				// standbytakeover 1 refuses. A 0 reply restarts the heartbeat as for null. Any
				// other value, or a missing key, skips the heartbeat step and still goes on to
				// resume.
				if(status == null){
					JCSServerHeartbeat.getInstance().stopAll();
					JCSServerHeartbeat.getInstance().startService();
					updateOpMode("primary", "up");
				}else if("1".equals(m.get(SystemContext.KEY_STANDBY_TAKEOVER))){
					writeLine(writer, "Error, standby server is already 'Takeover', can't 'Resume All'.");
					return;
				}else if("0".equals(m.get(SystemContext.KEY_STANDBY_TAKEOVER))){
					JCSServerHeartbeat.getInstance().stopAll();
					JCSServerHeartbeat.getInstance().startService();
					updateOpMode("primary", "up");
				}
			}
			// The flag is cleared and saved before the waits, mirroring suspendAll. Each part is
			// then polled until it no longer reports suspended.
			SystemContext.suspendAll = false;
			saveStatusProperty(SUSPEND_ALL_KEY, "false");
			resumeDataStore();
			resumeJobSchedule();
			resumeJobDispatcher();
			resumeJcsWorkerManager();
			writeLine(writer, "Done.");
		} catch (IOException e) {
			// do nothing
		}
	}

	// Suspend Schedule and resume Schedule

	private void suspendSchedule(){
		try {
			// Only Suspend All blocks this command; a JCSWorker suspend does not, so the schedule
			// and JCSWorker suspends can be on together.
			if(SystemContext.suspendAll == true){
				writeLine(writer, "Error, server is already 'Suspend All', can't 'Suspend Schedule'.");
				return;
			}
			
			if(SystemContext.suspendSchedule == true){
				writeLine(writer, "Error, server is already 'Suspend Schedule'.");
				return;
			}
			
			SystemContext.suspendSchedule = true;
			saveStatusProperty(SUSPEND_SCHEDULE_KEY, "true");
			// Only the job schedule is waited on; the dispatcher and the workers keep running.
			suspendJobSchedule();
			writeLine(writer, "Done.");
		} catch (IOException e) {
			// do nothing
		}
	}


	private void resumeSchedule(){
		try {
			if(SystemContext.suspendAll == true){
				writeLine(writer, "Error, server is already 'Suspend All', can't 'Resume Schedule'.");
				return;
			}

			if(SystemContext.suspendSchedule == false){
				writeLine(writer, "Error, server is already 'Resume Schedule'.");
				return;
			}
			SystemContext.suspendSchedule = false;
			saveStatusProperty(SUSPEND_SCHEDULE_KEY, "false");
			resumeJobSchedule();
			writeLine(writer, "Done.");
		} catch (IOException e) {
			// do nothing
		}
	}

	//
	// Suspend JCSWorker and resume JCSWorker
	//
	private void suspendJcsWorker(){
		try {
			if(SystemContext.suspendAll == true){
				writeLine(writer, "Error, server is already 'Suspend All', can't 'Suspend JCSWorker'.");
				return;
			}
			if(SystemContext.suspendJcsWorker == true){
				writeLine(writer, "Error, server is already 'Suspend JCSWorker'.");
				return;
			}
			SystemContext.suspendJcsWorker = true;
			saveStatusProperty(SUSPEND_JCSWORKER_KEY, "true");
			// The helper only writes progress lines, so the saved flag is the whole change this
			// command makes.
			suspendJcsWorkerWaitingTask();
			writeLine(writer, "Done.");
		} catch (IOException e) {
			// do nothing
		}
	}
	private void resumeJcsWorker(){
		try {
			if(SystemContext.suspendAll == true){
				writeLine(writer, "Error, server is already 'Suspend All', can't 'Resume JCSWorker'.");
				return;
			}
			if(SystemContext.suspendJcsWorker == false){
				writeLine(writer, "Error, server is already 'Resume JCSWorker'.");
				return;
			}
			SystemContext.suspendJcsWorker = false;
			saveStatusProperty(SUSPEND_JCSWORKER_KEY, "false");
			resumeJcsWorkerWaitingTask();
			writeLine(writer, "Done.");
		} catch (IOException e) {
			// do nothing
		}
	}
	
	//
	// Suspend Utilities
	//
	private void suspendDataStore() throws IOException{
		writeLine(writer, "Start suspend DataStore service : ");
		// Nothing here tells the data store to stop. The loop polls isSuspended every 100 ms with
		// no timeout, so the command and the handleCommand lock are held until the data store
		// reports. A null data store counts as suspended at once, and an interrupt is ignored
		// while polling continues.
		while(JCSServerService.dataStore != null && !JCSServerService.dataStore.isSuspended()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		writeLine(writer, "ok.");
	}
	private void suspendJobSchedule() throws IOException{
		writeLine(writer, "Start suspend JobSchedule service : ");
		while(JCSServerService.jobSchedule != null && !JCSServerService.jobSchedule.isSuspended()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		writeLine(writer, "ok.");
	}
	private void suspendJobDispatcher() throws IOException{
		writeLine(writer, "Start suspend JobDispatcher service : ");
		while(JCSServerService.jobDispatcher != null && !JCSServerService.jobDispatcher.isSuspended()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		writeLine(writer, "ok.");
	}
	private void suspendJcsWorkerManager() throws IOException{
		writeLine(writer, "Start suspend JCSWorkerManager service : ");
		// Unlike the other parts, the worker manager is told to suspend explicitly and only then
		// polled.
		JCSWorkerManager.getInstance().suspendAll();
		while(!JCSWorkerManager.getInstance().isAllSuspended()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		writeLine(writer, "ok.");
	}
	private void suspendJcsWorkerWaitingTask() throws IOException{
		writeLine(writer, "Start suspend JCSWorkerManager(Waiting task) service : ");
		writeLine(writer, "ok.");
	}
	
	//
	// Resume Utilities
	//
	private void resumeDataStore() throws IOException{
		writeLine(writer, "Start resume DataStore service : ");
		if(JCSServerService.dataStore != null) {
			// Polls until the part no longer reports suspended; a null part counts as already
			// resumed.
			while(JCSServerService.dataStore.isSuspended()){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
		writeLine(writer, "ok.");
	}
	private void resumeJobSchedule() throws IOException{
		writeLine(writer, "Start resume JobSchedule service : ");
		if(JCSServerService.jobSchedule != null) {
			while(JCSServerService.jobSchedule.isSuspended()){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
		writeLine(writer, "ok.");
	}
	private void resumeJcsWorkerManager() throws IOException{
		writeLine(writer, "Start resume JCSWorkerManager service : ");
		// resumeAll is called but not waited on, so "ok." only means the call returned.
		JCSWorkerManager.getInstance().resumeAll();
		writeLine(writer, "ok.");
	}
	private void resumeJcsWorkerWaitingTask() throws IOException{
		writeLine(writer, "Start resume JCSWorkerManager(Waiting task) service : ");
		writeLine(writer, "ok.");
	}
	private void resumeJobDispatcher() throws IOException{
		writeLine(writer, "Start resume JobDispatcher service : ");
		if(JCSServerService.jobDispatcher != null) {
			while(JCSServerService.jobDispatcher.isSuspended()){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
		writeLine(writer, "ok.");
	}
	
	// Other utilities

	private void writeLine(OutputStreamWriter writer, String str) throws IOException{
		// A null writer makes every progress and error line silent. Each line is flushed so the
		// caller sees progress while the long waits run.
		if(writer != null){
			writer.write(str + "\n");
			writer.flush();
		}
	}

	/**
	 * Reads status.conf from the JCS_SERVER_CFG_PATH directory, changes one key and writes the
	 * whole set back, so the other keys keep their values. Example: a file holding
	 * suspend.jcsworker=true, saved with (suspend.schedule, true), still has
	 * suspend.jcsworker=true afterwards. Errors are printed and not rethrown, so the command goes
	 * on even if the flag was not saved.
	 */
	private void saveStatusProperty(String key, String value){
		String cfg_path = PropertyReader.getProperty("JCS_SERVER_CFG_PATH");
		File f = new File(cfg_path, "status.conf");
		
		Properties props = new Properties();
		FileOutputStream out = null;
		try {
			if(f.exists()){
				FileInputStream in = null;
				try{
					in = new FileInputStream(f);
					props.load(in);
				}catch(IOException ex){
					// do nothing
				}finally{
					try {
						if(in != null) in.close();
					} catch (IOException ex) {
						// do nothing
					}
				}
			}else{
				// A newly created file starts with all three keys set to false, so it lists every
				// key from its first write.
				props.setProperty(SUSPEND_ALL_KEY, "false");
				props.setProperty(SUSPEND_SCHEDULE_KEY, "false");
				props.setProperty(SUSPEND_JCSWORKER_KEY, "false");
			}
			out = new FileOutputStream(f);
			props.setProperty(key, value);
			props.store(out, null);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(out != null) out.close();
			} catch (IOException ex) {
				// do nothing
			}
		}
	}

	private String queryStandbyStatus(){
		String ip = PropertyReader.getProperty("JCS_SERVER_STANDBY_IP");
		// A missing or unparsable port leaves 0, because Integer.parseInt throws
		// NumberFormatException for both.
		int port = 0;
		try{
			port = Integer.parseInt(PropertyReader.getProperty("JCS_SERVER_STANDBY_PORT_TCP"));
		}catch(NumberFormatException ex){
			// do nothing
		}
		Socket socket = new Socket();
		OutputStreamWriter writer = null;
		BufferedReader reader = null;
		StringBuffer response = new StringBuffer();
		try{
			if(ip == null || ip.length() <= 0)
				return null;
			InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
			if(SystemContext.sslEnabled) {
				SSLSocketWrapper sslSocket = new SSLSocketWrapper();
				// With no bind address, or a loopback one, the socket picks its own local address.
				// Otherwise it is bound to bindAddress with an ephemeral local port (0).
				if(SystemContext.bindAddress == null || SystemContext.bindAddress.isLoopbackAddress())
					socket = sslSocket.createClientSocket(ip, port, SystemContext.sslVerifyPeer);
				else
					socket = sslSocket.createBoundClientSocket(ip, port, SystemContext.bindAddress, SystemContext.sslVerifyPeer);
			}else {
				if(SystemContext.bindAddress == null || SystemContext.bindAddress.isLoopbackAddress())
					socket = new Socket(ip, port);
				else
					socket = new Socket(ip, port, SystemContext.bindAddress, 0);
			}
			// The plain Socket constructors above already connect and bind; the timed 10 s connect
			// applies only to a socket that comes back unbound.
			if (!socket.isBound())
				socket.connect(socketAddress, 10000);
			// A linger of 0 makes close reset the connection at once instead of draining it, and
			// the 60 s timeout bounds each read.
			socket.setSoLinger(true, 0);
			socket.setSoTimeout(60000); // set as one minute

			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			// Sends the serverstatus2 request, then reads until the standby closes the stream,
			// keeping every line with a trailing newline for XMLDataUtility to parse.
			writer.write("serverstatus2\n");
			writer.flush();
			String line;
			while ( (line = reader.readLine()) != null ) {
				response.append(line).append("\n");
			}
			return response.toString();
		}catch (UnknownHostException ex) {
			// do nothing
		}catch (ConnectException ex){
			// do nothing
		}catch (IOException ex){
			// do nothing
		}finally{
			try {
				if(writer != null) writer.close();
			} catch (IOException e) {
				// do nothing
			}
			try {
				if(reader != null) reader.close();
			} catch (IOException e) {
				// do nothing
			}
			try {
				if(socket != null) socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after any caught failure; null tells resumeAll that the standby gave no answer.
		return null;
	}

	/**
	 * Replaces the whole opmode table with a single row holding the current time, mode and status;
	 * the insert runs only if the truncate reports success. mode and status are wrapped in quotes
	 * exactly as given, so they must not contain quotes.
	 */
	private void updateOpMode(String mode, String status){
		JDBCConnectionFactory jdcf = new JDBCConnectionFactory();
		JDBCAccess access = jdcf.getDataAccess();
		access.setDataSourceName("resetOPMode");
		if(access.isConnected()) {
			if (access.executeUpdate("TRUNCATE TABLE opmode")) {
				StringBuilder updateSql = new StringBuilder();
				updateSql.append("INSERT INTO ").append("opmode")
						.append(" (")
						.append("lastupdatetime").append(", ")
						.append("opmode").append(", ")
						.append("status")
						.append(") VALUES ")
						.append("(")
						.append("to_char(now(), 'YYYY-MM-DD HH24:MI:SS')").append(", ")
						.append("'").append(mode).append("', ")
						.append("'").append(status).append("'")
						.append(")");
				access.executeUpdate(updateSql.toString());
			}
			access.isValid();
		}
	}
}
