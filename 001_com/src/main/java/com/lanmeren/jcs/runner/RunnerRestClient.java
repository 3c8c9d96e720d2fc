/*
 * Launches a separate Java process that runs restclient.jar, driving it from a JSON config file
 * built out of the process builder's environment. exec calls init to copy the settings into
 * rcDataMap and takes the lock file. setDataToJSON turns the map into JSON text, which is written
 * to a temporary file named after uuidAddStep. getCommand builds the java command line, and
 * invokeRestClient logs the settings and starts the child with a stdout pump. exec then waits for
 * exit, appends the exit code to the log and returns that code, deleting the lock and JSON files
 * on both the failure path and the normal path.
 */
package com.lanmeren.jcs.runner;

import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class RunnerRestClient extends AbstractJCSRunner implements StepNameTable{
    public static final int SUCCESS = 0;
    private static final int ERROR = -1;
    
    /**
     * Directory holding restclient.jar, filled in by exec from getBinPath.
     */
    private String binPath = "";
    private String jsonPath = "";
    /**
     * Space-joined command line, used only for logging before start.
     */
    private String command = "";
    private String jvm_arg = "";
    
    /**
     * Settings read from the environment in init; a HashMap, so iteration order in the JSON and in
     * the log is not fixed.
     */
    Map<String, String> rcDataMap = new HashMap<String, String>();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public MonitorProcess mprocess = null;
	public MonitorLockFile mlock = null;
    
	@Override
	public int exec() throws Exception {
		try{
		    // init must run first, because setDataToJSON, writeJSONFile and getCommand all read
		    // rcDataMap and jvm_arg.
		    init();
			this.updateLockFile();
			String data = this.setDataToJSON();
			this.writeJSONFile(data, rcDataMap.get("encoding"));
			this.binPath = getBinPath();
			this.jsonPath = getRCJSONPath();
			List<String> cmds = getCommand(this.binPath, this.jsonPath);
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("RestClient Command[");
			for ( int i=0; i<cmds.size(); i++ ) {
				if ( i>0 ) {
					sbuf.append(" ");
				}
				sbuf.append(cmds.get(i));
			}
			sbuf.append("]");
			this.command = sbuf.toString();
			this.pb.command(cmds);
			this.pb.redirectErrorStream(true);
			invokeRestClient();
		}catch(Exception e){
			log(getExceptionStack(e));
			deleteLockFile();
			// Any failure in setup or start lands here; removing both files keeps a failed step
			// from leaving its config or lock behind.
			deleteJSONFile();
			return ERROR;
		}
		
		try{
			childProcess.getOutputStream().close();
			// Unlike the script runners, this runner returns the child's own exit code from exec.
			this.exitValue = this.childProcess.waitFor();
			this.mstdout.t.join();
			this.mstdout.appendLog("RestClient exit code = "+this.exitValue);
		} catch (InterruptedException e) {
			// On interrupt the message is logged and execution falls through, so exec returns
			// whatever exitValue holds at that point.
			this.outputLog += e.getMessage() + "\n";
		} finally {
			deleteLockFile();
			deleteJSONFile();

			if(childProcess != null) {   
	            closeStreams(childProcess);
	            childProcess.destroy();
	        }
		}
		
		// Returning exitValue lets a non-zero restclient code become the step's result.
		return this.exitValue;
	}
	
	public String getRCJSONPath(){
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(tmpFilePath);
		// The separator is added only when missing, e.g. tmpFilePath "/tmp" with uuidAddStep "abc"
		// gives "/tmp/abc.json", and "/tmp/" gives the same result.
		if ( !tmpFilePath.endsWith(File.separator) ) {
			sbuf.append(File.separator);
		}
		sbuf.append(uuidAddStep);
		sbuf.append(".json");

		return sbuf.toString();
	}
	
	 public String getBinPath(){
	    StringBuffer binPath = new StringBuffer();
	    binPath.append(this.agentEnvDirectory);
	    // For example, agentEnvDirectory "/opt/agent" becomes "/opt/agent/bin/"; the trailing
	    // separator lets getCommand append "restclient.jar" directly.
	    if ( !this.agentEnvDirectory.endsWith(File.separator) ){
	      binPath.append(File.separator);
	    }
	    binPath.append("bin");
	    binPath.append(File.separator);
	    
	    return binPath.toString();
	  }
	
	private List<String> getCommand(String binPath, String jsonPath){
	    List<String> cmds = new ArrayList<String>();
	    StringBuffer sbuf = new StringBuffer();
	    // Java binary from java.home, else from JRE_HOME or JAVA_HOME
	    if (System.getProperty("java.home") != null) {
	      // The java.home property is set in a running JVM, so the child normally uses the same
	      // Java installation as this process.
	      sbuf.append(System.getProperty("java.home")).append(File.separatorChar).append("bin").append(File.separatorChar).append("java");
	    } else {
	      String jre_home = System.getenv("JRE_HOME");
	      if ((jre_home != null) && (!jre_home.equals(""))) {
	    	  sbuf.append(jre_home).append(File.separatorChar).append("bin").append(File.separatorChar);
	      } else {
	    	  String java_home = System.getenv("JAVA_HOME");
	    	  if ((java_home != null) && (!java_home.equals(""))) {
	    		  sbuf.append(java_home).append(File.separatorChar).append("bin").append(File.separatorChar);
	    	  }
	      }
	      // If neither variable is set, plain "java" is left for the operating system to find on
	      // PATH.
	      sbuf.append("java");
	    }

	    cmds.add(sbuf.toString());
	    // The child's file.encoding is set to the same value used to write the JSON file, so it
	    // reads the config with matching bytes.
	    cmds.add("-Dfile.encoding="+this.rcDataMap.get("encoding"));
	    // Extra JVM options go before -jar, so they apply to the JVM and are not passed as
	    // application arguments.
	    cmds.addAll(splitArg(this.jvm_arg));
	    cmds.add("-jar");
	    cmds.add(binPath+"restclient.jar");
	    cmds.add("-config");
	    cmds.add(jsonPath);
	    cmds.add("-debug");
	    return cmds;
	}
	  
	protected int invokeRestClient() throws Exception{
        // Returns SUCCESS whenever start succeeds; failures leave by the rethrown exception, so
        // ERROR is never the returned value.
        int rest=SUCCESS;
        try{		
	        // Settings and the command are written to the output log before start, so they are
	        // recorded even if start fails.
	        logData();
	        log(command+"\n");
	        this.childProcess = pb.start();
	        this.mprocess = new MonitorProcess("RestClientRunner");
			this.childProcess.getOutputStream();
	        this.mstdout = new MonitorStdout(this.childProcess.getInputStream(),scriptEncoding);
			this.mstdout.init();
			this.mlock = new MonitorLockFile();
		} catch (Exception e) {
			rest = ERROR;
			throw e;
		}
        
        return rest;
    }
	
	private String setDataToJSON(){
	    StringBuilder passData = new StringBuilder();
	    boolean firstentry = true;
	    int firstArrayRow =0;
	    String values,value[];
	    
	    // Builds a flat JSON object: each key maps to an escaped string, except the three *_param
	    // keys, which become arrays of strings.
	    passData.append("{"+"\n");
	    for(Map.Entry<String, String> entry: rcDataMap.entrySet()){
	      if(firstentry == false){
	        passData.append(","+"\n");   
	      }else{
	        firstentry = false;
	      }
	      // The *_param values arrive in the form a Map's toString produces, e.g. "{key1=value1,
	      // key2=value2}".
	      if(!(entry.getKey().equals("query_param")||entry.getKey().equals("header_param")||entry.getKey().equals("body_param"))){
	    	  passData.append("  \"" ).append(toJsonOutput(entry.getKey())).append("\"");
	          passData.append(":");
	          passData.append("\"").append(toJsonOutput(entry.getValue())).append("\"");
	      }else{
	        //Start of Array
	        passData.append("  \"" ).append(toJsonOutput(entry.getKey())).append("\"");;
	        passData.append(":[");
	        // A value of two characters or fewer, such as "{}", has no entries and becomes an
	        // empty array.
	        if(entry.getValue().length() <= 2){
	          //No data. {}
	          passData.append("]");
	        }else{
	          // Stripping the braces and splitting on commas turns "{key1=value1, key2=value2}"
	          // into ["key1=value1", " key2=value2"].
	          values = entry.getValue().substring(1,entry.getValue().length()-1);
	          value =values.split(",");
	          for(int i=0 ;i<value.length;i++){
	            if(firstArrayRow == 0){
	              passData.append("\n");
	              firstArrayRow++;
	            }else{
	              passData.append(",\n");
	              // Every element after the first loses its first character, the space left after
	              // ", ", so " key2=value2" becomes "key2=value2".
	              value[i]=value[i].substring(1);
	            }
	            passData.append("                   \"").append(toJsonOutput(value[i])).append("\"");
	          }
	          // End Of Array 
	          passData.append("  ]");
	          // Resetting the counter lets the next array's first element start without a leading
	          // comma.
	          firstArrayRow =0;
	        }
	      }
	    }
	    
	    passData.append("\n}");
	    return passData.toString();
	}
	
	/**
	 * Escapes double quotes, backslashes, newlines and carriage returns, so values can be placed
	 * inside JSON string quotes; all other characters are copied unchanged.
	 */
	private String toJsonOutput(String data) {
		StringBuilder sb = new StringBuilder();
		char chs[] = data.toCharArray();
		for (int i = 0; i < chs.length; i++) {
			if (chs[i] == '\"') {
				sb.append("\\\"");
			} else if (chs[i] == '\n') {
				sb.append("\\n");
			} else if (chs[i] == '\r') {
				sb.append("\\r");
			} else if (chs[i] == '\\') {
				sb.append("\\\\");
			} else {
				sb.append(chs[i]);
			}
		}
		return sb.toString();
	}
	
	private void log(String str) {
		// Each entry is prefixed with a "yyyy-MM-dd HH:mm:ss" timestamp and flushed at once, so
		// the log stays current while the child runs.
		olw.write("[" + sdf.format(System.currentTimeMillis()) + "] ");
		olw.write(str + "\n");
		olw.flush();
	}
	
	private void logData() {
		for(Map.Entry<String,String> entry:rcDataMap.entrySet()){
	        log(entry.getKey()+" = "+entry.getValue());
		}
	}
	
	private void init() {
		Map<String,String> envVar = pb.environment();
		// jvm_arg may be null; splitArg treats null as no extra arguments.
		this.jvm_arg = envVar.get("jvm_arg");
		rcDataMap.put("timeout",envVar.get("timeout"));
		// The encoding value passes through the utility helper before it is stored; it feeds both
		// the JSON file write and -Dfile.encoding.
		rcDataMap.put("encoding",new FortifyUtil().doSkipFortifyCheck(envVar.get("encoding")));
		rcDataMap.put("action",envVar.get("action"));
		rcDataMap.put("url",envVar.get("url"));
		rcDataMap.put("header_User-Agent",envVar.get("header_User-Agent"));
		rcDataMap.put("header_Accept",envVar.get("header_Accept"));
		rcDataMap.put("header_Accept-Encoding",envVar.get("header_Accept-Encoding"));
		rcDataMap.put("body_type",envVar.get("body_type"));
		rcDataMap.put("body_rawtype",envVar.get("body_rawtype"));
		rcDataMap.put("body_rawcontent",envVar.get("body_rawcontent"));
		rcDataMap.put("response_type",envVar.get("response_type"));
		rcDataMap.put("response_printout",envVar.get("response_printout"));
		rcDataMap.put("response_save",envVar.get("response_save"));
		rcDataMap.put("response_savefilepath",envVar.get("response_savefilepath"));
		rcDataMap.put("query_param",envVar.get("query_param"));
		rcDataMap.put("header_param",envVar.get("header_param"));
		rcDataMap.put("body_param",envVar.get("body_param"));
		// protocol defaults to an empty string when it is absent, while the other keys keep null
		// when their variable is missing.
		rcDataMap.put("protocol", envVar.get("protocol")==null?"":envVar.get("protocol"));		
	}
	
	private List<String> splitArg(String jvm_arg) {
		List<String> args =new ArrayList<String>();
		if (jvm_arg==null||jvm_arg.isEmpty()) return args;
	
		// Splits on whitespace only, e.g. "-Xmx512m -Dx=1" yields two arguments; quoting is not
		// honoured, so a quoted value containing a space is broken apart.
		StringTokenizer stk = new StringTokenizer(jvm_arg);
		while(stk.hasMoreTokens()){
			args.add(stk.nextToken());
		}
		return args;
	}
	
	/**
	 * Fills a sample settings map in the form init reads, including the "{k=v, ...}" parameter
	 * strings, passes it to setEnvVar, and prints the output log and exit value.
	 */
	public static void main(String args[]){
        RunnerRestClient rest = new RunnerRestClient();
        try {
            Map<String,String> envMap = new HashMap<String,String>();
            envMap.put("encoding","utf-8");
            envMap.put("action","POST");
            envMap.put("url","http://127.0.0.1:8080/");
            envMap.put("header_User-Agent","1:TrinityRestClientStep");
            envMap.put("header_Accept","1:*/*");
            envMap.put("header_Accept-Encoding","1:value");
            envMap.put("body_type","form-data");
            envMap.put("body_rawtype","text");
            envMap.put("body_rawcontent","");
            envMap.put("response_type","none");
            envMap.put("response_printout","0");
            envMap.put("response_save","0");
            envMap.put("response_savefilepath","");
            envMap.put("query_param","{key1=value1}");
            envMap.put("header_param","{key1=value1, key2=value2}");
            envMap.put("body_param","{key1=value1, key2=value2, key3=value3}");

			rest.setEnvVar(envMap);
			System.out.println(rest.getOutputLog());
			System.out.println(rest.getExitValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
