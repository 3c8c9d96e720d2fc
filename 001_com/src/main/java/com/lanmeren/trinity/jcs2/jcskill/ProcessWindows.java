/*
 * Checks, waits on and force-kills Windows processes by PID using tasklist with a PID filter and
 * taskkill /F. Command output, with stderr merged, is gathered by a MonitorStdout. The polling
 * loops wait for the child's exit code and then for the reader thread t before sbuf is read.
 * Existence is decided by counting newlines in tasklist's output with parseTaskListOutput, not by
 * exit status. waitProcess polls isProcessExisting about once a second for up to waitTime seconds,
 * and main runs one such wait with a different encoding.
 */
package com.lanmeren.trinity.jcs2.jcskill;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProcessWindows implements IProcess
{
	/**
	 * waitProcess stops polling once more than waitTime*1000 ms have elapsed; the default 10 gives
	 * 10000 ms.
	 */
	protected int waitTime=10;  //in seconds;

	protected boolean quietMode=false;
	
	protected boolean debug=false;
	
	/**
	 * Charset for decoding tasklist and taskkill output; main overrides it.
	 */
	protected String encoding="utf8";

	protected boolean isProcessExisting(int pid)
	{
		
		List<String> cmds=new ArrayList<String>();

		//tasklist /fi "PID eq 21244"
		cmds.add("tasklist");
		cmds.add("/FI");
		// The whole filter expression is one argument, so it reaches tasklist as a single token.
		cmds.add("PID eq "+pid);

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

			// exitValue throws while the child is still running, so success here means tasklist
			// has finished.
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
			// Waiting until the reader thread ends ensures the newline count below sees all of the
			// output.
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
		
		// The exit code is not consulted here; the answer rests only on how many newlines the
		// output contains.
		int nl=parseTaskListOutput(output);
		if (nl==1) return true;  //tasklist printed exactly one line
		
		return false;
	}

	public List<Integer> listChildProcess(int pid)
	{
		//not implemented, returns null.
		return null;
	}

	public void waitProcess(int pid) throws ProcessException
	{
		// PIDs -1 and 0 are skipped without running tasklist.
		if(pid==-1 || pid==0) return;
		
		long t1=System.currentTimeMillis();
		
		while(true)
		{
			if(isProcessExisting(pid))
			{
				return;
			}
			
			long t2=System.currentTimeMillis();
			// The elapsed time is measured from before the first probe, and each probe plus the
			// one-second sleep adds to it.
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
				// An interrupt stops the loop and leads straight to the ProcessException below.
				break;
			}
		}

		ProcessException e=new ProcessException("Process is not finished in time, PID="+pid+".");
		throw e;
	}

	public void killProcess(int pid) throws ProcessException
	{
		// Same guard as waitProcess: no taskkill is run for -1 or 0.
		if(pid==-1 || pid==0) return;
		
		List<String> cmds=new ArrayList<String>();

		cmds.add("taskkill");
		// /F requests forced termination of the process named by /PID.
		cmds.add("/F");
		cmds.add("/PID");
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
		
		// A nonzero status, or -1 when the status was never read, raises ProcessException with
		// taskkill's captured output.
		if (exitVal!=0)
		{
			ProcessException e=new ProcessException("Unable to kill process, PID="+pid+". taskkill exit code="+exitVal+"\n"+output);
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

	/**
	 * Counts '\n' characters by restarting indexOf one past each hit; for example, "a\nb\n" finds
	 * indexes 1 and 3 and returns 2, and an empty string returns 0.
	 */
	protected int parseTaskListOutput(String s)
	{
		int nlCnt=0;
		int idx=-1;
		while(true)
		{
			idx=s.indexOf("\n", idx+1);
			if(idx==-1) break;
			nlCnt++;
		}
		
		return nlCnt;
	}
	
	/**
	 * Waits on one PID using the ms950 charset and prints any exception instead of exiting with an
	 * error.
	 */
	public static void main(String[] args)
	{
		ProcessWindows pw=new ProcessWindows();
		pw.setEncoding("ms950");
		try
		{
			pw.waitProcess(5068);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
