/*
 * Runs an external command line as a child process and logs its merged output and exit code.
 * runCommand adds cmd.exe /c on Windows unless the command already begins with cmd, then splits
 * the text into arguments with parseCommandLine. It starts the process and polls it for up to
 * about 30 seconds while a daemon thread drains its output. Both methods read osName to choose the
 * Windows behaviour.
 */
package com.lanmeren.jcs.server.notification.excommand;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.FortifyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * external command execution class
 */
public class ExCommandNotify
{
	/**
	 * Lowercased once per instance, so the "windows" checks in both methods match whatever
	 * capitalisation the platform reports.
	 */
	private String osName = System.getProperty("os.name").toLowerCase();
	
	/**
	 * Returns false only for a null or blank command. Every other path returns true, including a
	 * start failure, a timeout or a non-zero exit, which appear only in the log.
	 */
	public boolean runCommand(String command,String taskuid)
	{
		List<String> parsedArgs = new LinkedList<>();
		FortifyUtil fu = new FortifyUtil();
		if (command == null || command.trim().length() <= 0)
            return false;

		// The prefix check ignores case, so "CMD /c ver" gets no extra prefix. Example on Windows:
		// "dir C:\" becomes cmd.exe, /c, dir, C:\ because a trailing backslash is kept as is.
		if( StringUtils.containsIgnoreCase( osName, "windows" ) )
		{
			if( !StringUtils.startsWithIgnoreCase( command, "cmd" ) )
			{
				parsedArgs.add("cmd.exe");
				parsedArgs.add("/c");
				
			}
	            
		}
		parsedArgs.addAll( parseCommandLine(command));
		
		// The joined text is only for the log line; the process receives the list itself.
		StringBuffer argsString = new StringBuffer();
        for(int i = 0; i < parsedArgs.size(); i++)
        {
            if(i > 0)
                argsString.append(" ");

            argsString.append(parsedArgs.get(i));
        }
		JCSLog.logCommand(this.getClass(), "Run External Command [" + argsString.toString() + "]",null);
		
		StringBuffer output = new StringBuffer(); 
		ProcessBuilder builder = new ProcessBuilder(fu.sanitizeList(parsedArgs));
		builder.redirectErrorStream(true);		
		
		// -100 marks that no exit value was seen. It remains when all 30 polls find the process
		// running or a sleep is interrupted, and then the process is destroyed.
		int returnCode = -100;
		Process process = null;
		try{
			process = builder.start();
			BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Output is read while the command runs, so a full pipe cannot stall it. Stderr is
			// merged into it by redirectErrorStream.
			Thread outputReader = new Thread(() -> {
				String resultString = null;
				try{
					while ((resultString = lines.readLine()) != null)
					{						
						output.append(resultString).append("\n");
					}
				}catch(Throwable e){}
			});
			// Daemon, so a reader still blocked on an unfinished stream cannot keep the JVM alive.
			outputReader.setDaemon(true);
			outputReader.start();
			try{
				// wait up to 30 seconds for the command to finish
				for(int i=0;i<30;i++)
				{
					try
					{
						Thread.sleep(1000);
					}catch(InterruptedException err)
					{
						break;
					}
					try
					{
						// exitValue throws IllegalThreadStateException while the process runs, so
						// a returned value means it has exited.
						returnCode = process.exitValue();
						break;
					}
					catch(IllegalThreadStateException err)
					{
						// still running
					}
				}
				if(returnCode == -100)
				{
					process.destroy();
				}
				
				JCSLog.logCommand(this.getClass(), "Run External Command return code = '" + returnCode + "'",null );
				try{
					// Waits until the reader reaches end of stream, so the log below sees the
					// complete output; on interrupt the flag is restored rather than dropped.
					outputReader.join();
				}catch(InterruptedException err){
					Thread.currentThread().interrupt();
				}
				
				JCSLog.logCommand(this.getClass(), "External Command returned <"+ output.toString() +">.",null);
			}finally{
				try{
					// Closing all three streams releases the pipes even when the logging above
					// throws.
					process.getInputStream().close();
					process.getOutputStream().close();
					process.getErrorStream().close();
				}catch(IOException err){}			
			}
		}catch(IOException e){JCSLog.logCommand(this.getClass(), "External Command taskuid:"+taskuid,e);}
		return true;
	}

	/**
	 * Splits on single spaces only, so tabs stay inside an argument. Double quotes group text with
	 * spaces, and single quotes do too except on Windows. A backslash escapes ' or \ outside
	 * quotes and ', " or \ inside; before any other character it is kept. Example off Windows:
	 * echo "a b" c\'d gives echo, a b, c'd.
	 */
	protected List parseCommandLine(String args) {
		List argList = new ArrayList();
		FortifyUtil fu = new FortifyUtil();
		char inQuote = 0x20;//空格
		StringBuffer currentArg = new StringBuffer();
		int state = 0; // 0 - not in quote, 1 is in quote
		for (int i = 0; i < args.length(); i++) {
			char ch = args.charAt(i);
			if (state == 0) {
				if (ch == 0x20) { // space ends the current argument
					if (currentArg.length() > 0) {
						argList.add(fu.sanitizeString(currentArg.toString()));
						currentArg = new StringBuffer();
					}
				} else if (ch == 0x22/* " */) {
					state = 1;
					inQuote = ch;
				} else if (osName.indexOf("windows") == -1 && ch == 0x27/* ' */) {
					// single quotes only quote outside of windows
					state = 1;
					inQuote = ch;
				} else {
					// Outside quotes \" is not an escape: the backslash is kept and the quote then
					// opens a quoted run.
					if (ch == 0x5C // '\'
							&& i < args.length() - 1) {
						char ignore = args.charAt(i + 1);
						if (ignore == 0x27 /* ' */|| ignore == 0x5C) {
							i++;
							switch (ignore) {
							case 0x27: // escaped '
								ch = ignore;
								break;

							case 0x5C: // Use \\ for \;
								ch = 0x5C;
								break;
							}
						}
					}
					currentArg.append(ch);
				}
			} else {
				// A closing quote always adds the argument, so "" yields an empty argument. Text
				// right before an opening quote joins the quoted text: a"b c" gives one argument,
				// ab c.
				if (ch == inQuote) {
					// inQuote is either 0x22 or 0x27, and we just detected it
					argList.add(fu.sanitizeString(currentArg.toString()));
					currentArg.setLength(0);
					state = 0;
				} else {
					if (ch == 0x5C && i < args.length() - 1) {// '\'
						char ignore = args.charAt(i + 1);
						if (ignore == 0x27 /* ' */|| ignore == 0x22/* " */|| ignore == 0x5C) {
							i++;
							switch (ignore) {
							case 0x27: // escaped '
							case 0x22: // escaped "
								ch = ignore;
								break;

							case 0x5C: // Use \\ for \;
								ch = 0x5C;
								break;
							}
						}
					}
					currentArg.append(ch);
				}
			}
		}

		// drop a trailing argument that is only whitespace
		if (!currentArg.toString().trim().equals("")) {
			// Spaces outside quotes are never appended, so only an unclosed quote can leave
			// whitespace here. Otherwise the text after an unclosed quote becomes the last
			// argument.
			argList.add(fu.sanitizeString(currentArg.toString()));
		}

		return argList;
	}
}
