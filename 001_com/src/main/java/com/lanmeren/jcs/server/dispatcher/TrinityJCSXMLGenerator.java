/*
 * Turns the settings held in one TrinityJCSXML object into an XML command string whose root
 * element is trinity. buildXml reads the command name from the config and picks a layout: file,
 * run, querystatus, queryfile, move or system. The run layout then branches again on the step type
 * letter to add that step's own elements. Every branch only reads the config through its getters,
 * and the private helpers appendRestAttributes and resolveEnvVar read from the same config or from
 * the process environment. The finished DOM tree is serialized by a Transformer and returned as
 * text, or as an empty string when one of the caught exceptions occurs.
 */
package com.lanmeren.jcs.server.dispatcher;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.xml.dm.DMParser;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Keeps one config for its whole lifetime and no other state. Each buildXml call creates a fresh
 * Document, so repeated calls do not share elements and reflect whatever the config's getters
 * return at the time of the call.
 */
public class TrinityJCSXMLGenerator {
	
	/**
	 * The source of every attribute value written below. It is set once in the constructor and
	 * read by buildXml and appendRestAttributes.
	 */
	private TrinityJCSXML config;
	/**
	 * Stores the reference as given, with no null check. A null config makes buildXml throw
	 * NullPointerException at its first getter call, and none of its catch blocks handle that.
	 */
	public TrinityJCSXMLGenerator(TrinityJCSXML _config){
		config = _config;
	}
	
	/**
	 * Builds the document for config.getCmd() and serializes it. The command is matched
	 * case-insensitively, but the cmd attribute on the root is always the lowercase literal, so
	 * "RUN" produces cmd="run". A command matching none of the six names leaves a bare trinity
	 * element with no cmd attribute, and that is still serialized and returned.
	 */
	public String buildXml(){
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = documentFactory.newDocumentBuilder();
			// All elements below are created by this document, because a DOM node can only be
			// appended into the tree of the Document that created it.
			Document document = builder.newDocument();
			Element tRinity = document.createElement("trinity");
			// The root is attached first, so every later append lands somewhere beneath trinity,
			// and serialization has a document element to write.
			document.appendChild(tRinity);
			// getCmd must not return null. The first equalsIgnoreCase test would throw
			// NullPointerException, which leaves buildXml uncaught.
			String cmd = config.getCmd();
			
			// The file layout has jcs holding jcsserver, domain, task and job. Job holds flow, dag
			// and filesource, and filesource holds fsdirectory, fileservice, fsname and fsftp.
			// Child order in the output follows append order.
			if(cmd.equalsIgnoreCase("file"))
			{
				tRinity.setAttribute("cmd", "file");
				
				Element tJcs = document.createElement("jcs");
				tRinity.appendChild(tJcs);
				
				Element tJcsServer = document.createElement("jcsserver");
				tJcs.appendChild(tJcsServer);
				// In this layout jcsserver gets mode, ip and port only. The tcpport attribute is
				// written by the run layout alone.
				tJcsServer.setAttribute("mode", config.getServerMode());
				tJcsServer.setAttribute("ip", config.getServerIp());
				tJcsServer.setAttribute("port", config.getServerPort());
				
				Element tDomain = document.createElement("domain");
				tJcs.appendChild(tDomain);
				tDomain.setAttribute("name", config.getDomainName());
				
				// The map is raw. Each key is cast to String and becomes a var name, and each
				// value is cast to String and passed through resolveEnvVar. A null map writes no
				// var elements. An empty map writes none either, since the loop never runs, so
				// this matches the run branch's null-and-size test. The order of var elements
				// follows the map's key set iteration order.
				Map var = config.getDomainVars(); 
				if(var!=null){
					Iterator keys = var.keySet().iterator();
					while(keys.hasNext()){
						String v = (String)keys.next();
						Element tVar = document.createElement("var");
						tDomain.appendChild(tVar);
						tVar.setAttribute("name", v);
						// A value such as ${HOME} becomes the text of that environment variable
						// when it is set. Any other value is written exactly as stored.
						tVar.setAttribute("value", resolveEnvVar((String)var.get(v)));
					}
				}
				
				Element tTask = document.createElement("task");
				tJcs.appendChild(tTask);
				// The task element carries the uuid and date fields. Here it has four attributes,
				// while the run layout adds pretxdate.
				tTask.setAttribute("uuid", config.getTaskUuid());
				tTask.setAttribute("taskdate", config.getTaskDate());
				tTask.setAttribute("tasktime", config.getTaskTime());
				tTask.setAttribute("txdate", config.getTxDate());
				
				Element tJob = document.createElement("job");
				tJcs.appendChild(tJob);
				tJob.setAttribute("uuid", config.getJobUuid());
				tJob.setAttribute("category", config.getJobCategory());
				tJob.setAttribute("bussentity", config.getBussEntity());
				tJob.setAttribute("name", config.getJobName());
				tJob.setAttribute("type", config.getJobType());
				
				Element tFlow = document.createElement("flow");
				tJob.appendChild(tFlow);
				tFlow.setAttribute("uuid", config.getFlowUuid());
				tFlow.setAttribute("name", config.getFlowName());
				
				Element tDag = document.createElement("dag");
				tJob.appendChild(tDag);
				tDag.setAttribute("uuid", config.getDagUuid());
				tDag.setAttribute("name", config.getDagName());
				
				// The filesource element is appended after flow and dag, so it follows them inside
				// job. Its triggerjob value is copied unchanged.
				Element tFileSource = document.createElement("filesource");
				tJob.appendChild(tFileSource);
				tFileSource.setAttribute("uuid", config.getFileSourceUuid());
				tFileSource.setAttribute("name", config.getFileSourceName());
				tFileSource.setAttribute("triggerjob", config.getTriggerJob());
				
				// All five directory paths are copied as stored, with no checks on whether they
				// exist or differ.
				Element tFileSourceDir = document.createElement("fsdirectory");
				tFileSource.appendChild(tFileSourceDir);
				tFileSourceDir.setAttribute("receivedir", config.getReceiveDir());
				tFileSourceDir.setAttribute("targetdir", config.getTargetDir());
				tFileSourceDir.setAttribute("corruptdir", config.getCorruptDir());
				tFileSourceDir.setAttribute("duplicatedir", config.getDuplicateDir());
				tFileSourceDir.setAttribute("completedir", config.getCompleteDir());
				
				Element tFileService = document.createElement("fileservice");
				tFileSource.appendChild(tFileService);
				tFileService.setAttribute("ip", config.getFileServiceIp());
				tFileService.setAttribute("port", config.getFileServicePort());
				
				Element tFileSourceName = document.createElement("fsname");
				tFileSource.appendChild(tFileSourceName);
				tFileSourceName.setAttribute("filename", config.getFileName());
				
				// Maps the stored code to a keyword: 1 to begin, 2 to end, 3 to abs, 4 to full.
				// Any other code, for example "5", leaves the pattern attribute off. getPattern
				// must not be null, or the first comparison throws.
				String pattern = config.getPattern();
				if(pattern.equalsIgnoreCase("1")){
					tFileSourceName.setAttribute("pattern", "begin");
				}
				else if(pattern.equalsIgnoreCase("2")){
					tFileSourceName.setAttribute("pattern", "end");
				}
				else if(pattern.equalsIgnoreCase("3")){
					tFileSourceName.setAttribute("pattern", "abs");
				}
				else if(pattern.equalsIgnoreCase("4")){
					tFileSourceName.setAttribute("pattern", "full");
				}				
				
				tFileSourceName.setAttribute("startpos", config.getStartPos());
				tFileSourceName.setAttribute("endpos", config.getEndPos());
				// Only "d" or "D" gives data. Every other value, including an empty one, gives
				// control. getFileType must not be null.
				tFileSourceName.setAttribute("filetype", config.getFileType().equalsIgnoreCase("d")?"data":"control");
				// Concatenating with an empty string writes the value's text form, so a count of 5
				// becomes "5".
				tFileSourceName.setAttribute("minfile", config.getMinFile()+"");
				tFileSourceName.setAttribute("maxfile", config.getMaxFile()+"");
				tFileSourceName.setAttribute("timeout", config.getFileTimeout()+"");
				// Both flags become "true" only for "1". Each call is made on the config value, so
				// getCheckDup and getFilterDup must not be null.
				tFileSourceName.setAttribute("checkdup", config.getCheckDup().equalsIgnoreCase("1")?"true":"false");
				tFileSourceName.setAttribute("filterdup", config.getFilterDup().equalsIgnoreCase("1")?"true":"false");
				// Unlike the neighbouring flags, bypasszero is copied as stored and is not
				// converted to true or false.
				tFileSourceName.setAttribute("bypasszero", config.getBypassZero());	
				// With the literal on the left, a null checksum setting gives "false" instead of
				// throwing.
				tFileSourceName.setAttribute("checksum", "1".equalsIgnoreCase(config.getChecksum())?"true":"false");		
				tFileSourceName.setAttribute("checksumfe", config.getChecksumFe());
				tFileSourceName.setAttribute("checksumalg", config.getChecksumAlg());
				tFileSourceName.setAttribute("cfImpClass", config.getCfImpClass());
				tFileSourceName.setAttribute("datafilecountmode", config.getDataFileCountMode());
				tFileSourceName.setAttribute("txdateformat", config.getTxDateFormat());
				
				Element tFileSourceFtp = document.createElement("fsftp");
				tFileSource.appendChild(tFileSourceFtp);	
				tFileSourceFtp.setAttribute("ftpget", config.getFtpGet());
				tFileSourceFtp.setAttribute("ftpserver", config.getFtpServer());
				tFileSourceFtp.setAttribute("ftpuser", config.getFtpUser());
				tFileSourceFtp.setAttribute("ftppassword", config.getFtpPassword());
				tFileSourceFtp.setAttribute("ftpremotedir", config.getFtpRemoteDir());
				
				// 0 maps to none and 1 maps to move. Every other code, such as "2" or "x", maps to
				// delete. getFtpPostAction must not be null.
				String action = config.getFtpPostAction();
				if(action.equalsIgnoreCase("0")){
					tFileSourceFtp.setAttribute("ftppostaction", "none");
				}
				else if(action.equalsIgnoreCase("1")){
					tFileSourceFtp.setAttribute("ftppostaction", "move");
				}
				else{
					tFileSourceFtp.setAttribute("ftppostaction", "delete");
				}
				
				// ftpmovedir is written whatever the post action is, so it is present even when
				// the action is none.
				tFileSourceFtp.setAttribute("ftpmovedir", config.getFtpMoveDir());
				tFileSourceFtp.setAttribute("binary", config.getBinary());
				tFileSourceFtp.setAttribute("passive", config.getPassive());
				tFileSourceFtp.setAttribute("sftp", config.getSftp());
			}
			else if(cmd.equalsIgnoreCase("run"))
			{
				// The run layout describes one step: jcsserver, domain, task and job go under jcs,
				// and job holds flow, dag and step. Further elements depend on the step type
				// letter, and some of them are placed outside step.
				tRinity.setAttribute("cmd", "run");
				Element tJcs = document.createElement("jcs");
				tRinity.appendChild(tJcs);
				
				Element tJcsServer = document.createElement("jcsserver");
				tJcs.appendChild(tJcsServer);
				tJcsServer.setAttribute("mode", config.getServerMode());
				tJcsServer.setAttribute("ip", config.getServerIp());
				tJcsServer.setAttribute("port", config.getServerPort());
				// tcpport appears only in this layout.
				tJcsServer.setAttribute("tcpport", config.getServerTcpPort());
				
				Element tDomain = document.createElement("domain");
				tJcs.appendChild(tDomain);
				tDomain.setAttribute("name", config.getDomainName());
				
				//var
				Map var = config.getDomainVars(); 
				// The extra size test does not change output, because an empty map would add no
				// var elements anyway.
				if(var!=null && var.size()>0){
					Iterator keys = var.keySet().iterator();
					while(keys.hasNext()){
						String v = (String)keys.next();
						Element tVar = document.createElement("var");
						tDomain.appendChild(tVar);
						tVar.setAttribute("name", v);
						tVar.setAttribute("value", resolveEnvVar((String)var.get(v)));
					}
				}
				
				Element tTask = document.createElement("task");
				tJcs.appendChild(tTask);
				tTask.setAttribute("uuid", config.getTaskUuid());
				tTask.setAttribute("taskdate", config.getTaskDate());
				tTask.setAttribute("tasktime", config.getTaskTime());
				tTask.setAttribute("txdate", config.getTxDate());
				// pretxdate is written only for run commands.
				tTask.setAttribute("pretxdate", config.getPreTxDate());
				
				Element tJob = document.createElement("job");
				tJcs.appendChild(tJob);
				tJob.setAttribute("uuid", config.getJobUuid());
				tJob.setAttribute("category", config.getJobCategory());
				tJob.setAttribute("bussentity", config.getBussEntity());
				tJob.setAttribute("name", config.getJobName());
				tJob.setAttribute("type", config.getJobType());
				
				Element tFlow = document.createElement("flow");
				tJob.appendChild(tFlow);
				tFlow.setAttribute("uuid", config.getFlowUuid());
				tFlow.setAttribute("name", config.getFlowName());
				
				Element tDag = document.createElement("dag");
				tJob.appendChild(tDag);
				tDag.setAttribute("uuid", config.getDagUuid());
				tDag.setAttribute("name", config.getDagName());
				
				// The step element holds successrule plus whatever children the type-specific
				// branch below adds.
				Element tStep = document.createElement("step");
				tJob.appendChild(tStep);
				tStep.setAttribute("uuid", config.getStepUuid());
				tStep.setAttribute("name", config.getStepName());
				
				String type = "n/a";
				String stepType = config.getStepType();
				if(stepType==null){
					type = "n/a";
				}else if(stepType.equalsIgnoreCase("A")){
					type = "external command";
				}else if(stepType.equalsIgnoreCase("C")){
					type = "script file";
				}else if(stepType.equalsIgnoreCase("B")){
					type = "data management";				
				}else if(stepType.equalsIgnoreCase("R")){
					type = "data management recovery";
				}else if(stepType.equalsIgnoreCase("D")){
					type = "sql script"; 
				}else if(stepType.equalsIgnoreCase("E")){
					type = "bigdata";
				}else if(stepType.equalsIgnoreCase("G")){
					type = "send mail";
				}else if(stepType.equalsIgnoreCase("F")){
					type = "ftp";
				}else if(stepType.equalsIgnoreCase("H")){
					type = "sql report";
				}else if(stepType.equalsIgnoreCase("I")){
					type = "rest client";
				}
				
				tStep.setAttribute("type", type);
				tStep.setAttribute("seq", config.getStepSeq());
				
				// successrule is written for every step type, including a null or unlisted one.
				Element tSuccessRule = document.createElement("successrule");
				tStep.appendChild(tSuccessRule);
				tSuccessRule.setAttribute("rule", config.getSuccessRule());
				tSuccessRule.setAttribute("value1", config.getSuccessValue1());
				tSuccessRule.setAttribute("value2", config.getSuccessValue2());
				
				
				// A second pass over the same letter adds the type-specific children. A null or
				// unlisted letter adds nothing, so step then holds only successrule.
				if(stepType==null){
				}else if(stepType.equalsIgnoreCase("A")){
					// External command steps get the command line, its encoding, the SQL fields,
					// file extension and profile flags, all copied as stored.
					Element tCommand = document.createElement("command");
					tStep.appendChild(tCommand);
					tCommand.setAttribute("cmd", config.getCommand());
					tCommand.setAttribute("args", config.getCommandArgs());
					tCommand.setAttribute("scriptencoding", config.getScriptEncoding());
					tCommand.setAttribute("embeddedsql", config.getEmbeddedSql());
					tCommand.setAttribute("scriptsql", config.getScriptSql());
					tCommand.setAttribute("fileext", config.getFileExt());					
					tCommand.setAttribute("donotapplyfilearg", config.getDoNotApplyFileArg());
					tCommand.setAttribute("loadprofile", config.getLoadProfile());
					
					// The file list is appended to jcs, not to step, so it appears after job as a
					// sibling. filesourceuuid takes the task uuid. Inside the loop each FileItem
					// getter fills the attribute named beside it: filename receives
					// getDirectory(), filepath receives getFileName(), and so on, down to result
					// receiving getRemark(). Every list entry must be a FileItem, or the cast
					// throws ClassCastException.
					List file = config.getFileList();
					if(file!=null){
						Element tFile = document.createElement("filelist");
						tJcs.appendChild(tFile);
						tFile.setAttribute("filesourceuuid", config.getTaskUuid());
						for(Iterator iter = file.iterator();iter.hasNext();){
							FileItem fileItem = (FileItem)iter.next();
							Element tFileItem = document.createElement("fileitem");
							tFile.appendChild(tFileItem);
							tFileItem.setAttribute("filename", fileItem.getDirectory());
							tFileItem.setAttribute("filepath", fileItem.getFileName());
							tFileItem.setAttribute("createdatetime", fileItem.getFileExt());
							tFileItem.setAttribute("receivedatetime", fileItem.getFilePath());
							tFileItem.setAttribute("size", fileItem.getStatus());
							tFileItem.setAttribute("record", fileItem.getOwner());
							tFileItem.setAttribute("controlfile", fileItem.getNote());
							tFileItem.setAttribute("result", fileItem.getRemark());
						}
					}
					

					// sourceconnection is always appended. It stays an empty element when the
					// connection type is null or matches none of the three ConnectionType values.
					// A match, ignoring case, selects the jdbc, database or ftp attribute set.
					Element tSource = document.createElement("sourceconnection");
					tStep.appendChild(tSource);
					if(config.getSourceConnectionType()!=null)
					{
						if(config.getSourceConnectionType().equalsIgnoreCase(ConnectionType.jobType))
						{
							tSource.setAttribute("type", "jdbc");
							tSource.setAttribute("jdbcuserid", config.getSourceUserId());
							tSource.setAttribute("jdbcpassword", config.getSourcePassword());
							tSource.setAttribute("jdbcurl", config.getSourceJdbcUrl());
							tSource.setAttribute("jdbcdriver", config.getSourceJdbcDriver());
						}
						else if(config.getSourceConnectionType().equalsIgnoreCase(ConnectionType.databaseType))
						{
							tSource.setAttribute("type", "database");
							tSource.setAttribute("userid", config.getSourceUserId());
							tSource.setAttribute("password", config.getSourcePassword());
							tSource.setAttribute("server", config.getSourceServer());
						}
						else if(config.getSourceConnectionType().equalsIgnoreCase(ConnectionType.fileType))
						{
							tSource.setAttribute("type", "ftp");
							tSource.setAttribute("userid", config.getSourceUserId());
							tSource.setAttribute("password", config.getSourcePassword());
							tSource.setAttribute("server", config.getSourceServer());
							tSource.setAttribute("targetdir", config.getSourceConnectionDir());
						}
					}
					
					// The target side follows the same rules as the source side and reads the
					// target getters. An unknown type again leaves an empty element.
					Element tTarget = document.createElement("targetconnection");
					tStep.appendChild(tTarget);
					if(config.getTargetConnectionType()!=null)
					{
						if(config.getTargetConnectionType().equalsIgnoreCase(ConnectionType.jobType))
						{
							tTarget.setAttribute("type", "jdbc");
							tTarget.setAttribute("jdbcuserid", config.getTargetUserId());
							tTarget.setAttribute("jdbcpassword", config.getTargetPassword());
							tTarget.setAttribute("jdbcurl", config.getTargetJdbcUrl());
							tTarget.setAttribute("jdbcdriver", config.getTargetJdbcDriver());
						}
						else if(config.getTargetConnectionType().equalsIgnoreCase(ConnectionType.databaseType))
						{
							tTarget.setAttribute("type", "database");
							tTarget.setAttribute("userid", config.getTargetUserId());
							tTarget.setAttribute("password", config.getTargetPassword());
							tTarget.setAttribute("server", config.getTargetServer());
						}
						else if(config.getTargetConnectionType().equalsIgnoreCase(ConnectionType.fileType))
						{
							tTarget.setAttribute("type", "ftp");
							tTarget.setAttribute("userid", config.getTargetUserId());
							tTarget.setAttribute("password", config.getTargetPassword());
							tTarget.setAttribute("server", config.getTargetServer());
							tTarget.setAttribute("targetdir", config.getTargetConnectionDir());
						}
					}
					// runas is always present, but its user, pwd and port attributes are written
					// only when a run-as user is set.
					Element tRunAs = document.createElement("runas");
					tStep.appendChild(tRunAs);
					if(config.getRunAsUser()!=null)
					{
						tRunAs.setAttribute("user", config.getRunAsUser());
						tRunAs.setAttribute("pwd", config.getRunAsPassword());
						tRunAs.setAttribute("port", config.getRunAsPort());
					}					
				}
				else if(stepType.equalsIgnoreCase("B") || stepType.equalsIgnoreCase("R"))
				{
					// Data management steps, type B or R, get the shared file list under jcs and
					// then an embedded document.
					List file = config.getFileList();
					if(file!=null){
						Element tFile = document.createElement("filelist");
						tJcs.appendChild(tFile);
						tFile.setAttribute("filesourceuuid", config.getTaskUuid());
						for(Iterator iter = file.iterator();iter.hasNext();){
							FileItem fileItem = (FileItem)iter.next();
							Element tFileItem = document.createElement("fileitem");
							tFile.appendChild(tFileItem);
							tFileItem.setAttribute("filename", fileItem.getDirectory());
							tFileItem.setAttribute("filepath", fileItem.getFileName());
							tFileItem.setAttribute("createdatetime", fileItem.getFileExt());
							tFileItem.setAttribute("receivedatetime", fileItem.getFilePath());
							tFileItem.setAttribute("size", fileItem.getStatus());
							tFileItem.setAttribute("record", fileItem.getOwner());
							tFileItem.setAttribute("controlfile", fileItem.getNote());
							tFileItem.setAttribute("result", fileItem.getRemark());
						}
					}
					
	            	// Parses the data management XML text with DMParser and deep-copies its root
	            	// element into this document through importNode. A node owned by another
	            	// Document cannot be appended directly. The copy is attached to the trinity
	            	// root beside jcs, not inside step.
	            	DMParser dmParser = new DMParser(config.getDataManagementXml());
	        		Document dmDoc = dmParser.getDocument();
	        		Node dmNode = dmDoc.getDocumentElement();
	        		tRinity.appendChild(document.importNode(dmNode, true));
				}
				else if(stepType.equalsIgnoreCase("D"))
				{
					// SQL script steps need only a target connection, so no sourceconnection
					// element is written for type D.
					Element tTarget = document.createElement("targetconnection");
					tStep.appendChild(tTarget);
					if(config.getTargetConnectionType()!=null)
					{
						if(config.getTargetConnectionType().equalsIgnoreCase(ConnectionType.jobType))
						{
							tTarget.setAttribute("type", "jdbc");
							tTarget.setAttribute("jdbcuserid", config.getTargetUserId());
							tTarget.setAttribute("jdbcpassword", config.getTargetPassword());
							tTarget.setAttribute("jdbcurl", config.getTargetJdbcUrl());
							tTarget.setAttribute("jdbcdriver", config.getTargetJdbcDriver());
						}
						else if(config.getTargetConnectionType().equalsIgnoreCase(ConnectionType.databaseType))
						{
							tTarget.setAttribute("type", "database");
							tTarget.setAttribute("userid", config.getTargetUserId());
							tTarget.setAttribute("password", config.getTargetPassword());
							tTarget.setAttribute("server", config.getTargetServer());
						}
						else if(config.getTargetConnectionType().equalsIgnoreCase(ConnectionType.fileType))
						{
							tTarget.setAttribute("type", "ftp");
							tTarget.setAttribute("userid", config.getTargetUserId());
							tTarget.setAttribute("password", config.getTargetPassword());
							tTarget.setAttribute("server", config.getTargetServer());
							tTarget.setAttribute("targetdir", config.getTargetConnectionDir());
						}
					}
					
					// The script element carries the type, location, arguments and SQL text of the
					// step.
					Element tScript = document.createElement("script");
					tStep.appendChild(tScript);
					tScript.setAttribute("type", config.getScriptType());
					tScript.setAttribute("path", config.getScriptPath());	
					tScript.setAttribute("name", config.getScriptName());
					tScript.setAttribute("args", config.getScriptArgs());
					tScript.setAttribute("embeddedsql", config.getEmbeddedSql());
					tScript.setAttribute("scriptsql", config.getScriptSql());
					// encoding is written only when it has text. For a null or "" setting the
					// attribute is left off, instead of being written empty.
					if(!(config.getScriptEncoding()==null || config.getScriptEncoding().length()==0)){
						tScript.setAttribute("encoding", config.getScriptEncoding());
					}
					
					List file = config.getFileList();
					if(file!=null){
						Element tFile = document.createElement("filelist");
						tJcs.appendChild(tFile);
						tFile.setAttribute("filesourceuuid", config.getTaskUuid());
						for(java.util.Iterator iter = file.iterator();iter.hasNext();){
							FileItem fileItem = (FileItem)iter.next();
							Element tFileItem = document.createElement("fileitem");
							tFile.appendChild(tFileItem);
							tFileItem.setAttribute("filename", fileItem.getDirectory());
							tFileItem.setAttribute("filepath", fileItem.getFileName());
							tFileItem.setAttribute("createdatetime", fileItem.getFileExt());
							tFileItem.setAttribute("receivedatetime", fileItem.getFilePath());
							tFileItem.setAttribute("size", fileItem.getStatus());
							tFileItem.setAttribute("record", fileItem.getOwner());
							tFileItem.setAttribute("controlfile", fileItem.getNote());
							tFileItem.setAttribute("result", fileItem.getRemark());
						}
					}					
				}		
				else if(stepType.equalsIgnoreCase("C"))
				{
					// Script file steps, type C, get both connections with the same three-way
					// matching as type A, then a script element.
					Element tSource = document.createElement("sourceconnection");
					tStep.appendChild(tSource);
					if(config.getSourceConnectionType()!=null)
					{
						if(config.getSourceConnectionType().equalsIgnoreCase(ConnectionType.jobType))
						{
							tSource.setAttribute("type", "jdbc");
							tSource.setAttribute("jdbcuserid", config.getSourceUserId());
							tSource.setAttribute("jdbcpassword", config.getSourcePassword());
							tSource.setAttribute("jdbcurl", config.getSourceJdbcUrl());
							tSource.setAttribute("jdbcdriver", config.getSourceJdbcDriver());
						}
						else if(config.getSourceConnectionType().equalsIgnoreCase(ConnectionType.databaseType))
						{
							tSource.setAttribute("type", "database");
							tSource.setAttribute("userid", config.getSourceUserId());
							tSource.setAttribute("password", config.getSourcePassword());
							tSource.setAttribute("server", config.getSourceServer());
						}
						else if(config.getSourceConnectionType().equalsIgnoreCase(ConnectionType.fileType))
						{
							tSource.setAttribute("type", "ftp");
							tSource.setAttribute("userid", config.getSourceUserId());
							tSource.setAttribute("password", config.getSourcePassword());
							tSource.setAttribute("server", config.getSourceServer());
							tSource.setAttribute("targetdir", config.getSourceConnectionDir());
						}
					}
					
					Element tTarget = document.createElement("targetconnection");
					tStep.appendChild(tTarget);
					if(config.getTargetConnectionType()!=null)
					{
						if(config.getTargetConnectionType().equalsIgnoreCase(ConnectionType.jobType))
						{
							tTarget.setAttribute("type", "jdbc");
							tTarget.setAttribute("jdbcuserid", config.getTargetUserId());
							tTarget.setAttribute("jdbcpassword", config.getTargetPassword());
							tTarget.setAttribute("jdbcurl", config.getTargetJdbcUrl());
							tTarget.setAttribute("jdbcdriver", config.getTargetJdbcDriver());
						}
						else if(config.getTargetConnectionType().equalsIgnoreCase(ConnectionType.databaseType))
						{
							tTarget.setAttribute("type", "database");
							tTarget.setAttribute("userid", config.getTargetUserId());
							tTarget.setAttribute("password", config.getTargetPassword());
							tTarget.setAttribute("server", config.getTargetServer());
						}
						else if(config.getTargetConnectionType().equalsIgnoreCase(ConnectionType.fileType))
						{
							tTarget.setAttribute("type", "ftp");
							tTarget.setAttribute("userid", config.getTargetUserId());
							tTarget.setAttribute("password", config.getTargetPassword());
							tTarget.setAttribute("server", config.getTargetServer());
							tTarget.setAttribute("targetdir", config.getTargetConnectionDir());
						}
					}
					
					Element tScript = document.createElement("script");
					tStep.appendChild(tScript);
					tScript.setAttribute("type", config.getScriptType());
					tScript.setAttribute("path", config.getScriptPath());	
					tScript.setAttribute("name", config.getScriptName());
					tScript.setAttribute("args", config.getScriptArgs());
					tScript.setAttribute("embeddedsql", config.getEmbeddedSql());
					tScript.setAttribute("scriptsql", config.getScriptSql());
					if(!(config.getScriptEncoding()==null || config.getScriptEncoding().length()==0)){
						tScript.setAttribute("encoding", config.getScriptEncoding());
					}
					// checkertable is written only for type C, after the optional encoding
					// attribute.
					tScript.setAttribute("checkertable", config.getCheckerTable());
					
					List file = config.getFileList();
					if(file!=null){
						Element tFile = document.createElement("filelist");
						tJcs.appendChild(tFile);
						tFile.setAttribute("filesourceuuid", config.getTaskUuid());
						for(java.util.Iterator iter = file.iterator();iter.hasNext();){
							FileItem fileItem = (FileItem)iter.next();
							Element tFileItem = document.createElement("fileitem");
							tFile.appendChild(tFileItem);
							tFileItem.setAttribute("filename", fileItem.getDirectory());
							tFileItem.setAttribute("filepath", fileItem.getFileName());
							tFileItem.setAttribute("createdatetime", fileItem.getFileExt());
							tFileItem.setAttribute("receivedatetime", fileItem.getFilePath());
							tFileItem.setAttribute("size", fileItem.getStatus());
							tFileItem.setAttribute("record", fileItem.getOwner());
							tFileItem.setAttribute("controlfile", fileItem.getNote());
							tFileItem.setAttribute("result", fileItem.getRemark());
						}
					}					
				}				
				else if(stepType.equalsIgnoreCase("G")){
					// Mail steps get a single mail element with server, recipient, attachment and
					// move settings.
					Element mail = document.createElement("mail");
					tStep.appendChild(mail);
					mail.setAttribute("server", config.getMailServer());
					mail.setAttribute("port", config.getMailPort());
					mail.setAttribute("mailssl", config.getMailSsl());
					mail.setAttribute("mailtls", config.getMailTls());
					mail.setAttribute("account", config.getMailAccount());
					mail.setAttribute("password", config.getMailPassword());
					mail.setAttribute("mail_to_path", config.getMailToPath());
					mail.setAttribute("tolist", config.getToList());
					mail.setAttribute("cctolist", config.getCcToList());
					mail.setAttribute("bcctolist", config.getBccToList());
					mail.setAttribute("mail_attach_path", config.getMailAttachPath());
					mail.setAttribute("subject", config.getMailSubject());
					mail.setAttribute("content", config.getMailContent());
					mail.setAttribute("mailFrom", config.getMailFrom());
					mail.setAttribute("mail_attach_send", config.getMailAttachSend());
					mail.setAttribute("move_act", config.getMailMoveAct());
					mail.setAttribute("move_path", config.getMailMovePath());
					
					// Authentication and signing fields close out the mail element, and they are
					// written even when empty in the config.
					mail.setAttribute("mechanisms", config.getMechanisms());
					mail.setAttribute("ntlmdomain", config.getNtlmDomain());
					mail.setAttribute("signature", config.getSignature());
					mail.setAttribute("keystore_file", config.getKeystoreFile());
					mail.setAttribute("keystore_password", config.getKeystorePassword());
					mail.setAttribute("keystore_type", config.getKeystoreType());
				}
				else if(stepType.equalsIgnoreCase("F")){
					// For ftp steps only the file connection type is recognised. A jdbc or
					// database setting leaves targetconnection empty.
					Element tTarget = document.createElement("targetconnection");
					tStep.appendChild(tTarget);
					if(config.getTargetConnectionType()!=null)
					{
						if(config.getTargetConnectionType().equalsIgnoreCase(ConnectionType.fileType))
						{
							tTarget.setAttribute("type", "ftp");
							tTarget.setAttribute("userid", config.getTargetUserId());
							tTarget.setAttribute("password", config.getTargetPassword());
							tTarget.setAttribute("server", config.getTargetServer());
							tTarget.setAttribute("targetdir", config.getTargetConnectionDir());
						}
					}
					
					// getFtpList is iterated with no null check, so it must return a list. Each
					// entry must be a Map, and a missing path, name or remote key writes a null
					// from Map.get.
					List ftpList = config.getFtpList();
					for(Iterator iter =ftpList.iterator(); iter.hasNext();){
						Map map = (Map)iter.next();
						Element ftp = document.createElement("ftp");
						tStep.appendChild(ftp);
						ftp.setAttribute("path", (String)map.get("path"));
						ftp.setAttribute("name", (String)map.get("name"));
						ftp.setAttribute("remote", (String)map.get("remote"));
					}
					
					// The transfer options sit on one setting element after the ftp entries, so
					// setting is the last child of step.
					Element setting = document.createElement("setting");
					tStep.appendChild(setting);
					setting.setAttribute("mode", config.getFtpMode());
					setting.setAttribute("binary", config.getBinary());
					setting.setAttribute("checksize", config.getCheckSize());
					setting.setAttribute("passive", config.getPassive());
					setting.setAttribute("sftp", config.getSftp());
					
					setting.setAttribute("file_check", config.getFileCheck());
					setting.setAttribute("move_act", config.getFtpMoveAct());
					
					setting.setAttribute("move_path", config.getFtpMovePath());
					setting.setAttribute("file_type", config.getFtpFileType());
					
					List file = config.getFileList();
					if(file!=null){
						Element tFile = document.createElement("filelist");
						tJcs.appendChild(tFile);
						tFile.setAttribute("filesourceuuid", config.getTaskUuid());
						for(java.util.Iterator iter = file.iterator();iter.hasNext();){
							FileItem fileItem = (FileItem)iter.next();
							Element tFileItem = document.createElement("fileitem");
							tFile.appendChild(tFileItem);
							tFileItem.setAttribute("filename", fileItem.getDirectory());
							tFileItem.setAttribute("filepath", fileItem.getFileName());
							tFileItem.setAttribute("createdatetime", fileItem.getFileExt());
							tFileItem.setAttribute("receivedatetime", fileItem.getFilePath());
							tFileItem.setAttribute("size", fileItem.getStatus());
							tFileItem.setAttribute("record", fileItem.getOwner());
							tFileItem.setAttribute("controlfile", fileItem.getNote());
							tFileItem.setAttribute("result", fileItem.getRemark());
						}
					}					
				}				
				else if(stepType.equalsIgnoreCase("E")){
	            	// Bigdata steps embed the parsed bigdata XML in the same way as B and R. The
	            	// copied root element is attached under trinity, and no file list is written.
	            	DMParser dmParser = new DMParser(config.getBigDataXml());
	        		Document dmDoc = dmParser.getDocument();
	        		Node dmNode = dmDoc.getDocumentElement();
	        		tRinity.appendChild(document.importNode(dmNode, true));
				}
				else if(stepType.equalsIgnoreCase("H")){
					// SQL report mail uses different attribute names from type G: user instead of
					// account, topath instead of mail_to_path, ssl instead of mailssl. Each step
					// type keeps its own names.
					Element mail = document.createElement("mail");
					tStep.appendChild(mail);
					
					//ssl
					mail.setAttribute("ssl", config.getMailSsl());
					//server
					mail.setAttribute("server", config.getMailServer());
					
					//user
					mail.setAttribute("user", config.getMailAccount());
					//password
					mail.setAttribute("password", config.getMailPassword());

					//from
					mail.setAttribute("mailFrom", config.getMailFrom());
					//subj
					mail.setAttribute("subject", config.getMailSubject());					
					//to
					mail.setAttribute("topath", config.getMailToPath());
					mail.setAttribute("tolist", config.getToList());
					//cc
					mail.setAttribute("cctolist", config.getCcToList());
					//bcc
					mail.setAttribute("bcctolist", config.getBccToList());
					//footer
					mail.setAttribute("footer", config.getFooter());
					
					mail.setAttribute("signature", config.getSignature());
					mail.setAttribute("keystore_file", config.getKeystoreFile());
					mail.setAttribute("keystore_password", config.getKeystorePassword());
					mail.setAttribute("keystore_type", config.getKeystoreType());

					// The report element carries the query text, output format, file naming,
					// encryption, zipping and masking settings, all copied as stored.
					Element report = document.createElement("report");
					tStep.appendChild(report);
					
					//script 
					report.setAttribute("script", config.getScriptSql());
					//report_type
					report.setAttribute("reporttype", config.getReportType());
					report.setAttribute("encryptkey", config.getEncryptKey());

					report.setAttribute("isautofile", config.getIsAutoFile());
					report.setAttribute("autofilepattern", config.getAutoFilePattern());
					//output_filelist
					report.setAttribute("outfilelist", config.getOutFileList());
					report.setAttribute("isvartext", config.getIsVarText());
					report.setAttribute("delimiter", config.getDelimiter());
					report.setAttribute("outputtitle", config.getOutputTitle());
					report.setAttribute("outputseparator", config.getOutputSeparator());
					report.setAttribute("separatorline", config.getSeparatorLine());
					
					//file_encoding
					report.setAttribute("fileencoding", config.getFileEncoding());

					report.setAttribute("iszipfile", config.getIsZipFile());
					report.setAttribute("encryptfile", config.getEncryptFile());
					report.setAttribute("bundlekey", config.getBundleKey());
					report.setAttribute("notsendempty", config.getNotSendEmpty());
					report.setAttribute("zipfilename", config.getZipFileName());
					report.setAttribute("outputtype", config.getOutputType());
					report.setAttribute("localpath", config.getLocalPath());
					
					report.setAttribute("sensitive", config.getSensitive());
					report.setAttribute("sensitivedelimiter", config.getSensitiveDelimiter());
					report.setAttribute("sensitivefilepath", config.getSensitiveFilePath());
					report.setAttribute("sensitivefields", config.getSensitiveFields());

					
					// dbtype receives the raw source connection type, not a jdbc, database or ftp
					// label. The driver, url and credential attributes are written whatever that
					// type is.
					Element srcconn = document.createElement("srcconnection");
					tStep.appendChild(srcconn);
					
					srcconn.setAttribute("dbtype", config.getSourceConnectionType());
					
					srcconn.setAttribute("driver", config.getSourceJdbcDriver());
					srcconn.setAttribute("url", config.getSourceJdbcUrl());
					srcconn.setAttribute("useruid", config.getSourceUserId());
					srcconn.setAttribute("password", config.getSourcePassword());
					
					// ftpconnection is filled from the target connection settings and the shared
					// binary, checksize, passive and sftp flags.
					Element ftpconn = document.createElement("ftpconnection");
					tStep.appendChild(ftpconn);
					
					//file_location
					ftpconn.setAttribute("targetdir", config.getTargetConnectionDir());
					
					//binary
					ftpconn.setAttribute("binary", config.getBinary());
					ftpconn.setAttribute("checksize", config.getCheckSize());
					ftpconn.setAttribute("passive", config.getPassive());				
					//sftp
					ftpconn.setAttribute("sftp", config.getSftp());
					
					//userid
					ftpconn.setAttribute("userid", config.getTargetUserId());
					ftpconn.setAttribute("password", config.getTargetPassword());
					ftpconn.setAttribute("server", config.getTargetServer());
					
					List file = config.getFileList();
					if(file!=null){
						Element tFile = document.createElement("filelist");
						tJcs.appendChild(tFile);
						tFile.setAttribute("filesourceuuid", config.getTaskUuid());
						for(java.util.Iterator iter = file.iterator();iter.hasNext();){
							FileItem fileItem = (FileItem)iter.next();
							Element tFileItem = document.createElement("fileitem");
							tFile.appendChild(tFileItem);
							tFileItem.setAttribute("filename", fileItem.getDirectory());
							tFileItem.setAttribute("filepath", fileItem.getFileName());
							tFileItem.setAttribute("createdatetime", fileItem.getFileExt());
							tFileItem.setAttribute("receivedatetime", fileItem.getFilePath());
							tFileItem.setAttribute("size", fileItem.getStatus());
							tFileItem.setAttribute("record", fileItem.getOwner());
							tFileItem.setAttribute("controlfile", fileItem.getNote());
							tFileItem.setAttribute("result", fileItem.getRemark());
						}
					}
				}	
				else if(stepType.equalsIgnoreCase("I")){
					Element tRest = document.createElement("rest");
					tStep.appendChild(tRest);
					// Rest client steps delegate their attributes to appendRestAttributes.
					appendRestAttributes(tRest);
				}
			}
			else if(cmd.equalsIgnoreCase("querystatus"))
			{
				// querystatus uses a query wrapper instead of jcs. It has no jcsserver or domain,
				// and its job element omits bussentity.
				tRinity.setAttribute("cmd", "querystatus");
				
				Element tQuery = document.createElement("query");
				tRinity.appendChild(tQuery);
				
				Element tTask = document.createElement("task");
				tQuery.appendChild(tTask);
				tTask.setAttribute("uuid", config.getTaskUuid());
				tTask.setAttribute("taskdate", config.getTaskDate());
				tTask.setAttribute("tasktime", config.getTaskTime());
				tTask.setAttribute("txdate", config.getTxDate());
				
				Element tJob = document.createElement("job");
				tQuery.appendChild(tJob);
				tJob.setAttribute("category", config.getJobCategory());
				tJob.setAttribute("uuid", config.getJobUuid());
				tJob.setAttribute("name", config.getJobName());
				tJob.setAttribute("type", config.getJobType());
				
				Element tStep = document.createElement("step");
				tJob.appendChild(tStep);
				
				// This duplicates the step letter mapping of the run branch and must stay in step
				// with it.
				String type = "n/a";
				String stepType = config.getStepType();
				if(stepType==null){
					type = "n/a";
				}else if(stepType.equalsIgnoreCase("A")){
					type = "external command";
				}else if(stepType.equalsIgnoreCase("C")){
					type = "script file";
				}else if(stepType.equalsIgnoreCase("B")){
					type = "data management";				
				}else if(stepType.equalsIgnoreCase("R")){
					type = "data management recovery";
				}else if(stepType.equalsIgnoreCase("D")){
					type = "sql script"; 
				}else if(stepType.equalsIgnoreCase("E")){
					type = "bigdata";
				}else if(stepType.equalsIgnoreCase("G")){
					type = "send mail";
				}else if(stepType.equalsIgnoreCase("F")){
					type = "ftp";
				}else if(stepType.equalsIgnoreCase("H")){
					type = "sql report";
				}else if(stepType.equalsIgnoreCase("I")){
					type = "rest client";
				}
				
				// In a status query, step holds identification only: no successrule and no
				// type-specific children.
				tStep.setAttribute("uuid", config.getStepUuid());
				tStep.setAttribute("name", config.getStepName());
				tStep.setAttribute("type", type);
				tStep.setAttribute("seq", config.getStepSeq());
			}
			else if(cmd.equalsIgnoreCase("queryfile"))
			{
				// queryfile identifies a task, a job and a file source, with no step and no file
				// list.
				tRinity.setAttribute("cmd", "queryfile");
				
				Element tQuery = document.createElement("query");
				tRinity.appendChild(tQuery);
				
				Element tTask = document.createElement("task");
				tQuery.appendChild(tTask);
				tTask.setAttribute("uuid", config.getTaskUuid());
				tTask.setAttribute("taskdate", config.getTaskDate());
				tTask.setAttribute("tasktime", config.getTaskTime());
				tTask.setAttribute("txdate", config.getTxDate());
				
				Element tJob = document.createElement("job");
				tQuery.appendChild(tJob);
				tJob.setAttribute("category", config.getJobCategory());
				tJob.setAttribute("uuid", config.getJobUuid());
				tJob.setAttribute("name", config.getJobName());
				tJob.setAttribute("type", config.getJobType());
				
				Element tFileSource = document.createElement("filesource");
				tJob.appendChild(tFileSource);
				tFileSource.setAttribute("uuid", config.getFileSourceUuid());
				tFileSource.setAttribute("name", config.getFileSourceName());
				tFileSource.setAttribute("triggerjob", config.getTriggerJob());
			}	
			else if(cmd.equalsIgnoreCase("move"))
			{				
				// The move layout holds domain, task, filemove and an optional file list under
				// jcs, with no job.
				tRinity.setAttribute("cmd", "move");
				
				Element tJcs = document.createElement("jcs");
				tRinity.appendChild(tJcs);
				
				Element tDomain = document.createElement("domain");
				tJcs.appendChild(tDomain);
				tDomain.setAttribute("name", config.getDomainName());
			
				Map var = config.getDomainVars(); 
				if(var!=null && var.size()>0){
					Iterator keys = var.keySet().iterator();
					while(keys.hasNext()){
						String v = (String)keys.next();
						Element tVar = document.createElement("var");
						tDomain.appendChild(tVar);
						tVar.setAttribute("name", v);
						tVar.setAttribute("value", resolveEnvVar((String)var.get(v)));
					}
				}
				
				Element tTask = document.createElement("task");
				tJcs.appendChild(tTask);
				tTask.setAttribute("uuid", config.getTaskUuid());
				tTask.setAttribute("taskdate", config.getTaskDate());
				tTask.setAttribute("tasktime", config.getTaskTime());
				tTask.setAttribute("txdate", config.getTxDate());
				// appendUid and action are task attributes used only by this layout.
				tTask.setAttribute("appendUid", config.getAppendUid());

				tTask.setAttribute("action", config.getAction());
				
								
				Element tFileMove = document.createElement("filemove");
				tJcs.appendChild(tFileMove);
				// The target directory of the move is read from getLocalPath, the same getter the
				// report element uses in step type H.
				tFileMove.setAttribute("directory", config.getLocalPath());
				
				// The file list follows the same rules as in the run branch: a null list writes
				// nothing, and each item's getters fill the attributes beside them.
				List file = config.getFileList();
				if(file!=null){
					Element tFile = document.createElement("filelist");
					tJcs.appendChild(tFile);
					tFile.setAttribute("filesourceuuid", config.getTaskUuid());
					for(java.util.Iterator iter = file.iterator();iter.hasNext();){
						FileItem fileItem = (FileItem)iter.next();
						Element tFileItem = document.createElement("fileitem");
						tFile.appendChild(tFileItem);
						tFileItem.setAttribute("filename", fileItem.getDirectory());
						tFileItem.setAttribute("filepath", fileItem.getFileName());
						tFileItem.setAttribute("createdatetime", fileItem.getFileExt());
						tFileItem.setAttribute("receivedatetime", fileItem.getFilePath());
						tFileItem.setAttribute("size", fileItem.getStatus());
						tFileItem.setAttribute("record", fileItem.getOwner());
						tFileItem.setAttribute("controlfile", fileItem.getNote());
						tFileItem.setAttribute("result", fileItem.getRemark());
					}
				}
			}			
			else if(cmd.equalsIgnoreCase("system"))
			{
				// A system command carries no content beyond the cmd attribute on the root.
				tRinity.setAttribute("cmd", "system");
			}
				
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// An empty value for ACCESS_EXTERNAL_DTD allows no protocol for external DTD access
			// during transformation.
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			// newTransformer with no stylesheet gives an identity transform, which copies the DOM
			// tree to the output unchanged.
			Transformer transformer = transformerFactory.newTransformer();
			// The declared encoding labels the text. A StringWriter holds characters, so no bytes
			// are encoded here.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			DOMSource sourceDoc = new DOMSource(document);
			
			// The version must be set before transform so that the output declaration reads
			// version 1.1.
			document.setXmlVersion("1.1");
			transformer.transform(sourceDoc, result); 
	        // On success this returns the whole serialized document, including its XML
	        // declaration.
	        return writer.toString();
		} catch (ParserConfigurationException e) {
			// Each handler only logs the exception through JCSLog and falls through to the final
			// empty-string return.
			JCSLog.error(TrinityJCSXMLGenerator.class, e);
		} catch (TransformerConfigurationException e) {
			JCSLog.error(TrinityJCSXMLGenerator.class, e);
		} catch (TransformerException e) {
			JCSLog.error(TrinityJCSXMLGenerator.class, e);
		} catch (SAXException e) {
			// SAXException and IOException can only come from the DMParser calls in the B, R and E
			// branches, which are the only calls here that declare them.
			JCSLog.error(TrinityJCSXMLGenerator.class, e);
		} catch (IOException e) {
			JCSLog.error(TrinityJCSXMLGenerator.class, e);
		}
		// An empty string is the only failure signal. Callers get no partial document and no
		// exception.
		return "";
	}
	/**
	 * Writes the rest client settings onto the given element. The header_ and body_ prefixes group
	 * related settings by attribute name.
	 */
	private void appendRestAttributes(Element tRest){
		tRest.setAttribute("timeout", config.getRestTimeout());
		tRest.setAttribute("encoding", config.getRestEncoding());
		tRest.setAttribute("action", config.getRestAction());
		tRest.setAttribute("url", config.getRestUrl());
		tRest.setAttribute("header_User-Agent", config.getUserAgent());
		tRest.setAttribute("header_Accept", config.getAccept());
		tRest.setAttribute("header_Accept-Encoding", config.getAcceptEncoding());
		tRest.setAttribute("body_type", config.getBodyType());
		tRest.setAttribute("body_rawtype", config.getBodyRawType());
		tRest.setAttribute("body_rawcontent", config.getBodyRawContent());
		tRest.setAttribute("response_type", config.getResponseType());
		tRest.setAttribute("response_printout", config.getResponsePrintout());
		tRest.setAttribute("response_save", config.getResponseSave());
		tRest.setAttribute("response_savefilepath", config.getResponseSaveFilePath());
		
		// The three parameter collections are written through their toString text, so their format
		// is set by those objects. Each getter must return a non-null value, or a
		// NullPointerException escapes buildXml.
		tRest.setAttribute("query_param", config.getQueryParams().toString());
		tRest.setAttribute("header_param", config.getHeaderParams().toString());
		tRest.setAttribute("body_param", config.getBodyParams().toString());		
	}	
	// Replaces a value of the form ${NAME} with the environment variable NAME, if it is set.
	private String resolveEnvVar(String var) {
	    // A null or empty value is returned unchanged, so no lookup is attempted.
	    if (var == null || var.isEmpty()) return var;
	    
	    boolean hasSyntax = var.startsWith("${");
	    boolean b = var.endsWith("}");	    
	    // Both markers are required. "a${X}" does not start with "${", so it is returned
	    // unchanged, and "${X" lacks the closing brace.
	    if (hasSyntax && b) {
	        // The variable name is the text between the markers. For "${DB_HOST}", which is 10
	        // characters long, substring(2, 9) gives DB_HOST.
	        String key = var.substring(2, var.length() - 1);
	        String evar = System.getenv(key);
	    	// An unset variable keeps the placeholder text, so "${DB_HOST}" is written literally
	    	// when DB_HOST is not in the environment.
	    	if(evar==null){
	    		return var;
	    	}else{
	    		return evar;
	    	}
	    } else {
	        // Anything not wrapped in the placeholder syntax passes through untouched.
	        return var;
	    }
	}	
}
