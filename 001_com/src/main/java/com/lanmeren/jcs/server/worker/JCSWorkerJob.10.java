package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.cryptogram.Base64Handler;
import com.lanmeren.jcs.server.dispatcher.ConnectionType;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.GZIPHandler;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.xml.dm.DMAttributeUtility;
import com.lanmeren.jcs.server.xml.dm.DMParser;
import com.lanmeren.jcs.server.xml.dm.DMXMLGenerator;
import com.lanmeren.jcs.server.xml.dm.VODataManagement;
import com.lanmeren.jcs.server.xml.dm.bigdata.BDParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.HashMap;

public class JCSWorkerJob  {
	private TaskBaseObject task = null;
	/**
	 * Loads connection records by uid. Each record gives the raw XML under "xml" and the kind
	 * under "connectiontype".
	 */
	private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();
	
	/**
	 * Builds the parameter map for one job step, chosen by the step's action code. Problems do not
	 * throw. Each is appended to a "description" string, which callers find under the
	 * "description" key. For actions B, R and E the step's message is also rewritten in place.
	 */
	protected HashMap buildStepParams(TaskBaseObject taskObj, JCSJobStep step, String lang, boolean bIncluding)
    {
		// The description gathers every problem found. Each fragment begins and ends with a space,
		// so fragments can be concatenated directly.
		HashMap params = new HashMap();
		String description = "";
		HashMap hmData = new HashMap();
		String strData = "";
		// For B the message is taken as is and never parsed here, so hmData stays empty. The blank
		// check below applies to the message.
		if (step.getAction().equalsIgnoreCase("B"))
		{
			strData = step.getMessage();
		}
		else
		{
			strData = step.getExpression();
			try 
			{
				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "JobStep XML data is [" + strData + "].");
				// A NullPointerException from parsing is treated as malformed step XML.
				hmData = new XMLDataUtility(lang, taskObj.job.getContext()).parse(strData);
			} 
			catch (NullPointerException ne) 
			{
				params.put("description", description.concat(" Step[" + step.getCode() + "] has incorrect XMLData form. "));

				// Returns with only the description, before any action handling and before the
				// TXDate check.
				return params;
			}
		}
		JCSLog.log(4, taskObj.getTaskUid(), getClass(), "Step[" + step.getCode() + "] StepType '" + step.getAction() + "' xmldata is [" + strData + "].");
		// Blank or null data ends the build with a map that holds only the description.
		if ((strData == null) || (strData.trim().length() < 1)) {
			params.put("description", description.concat(" Step[" + step.getCode() + "] has no XMLData. "));

			return params;
		}
		if (step.getAction().equalsIgnoreCase("A"))
		{
			String command = (String)hmData.get("command");
			String args = (String)hmData.get("args");
			String embeddedsql = (String)hmData.get("embeddedsql");
			String scriptsql = (String)hmData.get("scriptsql");
			String fileext = (String)hmData.get("fileext");
			String encoding = (String)hmData.get("encoding");
			
			params.put("encoding", encoding);
			params.put("command", command);
			params.put("args", args);
			
			String donotapplyfilearg = (String) hmData.get("donotapplyfilearg");
			String loadProfile = (String) hmData.get("loadprofile");
			
			// Missing flags default to the string "false", so consumers always find a value under
			// these keys.
			params.put("donotapplyfilearg", donotapplyfilearg == null ? "false" : donotapplyfilearg);
			params.put("loadprofile", loadProfile == null ? "false" : loadProfile);
			
			// fileext is carried only when the embeddedsql key is present at all, even if its
			// value is "false".
			if (embeddedsql == null)
			{
				params.put("embeddedsql", "false");
			}
			else
			{
				params.put("embeddedsql", embeddedsql);
				
				if (fileext != null)
					params.put("fileext", fileext);
			}
			
			if ((command == null) || (command.length() < 1))
				description = description.concat(" No command available. ");
			
			String sourceUid = (String)hmData.get("sourceconnectionuid");
			String targetUid = (String)hmData.get("targetconnectionuid");
			
			// A uid must be longer than one character, so a one-character uid is ignored just like
			// a missing one.
			if ((sourceUid != null) && (sourceUid.length() > 1))
			{
				// A null record means the load failed. A record with an empty "xml" value is
				// reported as not found instead.
				HashMap map = this.dbUtil.getConnectionXMLData(sourceUid);

				if (map == null)
				{
					description = description.concat(" Failed to load connection[" + sourceUid + "] xml. ");
				}
				else
				{
					String connStr = 

						(String)map.get("xml");
					String type = (String)map.get("connectiontype");
					// A connection record with empty XML is reported as "could not be found", not
					// as a load failure.
					if ((connStr != null) && (connStr.length() >= 1))
					{
						HashMap connMap = null;
						try 
						{
							connMap = new XMLDataUtility().parse(connStr);
						} 
						catch (NullPointerException ne) 
						{
							description = description.concat(" Connection[" + sourceUid + "] has incorrect XMLData form. ");
						}
						if (connMap != null)
						{
							String sourceType = (String)map.get("connectiontype");

							// Both branches read the same "connectiontype" key, through sourceType
							// and type. A type that matches none of the three branches adds no
							// parameters and no message.
							if (sourceType.equalsIgnoreCase(ConnectionType.jobType))
							{
								params.put("source_connectiontype", ConnectionType.jobType);
								String jdbcUserId = (String)connMap.get("jdbc_userid");
								String jdbcPSWD = (String)connMap.get("jdbc_password");
								String jdbcUrl = (String)connMap.get("jdbc_url");
								String jdbcDriver = (String)connMap.get("jdbc_driver");

								// Each empty JDBC field adds its own message and its key is left
								// out. A present source_jdbc_* key therefore always holds a
								// non-empty value.
								if ((jdbcUserId == null) || (jdbcUserId.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no jdbc_userid. ");
								}
								else params.put("source_jdbc_userid", jdbcUserId);

								if ((jdbcUrl == null) || (jdbcUrl.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no jdbc_url. ");
								}
								else params.put("source_jdbc_url", jdbcUrl);

								if ((jdbcDriver == null) || (jdbcDriver.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no jdbc_driver. ");
								}
								else params.put("source_jdbc_driver", jdbcDriver);

								if ((jdbcPSWD == null) || (jdbcPSWD.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no jdbc_password. ");
								}
								else params.put("source_jdbc_password", jdbcPSWD);
							}
							else if (type.equalsIgnoreCase(ConnectionType.databaseType))
							{
								params.put("source_connectiontype", ConnectionType.databaseType);
								String server = (String)connMap.get("server");
								String userid = (String)connMap.get("userid");
								String password = (String)connMap.get("password");

								if ((server == null) || (server.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no server. ");
								}
								else params.put("source_db_server", server);

								// Only the server is required. User id and password are stored
								// even when null.
								params.put("source_db_userid", userid);
								params.put("source_db_password", password);
							} else if (type.equalsIgnoreCase(ConnectionType.fileType))
							{
								params.put("source_connectiontype", ConnectionType.fileType);
								String server = (String)connMap.get("server");
								String userid = (String)connMap.get("userid");
								String password = (String)connMap.get("password");
								String targetdir = (String)connMap.get("targetdir");

								if ((server == null) || (server.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no server. ");
								}
								else params.put("source_ftp_server", server);

								params.put("source_ftp_userid", userid);
								params.put("source_ftp_password", password);
								params.put("source_ftp_targetdir", targetdir);
							}
						}
					}
					else {
						description = description.concat(" No connection[" + sourceUid + "] could be found. ");
					}
				}
			}
			if ((targetUid != null) && (targetUid.length() > 1))
			{
				
				HashMap map = this.dbUtil.getConnectionXMLData(targetUid);

				if (map == null)
				{
					description = description.concat(" Failed to load connection[" + targetUid + "] xml. ");
				}
				else
				{
					String connStr = 

						(String)map.get("xml");
					String type = (String)map.get("connectiontype");
					if ((connStr != null) && (connStr.length() >= 1))
					{
						HashMap connMap = null;
						try 
						{
							connMap = new XMLDataUtility().parse(connStr);
						} 
						catch (NullPointerException ne) 
						{
							description = description.concat(" Connection[" + targetUid + "] has incorrect XMLData form. ");
						}
						if (connMap != null)
						{
							String targetType = (String)map.get("connectiontype");
							
							if (targetType.equalsIgnoreCase(ConnectionType.jobType))
							{
								params.put("target_connectiontype", ConnectionType.jobType);
								String jdbcUserId = (String)connMap.get("jdbc_userid");
								String jdbcPSWD = (String)connMap.get("jdbc_password");
								String jdbcUrl = (String)connMap.get("jdbc_url");
								String jdbcDriver = (String)connMap.get("jdbc_driver");
								
								// The target checks run in a different order than the source
								// checks: url, driver, userid, then password. Messages appear in
								// that order.
								if ((jdbcUrl == null) || (jdbcUrl.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no jdbc_url. ");
								}
								else params.put("target_jdbc_url", jdbcUrl);
								
								if ((jdbcDriver == null) || (jdbcDriver.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no jdbc_driver. ");
								}
								else params.put("target_jdbc_driver", jdbcDriver);
								
								if ((jdbcUserId == null) || (jdbcUserId.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no jdbc_userid. ");
								}
								else params.put("target_jdbc_userid", jdbcUserId);
								
								if ((jdbcPSWD == null) || (jdbcPSWD.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no jdbc_password. ");
								}
								else params.put("target_jdbc_password", jdbcPSWD);
							}
							else if (type.equalsIgnoreCase(ConnectionType.databaseType))
							{
								params.put("target_connectiontype", ConnectionType.databaseType);
								String userid = (String)connMap.get("userid");
								String password = (String)connMap.get("password");
								String server = (String)connMap.get("server");
								
								params.put("target_db_userid", userid);
								params.put("target_db_password", password);
								
								if ((server == null) || (server.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no server. ");
								}
								else params.put("target_db_server", server);
							} 
							else if (type.equalsIgnoreCase(ConnectionType.fileType))
							{
								params.put("target_connectiontype", ConnectionType.fileType);
								String userid = (String)connMap.get("userid");
								String password = (String)connMap.get("password");
								String server = (String)connMap.get("server");
								String targetdir = (String)connMap.get("targetdir");

								if ((server == null) || (server.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no server. ");
								}
								else params.put("target_ftp_server", server);

								params.put("target_ftp_userid", userid);
								params.put("target_ftp_password", password);
								params.put("target_ftp_targetdir", targetdir);
							}
						}
					}
					else {
						description = description.concat(" No connection[" + targetUid + "] could be found. ");
					}
				}
			}

			String runasUid = (String)hmData.get("runasconnectionuid");

			if ((runasUid != null) && (runasUid.length() > 1))
			{
				HashMap map = this.dbUtil.getConnectionXMLData(runasUid);

				if (map == null)
				{
					description = description.concat(" Failed to load connection[" + runasUid + "] xml. ");
				}
				else
				{
					String connStr = 

						(String)map.get("xml");
					String type = (String)map.get("connectiontype");

					if ((connStr != null) && (connStr.length() >= 1))
					{
						HashMap connMap = null;
						try 
						{
							connMap = new XMLDataUtility().parse(connStr);
						} 
						catch (NullPointerException ne) 
						{
							description = description.concat(" Connection[" + runasUid + "] has incorrect XMLData form. ");
						}
						// A run-as connection is used only if its type is the OS type. Any other
						// type is skipped without a message.
						if ((connMap != null) && 
							(type.equalsIgnoreCase(ConnectionType.osType))) {
							params.put("runas_user", connMap.get("userid"));
							params.put("runas_pwd", connMap.get("password"));
							params.put("runas_port", connMap.get("port"));
						}

					}
					else {
						description = description.concat(" No connection[" + runasUid + "] could be found. ");
					}
				}
			}
			
			// A missing scriptsql is stored as "", never as null.
			if (scriptsql == null)
				params.put("scriptsql", "");
			else
				params.put("scriptsql", scriptsql);
		} else if ((step.getAction().equalsIgnoreCase("B")) || 
				(step.getAction().equalsIgnoreCase("R"))) {
				// For B and R the message is data-management XML. It is parsed, stamped with the
				// step code, regenerated, and written back to the step. The returned map then
				// carries only the description.
				try {
					String xml = step.getMessage();

					VODataManagement dm = null;
					DMParser parser = new DMParser(xml, lang, taskObj.job.getContext());
					dm = parser.parse();
					
					DMAttributeUtility du = new DMAttributeUtility(dm);
					du.initialize();
					
					String stepCode=step.getCode();
					// The step code is set before the XML is generated again, so the output
					// carries this step's code.
					du.setStepCode(stepCode);
					
					dm =du.getDataManagement();
					
					DMXMLGenerator generator = new DMXMLGenerator(dm);
					xml = generator.generate();
					
					// compress and base64-encode the generated XML
					if (bIncluding){
						GZIPHandler gzip = new GZIPHandler();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						gzip.writeGzipString(baos, xml);
						xml = "<dmzip>"+Base64Handler.encode(baos.toByteArray())+"</dmzip>";
					}

					// The step object is changed as a side effect. Later users of this step see
					// the regenerated XML, not the original message.
					step.setMessage(xml);
				} catch (Exception e) {
					// On failure the step message is left unchanged. The exception text is
					// appended with no leading space.
					JCSLog.logError(getClass(), e);
					description = description + e.getMessage();
				}	
			} else if (step.getAction().equalsIgnoreCase("C"))
			{
				String scriptType = (String)hmData.get("scripttype");
				String scriptPath = (String)hmData.get("scriptpath");
				String scriptName = (String)hmData.get("scriptname");
				String scriptArgs = (String)hmData.get("args");

				String sourceUid = (String)hmData.get("sourceconnectionuid");
				String targetUid = (String)hmData.get("targetconnectionuid");
				
				String checkerTable = (String)hmData.get("checkertable");
				
				String embeddedsql = (String)hmData.get("embeddedsql");
				
				String scriptsql = (String)hmData.get("scriptsql");
				
				String saveTime= (String)hmData.get("stepsavetime");
				
				String scriptencoding=(String)hmData.get("scriptencoding");

				// The encoding is stored even when null, so the key is always present for C.
				params.put("scriptencoding", scriptencoding);
				
				if (embeddedsql == null)
					params.put("embeddedsql", "false");
				else {
					params.put("embeddedsql", embeddedsql);
				}
				
				if (scriptsql == null)
					params.put("scriptsql", "");
				else
					params.put("scriptsql", scriptsql);
				
				// stepsavetime is passed on only when non-empty. Otherwise the key is absent.
				if(saveTime != null && saveTime.length() >= 1){
					params.put("stepsavetime", saveTime);
				}
				
				
				// Newlines are removed so each connection uid logs on a single line.
				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "SourceConnection is [" + sourceUid.replaceAll("\\n", "") + "].");

				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "TargetConnection is [" + targetUid.replaceAll("\\n", "") + "].");
				if ((scriptType == null) || (scriptType.length() < 1))
					description = description.concat(" No script type available. ");
				else {
					params.put("scripttype", scriptType);
				}
				// Path and name are required only when embeddedsql is not "true". Boolean.valueOf
				// ignores case, so "TRUE" skips the check, but "yes" or "1" count as false and the
				// check runs.
				if((embeddedsql==null) || !Boolean.valueOf(embeddedsql)){
					if ((scriptPath == null) || (scriptPath.length() < 1)){
						description = description.concat(" No script path available. ");
					}
					else {
						params.put("scriptpath", scriptPath);
					}
				
					if ((scriptName == null) || (scriptName.length() < 1)){
						description = description.concat(" No srcipt name available. ");
					}
					else {
						params.put("scriptname", scriptName);
					}
				}
				// The input key "args" is passed on as "scriptargs", and only when non-empty.
				if ((scriptArgs != null) && (0 < scriptArgs.length()))
					params.put("scriptargs", scriptArgs);
				if ((sourceUid != null) && (sourceUid.length() > 1))
				{
					HashMap map = this.dbUtil.getConnectionXMLData(sourceUid);

					if (map == null)
					{
						description = description.concat(" Failed to load connection[" + sourceUid + "] xml. ");
					}
					else
					{
						String connStr = 

							(String)map.get("xml");
						String type = (String)map.get("connectiontype");
						if ((connStr != null) && (connStr.length() >= 1))
						{
							HashMap connMap = null;
							try 
							{
								connMap = new XMLDataUtility().parse(connStr);
							} 
							catch (NullPointerException ne) 
							{
								description = description.concat(" Connection[" + sourceUid + "] has incorrect XMLData form. ");
							}
							if (connMap != null)
							{
								String sourceType = (String)map.get("connectiontype");
								if (sourceType.equalsIgnoreCase(ConnectionType.jobType))
								{
									params.put("source_connectiontype", ConnectionType.jobType);
									String jdbcUserId = (String)connMap.get("jdbc_userid");
									String jdbcPSWD = (String)connMap.get("jdbc_password");
									String jdbcUrl = (String)connMap.get("jdbc_url");
									String jdbcDriver = (String)connMap.get("jdbc_driver");

									if ((jdbcUserId == null) || (jdbcUserId.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no jdbc_userid. ");
									}
									else params.put("source_jdbc_userid", jdbcUserId);

									if ((jdbcUrl == null) || (jdbcUrl.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no jdbc_url. ");
									}
									else params.put("source_jdbc_url", jdbcUrl);

									if ((jdbcDriver == null) || (jdbcDriver.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no jdbc_driver. ");
									}
									else params.put("source_jdbc_driver", jdbcDriver);

									if ((jdbcPSWD == null) || (jdbcPSWD.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no jdbc_password. ");
									}
									else params.put("source_jdbc_password", jdbcPSWD);
								}
								else if (type.equalsIgnoreCase(ConnectionType.databaseType))
								{
									params.put("source_connectiontype", ConnectionType.databaseType);
									String server = (String)connMap.get("server");
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no server. ");
									}
									else params.put("source_db_server", server);

									params.put("source_db_userid", userid);
									params.put("source_db_password", password);
								} else if (type.equalsIgnoreCase(ConnectionType.fileType))
								{
									params.put("source_connectiontype", ConnectionType.fileType);
									String server = (String)connMap.get("server");
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String serverDir= (String)connMap.get("targetdir");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no server. ");
									}
									else params.put("source_server", server);

									params.put("source_ftp_userid", userid);
									params.put("source_ftp_password", password);
									params.put("source_ftp_targetdir", serverDir);
									
								}
							}
						}
						else {
							description = description.concat(" No connection[" + sourceUid + "] could be found. ");
						}
					}
				}
				if ((targetUid != null) && (targetUid.length() > 1))
				{
					HashMap map = this.dbUtil.getConnectionXMLData(targetUid);

					if (map == null)
					{
						description = description.concat(" Failed to load connection[" + targetUid + "] xml. ");
					}
					else
					{
						String connStr = 

							(String)map.get("xml");
						String type = (String)map.get("connectiontype");
						if ((connStr != null) && (connStr.length() >= 1))
						{
							HashMap connMap = null;
							try 
							{
								connMap = new XMLDataUtility().parse(connStr);
							} 
							catch (NullPointerException ne) 
							{
								description = description.concat(" Connection[" + targetUid + "] has incorrect XMLData form. ");
							}
							if (connMap != null)
							{
								String targetType = (String)map.get("connectiontype");
								
								if (targetType.equalsIgnoreCase(ConnectionType.jobType))
								{
									params.put("target_connectiontype", ConnectionType.jobType);
									String jdbcUserId = (String)connMap.get("jdbc_userid");
									String jdbcPSWD = (String)connMap.get("jdbc_password");
									String jdbcUrl = (String)connMap.get("jdbc_url");
									String jdbcDriver = (String)connMap.get("jdbc_driver");
									
									if ((jdbcUrl == null) || (jdbcUrl.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_url. ");
									}
									else params.put("target_jdbc_url", jdbcUrl);
									
									if ((jdbcDriver == null) || (jdbcDriver.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_driver. ");
									}
									else params.put("target_jdbc_driver", jdbcDriver);
									
									if ((jdbcUserId == null) || (jdbcUserId.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_userid. ");
									}
									else params.put("target_jdbc_userid", jdbcUserId);
									
									if ((jdbcPSWD == null) || (jdbcPSWD.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_password. ");
									}
									else params.put("target_jdbc_password", jdbcPSWD);
								}
								else if (type.equalsIgnoreCase(ConnectionType.databaseType))
								{
									params.put("target_connectiontype", ConnectionType.databaseType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									
									params.put("target_db_userid", userid);
									params.put("target_db_password", password);
									
									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no server. ");
									}
									else params.put("target_db_server", server);
								} 
								else if (type.equalsIgnoreCase(ConnectionType.fileType))
								{
									params.put("target_connectiontype", ConnectionType.fileType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									String targetdir = (String)connMap.get("targetdir");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no server. ");
									}
									else params.put("target_ftp_server", server);

									params.put("target_ftp_userid", userid);
									params.put("target_ftp_password", password);
									params.put("target_ftp_targetdir", targetdir);
								}
							}
						}
						else {
							description = description.concat(" No connection[" + targetUid + "] could be found. ");
						}
					}
				}
				
				// A checker table is required only for fastload and multiload, compared ignoring
				// case. A null scriptType matches neither.
				if (("fastload".equalsIgnoreCase(scriptType)) || ("multiload".equalsIgnoreCase(scriptType))){
					if ((checkerTable == null) || (checkerTable.length() < 1))
						description = description.concat(" No checkertable available. ");
					else {
						params.put("checkertable", checkerTable);
					}
				}
			}
			else if (step.getAction().equalsIgnoreCase("D"))
			{
				// Action D mirrors C, but it has only a target connection and no checker table.
				String scriptType = (String)hmData.get("scripttype");
				String scriptPath = (String)hmData.get("scriptpath");
				String scriptName = (String)hmData.get("scriptname");
				String scriptArgs = (String)hmData.get("args");

				String targetUid = (String)hmData.get("targetconnectionuid");
				
				String embeddedsql = (String)hmData.get("embeddedsql");
				
				String scriptsql = (String)hmData.get("scriptsql");
				
				String saveTime= (String)hmData.get("stepsavetime");
				
				if (embeddedsql == null)
					params.put("embeddedsql", "false");
				else
					params.put("embeddedsql", embeddedsql);
				
				if (scriptsql == null)
					params.put("scriptsql", "");
				else
					params.put("scriptsql", scriptsql);
				
				if(saveTime != null && saveTime.length() >= 1){
					params.put("stepsavetime", saveTime);
				}
				
				String scriptencoding=(String)hmData.get("scriptencoding");
				
				// The encoding is stored even when null, so the key is always present for D.
				params.put("scriptencoding", scriptencoding);
				
				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "TargetConnection is [" + targetUid.replaceAll("\\n", "") + "].");
				if ((scriptType == null) || (scriptType.length() < 1))
					description = description.concat(" No script type available. ");
				else {
					params.put("scripttype", scriptType);
				}
				if((embeddedsql==null) || !Boolean.valueOf(embeddedsql)){
					if ((scriptPath == null) || (scriptPath.length() < 1)){
						description = description.concat(" No script path available. ");
					}
					else {
						params.put("scriptpath", scriptPath);
					}
				
					if ((scriptName == null) || (scriptName.length() < 1)){
						description = description.concat(" No srcipt name available. ");
					}
					else {
						params.put("scriptname", scriptName);
					}
				}
				if ((scriptArgs != null) && (0 < scriptArgs.length()))
					params.put("scriptargs", scriptArgs);
				if ((targetUid != null) && (targetUid.length() > 1))
				{
					HashMap map = this.dbUtil.getConnectionXMLData(targetUid);

					if (map == null)
					{
						description = description.concat(" Failed to load connection[" + targetUid + "] xml. ");
					}
					else
					{
						String connStr = 

							(String)map.get("xml");
						String type = (String)map.get("connectiontype");
						if ((connStr != null) && (connStr.length() >= 1))
						{
							HashMap connMap = null;
							try 
							{
								connMap = new XMLDataUtility().parse(connStr);
							} 
							catch (NullPointerException ne) 
							{
								description = description.concat(" Connection[" + targetUid + "] has incorrect XMLData form. ");
							}
							if (connMap != null)
							{
								String targetType = (String)map.get("connectiontype");
								
								if (targetType.equalsIgnoreCase(ConnectionType.jobType))
								{
									params.put("target_connectiontype", ConnectionType.jobType);
									String jdbcUserId = (String)connMap.get("jdbc_userid");
									String jdbcPSWD = (String)connMap.get("jdbc_password");
									String jdbcUrl = (String)connMap.get("jdbc_url");
									String jdbcDriver = (String)connMap.get("jdbc_driver");
									
									if ((jdbcUrl == null) || (jdbcUrl.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_url. ");
									}
									else params.put("target_jdbc_url", jdbcUrl);
									
									if ((jdbcDriver == null) || (jdbcDriver.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_driver. ");
									}
									else params.put("target_jdbc_driver", jdbcDriver);
									
									if ((jdbcUserId == null) || (jdbcUserId.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_userid. ");
									}
									else params.put("target_jdbc_userid", jdbcUserId);
									
									if ((jdbcPSWD == null) || (jdbcPSWD.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_password. ");
									}
									else params.put("target_jdbc_password", jdbcPSWD);
								}
								else if (type.equalsIgnoreCase(ConnectionType.databaseType))
								{
									params.put("target_connectiontype", ConnectionType.databaseType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									
									params.put("target_db_userid", userid);
									params.put("target_db_password", password);
									
									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no server. ");
									}
									else params.put("target_db_server", server);
								} 
								else if (type.equalsIgnoreCase(ConnectionType.fileType))
								{
									params.put("target_connectiontype", ConnectionType.fileType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									String targetdir = (String)connMap.get("targetdir");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no server. ");
									}
									else params.put("target_ftp_server", server);

									params.put("target_ftp_userid", userid);
									params.put("target_ftp_password", password);
									params.put("target_ftp_targetdir", targetdir);
								}
							}
						}
						else {
							description = description.concat(" No connection[" + targetUid + "] could be found. ");
						}
					}
				}
			}
			else if (step.getAction().equalsIgnoreCase("E")) {
				try
				{
					String xml = step.getMessage();
					
					// The step message holds the big-data XML. The parser turns it into a script
					// text using the language and job context.
					BDParser prs = new BDParser(xml, lang, taskObj.job.getContext());
					String hadoopscript = prs.parse();

					// join the generated script into a single line
					BufferedReader buffer = new BufferedReader(new StringReader(hadoopscript));
		            StringBuffer sf = new StringBuffer();
		            String line= "";
		            // Line terminators are dropped with no separator, so "ls\n-l" becomes "ls-l".
		            // Each generated line must stand on its own when joined.
		            while ((line=buffer.readLine())!=null ){
		                sf.append(line);
		            }
					buffer.close();
					
					step.setMessage(sf.toString());
				}
				catch (Exception e) {
					// On failure the step message keeps the unparsed XML, and the exception text
					// is appended to the description.
					JCSLog.logError(getClass(), e);
					description += e.getMessage();	
				}
			}
			else if (step.getAction().equalsIgnoreCase("G"))
			{
				// The parsed map itself becomes the result. Every key in the step XML is passed
				// through unchanged, and the description is later added to this same map.
				params = hmData;
			} else if (step.getAction().equalsIgnoreCase("F"))
			{
					// The result is the parsed map itself, so the keys added below sit beside the
					// original step XML keys. A missing file_type becomes "R".
					params = hmData;
					String file_type = (String)hmData.get("file_type");
					if (file_type == null)
						file_type = "R";
					params.put("file_type", file_type);
					
					String targetUid = (String)hmData.get("targetconnectionuid");
					JCSLog.log(4, taskObj.getTaskUid(), getClass(), "TargetConnection is [" + targetUid.replaceAll("\\n", "") + "].");
					if ((targetUid != null) && (targetUid.length() > 1))
					{
						HashMap map = this.dbUtil.getConnectionXMLData(targetUid);

						if (map == null)
						{
							description = description.concat(" Failed to load connection[" + targetUid + "] xml. ");
						}
						else
						{
							String connStr = 

								(String)map.get("xml");
							String type = (String)map.get("connectiontype");
							if ((connStr != null) && (connStr.length() >= 1))
							{
								HashMap connMap = null;
								try 
								{
									connMap = new XMLDataUtility().parse(connStr);
								} 
								catch (NullPointerException ne) 
								{
									description = description.concat(" Connection[" + targetUid + "] has incorrect XMLData form. ");
								}
								// Only a file-type connection is accepted. Any other type adds
								// nothing and no message.
								if ((connMap != null) && 
									(type.equalsIgnoreCase(ConnectionType.fileType))) {
									params.put("target_connectiontype", ConnectionType.fileType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									String targetdir = (String)connMap.get("targetdir");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no server. ");
									}
									else params.put("target_ftp_server", server);

									params.put("target_ftp_userid", userid);
									params.put("target_ftp_password", password);
									params.put("target_ftp_targetdir", targetdir);
								}

							}
							else {
								description = description.concat(" No connection[" + targetUid + "] could be found. ");
							}
						}
					}
				
			} else if (step.getAction().equalsIgnoreCase("H"))
			{
				// The result is the parsed map itself, so the keys added for the JDBC, mail and
				// FTP connections are written into it.
				params = hmData;
				String jdbcUid = (String)hmData.get("jdbcconnectionuid");
				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "JDBCConnection is [" + jdbcUid.replaceAll("\\n", "") + "].");
				if ((jdbcUid != null) && (jdbcUid.length() > 1))
				{
					HashMap map = this.dbUtil.getConnectionXMLData(jdbcUid);

					if (map == null)
					{
						description = description.concat(" Failed to load connection[" + jdbcUid + "] xml. ");
					}
					else
					{
						String connStr = 

							(String)map.get("xml");
						String type = (String)map.get("connectiontype");
						if ((connStr != null) && (connStr.length() >= 1))
						{
							HashMap connMap = null;
							try 
							{
								connMap = new XMLDataUtility().parse(connStr);
							} 
							catch (NullPointerException ne) 
							{
								description = description.concat(" Connection[" + jdbcUid + "] has incorrect XMLData form. ");
							}
							// Only a JDBC job-type connection is accepted. Any other type is
							// skipped without a message.
							if ((connMap != null) && 
								(type.equalsIgnoreCase(ConnectionType.jobType))) {
								params.put("jdbc_connectiontype", ConnectionType.jobType);
								String dbType = (String)connMap.get("jdbc_dbType");
								String userid = (String)connMap.get("jdbc_userid");
								String password = (String)connMap.get("jdbc_password");
								String url = (String)connMap.get("jdbc_url");
								String driver = (String)connMap.get("jdbc_driver");

								if ((userid == null) || (userid.length() < 1)) {
									description = description.concat(" Connection[" + jdbcUid + "] has no jdbc_userid. ");
								}

								if ((url == null) || (url.length() < 1)) {
									description = description.concat(" Connection[" + jdbcUid + "] has no jdbc_url. ");
								}

								if ((driver == null) || (driver.length() < 1)) {
									description = description.concat(" Connection[" + jdbcUid + "] has no jdbc_driver. ");
								}

								if ((password == null) || (password.length() < 1)) {
									description = description.concat(" Connection[" + jdbcUid + "] has no jdbc_password. ");
								}
								
								// Unlike actions A to D, the JDBC values are stored even when
								// empty or null. A missing field only adds to the description, and
								// jdbc_dbType is never checked.
								params.put("jdbc_connectiondbtype", dbType);
								params.put("jdbc_userid", userid);
								params.put("jdbc_password", password);
								params.put("jdbc_url", url);
								params.put("jdbc_driver", driver);
							}

						}
						else {
							description = description.concat(" No connection[" + jdbcUid + "] could be found. ");
						}
					}
				}
				
				String mailUid = (String)hmData.get("mailconnectionuid");
				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "Mail Server is [" + mailUid.replaceAll("\\n", "") + "].");
				if ((mailUid != null) && (mailUid.length() > 1))
				{
					HashMap map = this.dbUtil.getConnectionXMLData(mailUid);

					if (map == null)
					{
						description = description.concat(" Failed to load connection[" + mailUid + "] xml. ");
					}
					else
					{
						String connStr = 

							(String)map.get("xml");
						String type = (String)map.get("connectiontype");
						if ((connStr != null) && (connStr.length() >= 1))
						{
							HashMap connMap = null;
							try 
							{
								connMap = new XMLDataUtility().parse(connStr);
							}
							catch (NullPointerException ne) 
							{
								description = description.concat(" Connection[" + mailUid + "] has incorrect XMLData form. ");
							}
							if ((connMap != null) && 
								(type.equalsIgnoreCase(ConnectionType.mailType))) {
								// This writes the plain "connectiontype" key into the parsed map.
								// Any value the step XML gave under that key is replaced.
								params.put("connectiontype", ConnectionType.mailType);
								String mail_host = (String)connMap.get("host");
								String mail_user = (String)connMap.get("user");
								String mail_password = (String)connMap.get("password");
								String mail_ssl = (String)connMap.get("mailssl");
								
								if ((mail_host == null) || (mail_host.length() < 1)) {
									description = description.concat(" Connection[" + mailUid + "] has no mail_host. ");
								}
								
								// Mail user and password are optional and become "" when blank.
								// Host and SSL flag are required, but they are still stored as
								// they are, possibly null.
								if ((mail_user == null) || (mail_user.length() < 1)) {
									mail_user = "";
								}
								
								if ((mail_password == null) || (mail_password.length() < 1)) {
									mail_password = "";
								}
								
								if ((mail_ssl == null) || (mail_ssl.length() < 1)) {
									description = description.concat(" Connection[" + mailUid + "] has no mail_ssl. ");
								}
								
								params.put("mail_host", mail_host);
								params.put("mail_user", mail_user);
								params.put("mail_password", mail_password);
								params.put("mail_ssl", mail_ssl);

								
							}

						}
						else {
							description = description.concat(" No connection[" + mailUid + "] could be found. ");
						}
					}
				}
				
				String fileTo = (String)hmData.get("fileto");
				// The FTP connection is used only when fileto is exactly "F". This comparison is
				// case-sensitive, unlike the action codes.
				if ("F".equals(fileTo))
				{
					String ftpUid = (String)hmData.get("ftpconnectionuid");
					JCSLog.log(4, taskObj.getTaskUid(), getClass(), "FTP Connection is [" + ftpUid.replaceAll("\\n", "") + "].");
					if ((ftpUid != null) && (ftpUid.length() > 1))
					{
						HashMap map = this.dbUtil.getConnectionXMLData(ftpUid);

						if (map == null)
						{
							description = description.concat(" Failed to load connection[" + ftpUid + "] xml. ");
						}
						else
						{
							String connStr = 

								(String)map.get("xml");
							String type = (String)map.get("connectiontype");
							if ((connStr != null) && (connStr.length() >= 1))
							{
								HashMap connMap = null;
								try 
								{
									connMap = new XMLDataUtility().parse(connStr);
								} 
								catch (NullPointerException ne) 
								{
									description = description.concat(" Connection[" + ftpUid + "] has incorrect XMLData form. ");
								}
								// Only a file-type connection is used, and its values go under the
								// target_* keys.
								if ((connMap != null) && 
										(type.equalsIgnoreCase(ConnectionType.fileType))) {
									params.put("target_connectiontype", ConnectionType.fileType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									String targetdir = (String)connMap.get("targetdir");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + ftpUid + "] has no server. ");
									}
									else params.put("target_ftp_server", server);

									params.put("target_ftp_userid", userid);
									params.put("target_ftp_password", password);
									params.put("target_ftp_targetdir", targetdir);
								}
							}
							else {
								description = description.concat(" No connection[" + ftpUid + "] could be found. ");
							}
						}
					}
				}
							
							
				
			} 
			else if (step.getAction().equalsIgnoreCase("I"))
			{
				// A missing url returns at once with only the description. The TXDate check at the
				// end is skipped.
				String url = (String)hmData.get("url");
				if ((url == null) || (url.length() < 1)) {
					params.put("description", description.concat(" No url available. "));

					return params;
				}

				// The request map replaces params entirely. Any keys gathered for this step before
				// this point are dropped.
				params = buildRequestParams(hmData);
			}
		
		// a TXDate needs at least 10 characters
		if (taskObj.getHostName() == null || taskObj.getHostName().length() < 10) {
			description = description.concat(" Missing TXDate in Task. ");
		}
		// params may be the parsed map or the request map by now, so it is checked before the
		// description is stored. The description is stored even when empty.
		if (params != null) {
			params.put("description", description);
		}

		return params;
    }
	
}
