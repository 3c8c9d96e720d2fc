/*
 * Runs a TCP or SSL command listener for the agent. init binds the server socket and must be
 * called before run, whose loop accepts connections and hands each one to a daemon thread running
 * AgentComms. AgentComms checks the peer address against SystemContext.allowIP and then calls
 * service. service reads UTF-8 lines, passes each to one JCSAgentServiceProtocol and writes back
 * its replies until the protocol reaches stage 3, where a system command, job or other reply ends
 * the exchange. m_nCurrentStatus and m_bStopFlag are shared across all connection threads; stop
 * sets the flag and closes the socket, which ends the accept loop.
 */
package com.lanmeren.jcs.agent;

import com.lanmeren.jcs.agent.jna.JNATmpCleaner;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.runner.AgentRunner;
import com.lanmeren.jcs.agent.sslsocketwrapper.SSLSocketWrapper;
import com.lanmeren.jcs.agent.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class JCSAgentService implements Runnable
{
	//Server state
	private final int StatusUnknown = 0;
	private final int StatusRunning = 1;
	private final int StatusSuspend = 2;
	public static  Calendar calendar;
	/**
	 * Read by the accept loop and set only by stop; it also tells an IOException caused by closing
	 * the socket apart from a real accept failure.
	 */
	private AtomicBoolean m_bStopFlag = new AtomicBoolean(false);
	/**
	 * Static, so shared by all instances; the constructor clears it and init sets it only after
	 * the socket is bound.
	 */
	public static String m_sServerIp;
	public static Integer m_nServerPort;
	private ServerSocket m_socket = null;
	/**
	 * Volatile because connection threads write it (suspend, resume) and other connection threads
	 * read it (status); the accept loop itself never reads it.
	 */
	private volatile int m_nCurrentStatus = StatusUnknown;
	
	class AgentComms implements Runnable{	
		private Socket s =null;
		public AgentComms(Socket server){
			this.s =  server;
		}
		@Override
		public void run() {
			try{
				boolean accept = false;
				// A null or empty allow list accepts every peer.
				if (SystemContext.allowIP == null || SystemContext.allowIP.size() == 0) {
					accept = true;
				}
				else {
					// Limit only accept spec. command line sender
					for (String ip: SystemContext.allowIP) {
						if (s.getInetAddress().getHostAddress().matches(ip)) {
							accept = true;
							break;
						}
					}
				}
				
				if(accept)
				{
					JCSLog.log(2, JCSAgentService.class, "JCSAgent socket connection has been accepted, with info : "+s.toString()+" .");
					// With a 30-second read timeout, a silent client makes readLine throw, so
					// service logs the error and closes the connection instead of holding the
					// thread forever.
					s.setSoTimeout(30000);
					s.setTcpNoDelay(true);	
					service(s);
				}
				else
					JCSLog.info(JCSAgentService.class, "JCSAgent TCP socket connection has been rejected, with info : "+s.toString()+" .");

			}catch (RuntimeException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// service already closes the socket; calling close again on a closed socket has no
				// effect, so this also covers the rejected path.
				if (s != null)
					try {s.close();} catch (IOException e) {}
			}
			
		}
		
		
	}
 
	public JCSAgentService() {
		m_sServerIp = null;
		m_nServerPort = null;
	}
	

	public void run(){
		m_nCurrentStatus = StatusRunning; 
		calendar = Calendar.getInstance(); 
		String osname = System.getProperty("os.name").toLowerCase();
		// Only on Windows does the JNA temp cleaner run, and it runs once, before any connection
		// is accepted.
		if (osname.indexOf("windows")!= -1){
			JNATmpCleaner jnaTmpClean = new JNATmpCleaner();
			jnaTmpClean.service();
		}
		while(!m_bStopFlag.get()){
			try{
				// Blocks until a client connects; closing m_socket from stop makes this call
				// throw, which is how the loop wakes up to see the flag.
				Socket s = m_socket.accept();

				AgentComms ac = new AgentComms(s);
				
				Thread th = new Thread(ac);
				// Daemon threads do not keep the JVM alive, so open connections do not delay
				// shutdown once the accept loop has ended.
				th.setDaemon(true);
				th.start();
				
			} 
			catch (RuntimeException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				// After stop closes the socket, the resulting exception is expected, so its trace
				// is suppressed and the loop exits on the next check.
				if(!m_bStopFlag.get())
					e.printStackTrace();
			} 
			catch (Throwable e) {	
				
				e.printStackTrace();
			}
		}
	}
    private void stop(){  	
        m_bStopFlag.set(true);
        try{
        	if(null != m_socket)
        		m_socket.close();
        } catch (IOException e) {
						//ignore
		}
    }
 
	public  void init(String ip, Integer port, int backlog){
		try{
			
			InetSocketAddress endpoint = null;
			// "*" binds every local address on the port; any other value is resolved as a host
			// name or literal address.
			if ("*".equals(ip)) {
				endpoint = new InetSocketAddress(port);
				JCSLog.info(JCSAgentService.class, "Initialized JCSAgent at all address TCP service on port "+port+".");
			}
			else {
				endpoint = new InetSocketAddress(ip, port);
				JCSLog.info(JCSAgentService.class, "Initialized JCSAgent "+ip+" TCP service on port "+port+".");
		
			}
			
			if(SystemContext.useSSL){
				JCSLog.info(JCSAgentService.class, "JCSAgent SSL\\TLS  service start ");
				SSLSocketWrapper sw = new SSLSocketWrapper();
			    // The wrapper's socket may come back unbound, and the isBound check below binds it
			    // in that case.
			    m_socket = sw.getSSLServerSocket(endpoint.getHostString(),endpoint.getPort(),backlog);
			}else{
				JCSLog.info(JCSAgentService.class, "JCSAgent TCP  service start ");
				m_socket = new ServerSocket();		
				m_socket.bind(endpoint, backlog);
			}
			
			// bind again if the socket is not bound yet
			if (!m_socket.isBound()) 
				m_socket.bind(endpoint, backlog);
			
			m_sServerIp = ip;
			m_nServerPort = port;
		}catch (IOException ex) {		
			JCSLog.error(JCSAgentService.class, "Initialized JCSAgent TCP failed.");
			// Failures are rethrown unchecked, so the caller learns that init failed and must not
			// call run.
			throw new RuntimeException(ex);		
		}  catch (Exception ex) {	
		  throw new RuntimeException(ex);		
	  }
	 
	}

    private void service(Socket s) {
        OutputStreamWriter out = null;
        BufferedReader in = null;
        
        try {
            out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                
            String inputLine, outputLine;
            
            // The first line is handled apart from the loop: its reply is always written, whatever
            // the protocol stage.
            inputLine = in.readLine();
            if(inputLine == null){               
                return;
            }
            JCSLog.log(2, JCSAgentService.class, "Received message <" + inputLine.trim() + "> from host " + s.getInetAddress().getHostAddress() +".");
            JCSAgentServiceProtocol jscp = new JCSAgentServiceProtocol();
            outputLine = jscp.processInput(inputLine, s);
            out.write(outputLine+"\n");
            out.flush();
            
            while ((inputLine = in.readLine()) != null) {
            	JCSLog.log(2, JCSAgentService.class, "Received message [" + inputLine + "] from host " +  s.getInetAddress().getHostAddress() +".");
                outputLine = jscp.processInput(inputLine, s);
                JCSLog.log(2, JCSAgentService.class, "Replied message [" + outputLine + "].");
                // Stage 3 ends the conversation: every branch below breaks, and the finally block
                // closes the socket.
                if(jscp.getCurrentStage()==3)
                {
                        // system command at stage 3
                        if(outputLine.equalsIgnoreCase("+OK") && jscp.getCommand().equalsIgnoreCase("system"))
                        {

                            JCSLog.log(2, JCSAgentService.class, "Completed handshaking, and processing system command.");
                            // Subcommands are compared case-sensitively, so "STOP" falls through
                            // to the unknown-command reply.
                            if(jscp.getSystem_cmd().equals("stop"))
                            	serviceStop(out);
                            else if(jscp.getSystem_cmd().equals("suspend"))
                            	serviceSuspend(out);
                            else if(jscp.getSystem_cmd().equals("resume"))
                            	serviceResume(out);
                            else if(jscp.getSystem_cmd().equals("status"))
                            	serviceStatus(out);
                            else
                            {
                            	outputLine = "-ERROR (UNKNOWN COMMAND)";
                            	out.write(outputLine+"\n");
                                out.flush();
                            }
                            
                           
                            break;
                        }
                        else if (outputLine.equalsIgnoreCase("+OK") && jscp.getCommand().equalsIgnoreCase("job"))
                        {
                        	JCSLog.log(2, JCSAgentService.class, "Completed handshaking, and processing job step.");
                            out.write(outputLine+"\n");
                            out.flush();
                            break;

                        }
                        else {
                        	// Any other stage-3 reply, including error replies or a refused system
                        	// or job request, is sent as is and ends the session.
                        	JCSLog.log(2, JCSAgentService.class, "Completed handshaking, and processing status reply.");
                        	out.write(outputLine+"\n");
                    		out.flush();
                    		break;        
                        }
                }
                else {
                	// Before stage 3 each reply is sent and the loop keeps reading the next line.
                	out.write(outputLine+"\n");
                    out.flush();
                }
                            
            }  
        }
         
        catch(SocketException se){ 
        	
            //ignore
        } catch (IOException ex) {

            // Read timeouts land here and are logged with their message only.
            JCSLog.error(JCSAgentService.class, ex.getMessage());
        } finally {
            if (null != out)
                try {  out.close();  } catch (IOException e) {  }
            if (null != in)
                try {  in.close();  } catch (IOException e) {  }
            if (null != s)
                try { s.close();  } catch (IOException e) {  }
        }
     }

     private void serviceStop(OutputStreamWriter out)
     {
     	try {
     		// AgentRunner's flag is set before the listener is closed.
     		AgentRunner.isStopCmd = true;
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			
			JCSLog.info(JCSAgentService.class, "Stopping JCSAgent TCP service.");
	         // The reply goes before stop(): this connection's thread is a daemon, so the agent may
	         // end as soon as the accept loop does.
	         out.write("+Ok Server is stopped\n");
	    	 out.flush();
			
	    	 // Only the listener closes here; this connection thread returns and breaks out of
	    	 // service normally.
	    	 this.stop();
	    	 
	    	 JCSLog.status(JCSAgentService.class, "JCSAgent TCP service stopped.");
	    	 // The timestamp is taken before the stop, not after it completes.
	    	 JCSAgentService.log(sdf.format(cal.getTime())+" JCSAgent TCP service stopped.");
		
		} catch (IOException ex) {
			JCSAgentService.log(ex.getMessage());
		}
     }
     private void serviceSuspend(OutputStreamWriter out)
     {
     	try{
     		JCSLog.info(JCSAgentService.class, "Suspending JCSAgent TCP service.");
     		// Suspending only changes the reported status; new connections are still accepted and
     		// served.
     		m_nCurrentStatus = StatusSuspend;
	        out.write("+Ok Server is suspended\n");
	        out.flush();
 	        JCSLog.status(JCSAgentService.class, "JCSAgent TCP service suspended.");
 	        JCSAgentService.log("JCSAgent TCP service suspended.");
     	
     	}catch (IOException ex) {
     		JCSAgentService.log(ex.getMessage());
		}
     }
     
     private void serviceResume(OutputStreamWriter out)
     {
    	 try{
    		 JCSLog.info(JCSAgentService.class, "Resuming JCSAgent TCP service.");
    		 m_nCurrentStatus = StatusRunning;
    		 out.write("+Ok Server is resumed\n");
    		 out.flush();
    		 JCSLog.status(JCSAgentService.class, "JCSAgent TCP service resumed.");
    		 JCSAgentService.log("JCSAgent TCP service resumed.");
	   }catch (IOException ex) {
		   JCSAgentService.log(ex.getMessage());
	   }
     }
     
     private void serviceStatus(OutputStreamWriter out)
     {
    	 try{	            	    
	          // Only these three constants are ever assigned to the status field, so each status
	          // request gets one of these replies.
	          if (m_nCurrentStatus == StatusUnknown)
            	out.write("+OK Status is unknown\n");
            else if(m_nCurrentStatus == StatusRunning)
            	out.write("+OK Status is running\n");
            else if(m_nCurrentStatus == StatusSuspend)
            	out.write("+OK Status is suspend\n");
           
            out.flush();
	        
   	   }catch (IOException ex) {
	       JCSAgentService.log(ex.getMessage());
		
	   }
     }
    /**
     * Writes plain lines to standard output, separate from JCSLog.
     */
    private static void log(String s)
	{
		System.out.println(s);		
	}

    
	
}
