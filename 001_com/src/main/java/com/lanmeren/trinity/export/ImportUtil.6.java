package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobDependencyRule;
import com.lanmeren.trinity.db.IDBJobStream;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBMutexCategory;
import com.lanmeren.trinity.db.IDBMutexJob;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBWorkingCalendar;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobDependencyRule;
import com.lanmeren.trinity.db.impl.DBJobStream;
import com.lanmeren.trinity.db.impl.DBMutex;
import com.lanmeren.trinity.db.impl.DBMutexCategory;
import com.lanmeren.trinity.db.impl.DBMutexJob;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBWorkingCalendar;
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

public class ImportUtil {

	/**
	 * Maps a mutex uid from the import file to the uid used in the target database, filled when
	 * the name matches an existing mutex or the file's uid is already taken.
	 */
	protected Map<String, String> mutexUidReplaceMap = new HashMap<String, String>();

	protected IDBBusEntity dbBusEntity = new DBBusEntity();
	protected IDBJobCategory dbJobCategory = new DBJobCategory();
	protected IDBJob dbJob = new DBJob();
	protected IDBConnection dbConnection = new DBConnection();
	protected IDBDomain dbDomain = new DBDomain();
	protected IDBFileSource dbFileSource = new DBFileSource();
	protected IDBFrequency dbFrequency = new DBFrequency();
	protected IDBWorkingCalendar dbWorkingCalendar = new DBWorkingCalendar();
	protected IDBObjectAlias dbObjectAlias = new DBObjectAlias();
	protected IDBJobDependencyRule dbJobDependencyRule = new DBJobDependencyRule();
	protected IDBJobStream dbJobStream = new DBJobStream();
	protected IDBMutex dbMutex = new DBMutex();
	protected IDBMutexJob dbMutexJob = new DBMutexJob();
	protected IDBMutexCategory dbMutexCategory = new DBMutexCategory();
	
	protected Connection con;

	protected boolean isResourceByUUID;
	protected CheckAccessRight accessRight;

	private boolean isFirstImportResMutex = true;// to report the missing mutex
													// permission only once

	public String filesourceAliasIsExist(String busEntityUid, String aliasName) {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		try {
			dbObjectAlias.getFileSourceRecords(con, busEntityUid, records);
			if (records.size() == 0) {
				return null;
			}
			for (Map<String, Object> record : records) {
				String dbAliasName = (String) record.get("aliasname");
				String dbFilesourceUid = (String) record.get("objectuid");

				if (aliasName.trim().equals(dbAliasName.trim()))
					return dbFilesourceUid;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tells whether the entity has a connection alias with this trimmed name; a query failure also
	 * yields false.
	 */
	public boolean connectionAliasIsExist(String busEntityUid, String aliasName) {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		try {
			dbObjectAlias.getConnectionRecords(con, busEntityUid, records);
			if (records.size() == 0) {
				return false;
			}
			for (Map<String, Object> record : records) {
				String dbAliasName = (String) record.get("aliasname");

				if (aliasName.trim().equals(dbAliasName.trim()))
					return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getTargetConnNameByAlias(String busEntityUid, String srcAliasName) {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		String targetUid = "";
		try {
			dbObjectAlias.getConnectionRecords(con, busEntityUid, records);
			/* search global firstly */
			for (Map<String, Object> rec : records) {
				String parentUid = (String) rec.get("parentuid");
				String aliasName = (String) rec.get("aliasname");
				String objectuid = (String) rec.get("objectuid");
				// The second loop runs after this one and overwrites targetUid, so a non-global
				// alias beats a global alias of the same name; within each loop the last matching
				// record wins.
				if ("global".equals(parentUid.trim()) && srcAliasName.trim().equals(aliasName.trim())) {
					targetUid = objectuid;
				}
			}

			/* search unglobal next */
			for (Map<String, Object> rec : records) {
				String parentUid = (String) rec.get("parentuid");
				String aliasName = (String) rec.get("aliasname");
				String objectuid = (String) rec.get("objectuid");
				if (!"global".equals(parentUid.trim()) && srcAliasName.trim().equals(aliasName.trim())) {
					targetUid = objectuid;
				}
			}

			Map<String, Object> record = new HashMap<String, Object>();
			// If no alias matched, targetUid is still the empty string when it is passed to the
			// lookup.
			dbConnection.getRecord(con, targetUid, record);
			String connName = (String) record.get("ConnectionName");
			return connName;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The name is looked up untrimmed; null means no connection with that name or a failed query.
	 */
	public String getTargetConnectionType(String connName) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			dbConnection.getRecordByName(con, connName, record);
			if (record.size() == 0)
				return null;
			String targetType = (String) record.get("ConnectionType");
			return targetType;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the uid of the domain found by name; failing that, returns the given uid only if a
	 * domain with that uid exists; otherwise returns null.
	 */
	public String domainIsExist(String domainUid, String domainName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();

			/* first search by name */
			dbDomain.getRecordByName(con, domainName.trim(), record);
			if (record.size() != 0)
				return (String) record.get("DomainUID");
			record.clear();
			/* search by uid again */
			dbDomain.getRecord(con, domainUid, record);
			if (record.size() == 0)
				return null;
			return domainUid;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The name-lookup methods below trim the name and return null both when no record is found and
	 * when the query fails.
	 */
	public String frequencyIsExist(String frequencyName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbFrequency.getRecordByName(con, frequencyName.trim(), record);
			if (record.size() == 0)
				return null;
			return (String) record.get("FrequencyUID");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String filesourceIsExist(String fsName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbFileSource.getRecordByName(con, fsName.trim(), record);
			if (record.size() == 0)
				return null;
			return (String) record.get("FileSourceUID");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String connectionIsExist(String connName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbConnection.getRecordByName(con, connName.trim(), record);
			if (record.size() == 0)
				return null;
			return (String) record.get("ConnectionUID");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String workingCalendarIsExist(String wcName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbWorkingCalendar.getRecordByName(con, wcName.trim(), record);
			if (record.size() == 0)
				return null;
			return (String) record.get("WCalendarUID");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Database errors in these delete helpers are swallowed, so a failed delete is not reported to
	 * the caller.
	 */
	public void deleteDependency(String jobUid, String depJobUid) {
		try {
			dbJobDependencyRule.delete(con, jobUid, depJobUid);
		} catch (SQLException e) {
			// do nothing now
		}
	}

	public void deleteJobStream(String jobUid, String streamJobUid) {
		try {
			dbJobStream.delete(con, jobUid, streamJobUid);
		} catch (SQLException e) {
			// do nothing now
		}
	}

	public void deleteMutexJob(String jobUid) {
		try {
			dbMutexJob.deleteByJobUid(con, jobUid);
		} catch (SQLException e) {
			// do nothing now
		}
	}

	/**
	 * mutex message
	 */
	protected Map<String, String> resourceObjectMsg = new HashMap<String, String>();

	protected List<String> alreadyInsert = new ArrayList<String>();

	protected List<String> alreadyUpdate = new ArrayList<String>();

	public String checkMutexResource(ImportXMLUtil resourceUtil, OptionSetting opt, String mutexUid) {
		StringBuffer sb = new StringBuffer();

		// Without the admin role nothing is written, and the refusal text is returned on the first
		// call only; later calls return an empty string so the report does not repeat it.
		if (!accessRight.isAdminRole()) {
			if (isFirstImportResMutex) {
				isFirstImportResMutex = false;
				return "\t-You don't have permission to add/update mutex.\n";
			} else {
				return "";
			}
		}

		Integer type = opt.getMutexMode();

		List<TableVO> tables = resourceUtil.getMutex(mutexUid);

		// Each mutex is processed at most once per mode; a repeat call returns the message cached
		// under the key "Mutex" + uid rather than touching the database again.
		if (OptionSetting.OVERWRITE == type) {
			if (alreadyUpdate.contains("Mutex" + mutexUid)) {
				return resourceObjectMsg.get("Mutex" + mutexUid);
			}
			sb.append(overwriteMutex(tables, mutexUid, resourceUtil, opt));
			alreadyUpdate.add("Mutex" + mutexUid);
		} else if (OptionSetting.NO_CHANGE == type) {
			return "";
		} else {
			if (alreadyInsert.contains("Mutex" + mutexUid)) {
				return resourceObjectMsg.get("Mutex" + mutexUid);
			}
			sb.append(insertMutex(tables, mutexUid, resourceUtil, opt));
			alreadyInsert.add("Mutex" + mutexUid);
		}
		resourceObjectMsg.put("Mutex" + mutexUid, sb.toString());
		return sb.toString();

	}

	/**
	 * insert mutex
	 */
	private String insertMutex(List<TableVO> tables, String uid, ImportXMLUtil resourceUtil, OptionSetting opt) {
		Map<String, Object> record = new HashMap<String, Object>();

		try {
			String name = "";
			String mutexuid = "";
			// Stays "Mutex" when the file has no MutexCategory table, and is then written into any
			// row carrying a mutexcategoryuid column.
			String mutCateUid = "Mutex";
			String tablename = "";
			String bName = "";
			String cName = "";
			String jName = "";

			Map<String, Map<String, String>> fileJobNameMap = resourceUtil.getJobNameMap();
			// In UUID mode the file's uids are kept as they are: the mutex uid must be unused and
			// every referenced job uid must already exist.
			if (isResourceByUUID) {
				// check uuid exist
				dbMutex.getRecordByUid(con, uid, record);
				if (record.size() != 0) {
					name = record.get("MutexName").toString();
					return "\t-Mutex [" + name + "] already exist, can not be add.\n";
				}
				// check job uuid exist
				for (TableVO table : tables) {
					tablename = table.getTableName();
					if ("Mutex".equals(tablename)) {
						// Only the first row of the Mutex table supplies the name used in messages
						// and in the duplicate-name check.
						name = table.getRow().get(0).getMapColumns().get("mutexname");
					} else if ("MutexJob".equals(tablename)) {
						for (RowVO row : table.getRow()) {
							String jobuid = row.getMapColumns().get("jobuid");
							record.clear();
							dbJob.getRecord(con, jobuid, record);
							if (record.size() == 0) {
								// The file's job name map is used only to word the error message.
								Map<String, String> nameMap = fileJobNameMap.get(jobuid);
								bName = nameMap.get("BusEntityName");
								cName = nameMap.get("CategoryName");
								jName = nameMap.get("JobName");
								return "\t-Mutex [" + name + "] can not be add, Because job [" + bName + "::" + cName
										+ "::" + jName + "] not exist.\n";
							}
						}
					}
				}
				// check resource name exist
				record.clear();
				dbMutex.getRecordByName(con, name, record);
				if (record.size() != 0) {
					return "\t-Mutex [" + name + "] name duplicate, can not be add.\n";
				}
				mutexuid = uid;
			} else {
				// check job name
				for (TableVO table : tables) {
					tablename = table.getTableName();
					if ("Mutex".equals(tablename)) {
						name = table.getRow().get(0).getMapColumns().get("mutexname");
						mutexuid = table.getRow().get(0).getMapColumns().get("mutexuid");
					} else if ("MutexJob".equals(tablename)) {
						for (RowVO row : table.getRow()) {
							String jobuid = row.getMapColumns().get("jobuid");
							Map<String, String> nameMap = fileJobNameMap.get(jobuid);
							bName = nameMap.get("BusEntityName");
							cName = nameMap.get("CategoryName");
							jName = nameMap.get("JobName");
							// check buisness entity
							record.clear();
							dbBusEntity.getRecordByName(con, bName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be add, Because job [" + bName + "::" + cName
										+ "::" + jName + "] not exist.\n";
							}
							String entityUid = (String) record.get("BusEntityUID");
							// check job category
							record.clear();
							dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be add, Because job [" + bName + "::" + cName
										+ "::" + jName + "] not exist.\n";
							}
							String cateUid = (String) record.get("CategoryUID");
							// check job
							record.clear();
							dbJob.getRecordByNameInCategory(con, cateUid, jName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be add, Because job [" + bName + "::" + cName
										+ "::" + jName + "] not exist.\n";
							}
							String dbJobUid = (String) record.get("JobUID");
							// Rewrites the row in place so the insert below stores the target
							// database's job uid rather than the one from the file.
							row.getMapColumns().put("jobuid", dbJobUid);
						}
					} else if ("MutexCategory".equals(tablename)) {
						Map<String, String> columnMap = table.getRow().get(0).getMapColumns();
						mutCateUid = columnMap.get("mutexcategoryuid");
						String mutCateName = columnMap.get("mutexcategoryname");
						record.clear();
						// A category with the same name is reused by its uid; failing that, a
						// fresh UUID is generated only when the file's uid already belongs to
						// another category.
						dbMutexCategory.getRecordByName(con, mutCateName, record);
						if (record.size() != 0) {
							mutCateUid = (String) record.get("MutexCategoryUID");
						} else {
							record.clear();
							dbMutexCategory.getRecord(con, mutCateUid, record);
							if (record.size() != 0) {
								mutCateUid = UUID.randomUUID().toString();
							}
						}

					}
				}
				// check resource name exist
				record.clear();
				dbMutex.getRecordByName(con, name, record);
				if (record.size() != 0) {
					String targetMutexUID = record.get("MutexUID").toString();
					// Later references to this file uid are redirected to the existing mutex even
					// though this insert is refused.
					mutexUidReplaceMap.put(uid, targetMutexUID);
					return "\t-Mutex [" + name + "] already exist, can not be add.\n";
				}
				// check resource uid exist
				record.clear();
				dbMutex.getRecordByUid(con, mutexuid, record);
				if (record.size() != 0) {
					// The name is free but the uid is taken, so the mutex is inserted under a new
					// UUID and the replace map records the change.
					String newMutUid = UUID.randomUUID().toString();
					mutexUidReplaceMap.put(mutexuid, newMutUid);
					mutexuid = newMutUid;
				}
			}
			// insert into db
			for (TableVO table : tables) {
				tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					// Only columns the row already has are rewritten; rows without a mutexuid or
					// mutexcategoryuid column are inserted as read.
					if (columnMap.get("mutexuid") != null)
						columnMap.put("mutexuid", mutexuid);
					if (columnMap.get("mutexcategoryuid") != null)
						columnMap.put("mutexcategoryuid", mutCateUid);
					// Rows already present in the target are skipped, so a shared category row is
					// not inserted twice.
					if (!checkRecordIsExist(tablename, columnMap)) {
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Mutex [" + name + "] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * overwrite mutex resource
	 */
	private String overwriteMutex(List<TableVO> tables, String uid, ImportXMLUtil resourceUtil, OptionSetting opt) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String name = "";
			String tablename = "";
			String bName = "";
			String cName = "";
			String jName = "";
			Map<String, Map<String, String>> fileJobNameMap = resourceUtil.getJobNameMap();
			// get resource name first
			for (TableVO table : tables) {
				tablename = table.getTableName();
				if ("Mutex".equals(tablename)) {
					name = table.getRow().get(0).getMapColumns().get("mutexname");
					break;
				}
			}
			String targetUid = "";
			if (isResourceByUUID) {
				// check uuid exist
				dbMutex.getRecordByUid(con, uid, record);
				if (record.size() == 0) {
					return "\t-Mutex [" + name + "] does not exist, can not be overwrite.\n";
				}
				targetUid = uid;
				// check job uuid exist
				for (TableVO table : tables) {
					tablename = table.getTableName();
					if ("MutexJob".equals(tablename)) {
						for (RowVO row : table.getRow()) {
							String jobuid = row.getMapColumns().get("jobuid");
							record.clear();
							dbJob.getRecord(con, jobuid, record);
							if (record.size() == 0) {
								Map<String, String> nameMap = fileJobNameMap.get(jobuid);
								bName = nameMap.get("BusEntityName");
								cName = nameMap.get("CategoryName");
								jName = nameMap.get("JobName");
								return "\t-Mutex [" + name + "] can not be overwrite, Because job [" + bName + "::"
										+ cName + "::" + jName + "] not exist.\n";
							}
						}
					}
				}
			} else {

				// check resource name exist
				record.clear();
				// In name mode the existing mutex's uid replaces the file's uid, both for the rows
				// inserted below and for later references through the replace map.
				dbMutex.getRecordByName(con, name, record);
				if (record.size() == 0) {
					return "\t-Mutex [" + name + "] does not exist, can not be overwrite.\n";
				}
				String targetMutexUID = record.get("MutexUID").toString();
				mutexUidReplaceMap.put(uid, targetMutexUID);
				targetUid = targetMutexUID;

				// check job name
				for (TableVO table : tables) {
					tablename = table.getTableName();
					if ("MutexJob".equals(tablename)) {
						for (RowVO row : table.getRow()) {
							String jobuid = row.getMapColumns().get("jobuid");
							Map<String, String> nameMap = fileJobNameMap.get(jobuid);
							bName = nameMap.get("BusEntityName");
							cName = nameMap.get("CategoryName");
							jName = nameMap.get("JobName");
							// check buisness entity
							record.clear();
							dbBusEntity.getRecordByName(con, bName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be overwrite, Because job [" + bName + "::"
										+ cName + "::" + jName + "] not exist.\n";
							}
							String entityUid = (String) record.get("BusEntityUID");
							// check job category
							record.clear();
							dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be overwrite, Because job [" + bName + "::"
										+ cName + "::" + jName + "] not exist.\n";
							}
							String cateUid = (String) record.get("CategoryUID");
							// check job
							record.clear();
							dbJob.getRecordByNameInCategory(con, cateUid, jName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be overwrite, Because job [" + bName + "::"
										+ cName + "::" + jName + "] not exist.\n";
							}
							String dbJobUid = (String) record.get("JobUID");
							row.getMapColumns().put("jobuid", dbJobUid);
						}
					}
				}
			}
			// delete old mutex and mutex job
			try {
				dbMutex.delete(con, targetUid);
				dbMutexJob.deleteByMutex(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// insert into db
			for (TableVO table : tables) {
				tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();

					// Category and relation rows are not written on overwrite, so the target keeps
					// its existing category.
					if ("MutexRelation".equals(tablename) || "MutexCategory".equals(tablename)) {
						continue;
					}

					if (columnMap.get("mutexuid") != null)
						columnMap.put("mutexuid", targetUid);
					// No existence check is made here, unlike on insert, because the old mutex and
					// its job links were just deleted.
					insertTable(tablename, columnMap);
				}
			}
			return "\t+Mutex [" + name + "] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
}
