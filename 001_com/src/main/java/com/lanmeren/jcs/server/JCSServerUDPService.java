package com.lanmeren.jcs.server;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.nats.NatsEventPublisher;
import com.lanmeren.jcs.server.statistic.StatisticCollection;
import com.lanmeren.jcs.server.statistic.StatisticRecord;
import com.lanmeren.jcs.server.statistic.StatisticXMLParser;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.worker.TaskQueueManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;

/**
 * <p>JCSServer's UDP service, receives statistic records and running task touch messages from clients.
 * Runs on its own daemon thread.</p>
 */

public class JCSServerUDPService implements Runnable {
	private static JCSServerUDPService instance = new JCSServerUDPService();
	
	public static JCSServerUDPService getInstance() {
		return instance;
	}

	// THREAD MANAGEMENT
	private boolean stopped = false;
	
	//Constants
	private final int STATUS_UNKNOWN = 0;
	private final int STATUS_RUNNING = 1;
	private final int STATUS_SUSPENDED = 2; 

	//Internal variables
	private String host = null;
	private Integer port = null;
	private DatagramSocket socket = null;
	private boolean shutdownRequested = false;
	private int status = STATUS_UNKNOWN; 
	
	private Thread thread = null;

	/**
	 * <p>Constructor for JCSServerUDPService.</p>
	 */
	private JCSServerUDPService() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		//Store information to system properties
		PropertyReader.setProperty("{SERVER.IP}", this.host);
		PropertyReader.setProperty("{SERVER.UDP}", this.port + "");
		
        status = STATUS_RUNNING;  // set status to running

        //Start receiving message from clients
        while (!stopped) {
			try {
				//Accept UDP request from client
				byte[] buffer = new byte[65535];
				DatagramPacket requestUDPPacket = new DatagramPacket(buffer, buffer.length);
				socket.receive(requestUDPPacket);
				
				//Read request message
				String requestMessage = new String(requestUDPPacket.getData(), 0, requestUDPPacket.getLength());
				InetAddress clientAddress = requestUDPPacket.getAddress();
				int clientPort = requestUDPPacket.getPort();

				//Not printing statistic message for keeping log concise
				if (!(requestMessage.startsWith("<") && requestMessage.indexOf("statistic") > 0 && requestMessage.indexOf("taskuid") > 0)) {
					JCSLog.log(4, getClass(), "JCSServer UDP packet received from host " + clientAddress.getHostAddress() + " with port on " + clientPort + ".");

					JCSLog.log(4, getClass(), "Received message <" + requestMessage + "> from host " + clientAddress.getHostAddress() + ".");
					
				}
				
				//Process the request message
				String replyMessage = handleRequest(requestMessage);
				
				//Send reply message to client
				if (replyMessage != null && replyMessage.length() > 0) {
					byte[] replyBuffer = replyMessage.getBytes();
					DatagramPacket replyUPDPacket = new DatagramPacket(replyBuffer, replyBuffer.length, clientAddress, clientPort);
					socket.send(replyUPDPacket);
					if (!(requestMessage.startsWith("<") && requestMessage.indexOf("statistic") > 0 && requestMessage.indexOf("taskuid") > 0))
						//Not printing statistic message for keeping log concise
						JCSLog.log(4, getClass(), "Sent message <" + replyMessage + "> to host " + clientAddress.getHostAddress() + ".");
				}
			} catch (IOException e) {
				if (!this.stopped) {
					//If not stopped by client, print exception in log.
					e.printStackTrace();
				}
			} catch (Exception x) {
				JCSLog.error(getClass(), x);
			} catch (Throwable t) {
				JCSLog.error(getClass(), t);
			}
        }
        socket.close(); 
    }

    /**
	 * <p>handleRequest.</p>
     *
     * @param requestMessage a {@link String} object.
     * @return a {@link String} object.
     */
    private String handleRequest(String requestMessage) {
    	
    	if (requestMessage.startsWith("<")) {
			//Statistic format
			StatisticXMLParser parser = new StatisticXMLParser(requestMessage);
			
			if (parser.isValid() && parser.isStatistic()) {
				StatisticRecord statRec = parser.getRecord();
				
				if (statRec.comment.equalsIgnoreCase("setrecord")) {
					//Put the record in the statistic collection
					StatisticCollection.addRecord(statRec.taskUid + statRec.jobUid + statRec.stepUid, statRec);
					
					//send to NATS Server
					if (SystemContext.jobLogEnabled) {
						NatsEventPublisher natsPublisher = NatsEventPublisher.getInstance();
						natsPublisher.publish(statRec.taskUid, statRec.jobUid, statRec.stepUid, statRec);
					}
				} else if (statRec.comment.equalsIgnoreCase("getrecord")) {
					//Generate the reply using the record in the statistic collection
					String replyMessage = StatisticCollection.generateReply(statRec.taskUid, statRec);
					return replyMessage;
				}
			} else {
				final String TOUCH = "taskuid";
				XMLDataUtility xmlDataUtility = new XMLDataUtility();
				HashMap<String, String> params = xmlDataUtility.parseToMap(requestMessage);
				
				String taskUid = params.get(TOUCH);
				String jobUid = params.get("jobuid");
				
				if (taskUid != null && ! "".equals(taskUid)) {
					String taskDescription = TaskQueueManager.getInstance().getTaskDescription(taskUid);
					if (taskDescription.equals("")) { 
						JCSLog.log(2, getClass(), "UDP touch running task, taskuid=" + taskUid);	
					} else {
						JCSLog.log(2, getClass(), "UDP touch running task, " + taskDescription);	
					}
					TaskQueueManager.getInstance().touchRunningTask(taskUid, jobUid);
				}
			}
		}
		
		String replyMessage = "Got your message [" + requestMessage +"].";
		
    	return replyMessage;
	}

	/**
	 * <p>reinitialize.</p>
	 */
	public void reinitialize() {
		initialize(host, port);
	}

	/**
	 * <p>initialize.</p>
	 *
	 * @param host a {@link String} object.
	 * @param port a {@link Integer} object.
	 */
	public void initialize(String host, Integer port) {
        this.host = host;
        this.port = port;
        
        JCSLog.info(JCSServerUDPService.class, "Initialized JCSServer " + host + " UDP service on port " + port + ".");
        
        InetSocketAddress socketAddress = new InetSocketAddress(host, port.intValue());
        
		try {
			this.socket = new DatagramSocket(socketAddress);
			//Maximum 128K bytes buffer for the received datagram
			this.socket.setReceiveBufferSize(131072);
		} catch (SocketException e) {
			e.printStackTrace();
			this.socket = null;
		}
	}

	/**
	 * <p>start.</p>
	 */
	public void start() {
        if (thread != null) {
            return;
        }
        if (socket == null) {
            JCSLog.notice(getClass(), "JCSServer UDP service not started, socket is not bound.");
            return;
        }
        stopped = false;

        thread = new Thread(this, "JCSServerUDPService");
        thread.setDaemon(true);
        thread.start();
    }

	/**
	 * <p>stop.</p>
	 */
	public void stop() 
    {
      if (thread == null) {
          return;
      }
      stopped = true;
      this.socket.close();

      thread.interrupt();
      try {
          thread.join();
      } catch (InterruptedException ignored) {
      }

      thread = null;
      JCSLog.notice(getClass(), "JCSServer UDP service stopped.");
    }
   
    /**
     * <p>handleStopCommand.</p>
     *
     * @return a {@link String} object.
     */
    private String handleStopCommand() 
    {
        String result;
        JCSLog.notice(getClass(), "Stopping JCSServer UDP service.");
        setShutdownRequested(true);
        result = "+OK Server is stopped";
        return result;
    }

    /**
     * <p>Setter for the field <code>shutdownRequested</code>.</p>
     *
     * @param b a boolean.
     */
    private void setShutdownRequested(boolean b) {
        shutdownRequested = b;
    }
    
    /**
	 * <p>handleSuspendCommand.</p>
	 *
	 * @return a {@link String} object.
	 */
	private String handleSuspendCommand() {
        String result;
        JCSLog.notice(getClass(), "Suspending JCSServer UDP service.");
        status = STATUS_SUSPENDED;
        JCSLog.notice(getClass(), "JCSServer UDP service suspended.");
        result = "+OK Server is suspended";
        return result;

	}

	/**
	 * <p>handleResumeCommand.</p>
	 *
	 * @return a {@link String} object.
	 */
	private String handleResumeCommand() {
        String result;
        JCSLog.notice(getClass(), "Resuming JCSServer UDP service.");
        status = STATUS_RUNNING;
        JCSLog.notice(getClass(), "JCSServer UDP service resumed.");
        result = "+OK Server is resumed";
        return result;
    }

	/**
	 * <p>getStatus.</p>
	 *
	 * @return a {@link String} object.
	 */
	private String getStatus() {
		String result;
		JCSLog.notice(getClass(), "Requesting JCSServer UDP service status.");
        String statusMsg = "";
		if (this.status==this.STATUS_UNKNOWN) {
	    	  statusMsg = "unknown";
	      } else if (this.status==this.STATUS_RUNNING) {
	    	  statusMsg = "running";
	      } else if (this.status==this.STATUS_SUSPENDED) {
	    	  statusMsg = "suspend";
	      }
    	
        JCSLog.notice(getClass(), "JCSServer UDP status <" + statusMsg + "> replied.");
        result = statusMsg;
        return result;

	}
	
}
