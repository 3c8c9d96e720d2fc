/*
 * Holds a fixed lookup from repository table name to the column or columns that form that table's
 * primary key, plus four one-character action codes. The lookup is filled once when the class
 * loads. Keys are lowercase table names, a few with an 'ac.' schema prefix. Each value is one
 * String of column names joined by commas with no spaces. A lookup is a plain HashMap get, so it
 * is case sensitive and gives null for any table not listed.
 */
package com.lanmeren.jcs.server.utility;

import java.util.HashMap;

public class TablePrimaryKeyDictionary {
	/**
	 * The map is raw-typed, public and mutable: values are Strings, and any code can add or
	 * replace entries after the static block runs. Composite keys keep their columns in the listed
	 * order, so splitting 'busentityuid,categoryuid' on the comma gives busentityuid then
	 * categoryuid.
	 */
	public static HashMap primaryKeys = new HashMap();
	static{
		// Link tables like this one are keyed by both sides of the link, so one person may have
		// rows for many objects but only one row per object.
		primaryKeys.put("accessright", "peopleuid,objectuid");
		primaryKeys.put("auditing", "auditingid");
		primaryKeys.put("busentity", "busentityuid");
		primaryKeys.put("busentitycategory", "busentityuid,categoryuid");
		primaryKeys.put("busentityvariable", "busentityuid,variablename");
		primaryKeys.put("connection", "connectionuid");
		primaryKeys.put("connectioncategory", "conncategoryuid");
		// Not every key is a generated uid: here libtype plus property identifies a row, and the
		// next entry uses catalog plus libname.
		primaryKeys.put("connectionlibprop", "libtype,property");
		primaryKeys.put("connectionlibref", "catalog,libname");
		primaryKeys.put("connectionrelation", "conncategoryuid,connectionuid");
		primaryKeys.put("dmextjar", "extjaruid");
		primaryKeys.put("dmextpackage", "packageuid");
		primaryKeys.put("dmextrule", "extjaruid,rulename");
		primaryKeys.put("domain", "domainuid");
		primaryKeys.put("domainresource", "domainuid,resourcename");
		primaryKeys.put("domainvariable", "domainuid,variablename");
		primaryKeys.put("excludefrequency", "excludefrequencyuid");
		// Child list tables add seq to the parent uid, so several rows under one parent are told
		// apart by their sequence number.
		primaryKeys.put("excludefrequencylist", "excludefrequencyuid,seq");
		primaryKeys.put("filesource", "filesourceuid");
		primaryKeys.put("filesourcecategory", "fscategoryuid");
		primaryKeys.put("filesourcerelation", "fscategoryuid,filesourceuid");
		primaryKeys.put("flowtargetmetatable", "metatableuid,jobflowuid");
		primaryKeys.put("freqexclude", "frequencyuid,excludefrequencyuid");
		primaryKeys.put("frequency", "frequencyuid");
		primaryKeys.put("frequencycategory", "freqcategoryuid");
		primaryKeys.put("frequencyrelation", "freqcategoryuid");
		primaryKeys.put("frequencylist", "frequencyuid,seq");
		primaryKeys.put("groupmember", "groupuid,useruid");
		primaryKeys.put("housekeepinglist", "hkruleuid,targetobjectuid");
		primaryKeys.put("housekeepingrule", "hkruleuid");
		primaryKeys.put("jcsagent", "agentuid");
		primaryKeys.put("jcsagentinfo", "agentuid");
		primaryKeys.put("jcsvirtualagent", "virtualagentuid");
		primaryKeys.put("jcsvirtualagentlist", "virtualagentuid,agentuid");
		primaryKeys.put("job", "jobuid");
		// Keyed by jobuid alone, so there is at most one row per job; the matching version table
		// below is keyed by its own version uid instead.
		primaryKeys.put("jobalert", "jobuid");
		primaryKeys.put("jobalertversion", "jobversionuid");
		primaryKeys.put("jobcategory", "categoryuid");
		primaryKeys.put("jobcategoryvariable", "categoryuid,variablename");
		primaryKeys.put("jobcheckoutstatus", "jobuid");
		primaryKeys.put("jobdependencyrule", "jobuid,depjobuid");
		primaryKeys.put("jobdependencyruleversion", "jobdepruleversionuid");
		primaryKeys.put("jobexclude", "jobuid,excludefrequencyuid");
		primaryKeys.put("jobexecution", "jobuid");
		primaryKeys.put("jobflow", "jobflowuid");
		primaryKeys.put("jobflowcheckoutstatus", "jobflowuid");
		primaryKeys.put("jobflowexclude", "jobflowuid,excludefrequencyuid");		
		primaryKeys.put("jobflowmap", "jobflowuid");
		primaryKeys.put("jobflowmapversion", "jobflowversionuid");
		primaryKeys.put("jobflowmask", "jobflowuid");
		primaryKeys.put("jobflowtxdate", "jobflowuid");
		primaryKeys.put("jobflowversion", "jobflowversionuid");
		primaryKeys.put("jobflowversionhistory", "jobflowversionuid");
		primaryKeys.put("jobdag", "jobdaguid");
		primaryKeys.put("jobdagcheckoutstatus", "jobdaguid");
		primaryKeys.put("jobdagexclude", "jobdaguid,excludefrequencyuid");		
		primaryKeys.put("jobdagmap", "jobdaguid");
		primaryKeys.put("jobdagmapversion", "jobdagversionuid");
		primaryKeys.put("jobdagmask", "jobdaguid");
		primaryKeys.put("jobdagtxdate", "jobdaguid");
		primaryKeys.put("jobdagversion", "jobdagversionuid");
		primaryKeys.put("jobdagversionhistory", "jobdagversionuid");
		primaryKeys.put("jobgroup", "jobgroupuid");
		primaryKeys.put("jobgrouplist", "jobgroupuid,jobuid");
		primaryKeys.put("jobnote", "jobuid");
		primaryKeys.put("jobowner", "jobuid,ownerid");
		primaryKeys.put("jobsourcemetatable", "metatableuid,jobuid");
		primaryKeys.put("jobsourcemetatableversion", "jobsrcmetatableversionuid");
		primaryKeys.put("jobstatistic", "jobuid");
		primaryKeys.put("jobstep", "stepuid");
		primaryKeys.put("jobstepdm", "stepuid");
		primaryKeys.put("jobstepversion", "jobstepversionuid");
		primaryKeys.put("jobstepdmversion", "jobstepversionuid");
		primaryKeys.put("jobstream", "jobuid,streamjobuid");
		primaryKeys.put("jobstreamversion", "jobstreamversionuid");
		primaryKeys.put("jobtargetmetatable", "metatableuid,jobuid");
		primaryKeys.put("jobtargetmetatableversion", "jobtarmetatableversionuid");
		primaryKeys.put("jobtxdate", "jobuid");
		primaryKeys.put("jobvariable", "jobuid,variablename");
		// This key has three columns, so finding one variable needs the version uid, the job uid
		// and the variable name together.
		primaryKeys.put("jobvariableversion", "jobversionuid,jobuid,variablename");
		primaryKeys.put("jobversion", "jobversionuid");
		primaryKeys.put("jobversionhistory", "jobversionuid");
		primaryKeys.put("metadatabase", "metadatabaseuid");
		primaryKeys.put("metalookuptable", "lookuptableuid");
		primaryKeys.put("metarelation", "metarelationuid");
		primaryKeys.put("metarelationmapping", "metarelationuid,mappingseq");
		primaryKeys.put("metatable", "metatableuid");
		primaryKeys.put("metatablelayout", "metatableuid,layoutname");
		// Unlike metatablelayout above, the history table puts version between the uid and the
		// layout name, allowing one row per layout per version.
		primaryKeys.put("metatablelayouthistory", "metatableuid,version,layoutname");
		primaryKeys.put("metatableschedule", "metatableuid");
		primaryKeys.put("metatabletxdate", "metatableuid");
		primaryKeys.put("monitorconfig", "uid");
		primaryKeys.put("mutex", "mutexuid");
		primaryKeys.put("mutexcategory", "mutexcategoryuid");
		primaryKeys.put("mutexrelation", "mutexcategoryuid,mutexuid");
		primaryKeys.put("mutexjob", "mutexuid,jobuid");
		primaryKeys.put("notification", "notificationuid,notificationtype");
		// The notification type is part of both notification keys, so the same uid may appear once
		// for each type.
		primaryKeys.put("notificationlist", "notificationuid,destinationuid,notificationtype");
		primaryKeys.put("objectalias", "parentuid,aliasname");
		primaryKeys.put("plugin", "pluginid");
		primaryKeys.put("plugincategory", "pluginname");
		primaryKeys.put("plugincategorylist", "pluginname,pluginid");
		primaryKeys.put("pluginlicense", "pluginid");
		primaryKeys.put("pluginproperty", "pluginid,property");
		primaryKeys.put("receivefilelog", "receivefileloguid");
		primaryKeys.put("role", "roleuid");
		primaryKeys.put("rolemember", "roleuid,useruid");
		primaryKeys.put("stepstatistic", "stepuid");
		primaryKeys.put("task", "taskuid");
		primaryKeys.put("taskdependencyrule", "taskuid,depjobuid");
		primaryKeys.put("taskjoblog", "taskjobloguid");
		primaryKeys.put("tasklog", "taskuid");
		primaryKeys.put("taskstepoutputlog", "tasksteploguid");
		primaryKeys.put("tasksteplog", "tasksteploguid");
		primaryKeys.put("trinityuser", "useruid");
		primaryKeys.put("usergroup", "groupuid");
		primaryKeys.put("userpersonalsetting", "useruid,configname");
		primaryKeys.put("workingcalendar", "wcalendaruid");
		// This is the widest key in the map, with four columns: split on commas it gives
		// wcalendaruid, yearnum, monthnum and daynum, one row per calendar day.
		primaryKeys.put("workingcalendarlist", "wcalendaruid,yearnum,monthnum,daynum");
		primaryKeys.put("disconfig", "module,configname");
		primaryKeys.put("dismqjoblog", "mqjobloguid");
		primaryKeys.put("dismqjobqueue", "jobqueueuuid");		
		primaryKeys.put("dismqjobtable", "jobtableuuid");
		// Names are stored exactly as spelled here; a lookup with any other spelling returns null.
		primaryKeys.put("dismqtagrgetqueue", "qid");
		primaryKeys.put("dismqtagrgetserver", "sid");
		primaryKeys.put("dismqtrigger", "seq");
		primaryKeys.put("disschedule", "scheduleuuid");
		primaryKeys.put("disscheduletarget", "scheduleuuid,targetuuid");	
		primaryKeys.put("diswsconfig", "wsname");
		primaryKeys.put("diswslog", "diswsloguid");
		primaryKeys.put("resdoc", "module,resname,langcode");
		// These three keys include the schema prefix, so a lookup needs 'ac.accessdetails', not
		// 'accessdetails'.
		primaryKeys.put("ac.accessdetails", "useruid");
		// updatets is part of the key, so one user may have many rows here, one per timestamp.
		primaryKeys.put("ac.acctcreds", "useruid,updatets");
		primaryKeys.put("ac.credblklist", "credblklistuid");	
		primaryKeys.put("pluginlet", "pluginletuid");
		primaryKeys.put("pluginletcategory", "pluginletcategoryuid");
		primaryKeys.put("pluginletcheckoutstatus", "pluginletuid");
		primaryKeys.put("pluginletrelation", "pluginletcategoryuid,pluginletuid");
		primaryKeys.put("pluginletversion", "pluginletversionuid");
		primaryKeys.put("pluginletversionhistory", "pluginletversionuid");
	}
	
	/**
	 * Action codes are single uppercase letters for insert, update and delete, plus an asterisk
	 * for any action. They are separate from the map, and the static block does not use them.
	 */
	public static final String ACTION_INSERT = "I";
	public static final String ACTION_UPDATE = "U";
	public static final String ACTION_DELETE = "D";
	public static final String ACTION_ANY = "*";
}
