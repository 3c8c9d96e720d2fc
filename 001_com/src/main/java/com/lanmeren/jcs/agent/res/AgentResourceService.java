/*
 * Samples system CPU idle and physical memory on a daemon thread and sends them to the agent
 * server as a JSON-like UDP datagram. service() starts the loop thread. Its run() builds a
 * two-thread pool, then after each 100 ms sleep checks two independent timers. One timer queues a
 * ResourceWorker that copies ResourceMonitor readings into shared atomic fields. The other queues
 * a PublishWorker that formats those fields and sends them. A ReentrantLock makes refresh and
 * getMessage see all four fields from one sample, and halt() stops the loop and shuts the pool
 * down.
 */
package com.lanmeren.jcs.agent.res;

import com.lanmeren.jcs.agent.JCSAgentInfoProtocol;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.utility.DaemonThreadFactory;
import com.lanmeren.jcs.agent.utility.PropertyReader;

import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public class AgentResourceService implements Runnable{
	
	private static final String JCS_AGENT_RESOURCE_INTERVAL_SECOND = "JCS_AGENT_RESOURCE_INTERVAL_SECOND";
	private static final String JCS_AGENT_RESOURCE_PUBLISH_INTERVAL_SECOND = "JCS_AGENT_RESOURCE_PUBLISH_INTERVAL_SECOND";
	
	private static final String JCS_AGENT_RESOURCE_METHOD = "JCS_AGENT_RESOURCE_METHOD";
	private static final String JCS_AGENT_RESOURCE_METHOD_SIGAR = "sigar";
	private static final String JCS_AGENT_RESOURCE_METHOD_JMX = "jmx";
	
	private static final String RESOURCE_WORKER_NAME = "resource-worker";
	
	private Thread th;
	
	private ThreadPoolExecutor threadPool;
	
	private LinkedBlockingQueue<Runnable> threadPoolQueue;
	
	private AtomicBoolean run;
	private AtomicLong currentTimeMillis;
	/**
	 * Holds NaN until the first refresh, and getMessage then reports busy as NaN as well.
	 */
	private AtomicReference<Double> systemCpuIdle;
	private AtomicLong totalMemory;
	private AtomicLong usedMemory;
	
	private DecimalFormat decimalFormat;
	
	/**
	 * Created in init on the loop thread; held by both refresh and getMessage so a message never
	 * mixes values from two samples.
	 */
	private ReentrantLock lock;
	
	class PublishWorker implements Runnable {

		@Override
		public void run() {
			try {
				sendUdp();
				JCSLog.log(5, ResourceWorker.class, "publish resource completed");
			} catch (Throwable e) {
				JCSLog.error(PublishWorker.class, e);
			}
			
		}
		
		private void sendUdp() throws Exception {
			String serverIp = JCSAgentInfoProtocol.getServerIp();
			// Without a destination the send is skipped quietly, and the next publish tick tries
			// again.
			if(null == serverIp || "".equalsIgnoreCase(serverIp)) {
				JCSLog.log(3, PublishWorker.class, "empty serverIp");
				return;
			}
			
			int serverUdpPort = JCSAgentInfoProtocol.getServerUdpPort();
			if(serverUdpPort < 1) {
				JCSLog.log(3, PublishWorker.class, "empty serverUdpPort");
				return;
			}
			
			String message = getMessage();
			
			// getMessage returns an empty string when the agent uid is missing, which cancels this
			// send.
			if("".equalsIgnoreCase(message)) {
				return;
			}
			
			DatagramSocket socket = null;
			
			try {

				// Encodes with the platform default charset.
				byte[] buf = message.getBytes();
				socket = new DatagramSocket();
				InetAddress address = InetAddress.getByName(serverIp);
				
				DatagramPacket packet = 
				  new DatagramPacket(buf, buf.length, address, serverUdpPort);
				socket.send(packet);
			
			} finally {
				
				if(socket != null) {
					socket.close();
					socket = null;
				}
			}
		}
	}
	
	/**
	 * Every queued worker reads through the single monitor instance created in run().
	 */
	class ResourceWorker implements Runnable {
		
		private final ResourceMonitor monitor;
		
		ResourceWorker(ResourceMonitor monitor) {
			this.monitor = monitor;
		}
		
		@Override
		public void run() {
			try{
				refresh(monitor);
				JCSLog.log(5, ResourceWorker.class, "refresh resource completed");
			} catch (Throwable e) {
				JCSLog.error(ResourceWorker.class, e);
			}
		}
	}
	
	private void init() {
		// service() always sets run before starting the thread, so this only creates it when run()
		// is called directly.
		if(null == this.run) {
			this.run = new AtomicBoolean(true);
		}
		
		this.threadPoolQueue = new LinkedBlockingQueue<Runnable>();
		// Core and maximum are both 2. Tasks are offered straight to the queue instead of going
		// through execute, so worker threads exist only because the scheduling methods prestart
		// them.
		this.threadPool = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, threadPoolQueue, 
				new DaemonThreadFactory(RESOURCE_WORKER_NAME));
		
		this.lock = new ReentrantLock();
		
		// Two decimals rounded down: idle 12.345 gives busy 87.655, formatted as "87.65".
		this.decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		this.decimalFormat.setRoundingMode(RoundingMode.DOWN);
		
		this.currentTimeMillis = new AtomicLong(0);
		this.systemCpuIdle = new AtomicReference<Double>(Double.NaN);
		this.totalMemory = new AtomicLong(0);
		this.usedMemory = new AtomicLong(0);
	}

	public void service() {
		this.run = new AtomicBoolean(true);
		this.th = new Thread(this);
		this.th.setDaemon(true);
		this.th.setName("Resource Monitor");
		this.th.start();
	}
	
	/**
	 * Expects service() to have run first, since that is where run is assigned.
	 */
	public void halt() {
		this.run.set(false);
		
		try {
			if(this.th != null) {
				// The interrupt cuts the 100 ms sleep short, so the loop sees run as false without
				// waiting.
				this.th.interrupt();
			}
		} catch (Exception e) {
			
		} finally {
			
			if(null != this.threadPool) {
				this.threadPool.shutdown();
				// Nulling the pool and queue makes the scheduling methods return early on any
				// remaining loop pass.
				this.threadPool = null;
			}
			
			if(null != this.threadPoolQueue) {
				this.threadPoolQueue.clear();
				this.threadPoolQueue = null;
			}
			
		}
	}
	
	public boolean isAlive() {
		if(th == null) {
			return false;
		}
		return th.isAlive();
	}
	
	@Override
	public void run() {
		init();
		// Properties are read in seconds. Missing, unparseable or non-positive values fall back to
		// 2 s for sampling and 10 s for publishing.
		long monitorIntervalMillis = getPropertyMillis(JCS_AGENT_RESOURCE_INTERVAL_SECOND, 2, TimeUnit.SECONDS);
		long publishIntervalMillis = getPropertyMillis(JCS_AGENT_RESOURCE_PUBLISH_INTERVAL_SECOND, 10, TimeUnit.SECONDS);
		
		int count = 0;
		// With MIN_VALUE plus an interval still far below the current time, both timers fire on
		// the first pass.
		long lastMonitorTimeMillis = Long.MIN_VALUE;
		long lastPublishTimeMillis = Long.MIN_VALUE;
		
		ResourceMonitor monitor = new ResourceMonitorOshiImpl();
		while(this.run.get()) {
			long currentTimeMillis = System.currentTimeMillis();
			
			// Re-reads the intervals every 101 passes, about every 10 seconds, so property changes
			// take effect without a restart.
			if(count > 100) {
				monitorIntervalMillis = getPropertyMillis(JCS_AGENT_RESOURCE_INTERVAL_SECOND, 2, TimeUnit.SECONDS);
				publishIntervalMillis = getPropertyMillis(JCS_AGENT_RESOURCE_PUBLISH_INTERVAL_SECOND, 10, TimeUnit.SECONDS);
				count = 0;
			} else {
				count++;
			}
			
			lastMonitorTimeMillis = updateResourceStatistics(currentTimeMillis, lastMonitorTimeMillis, monitorIntervalMillis, monitor);
			lastPublishTimeMillis = publishResourceStatistics(currentTimeMillis, lastPublishTimeMillis, publishIntervalMillis);
			
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {}
		}
		// The monitor is closed only after the loop exits, and queued workers may still hold it.
		monitor.close();
	}
	
	private void refresh(ResourceMonitor monitor) {
		lock.lock();
		
		try{
			double cpuIdle = monitor.getSystemCpuIdle();
			long total = monitor.getTotalPhysicalMemory();
			long used = monitor.getUsedPhysicalMemory();
			
			currentTimeMillis.set(System.currentTimeMillis());
			systemCpuIdle.set(cpuIdle);
			totalMemory.set(total);
			usedMemory.set(used);
		}finally {
			lock.unlock();
		}
	}
	
	private String getMessage() {
		String agentuid = JCSAgentInfoProtocol.getAgentUid();
		if(null == agentuid || "".equalsIgnoreCase(agentuid)) {
			JCSLog.log(3, PublishWorker.class, "empty agentuid");
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		
		lock.lock();
		
		try {
			double idle = systemCpuIdle.get();
			double busy;
			if(Double.isNaN(idle)) {
				busy = Double.NaN;
			} else {
				// Clamps so busy never goes negative when idle reads 100 or more.
				if(idle >= 100){
					busy = Double.parseDouble(decimalFormat.format(0.0));
				} else {
					busy = Double.parseDouble(decimalFormat.format(100 - idle));
				}
			}
			
			// Idle is appended unrounded while busy is the rounded value; the timestamp is the
			// time of the last refresh, not of this send.
			builder.append('{').append("\"agentuid\":\"").append(agentuid).append("\",")
			.append("\"cpu idle\":").append(idle).append(",")
			.append("\"cpu busy\":").append(busy).append(",")
			.append("\"total memory\":").append(totalMemory.get()).append(",")
			.append("\"used memory\":").append(usedMemory.get()).append(",")
			.append("\"timestamp\":").append(currentTimeMillis.get())
			.append("}");
			
			return builder.toString();
		} finally {
			lock.unlock();
		}
	}
	
	private long getPropertyMillis(String property, long sourceDefaultValue, 
			TimeUnit sourceUnit) {
		try {

			long propertyValue = Long.parseLong(PropertyReader.getProperty(property));
			sourceDefaultValue = propertyValue > 0 ? propertyValue : sourceDefaultValue;
		} catch (Exception e) {
			//use default value if error
		}
		// For example, the property "5" gives 5000 ms, and "0" falls back to the default 2, giving
		// 2000 ms.
		return TimeUnit.MILLISECONDS.convert(sourceDefaultValue, sourceUnit);
	}
	
	private long updateResourceStatistics(long currentTimeMillis, long lastMonitorTimeMillis, 
			long monitorIntervalMillis, ResourceMonitor monitor) {
		ThreadPoolExecutor threadPool = this.threadPool;
		LinkedBlockingQueue<Runnable> threadPoolQueue = this.threadPoolQueue;
		if(null == threadPool || null == threadPoolQueue) {
			return lastMonitorTimeMillis;
		}
		// Strict comparison: with a 2000 ms interval a new sample is queued only once more than
		// 2000 ms have passed.
		if(currentTimeMillis > lastMonitorTimeMillis + monitorIntervalMillis) {
			try {
				Error err = null;
				
				try {
					
					// Needed because offer bypasses execute, which would otherwise start threads;
					// with no running core thread, queued workers would never run.
					if(threadPool.getPoolSize() < threadPool.getCorePoolSize() ) {
						threadPool.prestartCoreThread();
					}
					
					threadPoolQueue.offer(new ResourceWorker(monitor));
				} catch (Error e) {
					err = e;
				}
				
				if(err != null) {

					JCSLog.log(3,  AgentResourceService.class, 
							"resource monitor error: " + (err == null ? "unknown error" : err.getClass().getSimpleName() + ": " + err.getMessage()));
				}
				
			} finally {
				// The timestamp advances even when queuing threw an Error, so a failure waits a
				// full interval instead of repeating every 100 ms.
				lastMonitorTimeMillis = currentTimeMillis;
			}
		}
		
		return lastMonitorTimeMillis;
	}
	
	private long publishResourceStatistics(long currentTimeMillis, long lastPublishTimeMillis,
			long publishIntervalMillis) {
		ThreadPoolExecutor threadPool = this.threadPool;
		LinkedBlockingQueue<Runnable> threadPoolQueue = this.threadPoolQueue;
		if(null == threadPool || null == threadPoolQueue) {
			return lastPublishTimeMillis;
		}
		// Same scheduling as sampling. A publish may send values that are up to one sampling
		// interval old, or initial zeros and NaN before the first refresh.
		if(currentTimeMillis > lastPublishTimeMillis + publishIntervalMillis) {
			try {
				Error err = null;
				
				try {
					
					if(threadPool.getPoolSize() < threadPool.getCorePoolSize() ) {
						threadPool.prestartCoreThread();
					}
					
					threadPoolQueue.offer(new PublishWorker());
				} catch (Error e) {
					err = e;
				}
				
				if(err != null) {

					JCSLog.log(3,  AgentResourceService.class, 
							"resource monitor publish error: " + (err == null ? "unknown error" : err.getClass().getSimpleName() + ": " + err.getMessage()));
				}
				
			} finally {
				lastPublishTimeMillis = currentTimeMillis;
			}
		}
		
		return lastPublishTimeMillis;
	}
	
}
