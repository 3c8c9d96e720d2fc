/*
 * Asynchronous form of the rolling writer. write wraps each message in a pooled LogMsg, queues it,
 * and submits a shared worker to a single-thread executor, which drains the queue through flush.
 * flush keeps one file open across consecutive messages in the same time bucket and always
 * appends, so the append argument goes unused. A JVM shutdown hook or an explicit close marks the
 * writer closed, stops the executor and drains what is still queued on the calling thread.
 */
package com.lanmeren.common.log;

import com.lanmeren.bd.util.NamedThreadFactory;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadRollingLogWriter extends DefaultRollingLogWriter{
	private class LogWriterWorker implements Runnable{
		@Override
		public void run(){
			//未结束线程前，另外开始的线程不会创建新线程
			if(run.compareAndSet(false, true)){
				if(!isClose ){
					flush(currentQueue);
				}
				run.set(false);
			}
		}
	}
	private class LogMsg implements Cacheable{
		private Long millis;
		private String msg;
		@Override
		public void recycle(){
			millis = null;
			msg = null;
			msgPool.offer(this);
		}
	}
	private ObjectPool<LogMsg> msgPool = new ObjectPool<LogMsg>(){
		@Override
		protected LogMsg createInstance() {
			return new LogMsg();
		}
		@Override
		protected int getPoolLimit() {
			return 10;
		}
	};
	protected Queue<LogMsg> currentQueue = new ConcurrentLinkedQueue<LogMsg>();
	private ExecutorService service;
	/**
	 * volatile so that a close on one thread stops writes on other threads from queuing more
	 * messages.
	 */
	private volatile boolean isClose = false;
	private Runnable worker;
	private AtomicBoolean run;
	private Thread ensureShutdownHook;
	public ThreadRollingLogWriter(String logDirectory,String logNamePrefix, int rollingUnit) {
		super(logDirectory,logNamePrefix,rollingUnit);
		service = Executors.newSingleThreadExecutor(new NamedThreadFactory("logwriter-worker",true));
		run = new AtomicBoolean(false);
		worker = new LogWriterWorker();
		ensureShutdownHook = new Thread("logwriter-shutdownhook"){
			@Override  
	        public void run() {
				isClose = true;
	        	service.shutdownNow();
	        	flush(currentQueue);
	        	msgPool.empty();
	        }
		};
		Runtime.getRuntime().addShutdownHook(ensureShutdownHook);
	}
	
	public ThreadRollingLogWriter(String logDirectory,String logNamePrefix){
		this(logDirectory,logNamePrefix,Calendar.DAY_OF_MONTH);
	}
	
	@Override
	public void write(long millis, String msg, boolean append) {
		// Once the writer is closed, messages are dropped without notice.
		if(!isClose){
			LogMsg log = msgPool.poll();
			log.msg = msg;
			log.millis= millis;
			currentQueue.offer(log);
			try{
				// If the executor rejects the task, the message is already queued and stays there.
				service.execute(worker);
			}catch(RuntimeException e){
				Log.warn("cannot start logging thread.",e);
				return;
			}
		}
	}
	
	/**
	 * Synchronized so the worker, the shutdown hook and close never write at the same time. Each
	 * message is recycled in finally whether or not its write succeeded, and the last open writer
	 * is closed on exit.
	 */
	private synchronized void flush(Queue<LogMsg> currentQueue) {
		BufferedWriter outputStream  = null ;
		String rollingName = null;
		try{
			LogMsg log = currentQueue.poll();
			while(log != null) {
					try{
						String rolling  =  LogUtils.rolling(log.millis, rollingUnit);
						// A new bucket name closes the current file and opens the next one.
						// Messages in the same bucket reuse the open writer.
						if(!rolling.equals(rollingName)){
							rollingName = rolling;
							if( null != outputStream) {
								closeWriter(outputStream);
							}
							//对于Thread不管同步还是异步，都需要追加日志文件
							outputStream = getOutputStream(createRollingFile(LogUtils.rolling(log.millis, rollingUnit)) , true);
						}
						if(null != outputStream) {
							outputStream.write(log.msg);
						}
					}catch(IOException | RuntimeException e){
						Log.warn("unable to write log file.",e);
					}finally{
						log.recycle();
					}
				log = currentQueue.poll();
			}
		}finally{
			if( null != outputStream) {
				closeWriter(outputStream);
			}
		}
	}
	/**
	 * Removes the hook first so shutdown does not drain a second time. The isClose check means
	 * repeated calls do nothing more.
	 */
	public void close(){
		Runtime.getRuntime().removeShutdownHook(ensureShutdownHook);
		if(!isClose){
			isClose = true;
			service.shutdownNow();
			flush(currentQueue);
			msgPool.empty();
		}
		
	}
}
