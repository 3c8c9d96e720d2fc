/*
 * Polls one agent for its process list in a loop, keeping the raw reply in SystemContext.cacheMap
 * under the agent's host name and merging each parsed record into SystemContext.processMap under
 * host name plus the record's label. run calls requestProcessData for one socket exchange, passes
 * any real reply to updateProcessModels, then sleeps agent.getDiskSpace() milliseconds. Models are
 * fetched back from processMap on each poll, so openFiles and count add up across polls. The loop
 * ends when loggingEnabled turns false or on interruption.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.VOJCSAgent;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ProcessUpdater implements Runnable {
    private Calendar calendar = new GregorianCalendar();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private VOJCSAgent agent;

    public ProcessUpdater(VOJCSAgent agent, ResourceMonitorConfigModel config){
        this.agent=agent;
    }

    public void run() {
        String osName = this.agent.getHostName();

        while (SystemContext.loggingEnabled) {
            try {
                String result = requestProcessData(this.agent, "true");
                // A blocking socket read does not end on interrupt, so the flag is checked once
                // the call returns; throwing routes to the cleanup branch below.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                // Stored before the marker check, so a failed or empty poll overwrites the
                // previous reply with "none" or "noprocess".
                SystemContext.cacheMap.put(osName, result); //handle the process status data

                // "none" means no connection, end of stream or an I/O error; "noprocess" means an
                // empty reply line; neither is parsed.
                if ((result.equals("none"))||(result.equals("noprocess"))) {
                    Thread.sleep((this.agent.getDiskSpace()));
                    continue;
                } else {
                    try {
                        updateProcessModels(result,osName);
                    } catch (Exception ignored2) {
                        JCSLog.error(ProcessUpdater.class, ignored2);
                    }
                }
                Thread.sleep((this.agent.getDiskSpace()));
            } catch (InterruptedException e) {
                // Reached from either the sleep or the flag check; references are dropped and the
                // loop ends without restoring the interrupt flag.
                this.agent=null;
                this.calendar=null;
                this.dateFormat=null;
                break;
            } catch (Exception ignored) {
                // Logged, then the loop restarts; a failure before the sleep skips it, so the next
                // request follows at once.
                JCSLog.error(ProcessUpdater.class, ignored);
            }
        }
    }

    /**
     * Reply format: records joined by ":::" with a millisecond time as the last element; each
     * record holds seven "///" fields: command, pid, a number, host, status, description, label.
     * For "c///7///30///h///S///d///L:::5000" one record is merged under host plus "L" with time
     * 5000.
     */
    private void updateProcessModels(String result,String osName){
        String[] processArray=result.split(":::");
        Long time=0L;
        try{
            // If the last element is not a number, time stays 0 and every record of this reply
            // gets the zero-millisecond timestamp.
            time=Long.parseLong(processArray[processArray.length-1]);
        }catch (Exception ignore){

        }
        for (int i=0;i<processArray.length-1;i++){
            try{
                String[] eachProcess=processArray[i].split("///");
                // Records carrying the destroyed marker in the status field are skipped; any other
                // record with fewer than seven fields or an unparsable number throws into the
                // empty catch and is dropped.
                if(!eachProcess[4].contains("This Process has been destroyed, only Process ID can offer.")){
                    Long fOfile=Long.parseLong(eachProcess[2]);
                    // Records with the same label on the same host fold into one model, together
                    // with the model kept from earlier polls.
                    ProcessModel model=(ProcessModel)SystemContext.processMap.get(osName+eachProcess[6]);
                    if(model!=null){
                        // Field 2 is summed into openFiles, raises memoryBytes when larger, and
                        // otherwise lowers virtualBytes when smaller: with both at 30, a value of
                        // 10 sets virtualBytes to 10 and 50 sets memoryBytes to 50.
                        model.setOpenFiles(model.getOpenFiles()+fOfile);
                        model.setCount(model.getCount()+1);
                        if(model.getMemoryBytes()<fOfile){
                            model.setMemoryBytes(fOfile);
                        }else{
                            if(model.getVirtualBytes()>fOfile){
                                model.setVirtualBytes(fOfile);
                            }
                        }
                    }else{
                        model=new ProcessModel();
                        model.setUser(osName);
                        model.setCommand(eachProcess[0]);
                        model.setPid(Long.parseLong(eachProcess[1]));
                        model.setHost(eachProcess[3]);
                        model.setStatus(eachProcess[4]);
                        model.setMemoryBytes(fOfile);
                        model.setVirtualBytes(fOfile);
                        model.setOpenFiles(fOfile);
                        model.setDescription(eachProcess[5]);
                        model.setLabel(eachProcess[6]);
                    }
                    this.calendar.setTimeInMillis(time);
                    model.setTimestamp(new Timestamp(this.calendar.getTime().getTime()));
                    SystemContext.processMap.put(osName+eachProcess[6],model);
                }
            }catch (Exception ig){
            }
        }
    }

    /**
     * Makes one exchange: sends "PROCESS_REQUEST" plus requestType and a newline, then returns the
     * first reply line read as UTF-8, "noprocess" for an empty line, and "none" for end of stream
     * or any IOException, including unknown host, refused connection and the read timeout. Other
     * exceptions reach the caller.
     */
    public String requestProcessData(VOJCSAgent tempAgent,String requestType)
    {
        String readValue = "";
        Socket rSocket = null;
        OutputStreamWriter w1 = null;
        BufferedReader bufferedReader = null;
        InputStream getStream = null;
        try
        {
            SocketAddress socketAddress = new InetSocketAddress(tempAgent.getOsName(),tempAgent.getPort());
            if (SystemContext.sslEnabled == true)
            {
            	SSLSocketWrapper sslSWrapper = new SSLSocketWrapper();
            	if(SystemContext.bindAddress!=null && !SystemContext.bindAddress.isLoopbackAddress()){
            		rSocket = sslSWrapper.createBoundClientSocket(tempAgent.getOsName(), tempAgent.getPort(), SystemContext.bindAddress, SystemContext.sslVerifyPeer);
            	} else {
            		rSocket = sslSWrapper.createClientSocket(tempAgent.getOsName(), tempAgent.getPort(), SystemContext.sslVerifyPeer);
            	}
            	
            }
            else
            {
            	rSocket = new Socket();
            	if(SystemContext.bindAddress!=null && !SystemContext.bindAddress.isLoopbackAddress()){
            		rSocket.bind(new InetSocketAddress(SystemContext.bindAddress, 0));
            	}
            }
            // The SSL wrapper already connects, so the 5-second connect runs only for a socket
            // not yet connected.
            if (!rSocket.isConnected()) {
                rSocket.connect(socketAddress, 5000);
            }
            // Linger with a zero timeout makes close reset the connection at once instead of
            // shutting it down gracefully.
            rSocket.setSoLinger(true, 0);
            //timeout is 100 seconds
            rSocket.setSoTimeout(1000*100);
            getStream = rSocket.getInputStream();
            bufferedReader = new BufferedReader(
            new InputStreamReader(getStream,"UTF-8"));
            w1 = new OutputStreamWriter(rSocket.getOutputStream(),"UTF-8");
            w1.write("PROCESS_REQUEST" + requestType + "\n");
            w1.flush();
            readValue = bufferedReader.readLine();
            if (readValue != null)
            {
                if (!readValue.equals(""))
                {
                    return readValue;
                }else{
                    return "noprocess";
                }
            }
            else
            {
                return "none";
            }
        }
        catch (UnknownHostException un)
        {
            return "none";
        }
        catch (ConnectException ee)
        {
            return "none";
        }
        catch (IOException ee)
        {
            return "none";
        }
        finally
        {
            // Each close is tried on its own with failures ignored, so one failure cannot keep the
            // socket from being closed.
            if (w1 != null)
            {
                try
                {
                    w1.close();
                }
                catch (IOException ignored)
                {
                }
            }
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException ignored)
                {
                }
            }
            if (rSocket != null)
            {
                try
                {
                    rSocket.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

}
