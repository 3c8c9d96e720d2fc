/*
 * Receives UDP heartbeat datagrams on a host and port, parses each one as a JSON list into the
 * shared heartbeat status, and answers the sender with a fixed reply. start must be called before
 * run, because run only loops when openSocket has produced a socket. Each received datagram also
 * moves the health base time to now, and elapsed-time checks measure from that point. stop sets
 * the flag and closes the socket, which makes a blocked receive throw and ends the loop.
 */
package com.lanmeren.jcs.server.redundant;

import com.lanmeren.jcs.server.log.JCSLog;

import groovy.json.JsonSlurper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Calendar;
import java.util.List;

public class JCSServerHBCollector implements Runnable
{
  /**
   * Volatile so that a stop call from another thread is seen by the receive loop.
   */
  private volatile boolean stopped = false;
  private String host = null;
  private Integer port = null;
  private DatagramSocket socket = null;
  private boolean autoStop = false;
  private JCSServerHBHealth health = null;

  public JCSServerHBCollector(){}
  
  public JCSServerHBCollector(String host, Integer port)
  {
    this.host = host;
    this.port = port;
  }

  public void setHealth(JCSServerHBHealth health)
  {
    this.health = health;
  }
  
  public void run()
  {
    // openSocket has logged why the socket could not be bound; there is nothing to receive on
    if(this.socket == null) return;
    while(!this.stopped)
    {
      try
      {
        // Payloads longer than 256 bytes are cut to 256 bytes before they are parsed.
        byte[] buf = new byte[256];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);

        String received = new String(packet.getData(), 0, packet.getLength());
        InetAddress address = packet.getAddress();
        int port = packet.getPort();
        // Status is parsed before the reply is sent, so it is updated even if the send fails.
        handleMessage(received);
        JCSLog.info(JCSServerHBCollector.class, "JCSServer UDP packet received message <" + received + "> from host " + address.getHostAddress() + " with port on " + port + ".");

        String dString = "<HI THERE>";
        byte[] reply = dString.getBytes();
        // The reply goes back to the sender's own address and port, where the dispatcher waits for
        // it.
        DatagramPacket replyPacket = new DatagramPacket(reply, reply.length, address, port);
        this.socket.send(replyPacket);
        JCSLog.info(JCSServerHBCollector.class, "JCSServer UDP packet replied message <" + dString + "> from host " + address.getHostAddress() + " with port on " + port + ".");

        if(this.health != null) this.health.setBaseTime(Calendar.getInstance().getTimeInMillis());
        if(autoStop) stop();
      }
      catch (IOException ex)
      {
        // Closing the socket during stop raises an exception here; the flag check keeps that case
        // from being logged.
        if(!this.stopped)
        {
          JCSLog.logException(JCSServerHBCollector.class, ex);
        }
      }
    }

    this.socket.close();
  }
  
  public void stop()
  {
    this.stopped = true;
    if(this.socket != null) this.socket.close();
    JCSLog.info(JCSServerHBCollector.class, "JCSServerHBCollector service stopped.");
  }
  
  public void start()
  {
    openSocket(this.host, this.port);
  }
  
  public void openSocket(String host, Integer port)
  {
    JCSLog.info(JCSServerHBCollector.class, "Initialized JCSServerHBCollector " + host + " service on port " + port + ".");

    InetSocketAddress local = new InetSocketAddress(host, port);
    try
    {
      this.socket = new DatagramSocket(local);
    }
    catch(SocketException ex)
    {
      // On failure the socket stays null and run returns at once.
      JCSLog.error(JCSServerHBCollector.class, ex.getMessage());
    }
  }

  private void handleMessage(String msg)
  {
    JsonSlurper slurper = new JsonSlurper();
    List result = null;
    
    try 
    {
      // Valid JSON that is not an array, such as an object, fails the cast and clears the status
      // to null.
      result = (List) slurper.parseText(msg);
      JCSServerHeartbeat.setStatus(result);
    } 
    catch (Exception e) 
    {
      JCSServerHeartbeat.setStatus(null);
    }
  }
}
