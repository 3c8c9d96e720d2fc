package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBDomainResource;
import com.lanmeren.trinity.db.IDBDomainVariable;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFileSourceCategory;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBDomainResource;
import com.lanmeren.trinity.db.impl.DBDomainVariable;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFileSourceCategory;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Imports domains and file sources from parsed XML tables into the target database through con. It
 * remembers source-to-target uid remaps and the message for each object already handled, so one
 * instance serves a single import run.
 */
public class ImportUtil {

	//source xml connection uid -> target connection uid
	protected Map<String, String> connUidReplaceMap = new HashMap<String, String>();
	
	//source xml domain uid -> target domain uid
	protected Map<String,String> domainUidReplaceMap = new HashMap<String, String>();
	
	//source xml filesource uid -> target filesource uid
	protected Map<String,String> filesourceUidReplaceMap = new HashMap<String, String>();
	
	/**
	 * Caches the result message per object, keyed "Domain" + uid or "FS" + uid, so a repeat
	 * request returns the same text without touching the database again.
	 */
	protected Map<String, String> resourceObjectMsg = new HashMap<String, String>();
	
    /**
     * Holds the same "Domain"/"FS" + uid keys as resourceObjectMsg, for objects handled through an
     * insert-style mode.
     */
    protected List<String> alreadyInsert = new ArrayList<String>(); 
    
    /**
     * Holds the same "Domain"/"FS" + uid keys as resourceObjectMsg, for objects handled through
     * OVERWRITE or UPDATE.
     */
    protected List<String> alreadyUpdate = new ArrayList<String>();

    protected IDBDomain dbDomain = new DBDomain();
	
	protected IDBFileSource dbFileSource = new DBFileSource();
	
	protected IDBFileSourceCategory dbFileSourceCategory = new DBFileSourceCategory();
	
	protected IDBDomain dbdomain = new DBDomain();
    protected IDBDomainResource dbdomainResource = new DBDomainResource();
    protected IDBDomainVariable dbdomainVariable = new DBDomainVariable();
    
    /**
     * Must be set before any check method is called; every lookup, delete and insert runs on it.
     */
    protected Connection con;
    
    /**
     * When true, objects are matched by their uid; when false, by name, with uids remapped as
     * needed.
     */
    protected boolean isResourceByUUID;
    
    protected CheckAccessRight accessRight;  
    
    /**
     * Makes the missing-permission message appear once per instance; later denied calls return "".
     */
    private boolean isFirstImportResDomain = true;

	private boolean isFirstImportResFilesource= true;
	
	//import domain resource
	public String checkDomainResource(ImportXMLUtil resourceUtil, OptionSetting opt, String domainUid) {
		// Returns the message for this domain. A domain already handled returns its cached
		// message. With NO_CHANGE it returns "" and caches nothing.
		StringBuffer sb = new StringBuffer();		
		// Either add or modify right is enough to continue, whatever the chosen mode.
		if(!accessRight.checkAddRight("function-domain")&& !accessRight.checkModifyRight("function-domain") ) {
			if(isFirstImportResDomain) {
				isFirstImportResDomain = false;				
				return "	-You don't have permission to add/update domain.\n";
			}else {
				return "";
			}			
		}
		Integer domainType = opt.getDomainMode();		
		List<TableVO> domainTables = resourceUtil.getDomain(domainUid);
        if(OptionSetting.OVERWRITE == domainType) {
        	if(alreadyUpdate.contains("Domain" + domainUid)) {
    			return resourceObjectMsg.get("Domain" + domainUid);
    		}
        	sb.append(overwriteDomain(domainTables, domainUid));
        	alreadyUpdate.add("Domain" + domainUid);       	
        }else if(OptionSetting.UPDATE == domainType) {
        	if(alreadyUpdate.contains("Domain" + domainUid)) {
    			return resourceObjectMsg.get("Domain" + domainUid);
    		}
        	sb.append(updateDomain(domainTables, domainUid));
        	alreadyUpdate.add("Domain" + domainUid);
        }else if(OptionSetting.NO_CHANGE == domainType) {
        	return "";
        }else if(OptionSetting.ONLY_INSERT == domainType) {
        	 if(alreadyInsert.contains("Domain" + domainUid)) {
     			return resourceObjectMsg.get("Domain" + domainUid);
     		}
        	 sb.append(onlyInsertDomain(domainTables, domainUid));
        	 alreadyInsert.add("Domain" + domainUid);
        }else {
        	 if(alreadyInsert.contains("Domain" + domainUid)) {
     			return resourceObjectMsg.get("Domain" + domainUid);
     		}
        	 sb.append(insertDomain(domainTables, domainUid));
        	 alreadyInsert.add("Domain" + domainUid);
        }
        
		// The message is cached even when it is "" after an SQLException, so that domain is never
		// retried in this run.
		resourceObjectMsg.put("Domain" + domainUid, sb.toString());			
        
		return sb.toString();
	}
	//insert
    private String insertDomain(List<TableVO>  tables ,String uid) {
    	Map<String, Object> record = new HashMap<String, Object>(); 
    	try{    		
    		String name = "";
    	    String dmuid = "";
	    	if(isResourceByUUID) {
		    	dbDomain.getRecord(con, uid, record);		    	
		    	if(record.size()!=0) {
		    		name = record.get("Name").toString();					
					return "	-Domain [" + name + "] already exist, can not add.\n";
		    	}
		    	
		    	for(TableVO table:tables) {
	    	    	String tableName = table.getTableName();	    	    	
	    	    	if("Domain".equals(tableName)) {		    	    		
	    	    		// The name comes from the first row of the first "Domain" table. If there
	    	    		// is no such table, name stays "".
	    	    		name = table.getRow().get(0).getMapColumns().get("name");
	    	    		break;
	    	    	}
	        	}
		    	
		    	Map<String, Object> dmrecord = new HashMap<String, Object>();
		    	dbDomain.getRecordByName(con, name, dmrecord);		    	
		    	if(dmrecord.size()!=0) {					
					return "	-Domain [" + name + "] name duplicate, can not be add.\n";
		    	} 		    	
		    	dmuid = uid;
	    	}else {	    	   		
		        	for(TableVO table:tables) {
		    	    	String tableName = table.getTableName();	    	    	
		    	    	if("Domain".equals(tableName)) {		    	    		
		    	    		name = table.getRow().get(0).getMapColumns().get("name");
		    	    		dmuid = table.getRow().get(0).getMapColumns().get("domainuid");
		    	    		break;
		    	    	}
		        	}
		    	record.clear();
		    	dbDomain.getRecordByName(con, name, record);		    	
		    
		    	if(record.size()!=0) {
		    		String targetDomainUid = record.get("DomainUID").toString();
		    		// The insert is refused, but later references to this source uid still resolve
		    		// to the domain already in the target.
		    		domainUidReplaceMap.put(uid,targetDomainUid);		
					return "	-Domain [" + name + "] already exist, can not be add.\n";
		    	}else { 	
		    		record.clear();
		    		dbDomain.getRecord(con, dmuid, record);
		    		if(record.size()!=0) {	    			
		    			String newDmUid = UUID.randomUUID().toString();
		    			// Rows in every table that carry domainuid are rewritten below to the new
		    			// UUID, so they stay linked to the new domain.
		    			domainUidReplaceMap.put(dmuid, newDmUid);		    			
		    			dmuid = newDmUid;		    			
		    		} 	    		
		    	}
	    	}
	    	
	    	for(TableVO table:tables) {
    	    	String tablename = table.getTableName();    	    	
    	    	for(RowVO row:table.getRow()) {
    	    		Map<String, String> columnMap = row.getMapColumns();
    	    		// Only rows that already have a domainuid column get it; other rows are left
    	    		// unchanged.
    	    		if(columnMap.get("domainuid")!=null) {
    	    			columnMap.put("domainuid", dmuid);    	    			
    	    		}					
    	    		// Rows already in the target are skipped, so rerunning the import adds nothing
    	    		// twice.
    	    		if(!checkRecordIsExist(tablename, columnMap)) {
    	    			insertTable(tablename, columnMap);
    	    		}   	    		
    	    	}
		    }		    
    		return "	+Domain [" + name + "] add success.\n";
    	}catch(SQLException e) {
    		e.printStackTrace();
    	} 
    	
    	return "";
    }
    //OVERWRITE
    private String overwriteDomain(List<TableVO>  tables, String uid) {
    	Map<String, Object> record = new HashMap<String, Object>(); 
    	try{
    		String domainName = "";    	    
	        for(TableVO table:tables) {
		    	String tableName = table.getTableName();	    	    	
		    	if("Domain".equals(tableName)) {		    	    		
		    		domainName = table.getRow().get(0).getMapColumns().get("name");
		    		break;
		    	} 
	        }
	        String targetUid = "";
	        if(isResourceByUUID) {
	        	dbDomain.getRecord(con, uid, record);
	        	if(record.size()==0) {
	        		return "	-Domain [" + domainName + "] does not exist, can not be overwrite.\n";
	        	}        	
	        	targetUid = uid;
	        }else {
	        	Map<String, Object> dmrecord = new HashMap<String, Object>();
	        	dbDomain.getRecordByName(con, domainName, dmrecord);	
	        	if(dmrecord.size()==0) {
	        		return "	-Domain [" + domainName + "] does not exist, can not be overwrite.\n";
	        	}
	        	String targetDomainUid = dmrecord.get("DomainUID").toString();
	        	domainUidReplaceMap.put(uid, targetDomainUid);
	        	targetUid = targetDomainUid; 
	        } 	
	        // A failed delete is only printed, and the inserts below still run.
	        try{
	        	 dbdomain.delete(con, targetUid);
	             dbdomainResource.delete(con, targetUid);
	             dbdomainVariable.delete(con, targetUid);
	        }catch(Exception e){
		    	 e.printStackTrace();
		     }	        
	        for(TableVO table:tables) {
    	    	String tablename = table.getTableName();    	    	
    	    	for(RowVO row:table.getRow()) {
    	    		Map<String, String> columnMap = row.getMapColumns();			  				
					if(columnMap.get("domainuid")!=null) {
						columnMap.put("domainuid", targetUid);		    	    			
					}					
    	    		insertTable(tablename, columnMap);
    	    	}
		    }		
    		return "	+Domain [" + domainName + "] overwrite success.\n";
    	}catch(SQLException e) {
    		e.printStackTrace();
    	} 
    	
    	return "";
    }
    //UPDATE, For domain add variable and resource
    private String updateDomain(List<TableVO>  tables, String uid) {
    	Map<String, Object> record = new HashMap<String, Object>(); 
    	try{
    		String domainName = "";
	        for(TableVO table:tables) {
		    	String tableName = table.getTableName();	    	    	
		    	if("Domain".equals(tableName)) {		    	    		
		    		domainName = table.getRow().get(0).getMapColumns().get("name");
		    		break;
		    	} 
	        }   
	        String targetUid = "";    
	        if(isResourceByUUID) {
	        	dbDomain.getRecord(con, uid, record);
	        	if(record.size()==0) {
	    			return "	-Domain [" + domainName + "] does not exist, can not be update.\n";
	        	}  
	        	targetUid = uid;
	        }else {
	        	Map<String, Object> dmrecord = new HashMap<String, Object>();
	        	dbDomain.getRecordByName(con, domainName, dmrecord);
	        	if(dmrecord.size()==0) {
	    			return "	-Domain [" + domainName + "] does not exist, can not be update.\n";
	        	}
	        	String targetDomainUid = dmrecord.get("DomainUID").toString();
	        	domainUidReplaceMap.put(uid, targetDomainUid);
	        	targetUid = targetDomainUid;
	        }
	        Vector<Map<String, Object>> dmResource = new Vector<Map<String, Object>>();
	    	Vector<Map<String, Object>> dmVariable = new Vector<Map<String, Object>>();
	    	
	    	Map<String, Map<String, Object>> dmResourceMap = new HashMap<String, Map<String, Object>>();
	    	Map<String, Map<String, Object>> dmVariableMap = new HashMap<String, Map<String, Object>>();
	    	// Existing resources and variables must be read before their delete, or the entries to
	    	// keep would be lost.
	    	try{
	        	dbdomain.delete(con, targetUid);
	            dbdomainResource.getRecords(con, targetUid, dmResource);            
	            dbdomainResource.delete(con, targetUid);
	            
	            dbdomainVariable.getRecordsByUID(con, targetUid, dmVariable);
	            dbdomainVariable.delete(con, targetUid);
	            for(Map<String, Object> dr : dmResource) {
	            	// If two existing rows share a name, the later one replaces the earlier, so
	            	// only one is put back.
	            	String name = (String) dr.get("ResourceName");
	            	dmResourceMap.put(name, dr);
	            }
	            for(Map<String, Object> dv : dmVariable) {
	            	String name = (String) dv.get("VariableName");
	            	dmVariableMap.put(name, dv);
	            }
	        }catch(Exception e){
		    	 e.printStackTrace();
		     }
	        
	        for(TableVO table:tables) {
    	    	String tablename = table.getTableName();    	    	
    	    	for(RowVO row:table.getRow()) {
    	    		Map<String, String> columnMap = row.getMapColumns();
    	    		if("DomainResource".equals(tablename)) {
		    			// An XML entry with the same name replaces the existing one, so drop it
		    			// from the put-back set.
		    			dmResourceMap.remove(columnMap.get("resourcename"));
		    		}else if("DomainVariable".equals(tablename)) {
		    			dmVariableMap.remove(columnMap.get("variablename"));
		    		}
					if(columnMap.get("domainuid")!=null) {
						columnMap.put("domainuid", targetUid);		    	    			
					}					
    	    		insertTable(tablename, columnMap);
    	    	}
		    }
	        // Put-back rows keep their own domainuid from the database. Keys are lowercased to
	        // match the lower-case column names used for XML rows, e.g. "ResourceName" becomes
	        // "resourcename".
	        for(Map.Entry<String, Map<String,Object>> entry : dmResourceMap.entrySet()) {
        		Map<String,Object> dr = entry.getValue();        		
        		Map<String, String> columnMap = new HashMap<String, String>();
         	   	for(Map.Entry<String, Object> en : dr.entrySet()) {
         	   		columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());	
         	   	}
        		insertTable("DomainResource", columnMap);  
        	}
	        for(Map.Entry<String, Map<String,Object>> entry : dmVariableMap.entrySet()) {
	        	Map<String,Object> dv = entry.getValue();        		
        		Map<String, String> columnMap = new HashMap<String, String>();
         	   	for(Map.Entry<String, Object> en : dv.entrySet()) {
         	   		columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());	
         	   	}
        		insertTable("DomainVariable", columnMap);
        	}
	        
    		return "	+Domain [" + domainName + "] update success.\n";
    	}catch(SQLException e) {
    		e.printStackTrace();
    	} 
    	
    	return "";
    }

    //For domain add variable and resource
    private String onlyInsertDomain(List<TableVO>  tables, String uid) {
    	Map<String, Object> record = new HashMap<String, Object>(); 
    	try{
    		String domainName = "";
	        for(TableVO table:tables) {
		    	String tableName = table.getTableName();	    	    	
		    	if("Domain".equals(tableName)) {		    	    		
		    		domainName = table.getRow().get(0).getMapColumns().get("name");
		    		break;
		    	} 
	        }
	        String targetUid = "";    
	        if(isResourceByUUID) {
	        	dbDomain.getRecord(con, uid, record);
	        	if(record.size()==0) {
	    			return "	-Domain [" + domainName + "] does not exist, can not be update.\n";
	        	} 
	        	targetUid = uid;
	        }else {
	        	Map<String, Object> dmrecord = new HashMap<String, Object>();
	        	dbDomain.getRecordByName(con, domainName, dmrecord);
	        	if(dmrecord.size()==0) {
	    			return "	-Domain [" + domainName + "] does not exist, can not be update.\n";
	        	}
	        	String targetDomainUid = dmrecord.get("DomainUID").toString();
	        	domainUidReplaceMap.put(uid, targetDomainUid);	 
	        	targetUid = targetDomainUid;
	        }
	        Vector<Map<String, Object>> dmResource = new Vector<Map<String, Object>>();
	    	Vector<Map<String, Object>> dmVariable = new Vector<Map<String, Object>>();
	    	
	    	Map<String, Map<String, Object>> dmResourceMap = new HashMap<String, Map<String, Object>>();
	    	Map<String, Map<String, Object>> dmVariableMap = new HashMap<String, Map<String, Object>>();
	    	try{
	        	dbdomain.delete(con, targetUid);
	            dbdomainResource.getRecords(con, targetUid, dmResource);            
	            dbdomainResource.delete(con, targetUid);
	            
	            dbdomainVariable.getRecordsByUID(con, targetUid, dmVariable);
	            dbdomainVariable.delete(con, targetUid);
	            for(Map<String, Object> dr : dmResource) {
	            	String name = (String) dr.get("ResourceName");
	            	dmResourceMap.put(name, dr);
	            }
	            for(Map<String, Object> dv : dmVariable) {
	            	String name = (String) dv.get("VariableName");
	            	dmVariableMap.put(name, dv);
	            }
	        }catch(Exception e){
		    	 e.printStackTrace();
		     }
	        
	        for(TableVO table:tables) {
    	    	String tablename = table.getTableName();    	    	
    	    	for(RowVO row:table.getRow()) {
    	    		Map<String, String> columnMap = row.getMapColumns();
    	    		if("DomainResource".equals(tablename)) {
    	    			// The name is left in dmResourceMap, so the existing row is the one
    	    			// reinserted below.
    	    			if(dmResourceMap.containsKey(columnMap.get("resourcename"))) {
		    				continue;
		    			}
		    		}else if("DomainVariable".equals(tablename)) {
		    			if(dmVariableMap.containsKey(columnMap.get("variablename"))) {
		    				continue;
		    			}
		    		}
					if(columnMap.get("domainuid")!=null) {
						columnMap.put("domainuid", targetUid);		    	    			
					}					
    	    		insertTable(tablename, columnMap);
    	    	}
		    } 
	        
	        for(Map.Entry<String, Map<String,Object>> entry : dmResourceMap.entrySet()) {
	        	Map<String,Object> dr = entry.getValue();        		
        		Map<String, String> columnMap = new HashMap<String, String>();
        		for(Map.Entry<String, Object> en : dr.entrySet()) {
         	   		columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());	
         	   	}
        		insertTable("DomainResource", columnMap);  
        	}
	        for(Map.Entry<String, Map<String,Object>> entry : dmVariableMap.entrySet()) {
	        	Map<String,Object> dv = entry.getValue();        		
        		Map<String, String> columnMap = new HashMap<String, String>();
        		for(Map.Entry<String, Object> en : dv.entrySet()) {
         	   		columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());	
         	   	}
        		insertTable("DomainVariable", columnMap);
        	}
	        
    		return "	+Domain [" + domainName + "] only insert success.\n";
    	}catch(SQLException e) {
    		e.printStackTrace();
    	} 
    	
    	return "";
    } 

    //resolve filesource
    public String checkFileSourceResource(ImportXMLUtil resourceUtil, OptionSetting opt, String fsUid) {
    	// Same caching and once-only permission message as checkDomainResource, keyed "FS" + uid.
    	// Every mode other than OVERWRITE and NO_CHANGE, UPDATE and ONLY_INSERT included, goes to
    	// insertFilesource.
    	StringBuffer sb = new StringBuffer();
    	if(!accessRight.checkAddRight("function-filesource")&&!accessRight.checkModifyRight("function-filesource")) {
    		if(isFirstImportResFilesource) {
    			isFirstImportResFilesource = false;
				return "	-You don't have permission to add/update filesource.\n";
			}else {
				return "";
			}			
		}
    	Integer filesourceType = opt.getFilesourceMode();     			
    	List<TableVO> fsTables = resourceUtil.getFileSource(fsUid);
    	if(OptionSetting.OVERWRITE == filesourceType) {
    		if(alreadyUpdate.contains("FS" + fsUid)) {
    			return resourceObjectMsg.get("FS" + fsUid);
    		}
    		sb.append(overwriteFilesource(fsTables, fsUid, resourceUtil, opt));
    		alreadyUpdate.add("FS" + fsUid);
    	}else if(OptionSetting.NO_CHANGE == filesourceType) {
    		return "";
    	}else {
    		if(alreadyInsert.contains("FS" + fsUid)) {
    			return resourceObjectMsg.get("FS" + fsUid);
    		}
    		sb.append(insertFilesource(fsTables, fsUid,resourceUtil, opt));
    		alreadyInsert.add("FS" + fsUid);
    	}
    	resourceObjectMsg.put("FS" + fsUid, sb.toString());    	
    	return sb.toString();
    }
    /**
     * Adds a file source under the same uid/name rules as insertDomain. By name, its category is
     * resolved too: one that exists by name is reused, otherwise a taken category uid gets a fresh
     * UUID. No remap is recorded for the category.
     */
    private String insertFilesource(List<TableVO>  tables, String uid, ImportXMLUtil resourceUtil, OptionSetting opt) {
    	Map<String, Object> record = new HashMap<String, Object>(); 
    	try{
    		String name = "";
    		String fsuid = "";	
    		String fsCateUid = "";
    		if(isResourceByUUID) {
		    	dbFileSource.getRecord(con, uid, record);		    	
		    	if(record.size()!=0) {
		    		name = record.get("FileSourceName").toString();		    		
		    		return "	-FileSource [" + name + "] already exist, can not be add.\n";
		    	}
		    	for(TableVO table:tables) {
	    	    	String tableName = table.getTableName();	    	    	
	    	    	if("FileSource".equals(tableName)) {		    	    		
	    	    		name = table.getRow().get(0).getMapColumns().get("filesourcename");
	    	    		break;
	    	    	}	        	
	        	}
		    	record.clear();
		    	dbFileSource.getRecordByName(con, name, record);
		    	if(record.size()!=0) {		    		
		    		return "	-FileSource [" + name + "] name duplicate, can not be add.\n";
		    	}		    	
		    	fsuid = uid;
    		}else {	    		       
		    	// With no break, the last "FileSource" or "FileSourceCategory" table in the list
		    	// decides the values used.
		    	for(TableVO table:tables) {
	    	    	String tableName = table.getTableName();	    	    	
	    	    	if("FileSource".equals(tableName)) {		    	    		
	    	    		name = table.getRow().get(0).getMapColumns().get("filesourcename");
	    	    		fsuid = table.getRow().get(0).getMapColumns().get("filesourceuid");	    	    		
	    	    	}else if("FileSourceCategory".equals(tableName)) {
	    	    		Map<String, String> columnMap = table.getRow().get(0).getMapColumns();	    	    		
	    	    		fsCateUid = columnMap.get("fscategoryuid");
	    	    		String fsCateName = columnMap.get("fscategoryname");
	    	    		record.clear();
	    	    		dbFileSourceCategory.getRecordByName(con, fsCateName, record);
	    	    		if(record.size()!=0) {	
	    	    			fsCateUid = (String) record.get("FSCategoryUID");
	    				}else {
	    					record.clear();
	    					dbFileSourceCategory.getRecord(con, fsCateUid, record);
	    					if(record.size()!=0 ) {    	    			
		    	    			fsCateUid = UUID.randomUUID().toString();		    	    			 		    	    			
		    	    		}
	    				}
	    	    		
	    	    	}
	        	}
		    	record.clear();
		    	dbFileSource.getRecordByName(con, name, record);
		    	
		    	if(record.size()!=0) {
		    		String targetUid = record.get("FileSourceUID").toString();
		    		// The add is refused, but the source uid still resolves to the existing file
		    		// source.
		    		filesourceUidReplaceMap.put(uid,targetUid);		    		
		    		return "	-FileSource [" + name + "] already exist, can not be add.\n";
		    	}else { 	
		    		record.clear();
		    		dbFileSource.getRecord(con, fsuid, record);
		    		if(record.size()!=0) {		    			
		    			String newFsUid = UUID.randomUUID().toString();
		    			filesourceUidReplaceMap.put(fsuid, newFsUid);	    			
		    			fsuid = newFsUid;	    			 
		    		} 		    		
		    	}
    		}	    	
	    	for(TableVO table:tables) {
    	    	String tablename = table.getTableName();    	    	
    	    	for(RowVO row:table.getRow()) {
    	    		Map<String, String> columnMap = row.getMapColumns();
    	    		if("FileSource".equals(tablename)) {    	    		    	    		
						// The referenced connection is imported first, so connUidReplaceMap holds
						// its mapping before xmldata is rewritten.
						String xmldata = columnMap.get("xmldata").trim();
						XMLDataUtility util = new XMLDataUtility();
						Map<String, String> map = util.parseXMLDataToHashMap(xmldata);
						String fConn = map.get("ftpconnectionuid");
						if(fConn!=null && !fConn.isEmpty()) {
							List<String> connList = new ArrayList<String>();
				    		connList.add(fConn);
				    		checkConnectionResource(resourceUtil, opt, connList);	
				    		String newfConn = connUidReplaceMap.get(fConn);
				    		// xmldata is rewritten only when that connection was remapped;
				    		// otherwise the original uid is kept.
				    		if(newfConn!=null) {
				    			columnMap.put("xmldata", replaceUid(xmldata));
				    		}
						}	    					    	    	
    	    		}
    	    		if(columnMap.get("filesourceuid")!=null) {
    	    			columnMap.put("filesourceuid", fsuid);    	    			
    	    		}
    	    		// fscategoryuid is replaced with fsCateUid in every row that has the column,
    	    		// so file source rows point to the resolved category.
    	    		if(columnMap.get("fscategoryuid")!=null) {
    	    			columnMap.put("fscategoryuid", fsCateUid);    	    			
    	    		}
    	    		
    	    		if(!checkRecordIsExist(tablename, columnMap)) {
    	    			insertTable(tablename, columnMap);
    	    		} 	    		
    	    	}
		    }	    	
    		return "	+FileSource [" + name + "] add success.\n";
    	}catch(SQLException e) {
    		e.printStackTrace();
    	} 
    	
    	return "";
    }
}
