/*
 * Runs tpump once per data file, each time piping a copy of the script into the process's standard
 * input with ${DATAFILE} filled in. exec sets the command once, then for each file calls
 * prepareTpumpScript, updates the lock file and calls invokeTpump. invokeTpump starts the process,
 * attaches the monitors and writes the script. exec then closes stdin, waits for the exit code and
 * joins the output thread. The loop stops after the last file or after the first non-zero exit
 * value.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class RunnerTpumpScript extends AbstractJCSRunner implements StepNameTable{

	public String programPath="tpump.exe";
	private Pattern maskPattern=Pattern.compile(".*(?i)logon.*,.*");
	public String outputLog="";
	private BufferedWriter scriptBIn=null;

public RunnerTpumpScript(){
		
	}
 public  RunnerTpumpScript(String program){
		programPath=program;
	}

@Override
public void setProgram(String program) {
	programPath=program;
}

@Override
public int exec() throws Exception {
	
	List<String> cmds = this.getProgramCmdList(this.programPath);
	this.pb.command(cmds);
	this.pb.redirectErrorStream(true);
	
	StringBuffer outputTemp=new StringBuffer();
	
	// With no data files, the script runs once with ${DATAFILE} replaced by an empty string.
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
			if (this.childProcess != null)
				this.childProcess.destroy();
			outputTemp.append(e.getMessage()).append("\n");
			this.outputLog=outputTemp.toString();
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
		}
		
	
		
		// With three files, runs go for indexes 0, 1 and 2 unless one exits non-zero, which ends
		// the loop early; either way 0 is returned and the result is read from exitValue, while -1
		// only reports a launch failure or an interrupt.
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
		// A '$' among the last three characters cannot start a complete placeholder, so it is
		// copied as is.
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
			// Any other name, such as ENDLOADING in main, leaves i at start, so '$' is appended
			// and the following characters are copied one by one, keeping the placeholder
			// unchanged; the same happens when no '}' follows.
			if(!var.equalsIgnoreCase("DATAFILE")) {
				break;
			}
			tpmpscript.append(dfile);
			// Moving i to the '}' makes the outer loop resume after the placeholder, so
			// "FILE=${datafile};" becomes "FILE=D:\temp\fload_data1.dat;".
			i=j;
			break;
		}
		if(i==start)
			tpmpscript.append(ch);
			
	}
	return tpmpscript.toString();
	
}
private void invokeTpump(String fastloadScript) throws Exception {
	try {
		this.childProcess = this.pb.start();
		this.mprocess = new MonitorProcess(TeradataScriptRunner);
		OutputStream stdin = this.childProcess.getOutputStream();
		this.mstdout = new MonitorStdout(this.childProcess.getInputStream(),
				this.scriptEncoding);
		this.mstdout.setMaskPattern(this.maskPattern);
		this.mstdout.init();
		mlock = new MonitorLockFile();
		OutputStreamWriter osw=null;
		if (this.scriptEncoding != null && !this.scriptEncoding.equals(""))
			osw = new OutputStreamWriter(stdin, this.scriptEncoding);
		else
			osw = new OutputStreamWriter(stdin);

		this.scriptBIn=new BufferedWriter(osw);
		this.scriptBIn.write(fastloadScript);
		// Flushing pushes the whole script to the child before exec closes its stdin to end the
		// input.
		this.scriptBIn.flush();

	} catch (Throwable t) {
		throw new Exception(t);
	}
}
	public static void main(String[] args) {
		RunnerTpumpScript tpump=new RunnerTpumpScript();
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
