/*
 * Parses agent reports for disk, CPU and memory and folds each sample into a running aggregate
 * kept in a SystemContext map. Each aggregate is written to the database through
 * MonitorDBOperation once the save window has passed since its first sample, and is then dropped.
 * While a threshold stays crossed, an alert entry per target is kept in a second map.
 * fetchResource opens a plain or SSL socket to an agent, sends one request line and returns the
 * single reply line or "none". The three process methods share saveTimeMillis, which whichever
 * runs first loads from DB_SAVE_TIME, and they reuse one calendar and date formatter for every
 * sample.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.repository.VOJCSAgent;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.UUID;

public class MonitorFunction {

	protected MonitorDBOperation dbOperation = new MonitorDBOperation(); 
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected Calendar calendar = new GregorianCalendar();
	/**
	 * Null until the first process call loads it. After that it holds milliseconds and all three
	 * methods reuse it.
	 */
	protected Long saveTimeMillis;//log db save time
	
	/**
	 * Handles one disk report. Segments are split on ":::": the last holds the sample time in
	 * epoch milliseconds, and each earlier one is a partition whose fields are split on "!@=".
	 * pathMap maps a path (field 6) to a free-space alert level as a string, and "0" turns
	 * alerting off for that path.
	 */
	protected void processDiskStats(String content, String hostName, HashMap pathMap){
		
		// Nothing is recorded for this marker, and this exit comes before saveTimeMillis is
		// loaded.
		if(content.equals("No_Path_Input")) {
			return;
		}else if(saveTimeMillis == null) { //set save time
			try {
				// DB_SAVE_TIME is read as minutes, and a blank value means 5. For "10" the result
				// is 10*60*1000 = 600000 ms. Any failure, such as a non-numeric value, falls back
				// to 300000 ms.
				saveTimeMillis = Long.parseLong(PropertyReader.getProperty("DB_SAVE_TIME").equals("")?"5":PropertyReader.getProperty("DB_SAVE_TIME"))*60*1000;
			}catch(Exception e) {
				saveTimeMillis = Long.parseLong("300000");//5mins=1000*60*5
			}
		}
		
		String[] contents = content.split(":::");
		// Stays 0 if the last segment is not a number, so record times then show the epoch start.
		Long timeMillis = 0L;
		try {
			timeMillis = Long.parseLong(contents[contents.length-1]);
		}catch(Exception e) {} //get unix time
		// The bound stops before the last segment, which is the timestamp.
		for(int i=0; i<contents.length-1; i++) {
			// A path reported with this marker is skipped without touching aggregates or alerts.
			if(contents[i].equals("No_Such_Path")) continue;
			try{
				String[] token = contents[i].split("!@=");// ##stats for the next partition	
				Long usedSize = Long.parseLong(token[2]);
				Long freeSize = Long.parseLong(token[3]);
				int useRate = Integer.parseInt(token[4]);
				// The aggregate is keyed by host plus path, so the same path on two hosts stays
				// separate.
				DiskModel disk=(DiskModel)SystemContext.jobFlowMap.get(hostName+token[6]);
				if(disk != null){
					// While an aggregate exists, availableBytes, ioTime and partitionCount hold
					// running sums of the used size, free size and use rate, and sampleInterval
					// counts each added sample.
					disk.setAvailableBytes(disk.getAvailableBytes()+usedSize);
					disk.setIoTime(disk.getIoTime()+freeSize);
					disk.setPartitionCount(disk.getPartitionCount()+useRate);
					disk.setSampleInterval(disk.getSampleInterval()+1);
					// usedBytes/writeBytes/readCount follow the sample with the largest used size,
					// and freeBytes/readBytes/writeCount follow the one with the smallest. Because
					// of the else, a sample that sets a new largest is not also compared against
					// the smallest. Example: used sizes 100, 300, 50 leave usedBytes 300 and
					// freeBytes 50.
					if(disk.getUsedBytes()<usedSize){
						disk.setUsedBytes(usedSize);
						disk.setWriteBytes(freeSize);
						disk.setReadCount(useRate);
					}else if(disk.getFreeBytes()>usedSize){
						disk.setFreeBytes(usedSize);
						disk.setReadBytes(freeSize);
						disk.setWriteCount(useRate);
					}
				}else{
					// The first sample seeds every sum, maximum and minimum with its own values,
					// and lastUpdate records the server time at which the save window starts.
					disk=new DiskModel();
					disk.setName(hostName);
					disk.setMountPoint(token[0]);
					disk.setTotalBytes(Long.parseLong(token[1]));	
					disk.setUsedBytes(usedSize);
					disk.setFreeBytes(usedSize);
					disk.setAvailableBytes(usedSize);
					disk.setReadBytes(freeSize);
					disk.setWriteBytes(freeSize);
					disk.setIoTime(freeSize);
					disk.setReadCount(useRate);
					disk.setWriteCount(useRate);
					disk.setPartitionCount(useRate);
					disk.setFileSystem(token[5]);
					disk.setPath(token[6]);
					disk.setLastUpdate(Calendar.getInstance().getTimeInMillis());
				}
				// The shared calendar turns the agent's timestamp into both the formatted text
				// later used as the alert target and the record time.
				calendar.setTimeInMillis(timeMillis);
				String disktime=dateFormat.format(calendar.getTime());
				disk.setRecordTime(new Timestamp(calendar.getTime().getTime()));
				// Stores a new aggregate. An existing one is the same object already in the map.
				SystemContext.jobFlowMap.put(hostName+token[6], disk);
				// Once the window measured from the first sample has passed, the aggregate is
				// saved under a fresh UUID and removed, so the next sample starts a new one.
				if((Calendar.getInstance().getTimeInMillis()-disk.getLastUpdate()) >= saveTimeMillis) {//save time elapsed since the first sample
					String diskNo=UUID.randomUUID().toString();
					//save disk information
					dbOperation.saveDisk(disk, diskNo);				
					SystemContext.jobFlowMap.remove(hostName+token[6]);
				}				
				// A path absent from pathMap throws here, and the catch then skips alert handling
				// for that partition only.
				if(!((String)pathMap.get(token[6])).equals("0")) {
					// Free size is divided by 1024 and rounded to three decimals before the
					// compare. For example, 5000000 gives 4882.8125, which rounds to 4882.813;
					// that alerts for level 5000 but not for level 4000.
					double freeSpace = (double)freeSize;
					freeSpace = freeSpace / 1024 ;
					freeSpace = (double)(Math.round(freeSpace*1000))/1000;
					int alertLevel = Integer.parseInt((String)pathMap.get(token[6]));
					// An alert fires when free space is at or below the level.
					if(freeSpace<=alertLevel) {
						AlertModel alert= new AlertModel();
						alert.setName(hostName);
						String message="";
						// When the trimmed field 0 equals the path, ignoring case, the message
						// names it once. Otherwise both values are given.
						if(token[0] != null && token[6]!=null) {
							if(token[0].trim().equalsIgnoreCase(token[6])) {
								message="FileSystem:"+token[0];
							}else {
								message="FileSystem:"+token[0]+" & Mounted on:"+token[6];
							}
						}
						alert.setMessage(message);
						alert.setLevel(alertLevel);
						alert.setThreshold(freeSpace);
						alert.setTarget(disktime);
						// The entry is replaced on every alerting sample, so it carries the latest
						// values. The priority only tells whether one was already stored.
						Object obj1 = SystemContext.jobMap.get(hostName+token[6]);
						if(obj1 !=null){
							alert.setPriority(2);//alert already raised
						}else {
							alert.setPriority(1);//new alert
						}
						SystemContext.jobMap.put(hostName+token[6], alert);
						// Set after the put, but it still shows in the map because the same object
						// is stored.
						alert.setEnabled(true);
					}else {
						// Once free space recovers, or alerting is off for the path, the stored
						// alert is dropped, so a later crossing gets priority 1 again.
						if(SystemContext.jobMap.get(hostName+token[6])!=null){
							SystemContext.jobMap.remove(hostName+token[6]);
						}
					}
				}else if(SystemContext.jobMap.get(hostName+token[6])!=null){
					SystemContext.jobMap.remove(hostName+token[6]);
				}
			}catch(Exception e){}
		}	
	}

	/**
	 * Handles one CPU report in the same layout as the disk handler, but each segment is split on
	 * "///" into a processor id and a use rate. cpuRate is the alert level as a string, and "0"
	 * means off. Aggregates live in workerMap under host plus processor id, and alerts live in
	 * sessionMap. Unlike the disk handler, there is no early return for a marker string.
	 */
	protected void processCpuStats(String content, String hostName, String cpuRate){
		if(saveTimeMillis == null) {
			try {
				saveTimeMillis = Long.parseLong(PropertyReader.getProperty("DB_SAVE_TIME").equals("")?"5":PropertyReader.getProperty("DB_SAVE_TIME"))*60*1000;
			}catch(Exception e) {
				saveTimeMillis = Long.parseLong("300000"); //1000*60*5
			}
		}
		
		String contents[] = content.split(":::");
		Long timeMillis = 0L;
		try {
			timeMillis = Long.parseLong(contents[contents.length-1]);
		}catch(Exception e) {} //update time information
		for(int i=0; i<contents.length-1; i++) {
			try{
				String[] token = contents[i].split("///");// ##stats for the next processor
				int useRate = Integer.parseInt(token[1]);
				CPUModel cpu=(CPUModel)SystemContext.workerMap.get(hostName+token[0]);
				if(cpu != null){
					// frequency sums the rates, userTicks counts each added sample, cores keeps
					// the highest rate and usage the lowest. idleTicks holds the server time of
					// the first sample and marks the start of the save window.
					cpu.setFrequency(cpu.getFrequency()+useRate);
					cpu.setUserTicks(cpu.getUserTicks()+1);
					if(cpu.getCores()<useRate){
						cpu.setCores(useRate);
					}else if(cpu.getUsage()>useRate){
						cpu.setUsage(useRate);
					}
				}else{
					cpu=new CPUModel();
					cpu.setHost(hostName);
					cpu.setVendor(token[0]);
					cpu.setCores(useRate);
					cpu.setUsage(useRate);
					cpu.setFrequency(useRate);
					cpu.setIdleTicks(Calendar.getInstance().getTimeInMillis());
				}
				calendar.setTimeInMillis(timeMillis);
				String cpuTime=dateFormat.format(calendar.getTime());				
				cpu.setState(cpuTime);
				SystemContext.workerMap.put(hostName+token[0], cpu);
				// Same save window as for disks, measured from idleTicks.
				if((Calendar.getInstance().getTimeInMillis()-cpu.getIdleTicks()) >= saveTimeMillis) {
					String cpuNo=UUID.randomUUID().toString();
					//save cpu information
					dbOperation.saveCpu(cpu, cpuNo);
					SystemContext.workerMap.remove(hostName+token[0]);					
				}				
				if(!cpuRate.equals("0")) {
					int rate = Integer.parseInt(cpuRate);
					// Fires when the rate reaches or passes the level. For example, level 90 fires
					// on 90 and 95 but not on 89.
					if(useRate>=rate) {
						AlertModel alert= new AlertModel();
						alert.setName(hostName);
						alert.setMessage("");
						alert.setLevel(rate);
						alert.setCurrentValue(useRate);
						alert.setTarget(cpuTime);
						Object obj = SystemContext.sessionMap.get(hostName+token[0]);
						if(obj !=null){
							alert.setPriority(2);//alert already raised
						}else {
							alert.setPriority(1);//new alert
						}
						SystemContext.sessionMap.put(hostName+token[0], alert);
						alert.setEnabled(true);
					}else {
						if(SystemContext.sessionMap.get(hostName+token[0])!=null){
							SystemContext.sessionMap.remove(hostName+token[0]);
						}
					}	
				}else if(SystemContext.sessionMap.get(hostName+token[0])!=null){
					SystemContext.sessionMap.remove(hostName+token[0]);
				}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Handles one memory report. Each segment is split on "///" into total, used, free and use
	 * rate. There is one aggregate per host in statusMap and one alert per host in connectionMap,
	 * with memRate as the level ("0" for off). Every segment in a report folds into the same host
	 * aggregate.
	 */
	protected void processMemStats(String content, String hostName, String memRate){
		if(saveTimeMillis == null) {
			try {
				saveTimeMillis = Long.parseLong(PropertyReader.getProperty("DB_SAVE_TIME").equals("")?"5":PropertyReader.getProperty("DB_SAVE_TIME"))*60*1000;
			}catch(Exception e) {
				saveTimeMillis = Long.parseLong("300000");
			}
		}
		String contents[] = content.split(":::");
		Long timeMillis = 0L;
		try {
			timeMillis = Long.parseLong(contents[contents.length-1]);
		}catch(Exception e) {} //update time information
		for(int i=0; i<contents.length-1; i++) {
			try{
				String[] token = contents[i].split("///");// ##stats for the next mem
				Long usedSize = Long.parseLong(token[1]);
				Long freeSize = Long.parseLong(token[2]);
				int useRate = Integer.parseInt(token[3]);
				MemModel mem=(MemModel)SystemContext.statusMap.get(hostName);
				if(mem != null){
					// Same fold as for disks. availableBytes, swapBytes and threadCount sum, and
					// sampleInterval counts. usedBytes/buffersBytes/pageSize follow the largest
					// used size, and freeBytes/cachedBytes/processCount follow the smallest.
					mem.setAvailableBytes(mem.getAvailableBytes()+usedSize);
					mem.setSwapBytes(mem.getSwapBytes()+freeSize);
					mem.setThreadCount(mem.getThreadCount()+useRate);
					mem.setSampleInterval(mem.getSampleInterval()+1);
					if(mem.getUsedBytes()<usedSize){
						mem.setUsedBytes(usedSize);
						mem.setBuffersBytes(freeSize);
						mem.setPageSize(useRate);
					}else if(mem.getFreeBytes()>usedSize){
						mem.setFreeBytes(usedSize);
						mem.setCachedBytes(freeSize);
						mem.setProcessCount(useRate);
					}
				}else{
					mem=new MemModel();
					mem.setName(hostName);
					mem.setTotalBytes(Long.parseLong(token[0]));
					mem.setUsedBytes(usedSize);
					mem.setFreeBytes(usedSize);
					mem.setAvailableBytes(usedSize);
					mem.setCachedBytes(freeSize);
					mem.setBuffersBytes(freeSize);
					mem.setSwapBytes(freeSize);
					mem.setPageSize(useRate);
					mem.setProcessCount(useRate);
					mem.setThreadCount(useRate);
					mem.setLastUpdate(Calendar.getInstance().getTimeInMillis());
				}
				calendar.setTimeInMillis(timeMillis);
				String time=dateFormat.format(calendar.getTime());
				mem.setUnit(time);
				SystemContext.statusMap.put(hostName, mem);
				// Saved under a fresh UUID and removed once the window from lastUpdate has passed.
				if((Calendar.getInstance().getTimeInMillis()-mem.getLastUpdate()) >= saveTimeMillis) {
					//save memory information
					dbOperation.saveMem(mem, UUID.randomUUID().toString());
					SystemContext.statusMap.remove(hostName);					
				}				
				if(!memRate.equals("0")) {
					int alertLevel = Integer.parseInt(memRate);
					if(useRate>=alertLevel) {
						AlertModel alert= new AlertModel();
						alert.setName(hostName);
						alert.setMessage("");
						alert.setLevel(alertLevel);
						alert.setCurrentValue(useRate);
						alert.setTarget(time);
						Object obj = SystemContext.connectionMap.get(hostName);
						if(obj !=null){
							alert.setPriority(2);//alert already raised
						}else {
							alert.setPriority(1);//new alert
						}
						SystemContext.connectionMap.put(hostName, alert);
						alert.setEnabled(true);
					}else {
						if(SystemContext.connectionMap.get(hostName)!=null){
							SystemContext.connectionMap.remove(hostName);
						}
					}	
				}else if(SystemContext.connectionMap.get(hostName)!=null){
					SystemContext.connectionMap.remove(hostName);
				}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Asks an agent for resource data in the given mode and returns its first reply line. An empty
	 * line, end of stream, an unknown host, a refused connection or any other I/O failure all
	 * yield "none", so callers test one value for no data.
	 */
	protected String fetchResource(VOJCSAgent vo, String requestMode){
		Socket socket = null;
		OutputStreamWriter writer = null;
		BufferedReader reader = null;
		String response = null;
		try{
			InetSocketAddress socketAddress = new InetSocketAddress(vo.getOsName(), vo.getPort());
			// Create socket with SSL support if enabled
			if (SystemContext.sslEnabled) {
				SSLSocketWrapper socketWrapper = new SSLSocketWrapper();
				// A non-loopback bind address makes the connection leave from that local address.
				// Port 0 lets the system pick the local port.
				if (SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress()) {
					socket = socketWrapper.createBoundClientSocket(
						vo.getOsName(), vo.getPort(), SystemContext.bindAddress, SystemContext.sslVerifyPeer);
				} else {
					socket = socketWrapper.createClientSocket(
						vo.getOsName(), vo.getPort(),SystemContext.sslVerifyPeer);
				}
			} else {
				socket = new Socket();
				if (SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress())
					socket.bind(new InetSocketAddress(SystemContext.bindAddress, 0));
			}
			// The SSL wrapper returns an already connected socket, so this 5-second connect
			// applies only to the plain socket.
			if(!socket.isConnected()) socket.connect(socketAddress, 5000);
			// Linger with a zero timeout makes close reset the connection instead of shutting down
			// gracefully. Reads wait up to 100 seconds, and a timeout lands in the IOException
			// branch.
			socket.setSoLinger(true, 0);
			socket.setSoTimeout(100000);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			// The mode sits between ":::" separators on one newline-terminated line, and only one
			// reply line is read.
			writer.write("RESOURCE_REQUEST:::"+requestMode+":::"+"\n");
			writer.flush();
			String temp = null;
			if((temp=reader.readLine())!=null) {
				if(!temp.equals("")) {
					response = temp;
				}else {
					response = "none";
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
			// Each stream and the socket are closed separately, so a failure on one close does not
			// stop the others.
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
