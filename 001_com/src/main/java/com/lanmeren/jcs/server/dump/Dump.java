/*
 * Writes a JSON snapshot of the running scheduler server to disk. execute fills one DumpInfo in a
 * fixed order: server status, job relations, task queues, mutexes, then agents. It then serializes
 * the result with Jackson to a timestamped file in the dump folder under the configured system
 * path. Each manager section is read under that manager's read lock, which is released in finally.
 * An exception there is only logged, so that part of the snapshot stays empty or partial while the
 * others still run. main is a separate client that sends a dump command over TCP to a server on
 * the local host and prints the reply.
 */
package com.lanmeren.jcs.server.dump;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.worker.JCSAgentManager;
import com.lanmeren.jcs.server.worker.TaskQueueManager;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Dump {

	/**
	 * Created once per Dump, and several DumpInfo setters append rather than replace, so calling
	 * execute twice on the same instance duplicates entries.
	 */
	private DumpInfo dumpInfo = null;
	private String dumpPath = "";
	
	public Dump() {
		dumpInfo = new DumpInfo();
		// Ends with a separator so setOutputPath can append the file name directly.
		dumpPath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + File.separator + "dump" + File.separator;
	}
	
	/**
	 * Returns only whether the file was written and its sequence writer closed cleanly; failures
	 * inside the collector steps are logged there and do not affect the result.
	 */
	public boolean execute() {
		
		getServerStatus();
		getJobRelation();
		getTaskQueueManager();
		getMutexManager();
		getAgentInfo();
		
		return createJson();
	}
	
	public void getServerStatus(){
		
		dumpInfo.setServerStatus();
	}
	
	public void getJobRelation(){
		
		dumpInfo.setJobRelationList();
	}
	
	public void getTaskQueueManager() {
		
		TaskQueueManager taskQueueManager = TaskQueueManager.getInstance();
		// The lock is taken before try, so the unlock in finally runs only once the lock is held.
		// setTaskList, reached from here, runs one database query per task while this read lock is
		// held.
		taskQueueManager.lockRead();
		try {
			JCSLog.log(3, getClass(), "dump task queue manager : readLock()");
			dumpInfo.setWaitingQueue(taskQueueManager.getWaitingQueue());
			dumpInfo.setWaitingSleepList(taskQueueManager.getWaitingSleepList());
			dumpInfo.setRunningQueue(taskQueueManager.getRunningQueue());
			dumpInfo.setRunningSleepList(taskQueueManager.getRunningSleepList());
			dumpInfo.setDependencyPendingTaskSet(taskQueueManager.getDependencyPendingSet());
			dumpInfo.setTaskList(taskQueueManager.getTaskMap());			
		}
		catch(Exception e) {
			JCSLog.logError(getClass(), e.toString());
		}
		finally {
			taskQueueManager.unlockRead();
			JCSLog.log(3, getClass(), "dump task queue manager : readUnLock()");
		}
	}
	
	public void getMutexManager() {
		
		MutexManager mutexManager = MutexManager.getInstance();
		mutexManager.lockRead();
		try {
			JCSLog.log(3, getClass(), "dump mutex queue manager : readLock()");
			dumpInfo.setAllMutexList(mutexManager.getControllers());		
		}
		catch(Exception e) {
			JCSLog.logError(getClass(), e.toString());
		}
		finally {
			mutexManager.unlockRead();
			JCSLog.log(3, getClass(), "dump mutex queue manager : readUnLock()");
		}
	}
	
	public void getAgentInfo() {
		
		JCSAgentManager jcsAgentManager = JCSAgentManager.getInstance();
		// Uses the read side of the lock object the agent manager exposes, where the other
		// managers offer lockRead and unlockRead helpers.
		jcsAgentManager.getLock().readLock().lock();	
		try {
			JCSLog.log(3, getClass(), "dump agent manager : readLock()");
			dumpInfo.setAgentList(jcsAgentManager.getAgents());		
			dumpInfo.setVirtualAgentList(jcsAgentManager.getVirtualAgents());
		}
		catch(Exception e) {
			JCSLog.logError(getClass(), e.toString());
		}
		finally {
			jcsAgentManager.getLock().readLock().unlock();
			JCSLog.log(3, getClass(), "dump agent manager : readUnLock()");
		}
	}
	
	public boolean createJson() {
		
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferOutputStream = null;
		OutputStreamWriter output = null;
		SequenceWriter sequenceWriter = null;
		ObjectMapper mapper = null;
		boolean flushed = true;
				
		try {
			// setOutputPath creates the dump folder if needed and names the file after the current
			// minute.
			fileOutputStream = new FileOutputStream(new File(setOutputPath()));
			bufferOutputStream = new BufferedOutputStream(fileOutputStream, 1024);
			output = new OutputStreamWriter(bufferOutputStream, "UTF-8");
			
			mapper =  new ObjectMapper();
			// writeValues wraps the writer in a Jackson sequence writer, and the default pretty
			// printer gives indented, multi-line JSON.
			sequenceWriter = mapper.writer().withDefaultPrettyPrinter().writeValues(output);
		
			// Jackson reads DumpInfo through its getters, so the JSON keys follow them; the nested
			// Dump* beans are serialized the same way.
			sequenceWriter.write(dumpInfo);
		}
		catch (JsonProcessingException e) {
			JCSLog.logError(getClass(), "write file failed." + e.toString());
			// The finally block still closes whatever was opened before this false result reaches
			// the caller.
			return false;
		}
		catch (IOException e) {
			JCSLog.logError(getClass(), "write file failed." + e.toString());
			return false;
		}
		finally {
			// Only a failure while closing the sequence writer turns the result false; errors
			// closing the underlying streams are logged but leave it true.
			try {
				if(sequenceWriter != null) {
					sequenceWriter.close();
				}
			} catch (IOException e) {
				JCSLog.logError(getClass(), "write file failed." + e.toString());
				flushed = false;
			}
			// Closed from the outermost wrapper inward, so each one flushes into the next before
			// the file handle itself closes.
			try {
				if(output != null) {
					output.close();
				}
			} catch (IOException e) {
				JCSLog.logError(getClass(), "write file failed." + e.toString());
			}
			try {
				if(bufferOutputStream != null) {
					bufferOutputStream.close();
				}
			} catch (IOException e) {
				JCSLog.logError(getClass(), "write file failed." + e.toString());
			}
			try {
				if(fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				JCSLog.logError(getClass(), "write file failed." + e.toString());
			}
		}
		
		return flushed;
	}
	
	public String setOutputPath() {
		
		String path = this.dumpPath;
		File file = new File(path);
		
		// mkdir creates only the last folder level and its result is ignored. If the parent folder
		// is missing, the FileOutputStream that follows throws, and createJson returns false.
		if(!file.exists() || !file.isDirectory()){
			file.mkdir();
		}
		
		// Minute resolution: two dumps in the same minute get the same name, and the later one
		// truncates the earlier file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		String strDateTime = sdf.format(new Date(System.currentTimeMillis()));
		
		return this.dumpPath + "jcsserver_dump_" + strDateTime + ".json";
	}
	
	public static void main(String[] args) {
		
		String ip = "127.0.0.1";
		Integer port = Integer.parseInt("1868");
		Socket socket = null;
		
		String rtn = "";
		
		try {
			socket = new Socket(ip, port);
			// A linger timeout of zero makes close reset the connection at once and discard any
			// data not yet sent.
			socket.setSoLinger(true, 0);
			
			InputStream in = socket.getInputStream();
			// Encodes the command with the platform default charset.
			OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream());
			
			String command = "dump\n";
			out.write(command);
			System.out.println("--send dump command--");
			out.flush();
			
			int i;
			try {
			    // Reads until the server closes the stream. Each byte becomes one char, so only
			    // single-byte characters come through intact.
			    while ((i = in.read()) != -1) {
			      rtn = rtn + (char) i;
			    }
			    System.out.println("receive " + rtn);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
 }
