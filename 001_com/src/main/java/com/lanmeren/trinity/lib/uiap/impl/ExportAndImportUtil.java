/*
 * Exposes export and import of jobs, flows, DAGs, stream jobs, stream APIs and resources by
 * wrapping the inherited routines of the parent class. Each export method reads the object's names
 * by UID, builds a record of the current user, calls the inherited exporter, turns a false
 * "result" into a JCSRuntimeException carrying the "log" text, and adds a "MainName" for the
 * output file. Each import method builds its arguments from an ImportFileDTO plus the current user
 * and client IP, either as a property map or as positional arguments. sortJobByDependencyAndStream
 * orders import files by the two-digit prefix of their file names and places job files after the
 * jobs they depend on or stream from.
 */
package com.lanmeren.trinity.lib.uiap.impl;

import com.lanmeren.trinity.export.ImportXMLUtil;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobDAG;
import com.lanmeren.trinity.lib.db.IDBJobFlow;
import com.lanmeren.trinity.lib.db.IDBStreamStreamJob;
import com.lanmeren.trinity.lib.uiap.IExportAndImportUtil;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.ImportFileDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

import org.springframework.stereotype.Service;

/**
 * Inherits from the dao class of the same simple name, so super and unqualified export and import
 * calls run that class's implementation.
 */
@Service
public class ExportAndImportUtil extends com.lanmeren.trinity.dao.impl.ExportAndImportUtil implements IExportAndImportUtil{
	//---------------- properties keys -----------------//
	private final String PROP_MODE = "PROP_MODE";
	/**
	 * Holds the resource option string; for job, flow and DAG imports an online datetime may be
	 * appended to it as an odt entry.
	 */
	private final String PROP_OPT = "PROP_OPT";
	private final String PROP_XMLDATA = "PROP_XMLDATA";
	private final String PROP_USER_RECORD = "PROP_USER_RECORD";
	private final String PROP_JOB_MATCH_MODE = "PROP_JOB_MATCH_MODE";
	private final String PROP_RESOURCE_MATCH_MODE = "PROP_RESOURCE_MATCH_MODE";
	private final String PROP_ENTITY_NAME = "PROP_ENTITY_NAME";
	private final String PROP_CATEGORY_NAME = "PROP_CATEGORY_NAME";
	private final String PROP_JOB_NAME = "PROP_JOB_NAME";
	private final String PROP_ONLY_STEP = "PROP_ONLY_STEP";
	/**
	 * Maps a type prefix plus the concatenated entity, category and name, for example "JOB:" for
	 * jobs, to the diff data sent with the file.
	 */
	private final String PROP_DIFF_COLUMN_MAP = "PROP_DIFF_COLUMN_MAP";
	private final String PROP_IP = "PROP_IP";
	private final String PROP_FILE_NAME = "PROP_FILE_NAME";
	private final String PROP_IS_EXCLUDE_RESOURCE = "PROP_IS_EXCLUDE_RESOURCE";
	private final String PROP_IS_RESOURCE_EXIST_IMPORT_JOB = "PROP_IS_RESOURCE_EXIST_IMPORT_JOB";
	/**
	 * This key and the two stream keys below are put into the properties map only by importJob.
	 */
	private final String PROP_IS_OVERWRITE_DEPENDENCY = "PROP_IS_OVERWRITE_DEPENDENCY";
	private final String PROP_IS_OVERWRITE_STREAM = "PROP_IS_OVERWRITE_STREAM";
	private final String PROP_IS_USE_ORIGINAL_UUID = "PROP_IS_USE_ORIGINAL_UUID";
	private final String PROP_IS_ONLY_DEPENDENCY_STREAM = "PROP_IS_ONLY_DEPENDENCY_STREAM";
	/**
	 * Used by exportJob to resolve a job UID into its entity, category and job names.
	 */
	@Autowired
	private IDBJob dbJob;
	@Autowired
	private IDBJobFlow dbJobFlow;
	@Autowired 
	private IDBJobDAG dbJobDAG;
	
	@Autowired 
	private IDBStreamStreamJob dbStreamJob;
	@Autowired 
	private IDBApi dbStreamApi;

	
	/**
	 * Supplies the logged-in user for the user record and the client IP passed to each import
	 * except importResource.
	 */
	@Autowired
	private AuthenticationProvider auth;
	@Override
	public Map<String, Object> exportJob(String jobUid, boolean relationsJobDependency,
			Set<String> depJobUidSet, boolean relationsJobStream, Set<String> streamJobUidSet,boolean isLastVersion,
			boolean exportRelationJobs) {
		// The connection is used only to read the job record and is closed by try-with-resources
		// after the export returns or fails.
		try(Connection con = ConnectionUtil.getConnection()){
			Map<String, Object> record = new HashMap<>();
			// Fills the given map in place; the names read below come from its BusEntityName,
			// CategoryName and JobName keys.
			this.dbJob.getRecordExByUID(con, jobUid, record);
			String entityName = (String)record.get("BusEntityName");
			String categoryName = (String)record.get("CategoryName");
			String jobName = (String)record.get("JobName");
			//---------------------------------------
			com.lanmeren.trinity.lib.model.User user = auth.getUser();
			Map<String, Object> userRecord = new HashMap<String, Object>();
			userRecord.put("UserUID", user.getUseruid());
			// A user whose type is exactly "Root" is marked "R"; every other type, including null,
			// is marked "G".
			userRecord.put("UserType" , "Root".equals(user.getUsertype())?"R":"G");
			//---------------------------------------
			Map<String, Object> retMap = export(entityName, categoryName, jobName, userRecord, 
					relationsJobDependency, depJobUidSet, relationsJobStream, streamJobUidSet,isLastVersion,exportRelationJobs);
			// The inherited export reports success in the boolean "result" entry and the reason
			// for failure in the "log" entry.
			if(!(boolean)retMap.get("result")) {
				throw new JCSRuntimeException((String)retMap.get("log"));
			}
			// Entity "Sales", category "Daily" and job "Load" give the main name
			// "Sales_Daily_Load".
			String fileName = entityName+"_"+categoryName+"_"+jobName;
			retMap.put("MainName", fileName);
			return retMap;
		}catch(Exception e) {
			// The JCSRuntimeException thrown for a false result is caught here too and wrapped
			// again, so its log text ends up as the cause of the exception that leaves the method.
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Same steps as exportJob, but reads the name from FlowName and calls the inherited flow
	 * exporter, which takes no flag for exporting related jobs.
	 */
	@Override
	public Map<String, Object> exportFlow(String flowUid, boolean relationsJobDependency,
			Set<String> depJobUidSet, boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion) {
		try(Connection con = ConnectionUtil.getConnection()){
			Map<String, Object> record = new HashMap<>();
			this.dbJobFlow.getRecordExByUID(con, flowUid, record);
			String entityName = (String)record.get("BusEntityName");
			String categoryName = (String)record.get("CategoryName");
			String flowName = (String)record.get("FlowName");
			//---------------------------------------
			com.lanmeren.trinity.lib.model.User user = auth.getUser();
			Map<String, Object> userRecord = new HashMap<String, Object>();
			userRecord.put("UserUID", user.getUseruid());
			userRecord.put("UserType" , "Root".equals(user.getUsertype())?"R":"G");
			//---------------------------------------
			Map<String, Object> retMap = exportFlow(entityName, categoryName, flowName, userRecord, 
					relationsJobDependency, depJobUidSet, relationsJobStream, streamJobUidSet, isLastVersion);
			if(!(boolean)retMap.get("result")) {
				throw new JCSRuntimeException((String)retMap.get("log"));
			}
			String fileName = entityName+"_"+categoryName+"_"+flowName;
			retMap.put("MainName", fileName);
			return retMap;
		}catch(Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Same steps as exportJob, with the name read from DAGName and the inherited DAG exporter
	 * called.
	 */
	@Override
	public Map<String, Object> exportJobDAG(String jobdagUid, boolean relationsJobDependency,
			Set<String> depJobUidSet, boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion) {
		try(Connection con = ConnectionUtil.getConnection()){
			Map<String, Object> record = new HashMap<>();
			this.dbJobDAG.getRecordExByUID(con, jobdagUid, record);
			String entityName = (String)record.get("BusEntityName");
			String categoryName = (String)record.get("CategoryName");
			String jobDAGName = (String)record.get("DAGName");
			//---------------------------------------
			com.lanmeren.trinity.lib.model.User user = auth.getUser();
			Map<String, Object> userRecord = new HashMap<String, Object>();
			userRecord.put("UserUID", user.getUseruid());
			userRecord.put("UserType" , "Root".equals(user.getUsertype())?"R":"G");
			//---------------------------------------
			Map<String, Object> retMap = exportDAG(entityName, categoryName, jobDAGName, userRecord, 
					relationsJobDependency, depJobUidSet, relationsJobStream, streamJobUidSet, isLastVersion);
			if(!(boolean)retMap.get("result")) {
				throw new JCSRuntimeException((String)retMap.get("log"));
			}
			String fileName = entityName+"_"+categoryName+"_"+jobDAGName;
			retMap.put("MainName", fileName);
			return retMap;
		}catch(Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	@Override
	public Map<String, Object> importJob(ImportFileDTO dto, Boolean isExcludeRes) {
		com.lanmeren.trinity.lib.model.User user = auth.getUser();
		Map<String, Object> userRecord = new HashMap<String, Object>();
		userRecord.put("UserUID", user.getUseruid());
		userRecord.put("UserType" , "Root".equals(user.getUsertype())?"R":"G");
		Map<String, String> diffColumnMap = new HashMap<>();
		// The diff key concatenates entity, category and name without separators, so "AB"+"C" and
		// "A"+"BC" give the same key.
		diffColumnMap.put("JOB:"+dto.getBusentityname()+dto.getCategoryname()+dto.getName(), dto.getDiffdata());
		String opt = dto.getResourceoption();
		// add online datetime
		String odt = dto.getOnlinedatetime();
		// Only a non-empty online datetime is added; a non-empty option string first gets a comma,
		// so option "x" and datetime "10:30" give "x,odt:10;30".
		if(odt != null && !odt.isEmpty()) {
			if(!opt.isEmpty()) {
				opt += ",";
			}
			// Colons in the value become semicolons, so the only colon in the entry is the one
			// after odt.
			String odtValue = odt.replaceAll(":", ";");
			opt += "odt:"+odtValue;
		}
		// Any mode other than "add", ignoring case, including null, selects "o".
		String mode = "add".equalsIgnoreCase(dto.getMode())?"a":"o";
		boolean isODep = dto.getIsoverwritedependency();
		boolean isOStream = dto.getIsoverwritestream();
		
		// A null flag counts as false here.
		boolean isOnlyDepStream = Boolean.TRUE.equals(dto.getIsonlydepandstream());
		// The only-dependency-and-stream flag is kept only when at least one overwrite flag is
		// set; with both off it is forced to false.
		if(!isODep && !isOStream) {
			isOnlyDepStream = false;
		}
		
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PROP_MODE, mode);
		properties.put(PROP_OPT, opt);
		properties.put(PROP_XMLDATA, dto.getXmldata());
		properties.put(PROP_USER_RECORD, userRecord);
		properties.put(PROP_JOB_MATCH_MODE, "name");
		properties.put(PROP_RESOURCE_MATCH_MODE, "name");
		properties.put(PROP_ENTITY_NAME, dto.getBusentityname());
		properties.put(PROP_CATEGORY_NAME, dto.getCategoryname());
		properties.put(PROP_JOB_NAME, dto.getName());
		properties.put(PROP_ONLY_STEP, false);
		properties.put(PROP_DIFF_COLUMN_MAP, diffColumnMap);
		properties.put(PROP_IP, auth.getFromIp());
		properties.put(PROP_FILE_NAME, dto.getFilename());
		// The exclusion flag and the DTO flags below are stored as given, nulls included, unlike
		// the flow and DAG imports, which convert them first.
		properties.put(PROP_IS_EXCLUDE_RESOURCE, isExcludeRes);
		properties.put(PROP_IS_RESOURCE_EXIST_IMPORT_JOB, dto.getIsresourceexistimportjob());
		properties.put(PROP_IS_OVERWRITE_DEPENDENCY, isODep);
		properties.put(PROP_IS_OVERWRITE_STREAM, isOStream);
		properties.put(PROP_IS_ONLY_DEPENDENCY_STREAM, isOnlyDepStream);
		properties.put(PROP_IS_USE_ORIGINAL_UUID, dto.getIsuseoriginaluuid());
		return importJob(properties);
	}

	/**
	 * Builds the same user record, diff entry and option string as importJob but with the "FLOW:"
	 * prefix, and passes them positionally to the inherited flow importer.
	 */
	@Override
	public Map<String, Object> importFlow(ImportFileDTO dto, Boolean isExcludeRes) {
		com.lanmeren.trinity.lib.model.User user = auth.getUser();
		Map<String, Object> userRecord = new HashMap<String, Object>();
		userRecord.put("UserUID", user.getUseruid());
		userRecord.put("UserType" , "Root".equals(user.getUsertype())?"R":"G");
		Map<String, String> diffColumnMap = new HashMap<>();
		diffColumnMap.put("FLOW:"+dto.getBusentityname()+dto.getCategoryname()+dto.getName(), dto.getDiffdata());
		String opt = dto.getResourceoption();
		// add online datetime
		String odt = dto.getOnlinedatetime();
		if(odt != null && !odt.isEmpty()) {
			if(!opt.isEmpty()) {
				opt += ",";
			}
			String odtValue = odt.replaceAll(":", ";");
			opt += "odt:"+odtValue;
		}
		String mode = "add".equalsIgnoreCase(dto.getMode())?"a":"o";
		// A null exclude flag becomes false and a null original-UUID flag becomes false, while a
		// null resource-exists flag becomes true, since only an explicit FALSE turns it off.
		return importFlow(mode,  opt,  dto.getXmldata(), userRecord, "name", "name", dto.getBusentityname(), dto.getCategoryname(), 
				dto.getName(), diffColumnMap, auth.getFromIp(), dto.getFilename(), Boolean.TRUE.equals(isExcludeRes),!Boolean.FALSE.equals(dto.getIsresourceexistimportjob()),
				Boolean.TRUE.equals(dto.getIsuseoriginaluuid()));
	}

	/**
	 * Same as importFlow but with the "DAG:" prefix and the inherited DAG importer.
	 */
	@Override
	public Map<String, Object> importJobDAG(ImportFileDTO dto, Boolean isExcludeRes) {
		com.lanmeren.trinity.lib.model.User user = auth.getUser();
		Map<String, Object> userRecord = new HashMap<String, Object>();
		userRecord.put("UserUID", user.getUseruid());
		userRecord.put("UserType" , "Root".equals(user.getUsertype())?"R":"G");
		Map<String, String> diffColumnMap = new HashMap<>();
		diffColumnMap.put("DAG:"+dto.getBusentityname()+dto.getCategoryname()+dto.getName(), dto.getDiffdata());
		String opt = dto.getResourceoption();
		// add online datetime
		String odt = dto.getOnlinedatetime();
		if(odt != null && !odt.isEmpty()) {
			if(!opt.isEmpty()) {
				opt += ",";
			}
			String odtValue = odt.replaceAll(":", ";");
			opt += "odt:"+odtValue;
		}
		String mode = "add".equalsIgnoreCase(dto.getMode())?"a":"o";
		return importDAG(mode, opt, dto.getXmldata(), userRecord, "name", "name", dto.getBusentityname(), dto.getCategoryname(), 
				dto.getName(), diffColumnMap, auth.getFromIp(), dto.getFilename(), Boolean.TRUE.equals(isExcludeRes), 
				!Boolean.FALSE.equals(dto.getIsresourceexistimportjob()), Boolean.TRUE.equals(dto.getIsuseoriginaluuid()));
	}
	
	@Override
	public Map<String, Object> importStreamJob(ImportFileDTO dto, Boolean isExcludeRes) {
		com.lanmeren.trinity.lib.model.User user = auth.getUser();
		Map<String, Object> userRecord = new HashMap<String, Object>();
		userRecord.put("UserUID", user.getUseruid());
		userRecord.put("UserType" , "Root".equals(user.getUsertype())?"R":"G");
		Map<String, String> diffColumnMap = new HashMap<>();
		// The stream diff key has no entity name, only the "STREAMJOB:" prefix, category and name.
		diffColumnMap.put("STREAMJOB:"+dto.getCategoryname()+dto.getName(), dto.getDiffdata());
		String opt = dto.getResourceoption();
		// No online datetime is added here, and a non-empty option string always ends with a
		// trailing comma.
		if(!opt.isEmpty()) {
			opt += ",";
		}
		String mode = "add".equalsIgnoreCase(dto.getMode())?"a":"o";
		
		// No overwrite-dependency, overwrite-stream or only-dependency-stream keys are put for
		// stream jobs.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PROP_MODE, mode);
		properties.put(PROP_OPT, opt);
		properties.put(PROP_XMLDATA, dto.getXmldata());
		properties.put(PROP_USER_RECORD, userRecord);
		properties.put(PROP_JOB_MATCH_MODE, "name");
		properties.put(PROP_RESOURCE_MATCH_MODE, "name");
		properties.put(PROP_ENTITY_NAME, dto.getBusentityname());
		properties.put(PROP_CATEGORY_NAME, dto.getCategoryname());
		properties.put(PROP_JOB_NAME, dto.getName());
		properties.put(PROP_ONLY_STEP, false);
		properties.put(PROP_DIFF_COLUMN_MAP, diffColumnMap);
		properties.put(PROP_IP, auth.getFromIp());
		properties.put(PROP_FILE_NAME, dto.getFilename());
		properties.put(PROP_IS_EXCLUDE_RESOURCE, isExcludeRes);
		properties.put(PROP_IS_RESOURCE_EXIST_IMPORT_JOB, dto.getIsresourceexistimportjob());
		properties.put(PROP_IS_USE_ORIGINAL_UUID, dto.getIsuseoriginaluuid());
		return importStreamJob(properties);
	}
	
	@Override
	public Map<String, Object> importStreamApi(ImportFileDTO dto, Boolean isExcludeRes) {
		com.lanmeren.trinity.lib.model.User user = auth.getUser();
		Map<String, Object> userRecord = new HashMap<String, Object>();
		userRecord.put("UserUID", user.getUseruid());
		userRecord.put("UserType" , "Root".equals(user.getUsertype())?"R":"G");
		Map<String, String> diffColumnMap = new HashMap<>();
		// Uses the "STREAMAPI:" prefix with category and name, otherwise building the same
		// properties as importStreamJob.
		diffColumnMap.put("STREAMAPI:"+dto.getCategoryname()+dto.getName(), dto.getDiffdata());
		String opt = dto.getResourceoption();
		if(!opt.isEmpty()) {
			opt += ",";
		}
		String mode = "add".equalsIgnoreCase(dto.getMode())?"a":"o";
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PROP_MODE, mode);
		properties.put(PROP_OPT, opt);
		properties.put(PROP_XMLDATA, dto.getXmldata());
		properties.put(PROP_USER_RECORD, userRecord);
		properties.put(PROP_JOB_MATCH_MODE, "name");
		properties.put(PROP_RESOURCE_MATCH_MODE, "name");
		properties.put(PROP_ENTITY_NAME, dto.getBusentityname());
		properties.put(PROP_CATEGORY_NAME, dto.getCategoryname());
		properties.put(PROP_JOB_NAME, dto.getName());
		properties.put(PROP_ONLY_STEP, false);
		properties.put(PROP_DIFF_COLUMN_MAP, diffColumnMap);
		properties.put(PROP_IP, auth.getFromIp());
		properties.put(PROP_FILE_NAME, dto.getFilename());
		properties.put(PROP_IS_EXCLUDE_RESOURCE, isExcludeRes);
		properties.put(PROP_IS_RESOURCE_EXIST_IMPORT_JOB, dto.getIsresourceexistimportjob());
		properties.put(PROP_IS_USE_ORIGINAL_UUID, dto.getIsuseoriginaluuid());
		return importStreamApi(properties);
	}
	
	/**
	 * Passes only the resource option string, the XML data and the user record to the inherited
	 * resource importer; no IP, mode or diff data is used.
	 */
	@Override
	public Map<String, Object> importResource(ImportFileDTO dto){
		com.lanmeren.trinity.lib.model.User user = this.auth.getUser();
		Map<String, Object> userRecord = new HashMap<String, Object>();
		userRecord.put("UserUID", user.getUseruid());
		userRecord.put("UserType" , "Root".equals(user.getUsertype())?"R":"G");
		return importResource(dto.getResourceoption(), dto.getXmldata(), userRecord);
	}

	/**
	 * Returns files with prefix 00 to 08 first in input order, then files 09 to 12 reordered by
	 * sortJob, then files 13 and above in input order.
	 */
	@Override
	public List<ImportFileDTO> sortJobByDependencyAndStream(List<ImportFileDTO> dtoList) {
		
		List<ImportFileDTO> retList = new ArrayList<ImportFileDTO>();
		List<ImportFileDTO> list1 = new ArrayList<ImportFileDTO>();
		List<ImportFileDTO> list2 = new ArrayList<ImportFileDTO>();
		List<ImportFileDTO> list3 = new ArrayList<ImportFileDTO>();
		for(ImportFileDTO dto:dtoList) {
			String fileName = dto.getFilename();
			// The first two characters of the file name are parsed as an integer, so a name
			// shorter than two characters or not starting with a number throws.
			Integer index = Integer.valueOf(fileName.substring(0, 2));
			if(index < 9) {// 00~08
				list1.add(dto);
			}else if(index != 9 && index != 10 && index != 11 && index != 12) {
				if(index > 9 && index != 11 && index != 12) {
					list3.add(dto);
				}
			}else { // 9, 10,11,12
				// Prefixes 09, 10, 11 and 12 are the ones whose order depends on dependencies and
				// streams.
				list2.add(dto);
			}
		}
		retList.addAll(list1);
		retList.addAll(sortJob(list2));
		retList.addAll(list3);
		return retList;
	}
	/**
	 * Builds, for each file, the lists of jobs its main job depends on and streams from, then
	 * places files pass by pass once all of those jobs are placed, like a topological sort. For
	 * example, with A depending on B and input order A, B, the first pass skips A and places B,
	 * and the second pass places A, giving B, A.
	 */
	private List<ImportFileDTO> sortJob(List<ImportFileDTO> dtoList) {

		List<ImportFileDTO> retList = new ArrayList<ImportFileDTO>();
		Map<String, List<String>> depMap = new HashMap<String, List<String>>();
		Map<String, List<String>> streamMap = new HashMap<String, List<String>>();
		// Insertion order is kept, so placeable jobs and leftover jobs keep their input order; a
		// later file with the same key replaces the earlier entry.
		Map<String, ImportFileDTO> jobFileMap = new LinkedHashMap<>();
		for(ImportFileDTO dto:dtoList) {
			// get data
			String busEntityName = dto.getBusentityname();
			String categoryName = dto.getCategoryname();
			String name = dto.getName();
			String xmlData = dto.getXmldata();
			// Jobs are identified across files by entity, category and name, for example
			// "Sales::Daily::Load", since UIDs in the XML are mapped to names.
			String key = busEntityName+"::"+categoryName+"::"+name;
			ImportXMLUtil util = new ImportXMLUtil(xmlData);
			jobFileMap.put(key, dto);
			Map<String, Map<String, String>> fullNameMap = util.getJobNameMap();
			for(Map.Entry<String, List<TableVO>> entry:util.getJobTables().entrySet()) {
				String uid = entry.getKey();
				// Only the main job's tables add edges; other jobs carried in the same XML are
				// ignored.
				if(!util.isMainJob(uid)) {
					continue;
				}
				List<TableVO> tables = entry.getValue();
				TableVO depJobTable = getTableVO("JobDependencyRule", tables);
				if(depJobTable != null) {
					List<RowVO> rows = depJobTable.getRow();
					if(rows != null) {
						for(RowVO row:rows) {
							// The dependency UID is turned into a full name through the XML's job
							// name map so it can match another file's key.
							String depJobUid = row.getMapColumns().get("depjobuid");
							Map<String, String> targetJobName = fullNameMap.get(depJobUid);
							String bName = targetJobName.get("BusEntityName");
							String cName = targetJobName.get("CategoryName");
							String jName = targetJobName.get("JobName");
							List<String> list = depMap.get(key);
							if(list == null) {
								list = new ArrayList<String>();
								depMap.put(key, list);
							}
							list.add(bName+"::"+cName+"::"+jName);
						}
					}
				}
				// Stream rows add edges the same way as dependency rows, but into streamMap.
				TableVO streamJobTable = getTableVO("JobStream", tables);
				if(streamJobTable != null) {
					List<RowVO> rows = streamJobTable.getRow();
					if(rows != null) {
						for(RowVO row:rows) {
							String streamJobUid = row.getMapColumns().get("streamjobuid");
							Map<String, String> targetJobName = fullNameMap.get(streamJobUid);
							String bName = targetJobName.get("BusEntityName");
							String cName = targetJobName.get("CategoryName");
							String jName = targetJobName.get("JobName");
							List<String> list = streamMap.get(key);
							if(list == null) {
								list = new ArrayList<String>();
								streamMap.put(key, list);
							}
							list.add(bName+"::"+cName+"::"+jName);
						}
					}
				}
			}
		}
		// Counts distinct keys, which the loop compares against the number of placed files.
		int totleJob = jobFileMap.size();
		Set<String> keySet = new LinkedHashSet<String>(jobFileMap.keySet());
		// Drops references to jobs not in this batch, so a dependency on a job already in the
		// system never blocks placement.
		depMap = filterMapInKey(depMap,keySet);
		streamMap = filterMapInKey(streamMap,keySet);
		// Keys placed so far; a job is placed once every key in its lists is in here.
		List<String> finishKey = new ArrayList<String>();
		// repeatedly take jobs whose dependencies and streams are already placed, until a pass places none
		while(totleJob != retList.size()) {
			Set<String> removeSet = new HashSet<String>();
			// A key placed earlier in the same pass already counts, so a chain in input order is
			// placed in one pass.
			for(String key : keySet) {
				List<String> depList = depMap.get(key);
				List<String> streamList = streamMap.get(key);
				// Jobs with no edges are placed at once.
				if(depList == null && streamList == null) {
					retList.add(jobFileMap.remove(key));
					removeSet.add(key);
					finishKey.add(key);
					continue;
				}
				if(depList != null && streamList == null ) {
					// A list emptied by filterMapInKey is non-null, and containsAll on an empty
					// list is true, so such a job is placed.
					if(finishKey.containsAll(depList)) {
						retList.add(jobFileMap.remove(key));
						removeSet.add(key);
						finishKey.add(key);
					}
					continue;
				}
				if(depList == null && streamList != null ) {
					if(finishKey.containsAll(streamList)) {
						retList.add(jobFileMap.remove(key));
						removeSet.add(key);
						finishKey.add(key);
					}
					continue;
				}
				if(depList != null && streamList != null ) {
					if(finishKey.containsAll(depList) && finishKey.containsAll(streamList)) {
						retList.add(jobFileMap.remove(key));
						removeSet.add(key);
						finishKey.add(key);
					}
				}
			}
			// Keys are removed only after the loop, because removing from keySet while iterating
			// over it would throw ConcurrentModificationException.
			keySet.removeAll(removeSet);
			// A pass that places nothing means the rest wait on each other or on themselves, so
			// looping again would never end.
			if(removeSet.isEmpty()) {
				break;
			}
		}
		// jobs that could not be placed (cycles or self dependencies) keep their original order at the end
		retList.addAll(jobFileMap.values());
		return retList;
	}

    /**
     * Returns the first table whose name equals tableName exactly, or null when none matches.
     */
    public TableVO getTableVO(String tableName, List<TableVO> jobTableList) {
        for (TableVO table : jobTableList) {
            if (tableName.equals(table.getTableName()))
                return table;
        }
        return null;
    }
    
	/**
	 * Returns a new map with the same keys, where each list keeps only the values found in keySet,
	 * in their order; a key is kept even if its list ends up empty.
	 */
	private Map<String, List<String>> filterMapInKey(Map<String, List<String>> srcData, Set<String> keySet){
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		for(Map.Entry<String, List<String>> entry:srcData.entrySet()) {
			String key = entry.getKey();
			List<String> srcList = entry.getValue();
			List<String> newList = new ArrayList<String>();
			for(String value:srcList) {
				if(keySet.contains(value)) {
					newList.add(value);
				}
			}
			retMap.put(key, newList);
		}
		return retMap;
	}
	
	/**
	 * Reads the stream job record first so the main name, UID plus "_" plus jobname, is built
	 * before the inherited export runs.
	 */
	@Override
	public Map<String, Object> exportStreamJob(String streamJobUid,boolean isLastVersion) {
		Map<String, Object> record = this.dbStreamJob.getRecord(streamJobUid);
		String jobname = (String)record.get("jobname");
		String fileName = streamJobUid+"_"+jobname;
		// super is named here because this class overrides the method, so an unqualified call
		// would call itself.
		Map<String, Object> retMap = super.exportStreamJob(streamJobUid,isLastVersion);
		if(!(boolean)retMap.get("result")) {
			throw new JCSRuntimeException((String)retMap.get("log"));
		}
		retMap.put("MainName", fileName);
		return retMap;
	}
	/**
	 * The connection is used only to read the API record; the inherited export is called without
	 * it.
	 */
	@Override
	public Map<String, Object> exportStreamApi(String streamApiUid) {
		try(Connection con = ConnectionUtil.getConnection()){
			// get api record
			Map<String, Object> record = this.dbStreamApi.get(con, streamApiUid);
			String apiname = (String)record.get("apiname");
			String fileName = streamApiUid+"_"+apiname;
			Map<String, Object> retMap = super.exportStreamApi(streamApiUid);
			if(!(boolean)retMap.get("result")) {
				throw new JCSRuntimeException((String)retMap.get("log"));
			}
			retMap.put("MainName", fileName);
			return retMap;
		}catch(SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
}
