/*
 * Runs one server command chosen by a command-line flag. A "-start" flag boots the RPC listener in
 * this process, then the subclass's doStart, which sets the shared serverStatus. The other flags
 * open short RPC sessions to the same ip and port and call the do methods or getStatus on the
 * running server through an INetService proxy. The ip and port must be set through the setters or
 * the server.ip and server.port system properties before executeCommand runs.
 */
package com.lanmeren.netservice;

import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.tcprpc.RpcServer;
import com.lanmeren.tcprpc.RpcSession;

import java.net.BindException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NetServerService extends RpcServer implements INetService {

    private final Logger _log = LoggerFactory.getLogger(NetServerService.class);

    /**
     * This field is static, so every instance shares one value, and it stays null until sysStart
     * assigns it.
     */
    public static ServerStatus serverStatus;
    protected String serviceName = null;
    protected String ip;
    protected String port;

	public void executeCommand(String cmd){	
        // The fallback replaces both fields whenever either is missing. So if setIp was called but
        // port is null, ip is overwritten by the server.ip property, which may itself be null.
        if( ip == null || port == null ){
            ip = System.getProperty("server.ip");
            port = System.getProperty("server.port");
        }
        if( ip == null || port == null ){
          	_log.warn("Please set server ip and port.");
        }else{
           	// Flags must match exactly and case-sensitively, and a null cmd throws
           	// NullPointerException here.
           	if(cmd.equals("-start")) {
        		sysStart();
        	}else if(cmd.equals("-stop")) {
        		askStop();
        	}else if(cmd.equals("-reloadConfig")) {
        		askReload();
        	}else if(cmd.equals("-status")) {
        		askStatus();
			}else {
        		_log.error("Instruction Error.");
        	}
        	
        }
	}

	public boolean sysStart(){
        try {
            _log.info("============ NetServer System Information ============");
            _log.info("OS Name:      " + System.getProperty("os.name"));
            _log.info("OS Version:   " + System.getProperty("os.version"));
            _log.info("OS Arch:      " + System.getProperty("os.arch"));
            _log.info("java version: " + System.getProperty("java.version"));
            _log.info("java Vendor:  " + System.getProperty("java.vendor"));

            _log.info("======================================================");
            
            _log.info("Start the server service.");
        	_log.info("ip   = " + ip);
        	_log.info("port = " + port);

            // The status reads PROCESSING during startup and is replaced by doStart's result only
            // after the listener is up.
            serverStatus = ServerStatus.PROCESSING;
            
            startTimeoutService();
            
            // The order here is handler registration, then start on ip and port, then doStart. A
            // non-numeric port makes Integer.valueOf throw, and the generic catch below handles
            // it.
            setRpcHandler(INetService.class, getClass());        	
            start(ip, Integer.valueOf(port));

            serverStatus = doStart();
            // The hook runs when the JVM shuts down. It calls doStop only when serviceName equals
            // "DISSERVER", and the literal on the left keeps a null serviceName from throwing.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                	if( "DISSERVER".equals(serviceName) ) {
                		doStop();
                	}
                    _log.info("Shutdown the server service complete.");
                }
            });
            return true;
        } catch (final BindException e) {
            _log.error("The server port alerdy binding", e);
            System.exit(1);
            return false;
        } catch (final Exception e) {
            _log.error("Unable to start server", e);
            System.exit(1);
        	return false;
        }
	}
	
	public boolean askStop(){
      try {
        	_log.info("Stop the server service.");
        	_log.info("ip   = " + ip);
        	_log.info("port = " + port);

            // Stopping takes two steps: a proxied doStop call, then a second, separate session
            // that sends the plain text "stop".
            RpcSession session = new RpcSession(ip, Integer.valueOf(port));
            session.setKeepAlive(false);
            INetService receptService = session.getService(INetService.class, InstanceType.Singleton);// 利用这个RPC会话创建一下受激接口实例            
            receptService.doStop();
            new RpcSession(ip, Integer.valueOf(port)).send("stop");
        } catch (Exception e) {
            // Failures in the ask methods print to standard error instead of the logger and return
            // false.
            e.printStackTrace();
            return false;
        }
		return true;
	}

    public boolean askReload(){
        try {
        	_log.info("reload the server service config.");
        	_log.info("ip   = " + ip);
        	_log.info("port = " + port);

            RpcSession session = new RpcSession(ip, Integer.valueOf(port));
            session.setKeepAlive(false);
            INetService receptService = session.getService(INetService.class, InstanceType.Singleton);
            receptService.doReload();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
		return true;
    }
    
    public boolean askStatus() {
    	try {
    		RpcSession session = new RpcSession(ip, Integer.valueOf(port));
            session.setKeepAlive(false);
            INetService receptService = session.getService(INetService.class, InstanceType.Singleton);
            // The status is the ServerStatus code, so 1 means RUNNING and 2 means PROCESSING.
            int status = receptService.getStatus();
            System.out.println("status : "+status);
    	} catch (Exception e) {
          e.printStackTrace();
          return false;
    	}
		return true;
    }
    
    
	@Override
	public int getStatus() {
		// This reads the static field, so it reports whatever sysStart last stored.
		return serverStatus.status;
	}

	@Override
    public abstract ServerStatus doStart();

	@Override
    public abstract void doStop();
    
	@Override
    public abstract void doReload();

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
