/*
 * Caches scheduler configuration read from a PostgreSQL database: jobs, job flows, DAGs,
 * categories, agents, frequencies, mutexes, aliases, licenses and several kinds of variables. It
 * also pushes parts of that data into ResourceManager, JCSAgentManager, DomainResourceManager and
 * SystemContext. getInstance builds the one instance and its JDBCAccess from properties; loadAll
 * then runs every loader, and the per-uid loaders, delta loaders and onDataChange refresh pieces
 * later. Each loader checks the connection, reads rows into a local collection, then swaps or
 * rebuilds the shared field and closes the connection in its finally block, so in the list loaders
 * a failed query leaves the previous list in place. The keyed maps are guarded by locking the map
 * itself and the plain lists by the instance monitor, while lastUpdateTimes records when each kind
 * of definition was last loaded.
 */
package com.lanmeren.jcs.server.repository;

import com.lanmeren.crypto.cipher.CipherException;
import com.lanmeren.crypto.cipher.StringCipher;
import com.lanmeren.common.xml.Item;
import com.lanmeren.jcs.resource.monitor.ResourceMonitorConfigModel;
import com.lanmeren.jcs.resource.monitor.StepStatisticModel;
import com.lanmeren.jcs.server.dispatcher.DomainResourceManager;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.worker.JCSAgent;
import com.lanmeren.jcs.server.worker.JCSAgentManager;
import com.lanmeren.jcs.server.worker.JCSVirtualAgent;
import com.lanmeren.jcs.server.worker.JCSVirtualAgentChild;
import com.lanmeren.jcs.server.worker.ResourceManager;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;
import com.lanmeren.license.licensing.LicenseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * In-memory cache of the configuration data loaded from the database.
 */
public class DataStoreSingleton {

	/**
	 * The single shared instance, created lazily by getInstance while the class lock is held.
	 */
	private static DataStoreSingleton instance;

	/**
	 * Replaced as a whole by loadFrequencyLists with a synchronized list of every FrequencyList
	 * row; getFrequencyLists hands out a copy.
	 */
	private List<VOFrequencyList> frequencyLists = new ArrayList<>();
	/**
	 * Holds only frequencies whose Activate column is '1', as filtered by the query in
	 * loadFrequencies.
	 */
	private List<VOFrequency> frequencies = new ArrayList<>();
	/**
	 * Agent rows as read by loadAgents, newest LastUpdateTime first; the matching JCSAgent objects
	 * built from the same rows go to JCSAgentManager instead of being kept here.
	 */
	private List<VOJCSAgent> agents = new ArrayList<>();
	private List<VOJCSAgent> agentsBackup = new ArrayList<>();

	/**
	 * List of {@link VOJobFlowMap}
	 */
	private List jobFlowMaps = new ArrayList();

	/**
	 * List of {@link VOJobFlowMask}
	 */
	private List jobFlowMasks = new ArrayList();

	/**
	 * List of {@link VOJobDAGMap}
	 */
	private List jobDagMaps = new ArrayList();

	/**
	 * List of {@link VOJobDAGMask}
	 */
	private List jobDagMasks = new ArrayList();

	/**
	 * DomainResource rows, replaced by loadDomainResources, which then asks DomainResourceManager
	 * to reload its resources.
	 */
	private List domainResources = new ArrayList();

	/** It is similar with job update time, tracing the variable record's update time.*/
	private Map domainUpdateTimes = new HashMap();

	/** It is similar with job update time, tracing the variable record's update time.*/
	private Map busEntityUpdateTimes = new HashMap();

	/** It is similar with job update time, tracing the variable record's update time.*/
	private Map jobCategoryUpdateTimes = new HashMap();

	/** It is similar with job update time, tracing the variable record's update time.*/
	private Map jobUpdateTimes = new HashMap();

	/**
	 * Mutexes grouped per MutexUID by loadMutexDetails; kept apart from mutexes and mutexMap,
	 * which initMutexes and the onDataChange paths maintain.
	 */
	private List mutexDetails = new ArrayList();

	/**
	 * Ordered mutex list kept in step with mutexMap: initMutexes rebuilds both, insertMutexes
	 * appends, updateMutexes replaces at the same index, and removeMutexes removes from both.
	 */
	private List mutexes = new ArrayList();

	/**
	 * Searched linearly by getRepository and replaced as a whole by loadObjectAliases.
	 */
	private List objectAliases = new ArrayList();

	/**
	 * Plugin licenses whose LicenseKey is not the single character '*', as selected by
	 * loadPluginLicenses.
	 */
	private List pluginLicenses = new ArrayList();

	/**
	 * Only the serverIP and brokerPort settings of the server and datasafety modules, as selected
	 * by loadDisConfigs.
	 */
	private List disConfigs = new ArrayList();

	/**
	 * Time of creation or of the last updateTimestamp call; lastUpdateText holds its formatted
	 * form.
	 */
	private Calendar updateCalendar = null;

	/**
	 * Database access built once in getInstance; every loader checks isConnected first and calls
	 * closeConnection in its finally block, so each load uses the connection on its own.
	 */
	private JDBCAccess dbAccess;

	/**
	 * Mutexes touched by the current onDataChange call, keyed by MutexUID. It is cleared at the
	 * start of each call, and a non-empty map afterwards triggers MutexManager.handleMutexChange.
	 */
	private Map mutexSnapshots = Collections.synchronizedMap(new HashMap());

	/**
	 * MutexUID to VOMutex. updateMutexes finds a mutex's position in the mutexes list from the
	 * value stored here, so the two must hold the same objects.
	 */
	private Map mutexMap = Collections.synchronizedMap(new HashMap());

	/**
	 * JobUID to VOJob. The methods here lock this map for every multi-step access, because a
	 * synchronizedMap makes only single calls atomic and its iteration needs the lock held.
	 */
	private Map jobMap = Collections.synchronizedMap(new HashMap());

	/**
	 * JobFlowUID to VOJobFlow, cleared and rebuilt by loadJobFlows under the map's own lock.
	 */
	private Map jobFlowMap = Collections.synchronizedMap(new HashMap());

	/**
	 * JobDAGUID to VOJobDAG, filled only when SystemContext.dagEnabled makes loadAll call
	 * loadJobDags.
	 */
	private Map jobDagMap = Collections.synchronizedMap(new HashMap());

	/**
	 * CategoryUID to VOJobCategory, rebuilt by loadJobCategories; it has one entry per category
	 * even when the query returns several bus entity rows for it.
	 */
	private Map jobCategoryMap = Collections.synchronizedMap(new HashMap());

	/**
	 * Keyed by the *_KEY constants below, each value being the time in milliseconds when a load of
	 * that kind started; read by getLastUpdate and getDefinitionUpdateTime.
	 */
	private Map lastUpdateTimes = Collections.synchronizedMap(new HashMap());

	/**
	 * Formatted form of updateCalendar; static so it can be read without the instance, and empty
	 * until getInstance first runs.
	 */
	private static String lastUpdateText = "";

	/**
	 * These constants are the keys of lastUpdateTimes, one per kind of definition whose load time
	 * is tracked.
	 */
	public static final String OBJECT_ALIAS_KEY = "object_alias";

	public static final String JOB_KEY = "job";

	public static final String JOBFLOW_KEY = "jobflow";

	public static final String JOBDAG_KEY = "jobdag";

	public static final String JOBCATEGORY_KEY = "jobcategory";

	/**
	 * Last action given to onDataChange, upper-cased there before it is stored.
	 */
	private String action = "";

	/**
	 * Private so that getInstance is the only way to obtain the instance.
	 */
	private DataStoreSingleton() {

	}

	/**
	 * singleton pattern.
	 * 
	 * @return DataStoreSingleton
	 */
	public synchronized static DataStoreSingleton getInstance() {
		// The first call builds the instance and its database access; later calls return the same
		// object. The whole method holds the class lock, so two threads cannot both build one.
		if (DataStoreSingleton.instance == null) {
			DataStoreSingleton.instance = new DataStoreSingleton();
			// The cache reads through a PostgreSQL JDBCAccess configured from the POSTGRESQL_*
			// properties.
			DataStoreSingleton.instance.dbAccess = new JDBCPostgreSQL();
			DataStoreSingleton.instance.dbAccess.setDataSourceName("datastore singleton");
			HashMap params = new HashMap();

			final String USERNAME = PropertyReader.getProperty("POSTGRESQL_USERNAME");
			String encryptedPassword = PropertyReader.getProperty("POSTGRESQL_PASSWORD");

			params.put("DRIVERNAME", PropertyReader.getProperty("POSTGRESQL_DRIVERNAME"));
			params.put("DBURL", PropertyReader.getProperty("POSTGRESQL_DBURL"));
			params.put("USERNAME", USERNAME);
			// The stored password is decrypted with the user name before it is put into the
			// connection parameters.
			params.put("PASSWORD", JDBCConnectionFactory.decryptPassword(encryptedPassword, USERNAME));
			DataStoreSingleton.instance.dbAccess.setConnectionParams(params);
			// The returned flag is not used here.
			DataStoreSingleton.instance.dbAccess.isConnected();

			DataStoreSingleton.instance.updateCalendar = Calendar.getInstance();
			// The pattern letters kk give hours 1 to 24, so half past midnight prints as 24:30,
			// and z appends the time zone name; updateTimestamp later formats without the zone.
			DataStoreSingleton.lastUpdateText = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss z").format(DataStoreSingleton.instance.updateCalendar.getTime());
		}
		return DataStoreSingleton.instance;
	}

	public static String getLastUpdateText() {
		return DataStoreSingleton.lastUpdateText;
	}

	public Calendar getUpdateCalendar() {
		return this.updateCalendar;
	}

	/**
	 * Locks jobMap so the values are copied in one consistent pass. The list is a snapshot that
	 * later loads do not change, though its VOJob elements are the cached objects themselves.
	 */
	public List getJobs() {
		synchronized (jobMap) {
			return new ArrayList(this.jobMap.values());
		}
	}

	/**
	 * Shallow copy: the keys and VOJob values are shared with the cache, unlike getJob, which
	 * returns a copy of one job.
	 */
	public Map getJobMapCopy() {
		synchronized (jobMap) {
			return new HashMap(this.jobMap);
		}
	}

	/**
	 * Access to the JobMap is wrapped in this function to ensure thread
	 * safety.
	 *
	 */
	public void setJobTimestamp(final String uid, final long timestamp) {
		// The uid must be cached: for a missing one get returns null and the call throws
		// NullPointerException.
		synchronized (jobMap) {
			((VOJob) jobMap.get(uid)).setTimestamp(timestamp);
		}
	}

	/**
	 * Access to the JobMap is wrapped in this function to ensure thread
	 * safety.
	 *
	 */
	public long getJobTimestamp(final String uid) {
		synchronized (jobMap) {
			// Same precondition as setJobTimestamp: the uid must be present in jobMap.
			return ((VOJob) jobMap.get(uid)).getTimestamp();
		}
	}

	/**
	 * The plain lists are guarded by the instance monitor, the same lock every load method holds,
	 * so a copy taken here never sees a list a loader is still building.
	 */
	public synchronized List getAgents() {

		return new ArrayList(this.agents);
	}

	public synchronized List getAgentsBackup() {

		return new ArrayList(this.agentsBackup);
	}

	public synchronized List getFrequencyLists() {

		return new ArrayList(this.frequencyLists);
	}

	public synchronized List getFrequencies() {

		return new ArrayList(this.frequencies);
	}

	public List getJobFlows() {
		synchronized (jobFlowMap) {
			return new ArrayList(this.jobFlowMap.values());
		}
	}

	public List getJobDags() {
		synchronized (jobDagMap) {
			return new ArrayList(this.jobDagMap.values());
		}
	}

	public Map getJobCategoryMapCopy() {
		synchronized (jobCategoryMap) {
			return new HashMap(this.jobCategoryMap);
		}
	}

	public synchronized List getJobFlowMaps() {
		return new ArrayList(this.jobFlowMaps);
	}

	public synchronized List getJobDagMaps() {
		return new ArrayList(this.jobDagMaps);
	}

	public synchronized List getJobFlowMasks() {
		return new ArrayList(this.jobFlowMasks);
	}

	public synchronized List getJobDagMasks() {
		return new ArrayList(this.jobDagMasks);
	}

	public synchronized List getDomainResources() {
		return new ArrayList(this.domainResources);
	}

	/**
	 * Holds both the instance lock and the map lock; the map lock is what keeps the copy
	 * consistent with writers that lock only the map.
	 */
	public synchronized Map getMutexMapCopy() {
		synchronized (mutexMap) {
			return new HashMap(this.mutexMap);
		}
	}

	public synchronized Map getMutexSnapshots() {
		synchronized (mutexSnapshots) {
			return new HashMap(this.mutexSnapshots);
		}
	}

	public synchronized List getMutexes() {
		return new ArrayList(this.mutexes);
	}

	public synchronized List getMutexDetails() {

		return new ArrayList(this.mutexDetails);
	}

	public synchronized List getObjectAliases() {
		return new ArrayList(this.objectAliases);
	}

	public synchronized List getPluginLicenses() {
		return new ArrayList(this.pluginLicenses);
	}

	public synchronized List getDisConfigs() {
		return disConfigs;
	}

	/**
	 * Loads all cached data from the database.
	 */
	public synchronized void loadAll() {
		// The loaders run in this fixed order, and each one opens and closes the connection on its
		// own.
		loadObjectAliases();
		loadFrequencyLists();
		loadFrequencies();
		loadAllJobs();
		loadJobFlows();
		loadJobCategories();
		loadAgents();
		loadResourceMonitorConfig();
		loadStepStatistics();
		loadVirtualAgents();
		loadJobFlowMaps();
		loadJobFlowMasks();
		loadDomainVariables();
		loadBusEntityVariables();
		loadJobCategoryVariables();
		loadJobVariables();
		loadPluginLicenses();
		loadDisConfigs();
		loadDomainResources();
		// DAG data and mutex data are loaded only when their SystemContext switches are on;
		// otherwise jobDagMap, the DAG lists and the mutex collections stay as they were.
		if (SystemContext.dagEnabled) {
			loadJobDags();
			loadJobDagMaps();
			loadJobDagMasks();
		}
		if (SystemContext.mutexEnabled) {
			loadMutexDetails();
			// INIT rebuilds mutexMap and the mutexes list through initMutexes and notifies
			// MutexManager; the uids argument is not used for that action.
			onDataChange("INIT", null);
		}
	}

	public synchronized void updateTimestamp() {
		// Unlike getInstance, the text formatted here has no time zone suffix.
		updateCalendar = Calendar.getInstance();
		lastUpdateText = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(updateCalendar.getTime());
	}

	/**
	 * Reads all domain variables ordered by DomainUID and hands each domain's name-to-value map to
	 * ResourceManager.setProcessVars, recording in domainUpdateTimes the newest LastUpdateTime
	 * seen. The ORDER BY is required, because a group is flushed when the UID changes and unsorted
	 * rows would split one domain across several setProcessVars calls. Example: rows D1/a, D1/b,
	 * D2/c flush D1 with a and b when the D2 row arrives, and D2 with c after the loop.
	 */
	public synchronized void loadDomainVariables() {
		StringCipher stringCipher = new StringCipher();

		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT * FROM DomainVariable ORDER BY DomainUID");

				if (resultSet != null) {
					String currDomain = "";
					Map variables = new HashMap();
					Long lastUpdateTime = 0L;

					while (resultSet.next()) {
						String domainUID = resultSet.getString("DomainUID");
						Timestamp currUpdateTS = resultSet.getTimestamp("LastUpdateTime");
						// Null timestamps are skipped when keeping the running maximum in
						// milliseconds.
						if (currUpdateTS != null && currUpdateTS.getTime() > lastUpdateTime) {
							lastUpdateTime = currUpdateTS.getTime();
						}
						String value = resultSet.getString("VariableValue");
						// A new UID closes the previous group; the empty-string test skips the
						// flush on the very first row, when no group is open yet.
						if (!currDomain.equals(domainUID)) {
							if (!currDomain.equals("")) {
								ResourceManager.getInstance().setProcessVars(currDomain, variables);
								domainUpdateTimes.put(currDomain, lastUpdateTime);
								lastUpdateTime = 0L;
							}

							currDomain = domainUID;
							variables.clear();

							// Encrypted values are stored decrypted; if decryption throws, the
							// stored text is kept as it is, so a caller cannot tell a failed
							// decryption from a plain value.
							if (stringCipher.isEncrypted(value)) {
								String decVal = "";
								try {
									decVal = stringCipher.decrypt(value);
								} catch (CipherException ex) {
									decVal = value;
								}
								variables.put(resultSet.getString("VariableName"), decVal);
							} else {
								variables.put(resultSet.getString("VariableName"), value);
							}
						} else {
							if (stringCipher.isEncrypted(value)) {
								String decVal = "";
								try {
									decVal = stringCipher.decrypt(value);
								} catch (CipherException ex) {
									decVal = value;
								}
								variables.put(resultSet.getString("VariableName"), decVal);
							} else {
								variables.put(resultSet.getString("VariableName"), value);
							}
						}
					}

					// Flushes the last group, which the loop never closes because no later UID
					// follows it.
					ResourceManager.getInstance().setProcessVars(currDomain, variables);
					domainUpdateTimes.put(currDomain, lastUpdateTime);
					lastUpdateTime = 0L;
				}

				JCSLog.log(4, this.getClass(), "Updated DomainVariable");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				// Runs after both success and failure, so the connection is released before the
				// method returns and the lock on this object is given up.
				this.dbAccess.closeConnection();
			}
		} else {
			// Only logs; the variables already given to ResourceManager stay as they were.
			JCSLog.log(4, this.getClass(), "Failed to update DomainVariable");
		}
	}

	/**
	 * Reloads one domain's variables with a parameterised query and replaces its map in
	 * ResourceManager. When the domain has no rows, an empty map is passed and 0 is recorded as
	 * its update time.
	 */
	public synchronized void loadDomainVariable(String uid) {
		StringCipher stringCipher = new StringCipher();

		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQueryWithParam("SELECT * FROM DomainVariable WHERE DomainUID = ? ORDER BY DomainUID", uid);

				if (resultSet != null) {
					Map variables = new HashMap();
					Long lastUpdateTime = 0L;

					while (resultSet.next()) {
						Timestamp currUpdateTS = resultSet.getTimestamp("LastUpdateTime");
						if (currUpdateTS != null && currUpdateTS.getTime() > lastUpdateTime) {
							lastUpdateTime = currUpdateTS.getTime();
						}
						String value = resultSet.getString("VariableValue");

						if (stringCipher.isEncrypted(value)) {
							String decVal = "";
							try {
								decVal = stringCipher.decrypt(value);
							} catch (CipherException ex) {
								decVal = value;
							}
							variables.put(resultSet.getString("VariableName"), decVal);
						} else {
							variables.put(resultSet.getString("VariableName"), value);
						}
					}

					ResourceManager.getInstance().setProcessVars(uid, variables);
					// domainUpdateTimes holds the newest row time in milliseconds, or 0 if no row
					// had one.
					domainUpdateTimes.put(uid, lastUpdateTime);
				}

				JCSLog.log(4, this.getClass(), "Updated DomainVariable, uid=" + uid);
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update DomainVariable, uid=" + uid);
		}
	}

	/**
	 * Rebuilds the domain resource list and then tells DomainResourceManager to reload. The reload
	 * call is also made when executeQuery returned null, in which case the old list is kept.
	 */
	public synchronized void loadDomainResources() {

		if (dbAccess != null && dbAccess.isConnected()) {

			List domainResources = new ArrayList();
			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT * FROM DomainResource");

				if (resultSet != null) {
					while (resultSet.next()) {
						VODomainResource resource = new VODomainResource();
						resource.setDomainUID(resultSet.getString("DomainUID"));
						resource.setResourceName(resultSet.getString("ResourceName"));
						resource.setResourceValue(resultSet.getString("ResourceValue"));
						domainResources.add(resource);
					}

					// The local list shadows the field; copying it into a new synchronized list
					// lets the field be swapped in one assignment.
					this.domainResources = Collections.synchronizedList(new ArrayList(domainResources));
				}

				DomainResourceManager.reloadResources();

				JCSLog.log(4, this.getClass(), "Updated DomainResource");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update DomainResource");
		}
	}

	/**
	 * Same grouping scheme as loadDomainVariables, keyed by BusEntityUID and passed to
	 * ResourceManager.setCategoryVars. The times recorded in busEntityUpdateTimes are what
	 * loadBusEntityVariableDeltas compares against.
	 */
	public synchronized void loadBusEntityVariables() {
		StringCipher stringCipher = new StringCipher();

		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT * FROM BusEntityVariable ORDER BY BusEntityUID");

				if (resultSet != null) {
					String currBusEntity = "";
					Map variables = new HashMap();
					Long lastUpdateTime = 0L;

					while (resultSet.next()) {
						String busEntityId = resultSet.getString("BusEntityUID");
						Timestamp currUpdateTS = resultSet.getTimestamp("LastUpdateTime");
						if (currUpdateTS != null && currUpdateTS.getTime() > lastUpdateTime) {
							lastUpdateTime = currUpdateTS.getTime();
						}
						String value = resultSet.getString("VariableValue");

						if (!currBusEntity.equals(busEntityId)) {
							if (!currBusEntity.equals("")) {
								ResourceManager.getInstance().setCategoryVars(currBusEntity, variables);
								busEntityUpdateTimes.put(currBusEntity, lastUpdateTime);
								lastUpdateTime = 0L;
							}

							currBusEntity = busEntityId;
							variables.clear();

							if (stringCipher.isEncrypted(value)) {
								String decVal = "";
								try {
									decVal = stringCipher.decrypt(value);
								} catch (CipherException ex) {
									decVal = value;
								}
								variables.put(resultSet.getString("VariableName"), decVal);
							} else {
								variables.put(resultSet.getString("VariableName"), value);
							}
						} else {
							if (stringCipher.isEncrypted(value)) {
								String decVal = "";
								try {
									decVal = stringCipher.decrypt(value);
								} catch (CipherException ex) {
									decVal = value;
								}
								variables.put(resultSet.getString("VariableName"), decVal);
							} else {
								variables.put(resultSet.getString("VariableName"), value);
							}
						}
					}

					ResourceManager.getInstance().setCategoryVars(currBusEntity, variables);
					busEntityUpdateTimes.put(currBusEntity, lastUpdateTime);
					lastUpdateTime = 0L;
				}

				JCSLog.log(4, this.getClass(), "Updated BusEntityVariable");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update BusEntityVariable");
		}
	}

	/**
	 * Load delta BusEntityVariable, if needed.
	 * 
	 * The query returns one row per BusEntityUID with its MAX(LastUpdateTime);
	 * entities whose time is newer than the cached one are reloaded.
	 * 
	 */
	public synchronized void loadBusEntityVariableDeltas() {

		// Uids needing a reload are collected first and loaded only after the summary query's
		// connection is closed, since each loadBusEntityVariable call opens its own query.
		List<String> refreshEntityUIDs = new ArrayList<String>();

		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				// GROUP BY 1 groups by the first selected column, giving one row per entity with
				// its newest LastUpdateTime.
				resultSet = this.dbAccess.executeQuery("SELECT BusEntityUID, Max(LastUpdateTime) FROM BusEntityVariable GROUP BY 1");

				if (resultSet != null) {

					while (resultSet.next()) {

						String busEntityId = resultSet.getString(1);
						Timestamp timeStamp = resultSet.getTimestamp(2);

						if (busEntityId != null && timeStamp != null) {

							Long dbTime = timeStamp.getTime();

							Long last = (Long) busEntityUpdateTimes.get(busEntityId);

							// Example: a cached 1000 for E1 and a database maximum of 1500 reload
							// E1, while equal times skip it; an entity with no cached time is
							// reloaded. Rows with a null uid or time are skipped, and entities
							// with no rows left in the table produce no summary row and are not
							// touched.
							if (last == null) {

								refreshEntityUIDs.add(busEntityId);
							} else {

								if (dbTime > last) {

									refreshEntityUIDs.add(busEntityId);
								}
							}
						}
					}
				}

			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update EntityVariable delta.");
		}

		// loadBusEntityVariable is synchronized too; the lock is reentrant, so calling it while
		// this method holds the object's lock does not block.
		for (String uid : refreshEntityUIDs) {
			loadBusEntityVariable(uid);
		}
	}

	/**
	 * Reloads one bus entity's variables; unlike the bulk loader, it also logs at info level.
	 */
	public synchronized void loadBusEntityVariable(String busEntityUID) {
		StringCipher stringCipher = new StringCipher();

		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQueryWithParam("SELECT * FROM BusEntityVariable WHERE BusEntityUID = ?", busEntityUID);

				if (resultSet != null) {

					Map variables = new HashMap();
					Long lastUpdateTime = 0L;

					while (resultSet.next()) {

						Timestamp currUpdateTS = resultSet.getTimestamp("LastUpdateTime");
						if (currUpdateTS != null && currUpdateTS.getTime() > lastUpdateTime) {
							lastUpdateTime = currUpdateTS.getTime();
						}

						String value = resultSet.getString("VariableValue");

						if (stringCipher.isEncrypted(value)) {
							String decVal = "";
							try {
								decVal = stringCipher.decrypt(value);
							} catch (CipherException ex) {
								decVal = value;
							}
							variables.put(resultSet.getString("VariableName"), decVal);
						} else {
							variables.put(resultSet.getString("VariableName"), value);
						}
					}

					ResourceManager.getInstance().setCategoryVars(busEntityUID, variables);
					// Recording the new maximum stops the next delta pass from reloading this
					// entity until a newer row time appears.
					busEntityUpdateTimes.put(busEntityUID, lastUpdateTime);
				}

				JCSLog.logInfo("Updated BusEntityVariable, uid=" + busEntityUID);

				JCSLog.log(4, this.getClass(), "Updated BusEntityVariable, uid=" + busEntityUID);
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update BusEntityVariable, uid=" + busEntityUID);
		}
	}

	/**
	 * Same scheme for job category variables, grouped by CategoryUID and passed to
	 * ResourceManager.setEntityVars; jobCategoryUpdateTimes feeds loadJobCategoryVariableDeltas.
	 */
	public synchronized void loadJobCategoryVariables() {

		StringCipher stringCipher = new StringCipher();

		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT * FROM JobCategoryVariable ORDER BY CategoryUID");

				if (resultSet != null) {
					String currCategory = "";
					Map variables = new HashMap();
					Long lastUpdateTime = 0L;

					while (resultSet.next()) {

						String categoryUid = resultSet.getString("CategoryUID");

						Timestamp currUpdateTS = resultSet.getTimestamp("LastUpdateTime");

						if (currUpdateTS != null && currUpdateTS.getTime() > lastUpdateTime) {
							lastUpdateTime = currUpdateTS.getTime();
						}

						String value = resultSet.getString("VariableValue");

						if (!currCategory.equals(categoryUid)) {
							if (!currCategory.equals("")) {
								ResourceManager.getInstance().setEntityVars(currCategory, variables);
								jobCategoryUpdateTimes.put(currCategory, lastUpdateTime);
								lastUpdateTime = 0L;
							}
							currCategory = categoryUid;
							variables.clear();
							if (stringCipher.isEncrypted(value)) {
								String decVal = "";
								try {
									decVal = stringCipher.decrypt(value);
								} catch (CipherException ex) {
									decVal = value;
								}
								variables.put(resultSet.getString("VariableName"), decVal);
							} else {
								variables.put(resultSet.getString("VariableName"), value);
							}
						} else {
							if (stringCipher.isEncrypted(value)) {
								String decVal = "";
								try {
									decVal = stringCipher.decrypt(value);
								} catch (CipherException ex) {
									decVal = value;
								}
								variables.put(resultSet.getString("VariableName"), decVal);
							} else {
								variables.put(resultSet.getString("VariableName"), value);
							}
						}
					}

					ResourceManager.getInstance().setEntityVars(currCategory, variables);
					jobCategoryUpdateTimes.put(currCategory, lastUpdateTime);
					lastUpdateTime = 0L;
				}

				JCSLog.log(4, this.getClass(), "Updated JobCategoryVariable");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update JobCategoryVariable");
		}
	}

	/**
	 * Load delta JobCategoryVariable, if needed.
	 * 
	 * The query returns one row per CategoryUID with its MAX(LastUpdateTime);
	 * categories whose time is newer than the cached one are reloaded.
	 * 
	 */
	public synchronized void loadJobCategoryVariableDeltas() {

		// Works like loadBusEntityVariableDeltas against JobCategoryVariable: a category with a
		// cached time of 2000 and a database maximum of 2000 is left alone, while one at 2001 is
		// reloaded.
		List<String> refreshCategoryUIDs = new ArrayList<String>();

		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT CategoryUID, Max(LastUpdateTime) FROM JobCategoryVariable GROUP BY 1");

				if (resultSet != null) {

					while (resultSet.next()) {

						String categoryUID = resultSet.getString(1);
						Timestamp timeStamp = resultSet.getTimestamp(2);

						if (categoryUID != null && timeStamp != null) {

							Long dbTime = timeStamp.getTime();

							Long last = (Long) jobCategoryUpdateTimes.get(categoryUID);

							if (last == null) {

								refreshCategoryUIDs.add(categoryUID);
							} else {

								if (dbTime > last) {

									refreshCategoryUIDs.add(categoryUID);
								}
							}
						}
					}
				}

			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update JobCategoryVariable delta.");
		}

		for (String uid : refreshCategoryUIDs) {
			loadJobCategoryVariable(uid);
		}
	}

	/**
	 * Loads a single category's variables and records their newest time in jobCategoryUpdateTimes,
	 * or 0 when there are none.
	 */
	public synchronized void loadJobCategoryVariable(String uid) {
		StringCipher stringCipher = new StringCipher();

		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQueryWithParam("SELECT * FROM JobCategoryVariable WHERE CategoryUID = ?", uid);

				if (resultSet != null) {

					Map variables = new HashMap();
					Long lastUpdateTime = 0L;

					while (resultSet.next()) {

						Timestamp currUpdateTS = resultSet.getTimestamp("LastUpdateTime");
						if (currUpdateTS != null && currUpdateTS.getTime() > lastUpdateTime) {
							lastUpdateTime = currUpdateTS.getTime();
						}

						String value = resultSet.getString("VariableValue");
						if (stringCipher.isEncrypted(value)) {
							String decVal = "";
							try {
								decVal = stringCipher.decrypt(value);
							} catch (CipherException ex) {
								decVal = value;
							}
							variables.put(resultSet.getString("VariableName"), decVal);
						} else {
							variables.put(resultSet.getString("VariableName"), value);
						}
					}

					ResourceManager.getInstance().setEntityVars(uid, variables);
					jobCategoryUpdateTimes.put(uid, lastUpdateTime);
				}

				JCSLog.logInfo("Updated JobCategoryVariable, uid=" + uid);

				JCSLog.log(4, this.getClass(), "Updated JobCategoryVariable, uid=" + uid);
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update CategoryVariable, uid=" + uid);
		}
	}

	/**
	 * Same scheme for job variables, grouped by JobUID and passed to setJobVars, with the newest
	 * time per job kept in jobUpdateTimes.
	 */
	public synchronized void loadJobVariables() {
		StringCipher stringCipher = new StringCipher();

		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT * FROM JobVariable ORDER BY JobUID");

				if (resultSet != null) {
					String currJob = "";
					Map variables = new HashMap();
					Long lastUpdateTime = 0L;

					while (resultSet.next()) {
						String jobUid = resultSet.getString("JobUID");
						Timestamp currUpdateTS = resultSet.getTimestamp("LastUpdateTime");
						if (currUpdateTS != null && currUpdateTS.getTime() > lastUpdateTime) {
							lastUpdateTime = currUpdateTS.getTime();
						}
						String value = resultSet.getString("VariableValue");
						if (!currJob.equals(jobUid)) {
							if (!currJob.equals("")) {
								ResourceManager.getInstance().setJobVars(currJob, variables);
								jobUpdateTimes.put(currJob, lastUpdateTime);
								lastUpdateTime = 0L;
							}

							currJob = jobUid;
							variables.clear();
							if (stringCipher.isEncrypted(value)) {
								String decVal = "";
								try {
									decVal = stringCipher.decrypt(value);
								} catch (CipherException ex) {
									decVal = value;
								}
								variables.put(resultSet.getString("VariableName"), decVal);
							} else {
								variables.put(resultSet.getString("VariableName"), value);
							}
						} else {
							if (stringCipher.isEncrypted(value)) {
								String decVal = "";
								try {
									decVal = stringCipher.decrypt(value);
								} catch (CipherException ex) {
									decVal = value;
								}
								variables.put(resultSet.getString("VariableName"), decVal);
							} else {
								variables.put(resultSet.getString("VariableName"), value);
							}
						}
					}

					ResourceManager.getInstance().setJobVars(currJob, variables);
					jobUpdateTimes.put(currJob, lastUpdateTime);
					lastUpdateTime = 0L;
				}

				JCSLog.log(4, this.getClass(), "Updated JobVariable");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update JobVariable");
		}
	}

	/**
	 * Reloads one job's variables; a job with no rows gets an empty map and a time of 0.
	 */
	public synchronized void loadJobVariable(String uid) {
		StringCipher stringCipher = new StringCipher();

		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQueryWithParam("SELECT * FROM JobVariable WHERE JobUID = ?", uid);

				if (resultSet != null) {

					Map variables = new HashMap();
					Long lastUpdateTime = 0L;

					while (resultSet.next()) {

						Timestamp currUpdateTS = resultSet.getTimestamp("LastUpdateTime");
						if (currUpdateTS != null && currUpdateTS.getTime() > lastUpdateTime) {
							lastUpdateTime = currUpdateTS.getTime();
						}

						String value = resultSet.getString("VariableValue");
						if (stringCipher.isEncrypted(value)) {
							String decVal = "";
							try {
								decVal = stringCipher.decrypt(value);
							} catch (CipherException ex) {
								decVal = value;
							}
							variables.put(resultSet.getString("VariableName"), decVal);
						} else {
							variables.put(resultSet.getString("VariableName"), value);
						}
					}

					ResourceManager.getInstance().setJobVars(uid, variables);
					jobUpdateTimes.put(uid, lastUpdateTime);
				}

				JCSLog.logInfo("Updated JobVariable, uid=" + uid);

				JCSLog.log(4, this.getClass(), "Updated JobVariable, uid=" + uid);
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update JobVariable, uid=" + uid);
		}
	}

	/**
	 * Replaces jobFlowMaps with every JobFlowMap row, each carrying the flow uid and its FlowMap
	 * text unparsed.
	 */
	public synchronized void loadJobFlowMaps() {

		if (dbAccess != null && dbAccess.isConnected()) {

			List jobFlowMaps = new ArrayList();
			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT * FROM JobFlowMap");

				if (resultSet != null) {
					while (resultSet.next()) {
						VOJobFlowMap map = new VOJobFlowMap();
						map.setJobFlowUID(resultSet.getString("JobFlowUID"));
						map.setFlowMap(resultSet.getString("FlowMap"));
						jobFlowMaps.add(map);
					}

					// Assigned only when the result set was non-null and fully read; on a null
					// result or an exception the previous list stays.
					this.jobFlowMaps = Collections.synchronizedList(new ArrayList(jobFlowMaps));
				}

				JCSLog.log(4, this.getClass(), "Updated JobFlowMap");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update JobFlowMap");
		}
	}

	/**
	 * The DAG counterpart of loadJobFlowMaps, reading JobDAGMap; loadAll calls it only when DAG
	 * support is on.
	 */
	public synchronized void loadJobDagMaps() {

		if (dbAccess != null && dbAccess.isConnected()) {

			List jobDagMaps = new ArrayList();
			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT * FROM JobDAGMap");

				if (resultSet != null) {
					while (resultSet.next()) {
						VOJobDAGMap map = new VOJobDAGMap();
						map.setJobDagUID(resultSet.getString("JobDAGUID"));
						map.setDagMap(resultSet.getString("DAGMap"));
						jobDagMaps.add(map);
					}

					this.jobDagMaps = Collections.synchronizedList(new ArrayList(jobDagMaps));
				}

				JCSLog.log(4, this.getClass(), "Updated JobDAGMap");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update JobDAGMap");
		}
	}
	/**
	 * Same pattern for JobFlowMask rows, replacing jobFlowMasks.
	 */
	public synchronized void loadJobFlowMasks() {

		if (dbAccess != null && dbAccess.isConnected()) {

			List jobFlowMasks = new ArrayList();
			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT * FROM JobFlowMask");

				if (resultSet != null) {
					while (resultSet.next()) {
						VOJobFlowMask mask = new VOJobFlowMask();
						mask.setJobFlowUID(resultSet.getString("JobFlowUID"));
						mask.setFlowMask(resultSet.getString("FlowMask"));
						jobFlowMasks.add(mask);
					}

					this.jobFlowMasks = Collections.synchronizedList(new ArrayList(jobFlowMasks));
				}

				JCSLog.log(4, this.getClass(), "Updated JobFlowMask");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update JobFlowMask");
		}
	}

	/**
	 * Same pattern for JobDAGMask rows, replacing jobDagMasks.
	 */
	public synchronized void loadJobDagMasks() {

		if (dbAccess != null && dbAccess.isConnected()) {

			List jobDagMasks = new ArrayList();
			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT * FROM JobDAGMask");

				if (resultSet != null) {
					while (resultSet.next()) {
						VOJobDAGMask mask = new VOJobDAGMask();
						mask.setJobDagUID(resultSet.getString("JobDAGUID"));
						mask.setDagMask(resultSet.getString("DAGMask"));
						jobDagMasks.add(mask);
					}

					this.jobDagMasks = Collections.synchronizedList(new ArrayList(jobDagMasks));
				}

				JCSLog.log(4, this.getClass(), "Updated JobDAGMask");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update JobDAGMask");
		}
	}

	/**
	 * Reads the virtual agents, then for each one its member agents ordered by Seq, and hands the
	 * assembled list to JCSAgentManager.refreshVirtualAgents.
	 */
	public synchronized void loadVirtualAgents() {

		if (dbAccess != null && dbAccess.isConnected()) {
			List<JCSVirtualAgent> virtualAgents = new ArrayList<JCSVirtualAgent>();
			ResultSet resultSet = null;

			try {
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT VirtualAgentUID, virtualagentname, Activate, MaximumJob, Mode, XMLData");
				sql.append(" FROM JCSVirtualAgent");
				resultSet = this.dbAccess.executeQuery(sql.toString());
				if (resultSet != null) {
					while (resultSet.next()) {
						JCSVirtualAgent virtualAgent = new JCSVirtualAgent();
						virtualAgent.setVirtualAgentUID(resultSet.getString(1));
						virtualAgent.setVirtualAgentName(resultSet.getString(2));
						virtualAgent.setActivate(resultSet.getString(3));
						virtualAgent.setMaximumJob(resultSet.getInt(4));
						virtualAgent.setMode(resultSet.getString(5));
						virtualAgents.add(virtualAgent);
					}
				}
				resultSet.close();
				for (int i = 0; i < virtualAgents.size(); i++) {
					JCSVirtualAgent virtualAgent = virtualAgents.get(i);
					String queryVirtualAgentChildSQL = "SELECT AgentUID, Activate, Seq FROM JCSVirtualAgentList WHERE VirtualAgentUID = ? ORDER BY Seq";
					// One query per virtual agent; children are added in ascending Seq order, so
					// the order of the addChild calls follows the sequence numbers.
					resultSet = this.dbAccess.executeQueryWithParam(queryVirtualAgentChildSQL, virtualAgent.getVirtualAgentUID());
					if (resultSet != null) {
						while (resultSet.next()) {
							String agentid = resultSet.getString(1);
							String activate = resultSet.getString(2);

							JCSVirtualAgentChild child = new JCSVirtualAgentChild(virtualAgent.getVirtualAgentUID(), agentid);
							child.setActivate(activate);

							virtualAgent.addChild(child);
						}
					}
				}
				// Reached only when every query succeeded; an exception skips the refresh call.
				JCSAgentManager.getInstance().refreshVirtualAgents(virtualAgents);

				JCSLog.log(4, this.getClass(), "Updated " + "JCSVirtualAgent");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}

				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update " + "JCSVirtualAgent");
		}
	}

	/**
	 * Builds two views of each JCSAgent row: a VOJCSAgent for the cache and a JCSAgent for
	 * JCSAgentManager, with the settings the manager needs copied across. Tuning values come from
	 * the parsed XMLData map and fall back to defaults when a value is absent or cannot be parsed.
	 */
	public synchronized void loadAgents() {

		if (dbAccess != null && dbAccess.isConnected()) {
			List<VOJCSAgent> agents = new ArrayList<VOJCSAgent>();
			ResultSet resultSet = null;
			List<JCSAgent> jcsAgentList = new ArrayList<JCSAgent>();
			try {
				// Newest rows come first, so both agents and the list handed to refreshAgents
				// follow LastUpdateTime in descending order.
				resultSet = this.dbAccess.executeQuery("SELECT * FROM JCSAgent ORDER BY lastupdatetime DESC");

				if (resultSet != null) {
					while (resultSet.next()) {
						VOJCSAgent voAgent = new VOJCSAgent();
						JCSAgent jcsAgent = new JCSAgent();
						// AgentUID, AgentName, Description, Host, Port, MaximumJob, Activate, OSType, OSName, XMLData

						voAgent.setAgentUID(resultSet.getString("AgentUID"));
						voAgent.setAgentName(resultSet.getString("AgentName"));
						voAgent.setDescription(resultSet.getString("Description"));
						voAgent.setHost(resultSet.getString("Host"));
						voAgent.setPort(resultSet.getInt("Port"));
						voAgent.setMaximumJob(resultSet.getInt("MaximumJob"));
						voAgent.setActivate(resultSet.getString("Activate"));
						voAgent.setOsType(resultSet.getString("OSType"));
						voAgent.setOsName(resultSet.getString("OSName"));
						voAgent.setXmlData(resultSet.getString("XMLData"));
						voAgent.setAgentStatus(resultSet.getString("AgentStatus"));
						voAgent.setSsl(resultSet.getBoolean("ssl"));

						XMLDataUtility xmlUtil = new XMLDataUtility();
						HashMap map = xmlUtil.parseToMap(voAgent.getXmlData());

						// The default is set first and overwritten only by a successful parse; a
						// missing key makes parseDouble throw, and the default stays. Example: a
						// cpuweight of "3.5" gives 3.5, while an absent one gives 2.0.
						voAgent.setCpuWeight(2.0);
						try {
							double cpuweight = Double.parseDouble((String) map.get("cpuweight"));
							voAgent.setCpuWeight(cpuweight);
						} catch (Exception e) {
						}
						voAgent.setMemWeight(1.0);
						try {
							double memweight = Double.parseDouble((String) map.get("memweight"));
							voAgent.setMemWeight(memweight);
						} catch (Exception e) {
						}
						// monitortime is given in seconds and stored in milliseconds, so "30"
						// becomes 30000; without it the default is 6000 ms.
						voAgent.setMonitorTime(6000L);
						try {
							long monitortime = Long.parseLong((String) map.get("monitortime"));
							monitortime = monitortime * 1000;
							voAgent.setMonitorTime(monitortime);
						} catch (Exception e) {
						}
						// LostContact and deadperiod, which defaults to 10, are read only when
						// lostContactEnabled is set.
						if (SystemContext.lostContactEnabled) {
							voAgent.setLostContact(resultSet.getTimestamp("LostContact"));
							voAgent.setDeadPeriod(10);
							try {
								int deadperiod = Integer.parseInt((String) map.get("deadperiod"));
								voAgent.setDeadPeriod(deadperiod);
							} catch (Exception e) {
							}
						}

						String transfer = (String) map.get("compresstransfer");
						boolean compressTransfer = false;
						try {
							// Only the integer 1 turns compression on: "1" gives true and "0"
							// false, while text such as "yes" fails to parse and leaves false; a
							// null value skips the parse by short-circuit.
							compressTransfer = transfer != null && Integer.parseInt(transfer) == 1;
						} catch (NumberFormatException e) {
						}
						voAgent.setCompressTransfer(compressTransfer);

						jcsAgent.setAgentUID(voAgent.getAgentUID());
						jcsAgent.setAgentName(voAgent.getAgentName());
						jcsAgent.setActivate(voAgent.getActivate());
						jcsAgent.setHost(voAgent.getHost());
						jcsAgent.setPort(voAgent.getPort());
						jcsAgent.setMaximumJob(voAgent.getMaximumJob());
						jcsAgent.setAgentStatus(voAgent.getAgentStatus());
						jcsAgent.setMonitorTime(voAgent.getMonitorTime());
						jcsAgent.setCompressTransfer(compressTransfer);
						jcsAgent.setSsl(voAgent.isSsl());
						agents.add(voAgent);
						jcsAgentList.add(jcsAgent);
					}

					// The cache and JCSAgentManager are updated only when the query returned a
					// result set; a null result set leaves both unchanged.
					this.agents = Collections.synchronizedList(new ArrayList(agents));
					JCSAgentManager.getInstance().refreshAgents(jcsAgentList);

				}

				JCSLog.log(4, this.getClass(), "Updated JCSAgent");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}

				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update JCSAgent");
		}
	}

	/**
	 * uid, resourcemonitor(true|false), processmonitor(true|false), xml(cpu, mem, path ...)
	 */
	public synchronized void loadResourceMonitorConfig() {

		// Rebuilds SystemContext.resourceMonitorConfigs keyed by trimmed uid. The map is cleared
		// before the query, so after a failure it stays empty until the next successful load.
		if (dbAccess != null && dbAccess.isConnected()) {

			ResultSet resultSet = null;

			try {
				SystemContext.resourceMonitorConfigs.clear();
				resultSet = this.dbAccess.executeQuery("SELECT * FROM monitorconfig");

				if (resultSet != null) {
					while (resultSet.next()) {
						ResourceMonitorConfigModel model = new ResourceMonitorConfigModel();
						model.setResourceMonitor(resultSet.getBoolean("resourcemonitor"));
						model.setProcessMonitor(resultSet.getBoolean("processmonitor"));

						String xml = resultSet.getString("xml");

						// Rows with a null or empty xml value get no entry in the configuration
						// map.
						if (xml != null && !xml.equals("")) {
							// map content: cpubound, membound, SuspendJob, one entry per disk path, paths=<path>,<path>,...

							Item config = Item.valueOf(xml);
							HashMap map = new HashMap();
							String paths = "";
							// The map mixes fixed keys with one key per disk path, so each path's
							// value sits next to cpubound, membound, SuspendJob and paths.
							map.put("cpubound", config.getChild("cpu").getValue());
							map.put("membound", config.getChild("memory").getValue());
							Item disk = config.getChild("disk");
							Item suspendjobItem = config.getChild("SuspendJob");
							String suspendJob = "false";
							// SuspendJob defaults to "false" when the element is absent.
							if (suspendjobItem != null) {
								suspendJob = suspendjobItem.getValue();
							}
							map.put("SuspendJob", suspendJob);
							if (disk != null) {
								List pathItems = disk.getChildren("path");
								for (int i = 0; i < pathItems.size(); i++) {
									// The key for a path is its getType() text, with backslashes
									// turned into slashes and upper-cased when osName contains
									// "windows", so c:\data becomes C:/DATA. The paths value lists
									// the keys with a trailing comma, such as "C:/DATA,D:/LOG,",
									// or is "none" without a disk element.
									String path = ((Item) pathItems.get(i)).getType().replace('\\', '/');
									if (SystemContext.osName.indexOf("windows") != -1) {
										path = path.toUpperCase();
									}
									map.put(path, ((Item) pathItems.get(i)).getValue());
									paths += path + ",";
								}
							} else {
								paths = "none";
							}
							map.put("paths", paths);

							model.setConfig(map);
							SystemContext.resourceMonitorConfigs.put(resultSet.getString("uid").trim(), model);
						}
					}
				}

				JCSLog.log(4, this.getClass(), "Updated ResourceMonitor Configuration");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update ResourceMonitor Configuration");
		}
	}

	/*
	 * 1. Construct all jobsteps (stepid, <options>) 2. Query
	 * stepstatisticUID, mintime, maxtime, avgtime, count 3. Fill up all
	 * stepstatisticUID into jobsteps
	 */
	public synchronized void loadStepStatistics() {

		// Builds a StepStatisticModel for each job step from its XML options and its stepstatistic
		// row, then swaps the whole SystemContext.stepStatistics map. The left join keeps steps
		// that have no statistics, and JDBC getLong returns 0 for their NULL columns.
		if (dbAccess != null && dbAccess.isConnected()) {

			Map temp = new HashMap();
			ResultSet resultSet = null;

			try {
				resultSet = this.dbAccess.executeQuery("SELECT a.stepuid, a.xmldata, b.mintime, b.maxtime, b.avgtime, b.count FROM jobstep as a left join stepstatistic as b on a.stepuid=b.stepuid");
				if (resultSet != null) {
					while (resultSet.next()) {
						StepStatisticModel model = new StepStatisticModel();
						String xml = resultSet.getString("xmldata");
						XMLDataUtility xmlUtil = new XMLDataUtility();
						HashMap map = xmlUtil.parseToMap(xml);
						// Option defaults are: CollectStat "0", OvertimeRule "0", DifferenceBase
						// "T", and DifferenceValue 0 when it is missing or not a number.
						if (map.get("CollectStat") == null) {
							model.setCollectStat("0");
						} else {
							model.setCollectStat((String) map.get("CollectStat"));
						}
						if (map.get("OvertimeRule") == null) {
							model.setOvertimeRule("0");
						} else {
							model.setOvertimeRule((String) map.get("OvertimeRule"));
						}
						if (map.get("DifferenceBase") == null) {
							model.setDifferenceBase("T");
						} else {
							model.setDifferenceBase((String) map.get("DifferenceBase"));
						}
						long differenceValue = 0;
						model.setDifferenceValue(differenceValue);
						try {
							differenceValue = Long.parseLong((String) map.get("DifferenceValue"));
							model.setDifferenceValue(differenceValue);
						} catch (Exception e) {
						}

						model.setCount(resultSet.getLong("count"));
						model.setMinTime(resultSet.getLong("mintime"));
						model.setMaxTime(resultSet.getLong("maxtime"));
						model.setAvgTime(resultSet.getLong("avgtime"));

						temp.put(resultSet.getString("stepuid").trim(), model);
					}
				}
				// The shared map is cleared and refilled only after every row has been read, so an
				// exception during the read leaves the previous statistics in place.
				SystemContext.stepStatistics.clear();
				SystemContext.stepStatistics.putAll(temp);
				JCSLog.log(4, this.getClass(), "Updated StepStatistic Configuration");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}

				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update StepStatistic Configuration");
		}
	}

	/**
	 * Synchronized
	 * 
	 * @param uids list of job uids, the corresponding job cached in memory is to be removed.
	 * 
	 */
	public synchronized void removeJobs(List uids) {

		// An empty list returns before the lock is taken and without touching the JOB update time.
		if (uids.size() == 0)
			return;

		synchronized (jobMap) {
			long currTime = System.currentTimeMillis();
			for (Iterator iter = uids.iterator(); iter.hasNext();) {
				String currUid = (String) iter.next();
				// Unknown uids are ignored; the JOB update time is still set to the current time
				// even if none of them was cached.
				if (jobMap.containsKey(currUid)) {
					jobMap.remove(currUid);
				}
			}
			lastUpdateTimes.put(JOB_KEY, currTime);
		}
	}

	/**
	 * Synchronized
	 * 
	 * @param uids list of job uids, the corresponding jobs cached in memory will be cleared and retrieved from db.
	 * 
	 */
	public synchronized void loadJobs(List uids) {

		// Reloads only the given jobs with one prepared statement reused for each uid, then
		// replaces their map entries subject to the license cap.
		if (dbAccess == null || !dbAccess.isConnected()) {
			JCSLog.log(4, getClass(), "Failed to update Job");
			return;
		}

		VOJob job;
		List jobs = new ArrayList();
		long t0 = System.currentTimeMillis();
		long nanos = 0;
		long resultSetNanos = 0;
		// The connection is taken once and used for the whole loop; the finally block closes the
		// statement and then releases the connection.
		Connection dbConn = dbAccess.getConnection();
		PreparedStatement sql = null;
		String uid;
		ResultSet resultSet = null;

		/**
		 * Prepare the sql statement once and reuse it for every uid.
		 */
		try {
			String SQL = "SELECT * FROM Job j LEFT JOIN busentitycategory bc ON j.categoryuid = bc.categoryuid Where JobUID = ?";
			sql = dbConn.prepareStatement(SQL);
			try {
				// The fetch size is only a hint, so a driver that rejects it is ignored.
				sql.setFetchSize(1);
			} catch (SQLException ex) {
				// ignore
			}

			for (Iterator iter = uids.iterator(); iter.hasNext();) {

				uid = (String) iter.next();

				sql.setString(1, uid);

				resultSet = sql.executeQuery();

				// A uid with no row is not added to jobs, so its existing cache entry, if any, is
				// left as it was.
				if (resultSet.next()) {
					job = new VOJob();

					job.setJobUID(resultSet.getString("JobUID"));
					job.setJobName(resultSet.getString("JobName"));
					job.setDescription(resultSet.getString("Description"));
					job.setActivate(resultSet.getString("Activate"));
					job.setDomainUID(resultSet.getString("DomainUID"));
					job.setCategoryUID(resultSet.getString("CategoryUID"));
					job.setBusEntityUID(resultSet.getString("BusEntityUID"));
					job.setAgentUID(resultSet.getString("AgentUID"));
					job.setFrequencyUID(resultSet.getString("FrequencyUID"));
					job.setFileSourceUID(resultSet.getString("FileSourceUID"));
					job.setJobType(resultSet.getString("JobType"));
					job.setRetry(resultSet.getString("Retry"));
					job.setRetryInterval(resultSet.getInt("RetryInterval"));
					job.setMaxRetryTime(resultSet.getInt("MaxRetryTime"));
					job.setRetryMode(resultSet.getString("RetryMode"));
					job.setPriority(resultSet.getInt("Priority"));
					job.setTimeWindowBegin(resultSet.getInt("TimeWindowBegin"));
					job.setTimeWindowEnd(resultSet.getInt("TimeWindowEnd"));
					job.setTxDateRule(resultSet.getString("TxDateRule"));
					job.setTxOffsetDay(resultSet.getInt("TXOffsetDay"));
					job.setStatus(resultSet.getString("Status"));
					job.setXmlData(resultSet.getString("XMLData"));
					job.setByPassError(resultSet.getString("ByPassError"));
					job.setCriticalJob(resultSet.getString("CriticalJob"));
					job.setCreateUserUID(resultSet.getString("CreateUserUID"));
					job.setRefJobUID(resultSet.getString("RefJobUID"));
					// All jobs loaded by one call share the start time t0 as their load time.
					job.setLoadTime(t0);

					if (SystemContext.onlineOfflineEnabled) {
						job.setOnlineDateTime(resultSet.getString("OnlineDateTime"));
						job.setOfflineDateTime(resultSet.getString("OfflineDateTime"));
					}

					jobs.add(job);
				}
			}

		} catch (SQLException ex) {
			JCSLog.logError(DataStoreSingleton.class, ex);
		} finally {
			try {
				if (sql != null) {
					sql.close();
				}
			} catch (SQLException e) {
			}
			dbAccess.closeConnection();
		}
		long t1 = System.currentTimeMillis();
		JCSLog.log(4, this.getClass(), "Retrieve Job data spents " + (t1 - t0) + "ms");

		// Entries are applied under the jobMap lock only after the database work has finished, so
		// that lock is not held during the queries.
		synchronized (jobMap) {

			for (Iterator iter = jobs.iterator(); iter.hasNext();) {

				job = (VOJob) iter.next();

				// Removing the job first means a reloaded job does not count against the cap it is
				// checked against. Example: with a jobLimit of 100 and 100 jobs cached including
				// this one, removal brings the size to 99 and the job is put back, but a new job
				// at that point is refused. A jobLimit of -1 disables the cap.
				jobMap.remove(job.getJobUID());

				if (LicenseManager.jobLimit != -1 && jobMap.size() >= LicenseManager.jobLimit) {
					JCSLog.logWarning(getClass(), "The job number of licenses is capped. [" + LicenseManager.jobLimit + "]");
				} else {
					jobMap.put(job.getJobUID(), job);
				}
			}

			nanos = System.currentTimeMillis();
			JCSLog.log(4, this.getClass(), "Build mapJob spents " + (nanos - t1) + "ms");
			JCSLog.log(4, this.getClass(), "Updated Job in DataStore");
		}

		// Record the time the load started
		lastUpdateTimes.put(JOB_KEY, t0);
	}

	/**
	 * Synchronized
	 * Reloads all jobs from the database.
	 * 
	 */
	public synchronized void loadAllJobs() {

		// Reads every job with the same columns as loadJobs and rebuilds jobMap from scratch. On a
		// query failure or a null result the method returns early, leaving the map and the JOB
		// time unchanged, while the finally block still closes the connection.
		if (dbAccess == null || !dbAccess.isConnected()) {
			JCSLog.log(4, this.getClass(), "Failed to update Job");
			return;
		}

		VOJob job;
		List jobs = new ArrayList();
		long t0 = System.currentTimeMillis();
		long nanos = 0;
		long resultSetNanos = 0;
		String SQL;
		ResultSet resultSet = null;

		try {
			// The left join to busentitycategory supplies BusEntityUID; a job without a mapping
			// gets null there.
			SQL = "SELECT * FROM Job j LEFT JOIN busentitycategory bc ON j.categoryuid = bc.categoryuid";
			resultSet = dbAccess.executeQuery(SQL);
			if (resultSet == null)
				return;

			if (resultSet != null) {
				while (resultSet.next()) {
					job = new VOJob();

					job.setJobUID(resultSet.getString("JobUID"));
					job.setJobName(resultSet.getString("JobName"));
					job.setDescription(resultSet.getString("Description"));
					job.setActivate(resultSet.getString("Activate"));
					job.setDomainUID(resultSet.getString("DomainUID"));
					job.setCategoryUID(resultSet.getString("CategoryUID"));
					job.setBusEntityUID(resultSet.getString("BusEntityUID"));
					job.setAgentUID(resultSet.getString("AgentUID"));
					job.setFrequencyUID(resultSet.getString("FrequencyUID"));
					job.setFileSourceUID(resultSet.getString("FileSourceUID"));
					job.setJobType(resultSet.getString("JobType"));
					job.setRetry(resultSet.getString("Retry"));
					job.setRetryInterval(resultSet.getInt("RetryInterval"));
					job.setMaxRetryTime(resultSet.getInt("MaxRetryTime"));
					job.setRetryMode(resultSet.getString("RetryMode"));
					job.setPriority(resultSet.getInt("Priority"));
					job.setTimeWindowBegin(resultSet.getInt("TimeWindowBegin"));
					job.setTimeWindowEnd(resultSet.getInt("TimeWindowEnd"));
					job.setTxDateRule(resultSet.getString("TxDateRule"));
					job.setTxOffsetDay(resultSet.getInt("TXOffsetDay"));
					job.setStatus(resultSet.getString("Status"));
					job.setXmlData(resultSet.getString("XMLData"));
					job.setByPassError(resultSet.getString("ByPassError"));
					job.setCriticalJob(resultSet.getString("CriticalJob"));
					job.setCreateUserUID(resultSet.getString("CreateUserUID"));
					job.setRefJobUID(resultSet.getString("RefJobUID"));
					job.setLoadTime(t0);

					if (SystemContext.onlineOfflineEnabled) {
						job.setOnlineDateTime(resultSet.getString("OnlineDateTime"));
						job.setOfflineDateTime(resultSet.getString("OfflineDateTime"));
					}

					jobs.add(job);

				}
			}
		} catch (Exception ex) {
			JCSLog.logError(DataStoreSingleton.class, ex);
			return;
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e) {
			}

			this.dbAccess.closeConnection();
		}
		long t1 = System.currentTimeMillis();
		JCSLog.log(4, this.getClass(), "Retrieve Job data spents " + (t1 - t0) + "ms");

		if (LicenseManager.jobLimit != -1 && jobMap.size() >= LicenseManager.jobLimit) {
			JCSLog.logWarning(getClass(), "The job number of licenses is capped. [" + LicenseManager.jobLimit + "]");
		} else {
			// The map is cleared and refilled within one hold of its lock, so readers that lock
			// jobMap see either the old set or the new one, never a mix.
			synchronized (jobMap) {
				jobMap.clear();
				for (Iterator iter = jobs.iterator(); iter.hasNext();) {

					job = (VOJob) iter.next();

					jobMap.put(job.getJobUID(), job);
				}

				nanos = System.currentTimeMillis();
				JCSLog.log(4, this.getClass(), "Build mapJob spents " + (nanos - t1) + "ms");

				JCSLog.log(4, this.getClass(), "Updated Job in DataStore");
			}
		}

		// Record the time the load started
		lastUpdateTimes.put(JOB_KEY, t0);
	}

	/**
	 * Synchronized
	 */
	public synchronized void loadJobCategories() {

		// Reads categories with their bus entity, rebuilds jobCategoryMap, and then hands the full
		// list to ResourceManager.loadCategories.
		if (dbAccess == null || !dbAccess.isConnected()) {
			JCSLog.log(4, this.getClass(), "Failed to update JobCategory");
			return;
		}

		VOJobCategory category;
		List categories = new ArrayList();
		long t0 = System.currentTimeMillis();
		long nanos = 0;
		long resultSetNanos = 0;
		String SQL;
		ResultSet resultSet = null;
		try {
			// [CategoryUID, CategoryName, Activate, XMLData, BusEntityUID, BusEntityName]
			SQL = "SELECT jc.categoryuid, jc.categoryname, jc.activate, jc.xmldata, be.busentityuid, be.busentityname FROM JobCategory jc JOIN BusentityCategory bc "
					+ "ON jc.categoryuid = bc.categoryuid "
					+ " JOIN BusEntity be ON bc.busentityuid = be.busentityuid";
			// The inner joins drop categories with no bus entity mapping. A category linked to
			// several bus entities yields several rows: the map keeps whichever row came last,
			// while the list passed to ResourceManager keeps them all.
			resultSet = dbAccess.executeQuery(SQL);
			if (resultSet == null)
				return;

			if (resultSet != null) {
				while (resultSet.next()) {
					category = new VOJobCategory();

					category.setCategoryUID(resultSet.getString(1));
					category.setCategoryName(resultSet.getString(2));
					category.setActivate(resultSet.getString(3));
					category.setXmlData(resultSet.getString(4));
					category.setBusEntityUID(resultSet.getString(5));
					category.setBusEntityName(resultSet.getString(6));
					categories.add(category);

				}
			}
		} catch (Exception ex) {
			JCSLog.logError(DataStoreSingleton.class, ex);
			return;
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e) {
			}

			this.dbAccess.closeConnection();
		}
		long t1 = System.currentTimeMillis();
		JCSLog.log(4, this.getClass(), "Retrieve Jobcategory data spents " + (t1 - t0) + "ms");

		synchronized (jobCategoryMap) {

			// Discard all existing entries and re-build the map
			jobCategoryMap.clear();

			for (Iterator iter = categories.iterator(); iter.hasNext();) {

				category = (VOJobCategory) iter.next();

				// CategoryUID => VOJobCategory
				jobCategoryMap.put(category.getCategoryUID(), category);
			}

			nanos = System.currentTimeMillis();
			JCSLog.log(4, this.getClass(), "Build mapJobCategory spents " + (nanos - t1) + "ms");

			JCSLog.log(4, this.getClass(), "Updated JobCategory in DataStore");
		}

		// Failures return earlier, so neither this time nor ResourceManager changes when the read
		// fails.
		lastUpdateTimes.put(JOBCATEGORY_KEY, t0);

		ResourceManager.getInstance().loadCategories(categories);
	}

	/**
	 * synchronized
	 */
	public synchronized void loadJobFlows() {

		// Same shape as loadAllJobs for JobFlow rows, keyed by JobFlowUID, with the JOBFLOW time
		// set to the load start.
		if (dbAccess == null || !dbAccess.isConnected()) {
			JCSLog.log(4, this.getClass(), "Failed to update JobFlow");
			return;
		}

		VOJobFlow jobflow;
		List jobflows = new ArrayList();
		long t0 = System.currentTimeMillis();
		long nanos = 0;
		long resultSetNanos = 0;
		String SQL;
		ResultSet resultSet = null;
		try {
			SQL = "SELECT * FROM JobFlow jf LEFT JOIN busentitycategory bc ON jf.categoryuid = bc.categoryuid";
			resultSet = dbAccess.executeQuery(SQL);
			if (resultSet == null)
				return;

			if (resultSet != null) {
				while (resultSet.next()) {
					jobflow = new VOJobFlow();

					jobflow.setJobFlowUID(resultSet.getString("JobFlowUID"));
					jobflow.setFlowName(resultSet.getString("FlowName"));
					jobflow.setDescription(resultSet.getString("Description"));
					jobflow.setActivate(resultSet.getString("Activate"));
					jobflow.setDomainUID(resultSet.getString("DomainUID"));
					jobflow.setSuppressJobDomain(resultSet.getString("SuppressJobDomain"));
					jobflow.setFrequencyUID(resultSet.getString("FrequencyUID"));
					jobflow.setTxDateRule(resultSet.getString("TxDateRule"));
					jobflow.setTxOffsetDay(resultSet.getInt("TXOffsetDay"));
					jobflow.setStatus(resultSet.getString("Status"));
					jobflow.setXmlData(resultSet.getString("XMLData"));
					jobflow.setActivate(resultSet.getString("Activate"));
					jobflow.setByPassError(resultSet.getString("ByPassError"));
					jobflow.setCategoryUID(resultSet.getString("CategoryUID"));
					jobflow.setBusEntityUID(resultSet.getString("BusEntityUID"));
					// The online and offline times are read only when onlineOfflineEnabled is set;
					// otherwise they stay unset on the value object.
					if (SystemContext.onlineOfflineEnabled) {
						jobflow.setOnlineDateTime(resultSet.getString("OnlineDateTime"));
						jobflow.setOfflineDateTime(resultSet.getString("OfflineDateTime"));
					}

					jobflows.add(jobflow);

				}
			}
		} catch (Exception ex) {
			JCSLog.logError(DataStoreSingleton.class, ex);
			return;
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e) {
			}

			this.dbAccess.closeConnection();
		}
		long t1 = System.currentTimeMillis();
		JCSLog.log(4, this.getClass(), "Retrieve JobFlow data spents " + (t1 - t0) + "ms");

		synchronized (jobFlowMap) {

			jobFlowMap.clear();
			for (Iterator iter = jobflows.iterator(); iter.hasNext();) {

				jobflow = (VOJobFlow) iter.next();

				jobFlowMap.put(jobflow.getJobFlowUID(), jobflow);
			}

			nanos = System.currentTimeMillis();
			JCSLog.log(4, this.getClass(), "Build mapJobFlow spents " + (nanos - t1) + "ms");
			JCSLog.log(4, this.getClass(), "Updated JobFlow in DataStore");
		}

		lastUpdateTimes.put(JOBFLOW_KEY, t0);
	}

	/**
	 * synchronized
	 */
	public synchronized void loadJobDags() {

		// Rebuilds jobDagMap from JobDAG rows joined to their bus entity mapping, and sets the
		// JOBDAG time to the load start.
		if (dbAccess == null || !dbAccess.isConnected()) {
			JCSLog.log(4, this.getClass(), "Failed to update JobDAG");
			return;
		}

		VOJobDAG jobdag;
		List jobdags = new ArrayList();
		long t0 = System.currentTimeMillis();
		long nanos = 0;
		long resultSetNanos = 0;
		String SQL;
		ResultSet resultSet = null;

		try {
			SQL = "SELECT * FROM JobDAG jd LEFT JOIN busentitycategory bc ON jd.categoryuid = bc.categoryuid";
			resultSet = dbAccess.executeQuery(SQL);

			if (resultSet != null) {
				while (resultSet.next()) {
					jobdag = new VOJobDAG();

					jobdag.setJobDagUID(resultSet.getString("JobDAGUID"));
					jobdag.setDagName(resultSet.getString("DAGName"));
					jobdag.setDescription(resultSet.getString("Description"));
					jobdag.setActivate(resultSet.getString("Activate"));
					jobdag.setDomainUID(resultSet.getString("DomainUID"));
					jobdag.setSuppressJobDomain(resultSet.getString("SuppressJobDomain"));
					jobdag.setFrequencyUID(resultSet.getString("FrequencyUID"));
					jobdag.setTxDateRule(resultSet.getString("TxDateRule"));
					jobdag.setTxOffsetDay(resultSet.getInt("TXOffsetDay"));
					jobdag.setStatus(resultSet.getString("Status"));
					jobdag.setXmlData(resultSet.getString("XMLData"));
					jobdag.setActivate(resultSet.getString("Activate"));
					jobdag.setByPassError(resultSet.getString("ByPassError"));
					jobdag.setCategoryUID(resultSet.getString("CategoryUID"));
					jobdag.setBusEntityUID(resultSet.getString("BusEntityUID"));
					if (SystemContext.onlineOfflineEnabled) {
						jobdag.setOnlineDateTime(resultSet.getString("OnlineDateTime"));
						jobdag.setOfflineDateTime(resultSet.getString("OfflineDateTime"));
					}
					jobdags.add(jobdag);
				}
			}
		} catch (Exception ex) {
			JCSLog.logError(DataStoreSingleton.class, ex);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e) {
			}

			this.dbAccess.closeConnection();
		}

		long t1 = System.currentTimeMillis();
		JCSLog.log(4, this.getClass(), "Retrieve JobDAG data spents " + (t1 - t0) + "ms");

		synchronized (jobDagMap) {
			jobDagMap.clear();
			for (Iterator iter = jobdags.iterator(); iter.hasNext();) {
				jobdag = (VOJobDAG) iter.next();
				jobDagMap.put(jobdag.getJobDagUID(), jobdag);
			}
			nanos = System.currentTimeMillis();
			JCSLog.log(4, this.getClass(), "Build mapJobDAG spents " + (nanos - t1) + "ms");
			JCSLog.log(4, this.getClass(), "Updated JobDAG in DataStore");
		}

		lastUpdateTimes.put(JOBDAG_KEY, t0);
	}

	public synchronized void loadFrequencyLists() {

		// Only the connection is checked here; dbAccess is always assigned by getInstance before
		// the instance is handed out.
		if (dbAccess.isConnected()) {

			List frequencyLists = new ArrayList();
			ResultSet resultSet = null;
			try {
				resultSet = this.dbAccess.executeQuery("select * from FrequencyList");
				if (resultSet != null) {
					while (resultSet.next()) {
						VOFrequencyList fl = new VOFrequencyList();
						// FrequencyUID, Seq, YearNum, MonthNum, DayNum, WeekdayNum,
						// Hour, Minute
						fl.setFrequencyUID(resultSet.getString("FrequencyUID"));
						// Each row's numeric fields are copied as ints, and JDBC getInt gives 0
						// for a NULL column.
						fl.setSeq(resultSet.getInt("Seq"));
						fl.setYearNum(resultSet.getInt("YearNum"));
						fl.setMonthNum(resultSet.getInt("MonthNum"));
						fl.setDayNum(resultSet.getInt("DayNum"));
						fl.setWeekdayNum(resultSet.getInt("WeekdayNum"));
						fl.setHour(resultSet.getInt("Hour"));
						fl.setMinute(resultSet.getInt("Minute"));

						frequencyLists.add(fl);
					}

					this.frequencyLists = Collections.synchronizedList(new ArrayList(frequencyLists));
				}

				JCSLog.log(4, this.getClass(), "Updated FrequencyList");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				this.dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update FrequencyList");
		}
	}

	public synchronized void loadFrequencies() {

		// 1. Get all active frequencies
		if (dbAccess != null && dbAccess.isConnected()) {
			List frequencies = new ArrayList();
			ResultSet resultSet = null;
			try {
				// Inactive frequencies are excluded, so getFrequencies never lists one whose
				// Activate column is not '1'.
				resultSet = dbAccess.executeQuery("SELECT * from Frequency WHERE Activate='1'");
				if (resultSet != null) {
					while (resultSet.next()) {
						VOFrequency frequency = new VOFrequency();
						// FrequencyUID, FrequencyName, Description, Activate,
						// LastCheckDateTime
						frequency.setFrequencyUID(resultSet.getString("FrequencyUID"));
						frequency.setFrequencyName(resultSet.getString("FrequencyName"));
						frequency.setDescription(resultSet.getString("Description"));
						frequency.setActivate(resultSet.getString("Activate"));
						frequency.setLastCheckDateTime(resultSet.getString("LastCheckDateTime"));

						frequencies.add(frequency);
					}

					this.frequencies = Collections.synchronizedList(new ArrayList(frequencies));
				}

				JCSLog.log(4, this.getClass(), "Updated Frequency");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
				} catch (SQLException e) {
				}
				dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update Frequency");
		}
	}

	/** 
	 * synchronized as  other "loadxxx" function.
	 */
	public synchronized void loadObjectAliases() {

		if (dbAccess != null && dbAccess.isConnected()) {
			VOObjectAlias objectAlias;

			List objectAliases = new ArrayList();
			ResultSet rs = null;

			// Taken before the query, so a change written during the load still counts as newer
			// than the recorded time.
			long nextUpdateTime = System.currentTimeMillis();

			try {
				rs = dbAccess.executeQuery("SELECT * from ObjectAlias");
				if (rs != null) {
					while (rs.next()) {
						objectAlias = new VOObjectAlias();
						objectAlias.setParentUID(rs.getString("Parentuid"));
						objectAlias.setAliasName(rs.getString("Aliasname"));
						objectAlias.setAliasType(rs.getString("Aliastype"));
						objectAlias.setObjectUID(rs.getString("Objectuid"));
						objectAlias.setDescription(rs.getString("Description"));

						objectAliases.add(objectAlias);
					}

					this.objectAliases = Collections.synchronizedList(new ArrayList(objectAliases));
				}

				JCSLog.log(4, this.getClass(), "Updated ObjectAlias");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException e) {
				}
				dbAccess.closeConnection();
			}

			// Record the time the load started
			lastUpdateTimes.put(OBJECT_ALIAS_KEY, nextUpdateTime);
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update ObjectAlias");
		}
	}

	public synchronized void loadPluginLicenses() {

		if (dbAccess != null && dbAccess.isConnected()) {

			List pluginLicenses = new ArrayList();
			ResultSet rs = null;

			try {
				// Rows whose LicenseKey is exactly '*' are filtered out by the database.
				String sql = "SELECT * FROM PluginLicense WHERE LicenseKey != '*'";
				rs = dbAccess.executeQuery(sql);

				if (rs != null) {
					while (rs.next()) {
						VOPluginLicense pluginLicense = new VOPluginLicense();
						pluginLicense.setPluginId(rs.getString("Pluginid"));
						pluginLicense.setLicenseKey(rs.getString("Licensekey"));

						pluginLicenses.add(pluginLicense);
					}

					this.pluginLicenses = Collections.synchronizedList(new ArrayList(pluginLicenses));
				}

				JCSLog.log(4, this.getClass(), "Updated ObjectAlias");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException e) {
				}
				dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update ObjectAlias");
		}
	}

	public synchronized void loadDisConfigs() {

		if (dbAccess == null || !dbAccess.isConnected()) {
			JCSLog.log(4, this.getClass(), "Failed to update DisConfig");
			return;
		}

		VODisConfig disConfig;

		ResultSet rs = null;

		try {
			// The two IN lists filter independently, so any module and name pair drawn from them
			// qualifies, such as datasafety/brokerPort as well as server/serverIP.
			String sql = "SELECT module, configname, value FROM disconfig WHERE module IN ('server', 'datasafety') AND configname IN ('serverIP', 'brokerPort')";
			rs = dbAccess.executeQuery(sql);

			// A null result set leaves the previous list in place; the finally block still closes
			// the connection.
			if (rs == null) {
				return;
			}

			List disConfigs = new ArrayList();
			while (rs.next()) {
				disConfig = new VODisConfig();
				disConfig.setConfigName(rs.getString("configname"));
				disConfig.setModule(rs.getString("module"));
				disConfig.setValue(rs.getString("value"));

				disConfigs.add(disConfig);
			}

			this.disConfigs = Collections.synchronizedList(new ArrayList(disConfigs));

			JCSLog.log(4, this.getClass(), "Updated ObjectAlias");
		} catch (Exception e) {
			JCSLog.logError(DataStoreSingleton.class, e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			dbAccess.closeConnection();
		}
	}

	/**
	 * Synchronized
	 * 
	 * @param uids
	 */
	public synchronized void removeMutexes(List uids) {

		// uids must be non-null. Each cached mutex is recorded in mutexSnapshots before it is
		// removed, which is what makes onDataChange notify MutexManager afterwards.
		if (uids.size() == 0)
			return;

		synchronized (mutexMap) {
			for (Iterator iter = uids.iterator(); iter.hasNext();) {

				String uid = (String) iter.next();
				if (mutexMap.containsKey(uid)) {
					VOMutex mutex = (VOMutex) mutexMap.get(uid);
					mutexSnapshots.put(uid, mutex);
					mutexMap.remove(uid);
					// List removal uses VOMutex equality, so it removes the first list element
					// equal to the map's value.
					mutexes.remove(mutex);
					mutex = null;
				}
			}
		}
	}

	/**
	 * Synchronized
	 * 
	 * @param uids
	 */
	public synchronized void updateMutexes(List uids) {

		// For each uid already cached, re-reads its rows and swaps a freshly built VOMutex into
		// mutexMap, mutexes and mutexSnapshots, at the same list position.
		if (dbAccess == null || !dbAccess.isConnected()) {
			JCSLog.log(4, this.getClass(), "Failed to update Mutex");
			return;
		}
		/*
		 * MutexUID, MutexName, Description, Activate, JobUID
		 */
		VOMutex mutex;
		VOMutexJob mutexJob;
		List mutexJobs;
		long t0 = System.currentTimeMillis();
		long nanos = 0;
		// The statement is prepared once and reused for every uid, with only the parameter
		// changing.
		Connection dbConn = dbAccess.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuffer sb = new StringBuffer();
			// Each returned row pairs the mutex with one mutexjob; the left join yields a single
			// row with null job fields for a mutex that has no jobs.
			sb.append("SELECT m.MutexUID, m.MutexName, m.Description, m.Activate, mj.JobUID, mj.Activate AS MJActivate");
			if (SystemContext.majorJobEnabled) {
				sb.append(", mj.MajorJob AS MajorJob");
			}
			sb.append(" FROM Mutex m LEFT JOIN mutexjob mj ON m.mutexuid = mj.mutexuid ");
			sb.append(" where m.MutexUID = ? ");
			sb.append(" ORDER BY m.MutexUID");
			ps = dbConn.prepareStatement(sb.toString());

			for (Iterator iter = uids.iterator(); iter.hasNext();) {

				String uid = (String) iter.next();
				ps.setString(1, uid);
				rs = ps.executeQuery();
				if (rs != null) {
					mutex = (VOMutex) mutexMap.get(uid);
					// A uid whose cached value is not in the mutexes list is skipped, so updates
					// only touch mutexes that initMutexes or insertMutexes added earlier.
					int idx = mutexes.indexOf(mutex);
					if (idx == -1)
						continue;
					mutexJobs = null;
					// A new object is built instead of editing the cached one, so anyone holding
					// the old VOMutex keeps an unchanged value.
					mutex =  new VOMutex();
					mutexJobs = new ArrayList();
					while (rs.next()) {
						if (!mutexMap.containsKey(uid)) {
							// new mutex snapshot from db. 
							insertMutexes(uids);
							continue;
						} 

						mutex.setMutexUID(uid);
						mutex.setMutexName(rs.getString("MutexName"));
						mutex.setDescription(rs.getString("Description"));
						mutex.setActivate(rs.getString("Activate"));

						mutexJob = new VOMutexJob();
						mutexJob.setMutexUID(uid);
						mutexJob.setJobUID(rs.getString("JobUID"));
						mutexJob.setActivate(rs.getString("MJActivate"));
						// MajorJob defaults to "1" when the feature is off or the column is null
						// or empty.
						if (SystemContext.majorJobEnabled && rs.getString("MajorJob") != null && (!"".equals(rs.getString("MajorJob")))) {
							mutexJob.setMajorJob(rs.getString("MajorJob"));
						} else {
							mutexJob.setMajorJob("1");
						}
						mutexJobs.add(mutexJob);
					}
					mutex.setMutexJobs(mutexJobs);
					// The three collections are changed together under the mutexMap lock, keeping
					// the map, the list index and the snapshot in step.
					synchronized (mutexMap) {

						mutexSnapshots.put(uid, mutex);
						mutexMap.replace(uid, mutex);
						mutexes.set(idx, mutex);
					}
				}
			}

			nanos = System.currentTimeMillis();
			JCSLog.log(4, this.getClass(), "Retrieve Mutex data spents " + (nanos - t0) + "ms");
			
			JCSLog.log(4, this.getClass(), "Updated Mutex in DataStore");
		} catch (SQLException ex) {
			JCSLog.logError(DataStoreSingleton.class, ex);
		} catch (RuntimeException ex) {
			JCSLog.logError(DataStoreSingleton.class, ex);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			dbAccess.closeConnection();
		}
	}

	/**
	 * Synchronized
	 * 
	 * @param uids
	 */
	public synchronized void insertMutexes(List uids) {

		// Reads the given mutexes, puts each queried uid into mutexMap and mutexSnapshots, and
		// appends the new objects to the shared mutexes list in one addAll at the end.
		if (dbAccess != null && dbAccess.isConnected()) {
			/*
			 * MutexUID, MutexName, Description, Activate, JobUID
			 */
			VOMutex mutex;
			VOMutexJob mutexJob;
			List mutexJobs;
			// This local list shadows the field; this.mutexes is used below for the shared one.
			List mutexes = new ArrayList();
			long t0 = System.currentTimeMillis();
			long nanos = 0;
			Connection dbConn = dbAccess.getConnection();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				StringBuffer sb = new StringBuffer();
				sb.append("SELECT m.MutexUID, m.MutexName, m.Description, m.Activate, mj.JobUID, mj.Activate AS MJActivate");
				if (SystemContext.majorJobEnabled) {
					sb.append(", mj.MajorJob AS MajorJob");
				}
				sb.append(" FROM Mutex m LEFT JOIN mutexjob mj ON m.mutexuid = mj.mutexuid ");
				sb.append(" where m.MutexUID = ? ");
				sb.append(" ORDER BY m.MutexUID");
				ps = dbConn.prepareStatement(sb.toString());

				for (Iterator iter = uids.iterator(); iter.hasNext();) {

					String uid = (String) iter.next();
					ps.setString(1, uid);
					rs = ps.executeQuery();
					if (rs != null) {
						mutex =  new VOMutex();
						mutexJobs = new ArrayList();
						while (rs.next()) {
							if (!mutexMap.containsKey(uid)) {
								mutex.setMutexUID(uid);
								mutex.setMutexName(rs.getString("MutexName"));
								mutex.setDescription(rs.getString("Description"));
								mutex.setActivate(rs.getString("Activate"));

								mutexJob = new VOMutexJob();
								mutexJob.setMutexUID(uid);
								mutexJob.setJobUID(rs.getString("JobUID"));
								mutexJob.setActivate(rs.getString("MJActivate"));
								if (SystemContext.majorJobEnabled && rs.getString("MajorJob") != null && (!"".equals(rs.getString("MajorJob")))) {
									mutexJob.setMajorJob(rs.getString("MajorJob"));
								} else {
									mutexJob.setMajorJob("1");
								}
								mutexJobs.add(mutexJob);
							} else {
								// already exists, shall do an update. 
								updateMutexes(uids);
							}
						}
						mutex.setMutexJobs(mutexJobs);
						synchronized (mutexMap) {
							mutexSnapshots.put(uid, mutex);
							mutexMap.put(uid, mutex);
						}
						mutexes.add(mutex);
					}
				}
				// Appends all the new mutexes in one call while holding the shared list's monitor.
				synchronized (this.mutexes) {
					this.mutexes.addAll(mutexes);
				}
				nanos = System.currentTimeMillis();
				JCSLog.log(4, this.getClass(), "Retrieve Mutex data spents " + (nanos - t0) + "ms");
				JCSLog.log(4, this.getClass(), "Insert Mutex in DataStore");
				

			} catch (SQLException ex) {
				JCSLog.logError(DataStoreSingleton.class, ex);
			} catch (NullPointerException ex) {
				return;

			} finally {
				try {
					if (ps != null) {
						ps.close();
					}
				} catch (SQLException e) {
				}
				dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to insert Mutex");
		}
	}

	/**
	 * Rebuilds mutexMap and the mutexes list from every Mutex row, grouping the rows by MutexUID.
	 * The rows arrive sorted, so a change of UID closes the previous mutex. Example: rows m1/j1,
	 * m1/j2 and m2/j3 give m1 with two jobs and m2 with one.
	 */
	public synchronized void initMutexes() {

		if (dbAccess != null && dbAccess.isConnected()) {
			/*
			 * MutexUID, MutexName, Description, Activate, JobUID
			 */
			List mutexes = new ArrayList();
			ResultSet rs = null;

			try {
				StringBuffer sb = new StringBuffer();
				sb.append("SELECT m.MutexUID, m.MutexName, m.Description, m.Activate, mj.JobUID, mj.Activate AS MJActivate");
				if (SystemContext.majorJobEnabled) {
					sb.append(", mj.MajorJob AS MajorJob");
				}
				sb.append(" FROM Mutex m LEFT JOIN mutexjob mj ON m.mutexuid = mj.mutexuid ");
				sb.append(" ORDER BY m.MutexUID");
				rs = dbAccess.executeQuery(sb.toString());

				if (rs != null) {
					String lastUID = "";
					String currUID = "";
					boolean first = true;
					VOMutex mutex = new VOMutex();
					List mutexJobs = new ArrayList();
					VOMutexJob mutexJob;
					// The map is cleared before reading, while the list is swapped only at the
					// end.
					mutexMap.clear();
					while (rs.next()) {
						currUID = rs.getString("MutexUID");
						if (first) {
							lastUID = currUID;
							first = false;
						}
						// A UID that differs from the previous row's starts a new VOMutex; the
						// first flag makes the first row count as a continuation rather than a
						// change.
						if (!currUID.equals(lastUID)) {
							mutex.setMutexJobs(mutexJobs);
							mutexMap.put(mutex.getMutexUID(), mutex);
							mutexes.add(mutex);
							mutexJobs = new ArrayList();
							mutex = new VOMutex();
						}
						mutex.setMutexUID(currUID);
						mutex.setMutexName(rs.getString("MutexName"));
						mutex.setDescription(rs.getString("Description"));
						mutex.setActivate(rs.getString("Activate"));

						mutexJob = new VOMutexJob();
						mutexJob.setMutexUID(currUID);
						mutexJob.setJobUID(rs.getString("JobUID"));
						mutexJob.setActivate(rs.getString("MJActivate"));
						if (SystemContext.majorJobEnabled && rs.getString("MajorJob") != null && (!"".equals(rs.getString("MajorJob")))) {
							mutexJob.setMajorJob(rs.getString("MajorJob"));
						} else {
							mutexJob.setMajorJob("1");
						}
						mutexJobs.add(mutexJob);
						lastUID = currUID;
					}
					mutex.setMutexJobs(mutexJobs);
					// With no rows at all, first stays true and no empty mutex is added.
					if (!first) {
						mutexMap.put(mutex.getMutexUID(), mutex);
						mutexes.add(mutex);
					}
					this.mutexes = Collections.synchronizedList(new ArrayList(mutexes));
				}

				JCSLog.log(4, this.getClass(), "Updated MutexObject");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException e) {
				}
				dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to init Mutex");
		}
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return this.action;
	}

	/**
	 * Entry point for mutex changes: it clears mutexSnapshots, records the upper-cased action, and
	 * dispatches to removeMutexes, updateMutexes, insertMutexes or initMutexes. Upper-casing makes
	 * "delete" match as well, and any other action changes nothing but the stored action. uids
	 * must be non-null for DELETE.
	 */
	public synchronized void onDataChange(String action, List uids) {

		mutexSnapshots.clear();

		action = action.toUpperCase(Locale.getDefault());

		setAction(action);

		if (action.equals("DELETE")) {
			removeMutexes(uids);
		} else if (action.equals("UPDATE")) {
			updateMutexes(uids);
		} else if (action.equals("INSERT")) {
			insertMutexes(uids);
		} else if (action.equals("INIT")) {
			initMutexes();
			MutexManager.getInstance().handleMutexChange();
		}

		// removeMutexes and updateMutexes record only mutexes they found cached, and insertMutexes
		// records each uid it queried; a non-empty map then triggers one notification. INIT
		// notifies above, since initMutexes records none, so it is notified exactly once.
		if (!mutexSnapshots.isEmpty()) {
			MutexManager.getInstance().handleMutexChange();
		}
	}

	/**
	 * synchronized as  other "loadxxx" function.
	 */
	public synchronized void loadMutexDetails() {

		// Builds mutexDetails with the same per-UID grouping as initMutexes, without touching
		// mutexMap or the mutexes list.
		if (dbAccess != null && dbAccess.isConnected()) {
			/*
			 * MutexUID, MutexName, Description, Activate, JobUID
			 */
			List<VOMutex> mutexes = new ArrayList<VOMutex>();
			ResultSet rs = null;

			try {
				StringBuffer sb = new StringBuffer();
				sb.append("SELECT m.MutexUID, m.MutexName, m.Description, m.Activate, mj.JobUID, mj.Activate AS MJActivate");
				if (SystemContext.majorJobEnabled) {
					sb.append(", mj.MajorJob AS MajorJob");
				}
				sb.append(" FROM Mutex m LEFT JOIN mutexjob mj ON m.mutexuid = mj.mutexuid ");
				sb.append(" ORDER BY m.MutexUID");
				rs = dbAccess.executeQuery(sb.toString());

				if (rs != null) {
					String lastUID = "";
					String currUID = "";
					boolean first = true;
					VOMutex mutex = new VOMutex();
					List<VOMutexJob> mutexJobs = new ArrayList<VOMutexJob>();
					VOMutexJob mutexJob;
					while (rs.next()) {
						currUID = rs.getString("MutexUID");
						if (first) {
							lastUID = currUID;
							first = false;
						}
						if (!currUID.equals(lastUID)) {
							mutex.setMutexJobs(mutexJobs);
							mutexes.add(mutex);
							mutexJobs = new ArrayList<VOMutexJob>();
							mutex = new VOMutex();
						}
						mutex.setMutexUID(currUID);
						mutex.setMutexName(rs.getString("MutexName"));
						mutex.setDescription(rs.getString("Description"));
						mutex.setActivate(rs.getString("Activate"));

						mutexJob = new VOMutexJob();
						mutexJob.setMutexUID(currUID);
						mutexJob.setJobUID(rs.getString("JobUID"));
						mutexJob.setActivate(rs.getString("MJActivate"));
						if (SystemContext.majorJobEnabled && rs.getString("MajorJob") != null && (!"".equals(rs.getString("MajorJob")))) {
							mutexJob.setMajorJob(rs.getString("MajorJob"));
						} else {
							mutexJob.setMajorJob("1");
						}

						mutexJobs.add(mutexJob);
						lastUID = currUID;
					}
					mutex.setMutexJobs(mutexJobs);
					mutexes.add(mutex);
					this.mutexDetails = Collections.synchronizedList(new ArrayList(mutexes));
				}

				JCSLog.log(4, this.getClass(), "Updated Mutex");
			} catch (Exception e) {
				JCSLog.logError(DataStoreSingleton.class, e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException e) {
				}
				dbAccess.closeConnection();
			}
		} else {
			JCSLog.log(4, this.getClass(), "Failed to update Mutex");
		}
	}

	public boolean containsJob(String uid) {
		synchronized (jobMap) {
			return jobMap.containsKey(uid);
		}
	}

	/**
	 * Returns a copy so callers cannot change the cached job; null means either that the job is
	 * not cached or that copying failed.
	 */
	public VOJob getJob(String uid) {
		synchronized (jobMap) {
			VOJob job = (VOJob) jobMap.get(uid);
			if (job == null) {
				return null;
			}

			try {
				return job.copy();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	/**
	 * Marks the cached job as flagged.
	 *
	 */
	public Boolean flagJob(String uid) {
		// Returns null when the uid is not cached and true otherwise, never false. The flag is set
		// on the cached object rather than on a copy, so clearJobFlags sees it.
		synchronized (jobMap) {
			VOJob job = (VOJob) jobMap.get(uid);

			// If the job is not in the map, return null
			if (job == null) {
				return null;
			}

			job.flagged = true;
			return true;
		}
	}


	/**
	 * The set passed is shrunk to exclude the flagged uids.
	 * The changed flags are cleared.
	 *
	 */
	public void clearJobFlags(Set uids) {
		// Iterates over a copy of uids so it can remove from the caller's set without a
		// ConcurrentModificationException. Example: uids {a, b} with a flagged ends as {b}, and
		// a's flag is reset to false. Every uid must be cached, because a missing job makes the
		// flag test throw.
		synchronized (jobMap) {
			Set temp = new HashSet();
			temp.addAll(uids);

			for (Iterator iter = temp.iterator(); iter.hasNext();) {
				String uid = (String) iter.next();
				VOJob job = (VOJob) jobMap.get(uid);
				if (job.flagged) {
					uids.remove(uid);
					job.flagged = false;
				}
			}
		}
	}

	public boolean containsJobFlow(String uid) {
		synchronized (jobFlowMap) {
			return jobFlowMap.containsKey(uid);
		}
	}

	/**
	 * Same copy semantics as getJob, for job flows.
	 */
	public VOJobFlow getJobFlow(String uid) {
		synchronized (jobFlowMap) {
			VOJobFlow jobflow = (VOJobFlow) jobFlowMap.get(uid);
			if (jobflow == null) {
				return null;
			}

			try {
				return jobflow.copy();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	/**
	 * Same copy semantics for DAGs; jobDagMap stays empty unless DAG support loaded it.
	 */
	public VOJobDAG getJobDag(String uid) {
		synchronized (jobDagMap) {
			VOJobDAG jobdag = (VOJobDAG) jobDagMap.get(uid);
			if (jobdag == null) {
				return null;
			}

			try {
				return jobdag.copy();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	public boolean containsJobCategory(String uid) {
		synchronized (jobCategoryMap) {
			return jobCategoryMap.containsKey(uid);
		}
	}

	/**
	 * Copy of the cached category; null when it is absent or when copying fails.
	 */
	public VOJobCategory getJobCategory(String uid) {
		synchronized (jobCategoryMap) {
			VOJobCategory jobCategory = (VOJobCategory) jobCategoryMap.get(uid);
			if (jobCategory == null) {
				return null;
			}

			try {
				return jobCategory.copy();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	/**
	 * Missing keys read as 0, meaning that kind has not been loaded or removed since start-up.
	 */
	private long getLastUpdate(String key) {

		Long val = (Long) lastUpdateTimes.get(key);

		if (val == null) {
			return 0L;
		}
		return val;
	}

	public long getObjectAliasUpdateTime() {
		return getLastUpdate(OBJECT_ALIAS_KEY);
	}

	/**
	 * Each time is the start of the last load of that kind or, for removeJobs, the time of the
	 * removal.
	 */
	public long getJobUpdateTime() {
		return getLastUpdate(JOB_KEY);
	}

	public long getJobFlowUpdateTime() {
		return getLastUpdate(JOBFLOW_KEY);
	}

	public long getJobDagUpdateTime() {
		return getLastUpdate(JOBDAG_KEY);
	}

	public long getJobCategoryUpdateTime() {
		return getLastUpdate(JOBCATEGORY_KEY);
	}

	// The names the scheduler and the workers use for the lists and times above.
	public Map getJobCategories() {
		// These delegates return the same copies as the methods they call.
		return getJobCategoryMapCopy();
	}

	public List getJobDAGs() {
		return getJobDags();
	}

	public VOJobDAG getJobDAG(String uid) {
		return getJobDag(uid);
	}

	public long getJobDAGUpdateTime() {
		return getJobDagUpdateTime();
	}

	public List getFlowMapList() {
		return getJobFlowMaps();
	}

	public List getFlowMaskList() {
		return getJobFlowMasks();
	}

	/** The latest change of any definition the data store holds. */
	public long getDefinitionUpdateTime() {
		// Returns the largest of the recorded times, or 0 when nothing has been loaded. Example:
		// JOB at 1000 and JOBFLOW at 2500 give 2500. The map is locked while iterating, as
		// iteration over a synchronizedMap requires.
		long latest = 0L;
		synchronized (lastUpdateTimes) {
			for (Iterator it = lastUpdateTimes.values().iterator(); it.hasNext();) {
				Object value = it.next();
				if (value instanceof Long && ((Long) value).longValue() > latest) {
					latest = ((Long) value).longValue();
				}
			}
		}
		return latest;
	}

	/** The object alias of that name; an empty one when there is none. */
	public synchronized VOObjectAlias getRepository(String aliasName) {
		// Linear search in list order that returns the first alias whose name matches exactly. A
		// null name never matches, and the empty VOObjectAlias returned otherwise lets callers
		// skip a null check.
		for (Iterator it = objectAliases.iterator(); it.hasNext();) {
			VOObjectAlias alias = (VOObjectAlias) it.next();
			if (aliasName != null && aliasName.equals(alias.getAliasName())) {
				return alias;
			}
		}
		return new VOObjectAlias();
	}
}
