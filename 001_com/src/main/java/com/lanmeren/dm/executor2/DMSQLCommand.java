package com.lanmeren.dm.executor2;

import com.lanmeren.dm.core.DMException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The dot commands of the SQL script language. The argument is the rest of the line.
 * <ul>
 * <li>.outfile path: later query results go to that file (closing the open one);</li>
 * <li>.output text: writes the text as a line of the open file;</li>
 * <li>.closefile: closes the open file;</li>
 * <li>.os command: runs an operating-system command; its exit code is the command's.</li>
 * </ul>
 */
public class DMSQLCommand implements IDMSQLCmdHandler {

	public static final List<IDMSQLCmdHandler> handlers = Arrays.<IDMSQLCmdHandler>asList(new DMSQLCommand(".outfile"),
			new DMSQLCommand(".output"), new DMSQLCommand(".closefile"), new DMSQLCommand(".os"));

	private final String name;

	private DMSQLCommand(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int execute(String command, DMSQLScriptExecutor context) throws DMException {
		String arg = command.trim().substring(name.length()).trim();
		switch (name) {
		case ".outfile":
			if (context.outfile != null && !context.outfile.isClosed())
				context.outfile.close();
			context.outfile = new DMSQLOutFile();
			context.outfile.open(arg, null, false);
			return 0;
		case ".output":
			if (context.outfile == null || context.outfile.isClosed())
				throw new DMException("No output file is open for: " + command);
			context.outfile.write(arg + "\r\n");
			return 0;
		case ".closefile":
			if (context.outfile != null && !context.outfile.isClosed())
				context.outfile.close();
			return 0;
		default:
			try {
				ProcessBuilder pb = File.separatorChar == '\\' ? new ProcessBuilder("cmd", "/c", arg) : new ProcessBuilder("sh", "-c", arg);
				Process p = pb.redirectErrorStream(true).start();
				context.log(new String(p.getInputStream().readAllBytes()));
				p.waitFor(1, TimeUnit.HOURS);
				return p.exitValue();
			} catch (IOException | InterruptedException e) {
				throw new DMException("Command failed: " + command, e);
			}
		}
	}
}
