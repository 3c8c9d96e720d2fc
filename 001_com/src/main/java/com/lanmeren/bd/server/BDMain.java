/*
 * Entry point of a child process that serves RPC handlers. init reads its settings from
 * environment variables and loads the RpcServer and handler classes, either through a loader over
 * the listed jars or from the normal class path. It registers the command service plus the
 * requested handler and arms a self-exit timer. start then binds the server, and main runs both
 * and adds a shutdown hook that closes the server.
 */
package com.lanmeren.bd.server;

import com.lanmeren.bd.util.BDClassUtil;
import com.lanmeren.bd.util.BDUtil;
import com.lanmeren.tcprpc.RpcServer;

import java.io.Closeable;
import java.io.IOException;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BDMain implements Closeable {

	private RpcServer server;
	private String ip;
	private int port;
	private int timeout;

	private void printInfo(String msg){
		long milli = System.currentTimeMillis();
		System.out.printf("[%tF %tT][INFO] %s\n", milli, milli, msg);
	}

	private void printError(String msg){
		long milli = System.currentTimeMillis();
		System.err.printf("[%tF %tT][ERROR] %s\n", milli, milli, msg);
	}

	@SuppressWarnings("unchecked")
	public void init() throws Exception {
		// Fallbacks passed here: localhost, port 19100 and a 60 second timeout, with empty strings
		// for the loader path and the class names.
		ip = BDUtil.parse(System.getenv("trinity.bd.serverip"), "localhost");
		port = BDUtil.parse(System.getenv("trinity.bd.serverport"), Integer.valueOf(19100));
		timeout = BDUtil.parse(System.getenv("trinity.bd.timeout"), Integer.valueOf(60));
		String classloaderPath = BDUtil.parse(System.getenv("trinity.bd.classloader.lib"), "");
		String interfaceClzName = BDUtil.parse(System.getenv("trinity.bd.handler.interface"), "");
		String concreteClzName  = BDUtil.parse(System.getenv("trinity.bd.handler.concrete"), "");

		printInfo(String.format("BDMain will run on [%s:%d]", ip, port));
		printInfo(String.format("BDMain classpath at [%s]", classloaderPath));
		// The ServiceLoader lookup happens only when a loader path is set; without one, the
		// concrete name goes straight to Class.forName.
		if (concreteClzName.isEmpty() ){
			printInfo(String.format("BDMain is using Service Locator Pattern for [%s]", interfaceClzName));
		}

		Class<?> interfaceClz = null;
		Class<?> concreteClz = null;
		try{

			if (!classloaderPath.isEmpty()){
				String[] urlString = classloaderPath.split(",");
				ClassLoader cl = BDClassUtil.createJarClassLoader(Thread.currentThread().getContextClassLoader(), urlString);

				// The server instance comes from the jar loader and gets that loader as its
				// context loader.
				server = (RpcServer) cl.loadClass(RpcServer.class.getName()).newInstance();
				server.setContextClassLoader(cl);

				interfaceClz = cl.loadClass(interfaceClzName);
				if (concreteClzName.isEmpty()) {
					ServiceLoader<?> ldr = ServiceLoader.load(interfaceClz, cl);
					// The first non-null provider wins and any others are ignored.
					for (Object spi : ldr) {
						if (spi != null) {
							concreteClz = spi.getClass();
							concreteClzName = concreteClz.getName();
							break;
						}
					}
					if (null == concreteClz)
						throw new ClassNotFoundException(String.format("cannot found [%s] service implement class", interfaceClzName));
				}else{
					concreteClz = cl.loadClass(concreteClzName);
				}
			}
			else{
				server = new RpcServer();
				interfaceClz = Class.forName(interfaceClzName);
				concreteClz = Class.forName(concreteClzName);
			}
			// The command service is registered alongside, so a caller can probe this process with
			// isAlive or end it with stop.
			addHandler(IBDCmdService.class, BDMainCmdService.class);
			addHandler(interfaceClz, concreteClz);
			printInfo(String.format("BDMain runs handler [%s]:[%s]", interfaceClzName, concreteClzName));
		}
		catch (ClassNotFoundException cnfe){
			throw cnfe;
		}
		catch (Exception e) {
			String msg = String.format("[ERROR] unable initalize the server at [%s:%d] due to [%s]", ip, port, e.getMessage());
			printError(msg);
			throw new Exception(msg);
		}
		finally{
			// The timer is armed even when init fails.
			startTimeoutMonitor(timeout);
		}
	}

	public void start() throws Exception{
		// With a null server (never initialized, or already closed) this does nothing.
		if (null != server)
			try {
				server.start(ip, port);
				printInfo("service started");
				server.startTimeoutService();
			} catch (Exception e) {
				String msg = String.format("[ERROR] unable start the server at [%s:%d] due to [%s]", ip, port, e.getMessage());
				printError(msg);
				throw new Exception(msg);
			}
	}

	private void startTimeoutMonitor(int timeoutSecond){
		// Zero or negative disables the timer. Otherwise one scheduled task prints an error and
		// calls System.exit(2) after that many seconds, for example 60 by default, whether or not
		// requests are being served.
		if (timeoutSecond <=0){
			printInfo("service will not terminate by itself");
			return;
		}
		ScheduledExecutorService timeoutService = Executors.newSingleThreadScheduledExecutor();
		timeoutService.schedule(new Runnable() {
			public void run() {
				printError(String.format("service terminate for timeout error"));
				System.exit(2);
			}
		}, timeoutSecond, TimeUnit.SECONDS);
		printInfo(String.format("service will terminate in [%d] second", timeoutSecond));
	}

	private <T> void addHandler(Class<T> inter, Class<?> concrete){
		// asSubclass throws ClassCastException when the concrete class does not implement the
		// interface; inside init this becomes a plain Exception.
		server.setRpcHandler(inter, concrete.asSubclass(inter));
	}

	public synchronized void close(){
		// Being synchronized and nulling the field makes a second call a no-op, for example the
		// shutdown hook running after an explicit close. Failures to stop are swallowed.
		if (null != server){
			try {
				server.stopServer();
				printInfo("service stopped");
			} catch (IOException e) {
				// ignored
			} finally {
				server = null;
			}
		}
	}

	public static void main(String[] args){
		final BDMain server = new BDMain();
		try {
			server.init();
			server.start();
			// The hook is added only after a successful start, so a failure exits with status 1
			// without closing.
			Runtime.getRuntime().addShutdownHook(new Thread(){
				public void run(){ server.close(); }
			});
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
