/*
 * Talks to one agent over a fresh socket per call, plain TCP or SSL, bound to
 * SystemContext.bindAddress when that is set and not a loopback address. sendJob sends an identity
 * line, waits for +OK, sends a command header, waits for +OK, sends the job XML, then gathers
 * every later line until the agent closes the stream and returns them. pingAgent sends ZIP and
 * reports whether the first reply line is +OK. Both tag their log lines with a prefix made of a
 * random number, the agent address and the port.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * 
 * Communication between the server and an agent: sends a job to the agent
 * and sends the ping command to get the agent status.
 * 
 */
public class JCSWorkerCommunication {

    /**
     * Gives a number from 0 to 99 as text; it only marks log lines, so two exchanges may share it.
     */
    private String randomPrefix() {
        Random r = new SecureRandom();
        r.setSeed(new Date().getTime());
        int randomInt = r.nextInt(100);

        return randomInt + "";
    }
    

    /**
     * The cleanup runs even when logging is off; the property must read true, in any letter case,
     * for anything to be written.
     */
    private void logDispatch(String str) {
        // remove line breaks and change tabs to spaces
        str = str.replaceAll("\\n", "").replaceAll("\\t", " ");
        if (PropertyReader.getProperty("LOGPRINT_DISPATCHERCOMMUNICATON").equalsIgnoreCase("true")) {
            JCSLog.log(4, this.getClass(), "Dptc Msg.: " + str);
        }
    }

    public String sendJob(HashMap ht, String xml) {
        // checked exceptions are passed on without being declared
        try {
            String agentResponse = "";
            BufferedReader in = null;
            OutputStreamWriter out = null;

            // Log tag of the form <0-99>x<ip>x<port>.
            String prefix = randomPrefix() + "x" + (String) ht.get("JCS_AGENT_IP") + "x" + (String) ht.get("JCS_AGENT_PORT");

            StringBuffer responseBuffer = new StringBuffer();
            Socket scAgentConnection = null;
            // Only the exact string true selects SSL; any other text gives plain TCP.
            Boolean useSsl = ((String) ht.get("JCS_AGENT_ISSSL")).equals("true");

            InetSocketAddress targetSocketAddress = null;
            scAgentConnection = new Socket();

            String invokeIp = (String) ht.get("JCS_AGENT_IP");
            int invokePort;
            try {
                invokePort = Integer.parseInt((String) ht.get("JCS_AGENT_PORT"));
            } catch (NumberFormatException e) {
                // The plain Exception reaches the caller through sneakyThrow.
                throw new Exception("JCS_AGENT_PORT is not a number");
            }

            try {// connect to the JCS agent
                targetSocketAddress = new InetSocketAddress(invokeIp, invokePort);
                if (useSsl) {
                    SSLSocketWrapper wrapper = new SSLSocketWrapper();
                    JCSLog.log(2, this.getClass(), "ready to sendCommandToAgent()  , agent conn type is SSL");
                    if (SystemContext.bindAddress == null || SystemContext.bindAddress.isLoopbackAddress()) {
                        scAgentConnection = wrapper.createClientSocket((String) ht.get("JCS_AGENT_IP"), Integer.parseInt((String) ht.get("JCS_AGENT_PORT")), SystemContext.sslVerifyPeer);
                    } else {
                        scAgentConnection = wrapper.createBoundClientSocket((String) ht.get("JCS_AGENT_IP"), Integer.parseInt((String) ht.get("JCS_AGENT_PORT")), SystemContext.bindAddress, SystemContext.sslVerifyPeer);
                    }
                } else {
                    JCSLog.log(2, this.getClass(), "ready to sendCommandToAgent()  , agent conn type is TCP");
                    if (SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress()) {
                        // Port 0 lets the system choose the local port while the local address
                        // stays fixed.
                        scAgentConnection.bind(new InetSocketAddress(SystemContext.bindAddress, 0));
                    }
                }

                // Linger on with a zero timeout makes close drop unsent data and reset the
                // connection instead of waiting.
                scAgentConnection.setSoLinger(true, 0); //Do Not Blocking
                // Each read waits at most 60 seconds before raising SocketTimeoutException; the
                // connect below waits at most 5 seconds.
                scAgentConnection.setSoTimeout(60 * 1000);
                // Sockets built from host and port are already connected. connect runs only for
                // one that is not.
                if (!scAgentConnection.isConnected()) {
                    scAgentConnection.connect(targetSocketAddress, 5000);
                }
            } catch (SocketTimeoutException ste) {
                throw ste;
                
            } catch (IOException ioe) {
                throw ioe;            
            }

            try {
                in = new BufferedReader(new InputStreamReader(scAgentConnection.getInputStream(), "UTF-8"));
                out = new OutputStreamWriter(scAgentConnection.getOutputStream(), "UTF-8");

                // cnt is the index of the next step to send: the identity, then the header
                // carrying the XML length and digest, then the XML.
                int cnt = 0;
                String queue[] = new String[3];
                queue[0] = "IDENTITY: " + (String) ht.get("JCS_AGENT_IDENTITY") + " \n";
                queue[1] = "COMMAND:JOB\t" + " XML LENGTH:" + ht.get("JCS_AGENT_XMLLENGTH") + "\t" + " XML DIGEST:" + ht.get("JCS_AGENT_XMLDIGEST") + "\t" + " VERSION:" + "v5.0.0" + "\n";
                queue[2] = xml + "\n";

                String s = "";
                out.write(queue[cnt]);
                out.flush();
                logDispatch(prefix + " SENT [" + queue[cnt] + "]");
                cnt++;
                // Trace: sending the identity sets cnt to 1, +OK sends the header and sets 2, +OK
                // sends the XML and sets 3; from then on every line, even another +OK, is added to
                // the response, until the agent closes and readLine returns null.
                while ((s = in.readLine()) != null) {
                    if (cnt <= 2) {
                        if (s.equalsIgnoreCase("+OK")) {
                            logDispatch(prefix + " RECEIVED [" + s + "]");
                            
                            out.write(queue[cnt]);
                            out.flush();
                            logDispatch(prefix + " SENT [" + queue[cnt] + "]");

                            cnt++;
                        } else if ("-UNSUPPORTED_VERSION".equals(s)) {
                            // These two replies abort the exchange; the exception passes through
                            // the finally block, which closes the streams and the socket.
                            throw new JCSDataFormatException("Unsupported jcsserver version.");

                        } else if ("-LICENSE_CHECK_ERROR".equals(s)) {
                            throw new JCSDataFormatException("Agent license check error.");

                        } else {
                            // unexpected reply: log it and keep reading
                            JCSLog.warn(this.getClass(), ">>ERROR while communicate with agent.");
                            System.out.println(">>ERROR");

                        }
                    } else {
                        responseBuffer.append(s).append("\n");
                    }
                }
            } catch (SocketTimeoutException ste) {
                throw ste;
                
            } catch (IOException ioe) {
                throw ioe;            
            } finally {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                
                // Errors from this last close are ignored so they cannot replace the result or an
                // exception already on its way.
                if(scAgentConnection.isConnected()){
                    try {
                        scAgentConnection.close();
                    } catch (IOException ioe) {
                    }
                }
                
            }

            // Example: if the agent sends A and B after the XML and then closes, the result is
            // those two lines, each followed by a newline.
            agentResponse = responseBuffer.toString();
            logDispatch(prefix + " RECEIVED [" + agentResponse + "]");
            return agentResponse;
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword is there only for the compiler, and
            // errors and runtime exceptions also leave unchanged.
            throw sneakyThrow(t);
        }

    }

    /**
     * Sends the ZIP command to the agent and reads its reply.
     * 
     * return whether the agent answered +OK
     */
    public boolean pingAgent(String agent, Integer port, JCSAgent targetAgent) throws IOException {

        String prefix = randomPrefix() + "x" + agent + "x" + port;

        String command = "ZIP";
        boolean pingSuccess = false;

        Socket agentClientSocket = null;

        // Failures while connecting, including the 5 second connect timeout, reach the caller as
        // IOException; failures after connecting are only logged and give false.
        SocketAddress sockaddr = new InetSocketAddress(agent, port);
        boolean connected = false;
        try {
            agentClientSocket = new Socket();
            if (targetAgent.useSsl) {
                SSLSocketWrapper sslSocketWrapper = new SSLSocketWrapper();

                if (SystemContext.bindAddress == null || SystemContext.bindAddress.isLoopbackAddress()) {
                    agentClientSocket = sslSocketWrapper.createClientSocket(agent, port, SystemContext.sslVerifyPeer);
                } else {
                    agentClientSocket = sslSocketWrapper.createBoundClientSocket(agent, port, SystemContext.bindAddress, SystemContext.sslVerifyPeer);
                }
            } else {
                if (SystemContext.bindAddress != null && !SystemContext.bindAddress.isLoopbackAddress()) {
                    agentClientSocket.bind(new InetSocketAddress(SystemContext.bindAddress, 0));
                }
            }
            // Short 5 second timeout during setup; it is raised to 60 seconds for the reply below.
            agentClientSocket.setSoTimeout(5 * 1000);
            if (!agentClientSocket.isConnected()) {
                agentClientSocket.connect(sockaddr, 5 * 1000);
            }
            connected = true;
        } catch (SocketTimeoutException ex) {
            throw ex;
            
        } catch (IOException ex) {
            throw ex;            
        } finally {
            // the socket is kept open for the ping below when connecting worked
            if (!connected && agentClientSocket != null) {
                agentClientSocket.close();
            }
        }

        BufferedReader in = null;
        OutputStreamWriter out = null;
        try {
            // Linger off: close returns at once and the system sends any data still queued in the
            // background.
            agentClientSocket.setSoLinger(false, 0);
            agentClientSocket.setSoTimeout(60 * 1000);
            in = new BufferedReader(new InputStreamReader(agentClientSocket.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(agentClientSocket.getOutputStream(), "UTF-8");

            out.write(command + "\n");
            logDispatch(prefix + " SENT [" + command + "]");
            out.flush();
            String responseLine = null;

            try {
                // Only the first line counts; a null at end of stream or any other text leaves the
                // ping false.
                responseLine = in.readLine();
                if (responseLine != null && responseLine.equalsIgnoreCase("+OK")) {
                    pingSuccess = true;
                }
                logDispatch(prefix + " RECEIVED [" + responseLine + "]");

            } catch (IOException ioe) {
                // A read error, such as the 60 second timeout, is only a warning and leaves the
                // result false.
                JCSLog.warn(this.getClass(), ioe.getMessage());
            }
            out.close();
            in.close();

            
        } catch (UnknownHostException uhe) {
            JCSLog.error(this.getClass(), uhe);    
        } catch (IOException ioe) {
            JCSLog.error(this.getClass(), ioe);
        } finally {
            // Closes the socket on every path after connecting, even after the streams were closed
            // above.
            if(agentClientSocket != null){
                try {
                    agentClientSocket.close();
                } catch (IOException ioe) {
                }
            }

        }

        return pingSuccess;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
