/*
 * Checks, waits on and force-kills Linux processes by PID by running the ps and kill commands
 * through ProcessBuilder. Each command's merged output is read by a MonitorStdout started with
 * init(). The code waits for that reader's thread t to end before it reads the reader's buffer
 * sbuf. isProcessExisting and killProcess both poll the child once a second until exitValue
 * succeeds, then wait for the reader. waitProcess calls isProcessExisting about once a second
 * until the process is gone or waitTime seconds have passed.
 */
package com.lanmeren.trinity.jcs2.jcskill;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProcessLinux implements IProcess
{
	/**
	 * Time limit for waitProcess; with the default 10, it gives up once more than 10000 ms have
	 * passed since its first check.
	 */
	protected int waitTime=10;  //in seconds;

	protected boolean quietMode=false;
	
	protected boolean debug=false;
	
	/**
	 * Charset name handed to MonitorStdout for decoding command output.
	 */
	protected String encoding="utf8";

	
	/**
	 * Returns true only when ps -p exits with status 0; any other status, or -1 when the status
	 * was never read, gives false.
	 */
	protected boolean isProcessExisting(int pid)
	{
		
		List<String> cmds=new ArrayList<String>();

		cmds.add("ps");
		cmds.add("-p");
		cmds.add(""+pid);

		ProcessBuilder pb = new ProcessBuilder(cmds);
		// Merging stderr into stdout lets one reader capture all output of the command.
		pb.redirectErrorStream(true);
		
		Process p=null;
		MonitorStdout monitorStdout=null;

		try
		{
			p = pb.start();
			monitorStdout=new MonitorStdout(p,p.getInputStream(), encoding);
			monitorStdout.init();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		//wait for this process finished.
		
		int exitVal=-1;
		while(true)
		{			
			try
			{
				// The wait returns after at most a second either way, so exitValue below decides
				// whether the child has really ended.
				p.waitFor(1, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}

			try
			{
				exitVal=p.exitValue();
			}
			catch (IllegalThreadStateException e)
			{
				e.printStackTrace();
				continue;  //not yet terminated
			}
			
			break;  //if we are here, process is terminated.
		}
		
		while (true)
		{
			// The reader may still be appending after the child exits; waiting for its thread to
			// end keeps the output from being cut short.
			if(monitorStdout.t.isAlive())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					break;
				}				
			}
			else
			{
				break;
			}
		}
		
		String output=monitorStdout.sbuf.toString();
		if(debug) System.out.println(output);
		
		if (exitVal==0) return true;  //process is running
		
		return false;
	}

	public List<Integer> listChildProcess(int pid)
	{
		//not implemented, returns null.
		return null;
	}

	public void waitProcess(int pid) throws ProcessException
	{
		// PIDs -1 and 0 are treated as nothing to wait for, so the method returns at once.
		if(pid==-1 || pid==0) return;
		
		long t1=System.currentTimeMillis();
		
		while(true)
		{
			if(!isProcessExisting(pid))
			{
				return;
			}
			
			long t2=System.currentTimeMillis();
			// Elapsed time is checked only after a probe, so the final ps call may start just
			// before the deadline.
			if ((t2-t1) > (waitTime*1000))
			{
				//not waiting any more
				break;
			}

			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the waiting early and falls through to the timeout exception.
				break;
			}
		}

		ProcessException e=new ProcessException("Process is not finished in time, PID="+pid+".");
		throw e;
	}

	public void killProcess(int pid) throws ProcessException
	{
		// As in waitProcess, no kill command is run for -1 or 0.
		if(pid==-1 || pid==0) return;
		
		List<String> cmds=new ArrayList<String>();

		cmds.add("kill");
		cmds.add("-9");
		cmds.add(""+pid);

		ProcessBuilder pb = new ProcessBuilder(cmds);
		pb.redirectErrorStream(true);

		Process p=null;
		MonitorStdout monitorStdout=null;

		try
		{
			p = pb.start();
			monitorStdout=new MonitorStdout(p,p.getInputStream(), encoding);
			monitorStdout.init();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		//wait for this process finished.

		int exitVal=-1;
		while(true)
		{
			try
			{
				p.waitFor(1, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}

			try
			{
				exitVal=p.exitValue();
				System.out.println("kill's exit code="+exitVal);
			}
			catch (IllegalThreadStateException e)
			{
				e.printStackTrace();
				continue;  //not yet terminated
			}			
			break;  //if we are here, process is terminated.
		}

		while (true)
		{
			if(monitorStdout.t.isAlive())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					break;
				}				
			}
			else
			{
				break;
			}
		}

		String output=monitorStdout.sbuf.toString();
		if(debug) System.out.println(output);
		
		// A nonzero status, or -1 when the status was never read, raises ProcessException carrying
		// the output kill produced.
		if (exitVal!=0)
		{
			ProcessException e=new ProcessException("Unable to kill process, PID="+pid+". kill exit code="+exitVal+"\n"+output);
			throw e;
		}
	}

	public void setWaitTime(int n)
	{
		waitTime=n;
	}
	
	public void setQuietMode(boolean b)
	{
		quietMode=b;
	}

	public void setEncoding(String encoding)
	{
		this.encoding=encoding;
	}

	public void setDebug(boolean b)
	{
		debug=b;
	}
}
