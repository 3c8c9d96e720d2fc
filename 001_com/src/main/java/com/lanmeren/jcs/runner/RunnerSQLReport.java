/*
 * Runs a scheduled SQL report job: init reads every setting from the process environment, opens a
 * JDBC connection through a driver loaded from lib/jdbc, and builds the option map for the report
 * command. exec then either runs the SQL script into output files or only resends a stored zip
 * password. After a script run, the files may be zipped and attached to mail, uploaded by FTP or
 * moved to a local folder. A notice mail follows, and a separate key mail when required.
 * RunnerSendMail and RunnerFTP do the actual delivery, and their logs are merged into this
 * runner's buffer. exec's finally block closes the connection, publishes the key, sets outputLog
 * and deletes the temporary folder.
 */
package com.lanmeren.jcs.runner;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.jcs.runner.sqlreport.DMSQLCmdSqlReport;
import com.lanmeren.trinity.jcs2.jcsrun.execution.PathClassLoader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Calls are expected in one order: exec calls init first, and the later helpers read the fields
 * that init and the script run have set.
 */
public class RunnerSQLReport extends AbstractJCSRunner implements StepNameTable {
	/**
	 * Only ftpRemote gets the "" initializer; the other names in this declaration start as null
	 * until init assigns them from the environment.
	 */
	private String jdbcDbType, jdbcDriverClass, jdbcURL, jdbcUser, jdbcPassword, mail_Subject,
			mail_From, mail_Content, mail_footer, mail_ssl, mail_server, mail_user, mail_password, mail_attach_path,
			mailtoPath, mailtoList, mailcctoList, mailbcctoList, ftpTargetDir, ftpSFTP, ftpBinary, ftpPassive,
			ftpCheckSize, ftpUserid, ftpPwd, ftpServer, ftpRemote = "";
	
	/**
	 * Option map handed to the DMSQLCmdSqlReport constructor; init fills it under fixed keys such
	 * as "OutFileList" and "WorkingDir".
	 */
	private Map<String, Object> sqlCmdProp = new HashMap<String, Object>();
	/**
	 * Set in init with Boolean.valueOf(String), which yields true only for "true" in any case and
	 * false for null, so these unbox without a null check after init.
	 */
	private Boolean isZipFile, encryptFile, bundleKey, notSendEmpty;
	private String zipFileName, zipFilePath, outputType, localPath ,encryptkey;
	private String sqlStatement = "";
	
	private Connection dbCon;
	/**
	 * Script commands removed from the parser before parsing, so a script that uses them cannot
	 * run them.
	 */
	private List<String> notSupportCmd = new ArrayList<String>();
	private DMSQLCmdSqlReport sqlcmd;
	private File tempFolder;
	private String reporttype;
	private Boolean bSensitive;
	/**
	 * Stays "unknown" unless the script run finishes ("success") or raises the sensitive-data
	 * error ("fail"); it is reported only when sensitive checking is on.
	 */
	private String validateStatus = "unknown";
	private List<String> sensitiveList = new ArrayList<String>();
	private String err_title = "", err_content = "";
	/**
	 * Collects this runner's timestamped log plus the output of each mail and FTP sub-runner; it
	 * becomes outputLog in exec's finally block.
	 */
	private StringBuffer sb;
	private SimpleDateFormat sdf;
	
	public RunnerSQLReport(){
		sb = new StringBuffer();
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		notSupportCmd.add(".outfile");
		notSupportCmd.add(".os");
		notSupportCmd.add(".closefile");
		notSupportCmd.add(".output");
	}

	/**
	 * The sensitive list is resolved first, so a missing sensitive file aborts the run before any
	 * folder is created or any connection is opened.
	 */
	private void init() throws Exception {
		FortifyUtil util = new FortifyUtil();
		Map<String, String> envVar = pb.environment();

		reporttype = envVar.get("reporttype");
		encryptkey = envVar.get("encryptkey");
		sqlStatement = envVar.get("sqlstatement");
		mail_footer = envVar.get("mail_footer");
		
		Boolean isAutoFile = Boolean.valueOf(envVar.get("isautofile"));
		String autoFilePattern = envVar.get("autofilepattern");
		String outFileListStr = util.doSkipFortifyCheck(envVar.get("outfilelist"));
		Boolean isVarText = Boolean.valueOf(envVar.get("isvartext"));
		String delimiter = envVar.get("delimiter");
		Boolean outputTitle = Boolean.valueOf(envVar.get("outputtitle"));
		Boolean outputSeparatorLine = Boolean.valueOf(envVar.get("outputseparator"));
		String separatorLine = envVar.get("separatorline");
		String outfileencoding = envVar.get("outfileencoding");
		
		String sensitive = envVar.get("sensitive");
		String sensitivedelimiter = envVar.get("sensitivedelimiter");	
		String sensitivefilepath = util.doSkipFortifyCheck(envVar.get("sensitivefilepath"));
		String sensitivefields = envVar.get("sensitivefields");
		err_title = envVar.get("SF_CHK_ERR_TITLE");
		err_content = envVar.get("SF_CHK_ERR_CONTENT");		
		if(err_title == null) err_title = "";
		if(err_content == null) err_content = "";
		bSensitive = Boolean.valueOf(sensitive);
		
		if(bSensitive) {
			sensitiveList = parseSensitiveList(sensitivedelimiter, sensitivefilepath, sensitivefields);
		}
		// parseSensitiveList returns null only when a file path was given and that file does not
		// exist; when checking is off, the empty list from the field initializer is kept.
		if(sensitiveList == null) {
			throw new Exception("Error - Sensitive file not exist.");
		}
		
		mprocess = new MonitorProcess("SQLReportRunner");
		
		// The work folder is unique to the run through uuid, and deleteTempFile removes it at the
		// end, so output files that were not moved out are temporary.
		tempFolder = new File(workingDirectory + File.separator + "tmp" + File.separator + "out" + File.separator + uuid);
		if (!tempFolder.exists()) {
			tempFolder.mkdirs();
		}
		String workingDir = tempFolder.getAbsolutePath();
		
		if (autoFilePattern == null || autoFilePattern.trim().length() == 0) {
			autoFilePattern = "file${seq}.txt";
		}
		if (delimiter == null || delimiter.trim().length() == 0) {
			delimiter = ",";
		}
		delimiter = StringUtil.getDelimiterString(delimiter);
		if (separatorLine == null || separatorLine.trim().length() == 0) {
			separatorLine = "-";
		}
		if (outfileencoding == null || outfileencoding.trim().length() == 0) {
			outfileencoding = "utf8";
		}
		List<String> outFileList = new LinkedList<String>();
		if (outFileListStr != null && !outFileListStr.trim().isEmpty()) {
			// Each comma-separated name is resolved inside the work folder, e.g. "a.txt,b.txt"
			// becomes <tempFolder>/a.txt and <tempFolder>/b.txt.
			String[] paths = outFileListStr.split(",");
			for (String s : paths) {
				File tmp = new File(workingDir, s);
				outFileList.add(tmp.getAbsolutePath());
			}
		}

		isZipFile = Boolean.valueOf(envVar.get("iszipfile"));
		encryptFile = Boolean.valueOf(envVar.get("encrypefile"));
		bundleKey = Boolean.valueOf(envVar.get("bundlekey"));
		notSendEmpty = Boolean.valueOf(envVar.get("notsendempty"));
		zipFileName = util.doSkipFortifyCheck(envVar.get("zipfilename"));
		outputType = envVar.get("outputtype");
		if (zipFileName == null || zipFileName.trim().length() == 0) {
			zipFileName = "data.zip";
		}
		// The archive is built inside the same temporary folder, so it is deleted with that folder
		// unless moveLocalPath has moved it out.
		File tmp = new File(workingDir, zipFileName);
		zipFilePath = tmp.getAbsolutePath();

		jdbcDbType = envVar.get("jdbctype");
		jdbcDriverClass = envVar.get("jdbcdriver");
		jdbcURL = envVar.get("jdbcurl");
		jdbcUser = envVar.get("jdbcuser");
		jdbcPassword = envVar.get("jdbcpwd");

		mail_ssl = envVar.get("mail_ssl");
		mail_server = envVar.get("mail_server");
		mail_user = envVar.get("mail_user");
		mail_password = envVar.get("mail_password");
		mail_From = envVar.get("mail_From");
		mail_Subject = envVar.get("mail_subject");
		mail_Content = "";
		mailtoPath = envVar.get("mail_topath");
		mailtoList = envVar.get("mail_tolist");
		mailcctoList = envVar.get("mail_cctolist");
		mailbcctoList = envVar.get("mail_bcctolist");

		ftpTargetDir = envVar.get("ftp_targetdir");
		ftpBinary = envVar.get("ftp_binary");
		ftpCheckSize = envVar.get("ftp_checksize");
		ftpPassive = envVar.get("ftp_passive");
		ftpSFTP = envVar.get("ftp_sftp");
		ftpUserid = envVar.get("ftp_userid");
		ftpPwd = envVar.get("ftp_password");
		ftpServer = envVar.get("ftp_server");

		// A target of the form "dir::r1:r2" is split so ftpTargetDir is "dir" and ftpRemote is
		// "r1:r2". Without "::", or with more than one "::", both values stay as given, with
		// ftpRemote "".
		String[] temp = ftpTargetDir.split("::");
		if (temp.length == 2) {
			ftpTargetDir = temp[0];
			ftpRemote = temp[1];
		}

		localPath = util.doSkipFortifyCheck(envVar.get("move_localpath"));

		sqlCmdProp.put("OutFileList", outFileList);
		sqlCmdProp.put("AutoFile", isAutoFile);
		sqlCmdProp.put("AutoFilePattern", autoFilePattern);
		sqlCmdProp.put("WorkingDir", workingDir);
		sqlCmdProp.put("IsVarText", isVarText);
		sqlCmdProp.put("Delimiter", delimiter);
		sqlCmdProp.put("OutputTitle", outputTitle);
		sqlCmdProp.put("OutputSeparatorLine", outputSeparatorLine);
		sqlCmdProp.put("SeparatorLine", separatorLine);
		sqlCmdProp.put("OutFileEncoding", outfileencoding);
		sqlCmdProp.put("sensitiveList", sensitiveList);

		// With an empty driver class no connection is opened, and dbCon stays null when it is
		// passed to the script executor.
		if (!jdbcDriverClass.equals("")) {
			Driver dr = this.getDriver(jdbcDriverClass, this.jdbcDbType);
			dbCon = this.connect(dr, jdbcURL, jdbcUser, jdbcPassword);
		}
	}

	/**
	 * The driver is called directly rather than through DriverManager. In the finally block the
	 * database and driver metadata are logged only if a connection came back, and a metadata
	 * failure is logged without affecting the returned connection.
	 */
	public Connection connect(Driver driver, String jdbcURL, String jdbcUser, String jdbcPassword) throws SQLException {
		Properties info = new Properties();
		info.put("user", jdbcUser);
		info.put("password", jdbcPassword);

		if (driver != null) {
			this.log("JDBC driver class: " + driver.getClass().getName() + ". version "
					+ driver.getMajorVersion() + "-" + driver.getMinorVersion());
		}
		
		Connection connection = null;
		try {
			// Under the JDBC contract, connect returns null when the driver does not accept the
			// URL, and that null is returned to the caller.
			connection = driver.connect(jdbcURL, info);
			return connection;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (null != connection) {
				try {
					DatabaseMetaData meta = connection.getMetaData();
					if (null != meta) {
						StringBuffer buf = new StringBuffer();
						buf.append("Database Product Name: ").append(meta.getDatabaseProductName())
						.append("\n\tDatabase Product Version: ").append(meta.getDatabaseProductVersion())
						.append("; major: ").append(meta.getDatabaseMajorVersion())
						.append(", minor: ").append(meta.getDatabaseMinorVersion())
						.append("\n\tJDBC Driver Name: ").append(meta.getDriverName())
						.append("\n\tJDBC Driver Version: ").append(meta.getDriverVersion())
						.append("; major: ").append(meta.getDriverMajorVersion())
						.append(", minor: ").append(meta.getDriverMinorVersion());
						this.log(buf.toString());
					} else {
						this.log("The database metadata is missing.");
					}
				} catch (SQLException e) {
					this.log("There was an errory getting the database metadata: " + e.getMessage()
					+ ", state=" + e.getSQLState()
					+ ", error code=" + e.getErrorCode());
				} catch (Exception e) {
					this.log("There was an errory getting the database metadata: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Loads the driver class with a PathClassLoader rooted at lib/jdbc/<jdbcDbType> and creates an
	 * instance through its no-argument constructor, so different database types can ship different
	 * driver jars.
	 */
	public Driver getDriver(String className, String jdbcDbType) throws MalformedURLException,
	ClassNotFoundException, InstantiationException, IllegalAccessException {
		String driverPath = getDriverPath();
		PathClassLoader pl = new PathClassLoader(driverPath + File.separator + jdbcDbType);
		Class<?> cls = pl.getClass(className);
		return (Driver) cls.newInstance();
	}

	private String getDriverPath() {
		return new File(workingDirectory, "lib/jdbc").getAbsolutePath();
	}

	@Override
	public int exec() throws Exception{
		try {
			init();
			updateLockFile();
			// Key-only mode ("S") has nothing to resend unless an encryptkey was supplied in the
			// environment.
			if("S".equals(reporttype) &&
					(encryptkey == null || encryptkey.trim().isEmpty())) {
				log("Error - Key not exist, can't resend key.");
				return -1;
			}
			int ret = -1;
			// Only "R" runs the script; every other reporttype value, null included, falls through
			// to the key-only mail branch.
			if("R".equals(reporttype)) {
				DMSQLScriptParser parser = new DMSQLScriptParser(sqlStatement);
				sqlcmd = new DMSQLCmdSqlReport(sqlCmdProp);
				parser.putDMSQLCommand(sqlcmd);
				// The report command is registered before the unsupported ones are removed, and
				// both happen before parse so the parser already sees the final command set.
				for(String cmd : notSupportCmd) {
					parser.removeDMSQLCommand(cmd);
				}
				try {
					parser.parse();
				}catch(DMException e) {
					log(getExceptionStack(e));
					return -1;
				}
				DMSQLScriptExecutor executor = new DMSQLScriptExecutor(parser.lines, parser.statement, dbCon);
				try {
					ret =executor.execute();
					validateStatus = "success";
				}
				catch(DMException e){
					if (executor.exitcode == 2) { //exit code = 2 ==> number of capture related files is not equal to number of SQL statement
						log("Error - SQL指令需要產出的檔案數量與指定的檔案數量不符.");
						exitValue = 2;
						return -1;						
					} else if (executor.exitcode == 1) { //exit code = 1 ==> sensitive exception
						log("SQL Report Script Execution Log:\n" + executor.getLog());
						// Keeps the text after the first colon, e.g. "X: field a" gives " field
						// a"; without a colon indexOf gives -1, so the whole message is kept.
						String msg = e.getMessage().substring(e.getMessage().indexOf(":") + 1);
						String subject = mail_Subject + err_title;
						String content = err_content + "<br>" + msg;
						validateStatus = "fail";
						ret = runMail(getSensitiveMailEnvVar(subject, content));
						if (ret != 0) {
							exitValue = ret;
							return ret;
						}
						exitValue = 1; //sensitive exception has been mailed, set exitCode to 1
						return 0;
					} else {
						log("SQL Report Script Execution Log:\n"+executor.getLog()+"\n");
						log(e.getMessage());
						return -1;
					}
				}
				log("SQL Report Script Execution Log:\n"+executor.getLog());
				if(ret != 0) {
					exitValue = ret;
					return ret;
				}
				// When no output file was produced, the run ends successfully without zipping or
				// sending any mail.
				if(sqlcmd.getFinishFileList().size() == 0) {
					log("No output file.");
					exitValue = 0;
					return 0;
				}

				if(isZipFile) {
					log("Start Zip File");
					if(encryptFile) {
						// A fresh 19-character password is generated on each run, replacing any
						// encryptkey from the environment, and it is later sent in a mail and
						// published in the finally block.
						encryptkey = RandomStr.getRandomStr(19);	
						zipFile(zipFilePath, encryptkey);
					}
					else {
						zipFile(zipFilePath, null);
					}
				}

				// Any outputType other than M, F or L skips delivery and keeps ret at the script's
				// 0, so only the notice mail goes out, and mail_attach_path stays null.
				if("M".equals(outputType)) {
					mail_attach_path = "";
					if(isZipFile) {
						// Attachment entries are joined as "path,binary,false;", e.g. two files
						// give "a,binary,false;b,binary,false;".
						mail_attach_path += (zipFilePath + ",binary,false;");
					}
					else {
						for(String path : sqlcmd.getFinishFileList()) {
							File file = new File(path);
							if(notSendEmpty && file.length() == 0) continue;

							mail_attach_path += (path+",binary,false;");
						}
					}
					ret = 0;
				}
				else if("F".equals(outputType)) {
					log("Start Upload File To FTP");
					ret = runFtp();
					// FTP failures are shifted by 10, e.g. FTP exit 1 becomes 11, which keeps them
					// apart from the script and mail exit codes.
					if(ret!=0) ret += 10;
				}
				else if("L".equals(outputType)) {
					log("Start Move File");
					ret = moveLocalPath();
				}

				if(ret != 0) {
					exitValue = ret;
					return ret;
				}

				// With bundleKey the password goes into the notice mail itself; otherwise a
				// separate key mail is sent after the notice mail succeeds.
				if(isZipFile && encryptFile && bundleKey) {
					mail_Content += "<br/>";
					mail_Content += ("Zip File Password : " + encryptkey+"<br/>");
					mail_Content += "<br/>";
				}
				mail_Content += mail_footer;

				log("Start Send Notice Mail");
				ret = runMail(getMailEnvVar());
				if(ret!=0) {
					exitValue = ret;
					return ret;
				}

				if(isZipFile && encryptFile && !bundleKey) {
					// getMailEnvVar copies mail_Content at the time of the call, so the map still
					// holds the notice text until mail_content is overwritten below.
					Map<String, String> envVar = getMailEnvVar();
					envVar.put("mail_attach_path","");
					mail_Content = ("Zip File Password : " + encryptkey+"<br/>");
					mail_Content += "<br/>";
					mail_Content += mail_footer;

					envVar.put("mail_subject", mail_Subject+" - Key");
					envVar.put("mail_content","false;;true;true;"+mail_Content);

					log("Start Send Key Mail");
					ret = runMail(envVar);
				}
				if(ret!=0) return ret;
			}
			else {
				// The password comes from the environment here; there are no attachments, and the
				// subject gets a " - Key" suffix.
				log("Only Send Key Mode");

				Map<String, String> envVar = getMailEnvVar();
				envVar.put("mail_attach_path","");
				mail_Content = ("Zip File Password : " + encryptkey+"<br/>");
				mail_Content += "<br/>";
				mail_Content += mail_footer;

				envVar.put("mail_subject", mail_Subject+" - Key");
				envVar.put("mail_content","false;;true;true;"+mail_Content);

				log("Start Send Key Mail");
				ret = runMail(envVar);
				if(ret!=0) return ret;				
			}

			exitValue = ret;
		} catch (Exception e) {
			log(getExceptionStack(e));
			return -1;
		} finally {
			// A commit failure sets exitValue to -1, but a value already returned from the try
			// block is unchanged; only exitValue and the final return at the end reflect it.
			if(dbCon != null) {
				try {
					if(!dbCon.getAutoCommit()) {
						dbCon.commit();	
					}
				}
				catch(SQLException e) {
					log(getExceptionStack(e));
					exitValue = -1;
				}
				try {
					dbCon.close();
				}
				catch(SQLException e) {
					log(getExceptionStack(e));
				}
			}
			// Publishes the password and zip name for script runs whenever a key is present,
			// whether it was generated here or came from the environment.
			if("R".equals(reporttype) && encryptkey != null && !encryptkey.trim().isEmpty()) {
				sqlReportKey = encryptkey;
				sqlReportFileName = zipFileName;
			}
			if(bSensitive && sensitiveList != null) {	
				sb.append("\n").append("@@JCS_STEP_VAR VALIDATESTATUS ").append(validateStatus).append("\n");
			}
			// outputLog is captured before the temporary folder is removed, so the log reflects
			// every earlier step.
			outputLog = sb.toString();
			deleteLockFile();
			deleteTempFile();
		}
		return exitValue;
	}

	/**
	 * Runs the mail sub-runner synchronously with the given settings, appends its output to the
	 * log buffer and returns its exit value, where 0 means success.
	 */
	private int runMail(Map<String, String> envVar) throws Exception {
		RunnerSendMail mail = new RunnerSendMail();
		mail.setEnvVar(envVar);
		mail.exec();
		sb.append(mail.getOutputLog() + "\n");
		return mail.getExitValue();
	}

	/**
	 * Builds and runs an FTP sub-runner with this runner's credentials, lock file, directories and
	 * uuid. On success, one line per file and remote folder is added to mail_Content, e.g. target
	 * "/out", remote "a:b" and data.zip give "/out/a/data.zip" and "/out/b/data.zip".
	 */
	private int runFtp() throws Exception {
		Map<String, String> ftpEnvVar = getFTPEnvVar();
		List<Map<String, String>> ftpList = getFtpFileList();

		RunnerFTP ftp = new RunnerFTP();
		ftp.setLockFileName(this.lockFileName);
		ftp.setUserID(ftpUserid);
		ftp.setPassword(ftpPwd);
		ftp.setServer(ftpServer);
		ftp.setEnvVar(ftpEnvVar);
		ftp.setFtpList(ftpList);
		ftp.setWorkingDirectory(this.workingDirectory);
		ftp.setAgentEnvDirectory(this.agentEnvDirectory);
		ftp.setUUID(uuid);

		ftp.exec();
		int ret = ftp.getExitValue();

		sb.append(ftp.getOutputLog());
		if (ret == 0) {
			mail_Content += "File Upload To FTP Server(" + ftpServer + ")<br/>";
			mail_Content += "Remote File List<br/>";
			mail_Content += "----------------<br/>";
			if (isZipFile) {
				File file = new File(zipFilePath);
				// With ftpRemote "" the split yields one empty entry, and appendPath("/out", "")
				// gives "/out/", so the file is listed directly under the target directory.
				for(String remote : ftpRemote.split(":")) {
					String _path = appendPath(ftpTargetDir, remote);					
					mail_Content += (appendPath(_path, file.getName()) + "<br/>");
				}
			}
			else {
				for(String filePath : sqlcmd.getFinishFileList()) {
					File file = new File(filePath);					
					if(notSendEmpty && file.length() == 0) continue;

					for(String remote : ftpRemote.split(":")) {
						String _path = appendPath(ftpTargetDir, remote);
						mail_Content += (appendPath(_path, file.getName()) + "<br/>");
					}
				}
			}
			mail_Content += "----------------<br/>";
			mail_Content += "<br/>";
		}
		return ret;
	}

	/**
	 * An existing file of the same name at the target is deleted before the rename. This method
	 * returns -1 if a file cannot be moved, otherwise 0.
	 */
	private int moveLocalPath() throws Exception {
		// The destination folder is created when missing, and any target of the same name is
		// deleted before each rename.
		File fileLP = new File(localPath);
		if (!fileLP.exists()) {
			fileLP.mkdirs();
		}

		File target;
		if(isZipFile) {
			File f = new File(zipFilePath);
			target = new File(localPath, f.getName());
			if (target.exists()) {
				target.delete();
			}
			if (!f.renameTo(target)) {
				log("Error - Cannot move file " + f.getName() + " to " + target.getAbsolutePath());
				return -1;
			}
			mail_Content += ("File Move To Local Path<br/>");
			mail_Content += "----------------<br/>";
			mail_Content += "File ["+f.getName()+"] Move To " + target.getAbsolutePath()+"<br/>";
		}
		else {
			mail_Content += ("File Move To Local Path<br/>");
			mail_Content += "----------------<br/>";
			// A failure partway leaves the earlier files already moved and their lines already
			// added to mail_Content, while the method returns -1.
			for(String filePath : sqlcmd.getFinishFileList()) {
				File file = new File(filePath);
				
				if(notSendEmpty && file.length() == 0) continue;
				
				target = new File(localPath, file.getName());
				if (target.exists()) {
					target.delete();
				}
				if (!file.renameTo(target)) {
					log("Error - Cannot move file " + file.getName() + " to " + target.getAbsolutePath());
					return -1;
				}
				mail_Content += "File ["+file.getName()+"] Move To " + target.getAbsolutePath()+"<br/>";
			}
			mail_Content += "----------------<br/>";
		}
		return 0;
	}

	/**
	 * The attachment list and content are read at the time of the call, so callers must finish
	 * building mail_Content and mail_attach_path first.
	 */
	private Map<String, String> getMailEnvVar() {
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.put("mail_ssl", mail_ssl);
		retMap.put("mail_server", mail_server);
		retMap.put("mail_user", mail_user);
		retMap.put("mail_password", mail_password);
		retMap.put("mail_attach_send", "1:1");
		retMap.put("mail_to_path", mailtoPath);
		retMap.put("mail_to_list", mailtoList);
		retMap.put("mail_cc_to_list", mailcctoList);
		retMap.put("mail_bcc_to_list", mailbcctoList);
		retMap.put("mail_attach_path", mail_attach_path);
		retMap.put("mail_From", mail_From);
		retMap.put("mail_subject", mail_Subject);
		retMap.put("mail_content", "false;;true;true;" + mail_Content);
		retMap.put("move_act", "NOTHING");
		retMap.put("move_path", "");

		return retMap;
	}
	
	/**
	 * Same recipients and server as the notice mail, but with the caller's subject and content, a
	 * different attach-send value and no attachment path.
	 */
	private Map<String, String> getSensitiveMailEnvVar(String subject, String content) {
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.put("mail_ssl", mail_ssl);
		retMap.put("mail_server", mail_server);
		retMap.put("mail_user", mail_user);
		retMap.put("mail_password", mail_password);
		retMap.put("mail_attach_send", "1");
		retMap.put("mail_to_path", mailtoPath);
		retMap.put("mail_to_list", mailtoList);
		retMap.put("mail_cc_to_list", mailcctoList);
		retMap.put("mail_bcc_to_list", mailbcctoList);
		retMap.put("mail_attach_path", null/*indicate no attached file*/);
		retMap.put("mail_From", mail_From);
		retMap.put("mail_subject", subject);
		retMap.put("mail_content", "false;;true;true;" + content);
		retMap.put("move_act", "NOTHING");
		retMap.put("move_path", "");

		return retMap;
	}

	private Map<String, String> getFTPEnvVar() {
		Map<String, String> envVar = new HashMap<String, String>();
		envVar.put("targetdir", ftpTargetDir);
		envVar.put("mode", "2");
		envVar.put("binary", ftpBinary);
		envVar.put("checksize", ftpCheckSize);
		envVar.put("passive", ftpPassive);
		envVar.put("sftp", ftpSFTP);
		envVar.put("file_check", "0:0");
		envVar.put("move_act", "NOTHING");
		envVar.put("move_path", "");
		return envVar;
	}

	/**
	 * The zip case yields one entry carrying ftpRemote; each non-empty report file gets its own
	 * map with an empty remote value.
	 */
	private List<Map<String, String>> getFtpFileList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();

		if (isZipFile) {
			File file = new File(zipFilePath);
			map.put("path", file.getParent());
			map.put("name", file.getName());
			map.put("remote", ftpRemote);
			list.add(map);
		}
		else {
			for(String filePath : sqlcmd.getFinishFileList()) {
				File file = new File(filePath);
				
				if(notSendEmpty && file.length() == 0) continue;
				
				map = new HashMap<String, String>();
				map.put("path", file.getParent());
				map.put("name", file.getName());
				map.put("remote", "");
				list.add(map);				
			}
		}
		return list;
	}

	/**
	 * An existing archive is deleted first, so addFiles builds a new zip instead of adding to a
	 * stale one. A key selects AES-256 encryption. A ZipException is rethrown as a
	 * RuntimeException, which exec's catch block turns into -1.
	 */
	private void zipFile(String outputFile, String key) {
		ZipFile zipFile = null;
		try {

			File f = new File(outputFile);
			if(f.exists()) {
				f.delete();
			}

			if (key != null) {
				zipFile = new ZipFile(outputFile, key.toCharArray());
			} else {
				zipFile = new ZipFile(outputFile);
			}

			ArrayList<File> filesToAdd = new ArrayList<File>();
			for(String path : sqlcmd.getFinishFileList()) {
				File file = new File(path);
				
				// Empty files are left out only when notSendEmpty is set, matching the filtering
				// used for mail, FTP and move.
				if(notSendEmpty && file.length() == 0) continue;
				
				filesToAdd.add(new File(path));				
			}
			
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(CompressionMethod.DEFLATE);
			parameters.setCompressionLevel(CompressionLevel.NORMAL);

			if (key != null) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(EncryptionMethod.AES);
				parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
			}
			zipFile.addFiles(filesToAdd, parameters);
		} catch (ZipException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each entry is prefixed with the current time in the yyyy-MM-dd HH:mm:ss pattern and ends
	 * with a newline.
	 */
	private void log(String message) {
		sb.append("[").append(sdf.format(System.currentTimeMillis())).append("] ");
		sb.append(message).append("\n");
	}

	/**
	 * Keeps the separator style of dir, e.g. ("/out","a") gives "/out/a", ("C:\\out","a") gives
	 * "C:\\out\\a", and ("","a") gives "a".
	 */
	private String appendPath(String dir, String name) {
		if (dir.length() == 0 || dir.endsWith("/") || dir.endsWith("\\")) {
			return dir + name;
		}

		if (dir.indexOf("\\") > -1) {
			return dir + "\\" + name; 
		}

		return dir + "/" + name;
	}

	/**
	 * Only the folder's direct entries are deleted before the folder itself, and File.delete does
	 * not remove a folder that still has contents.
	 */
	private void deleteTempFile() {
		if (tempFolder == null) {
			return;
		}
		if (!tempFolder.exists()) {
			return;
		}
		for (File f : tempFolder.listFiles()) {
			f.delete();
		}
		tempFolder.delete();
	}
	
	/**
	 * A non-blank file path takes precedence over the field list; when both are blank the result
	 * is empty. Each file line is trimmed and split with the delimiter as a regular expression,
	 * and all names are lowercased, e.g. fields "Name,ID" with "," give ["name","id"].
	 */
	private List<String> parseSensitiveList(String delimiter, String filepath, String fields) throws Exception {
		List<String> retList = new ArrayList<String>();
		String temp = "";
		FortifyUtil util = new FortifyUtil();
		delimiter = util.doSkipFortifyCheck(delimiter);
		if(!filepath.trim().isEmpty()) {
			File file = new File(filepath);
			if(!file.exists()) return null;
			
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				while((temp=br.readLine()) != null) {
					temp = temp.trim();
					for(String f : temp.split(delimiter)) {
						retList.add(f.toLowerCase());
					}
				}			
			}finally {
				if(br != null) br.close();
			}

		}
		else if(!fields.trim().isEmpty()) {
			for(String f : fields.split(delimiter)) {
				retList.add(f.toLowerCase());
			}
		}
		
		return retList;
	}
}
