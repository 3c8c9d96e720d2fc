/*
 * Finds, waits on and force-kills Unix processes by PID by running ps -p and kill -9 as child
 * commands. Each child's merged stdout and stderr is handed to a MonitorStdout, whose thread t
 * must finish before its buffer sbuf is read. Command completion is detected by a one-second
 * waitFor followed by exitValue, retried until no IllegalThreadStateException is thrown.
 * waitProcess repeats the existence check about once a second, bounded by waitTime seconds, and
 * throws ProcessException when time runs out.
 */
package com.lanmeren.trinity.jcs2.jcskill;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProcessUnix implements IProcess
{
	/**
	 * With the default 10, waitProcess compares elapsed time against 10000 ms.
	 */
	protected int waitTime=10;  //in seconds;

	protected boolean quietMode=false;
	
	protected boolean debug=false;
	
	/**
	 * Charset passed to every MonitorStdout this instance creates.
	 */
	protected String encoding="utf8";

	
	/**
	 * Existence is decided purely by ps's exit status: 0 gives true, while anything else,
	 * including the initial -1, gives false.
	 */
	protected boolean isProcessExisting(int pid)
	{
		
		List<String> cmds=new ArrayList<String>();

		cmds.add("ps");
		cmds.add("-p");
		cmds.add(""+pid);

		ProcessBuilder pb = new ProcessBuilder(cmds);
		// One merged stream means a single reader sees error text too.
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
				// Bounded wait; the loop still relies on exitValue to confirm termination.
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
			// Polls every 100 ms so sbuf holds the reader's complete output before toString.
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
		// A pid of -1 or 0 skips waiting entirely.
		if(pid==-1 || pid==0) return;
		
		long t1=System.currentTimeMillis();
		
		while(true)
		{
			if(!isProcessExisting(pid))
			{
				return;
			}
			
			long t2=System.currentTimeMillis();
			// The deadline is tested after each probe, before sleeping, so a process gone within
			// waitTime returns normally.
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
				// Interruption stops polling and leads straight to the timeout exception.
				break;
			}
		}

		ProcessException e=new ProcessException("Process is not finished in time, PID="+pid+".");
		throw e;
	}

	public void killProcess(int pid) throws ProcessException
	{
		// Guard shared with waitProcess: no kill is issued for -1 or 0.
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
		
		// Only status 0 counts as success; the exception text appends the captured output after a
		// newline.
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
