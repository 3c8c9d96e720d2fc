/*
 * Runs tpump once per data file, writing each prepared script to a temporary .pmp file and
 * starting the program with its input redirected from that file. exec loops over the data files
 * and fills ${DATAFILE} through prepareTpumpScript. invokeTpump then writes the file, sets the
 * command, starts the process and attaches the monitors. exec waits for the exit code and the
 * output thread, then deletes the lock file and that run's script file. The loop ends after the
 * last file or after the first non-zero exit value.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

public class RunnerTpumpScript1 extends AbstractJCSRunner implements StepNameTable{

	public String programPath="cmd /c tpump.exe";
	private Pattern maskPattern=Pattern.compile(".*(?i)logon.*,.*");
	public String outputLog="";
	
public RunnerTpumpScript1(){
		
	}
 public  RunnerTpumpScript1(String program){
		programPath=program;
	}

@Override
public void setProgram(String program) {
	programPath=program;
}

@Override
public int exec() throws Exception {
	
	// invokeTpump replaces this command before each start, because every run names its own script
	// file.
	List<String> cmds = getProgramCmdList(this.programPath);
	pb.command(cmds);
	pb.redirectErrorStream(true);
	
	StringBuffer outputTemp=new StringBuffer();
	
	int fileCount=this.dataFileList.size();
	int file=0;

	while(true) {
		String tpumpScript=null;
		if(fileCount==0)
			tpumpScript=prepareTpumpScript("");
		else {
			String dfile=this.dataFileList.get(file);
			tpumpScript=prepareTpumpScript(dfile);
		}
		try {
			updateLockFile();
			invokeTpump(tpumpScript);
		} catch (Exception e) {
			deleteLockFile();
			// Waits for the output thread, if one was created, before reporting; the log puts the
			// exception message ahead of any text collected earlier.
			if (this.mstdout != null)
				this.mstdout.t.join();
			this.outputLog = "Exception occured when calling invokeTpump()\n"
					+ e.getMessage() + "\n" + outputTemp.toString();
			return -1;
		}
	
	
		try {
			this.childProcess.getOutputStream().close();
			this.exitValue = this.childProcess.waitFor();
			this.mstdout.t.join();
		}
		catch (InterruptedException e) {
			this.childProcess.destroy();
			Thread.currentThread().interrupt();
			outputTemp.append(e.getMessage()).append("\n");
			this.outputLog=outputTemp.toString();
			return -1;
		}
		finally {
			deleteLockFile();
			File f = new File(this.scriptFile);
			// Each run's script file is removed here, so the next data file gets a fresh file with
			// a new UUID.
			f.delete();
		}
		
	
		
		// Returns 0 after the last file or the first failing run; exitValue carries the process
		// result, and -1 is kept for launch failures and interrupts.
		if( fileCount==0 || file==fileCount-1 || this.exitValue!=0) {
			this.outputLog=outputTemp.toString();
			return 0;
		}
		
		file++;
	}
}
// Substitutes ${DATAFILE} in the script with the given data file path.
private String prepareTpumpScript(String dfile) {
	StringBuffer tpmpscript=new StringBuffer();
	int scriptLength=this.script.length();
	for(int i=0;i<scriptLength;i++) {
		char ch=this.script.charAt(i);
		// ${DATAFILE} in any letter case becomes dfile, while unknown or unclosed placeholders
		// such as ${ENDLOADING}, and a '$' among the last three characters, are copied unchanged.
		if(ch!='$' || i>=scriptLength-3) {
			tpmpscript.append(ch);
			continue;
		}
		if(this.script.charAt(i+1)!='{') {
			tpmpscript.append(ch);
			continue;
		}
		
		int start=i;
		StringBuffer varName=new StringBuffer();
		for(int j=i+2;j<scriptLength;j++) {
			char vch=this.script.charAt(j);
			if(vch!='}') {
				varName.append(vch);
				continue;
			}
			String var=varName.toString();
			if(!var.equalsIgnoreCase("DATAFILE")) {
				break;
			}
			tpmpscript.append(dfile);
			i=j;
			break;
		}
		if(i==start)
			tpmpscript.append(ch);
			
	}
	return tpmpscript.toString();
	
}
private void invokeTpump(String fastloadScript) throws Exception {

	File f;
	// Without a working directory, the file lands in the current directory; otherwise it goes into
	// a tmp subdirectory, which must already exist or FileOutputStream throws.
	if (this.workingDirectory.equals(""))
		this.scriptFile = UUID.randomUUID().toString() + ".pmp";
	else
		this.scriptFile = this.workingDirectory + File.separator + "tmp"
				+ File.separator + UUID.randomUUID().toString()
				+ ".pmp";

	OutputStreamWriter osw = null;
	FileOutputStream fos = null;
	try {
		f = new File(this.scriptFile);
		fos = new FileOutputStream(f);
		if (this.scriptEncoding != null && !this.scriptEncoding.equals(""))
			osw = new OutputStreamWriter(fos, this.scriptEncoding);
		else
			osw = new OutputStreamWriter(fos);

		osw.write(fastloadScript);
		osw.flush();
	} catch (IOException e) {
		throw e;
	} finally {
		try {
			if (osw != null)
				osw.close();
		} catch (IOException e) {
		}
		try {
			if (fos != null)
				fos.close();
		} catch (IOException e) {
		}
	}
	
	// For example, programPath "cmd /c tpump.exe" and file "abc.pmp" give "cmd /c tpump.exe <
	// abc.pmp".
	String runCommand = this.programPath + " < " + this.scriptFile;
	
	if (this.isLinux()) {
		// On Linux, the command text is rewritten by changeToLinuxCommand with the tool name
		// before getProgramCmdList turns it into arguments.
		runCommand =changeToLinuxCommand("tpump",runCommand);

	}


	List<String> cmds = getProgramCmdList(runCommand);
	pb.command(cmds);
	pb.redirectErrorStream(true);


	try {
		this.childProcess = this.pb.start();
		this.mprocess = new MonitorProcess(TeradataScriptRunner);
		this.mstdout = new MonitorStdout(this.childProcess.getInputStream(),
				this.scriptEncoding);
		this.mstdout.setMaskPattern(this.maskPattern);
		this.mstdout.init();
		mlock = new MonitorLockFile();
	} catch (Throwable t) {
		throw new Exception(t);
	}
}
	public static void main(String[] args) {
		RunnerTpumpScript1 tpump=new RunnerTpumpScript1();
		String s=".LOGON tdhost.example/demo_user,<password>\n" +
				"DATABASE trinity;\n" +
				"BEGIN LOADING trinity.FLOAD_TEMP\n" +
				"ERRORFILES trinity.FLOAD_TEMP_E1,\n" +
				"trinity.FLOAD_TEMP_E2;\n" +
				"SET RECORD VARTEXT \"|\" DISPLAY_ERRORS NOSTOP;\n" +
				"DEFINE\n" +
				"C1       (VARCHAR(3),NULLIF=' ')\n" +
				",C2       (VARCHAR(3),NULLIF=' ')\n" +
				",C3       (VARCHAR(3),NULLIF=' ')\n" +
				"FILE=${DATAFILE};\n" +
				"RECORD 1;\n" +
				"INSERT INTO trinity.FLOAD_TEMP(C1,C2,C3) VALUES (:C1,:C2,:C3);\n" +
				"${ENDLOADING}\n" +
				"LOGOFF;\n" +
				"";
		tpump.setScript(s);
		Vector<String> dfilelist=new Vector<String>();
		dfilelist.add("D:\\temp\\fload_data1.dat");
		tpump.setDataFile(dfilelist);
		try {
			tpump.exec();
			System.out.println("Exit Value="+tpump.exitValue);
			System.out.println(tpump.outputLog);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

}
