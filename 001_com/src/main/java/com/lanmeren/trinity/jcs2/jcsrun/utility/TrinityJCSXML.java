/*
 * Holds the settings for one run of a job step, file source, file transfer, mail, report or REST
 * call as a flat bag of mostly string-typed properties, plus a few lists, maps and a
 * VODataManagement object, filled through setters and read back through getters. No setter
 * validates or converts its input except setDNTApplyFileArg and setLoadUserProfile, which fold any
 * value into "true" or "false". Many getters for task, job, flow, file source, directory,
 * name-rule, FTP-source and step data pass the field through get(), so an unset value reads as an
 * empty string; the other getters return the field as stored, null included. clone() makes a
 * field-by-field copy in which lists, maps and the dm object stay shared with the original.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

import com.lanmeren.trinity.jcs2.jcsrun.dmparser.VODataManagement;
import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Cloneable so that the Object.clone call inside clone() copies every field instead of
 * throwing; subclasses inherit this, so they are cloneable the same way.
 */
public class TrinityJCSXML implements Cloneable {
	/**
	 * Read through get(), so getTrinity_cmd gives "" rather than null while this field is still
	 * unset.
	 */
	private String trinity_cmd;

	private String task_uuid;
	private String task_nodeid;
	private String task_taskdate;
	private String task_tasktime;
	private String task_txdate;
	private String task_pretxdate;
	private String filelist_filesourceuid;
	/**
	 * Held by reference: setFileitem keeps the caller's list and getFileitem returns that same
	 * list, so adding or removing items on either side shows on both, and a clone shares it as
	 * well.
	 */
	private List<FileItem> fileitem;

	private String jcsserver_mode;
	private String jcsserver_ip;
	private String jcsserver_udp_port;
	private String jcsserver_tcp_port;

	private String domain_name;
	/**
	 * Declared as HashMap rather than Map, so setDomain_var accepts only a HashMap; the map is
	 * kept by reference and handed back as is, null if never set.
	 */
	private HashMap<String, String> domain_var;

	private String job_category;
	private String job_bussentity;

	private String job_uuid;
	private String job_name;
	private String job_type;

	private String flow_uuid;
	private String flow_name;

	private String filesource_uuid;
	private String filesource_name;
	private String filesource_triggerjob;
	private String filesource_status;
	private String filesource_action;

	private String fsdirectory_receivedir;
	private String fsdirectory_targetdir;
	private String fsdirectory_corruptdir;
	private String fsdirectory_duplicatedir;
	private String fsdirectory_completedir;

	private String fsname_filename;
	private String fsname_pattern;
	private String fsname_startpos;
	private String fsname_endpos;
	private String fsname_filetype;
	/**
	 * fsname_minfile, fsname_maxfile and fsname_timeout are the only int fields here; unset they
	 * read as 0, and their getters return them directly because get() works only on strings.
	 */
	private int fsname_minfile;
	private int fsname_maxfile;
	private int fsname_timeout;
	private String fsname_checkdup;
	private String fsname_filterdup;
	private String fsname_bypasszero;
	private String fsname_appendtaskuid;
	private String fsname_datafilecountmode;
	
	private String fsftp_ftpget;
	private String fsftp_ftpserver;
	private String fsftp_ftpuser;
	private String fsftp_ftppassword;
	private String fsftp_ftpremotedir;
	private String fsftp_ftppostaction;
	private String fsftp_ftpmovedir;
	
	/**
	 * Its getter returns the raw field, so a caller sees null when it was never set, unlike the
	 * file source directory and name getters that map null to "".
	 */
	private String fscf_impl_class;	
	// for SQL
	private String fsname_isoverridetxdate;
	
	private String step_uuid;
	private String step_name;
	private String step_type;
	private String step_command;
	private String step_seq;

	private String successrule_rule;
	private String successrule_value1;
	private String successrule_value2;

	private String command_cmd;
	private String command_args;

	private String runas_user;
	private String runas_pwd;
	private String runas_port;

	// for SQL
	private String source_userid;
	private String source_password;
	private String source_server;
	private String source_driver;
	private String source_url;
	private String source_targetdir;
	private String source_type;
	
	private String target_userid;
	private String target_password;
	private String target_server;
	private String target_driver;
	private String target_url;
	private String target_targetdir;
	private String target_type;
	
	private String scripttype;
	private String scriptpath;
	private String scriptname;
	private String scriptargs;
	private String scriptencoding;
	
	private String checkertable;
	private String embeddedsql;
	private String scriptsql;
	private String fileext;

	// SFTP
	private List<Map<String,String>> ftp_data;
	private String ftp_mode;
	private String ftp_binary;
	private String ftp_checksize;
	private String ftp_passive;
	private String ftp_sftp;
	private String ftp_file_check;
	private String ftp_move_act;
	private String ftp_move_path;
	private String ftp_file_type;
	// SFTP end
	private String task_startdate;
	private String task_starttime;
	private String task_enddate;
	private String task_endtime;
	private String elapsedtime;
	private String reply_status;
	private String returncode;

	// mail pass parameter
	private String step_mail_server;
	private String step_mail_port;
	private String step_mail_user;
	private String step_mail_password;
	private String step_mail_subject;
	private String step_mail_content;
	private String step_mail_to_path;
	private String step_mail_attach_path;
	private String step_mail_from;

	private String step_mail_attach_send;
	private String step_mail_ssl;
	private String step_mail_tls;
	private String step_mail_move_act;
	private String step_mail_move_path;
	// Send Mail trinity parameter
	private String step_mail_tolist;
	private String step_mail_cctolist;
	private String step_mail_bcctolist;
	private String step_mail_footer;
	// Send email domain settings.
	private String step_mail_domain;	
	private String step_mail_mechanisms;
	// Send Signed Mail
	private String step_mail_signature;
	private String step_mail_signature_keystore_file;
	private String step_mail_signature_keystore_password;
	private String step_mail_signature_keystore_type; // Keystore Type
	
	private String check_sum;
	private String check_sum_file_extension;
	private String check_sum_algorithm;
	private String fileservice_ip;
	private String fileservice_port;
	/**
	 * Kept by reference and not copied by clone(), so the original and every clone work on one
	 * VODataManagement object.
	 */
	private VODataManagement dm;
	private String movefiledir;
	
	private String bdXML;
	/**
	 * Kept by reference like the other collections; a map changed through getBdProp changes it for
	 * every holder, clones included.
	 */
	private Map<String, String> bdProp;
	
	/**
	 * Starts as "false", and setDNTApplyFileArg only ever writes "true" or "false", so
	 * getDNTApplyFileArg never returns null.
	 */
	private String dntapplyfilearg = "false";
	/**
	 * Starts as "false" and setLoadUserProfile only writes "true" or "false", so this field always
	 * holds one of those two strings.
	 */
	private String loaduserprofile = "false";
	
	private String sqlReportKey;
	private String report_type;
	// Send Mail Add attachment with auto bundle file.
	private String report_isautofile;
	private String report_autofilepattern;
	private String report_outfilelist;
	// Send Mail supports the variable in the main text.
	private String report_isvartext;
	// Add attachment sub field - delimiter, output title, output separator flag and separator line.
	private String report_delimiter;
	private String report_outputtitle;
	private String report_outputseparator;
	private String report_separatorline;
	// Add attachment sub field - is zip file, encrypt file and bundle key
	private String report_iszipfile;
	private String report_encryptfile;
	private String report_bundlekey;
	// Not send email if the report file is empty.
	private String report_notsendempty;
	// Send Mail Add attachment with zip file
	private String report_zipfilename;
	// Send Mail Add attachment output type one file per line / summary.
	private String report_outputtype; // use for database report (auto / summary)
	private String report_outfileencoding; // use for database report
	// Sensitive data control.
	private String report_sensitive;
	private String report_sensitivedelimiter;
	private String report_sensitivefilepath;
	private String report_sensitivefields;
	
	// REST Client
	private String rest_timeout;
	private String rest_encoding;
	private String rest_action;
	private String rest_url;
	private String headerUserAg;
	private String headerAcc;
	private String headerAccEncoding;
	private String bodyType;
	private String bodyRawType;
	private String bodyRawContent;
	private String responseType;
	private String responsePrint;
	private String responseSave;
	private String responseSavePath;
	/**
	 * queryParam, headerParam and bodyParam are each one string; this class neither parses nor
	 * splits them.
	 */
	private String queryParam;
	private String headerParam;
	private String bodyParam;
	
	// REST Client Properties
	public void setRCTimeout(String value) {
		rest_timeout = value;
	}
	
	public String getRCTimeout() {
		return rest_timeout;
	}
	
	public void setRCEncoding(String value) {
		rest_encoding = value;
	}
	
	public String getRCEncoding() {
		return rest_encoding;
	}
	
	public void setRCAction(String value) {
		rest_action = value;
	}
	
	public String getRCAction() {
		return rest_action;
	}
	
	public void setRCUrl(String value) {
		rest_url = value;
	}
	
	public String getRCUrl() {
		return rest_url;
	}
	
	/**
	 * The header setters store the value as given; an empty string and null stay distinct here
	 * because these getters skip get().
	 */
	public void setHeaderUserAg(String value) {
		headerUserAg = value;
	}
	
	public String getHeaderUserAg() {
		return headerUserAg;
	}
	
	public void setHeaderAcc(String value) {
		headerAcc = value;
	}
	
	public String getHeaderAcc() {
		return headerAcc;
	}
	
	public void setHeaderAccEncoding(String value) {
		headerAccEncoding = value;
	}
	
	public String getHeaderAccEncoding() {
		return headerAccEncoding;
	}
	
	public void setBodyType(String value) {
		bodyType = value;
	}
	
	public String getBodyType() {
		return bodyType;
	}
	
	public void setBodyRawType(String value) {
		bodyRawType = value;
	}
	
	public String getBodyRawType() {
		return bodyRawType;
	}
	
	/**
	 * The raw body content is kept exactly as passed, with no encoding applied by this class.
	 */
	public void setBodyRawContent(String value) {
		bodyRawContent = value;
	}
	
	public String getBodyRawContent() {
		return bodyRawContent;
	}
	
	public void setResponseType(String value) {
		responseType = value;
	}
	
	public String getResponseType() {
		return responseType;
	}
	
	public void setResponsePrint(String value) {
		responsePrint = value;
	}
	
	public String getResponsePrint() {
		return responsePrint;
	}
	
	public void setResponseSave(String value) {
		responseSave = value;
	}
	
	public String getResponseSave() {
		return responseSave;
	}
	
	public void setResponseSavePath(String value) {
		responseSavePath = value;
	}
	
	public String getResponseSavePath() {
		return responseSavePath;
	}
	
	public void setQueryParam(String value) {
		queryParam = value;
	}
	
	public String getQueryParam() {
		return queryParam;
	}
	
	public void setHeaderParam(String value) {
		headerParam = value;
	}
	
	public String getHeaderParam() {
		return headerParam;
	}
	
	public void setBodyParam(String value) {
		bodyParam = value;
	}
	
	public String getBodyParam() {
		return bodyParam;
	}
	
    /**
     * From here through getTask_endtime the getters return their fields unchanged, null included;
     * none of them goes through get(), unlike the task, job and step getters further down.
     */
    public String getJob_bussentity() {
		return job_bussentity;
	}

	public void setJob_bussentity(String job_bussentity) {
		this.job_bussentity = job_bussentity;
	}

	/**
	 * Returns null when unset, while getTask_txdate maps null to ""; code that reads both dates
	 * must handle the two cases differently.
	 */
	public String getTask_pretxdate() {
		return task_pretxdate;
	}

	public void setTask_pretxdate(String task_pretxdate) {
		this.task_pretxdate = task_pretxdate;
	}

	public String getScriptencoding() {
		return scriptencoding;
	}

	public void setScriptencoding(String scriptencoding) {
		this.scriptencoding = scriptencoding;
	}

	/**
	 * The source and target connection fields are plain strings stored as given; nothing here
	 * checks that a driver or URL is present.
	 */
	public String getSource_driver() {
		return source_driver;
	}

	public void setSource_driver(String source_driver) {
		this.source_driver = source_driver;
	}

	public String getSource_url() {
		return source_url;
	}

	public void setSource_url(String source_url) {
		this.source_url = source_url;
	}

	public String getSource_targetdir() {
		return source_targetdir;
	}

	public void setSource_targetdir(String source_targetdir) {
		this.source_targetdir = source_targetdir;
	}

	public String getSource_type() {
		return source_type;
	}

	public void setSource_type(String source_type) {
		this.source_type = source_type;
	}

	public String getTarget_driver() {
		return target_driver;
	}

	public void setTarget_driver(String target_driver) {
		this.target_driver = target_driver;
	}

	public String getTarget_url() {
		return target_url;
	}

	public void setTarget_url(String target_url) {
		this.target_url = target_url;
	}

	public String getTarget_targetdir() {
		return target_targetdir;
	}

	public void setTarget_targetdir(String target_targetdir) {
		this.target_targetdir = target_targetdir;
	}

	public String getTarget_type() {
		return target_type;
	}

	public void setTarget_type(String target_type) {
		this.target_type = target_type;
	}

	public String getMovefiledir() {
		return movefiledir;
	}

	public void setMovefiledir(String movefiledir) {
		this.movefiledir = movefiledir;
	}

	/**
	 * Returns the same VODataManagement instance that was set, so changes made through it are seen
	 * by every holder of this object and its clones.
	 */
	public VODataManagement getDm() {
		return dm;
	}

	public void setDm(VODataManagement dm) {
		this.dm = dm;
	}

	public String getSource_userid() {
		return source_userid;
	}

	public void setSource_userid(String source_userid) {
		this.source_userid = source_userid;
	}

	public String getSource_password() {
		return source_password;
	}

	public void setSource_password(String source_password) {
		this.source_password = source_password;
	}

	public String getSource_server() {
		return source_server;
	}

	public void setSource_server(String source_server) {
		this.source_server = source_server;
	}

	public String getTarget_userid() {
		return target_userid;
	}

	public void setTarget_userid(String target_userid) {
		this.target_userid = target_userid;
	}

	public String getTarget_password() {
		return target_password;
	}

	public void setTarget_password(String target_password) {
		this.target_password = target_password;
	}

	public String getTarget_server() {
		return target_server;
	}

	public void setTarget_server(String target_server) {
		this.target_server = target_server;
	}

	public String getScripttype() {
		return scripttype;
	}

	public void setScripttype(String scripttype) {
		this.scripttype = scripttype;
	}

	public String getScriptpath() {
		return scriptpath;
	}

	public void setScriptpath(String scriptpath) {
		this.scriptpath = scriptpath;
	}

	public String getScriptname() {
		return scriptname;
	}

	public void setScriptname(String scriptname) {
		this.scriptname = scriptname;
	}

	public String getScriptargs() {
		return scriptargs;
	}

	public void setScriptargs(String scriptargs) {
		this.scriptargs = scriptargs;
	}

	public String getCheckertable() {
		return checkertable;
	}

	public void setCheckertable(String checkertable) {
		this.checkertable = checkertable;
	}

	public String getEmbeddedsql() {
		return embeddedsql;
	}

	public void setEmbeddedsql(String embeddedsql) {
		this.embeddedsql = embeddedsql;
	}

	public String getScriptsql() {
		return scriptsql;
	}

	public void setScriptsql(String scriptsql) {
		this.scriptsql = scriptsql;
	}

	/**
	 * The method names say Fileextensions but they read and write the field fileext; the value is
	 * one string, not split into a list here.
	 */
	public String getFileextensions() {
		return fileext;
	}

	public void setFileextensions(String fileext) {
		this.fileext = fileext;
	}

	/**
	 * Unlike getFilesource_uuid and getFilesource_name, this getter returns the raw field, so an
	 * unset status comes back as null.
	 */
	public String getFilesource_status() {
		return filesource_status;
	}

	public void setFilesource_status(String filesource_status) {
		this.filesource_status = filesource_status;
	}

	public String getFilesource_action() {
		return filesource_action;
	}

	public void setFilesource_action(String filesource_action) {
		this.filesource_action = filesource_action;
	}

	public String getFileservice_ip() {
		return fileservice_ip;
	}

	public void setFileservice_ip(String fileservice_ip) {
		this.fileservice_ip = fileservice_ip;
	}

	public String getFileservice_port() {
		return fileservice_port;
	}

	public void setFileservice_port(String fileservice_port) {
		this.fileservice_port = fileservice_port;
	}

	/**
	 * reply_status, elapsedtime, returncode and the start and end date and time fields are result
	 * data stored as strings exactly as set.
	 */
	public String getReply_status() {
		return reply_status;
	}

	public void setReply_status(String reply_status) {
		this.reply_status = reply_status;
	}

	public String getElapsedtime() {
		return elapsedtime;
	}

	public void setElapsedtime(String elapsedtime) {
		this.elapsedtime = elapsedtime;
	}

	public String getReturncode() {
		return returncode;
	}

	public void setReturncode(String returncode) {
		this.returncode = returncode;
	}

	public String getTask_startdate() {
		return task_startdate;
	}

	public void setTask_startdate(String task_startdate) {
		this.task_startdate = task_startdate;
	}

	public String getTask_starttime() {
		return task_starttime;
	}

	public void setTask_starttime(String task_starttime) {
		this.task_starttime = task_starttime;
	}

	public String getTask_enddate() {
		return task_enddate;
	}

	public void setTask_enddate(String task_enddate) {
		this.task_enddate = task_enddate;
	}

	public String getTask_endtime() {
		return task_endtime;
	}

	public void setTask_endtime(String task_endtime) {
		this.task_endtime = task_endtime;
	}

	/**
	 * Maps null to "" through get(); the field itself may still hold null, and a clone copies that
	 * null.
	 */
	public String getTrinity_cmd() {
		return get(trinity_cmd);
	}
	
	public void setTrinity_cmd(String trinity_cmd) {
		this.trinity_cmd = trinity_cmd;
	}
	
	/**
	 * Goes through get(), so a missing UUID reads as "" and a caller testing for absence should
	 * check isEmpty() rather than null.
	 */
	public String getTask_uuid() {
		return get(task_uuid);
	}
	
	public void setTask_uuid(String task_uuid) {
		this.task_uuid = task_uuid;
	}

	/**
	 * Returns the raw field, so an unset node id comes back as null, unlike its neighbours
	 * getTask_uuid and getTask_taskdate.
	 */
	public String getTask_nodeid() {
		return task_nodeid;
	}

	public void setTask_nodeid(String task_nodeid) {
		this.task_nodeid = task_nodeid;
	}
	
	/**
	 * Dates and times stay strings; get() only replaces null with "", and no format is checked or
	 * converted.
	 */
	public String getTask_taskdate() {
		return get(task_taskdate);
	}
	
	public void setTask_taskdate(String task_taskdate) {
		this.task_taskdate = task_taskdate;
	}
	
	public String getTask_tasktime() {
		return get(task_tasktime);
	}
	
	public void setTask_tasktime(String task_tasktime) {
		this.task_tasktime = task_tasktime;
	}
	
	public String getTask_txdate() {
		return get(task_txdate);
	}
	
	public void setTask_txdate(String task_txdate) {
		this.task_txdate = task_txdate;
	}
	
	public String getFilelist_filesourceuid() {
		return get(filelist_filesourceuid);
	}
	
	public void setFilelist_filesourceuid(String filelist_filesourceuid) {
		this.filelist_filesourceuid = filelist_filesourceuid;
	}
	
	/**
	 * Returns the live list, or null if setFileitem was never called; get() is not applied to
	 * lists.
	 */
	public List<FileItem> getFileitem() {
		return fileitem;
	}
	
	public void setFileitem(List<FileItem> fileitem) {
		this.fileitem = fileitem;
	}
	
	/**
	 * The server mode, address and both ports go through get(); ports stay strings, so a caller
	 * that parses an unset port gets a NumberFormatException from parsing "" rather than a
	 * NullPointerException.
	 */
	public String getJcsserver_mode() {
		return get(jcsserver_mode);
	}
	
	public void setJcsserver_mode(String jcsserver_mode) {
		this.jcsserver_mode = jcsserver_mode;
	}
	
	public String getJcsserver_ip() {
		return get(jcsserver_ip);
	}
	
	public void setJcsserver_ip(String jcsserver_ip) {
		this.jcsserver_ip = jcsserver_ip;
	}
	
	public String getJcsserver_udp_port() {
		return get(jcsserver_udp_port);
	}
	
	public void setJcsserver_udp_port(String jcsserver_udp_port) {
		this.jcsserver_udp_port = jcsserver_udp_port;
	}
	
	public String getJcsserver_tcp_port() {
		return get(jcsserver_tcp_port);
	}
	
	public void setJcsserver_tcp_port(String jcsserver_tcp_port) {
		this.jcsserver_tcp_port = jcsserver_tcp_port;
	}
	
	public String getDomain_name() {
		return get(domain_name);
	}
	
	public void setDomain_name(String domain_name) {
		this.domain_name = domain_name;
	}
	
	/**
	 * Returns the stored HashMap itself, or null if never set; entries put into it change this
	 * object's state and that of any clone.
	 */
	public HashMap<String, String> getDomain_var() {
		return domain_var;
	}
	
	public void setDomain_var(HashMap<String, String> domain_var) {
		this.domain_var = domain_var;
	}
	
	/**
	 * The job and flow getters below all go through get(), so each returns "" when its field is
	 * unset.
	 */
	public String getJob_category() {
		return get(job_category);
	}
	
	public void setJob_category(String job_category) {
		this.job_category = job_category;
	}
	
	public String getJob_uuid() {
		return get(job_uuid);
	}
	
	public void setJob_uuid(String job_uuid) {
		this.job_uuid = job_uuid;
	}
	
	public String getJob_name() {
		return get(job_name);
	}
	
	public void setJob_name(String job_name) {
		this.job_name = job_name;
	}
	
	public String getJob_type() {
		return get(job_type);
	}
	
	public void setJob_type(String job_type) {
		this.job_type = job_type;
	}
	
	public String getFlow_uuid() {
		return get(flow_uuid);
	}
	
	public void setFlow_uuid(String flow_uuid) {
		this.flow_uuid = flow_uuid;
	}
	
	public String getFlow_name() {
		return get(flow_name);
	}
	
	public void setFlow_name(String flow_name) {
		this.flow_name = flow_name;
	}
	
	/*
	 * Get linking File Source's UUID 
	 * (Differ from filelist_filesourceuid in TrinityJCSXML)
	 */
	public String getFilesource_uuid() {
		// Goes through get(), so an unset UUID reads as "".
		return get(filesource_uuid);
	}
	
	/*
	 * Set linking File Source's UUID.
	 * (Differ from filelist_filesourceuid in TrinityJCSXML)
	 */
	public void setFilesource_uuid(String filesource_uuid) {
		this.filesource_uuid = filesource_uuid;
	}
	
	/*
	 * Get linking File Source's Name
	 */
	public String getFilesource_name() {
		return get(filesource_name);
	}
	
	/*
	 * Set linking File Source's Name
	 */
	public void setFilesource_name(String filesource_name) {
		this.filesource_name = filesource_name;
	}
	
	/*
	 * Get linking trigger job's uuid.
	 */
	public String getFilesource_triggerjob() {
		// Goes through get(), so an unset trigger job reads as "" and never as null.
		return get(filesource_triggerjob);
	}
	
	/*
	 * Set linking trigger job's uuid.
	 */
	public void setFilesource_triggerjob(String filesource_triggerjob) {
		this.filesource_triggerjob = filesource_triggerjob;
	}
	
	/*
	 * Get linking fs's directory's receive dir 
	 */
	public String getFsdirectory_receivedir() {
		// The receive, target, corrupt and duplicate directory getters go through get() and return
		// "" when unset.
		return get(fsdirectory_receivedir);
	}
	/*
	 * Set linking fs's directory's receive dir 
	 */
	public void setFsdirectory_receivedir(String fsdirectory_receivedir) {
		this.fsdirectory_receivedir = fsdirectory_receivedir;
	}
	/*
	 * Get linking fs's directory's target dir 
	 */
	public String getFsdirectory_targetdir() {
		return get(fsdirectory_targetdir);
	}
	/*
	 * Set linking fs's directory's target dir 
	 */
	public void setFsdirectory_targetdir(String fsdirectory_targetdir) {
		this.fsdirectory_targetdir = fsdirectory_targetdir;
	}
	/*
	 * Get linking fs's directory's corrupt dir 
	 */
	public String getFsdirectory_corruptdir() {
		return get(fsdirectory_corruptdir);
	}
	/*
	 * Set linking fs's directory's corrupt dir 
	 */
	public void setFsdirectory_corruptdir(String fsdirectory_corruptdir) {
		this.fsdirectory_corruptdir = fsdirectory_corruptdir;
	}
	
	/*
	 * Get linking fs's directory's complete dir 
	 */
	public String getFsdirectory_completedir() {
		// Returns the raw field, unlike the other four directory getters, so an unset complete
		// directory comes back as null rather than "".
		return fsdirectory_completedir;
	}
	
	/*
	 * Set linking fs's directory's complete dir 
	 */
	public void setFsdirectory_completedir(String fsdirectory_completedir) {
		this.fsdirectory_completedir = fsdirectory_completedir;
	}
	
	/*
	 * Get linking fs's directory's duplicate dir 
	 */
	public String getFsdirectory_duplicatedir() {
		return get(fsdirectory_duplicatedir);
	}
	/*
	 * Set linking fs's directory's duplicate dir 
	 */
	public void setFsdirectory_duplicatedir(String fsdirectory_duplicatedir) {
		this.fsdirectory_duplicatedir = fsdirectory_duplicatedir;
	}
	
	/*
	 * Get linking fs's name's filename
	 */
	public String getFsname_filename() {
		return get(fsname_filename);
	}
	/*
	 * Set linking fs's name's filename
	 */
	public void setFsname_filename(String fsname_filename) {
		this.fsname_filename = fsname_filename;
	}
	
	/**
	 * The pattern is kept as one string and not compiled here; an unset pattern reads as "".
	 */
	public String getFsname_pattern() {
		return get(fsname_pattern);
	}

	public void setFsname_pattern(String fsname_pattern) {
		this.fsname_pattern = fsname_pattern;
	}
	
	/**
	 * Start and end positions are strings, not numbers; unset they read as "", and any conversion
	 * is left to the caller.
	 */
	public String getFsname_startpos() {
		return get(fsname_startpos);
	}
	public void setFsname_startpos(String fsname_startpos) {
		this.fsname_startpos = fsname_startpos;
	}
	public String getFsname_endpos() {
		return get(fsname_endpos);
	}
	public void setFsname_endpos(String fsname_endpos) {
		this.fsname_endpos = fsname_endpos;
	}
	
	/*
	 * Get linking fs's name's filetype
	 */
	public String getFsname_filetype() {
		return get(fsname_filetype);
	}
	/*
	 * Set linking fs's name's filetype
	 */
	public void setFsname_filetype(String fsname_filetype) {
		this.fsname_filetype = fsname_filetype;
	}
	/*
	 * Get linking fs's name's min file
	 */
	public int getFsname_minfile() {
		// Returns the int as stored; a value never set reads as 0, which cannot be told apart from
		// an explicit 0.
		return fsname_minfile;
	}
	/*
	 * Set linking fs's name's min file
	 */
	public void setFsname_minfile(int fsname_minfile) {
		this.fsname_minfile = fsname_minfile;
	}
	/*
	 * Get linking fs's name's max file
	 */
	public int getFsname_maxfile() {
		// Same as the minimum: 0 when never set, and no check that it is at least the minimum file
		// count.
		return fsname_maxfile;
	}
	/*
	 * Set linking fs's name's max file
	 */
	public void setFsname_maxfile(int fsname_maxfile) {
		this.fsname_maxfile = fsname_maxfile;
	}
	/*
	 * Get linking fs's name's timeout
	 */
	public int getFsname_timeout() {
		// An unset timeout reads as 0; the unit is not recorded in this class.
		return fsname_timeout;
	}
	/*
	 * Set linking fs's name's timeout
	 */
	public void setFsname_timeout(int fsname_timeout) {
		this.fsname_timeout = fsname_timeout;
	}
	/*
	 * Get linking fs's name's checkdup
	 */
	public String getFsname_checkdup() {
		// The checkdup, filterdup and bypasszero flags are strings passed through get(), so an
		// unset flag reads as "" rather than "false".
		return get(fsname_checkdup);
	}
	/*
	 * Set linking fs's name's checkdup
	 */
	public void setFsname_checkdup(String fsname_checkdup) {
		this.fsname_checkdup = fsname_checkdup;
	}
	/*
	 * Get linking fs's name's filterdup
	 */
	public String getFsname_filterdup() {
		return get(fsname_filterdup); 
	}
	/*
	 * Set linking fs's name's filterdup
	 */
	public void setFsname_filterdup(String fsname_filterdup) {
		this.fsname_filterdup = fsname_filterdup;
	}
	
	/*
	 * Get linking fs's name's bypasszero
	 */
	public String getFsname_bypasszero() {
		// No normalization is applied, so "TRUE", "true" and "Y" are kept as three different
		// strings, unlike setDNTApplyFileArg.
		return get(fsname_bypasszero);
	}
	
	/*
	 * Set linking fs's name's bypasszero
	 */
	public void setFsname_bypasszero(String fsname_bypasszero) {
		this.fsname_bypasszero = fsname_bypasszero;
	}
	
	/**
	 * Goes through get(), so an unset value reads as "".
	 */
	public String getFsname_appendtaskuid() {
		return get(fsname_appendtaskuid);
	}
	
	public void setFsname_appendtaskuid(String fsname_appendtaskuid) {
		this.fsname_appendtaskuid = fsname_appendtaskuid;
	}
		
	public String getFsname_datafilecountmode() {
		// Returns the raw field, unlike the other fsname string getters around it, so an unset
		// count mode comes back as null.
		return fsname_datafilecountmode;
	}

	public void setFsname_datafilecountmode(String fsname_datafilecountmode) {
		this.fsname_datafilecountmode = fsname_datafilecountmode;
	}
	
	/*
	 * Get linking fs's ftp's ftp get option	 
	 */
	public String getFsftp_ftpget() {
		// The file source FTP getters all go through get(), so each returns "" when unset.
		return get(fsftp_ftpget);
	}
	
	/*
	 * Set linking fs's ftp's ftp get option
	 */
	public void setFsftp_ftpget(String fsftp_ftpget) {
		this.fsftp_ftpget = fsftp_ftpget;
	}
	
	/*
	 * Get linking fs's ftp's ftp server
	 */
	public String getFsftp_ftpserver() {
		return get(fsftp_ftpserver);
	}
	
	/*
	 * Set linking fs's ftp's ftp server
	 */
	public void setFsftp_ftpserver(String fsftp_ftpserver) {
		this.fsftp_ftpserver = fsftp_ftpserver;
	}
	
	/*
	 * Get linking fs's ftp's ftp username
	 */
	public String getFsftp_ftpuser() {
		return get(fsftp_ftpuser);
	}
	
	/*
	 * Set linking fs's ftp's ftp username
	 */
	public void setFsftp_ftpuser(String fsftp_ftpuser) {
		this.fsftp_ftpuser = fsftp_ftpuser;
	}
	
	/*
	 * Get linking fs's ftp's ftp password
	 */
	public String getFsftp_ftppassword() {
		// Goes through get(), so an unset password reads as "" and the caller cannot tell an empty
		// password from a missing one.
		return get(fsftp_ftppassword);
	}
	
	/*
	 * Set linking fs's ftp's ftp password
	 */
	public void setFsftp_ftppassword(String fsftp_ftppassword) {
		this.fsftp_ftppassword = fsftp_ftppassword;
	}
	
	/*
	 * Get linking fs's ftp's ftp remote dir
	 */
	public String getFsftp_ftpremotedir() {
		return get(fsftp_ftpremotedir);
	}
	
	/*
	 * Set linking fs's ftp's ftp remote dir
	 */
	public void setFsftp_ftpremotedir(String fsftp_ftpremotedir) {
		this.fsftp_ftpremotedir = fsftp_ftpremotedir;
	}
	
	/*
	 * Get linking fs's ftp's ftp post action
	 */
	public String getFsftp_ftppostaction() {
		return get(fsftp_ftppostaction);
	}
	
	/*
	 * Set linking fs's ftp's ftp post action
	 */
	public void setFsftp_ftppostaction(String fsftp_ftppostaction) {
		this.fsftp_ftppostaction = fsftp_ftppostaction;
	}
	
	/*
	 * Get linking fs's ftp's ftp move dir
	 */
	public String getFsftp_ftpmovedir() {
		return get(fsftp_ftpmovedir);
	}
	
	/*
	 * Set linking fs's ftp's ftp move dir
	 */
	public void setFsftp_ftpmovedir(String fsftp_ftpmovedir) {
		this.fsftp_ftpmovedir = fsftp_ftpmovedir;
	}
	
	/*
	 * Get linking fs's custom fs's Implement Class	 
	 */
	public String getFscf_impl_class() {
		// Returns the raw field, so an unset class name reads as null.
		return fscf_impl_class;
	}
	
	/*
	 * Set linking fs's custom fs's Implement Class
	 */
	public void setFscf_impl_class(String fscf_impl_class) {
		this.fscf_impl_class = fscf_impl_class;
	}
	
	/*
	 * Get linking fs's sql fs's is override txdate
	 */
	public String getFsname_isoverridetxdate() {
		// Returns the raw field, so null when unset, unlike the fsname getters above that map null
		// to "".
		return fsname_isoverridetxdate;
	}
	
	/*
	 * Set linking fs's sql fs's is override txdate
	 */
	public void setFsname_isoverridetxdate(String fsname_isoverridetxdate) {
		this.fsname_isoverridetxdate = fsname_isoverridetxdate;
	}
	
	/*
	 * Get linking job's step's uuid
	 */
	public String getStep_uuid() {
		// The step identity, type and command getters below go through get() and return "" when
		// unset.
		return get(step_uuid);
	}
	
	/*
	 * Set linking job's step's uuid
	 */
	public void setStep_uuid(String step_uuid) {
		this.step_uuid = step_uuid;
	}
	
	/*
	 * Get linking job's step's name
	 */
	public String getStep_name() {
		return get(step_name);
	}
	
	/*
	 * Set linking job's step's name
	 */
	public void setStep_name(String step_name) {
		this.step_name = step_name;
	}
	
	/*
	 * Get linking job's step's type
	 */
	public String getStep_type() {
		return get(step_type);
	}
	
	/*
	 * Set linking job's step's type
	 */
	public void setStep_type(String step_type) {
		this.step_type = step_type;
	}
	
	/*
	 * Get linking job's step's command
	 */
	public String getStep_command() {
		return get(step_command);
	}
	
	/*
	 * Set linking job's step's command
	 */
	public void setStep_command(String step_command) {
		this.step_command = step_command;
	}
	
	/*
	 * Get linking job's step's sequence no
	 */
	public String getStep_seq() {
		// The sequence number is a string and reads as "" when unset; compared as strings "10"
		// sorts before "9", so numeric ordering needs parsing.
		return get(step_seq); 
	}
	
	/*
	 * Set linking job's step's sequence no
	 */
	public void setStep_seq(String step_seq) {
		this.step_seq = step_seq;
	}
	
	/*
	 *Get linking job's step's successrule's rule
	 */
	public String getSuccessrule_rule() {
		// The success rule and both of its values go through get(), so each reads as "" when
		// unset.
		return get(successrule_rule);
	}
	
	/*
	 *Set linking job's step's successrule's rule
	 */
	public void setSuccessrule_rule(String successrule_rule) {
		this.successrule_rule = successrule_rule;
	}
	
	/*
	 *Get linking job's step's successrule's value1
	 */
	public String getSuccessrule_value1() {
		return get(successrule_value1);
	}
	
	/*
	 *Set linking job's step's successrule's value1
	 */
	public void setSuccessrule_value1(String successrule_value1) {
		this.successrule_value1 = successrule_value1;
	}
	
	/*
	 *Get linking job's step's successrule's value2
	 */
	public String getSuccessrule_value2() {
		return get(successrule_value2);
	}
	
	/*
	 *Set linking job's step's successrule's value2
	 */
	public void setSuccessrule_value2(String successrule_value2) {
		this.successrule_value2 = successrule_value2;
	}
	
	/*
	 * Get linking job's step's command's cmd
	 */
	public String getCommand_cmd() {
		// Command and arguments are separate strings, each read through get(); the arguments are
		// not split here.
		return get(command_cmd);
	}
	
	/*
	 * Set linking job's step's command's cmd
	 */
	public void setCommand_cmd(String command_cmd) {
		this.command_cmd = command_cmd;
	}
	
	/*
	 * Get linking job's step's command's args
	 */
	public String getCommand_args() {
		return get(command_args);
	}
	
	/*
	 * Set linking job's step's command's args
	 */
	public void setCommand_args(String command_args) {
		this.command_args = command_args;
	}
	
	/*
	 *Get linking job's step's using username 
	 */
	public String getRunas_user() {
		// The runas getters return their fields raw, so user, password and port are null when
		// unset, unlike the step getters above.
		return runas_user;
	}

	/*
	 *Set linking job's step's using username 
	 */
	public void setRunas_user(String runas_user) {
		this.runas_user = runas_user;
	}
	
	/*
	 *Get linking job's step's using password 
	 */
	public String getRunas_pwd() {
		return runas_pwd;
	}
	
	/*
	 *Set linking job's step's using password 
	 */
	public void setRunas_pwd(String runas_pwd) {
		this.runas_pwd = runas_pwd;
	}
	
	/*
	 * Get linking job's step's using port 
	 */
	public String getRunas_port() {
		return runas_port;
	}

	/*
	 * Set linking job's step's using port 
	 */
	public void setRunas_port(String runas_port) {
		this.runas_port = runas_port;
	}
	
	/**
	 * Maps null to "" and returns any other value unchanged, with no trimming: get(null) gives "",
	 * get(" x ") gives " x ". So through the getters that use it, a field set to "" and a field
	 * never set read the same.
	 */
	private String get(String str) {
		if (str == null) {
			return "";
		}
		else {
			return str;
		}
	}
	
	/**
	 * Uses Object.clone, which copies each field's value: strings and ints end up independent
	 * because strings cannot change, but fileitem, domain_var, ftp_data, bdProp and dm point at
	 * the same objects in both copies. Giving a clone its own list or map means setting a new one
	 * on it after cloning.
	 */
	@Override
	public Object clone() {
        try {
		        return super.clone();
        }
        catch(CloneNotSupportedException e) {
    		// Object.clone throws this only for a class that does not implement Cloneable; on this
    		// path the error is logged and null is returned, so a caller that casts and uses the
    		// result would get a NullPointerException.
    		JCSLog.error(TrinityJCSXML.class, e);
                return null;
        }
	}
	
	/**
	 * The mail getters return their fields raw, so each is null until set.
	 */
	public String getStep_mail_user() {
		return step_mail_user;
	}

	public void setStep_mail_user(String step_mail_user) {
		this.step_mail_user = step_mail_user;
	}

	/**
	 * Returns the stored string as is, null when unset.
	 */
	public String getStep_mail_password() {
		return step_mail_password;
	}

	public void setStep_mail_password(String step_mail_password) {
		this.step_mail_password = step_mail_password;
	}
	
	public String getStep_mail_subject() {
		return step_mail_subject;
	}

	public void setStep_mail_subject(String step_mail_subject) {
		this.step_mail_subject = step_mail_subject;
	}

	public String getStep_mail_content() {
		return step_mail_content;
	}

	public void setStep_mail_content(String step_mail_content) {
		this.step_mail_content = step_mail_content;
	}

	public String getStep_mail_server() {
		return step_mail_server;
	}
	
	public void setStep_mail_server(String step_mail_server) {
		this.step_mail_server = step_mail_server;
	}
	
	/**
	 * The port is a string; an unset port reads as null, so a caller that parses it must check for
	 * null first.
	 */
	public String getStep_mail_port() {
		return step_mail_port;
	}
	
	public void setStep_mail_port(String step_mail_port) {
		this.step_mail_port = step_mail_port;
	}

	public String getStep_mail_to_path() {
		return step_mail_to_path;
	}

	public void setStep_mail_to_path(String step_mail_to_path) {
		this.step_mail_to_path = step_mail_to_path;
	}

	public String getStep_mail_attach_path() {
		return step_mail_attach_path;
	}

	public void setStep_mail_attach_path(String step_mail_attach_path) {
		this.step_mail_attach_path = step_mail_attach_path;
	}

	public String getStep_mail_from() {
		return step_mail_from;
	}
	
	public void setStep_mail_from(String step_mail_from) {
		this.step_mail_from = step_mail_from;
	}

	/**
	 * Returns the live list of maps, or null if never set.
	 */
	public List<Map<String, String>> getFtp_data() {
		return ftp_data;
	}

	public void setFtp_data(List<Map<String, String>> ftp_data) {
		this.ftp_data = ftp_data;
	}

	/**
	 * The FTP transfer getters return their fields raw; flags such as binary, passive and sftp are
	 * strings and are not normalized to "true" or "false".
	 */
	public String getFtp_mode() {
		return ftp_mode;
	}

	public void setFtp_mode(String ftp_mode) {
		this.ftp_mode = ftp_mode;
	}

	public String getFtp_binary() {
		return ftp_binary;
	}

	public void setFtp_binary(String ftp_binary) {
		this.ftp_binary = ftp_binary;
	}

	public String getFtp_checksize() {
		return ftp_checksize;
	}

	public void setFtp_checksize(String ftp_checksize) {
		this.ftp_checksize = ftp_checksize;
	}

	public String getFtp_passive() {
		return ftp_passive;
	}

	public void setFtp_passive(String ftp_passive) {
		this.ftp_passive = ftp_passive;
	}

	public String getFtp_sftp() {
		return ftp_sftp;
	}

	public void setFtp_sftp(String ftp_sftp) {
		this.ftp_sftp = ftp_sftp;
	}

	public String getFtp_file_check() {
		return ftp_file_check;
	}

	public void setFtp_file_check(String ftp_file_check) {
		this.ftp_file_check = ftp_file_check;
	}

	public String getFtp_move_act() {
		return ftp_move_act;
	}

	public void setFtp_move_act(String ftp_move_act) {
		this.ftp_move_act = ftp_move_act;
	}

	public String getFtp_move_path() {
		return ftp_move_path;
	}

	public void setFtp_move_path(String ftp_move_path) {
		this.ftp_move_path = ftp_move_path;
	}

	public String getFtp_file_type() {
		return ftp_file_type;
	}

	public void setFtp_file_type(String ftp_file_type) {
		this.ftp_file_type = ftp_file_type;
	}

	public String getStep_mail_attach_send() {
		return step_mail_attach_send;
	}

	public void setStep_mail_attach_send(String step_mail_attach_send) {
		this.step_mail_attach_send = step_mail_attach_send;
	}

	public String getStep_mail_ssl() {
		return step_mail_ssl;
	}

	public void setStep_mail_ssl(String step_mail_ssl) {
		this.step_mail_ssl = step_mail_ssl;
	}

	public String getStep_mail_tls() {
		return step_mail_tls;
	}

	public void setStep_mail_tls(String step_mail_tls) {
		this.step_mail_tls = step_mail_tls;
	}

	public String getStep_mail_move_act() {
		return step_mail_move_act;
	}

	public void setStep_mail_move_act(String step_mail_move_act) {
		this.step_mail_move_act = step_mail_move_act;
	}

	public String getStep_mail_move_path() {
		return step_mail_move_path;
	}

	public void setStep_mail_move_path(String step_mail_move_path) {
		this.step_mail_move_path = step_mail_move_path;
	}

	/**
	 * The checksum flag, file extension and algorithm are stored as given; nothing here checks the
	 * algorithm name.
	 */
	public String getCheck_sum() {
		return check_sum;
	}

	public void setCheck_sum(String check_sum) {
		this.check_sum = check_sum;
	}

	public String getCheck_sum_file_extension() {
		return check_sum_file_extension;
	}

	public void setCheck_sum_file_extension(String check_sum_file_extension) {
		this.check_sum_file_extension = check_sum_file_extension;
	}

	public String getCheck_sum_algorithm() {
		return check_sum_algorithm;
	}

	public void setCheck_sum_algorithm(String check_sum_algorithm) {
		this.check_sum_algorithm = check_sum_algorithm;
	}
	
	/**
	 * Stored and returned as given, null when unset.
	 */
	public void setBdXML(String bdXML) {
		this.bdXML = bdXML;
	}
	
	public String getBdXML() {
		return this.bdXML;
	}

	/**
	 * Keeps the caller's map by reference rather than a copy.
	 */
	public void setBdProp(Map<String, String> bdProp) {
		this.bdProp = bdProp;
	}
	
	public Map<String, String> getBdProp() {
		return this.bdProp;
	}
	
	/**
	 * Stored as given; the getter returns null when unset.
	 */
	public String getSqlReportKey() {
		return sqlReportKey;
	}

	public void setSqlReportKey(String sqlReportKey) {
		this.sqlReportKey = sqlReportKey;
	}

	/**
	 * The to, cc and bcc lists are each held as one string; this class does not split them into
	 * addresses.
	 */
	public String getStep_mail_tolist() {
		return step_mail_tolist;
	}

	public void setStep_mail_tolist(String step_mail_tolist) {
		this.step_mail_tolist = step_mail_tolist;
	}

	public String getStep_mail_cctolist() {
		return step_mail_cctolist;
	}

	public void setStep_mail_cctolist(String step_mail_cctolist) {
		this.step_mail_cctolist = step_mail_cctolist;
	}

	public String getStep_mail_bcctolist() {
		return step_mail_bcctolist;
	}

	public void setStep_mail_bcctolist(String step_mail_bcctolist) {
		this.step_mail_bcctolist = step_mail_bcctolist;
	}

	public String getStep_mail_footer() {
		return step_mail_footer;
	}

	public void setStep_mail_footer(String step_mail_footer) {
		this.step_mail_footer = step_mail_footer;
	}

	public String getStep_mail_domain() {
		return step_mail_domain;
	}

	public void setStep_mail_domain(String step_mail_domain) {
		this.step_mail_domain = step_mail_domain;
	}
	
	public String getStep_mail_mechanisms() {
		return step_mail_mechanisms;
	}

	public void setStep_mail_mechanisms(String step_mail_mechanisms) {
		this.step_mail_mechanisms = step_mail_mechanisms;
	}

	/**
	 * The signature settings and keystore file, password and type are stored as given, with no
	 * check here that the keystore exists.
	 */
	public String getStep_mail_signature() {
		return step_mail_signature;
	}

	public void setStep_mail_signature(String step_mail_signature) {
		this.step_mail_signature = step_mail_signature;
	}

	public String getStep_mail_signature_keystore_file() {
		return step_mail_signature_keystore_file;
	}

	public void setStep_mail_signature_keystore_file(
			String step_mail_signature_keystore_file) {
		this.step_mail_signature_keystore_file = step_mail_signature_keystore_file;
	}

	public String getStep_mail_signature_keystore_password() {
		return step_mail_signature_keystore_password;
	}

	public void setStep_mail_signature_keystore_password(
			String step_mail_signature_keystore_password) {
		this.step_mail_signature_keystore_password = step_mail_signature_keystore_password;
	}

	public String getStep_mail_signature_keystore_type() {
		return step_mail_signature_keystore_type;
	}

	public void setStep_mail_signature_keystore_type(
			String step_mail_signature_keystore_type) {
		this.step_mail_signature_keystore_type = step_mail_signature_keystore_type;
	}
	
	/**
	 * Report flags such as isautofile are plain strings, not normalized as setDNTApplyFileArg
	 * does, and read as null when unset.
	 */
	public String getReport_isautofile() {
		return report_isautofile;
	}

	public void setReport_isautofile(String report_isautofile) {
		this.report_isautofile = report_isautofile;
	}

	public String getReport_autofilepattern() {
		return report_autofilepattern;
	}

	public void setReport_autofilepattern(String report_autofilepattern) {
		this.report_autofilepattern = report_autofilepattern;
	}

	public String getReport_outfilelist() {
		return report_outfilelist;
	}

	public void setReport_outfilelist(String report_outfilelist) {
		this.report_outfilelist = report_outfilelist;
	}

	public String getReport_isvartext() {
		return report_isvartext;
	}

	public void setReport_isvartext(String report_isvartext) {
		this.report_isvartext = report_isvartext;
	}

	public String getReport_delimiter() {
		return report_delimiter;
	}

	public void setReport_delimiter(String report_delimiter) {
		this.report_delimiter = report_delimiter;
	}

	public String getReport_outputtitle() {
		return report_outputtitle;
	}

	public void setReport_outputtitle(String report_outputtitle) {
		this.report_outputtitle = report_outputtitle;
	}

	public String getReport_outputseparator() {
		return report_outputseparator;
	}

	public void setReport_outputseparator(String report_outputseparator) {
		this.report_outputseparator = report_outputseparator;
	}

	public String getReport_separatorline() {
		return report_separatorline;
	}

	public void setReport_separatorline(String report_separatorline) {
		this.report_separatorline = report_separatorline;
	}

	/**
	 * The zip, encryption and bundle-key settings are kept as separate strings; this class does
	 * not tie them together.
	 */
	public String getReport_iszipfile() {
		return report_iszipfile;
	}

	public void setReport_iszipfile(String report_iszipfile) {
		this.report_iszipfile = report_iszipfile;
	}

	public String getReport_encryptfile() {
		return report_encryptfile;
	}

	public void setReport_encryptfile(String report_encryptfile) {
		this.report_encryptfile = report_encryptfile;
	}

	public String getReport_bundlekey() {
		return report_bundlekey;
	}

	public void setReport_bundlekey(String report_bundlekey) {
		this.report_bundlekey = report_bundlekey;
	}

	public String getReport_notsendempty() {
		return report_notsendempty;
	}

	public void setReport_notsendempty(String report_notsendempty) {
		this.report_notsendempty = report_notsendempty;
	}	
	
	public String getReport_zipfilename() {
		return report_zipfilename;
	}

	public void setReport_zipfilename(String report_zipfilename) {
		this.report_zipfilename = report_zipfilename;
	}

	/**
	 * Stored as given; this class does not limit it to the auto or summary values named next to
	 * the field.
	 */
	public String getReport_outputtype() {
		return report_outputtype;
	}

	public void setReport_outputtype(String report_outputtype) {
		this.report_outputtype = report_outputtype;
	}
	
	public String getReport_outfileencoding() {
		return report_outfileencoding;
	}

	public void setReport_outfileencoding(String report_outfileencoding) {
		this.report_outfileencoding = report_outfileencoding;
	}
	
	public String getReport_type() {
		return report_type;
	}

	public void setReport_type(String report_type) {
		this.report_type = report_type;
	}
	
	/**
	 * The sensitive-data settings are plain strings returned raw, null when unset.
	 */
	public String getReport_sensitive() {
		return report_sensitive;
	}

	public void setReport_sensitive(String report_sensitive) {
		this.report_sensitive = report_sensitive;
	}

	public String getReport_sensitivedelimiter() {
		return report_sensitivedelimiter;
	}

	public void setReport_sensitivedelimiter(String report_sensitivedelimiter) {
		this.report_sensitivedelimiter = report_sensitivedelimiter;
	}

	public String getReport_sensitivefilepath() {
		return report_sensitivefilepath;
	}

	public void setReport_sensitivefilepath(String report_sensitivefilepath) {
		this.report_sensitivefilepath = report_sensitivefilepath;
	}

	public String getReport_sensitivefields() {
		return report_sensitivefields;
	}

	public void setReport_sensitivefields(String report_sensitivefields) {
		this.report_sensitivefields = report_sensitivefields;
	}

	/**
	 * Case-insensitive match on "true": "TRUE" or "True" stores "true", while "yes", "" or null
	 * store "false", since "true".equalsIgnoreCase(null) returns false. The stored value is always
	 * exactly "true" or "false".
	 */
	public void setDNTApplyFileArg(String value) {
		if("true".equalsIgnoreCase(value)) {
			this.dntapplyfilearg = "true";
		}else{
			this.dntapplyfilearg = "false";
		}
	}
	
	/**
	 * Same rule as setDNTApplyFileArg: "TRUE" stores "true", and null or any other value stores
	 * "false".
	 */
	public void setLoadUserProfile(String value) {
		if("true".equalsIgnoreCase(value)) {
			this.loaduserprofile = "true";
		}else{
			this.loaduserprofile = "false";
		}
	}
	
	/**
	 * Never null: the field starts as "false" and its setter writes only "true" or "false".
	 */
	public String getDNTApplyFileArg() {		
		return dntapplyfilearg; 
	}
	
	/**
	 * Never null, for the same reason: the default is "false" and setLoadUserProfile writes only
	 * "true" or "false".
	 */
	public String getLoadUserProfile() {
		return loaduserprofile; 
	}
}
