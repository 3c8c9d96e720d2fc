/*
 * Uploads local files to an FTP, FTPS or SFTP server as one job step and reports an exit code plus
 * the collected server replies. exec reads settings from the process environment, then invokeFTP
 * connects, checks the configured files against a validation rule, and uploads each queued file.
 * Failures are handled according to the configured error mode, and the local post action then
 * runs. Validation fills preFileMap (remote path to local file) and addFile fills doneMap (local
 * file to its remote paths); the break-and-delete mode and postAction read doneMap. Every step
 * appends timestamped lines through log, and FTP reply text accumulates in ftpReply, which becomes
 * outputLog.
 */
package com.lanmeren.jcs.runner;

import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class RunnerFTP extends AbstractJCSRunner implements StepNameTable{
	public static final String FILESOURCE_FTPS = "FTPSTEP_FILESOURCE_FTPS";
	/** exit value 0 : All file(s) put to server. */
    public static final int SUCCESS = 0;
    /** exit value -1 : Can't connect to server or log in. */
    private static final int ERROR = -1;
    /** exit value 1 : Some but not all file(s) put to server. It's due to break strategy. */
    public static final int ERR_BREAK = 1;
    /** exit value 2 : Some file(s) delete from server. It's due to break strategy. */
    public static final int ERR_BREAK_DELETE = 2;
    /** exit value 3 : All file(s) skip put, and not delete local file(s) and not move local file(s). It's due to check file(s) fail. */
    public static final int ERR_FILE_VALIDATION = 3;
    /** exit value 4 : post local action fail, it's due to move fold does not exist, delete fail or access deny. */
    private static final int ERR_POST_ACTION = 4;
    
    /**
     * Values of the "mode" setting, compared with ftpMode after each failed upload in invokeFTP.
     */
    public static final String MODE_ERROR_HANDLE_CONTINUE = "1";
    public static final String MODE_ERROR_HANDLE_BREAK = "2";
    public static final String MODE_ERROR_HANDLE_DELETE_BREAK = "3";
    
    /**
     * Values of the "move_act" setting; postAction tests both move values through the shared
     * "MOVE" prefix.
     */
    public static final String POST_ACTION_NOTHING = "NOTHING";
	public static final String POST_ACTION_DELETE = "DEL";
	public static final String POST_ACTION_MOVE = "MOVE";
	public static final String POST_ACTION_MOVE_AND_OVERWRITE = "MOVE1";
	
	// Variables for file validation
	// 0 : None
	// 1 : All Files Exist
	// 2 : All Files Size >= Number
	// 3 : All File Text Line Number >= Number
	private final String CHECK_NONE = "0";
	/**
	 * Leading part of the "file_check" setting, for example "2:1024" gives condiA "2" and condiB
	 * 1024.
	 */
	private final String CHECK_ALL_FILE_EXIST = "1";
	private final String CHECK_ALL_FILE_SIZE = "2";
	private final String CHECK_ALL_FILE_TEXT_LINE_NUMBER = "3";
	private final String TEMP_NAME = ".tmp";
	
	//use FTP
    private FTPClient client;
    //use SFTP
    private Session session;
    /**
     * Opened in connect only on the SFTP path; client is used on the FTP and FTPS paths, and
     * isSFTP selects which one each method uses.
     */
    private ChannelSftp chSftp;
    /**
     * Charset that changeEncodingForFTP decodes remote paths with; set from an "encoding" query
     * parameter on the server address.
     */
    private String encoding = "UTF-8";
    /**
     * Control-channel and SFTP file-name charset, set from a "serverencoding" query parameter
     * before the connection is opened.
     */
    private String ftpServerEncoding = "UTF-8";
    private String ftpMode;
    private String ftpRemoteRoot;
    private String ftpBinary;
    private String ftpPassive;
    private String ftpCheckSize;
    private String ftpFlieCheck;
    private String ftpMoveAct;
    private String ftpMovePath;
    /**
     * Starts from the "sftp" variable in init, but checkIsEnhance replaces it when the server
     * address carries a scheme prefix.
     */
    private Boolean isSFTP;
    private boolean isRegularFile;
    /**
     * Stay null unless the server address has a scheme prefix; null makes FTPUtil read the FTPS
     * choice from the agent config instead.
     */
    private Boolean isFTPS,isFTPES;
    /**
     * When true, uploads go to a ".tmp" name and are renamed afterwards; the agent config can turn
     * this off.
     */
    private boolean bUseTempFileInTransfer = true;
    /**
     * Validation rule code and its numeric threshold, parsed by initCondition; condiB falls back
     * to 0 when missing or not numeric.
     */
    private String condiA;
    private int condiB;
    /**
     * Holds the agent config loaded by initProp; FTPUtil reads the FTPS flag from it.
     */
    private Properties fileProp = new Properties();
    
    /**
     * Lowercased OS name read once when the instance is created.
     */
    String osname = System.getProperty("os.name").toLowerCase();
    //for collect FTP reply
 	private StringBuffer ftpReply = new StringBuffer();
 	// Store files will be to upload
 	// remote , local File
 	Map<String, File> preFileMap = new LinkedHashMap<String, File>();
 	//Used to store mapping files
 	Map<File, String> doneMap = new LinkedHashMap<File, String>();
	/**
	 * Reused line buffer for log, cleared after each message.
	 */
	private StringBuffer sb = new StringBuffer();
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * FTPS client that copies the control connection's TLS session onto each data connection. This
	 * matters for servers that only accept a data channel resuming the control channel's session.
	 */
	protected class SSLFTPClient extends FTPSClient  {
		public SSLFTPClient(boolean isImplicit) {
			super(isImplicit);
		}

		// Patch for enabling session reuse.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected void _prepareDataSocket_(Socket socket) throws IOException {
			// Only TLS data sockets are handled; plain sockets pass through untouched.
			if (socket instanceof SSLSocket) {
				// The session comes from the control socket, not the new data socket, so the data
				// connection can resume it.
				final SSLSession session = ((SSLSocket) _socket_).getSession();
				final SSLSessionContext context = session.getSessionContext();
				if (context == null) {
					return; 
				}
				try {
					// Reaches the JDK's private host:port session cache by reflection; any failure
					// here is rethrown as an IOException and stops the transfer.
					Field sessionHostPortCache = context.getClass().getDeclaredField("sessionHostPortCache");
					AccessibleObject.setAccessible(new AccessibleObject[] { sessionHostPortCache }, true);
					Object cache = sessionHostPortCache.get(context);
					Method putMethod = cache.getClass().getDeclaredMethod("put", new Class[] { Object.class, Object.class });
					AccessibleObject.setAccessible(new AccessibleObject[] { putMethod }, true);
					Method getHostMethod;
					try {
						// Some socket implementations expose getPeerHost and others only getHost,
						// so the first is tried and the second used as a fallback.
						getHostMethod = socket.getClass().getDeclaredMethod("getPeerHost");
					} catch (NoSuchMethodException e) { 
						getHostMethod = socket.getClass().getDeclaredMethod("getHost");
					}
					AccessibleObject.setAccessible(new AccessibleObject[] { getHostMethod }, true);
					Object peerHost = getHostMethod.invoke(socket);
					// The cache key is "host:port" in lowercase, for example
					// "ftp.example.org:50000", matching how the JDK looks up sessions to resume.
					String key = String.format("%s:%s", new Object[] { peerHost, String.valueOf(socket.getPort()) }).toLowerCase(Locale.ROOT);
					putMethod.invoke(cache, new Object[] { key, session });
				} catch (Exception e) {
					throw new IOException(e);
				} 
			} 
		}
	}
	  
	/**
	 * Picks plain FTP, implicit FTPS or explicit FTPS and opens the control connection;
	 * getFTPClient is the entry point.
	 */
	protected class FTPUtil {
		private FTPClient ftpClient = null;
		/**
		 * certExpired is reset on every FTPS attempt and is read by getFTPClient to decide whether
		 * falling back to explicit TLS is worthwhile.
		 */
		private boolean certExpired = false, enforceFTPS = false, enforceFTPES = false;
		
		/**
		 * A null isFTPS means no scheme prefix was given, so the config property decides FTPS and
		 * explicit FTPS stays off; otherwise both flags come from the prefix.
		 */
		private FTPUtil(Boolean isFTPS, Boolean isFTPES) {
			if (isFTPS == null) {
				String isFtpStr = fileProp.getProperty(RunnerFTP.FILESOURCE_FTPS);
				enforceFTPS = Boolean.parseBoolean(isFtpStr);
			} else {
				enforceFTPS = isFTPS.booleanValue();
				enforceFTPES = isFTPES.booleanValue();
			} 
		}
	  
		private FTPClient createFTPClient(String host, Integer port) throws SocketException, IOException {
			FTPClient ftpClient = new FTPClient();
			log("Test connection, use FTP");
			ftpClient.setControlEncoding(ftpServerEncoding);
			if (port == null) {
				ftpClient.connect(host);
			} else {
				ftpClient.connect(host, port.intValue());
			} 
			return ftpClient;
		}
	  
		/**
		 * Connects with TLS and requests a protected data channel. On an SSL error the client is
		 * disconnected; it is then returned with certExpired set, returned unconnected in implicit
		 * mode, or the error is rethrown in explicit mode.
		 */
		private FTPClient createFTPSClient(String host, Integer port, boolean isImplicit) throws SocketException, IOException {
			if (isImplicit)
				log("Test connection, use FTPS Implicit TLS"); 
			this.certExpired = false;
			// This is a JVM-wide system property, so it affects every TLS connection made
			// afterwards in the same process.
			System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
			SSLFTPClient ftpClient = new SSLFTPClient(isImplicit);
			ftpClient.setControlEncoding(ftpServerEncoding);
			try {
				if (port == null) {
					ftpClient.connect(host);
				} else {
					ftpClient.connect(host, port.intValue());
				}
				// PBSZ 0 followed by PROT P asks the server to encrypt the data channel as well as
				// the control channel.
				ftpClient.execPBSZ(0L);
				ftpClient.execPROT("P");
			} catch (SSLException e) {
				if (ftpClient.isConnected()) ftpClient.disconnect();
				String errMsg = e.getMessage();
				// Only an expired certificate is reported as a warning; the returned client is
				// already disconnected, so the later reply check in connect fails.
				if (errMsg.indexOf("CertificateExpiredException") != -1) {
					log("WARN: " + errMsg);
					this.certExpired = true;
					return ftpClient;
				} 
				// An implicit-mode failure is swallowed so getFTPClient can retry with explicit
				// TLS.
				if (!isImplicit) {
					throw e;
				}
			} 
			return ftpClient;
		}
	  
		public FTPClient getFTPClient(String host) throws SocketException, IOException { return getFTPClient(host, null); }
	  
		public FTPClient getFTPClient(String host, Integer port) throws SocketException, IOException {
			// Implicit TLS is tried first and explicit TLS only if that left no connection and the
			// certificate was not expired; the FTPES-only flag goes straight to explicit, and
			// every other combination uses plain FTP.
			if (this.enforceFTPS && !this.enforceFTPES) {
				this.ftpClient = createFTPSClient(host, port, true);
				if (!this.certExpired && !this.ftpClient.isConnected()) {
					log("Connection failed, use FTPS Explicit TLS");
					this.ftpClient = createFTPSClient(host, port, false);
				} 
			} else if (!this.enforceFTPS && this.enforceFTPES) {
				this.ftpClient = createFTPSClient(host, port, false);
			} else {
				this.ftpClient = createFTPClient(host, port);
			} 
			return this.ftpClient;
		}
		
		public boolean isFTPS() { return this.enforceFTPS; }
	  
		public boolean isFTPES() { return this.enforceFTPES; }
	}
	/**
	 * Splits "key=value&key=value" text into a map. Pairs without a value are dropped, and for
	 * "a=b=c" only "b" is kept.
	 */
	protected Map<String, String> parseArg(String text) {
		Map<String, String> retMap = new HashMap<String, String>();
		String argAry[] = text.split("&");
		for (String arg : argAry) {
			String parts[] = arg.split("=");
			if(parts.length > 1){
				retMap.put(parts[0], parts[1]);
			}
		}
		return retMap;
	}
	/**
	 * Loads the agent config from the working directory if it exists. A missing or unreadable file
	 * leaves the defaults, which are plain FTP and temp-file uploads.
	 */
	private void initProp(){
		File f = new File(workingDirectory, "cfg/jcsagent.conf");
		if(!f.exists()){
			log("JCSAgent config not found, use FTP connection");
			return;
		}
		FileInputStream fis = null;
	    try {
	    	fis = new FileInputStream(f);
	    	fileProp.load(fis);
	    	// Only the exact text "false", ignoring case, disables the temporary upload name.
	    	String useTempFile = fileProp.getProperty("FTPSTEP_USETEMP_IN_TRANSFER");
	    	if("false".equalsIgnoreCase(useTempFile))
	    		bUseTempFileInTransfer = false;
		} catch (FileNotFoundException e) {
			log("JCSAgent config not found, use FTP connection");
		} catch (IOException e) {
			log("Load JCSAgent config IO Exception, use FTP connection");
		} finally {
			try {
				if(fis != null)
					fis.close();
			} catch (IOException e) {
			}
	   }
	}
	/**
	 * Returns exitValue untouched when the server or file list is missing. Any exception is logged
	 * rather than thrown, and the reply log and lock file are handled in every case.
	 */
	@Override
	public int exec() throws Exception {
        try {
        	init();
        	//check setting
        	if(server == null || server.equals("")){
        		log("No connection server sepcified!");
        		return exitValue;
        	}
        	else if(ftpList == null || ftpList.size() == 0){
        		log("No file list, please check setting");
        		return exitValue;
        	}
        	// The lock file is written before the transfer and removed in finally, so it exists
        	// only while invokeFTP runs.
        	updateLockFile();
        	exitValue = invokeFTP();
        } catch (Exception e) {
        	log(getExceptionStack(e));
        } finally {
        	// Wraps the collected server replies with a header and footer before they become
        	// outputLog.
        	ftpReply.insert(0, "\n/*========== FTP Server Reply ==========*/\n");
        	ftpReply.append("/*======================================*/\n\n");
            outputLog = ftpReply.toString();
            deleteLockFile();
        }
        return exitValue;
    }
	/**
	 * Copies the step settings from the process environment into fields; it must run before
	 * connect and validation read them.
	 */
	private void init(){
		FortifyUtil util = new FortifyUtil();
    	Map<String, String> envVar = pb.environment();
        ftpRemoteRoot = util.doSkipFortifyCheck(envVar.get("targetdir"));
        ftpMode = envVar.get("mode");
        ftpBinary = envVar.get("binary");
        ftpCheckSize = envVar.get("checksize");
        ftpPassive = envVar.get("passive");
        // Any value other than "1", including a missing one, means FTP; checkIsEnhance may still
        // override this later.
        isSFTP = ("1".equals(envVar.get("sftp")) ? true : false);
        ftpFlieCheck = envVar.get("file_check");
        ftpMoveAct = envVar.get("move_act");
        ftpMovePath = util.doSkipFortifyCheck(envVar.get("move_path"));
        // Only "L" selects control-file mode; any other value, or none, treats the listed files as
        // regular uploads.
        isRegularFile = !"L".equals(envVar.get("file_type"));
	}
	
	/**
	 * Connects, validates, uploads and runs the post action, and always disconnects. It returns
	 * ERROR when the connection or login fails and ERR_FILE_VALIDATION when validation fails, in
	 * which case nothing is uploaded or moved.
	 */
	protected int invokeFTP() throws Exception {
		int result = SUCCESS;
		try {
			mprocess = new MonitorProcess("FTPRunner");
			if (!connect()) {
			      return(ERROR);
			}
			// Init Condition
			initCondition();
			// Loging File Validation
			logFileValidation();
			// Check files from setting
			//if file validation fails, return 3
			if (validateFile()) {
				// Loging Post Local Action
				logPostAction();
				// Run Transfer
				for (Map.Entry<String, File> entry : preFileMap.entrySet()) {
					boolean added = addFile(entry.getKey(), entry.getValue());
					// With mode "1", or any unrecognised mode, a failed upload is logged or
					// ignored and the result stays SUCCESS.
					if (!added && MODE_ERROR_HANDLE_CONTINUE.equals(ftpMode)) {
						log("Error handle: Continue");
						continue;
					}else if (!added && MODE_ERROR_HANDLE_BREAK.equals(ftpMode)) {
						log("Error handle: Break");
						result = ERR_BREAK;
						break;
					} else if (!added && MODE_ERROR_HANDLE_DELETE_BREAK.equals(ftpMode)) {
						log("Error handle: Delete Uploaded & Break");
						// Every remote path recorded in doneMap is deleted, including files
						// uploaded before the failing one; each value can hold several
						// colon-joined paths.
						for (Map.Entry<File, String> done : doneMap.entrySet()) {
							String paths[] = done.getValue().split(":");
							for(String path : paths){
								delFile(path);
							}
						}
						result = ERR_BREAK_DELETE;
						break;
					}
				}
				// Check post action
				if(result != ERR_BREAK_DELETE){
					// The local post action is skipped after break-and-delete, since the uploaded
					// copies were removed.
					result = postAction(result);
				}
			} else {
				result = ERR_FILE_VALIDATION;
			}
			// Set only after a completed run; an exception skips it.
			mlock = new MonitorLockFile();
			return result;
		} catch (Exception e) {
			// The exception is rethrown, so exec logs it and returns whatever exitValue already
			// held rather than this value.
			result = ERROR;
			throw e;
		} finally {
			disconnect();
		}
	}
	
	/**
	 * Parses "code:number" from file_check, for example "3:10" requires at least 10 lines per
	 * file; "1" alone gives condiB 0.
	 */
	private void initCondition(){
		String condi[] = ftpFlieCheck.split(":");
		condiA = condi[0];
		condiB = 0;
		if(condi.length > 1){
			try{
				condiB = Integer.valueOf(condi[1]);
			}
			catch(NumberFormatException e){
				condiB = 0;
			}
		}
	}
	
	private void logFileValidation(){
		String condiText = "None";
		if(CHECK_ALL_FILE_EXIST.equals(condiA))
			condiText = "All File Exist";
		else if(CHECK_ALL_FILE_SIZE.equals(condiA))
			condiText = "All File Size(Bytes) >= " + condiB;
		else if(CHECK_ALL_FILE_TEXT_LINE_NUMBER.equals(condiA))
			condiText = "All File Text Line Number >= " + condiB;
		log("File Validation: " + condiText);
	}
	
	private void logPostAction(){
		String moveAct = "Do Nothing";
		if(POST_ACTION_DELETE.equals(ftpMoveAct))
			moveAct = "Delete File";
		else if(POST_ACTION_MOVE.equals(ftpMoveAct))
			moveAct = "Move File To [" + ftpMovePath + "]";
		else if(POST_ACTION_MOVE_AND_OVERWRITE.equals(ftpMoveAct))
			moveAct = "Move File Overwrite To [" + ftpMovePath + "]";
		log("Post local action: "+ moveAct);
	}

	// Check files from setting
	private boolean validateFile(){
		// Every list entry and remote is checked even after a failure, so all problems are logged
		// in one run; the matching files are queued into preFileMap as a side effect.
		boolean allValid = true;
  		for(Map<String, String> map : ftpList){
  			String path = map.get("path");
  			String name = map.get("name");
  			String remotes = map.get("remote");
  			
  			// Backslashes become slashes so Windows-style paths build the same File objects.
  			path = path.replaceAll("\\\\", "/");
  			String rename = null;
			// A "remote" value such as "/in:/backup|new.txt" means upload to both "/in" and
			// "/backup" under the new name "new.txt".
			int separator = remotes.indexOf("|");
			if(separator > -1){
				rename = remotes.substring(separator+1, remotes.length());
				remotes = remotes.substring(0, separator);
			}
			
			String aryRemote[] = remotes.split(":");
			
			for(String remote : aryRemote){
				remote = appendPath(ftpRemoteRoot, remote);
				File dir = new File(path);
				// Files in the directory are chosen by the name pattern, and the same listing is
				// repeated for every remote.
				File files[] = dir.listFiles(new FileTitleFilter(name));
				
	  			// A missing match fails validation unless the rule is "0"; the break skips the
	  			// remaining remotes of this entry only.
	  			if(files == null || files.length == 0){
	  				log("[" + appendPath(path, name) + "] does not exist");
	  				if(!CHECK_NONE.equals(condiA))	//If not check none, notify validation fail
	  					allValid = false;
	  				break;
	  			}
	  			else{
	  				for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
	  					File file = files[fileIndex];
	  					// With several matches and a rename, the index keeps the remote names
	  					// distinct.
	  					String fileName = checkFileName(file, rename, fileIndex);
	  					boolean isSuccess = true;
	  					if(isRegularFile)
	  						isSuccess = validateRegularFile(file, remote, fileName);
	  					else
	  						isSuccess = validateControlFile(file, remote, fileName);
	  					
	  					if(!isSuccess)
	  						allValid = false;
	  				}
	  			}
			}
  		}
  		return allValid;
	}
	
	/**
	 * Applies the size or line-count rule and, on success, queues the file under remote plus
	 * fileName. Rules "0" and "1" check nothing here, because the file was already found by
	 * listing.
	 */
	private boolean validateRegularFile(File file, String remote, String fileName){
		// Size is compared in bytes, for example condiB 1024 rejects a 1000-byte file.
		if(CHECK_ALL_FILE_SIZE.equals(condiA) && (file.length() < condiB)){
			log("Insufficient file size [" + file.getAbsolutePath() + "]");
			return false;
		}
		else if(CHECK_ALL_FILE_TEXT_LINE_NUMBER.equals(condiA)){
			//Case of CHECK_ALL_FILE_TEXT_LINE_NUMBER
			BufferedReader br = null;
			// Counts lines with the platform default charset; a read error fails this file.
			try{
				br = new BufferedReader(new FileReader(file));
				int lineCount = 0;
				for(;;){
					String s = br.readLine();
					if(s == null){
						break;
					}
					else{
						lineCount++;
					}
				}
				if(lineCount < condiB){
					log("Insufficient text line number [" + file.getAbsolutePath() + "]");
					return false;
				}
			}
			catch(Exception e){
				log(getExceptionStack(e));
				return false;
			}
			finally{
				try{
					if(br != null)
						br.close();
				}
				catch(IOException e){
					//If close fail, just ignore.
				}
			}
		}
		// The remote path is the map key, so a second file with the same target replaces the
		// first.
		String tar = appendPath(remote, fileName);
		preFileMap.put(tar, file);
		return true;
	}
	
	/**
	 * In control-file mode the control file is validated and queued first. Each file it lists is
	 * then checked in the same directory and queued under its own name, ignoring any rename.
	 */
	private boolean validateControlFile(File controlFile, String remote, String fileName){
		boolean controlFileCheckResult = validateRegularFile(controlFile, remote, fileName);
		if(!controlFileCheckResult)
			return controlFileCheckResult;
		
		// hasError lets all listed files be checked and logged before the result is returned.
		boolean hasError = false;
		String parentPath = controlFile.getParent();
		Map<String, String> childFileMap = getChildFileMap(controlFile);
		// Null means the control file could not be read.
		if(childFileMap == null)
			return false;
		for(Map.Entry<String, String> entry : childFileMap.entrySet()){
			String childFileName = entry.getKey();
			String childFileSize = entry.getValue();
			File cf = new File(parentPath, childFileName);
			
			// Only rule "1" treats a missing listed file as an error; under other rules missing
			// files are silently skipped.
			if(CHECK_ALL_FILE_EXIST.equals(condiA)){
				 if(!cf.exists()){
					 log("Control File [" + controlFile.getName() + "], list file [" + cf.getName() +"] does not exist.");
					 hasError = true;
					 continue;
				}
			}
			else if(!cf.exists()){
				// Skipped files are never queued, so they are neither uploaded nor included in the
				// post action.
				continue;
			}
			
			// An empty size means the control line gave only a name, so no size check applies.
			if(!childFileSize.isEmpty()){
				long checkSize = Long.valueOf(childFileSize);
				long size = cf.length();
				if(size != checkSize){
					log("Control File [" + controlFile.getName() + "], check list file [" + cf.getName() + "] of different sizes.");
					hasError =  true;
					continue;
				}
			}
			// Listed files keep their own name on the server, in the same remote directory as the
			// control file.
			String tar = appendPath(remote, childFileName);
			preFileMap.put(tar, cf);
		}
		return !hasError;
	}
	
	/**
	 * Reads the control file as UTF-8, one "name [size]" entry per non-blank line, and maps each
	 * name to its size text. It returns null if reading fails.
	 */
	private Map<String, String> getChildFileMap(File controlFile) {
		Map<String, String> childFileMap = new HashMap<String, String>();
		BufferedReader br = null;
		try{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(controlFile), "utf8"));
			for (;;) {
				String s = br.readLine();
				if (s == null)
					break; 
				// Blank lines are skipped so they do not add an empty name.
				if (s.trim().length() == 0)
					continue; 
				// Tokens are whitespace-separated; the first is the name, the second the size, and
				// any further tokens are ignored.
				StringTokenizer stk = new StringTokenizer(s);
				int count = 0;
				String childFileName = "";
				String childFileSize = "";
				while (stk.hasMoreTokens()) {
					if (count == 0)
						childFileName = stk.nextToken(); 
					else if (count == 1)
						childFileSize = stk.nextToken(); 
					else
						stk.nextToken();
					count++;
				}
				
				// A name listed twice keeps the size from its last line.
				childFileMap.put(childFileName, childFileSize);
			}
		}
		catch(Exception e){
			log(getExceptionStack(e));
			childFileMap = null;
		}
		finally{
			try{
				if(br != null)
					br.close();
			}
			catch(IOException e){
				//If close fail, just ignore.
			}
		}
		return childFileMap;
	}
	
	/**
	 * Returns the local name unless a rename is given. Index 0 uses the rename as is, and later
	 * indexes insert the index before the extension, for example "newFile.txt" with index 2
	 * becomes "newFile(2).txt".
	 */
	private String checkFileName(File file, String rename, int index){
		String fileName = file.getName();
		if(rename != null && rename.length() > 0){
			fileName = rename;
			// A name without a dot gets the suffix at the end, for example "data" becomes
			// "data(1)".
			if(index > 0){
				String fname = fileName;
				String ext = "";
				int j = fileName.lastIndexOf(".");
				if(j > -1){
					fname = fileName.substring(0, j);
					ext = fileName.substring(j);
				}
				fileName = fname + "(" + index + ")" + ext;
			}
		}
		
		return fileName;
	}
	
	/**
	 * Joins two path parts with java.io.File and forces slashes, for example "/out" and "a.txt"
	 * give "/out/a.txt"; null parts count as empty.
	 */
	public String appendPath(String parent, String child ){
		if (parent == null) {
	        parent = "";
	    }
	    if (child == null) {
	        child = "";
	    }
		// With an empty child the result is just the parent path, which addFile uses to normalise
		// directory names.
		return new File(parent, child).getPath().replaceAll("\\\\", "/");
	}
	
	private Map<String, Object> parsetFTPUri(String uri, int defaultPort){
		Map<String, Object> uriMap = new HashMap<String, Object>();
		String query;
		int idx = uri.indexOf("?");
		// idx must be greater than 0, so a string beginning with "?" is not treated as having a
		// query.
		if(idx > 0){
			query = uri.substring(idx+1, uri.length());
			Map<String, String> prop = parseArg(query);
			for(Map.Entry<String, String> entry : prop.entrySet()){
				if("encoding".equalsIgnoreCase(entry.getKey())){
					encoding = entry.getValue();
				}
				else if("serverencoding".equalsIgnoreCase(entry.getKey())){
					ftpServerEncoding = entry.getValue();
				}
			}
			// The query is cut off before the host and port are parsed.
			uri = uri.substring(0, idx);
		}
		String ip = uri;
		int port = defaultPort;
		// The colon test reads the server field, while the split uses the query-free uri; connect
		// passes server, so both refer to the same text.
		if(server.indexOf(":") > 0){
			ip = uri.substring(0, uri.indexOf(":"));
			String portText = uri.substring(uri.indexOf(":")+1, uri.length());
			try{
				//if Exception, use default port
				port = Integer.parseInt(portText);
			}
			catch(NumberFormatException e){
			}
			// A non-numeric port still adds PORT, holding the default port.
			uriMap.put("IP", ip);
			uriMap.put("PORT", port);
		}
		else
			uriMap.put("IP", ip);
		return uriMap;
	}
	
	/**
	 * Opens the session for the protocol chosen by the "sftp" setting and the address prefix. It
	 * returns false when the FTP login reply is negative and rethrows any connection exception
	 * after logging the target.
	 */
	private boolean connect() throws Exception {
		int reply;
		initProp();
		// Must run before the address is parsed, because it strips the scheme prefix from server
		// and sets the protocol flags.
		checkIsEnhance(server);
		String ftpIp = server;
		int ftpPort = 0;
		try {
			// SFTP connects with the user and password, defaulting to port 22 when the address
			// gives none.
			if (this.isSFTP.booleanValue()) {
				JSch jsch = new JSch();
				Map<String, Object> uriMap = parsetFTPUri(server, 22);
				ftpIp = (String)uriMap.get("IP");
				if(uriMap.containsKey("PORT")){
					ftpPort = (Integer)uriMap.get("PORT");
					this.session = jsch.getSession(userid, ftpIp, ftpPort);
				}
				else{
					ftpPort = 22;
					this.session = jsch.getSession(userid, ftpIp);
				}
				this.ftpReply.append("SSH File Transfer Protocol\n");
				this.session.setPassword(secret);
				Properties props = new Properties();
				// Host keys are not checked against a known-hosts list, so unknown servers are
				// accepted.
				props.put("StrictHostKeyChecking", "no");
				String kex_str = this.session.getConfig("kex");
				// The listed algorithms are appended to the library defaults, so servers that
				// support only these older options can still negotiate.
				kex_str = kex_str + ",diffie-hellman-group1-sha1,diffie-hellman-group14-sha1";
				props.put("kex", kex_str);
				props.put("cipher.c2s", this.session.getConfig("cipher.c2s") + ",aes128-cbc");
				props.put("cipher.s2c", this.session.getConfig("cipher.s2c") + ",aes128-cbc");
				props.put("server_host_key", this.session.getConfig("server_host_key") + ",ssh-rsa,ssh-dss");
				this.session.setConfig(props);
				// The session must be connected before the sftp channel can be opened on it.
				this.session.connect();
				Channel ch = this.session.openChannel("sftp");
				ch.connect();
				this.chSftp = (ChannelSftp)ch;
				this.chSftp.setFilenameEncoding(ftpServerEncoding);
			} else {
				// FTPS defaults to port 990 and FTP or FTPES to port 21 unless the address gives a
				// port.
				FTPUtil util = new FTPUtil(isFTPS, isFTPES);
				if (util.isFTPS()) {
					ftpPort = 990;
				}
				else{
					ftpPort = 21;
				}
				Map<String, Object> uriMap = parsetFTPUri(server, ftpPort);
				ftpIp = (String)uriMap.get("IP");
				if(uriMap.containsKey("PORT")){
					ftpPort = (Integer)uriMap.get("PORT");
					this.client = util.getFTPClient(ftpIp, ftpPort);
				}
				else{
					this.client = util.getFTPClient(ftpIp);
				}
				//set buffer size 8096
				this.client.setBufferSize(8096);
				// Captures the connection greeting before login changes the reply text.
				attactReplyString();
				this.client.login(userid, secret);
				attactReplyString();
				// File type 2 is the binary type in Commons Net; without it transfers use the
				// client default.
				if ("1".equals(ftpBinary)) {
					this.client.setFileType(2);
					log("Binary mode");
				}
				if ("1".equals(ftpPassive)) {
					this.client.enterLocalPassiveMode();
					log("Passive mode");
				}
				log("Check size after post : " + ("1".equals(ftpCheckSize) ? "true" : "false"));
				// This is the reply to the last command sent, which is the TYPE command when
				// binary mode is on and the login otherwise.
				reply = this.client.getReplyCode();
				if (!FTPReply.isPositiveCompletion(reply)) {
					this.client.disconnect();
					log("Failed to connect FTP host[" + ftpIp + "] port[" + ftpPort + "] as user[" + userid + "]");
					return false;
				}
			}
		} catch (Exception e) {
			log("Failed to connect FTP host[" + ftpIp + "] port[" + ftpPort + "] as user[" + userid + "]");
			throw e;
		} 
		log("Connected to FTP host[" + ftpIp + "] port[" + ftpPort + "] as user[" + userid + "]");
		return true;
	}
	
	private boolean checkIsEnhance(String host) {
	    if (host.toLowerCase(Locale.getDefault()).startsWith("ftp://")) {
	      this.isSFTP = Boolean.valueOf(false);
	      this.isFTPS = Boolean.valueOf(false);
	      this.isFTPES = Boolean.valueOf(false);
	      this.server = host.substring(6);
	      return true;
	    }
	    if (host.toLowerCase(Locale.getDefault()).startsWith("ftps://")) {
	      this.isSFTP = Boolean.valueOf(false);
	      this.isFTPS = Boolean.valueOf(true);
	      this.isFTPES = Boolean.valueOf(false);
	      this.server = host.substring(7);
	      return true;
	    }
	    if (host.toLowerCase(Locale.getDefault()).startsWith("ftpes://")) {
	      this.isSFTP = Boolean.valueOf(false);
	      this.isFTPS = Boolean.valueOf(false);
	      this.isFTPES = Boolean.valueOf(true);
	      this.server = host.substring(8);
	      return true;
	    }
	    if (host.toLowerCase(Locale.getDefault()).startsWith("sftp://")) {
	      this.isSFTP = Boolean.valueOf(true);
	      this.isFTPS = Boolean.valueOf(false);
	      this.isFTPES = Boolean.valueOf(false);
	      this.server = host.substring(7);
	      return true;
	    }
	    return false;
	}
	
	/**
	 * Closes whichever connection isSFTP selects; the SFTP channel is closed before its session.
	 */
	private void disconnect() throws Exception {
		try {
			if (!isSFTP.booleanValue()) {
				if(this.client != null)
					this.client.disconnect();
			} else {
				if(this.chSftp != null)
					this.chSftp.disconnect();
				if(this.session != null)
					this.session.disconnect();
			} 
		} catch (IOException e) {
			log("Failed to disconnect from FTP host[" + server + "] as user[" + userid + "]");
			throw e;
		} 
		log("Disconnected"); 
	}
	
	/**
	 * Uploads one file to tgt and returns true only if the transfer, the optional rename and the
	 * optional size check all succeed. Successful transfers are recorded in doneMap even when the
	 * size check later fails, so break-and-delete and the post action still see them.
	 */
	private boolean addFile(String tgt, File srcFile) {
		boolean uploaded = false;
		FileInputStream input = null;
		long tgtSize = 0L;
		String src = srcFile.getAbsolutePath();
		try {
			input = new FileInputStream(srcFile);
			// For example target "/out/a.txt" is first written as "/out/a.txt.tmp" and renamed
			// afterwards, so a partial upload never appears under the final name.
			String tmpFileName = tgt + TEMP_NAME;
			if(!bUseTempFileInTransfer)
				tmpFileName = tgt;
			
			File targetFile = new File(tgt);
			// Normalises the parent directory to slash form; an empty child adds nothing.
			String parentPath = appendPath(targetFile.getParent(), "");
			
			// Paths are re-encoded only for the FTP calls; the SFTP branch uses the original
			// strings.
			String isoStrParentPath	= changeEncodingForFTP(parentPath);
			String isoStrTgt = changeEncodingForFTP(tgt);
			String isoStrTmpFile = changeEncodingForFTP(tmpFileName);
			
			log("Processing upload... (from " + src + " to FTP:" + tgt + ")");
			if (!isSFTP.booleanValue()) {
				// A missing directory is created with one makeDirectory call; the upload is still
				// attempted if that fails.
				boolean bSuccessChangeDir = this.client.changeWorkingDirectory(isoStrParentPath);
				if (!bSuccessChangeDir) {
					boolean createSuccess = client.makeDirectory(isoStrParentPath);
					if (!createSuccess && client.getReplyCode() == FTPReply.FILE_UNAVAILABLE) {
						log("Can't create directory [" + parentPath + "]. Permission denied");
					}
				}
				// An existing target and an old temp file are deleted first so the store and
				// rename do not collide with them.
				if (this.client.listFiles(isoStrTgt).length != 0) {
					this.client.deleteFile(isoStrTgt);
				}
				if(bUseTempFileInTransfer){
					if (this.client.listFiles(isoStrTmpFile).length != 0) {
						this.client.deleteFile(isoStrTmpFile);
					}
				}
				// The rename runs only when a temp name was used; if the store or rename fails,
				// the temp file is removed.
				if (this.client.storeFile(isoStrTmpFile, input) && (!bUseTempFileInTransfer || this.client.rename(isoStrTmpFile, isoStrTgt))) {
					// Targets for the same local file are joined with ":", for example
					// "/in/a.txt:/backup/a.txt", and invokeFTP splits them again for deletion.
					String path = doneMap.get(srcFile);
					if(path != null)
						path = path + ":" + tgt;
					else
						path = tgt;
					doneMap.put(srcFile, path);
					// The server listing provides the remote size shown in the result log.
					FTPFile remoeFile[] = this.client.listFiles(isoStrTgt);
					if (remoeFile.length > 0)
						tgtSize = remoeFile[0].getSize(); 
					// The size comparison is made only in binary mode with checksize on, and it
					// needs exactly one listing entry.
					if ("1".equals(ftpBinary) && "1".equals(ftpCheckSize)) {
						if (remoeFile.length == 1 && srcFile.length() == tgtSize) {
							uploaded = true;
						} else {
							log("Check files [" + srcFile.getName() + "] of different sizes");
						} 
					} else {
						uploaded = true;
					} 
				} else {
					this.client.deleteFile(isoStrTmpFile);
				} 
			} else {
				// The monitor counts bytes as they are sent; that count is the remote size used in
				// the SFTP size check.
				SFTPMonitor monitor = new SFTPMonitor();
				// Mode 0 is the ChannelSftp overwrite mode.
				int mode = 0;
  
				// If cd fails, one mkdir is attempted; a failure of that mkdir leaves this method
				// through SftpException.
				try {
					this.chSftp.cd(parentPath);
				} catch (Exception e) {
					this.chSftp.mkdir(parentPath);
				} 
				// lstat throws when the path is absent, so rm runs only on an existing file.
				try {
					this.chSftp.lstat(tgt);
					this.chSftp.rm(tgt);
				} catch (Exception exception) {}
				
				if(bUseTempFileInTransfer){
					try {
						this.chSftp.lstat(tmpFileName);
						this.chSftp.rm(tmpFileName);
					} catch (Exception exception) {}
				}
				
				// This transfer is not caught locally, so a failure skips doneMap and leaves
				// uploaded false.
				this.chSftp.put(input, tmpFileName, monitor, mode);
				if(bUseTempFileInTransfer)
					this.chSftp.rename(tmpFileName, tgt);
				String path = doneMap.get(srcFile);
				if(path != null)
					path = path + ":" + tgt;
				else
					path = tgt;
				doneMap.put(srcFile, path);
				tgtSize = monitor.getSize();
				if ("1".equals(ftpCheckSize)) {
					if (tgtSize == srcFile.length()) {
						uploaded = true;
					} else {
						log("Check files [" + srcFile.getName() + "] of different sizes");
					} 
				} else {
					uploaded = true;
				} 
			} 
			// Adds the closing bracket and size, so the final log reads "from [src](n byte) to
			// [FTP:tgt](m byte)"; after an exception both parts stay bare.
			src = src + "](" + srcFile.length() + " byte)";
			tgt = tgt + "](" + tgtSize + " byte)";
		} catch (IOException e) {
			log(getExceptionStack(e));
		} catch (SftpException e) {
			log(getExceptionStack(e));
		} finally {
			try {
		        if(input != null)
		        	input.close();
		    } catch(IOException e) {
		      //If close fail, just ignore.
		    }
		}
		log("Upload " + (uploaded ? "Successful" : "Failed") + ", from [" + src + " to [FTP:" + tgt);
		attactReplyString();
		return uploaded;
	}
	
	/**
	 * Deletes one remote path and logs the result. Failures are logged, not thrown, so the
	 * break-and-delete loop keeps going.
	 */
	private void delFile(String name) {
		boolean del = false;
		try {
			String isoStrName = changeEncodingForFTP(name);
		    if (!isSFTP.booleanValue()) {
		    	if (this.client.deleteFile(isoStrName))
		          del = true; 
		    } else {
		    	this.chSftp.rm(name);
		    	del = true;
		    } 
		} catch (IOException e) {
			log(getExceptionStack(e));
		} catch (SftpException e) {
			log(getExceptionStack(e));
		} 
		if (del) {
		      log("Deleted file [FTP:" + name + "]");
		} else {
		      log("Can not delete file [FTP:" + name + "]");
		}
		attactReplyString();
	}
	
	/**
	 * Applies the local move or delete to each file recorded in doneMap and returns rest, or
	 * ERR_POST_ACTION if any step fails. A null or "NOTHING" action returns rest unchanged.
	 */
	private int postAction(int rest){
		// The prefix matches both "MOVE" and "MOVE1"; the two are told apart inside the loop.
		if(ftpMoveAct != null && ftpMoveAct.startsWith("MOVE")){
			File moveDir = new File(ftpMovePath);
			boolean exist = moveDir.isDirectory();
			if (!exist) {
				// Only the last directory level is created; a missing parent fails the whole post
				// action before any file is moved.
				boolean mkdir = moveDir.mkdir();
				if (!mkdir) {
					log("Move dir [" + ftpMovePath + "] does not exist");
					return ERR_POST_ACTION;
				}
			}
			// Only files uploaded at least once are moved, so files that failed or were never
			// reached stay in place.
			for(File src : doneMap.keySet()){
				File movePath = new File(moveDir ,src.getName());
				try {
					if (POST_ACTION_MOVE.equals(ftpMoveAct)) {
						if (src.renameTo(movePath)) {
							log("Move local file [" + src.getAbsolutePath() + "] to [" + movePath.getAbsolutePath() + "].");
						}
						else{
							// If the plain rename fails, for example because the name already
							// exists, the current time in yyyyMMddHHmmss form is appended to the
							// name and the rename is retried once.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
							String time = sdf.format(new Date());
							movePath = new File(moveDir ,src.getName()+time);
							if (src.renameTo(movePath)) {
								log("Move local file [" + src.getAbsolutePath() + "] to [" + movePath.getAbsolutePath() + "].");
							}
							else{
								log("Can not move local file [" + src.getAbsolutePath() + "] to [" + moveDir.getAbsolutePath() + "]");
								rest = ERR_POST_ACTION;
							}
						}
					} else if (POST_ACTION_MOVE_AND_OVERWRITE.equals(ftpMoveAct)) {
						// Overwrite mode copies over any existing file and deletes the source only
						// after a complete copy.
						FileInputStream fr = null;
						FileOutputStream fw = null;
						boolean moved = false;
						try{
							fr = new FileInputStream(src);
							fw = new FileOutputStream(movePath);
							byte[] buf = new byte[8192];
							int n;
				            while ((n = fr.read(buf)) != -1) {
			                    fw.write(buf, 0, n);
				            }
	                        fw.flush();
							log("Move local file [" + src.getAbsolutePath() + "] to [" + movePath.getAbsolutePath() + "].");
							moved = true;
						}
	                    catch (Exception e) {
	                    	log(e.getMessage());
	                    }
	                    finally {
				            if (fr != null) {
				              try {
				            	  fr.close();
				              }
				              catch (IOException ex) { }
				            }
				            if (fw != null) {
				              try {
				            	  fw.close();
				              }
				              catch (IOException ex1) {
				              }
				            }
				          }
						// If the copy failed, the source is kept and the step is marked as failed.
						if(moved)
							src.delete();
						else
							rest = ERR_POST_ACTION;
					}
				} catch (SecurityException e) {
					log(getExceptionStack(e));
					rest = ERR_POST_ACTION;
				} 
			}
		}
		else if (POST_ACTION_DELETE.equals(ftpMoveAct)) {
			// Deletes each uploaded local file; failures are logged and only change the return
			// code.
			for(File src : doneMap.keySet()){
				try {
				  if (src.delete()) {
				    log("Delete local file [" + src.getAbsolutePath() + "]");      
				  } else {
				    log("Can not delete local file [" + src.getAbsolutePath() + "]");
				    rest = ERR_POST_ACTION;
				  } 
				} catch (SecurityException e) {
					log(getExceptionStack(e));
				    rest = ERR_POST_ACTION;
				}   
			}
		}
		return rest;
	}
	
	/**
	 * Only the FTP client has reply text, so under SFTP the reply log holds just the protocol line
	 * written in connect.
	 */
	private void attactReplyString() {
		if (this.client != null)
			this.ftpReply.append(this.client.getReplyString()); 
	}
	
	/**
	 * Progress callback for SFTP puts that totals the bytes reported; a new instance is used per
	 * upload.
	 */
	public static class SFTPMonitor implements SftpProgressMonitor {
		long size = 0L;
		public long getSize() { return this.size; }
	  
		public void init(int op, String src, String dest, long max) {}
	  
		/**
		 * Returning true tells the library to continue the transfer.
		 */
		public boolean count(long bytes) {
			this.size += bytes;
			return true;
		}
		public void end() {}
	}
	
	/**
	 * Prefixes each message with a timestamp and writes it to olw when set, otherwise to standard
	 * output.
	 */
	private void log(String message){
		sb.append("[").append(sdf.format(System.currentTimeMillis())).append("] ").append(message).append("\n");
		if(olw != null){
			olw.write(sb.toString());
	      	olw.flush();
		}
		else{
			System.out.println(sb.toString());
		}
		sb.setLength(0);
	}
	
	/**
	 * Takes the path's bytes in the platform default charset and decodes them as encoding; when
	 * both are UTF-8 the path is unchanged, and an unknown charset name returns the path as is.
	 */
	private String changeEncodingForFTP(String path){
		try {
			return new String(path.getBytes(), encoding);
		} catch (UnsupportedEncodingException e) {
			return path;
		}
	}
	
	//test method
	public static void main(String args[]){
		// Runs one plain FTP upload to a local server in control-file mode with the "Continue"
		// error mode, then prints the log and exit value.
		RunnerFTP ftp = new RunnerFTP();
		ftp.setUserID("a");
		ftp.setPassword("a");
		ftp.setServer("127.0.0.1");
		Map<String, String> envVar = new HashMap<String, String>();
		envVar.put("targetdir", "/");
		envVar.put("mode", "1");
		envVar.put("binary", "1");
		envVar.put("checksize", "1");
		envVar.put("passive", "1");
		envVar.put("sftp", "0");
		envVar.put("file_check", "1:0");
		envVar.put("move_act", "NOTHING");
		envVar.put("move_path", "yyy");
		envVar.put("file_type", "L");
		ftp.setEnvVar(envVar);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("path", "C:\\test");
		map.put("name", "file*.txt");
		map.put("remote", "/|newFile.txt");
		list.add(map);
		ftp.setFtpList(list);
		ftp.setWorkingDirectory(new File("").getAbsolutePath());
		ftp.setUUID("xxx");
		try {
			ftp.exec();
			System.out.println(ftp.outputLog);
			System.out.println("Exit Value=" + ftp.exitValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
