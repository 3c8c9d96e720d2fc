/*
 * Sends one UDP heartbeat per timer tick from the primary server to the standby collector, then
 * waits up to five seconds for a reply. Each tick opens a new socket and closes it in a finally
 * block. The socket is bound to the configured sender address and port when both are set, and to
 * an ephemeral port otherwise. The message is a JSON array saying whether four core services are
 * running, which the collector parses into the shared status list.
 */
package com.lanmeren.jcs.server.redundant;

import com.lanmeren.jcs.server.JCSServerService;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.worker.JCSWorkerManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.TimerTask;

public class JCSServerHBDispatcher extends TimerTask
{
  private String host;
  private int port;
  /**
   * Both sender properties are read once, when the dispatcher is constructed, so later property
   * changes are not seen.
   */
  private String senderIp = PropertyReader.getProperty("JCSSERVER_HEARTBEAT_SENDER_IP");
  private String senderPort = PropertyReader.getProperty("JCSSERVER_HEARTBEAT_SENDER_PORT");

  public JCSServerHBDispatcher(String host, int port)
  {
    this.host = host;
    this.port = port;
  }
  
  public void run()
  {
    sendHeartbeat();
  }

  private void sendHeartbeat()
  {
    try
    {
      String str = buildMessage();
      byte[] buf = str.getBytes();
      DatagramSocket socket = null;
      
      if(this.senderIp.trim().isEmpty()  || this.senderPort.trim().isEmpty())
      {
        socket = new DatagramSocket(); 
      } 
      else 
      {
        try
        {
          InetSocketAddress local = new InetSocketAddress(this.senderIp, Integer.valueOf(this.senderPort));
          socket = new DatagramSocket(local);
        }
        catch(NumberFormatException ex)
        {
          // A sender port that is not a number falls back to an ephemeral socket instead of
          // failing the tick.
          socket = new DatagramSocket(); 
        }
      }

      try
      {
        InetAddress address = InetAddress.getByName(this.host);   
        DatagramPacket packet = new DatagramPacket(buf, buf.length, address, this.port);
        socket.send(packet);
        JCSLog.info(JCSServerHBDispatcher.class, "Message [" + str + "] was sent to " + this.host + ":" + this.port + ".");
        
        try
        {
          // The reply is read into the outgoing buffer, so it is cut to the length of the message
          // that was sent.
          packet = new DatagramPacket(buf, buf.length);
          socket.setSoTimeout(5000);
          socket.receive(packet);
          String received = new String(packet.getData(), 0, packet.getLength());
          JCSLog.info(JCSServerHBDispatcher.class, "Message [" + received + "] was received from " + this.host + ":" + this.port + ".");
        }      
        catch(SocketTimeoutException ex)
        {
          // A timeout is only logged; the next tick simply sends again.
          JCSLog.info(JCSServerHBDispatcher.class, "Could not reach " + this.host + ":" + this.port + ".");
        }
      }
      finally
      {
        socket.close();
      }
    }
    catch(SocketException ex)
    {
      JCSLog.logException(JCSServerHBDispatcher.class, ex);
    }
    catch(UnknownHostException ex)
    {
      JCSLog.logException(JCSServerHBDispatcher.class, ex);
    }
    catch(IOException ex)
    {
      JCSLog.logException(JCSServerHBDispatcher.class, ex);
    }
  }
  
  private String buildMessage()
  {
    // Produces, for example, [{"JobSchedule":"true"},{"JobDispatcher":"false"},…], where each
    // value is a quoted string rather than a JSON boolean.
    return "[{\"JobSchedule\":\"" + JCSServerService.jobSchedule.isRunning() +
           "\"},{\"JobDispatcher\":\"" + JCSServerService.jobDispatcher.isRunning() +
           "\"},{\"DataStore\":\"" + JCSServerService.dataStore.isRunning() +
           "\"},{\"JCSWorkerManager\":\"" + JCSWorkerManager.getInstance().isThreadAlive() + "\"}]";
  }
}
