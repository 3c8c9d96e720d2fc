/*
 * A thread that reads a stream to its end and collects every line. It then logs the text as one
 * error entry tagged with the id, skipping empty output and output containing "Illegal
 * reflective". The stream is closed when reading ends. closeStdout closes the reader from another
 * thread and does nothing until run has created it.
 */
package com.lanmeren.jcs.agent.utility;

import com.lanmeren.jcs.agent.log.JCSLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process output stream and logs its content as an error.
 */
public class StreamGobbler extends Thread
{
	private String id;
    private InputStream is;
    private BufferedReader br;

    public StreamGobbler(String id, InputStream is)
    {
    	this.id = id;
    	this.is = is;
    	setName("SG " + id + "");    // StreamGobbler
    }

    public void closeStdout(){
    	if(br!=null)
    		try{
    			br.close();
    		}catch(IOException ie){
    		}
    }
    
    @Override
    public void run()
    {
    	br = new BufferedReader(new InputStreamReader(is));
    	String line = null;
    	
    	StringBuilder sb = new StringBuilder(2048);
    	
        try
        {
        	while ( (line = br.readLine()) != null)
        		sb.append(line + "\n");

        	// One occurrence of that phrase suppresses the whole entry, including any other lines
        	// collected with it.
        	if (sb.length() != 0 && sb.indexOf("Illegal reflective") == -1)
        	{
        		JCSLog.error(StreamGobbler.class, "Unhook agent[" + id + "]: " + sb.toString());        		
        	}
        } 
        catch (IOException e) 
        { 
        	// Do nothing...
        } 
        finally
        {
        	if(is != null)
        	{
				try {
					is.close();
				} catch (Exception ex) {
					
				}
        	}
        }
        
    }
}
