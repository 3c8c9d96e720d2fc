/*
 * Launches BDMain as a separate java process and talks to it over RPC. start builds the java
 * command from JRE_HOME or JAVA_HOME and passes the server settings through environment variables.
 * monitor then drains the child's stdout and stderr into buffers on two pool threads. invoke,
 * isBDMainAlive and ensureBDMainTerminated each open a short session to the child. close destroys
 * the process and removes the shutdown hook that would otherwise do so when the JVM exits.
 */
package com.lanmeren.bd.server;

import com.lanmeren.bd.BDConstant;
import com.lanmeren.bd.util.BDUtil;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.tcprpc.RpcSession;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BDRpcServer implements Closeable{

	private Process process;
	private ExecutorService service;
	/**
	 * Registered in the constructor, so every instance holds a JVM shutdown hook until close
	 * removes it.
	 */
	private Thread ensureServerShutdownHook = new Thread(){
		public void run(){ closeMain(); }
	};

	private StringBuilder outputLog;
	private StringBuilder errorLog;

	private class ProcessLogTask implements Runnable{

		private BufferedReader reader;
		private StringBuilder output;

		private ProcessLogTask(InputStream in, StringBuilder output){
			this.reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
			this.output = output;
		}

		@Override
		public void run() {
			try{
				String line = null;
				// Runs until the stream ends, which happens when the child exits or is destroyed;
				// read errors end the loop silently.
				while ((line = reader.readLine()) != null) {
					// Appends under the buffer's lock so that text() sees whole lines.
					synchronized (output) {
						output.append(line);
						output.append("\n");
					}
					if (BDConstant.debug)
						System.out.println(line);
				}
			}
			catch (UnsupportedEncodingException e) { }
			catch (IOException e1) { }
			finally{
				if(null != reader)
					try {
						reader.close();
					} catch (IOException e) {}
			}
		}

	}

	public BDRpcServer(){
		Runtime.getRuntime().addShutdownHook(ensureServerShutdownHook);
	}

	public void start(String ip, int port, int timeout, String userDir, String classPath, String dynamicClasspath,
			String handlerInterfaceClass,
			String handlerConcreteClass) throws Exception{
		StringBuilder sb = new StringBuilder();
		// JRE_HOME takes precedence over JAVA_HOME; with neither set, the bare command java is
		// resolved from the PATH.
		String javaBinPath = BDUtil.parse(System.getenv("JRE_HOME"), "");
		if (javaBinPath.isEmpty())
			javaBinPath = BDUtil.parse(System.getenv("JAVA_HOME"), "");
		if (!javaBinPath.isEmpty()){
			sb.append(javaBinPath).append(File.separatorChar).append("bin").append(File.separatorChar);
		}
		sb.append("java");

		ProcessBuilder pb = new ProcessBuilder();
		List<String> cmd = new ArrayList<String> ();
		cmd.add(sb.toString());
		cmd.add("-cp");
		cmd.add(classPath);
		cmd.add("com.lanmeren.bd.server.BDMain");

		// -debug comes after the main class, so BDMain receives it as a program argument.
		if (BDConstant.debug)
			cmd.add("-debug");

		pb.command(cmd);

		File workingDirectory = new File(userDir);
		// A missing or non-directory userDir leaves the child in this process's working directory.
		if (workingDirectory.exists() && workingDirectory.isDirectory())
			pb.directory(workingDirectory);

		Map<String, String> env = pb.environment();
		// These keys match what BDMain.init reads. The environment map rejects null values, so
		// every argument must be non-null.
		env.put("trinity.bd.serverip", ip);
		env.put("trinity.bd.serverport", Integer.toString(port));
		env.put("trinity.bd.timeout", Integer.toString(timeout));
		env.put("trinity.bd.classloader.lib", dynamicClasspath);
		env.put("trinity.bd.handler.interface", handlerInterfaceClass);
		env.put("trinity.bd.handler.concrete", handlerConcreteClass);

		process = pb.start();
	}

	public void start(String ip, int port, int timeout, String userDir, String classPath, String dynamicClasspath,
			String handlerInterfaceClass) throws Exception{
		// An empty concrete class makes the child find the implementation through ServiceLoader
		// when a dynamic classpath is given.
		start(ip, port, timeout, userDir, classPath, dynamicClasspath, handlerInterfaceClass, "");
	}

	private void initThreadService(){
		if (service == null)
			service = Executors.newFixedThreadPool(2);
	}

	public void monitor(){
		// Only the first call after start does anything, because service stays non-null
		// afterwards. The buffers are created here, so the message getters return empty text
		// before this runs.
		if (null != process && service == null){
			initThreadService();
			service.execute(new ProcessLogTask(process.getInputStream(), outputLog = new StringBuilder() ));
			service.execute(new ProcessLogTask(process.getErrorStream(), errorLog = new StringBuilder() ));
		}
	}

	@SuppressWarnings("unchecked")
	public <T, R> R invoke(
			String ip, int port, Class<T> parent, String invokeMethodName,
			Class<?>[] parameterTypes, Object ... args
			) throws Exception{
		R retureValue = null;
		RpcSession session = null;
		try{
			// The method is looked up on the interface by name and exact parameter types, then
			// invoked on the service object the session returns. The result is cast to R
			// unchecked, so a wrong R fails only where the caller uses it.
			Method m = parent.getDeclaredMethod(invokeMethodName, parameterTypes);
			m.setAccessible(true);

			session = new RpcSession(ip, port);
			session.setKeepAlive(false);

			T t = session.getService(parent, InstanceType.ThreadLocal);
			retureValue = (R) m.invoke(t, args);
		}
		catch (Exception e) {
			throw e;
		}
		finally{
			// Keep-alive is off and the session is closed after each call, so every invoke makes a
			// new connection.
			if (null!=session) try { session.close();} catch (Exception e){}
		}
		return retureValue;
	}

	public Boolean isBDMainAlive(
			String ip, int port
			) {
		// Any failure, including nothing listening on the port, yields false.
		Boolean retureValue = Boolean.FALSE;
		RpcSession session = null;
		try{
			session = new RpcSession(ip, port);
			session.setKeepAlive(false);

			IBDCmdService service = session.getService(IBDCmdService.class, InstanceType.ThreadLocal);
			retureValue = service.isAlive();
		}
		catch (Exception e) {
		}
		finally{
			if (null!=session) try { session.close();} catch (Exception e){}
		}
		return retureValue;
	}

	/** The text a log buffer holds so far, read under the lock its reader thread appends with. */
	private static String text(StringBuilder log){
		if (log == null)
			return "";
		synchronized (log) {
			return log.toString();
		}
	}

	public String getOutputMessage(){
		return text(outputLog);
	}

	public String getErrorMessage(){
		// Keeps only the stderr lines that contain ERROR or SEVERE in any case, each prefixed with
		// a newline; for example "x\nsevere: y" returns "\nsevere: y".
		String[] errors = text(errorLog).split("\n");
		StringBuilder output = new StringBuilder();

		for(String error:errors){
			String u = error.toUpperCase();
			if(u.matches("^.*(ERROR|SEVERE).*$")){
				output.append("\n").append(error);
			}
		}
		return output.toString();
	}

	public void close(){
		closeMain();
		// removeShutdownHook throws IllegalStateException if the JVM is already shutting down.
		Runtime.getRuntime().removeShutdownHook(ensureServerShutdownHook);
	}

	protected void closeMain(){
		// Also run from the shutdown hook. It shuts the pool down without waiting and destroys the
		// child, and nulling process makes a second call only repeat the pool shutdown.
		if (null != service)
			service.shutdown();

		if (null != process){
			process.destroy();
			process = null;
		}
	}

	/**
	 * Asks the child over RPC to exit with status 0 and ignores every error. The process field is
	 * left as is; close clears it.
	 */
	public  void ensureBDMainTerminated(
			String ip, int port
			){
		RpcSession session = null;
		try{
			session = new RpcSession(ip, port);
			session.setKeepAlive(false);

			IBDCmdService service = session.getService(IBDCmdService.class, InstanceType.ThreadLocal);
			service.stop();
		}
		catch (Exception e) {
		}
		finally{
			if (null!=session) try { session.close();} catch (Exception e){}
		}
	}
}
