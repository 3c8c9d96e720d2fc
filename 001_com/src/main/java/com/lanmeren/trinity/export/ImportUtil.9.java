package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBExcludeFrequency;
import com.lanmeren.trinity.db.IDBExcludeFrequencyList;
import com.lanmeren.trinity.db.IDBFreqExclude;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobDAGExclude;
import com.lanmeren.trinity.db.IDBJobExclude;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobFlowExclude;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBExcludeFrequency;
import com.lanmeren.trinity.db.impl.DBExcludeFrequencyList;
import com.lanmeren.trinity.db.impl.DBFreqExclude;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobDAGExclude;
import com.lanmeren.trinity.db.impl.DBJobExclude;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobFlowExclude;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports resource records over the shared connection, matching them to existing ones either by
 * UUID or by name, and builds a text log from the result of each step.
 */
public class ImportUtil {
	

	/**
	 * Cached log message per key, such as "Alias" plus a business entity UID, which is returned
	 * again when the same key comes up a second time.
	 */
	protected Map<String, String> resourceObjectMsg = new HashMap<String, String>(); 

	/**
	 * Keys already handled in insert mode. These are kept apart from alreadyUpdate, so a key seen
	 * in one mode is not treated as done in the other.
	 */
	protected List<String> alreadyInsert = new ArrayList<String>();
	
	protected List<String> alreadyUpdate = new ArrayList<String>();
	
	protected IDBBusEntity dbBusEntity = new DBBusEntity();
	
	protected IDBJobCategory dbJobCategory = new DBJobCategory();
	
	protected IDBJob dbJob = new DBJob();
	
	protected IDBJobFlow dbJobFlow = new DBJobFlow();
	
	protected IDBJobDAG dbJobDAG = new DBJobDAG();

	protected IDBFrequency dbFrequency = new DBFrequency();

	protected IDBExcludeFrequency dbExcludeFrequency = new DBExcludeFrequency();

	protected IDBExcludeFrequencyList dbExcludeFrequencyList = new DBExcludeFrequencyList();
	
	protected IDBJobExclude dbJobExclude = new DBJobExclude();
	
	protected IDBJobFlowExclude dbJobFlowExclude = new DBJobFlowExclude();
	
	protected IDBJobDAGExclude dbJobDAGExclude = new DBJobDAGExclude();
	
	protected IDBFreqExclude dbFreqExclude = new DBFreqExclude();

	protected Connection con;
		
	protected boolean isResourceByUUID;
	
	protected CheckAccessRight accessRight;

	/**
	 * Makes sure the missing alias permission message is reported once per instance, not once per
	 * business entity.
	 */
	private boolean isFirstImportResAlias = true;

	/**
	 * @Title: overwriteExcludeFrequency
	 * @Description: 
	 *        if exclude frequency exist, remove old exclude frequency first, then insert exclude frequency
	 * @param tables
	 * @param uid
	 * @param resourceUtil
	 * @param opt
	 * @return
	 * 		import log message, or an empty string on a database error
	 */
	private String overwriteExcludeFrequency(List<TableVO> tables, String uid, ImportXMLUtil resourceUtil,
			OptionSetting opt) {
		// This one map is reused for every lookup below. Each lookup after the first clears it, so
		// record.size() == 0 means only that the latest lookup found nothing.
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			
			// get exclude frequency name 
			String name = "";
			// If no ExcludeFrequency table is present, name stays "" and the log messages show
			// empty brackets.
			Map<String,Map<String,String>> fileJobNameMap = resourceUtil.getJobNameMap();
			for ( TableVO table: tables ) {
				String tableName = table.getTableName();
				if ("ExcludeFrequency".equals(tableName)) {
					name =  ((RowVO) table.getRow().get(0)).getMapColumns().get("excludefrequencyname");
					break;
				}
			}
			
			// get existing exclude frequency, if not exists, return
			String targetUid = "";
			// In UUID mode, the file's UIDs are used as they are. In name mode, each apply target
			// is resolved to the local UID through entity, then category, then object name.
			if ( isResourceByUUID ) {
				dbExcludeFrequency.getRecord(con, uid, record);
				if ( record.size() == 0 ) {
					return "\t-Exclude frequency [" + name + "] does not exist, can not be overwrite.\n";
				}
				targetUid = uid;
				
				// if uuid option, check job、flow、dag、frequency which apply need to import
				for ( TableVO table: tables ) {
					String tableName = table.getTableName();
					if ("JobExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String jobuid = row.getMapColumns().get("jobuid");
							record.clear();
							dbJob.getRecord(con, jobuid, record);
							if ( record.size() == 0 ) {
								Map<String,String> nameMap = fileJobNameMap.get(jobuid);
								String bName = nameMap.get("BusEntityName");
								String cName = nameMap.get("CategoryName");
								String jName = nameMap.get("JobName");

								// The file UID is recorded so the insert loop skips this apply row
								// rather than inserting a reference to a missing job.
								continueUIDList.add(jobuid);
								applyLog.append("\t-Apply job [" + bName + "::" + cName + "::" + jName + "] not exist.\n");
							}
						}
					} else if ("JobFlowExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String flowuid = row.getMapColumns().get("jobflowuid");
							record.clear();
							dbJobFlow.getRecord(con, flowuid, record);
							if ( record.size() == 0 ) {

								Map<String,String> nameMap = fileJobNameMap.get(flowuid);
								String bName = nameMap.get("BusEntityName");
								String cName = nameMap.get("CategoryName");
								String jName = nameMap.get("JobName");


								continueUIDList.add(flowuid);
								applyLog.append("\t-Apply Flow [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
							}
						}
					} else if ("JobDAGExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String daguid = row.getMapColumns().get("jobdaguid");
							record.clear();
							dbJobDAG.getRecord(con, daguid, record);
							if ( record.size() == 0 ) {

								Map<String,String> nameMap = fileJobNameMap.get(daguid);
								String bName = nameMap.get("BusEntityName");
								String cName = nameMap.get("CategoryName");
								String jName = nameMap.get("JobName");

								continueUIDList.add(daguid);
								applyLog.append("\t-Apply DAG [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
							}
						}
					} else if ("FreqExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String frequid = row.getMapColumns().get("frequencyuid");
							String freqName = row.getMapColumns().get("frequencyname");
							record.clear();
							dbFrequency.getRecord(con, frequid, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(frequid);
								applyLog.append("\t-Apply Frequency [" + freqName + "] not exist.\n");
							}
						}
					} 
				}
				
			} else {
				record.clear();
				dbExcludeFrequency.getRecordByName(con, name, record);
				if ( record.size() == 0 ) {
					return "\t-Exclude frequency [" + name + "] does not exist, can not be overwrite.\n";
				}
				// In name mode the existing record's UID becomes the target, and it can differ
				// from the UID in the file.
				targetUid = record.get("ExcludeFrequencyUID").toString();
				
				// if name option, check entity、category、job、flow、dag、frequency which apply need to import
				for ( TableVO table: tables ) {
					String tableName = table.getTableName();
					if ("JobExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String jobuid = row.getMapColumns().get("jobuid");

							Map<String,String> nameMap = fileJobNameMap.get(jobuid);
							String bName = nameMap.get("BusEntityName");
							String cName = nameMap.get("CategoryName");
							String jName = nameMap.get("JobName");

							record.clear();
							dbBusEntity.getRecordByName(con, bName, record);
							if ( record.size() == 0 ) {
								// Any missing link in the entity, category and job chain skips the
								// row. The row keeps its file UID, and that is the value the
								// insert loop checks against continueUIDList.
								continueUIDList.add(jobuid);
								applyLog.append("\t-Apply job [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String entityUid = (String)record.get("BusEntityUID");
							
							record.clear();
							dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(jobuid);
								applyLog.append("\t-Apply job [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String cateUid = (String)record.get("CategoryUID");
							
							record.clear();
							dbJob.getRecordByNameInCategory(con, cateUid, jName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(jobuid);
								applyLog.append("\t-Apply job [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String dbJobUid=(String)record.get("JobUID");
							// Only resolved rows are rewritten to the local UID, so skipped rows
							// and inserted rows never share a UID value.
							row.getMapColumns().put("jobuid", dbJobUid);
						}
					} else if ("JobFlowExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String flowuid = row.getMapColumns().get("jobflowuid");

							Map<String,String> nameMap = fileJobNameMap.get(flowuid);
							String bName = nameMap.get("BusEntityName");
							String cName = nameMap.get("CategoryName");
							String jName = nameMap.get("JobName");

							record.clear();
							dbBusEntity.getRecordByName(con, bName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(flowuid);
								applyLog.append("\t-Apply flow [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String entityUid = (String)record.get("BusEntityUID");
							
							record.clear();
							dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(flowuid);
								applyLog.append("\t-Apply flow [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String cateUid = (String)record.get("CategoryUID");
							
							record.clear();
							dbJobFlow.getRecordByNameInCategory(con, cateUid, jName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(flowuid);
								applyLog.append("\t-Apply flow [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String dbJobFlowUid=(String)record.get("JobFlowUID");
							row.getMapColumns().put("jobflowuid", dbJobFlowUid);
						}
					} else if ("JobDAGExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String daguid = row.getMapColumns().get("jobdaguid");


							Map<String,String> nameMap = fileJobNameMap.get(daguid);
							String bName = nameMap.get("BusEntityName");
							String cName = nameMap.get("CategoryName");
							String jName = nameMap.get("JobName");

							record.clear();
							dbBusEntity.getRecordByName(con, bName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(daguid);
								applyLog.append("\t-Apply DAG [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String entityUid = (String)record.get("BusEntityUID");
							
							record.clear();
							dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(daguid);
								applyLog.append("\t-Apply DAG [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String cateUid = (String)record.get("CategoryUID");
							
							record.clear();
							dbJobDAG.getRecordByNameInCategory(con, cateUid, jName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(daguid);
								applyLog.append("\t-Apply DAG [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String dbJobDAGUid=(String)record.get("JobDAGUID");
							row.getMapColumns().put("jobdaguid", dbJobDAGUid);
						}
					} else if ("FreqExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String freqName = row.getMapColumns().get("frequencyname");
							String frequid = row.getMapColumns().get("frequencyuid");

							record.clear();
							// Frequencies are matched only by name, with no entity or category
							// level.
							dbFrequency.getRecordByName(con, freqName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(frequid);
								applyLog.append("\t-Apply frequency [" + freqName + "] not exist.\n");
								continue;
							}
							String dbFreqUid = (String)record.get("FrequencyUID");
							row.getMapColumns().put("frequencyuid", dbFreqUid);
						}
					}
				}
			}
			
			// The old record and all its child rows are deleted before the file's rows are
			// inserted. A failure here is only printed, and the insert loop still runs.
			try {
				// delete old exclude frequency
				dbExcludeFrequency.delete(con, targetUid);
				dbExcludeFrequencyList.deleteByExcludeFreq(con, targetUid);
				dbJobExclude.deleteByExcludeFreq(con, targetUid);
				dbJobFlowExclude.deleteByExcludeFreq(con, targetUid);
				dbJobDAGExclude.deleteByExcludeFreq(con, targetUid);
				dbFreqExclude.deleteByExcludeFreq(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// insert new exclude frequency
			for ( TableVO table: tables ) {
				String tablename = table.getTableName();
				for ( RowVO row: table.getRow() ) {
					Map<String, String> columnMap = row.getMapColumns();
					
					// Rows whose target was not found in either mode are left out. Every other
					// row, including the ExcludeFrequency row itself, is inserted.
					if ( 
							("JobExclude".equals(tablename) && continueUIDList.contains(columnMap.get("jobuid")))
							|| ("JobFlowExclude".equals(tablename) && continueUIDList.contains(columnMap.get("jobflowuid")))
							|| ("JobDAGExclude".equals(tablename) && continueUIDList.contains(columnMap.get("jobdaguid")))
							|| ("FreqExclude".equals(tablename) && continueUIDList.contains(columnMap.get("frequencyuid")))
							) {
						continue;
					}
					
					// frequencyname is read only for the lookup and the log above. It is removed
					// before the row is inserted.
					if ( "FreqExclude".equals(tablename) ) {
						columnMap.remove("frequencyname");
					}
					// point the row at the target exclude frequency
					if (columnMap.get("excludefrequencyuid") != null) {
						columnMap.put("excludefrequencyuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			// The success line comes first, followed by one line for each apply target that was
			// skipped.
			return "\t+Exclude frequency [" + name + "] overwrite success.\n" + applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// An SQLException during the lookups gives an empty log. The deletes and inserts are not
		// reached in that case.
		return "";
	}
	
	/**
	 * Imports the aliases of one business entity under the alias mode, and returns that entity's
	 * log text, cached per entity.
	 */
	public String checkAliasResource(ImportXMLUtil resourceUtil, OptionSetting opt,String busEntityUid){
		StringBuffer sb = new StringBuffer();
		// Work is refused only when the user has neither add nor modify rights. The first refusal
		// returns the message, and later ones return "".
		if(!accessRight.checkAddRight("function-aliasref")&& !accessRight.checkModifyRight("function-aliasref")){

			if(isFirstImportResAlias){
				
				isFirstImportResAlias = false;
				return "\t-You don't have permission to add/update alias.\n";
			}
			return "";
		}
		Integer type = opt.getAliasMode();
		List<TableVO> tables = resourceUtil.getAlias(busEntityUid);
		if(OptionSetting.OVERWRITE == type){

			// Overwrite and update share the alreadyUpdate list. An entity already handled in
			// either mode returns its cached message without importing again.
			if(alreadyUpdate.contains("Alias"+busEntityUid))
				return resourceObjectMsg.get("Alias"+busEntityUid);
			sb.append(overwriteAlias(tables, busEntityUid));
			alreadyUpdate.add("Alias"+busEntityUid);



		}else if(OptionSetting.UPDATE == type){

			if(alreadyUpdate.contains("Alias"+busEntityUid))
				return resourceObjectMsg.get("Alias"+busEntityUid);
			sb.append(updateAlias(tables, busEntityUid));
			alreadyUpdate.add("Alias"+busEntityUid);


		}else if(OptionSetting.NO_CHANGE == type){
			// In no-change mode nothing is cached or marked, so every call returns "".
			return "";
		}else{

			// Any mode value other than overwrite, update or no-change is treated as insert.
			if(alreadyInsert.contains("Alias"+busEntityUid))
				return resourceObjectMsg.get("Alias"+busEntityUid);
			sb.append(insertAlias(tables, busEntityUid));
			alreadyInsert.add("Alias"+busEntityUid);



		}
		// The message is cached so that later calls for the same entity return the same text.
		resourceObjectMsg.put("Alias"+busEntityUid, sb.toString());

		return sb.toString();
	}

}
