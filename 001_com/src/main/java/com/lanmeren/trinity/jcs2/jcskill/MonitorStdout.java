/*
 * Drains one input stream of a child process on a background daemon thread and collects its lines,
 * each followed by \n, in sbuf. The constructor only stores the process, stream and encoding; init
 * must be called to build the reader and start the thread. The loop polls ready() every 50 ms and,
 * while nothing is ready, asks process.exitValue() whether the process has ended. It stops once
 * the process has ended with no data left, at end of stream, or on a read error. Read errors are
 * appended to sbuf as a marked block after the collected output.
 */
package com.lanmeren.trinity.jcs2.jcskill;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class MonitorStdout implements Runnable {
    
    protected InputStreamReader isr;
    protected BufferedReader stdout;
    private InputStream is;

    private String encoding;
    
    /**
     * Assigned by init; callers can join it to wait until sbuf is complete.
     */
    public Thread t = null;
    
    /**
     * StringBuffer is synchronized, so another thread may read it while the monitor thread is
     * still appending.
     */
    public StringBuffer sbuf = new StringBuffer();
    
    protected Process process = null;
    
    public MonitorStdout(Process proc, InputStream is, String encoding) {
        process = proc;
        this.is = is;
        this.encoding = encoding;
    }
    public void init() {
        try {
            // A null, blank or unsupported encoding falls back to the platform default charset.
            if (encoding == null || encoding.trim().isEmpty()) {
                isr = new InputStreamReader(is);
            } else {
                isr = new InputStreamReader(is, encoding);
            }
        } catch (UnsupportedEncodingException e) {
            isr = new InputStreamReader(is);
        }
        stdout = new BufferedReader(isr);
        
        t = new Thread(this);
        t.setName("Monitor Stdout");
        // Daemon, so a stream that never ends cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }
    
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
    @Override
    public void run() {
        String line = null;
        StringBuffer stdoutErrorMsg = new StringBuffer();
        try {
            int c = 0;
            boolean bRunning = true;
            while (bRunning) {
                try {
                    if (stdout.ready() == false) {
                        //the stdout is not ready, now I need to check if stdout should exit
                        if (process != null) {
                            try {
                                // exitValue throws IllegalThreadStateException while the process
                                // is still running, which makes it a non-blocking liveness check.
                                process.exitValue();
                                bRunning = false;
                                break;//break while loop, there is no data in stdout and the process is exit,  now ready to exit monitor stdout thread
                            } catch (IllegalThreadStateException e) {
                                //it means process is not complete.
                                sleep(50);
                                continue;
                            }
                        } else {
                            sleep(50);
                            continue;
                        }
                    }
                } catch (IOException e) {
                    //i/o error in ready() could happen when i/o stream is closed,
                    //should exit the while loop immediately
                    bRunning=false;
                    break;
                }
                              
                try {
                    line = stdout.readLine();
                    if (line == null)
                        break;
                } catch (IOException e){
                    // c counts the lines read so far, so a failure after three lines is reported
                    // as line=4.
                    stdoutErrorMsg.append("\n##### begin stdout error #####\n")
                    .append("line=").append(c+1).append("\n")
                    .append("This process stdout IO Error (").append(e.getClass().getSimpleName()).append("): ")
                    .append(e.getMessage()==null?"unknown i/o error":e.getMessage())
                    .append("\n#####  end stdout error  #####\n");
                    break;
                } catch(OutOfMemoryError e) {
                    Runtime rt=Runtime.getRuntime();
                    // Heap figures are divided by 1024*1024, e.g. 268435456 bytes shows as 256.
                    int mb=1024*1024;
                    stdoutErrorMsg.append("\n##### begin stdout error #####\n")
                    .append("line=").append(c+1).append("\n")
                    .append("This process stdout causes out of memory (").append(e.getClass().getSimpleName()).append("): ")
                    .append(e.getMessage()==null?"unknown error":e.getMessage())
                    .append("\nHeap utilization statistics [MB]")
                    .append("\nUsed Memory: " + (rt.totalMemory() - rt.freeMemory()) / mb)
                    .append("\nFree Memory: " + rt.freeMemory() / mb)
                    .append("\nTotal Memory: " + rt.totalMemory() / mb)
                    .append("\nMax Memory: " + rt.maxMemory() / mb)
                    .append("\n#####  end stdout error  #####\n");
                    bRunning=false;
                    close();
                    break;
                } catch (Throwable e) {
                    stdoutErrorMsg.append("\n##### begin stdout error #####\n(")
                    .append("line=").append(c+1).append("\n")
                    .append("This process stdout Unexpected Error (").append(e.getClass().getSimpleName()).append("): ")
                    .append(e.getMessage()==null?"unknown error":e.getMessage())
                    .append("\n#####  end stdout error  #####\n");
                }
                c++;
                processStdout(line,c);
                // without a process to watch, discard the output and stop once nothing more is ready
                if (process == null && stdout.ready() == false) {
                    sbuf.setLength(0);
                    break;
                }
            }
            //append any stdout error messages
            sbuf.append(stdoutErrorMsg);
            return;
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }
    private void processStdout(String line, int lineCount) {
        sbuf.append(line).append("\n");
    }
    public void appendLog(String s) {
        sbuf.append(s);
    }
    /**
     * Closing the BufferedReader also closes the wrapped reader and stream; a later ready() then
     * throws IOException, which ends the run loop.
     */
    public void close() {
        if (stdout != null) {
            try {
                stdout.close();
            } catch (IOException e) {
            }
        }      
    }

}
