package com.lanmeren.trinity.export;

import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobAlert;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobDAGVersion;
import com.lanmeren.trinity.db.IDBJobExecution;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobFlowVersion;
import com.lanmeren.trinity.db.IDBJobNote;
import com.lanmeren.trinity.db.IDBJobOwner;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.IDBJobVersion;
import com.lanmeren.trinity.db.IDBTrinityConfig;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobAlert;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobDAGVersion;
import com.lanmeren.trinity.db.impl.DBJobExecution;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobFlowVersion;
import com.lanmeren.trinity.db.impl.DBJobNote;
import com.lanmeren.trinity.db.impl.DBJobOwner;
import com.lanmeren.trinity.db.impl.DBJobVariable;
import com.lanmeren.trinity.db.impl.DBJobVersion;
import com.lanmeren.trinity.db.impl.DBTrinityConfig;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.AgentResource;
import com.lanmeren.trinity.export.vo.resource.AliasResource;
import com.lanmeren.trinity.export.vo.resource.BusEntityVariableResource;
import com.lanmeren.trinity.export.vo.resource.CategoryVariableResource;
import com.lanmeren.trinity.export.vo.resource.ConnectionResource;
import com.lanmeren.trinity.export.vo.resource.DomainResource;
import com.lanmeren.trinity.export.vo.resource.ExcludeFrequencyResource;
import com.lanmeren.trinity.export.vo.resource.FileSourceResource;
import com.lanmeren.trinity.export.vo.resource.FrequencyResource;
import com.lanmeren.trinity.export.vo.resource.GroupResource;
import com.lanmeren.trinity.export.vo.resource.MetaDatabaseResource;
import com.lanmeren.trinity.export.vo.resource.MutexResource;
import com.lanmeren.trinity.export.vo.resource.NotificationResource;
import com.lanmeren.trinity.export.vo.resource.PermissionResource;
import com.lanmeren.trinity.export.vo.resource.PluginletResource;
import com.lanmeren.trinity.export.vo.resource.RoleResource;
import com.lanmeren.trinity.export.vo.resource.UserResource;
import com.lanmeren.trinity.export.vo.resource.WorkingCalendarResource;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobVersion;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobVersion;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * One instance keeps state between calls. getJob stores the job's agent and domain UIDs, and
 * getJCSAgent and getDomain read them later, so getJob must run first for the same job. The maps
 * and sets fill up over the whole export and are never cleared here.
 */
public class ExportDAO {
	private Connection conn;

	private Set<String> wcUidSet = new HashSet<String>();
	private Map<String, String> fullNameMap = new HashMap<String, String>();
	private Map<String, String> jobBusEntityNameMap = new HashMap<String, String>();
	private Map<String, String> jobCategoryNameMap = new HashMap<String, String>();
	private Map<String, String> jobNameMap = new HashMap<String, String>();
	private Set<String> variableSet = new HashSet<String>();
	private Map<String, String> tempNameMap = new HashMap<String, String>();
	private Set<String> jobDepUidSet = new HashSet<String>();
	private Set<String> jobStreamUidSet = new HashSet<String>();
	private Set<String> allDepJobAneStreamJobUidSet = new HashSet<String>();

	private ConnectionResource connectionRes = new ConnectionResource();
	private DomainResource domainRes = new DomainResource();
	private FileSourceResource filesourceRes = new FileSourceResource();
	private FrequencyResource frequencyRes = new FrequencyResource();
	private WorkingCalendarResource wcalendarRes = new WorkingCalendarResource();
	private MutexResource mutexRes = new MutexResource();
	private AgentResource agentRes = new AgentResource();
	private ExcludeFrequencyResource excFreqRes = new ExcludeFrequencyResource();
	private AliasResource aliasRes = new AliasResource();
	private BusEntityVariableResource beVarRes = new BusEntityVariableResource();
	private PermissionResource permissionRes = new PermissionResource();
	private RoleResource roleRes = new RoleResource();
	private UserResource userRes = new UserResource();
	private GroupResource groupRes = new GroupResource();
	private NotificationResource notificationRes = new NotificationResource();
	private MetaDatabaseResource metaDBRes = new MetaDatabaseResource();
	private CategoryVariableResource catVarRes = new CategoryVariableResource();
	private PluginletResource pluginletRes = new PluginletResource();

	private String agentUid;
	private String domainUid;

	private boolean checkHoliday = false;
	private boolean holidayColumnFlag = false;
	private boolean checkNotificationColumn = false;
	private boolean notificationColumnFlag = false;

	public ExportDAO(Connection conn) {
		this.conn = conn;
	}

	/**
	 * The caller's set is stored by reference, not copied. Later changes on either side are
	 * shared.
	 */
	public void setJobDepUidSet(Set<String> jobDepUidSet) {
		this.jobDepUidSet = jobDepUidSet;
	}

	public Set<String> getJobDepUidSet() {
		return jobDepUidSet;
	}

	public void setJobStreamUidSet(Set<String> jobStreamUidSet) {
		this.jobStreamUidSet = jobStreamUidSet;
	}

	public Set<String> getJobStreamUidSet() {
		return jobStreamUidSet;
	}

	/**
	 * Throws when the job has no checked-in version. Otherwise it returns the UID of the highest
	 * version.
	 */
	public String getJobLastVersionUID(String jobUid) throws Exception {
		IDBJobVersion dbJobVersion = new DBJobVersion();
		int version = dbJobVersion.getRecordsByFindMaxVersionID(conn, jobUid);
		Map<String, Object> record = new HashMap<String, Object>();
		// -1 means the job has no checked-in version. The job name is read only to build the error
		// message.
		if (version == -1) {
			IDBJob dbJob = new DBJob();
			dbJob.getRecord(conn, jobUid, record);
			String jobName = (String) record.get("JobName");
			throw new Exception("The job [" + jobName
					+ "] don't have check in version.");
		}
		// The version number is passed as a string key, so a max version of 3 is looked up as "3".
		dbJobVersion.getRecordForVC(conn, jobUid, version + "", record);
		return (String) record.get("JobVersionUID");
	}

	/**
	 * Same rule as for jobs: a flow without a checked-in version stops the export with an error.
	 */
	public String getFlowLastVersionUID(String flowUid) throws Exception {
		IDBJobFlowVersion dbFlowVersion = new DBJobFlowVersion();
		int version = dbFlowVersion.getRecordsByFindMaxVersionID(conn, flowUid);
		Map<String, Object> record = new HashMap<String, Object>();
		if (version == -1) {
			IDBJobFlow dbFlow = new DBJobFlow();
			dbFlow.getRecord(conn, flowUid, record);
			String flowName = (String) record.get("FlowName");
			throw new Exception("The flow [" + flowName
					+ "] don't have check in version.");
		}
		dbFlowVersion.getRecordForVC(conn, flowUid, version + "", record);
		return (String) record.get("JobFlowVersionUID");
	}

	/**
	 * Same rule for DAGs: version -1 means nothing is checked in.
	 */
	public String getDAGLastVersionUID(String dagUid) throws Exception {
		IDBJobDAGVersion dbDAGVersion = new DBJobDAGVersion();
		int version = dbDAGVersion.getRecordsByFindMaxVersionID(conn, dagUid);
		Map<String, Object> record = new HashMap<String, Object>();
		if (version == -1) {
			IDBJobDAG dbDAG = new DBJobDAG();
			dbDAG.getRecord(conn, dagUid, record);
			String dagName = (String) record.get("DAGName");
			throw new Exception("The DAG [" + dagName
					+ "] don't have check in version.");
		}
		dbDAGVersion.getRecordForVC(conn, dagUid, version + "", record);
		return (String) record.get("JobDAGVersionUID");
	}

	/**
	 * Unlike the other LastVersion methods, this returns the highest version number itself, not a
	 * version UID.
	 */
	public Integer getStreamJobLastVersionUID(String jobUid) throws Exception {
		IDBStreamJobVersion dbJobVersion = DBStreamJobVersion.getInstance();
		int version = dbJobVersion.getMaxVersionByJob(conn, jobUid);
		if (version == -1) {
			IDBStreamStreamJob dbJob = DBStreamStreamJob.getInstance();
			Map<String, Object> record = dbJob.getRecord(conn, jobUid);
			String jobName = (String) record.get("jobname");
			throw new Exception("The stream job [" + jobName
					+ "] don't have check in version."); 
		}
		return version;
	}

	public String getDBVersion() throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBTrinityConfig config = new DBTrinityConfig();
		config.getTrinityConfig(conn, records);
		// Only the first config row is read. If no row comes back, get(0) throws instead of
		// returning null.
		return (String) records.get(0).get("VersionID");
	}

	/**
	 * The live map is returned, so the caller sees entries added by later getJob calls.
	 */
	public Map<String, String> getFullNameMap() {
		return fullNameMap;
	}

	public Map<String, String> getJobBusEntityNameMap() {
		return jobBusEntityNameMap;
	}

	public Map<String, String> getJobCategoryNameMap() {
		return jobCategoryNameMap;
	}

	public Map<String, String> getJobNameMap() {
		return jobNameMap;
	}

	public Set<String> getVariableSet() {
		return variableSet;
	}

	public TableVO getJob(String jobUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJob dbJob = new DBJob();
		dbJob.getRecord(conn, jobUid, record);

		TableVO table = new TableVO();
		table.setTableName("Job");
		RowVO row = new RowVO();
		// Every listed column is added even when no job record was found. Missing keys are
		// exported as null values.
		for (int i = 0; i < IDBJob.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBJob.COLUMN_NAMES[i], record
					.get(IDBJob.COLUMN_NAMES[i])));
			if ("AgentUID".equals(IDBJob.COLUMN_NAMES[i])) {
				agentUid = (String) record.get(IDBJob.COLUMN_NAMES[i]);
			} else if ("DomainUID".equals(IDBJob.COLUMN_NAMES[i])) {
				domainUid = (String) record.get(IDBJob.COLUMN_NAMES[i]);
			} else if ("RefJobUID".equals(IDBJob.COLUMN_NAMES[i])) {
				String refJobUid = (String) record.get(IDBJob.COLUMN_NAMES[i]);
				// A referenced job gets its names registered too, so the export can resolve the
				// reference.
				initNameMapByUid(refJobUid);
			} 
		}
		table.addRow(row);

		// Job name and category UID must be read before record.clear(), because the map is reused
		// for the category lookup.
		String jobName = (String) record.get("JobName");
		String cateUid = (String) record.get("CategoryUID");
		record.clear();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
		String busName = (String) record.get("BusEntityName");
		String cateName = (String) record.get("CategoryName");
		// The key is the job UID and the value is "bus::category::job", for example
		// "BE1::CAT1::JOB1". If the category lookup finds nothing, the string "null" appears in
		// those parts.
		fullNameMap.put(jobUid, busName + "::" + cateName + "::" + jobName);

		return table;
	}

	/**
	 * Returns null when the UID is a variable, empty, or matches neither a real agent nor a
	 * virtual agent.
	 */
	public TableVO getJCSAgent() throws SQLException {
		// A UID starting with "$" is a variable reference, not a stored agent, so no agent row is
		// exported for it. Null or empty also gives null.
		if (agentUid == null || agentUid.isEmpty() || agentUid.startsWith("$")) {
			// variable
			return null;
		}

		Map<String, Object> record = new HashMap<String, Object>();
		IDBJCSAgent dbJCSAgent = new DBJCSAgent();
		dbJCSAgent.getRecord(conn, agentUid, record);

		if (record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("JCSAgent");
			RowVO row = new RowVO();
			row.addColumn(new ColumnVO("AgentUID", record.get("AgentUID")));
			row.addColumn(new ColumnVO("AgentName", record.get("AgentName")));
			table.addRow(row);
			return table;
		}

		// The same record map is reused. This line is reached only when the agent lookup left it
		// empty, so the virtual agent lookup fills a clean map.
		IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();
		dbJCSVirtualAgent.getRecord(conn, agentUid, record);
		if (record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("JCSAgent");
			RowVO row = new RowVO();
			// Virtual agents are exported under the same table name and column names as real
			// agents, so both produce one row shape.
			row.addColumn(new ColumnVO("AgentUID", record.get("VirtualAgentUID")));
			row.addColumn(new ColumnVO("AgentName", record.get("VirtualAgentName")));
			table.addRow(row);
			return table;
		}

		return null;
	}

	public TableVO getDomain() throws SQLException {
		// As with agents, a "$" prefix marks a variable, and nothing is exported for it.
		if (domainUid == null || domainUid.isEmpty()
				|| domainUid.startsWith("$")) {
			// variable
			return null;
		}

		Map<String, Object> record = new HashMap<String, Object>();
		IDBDomain dbDomain = new DBDomain();
		dbDomain.getRecord(conn, domainUid, record);

		if (record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("Domain");
			RowVO row = new RowVO();
			row.addColumn(new ColumnVO("DomainUID", record.get("DomainUID")));
			row.addColumn(new ColumnVO("Name", record.get("Name")));
			table.addRow(row);
			return table;
		}
		return null;
	}

	/**
	 * Exports the execution row and collects working calendar UIDs into wcUidSet for the later
	 * calendar export.
	 */
	public TableVO getJobExecution(String jobUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobExecution dbJobExecution = new DBJobExecution();
		dbJobExecution.getRecord(conn, jobUid, record);

		TableVO table = new TableVO();
		table.setTableName("JobExecution");
		RowVO row = new RowVO();
		// check(conn) has to run before the column array is chosen, because holidayColumnFlag
		// decides whether the holiday columns are exported and whether HolidayUID is collected
		// below.
		check(conn); 
		String[] columns = holidayColumnFlag ? IDBJobExecution.NEW_COLUMN_NAMES
				: IDBJobExecution.COLUMN_NAMES;
		for (int i = 0; i < columns.length; i++) {
			row.addColumn(new ColumnVO(columns[i], record.get(columns[i])));
		}
		table.addRow(row);
		String wcUid = (String) record.get("WCalendarUID");
		// Blank or whitespace-only calendar UIDs are skipped, so only real calendars are
		// collected. The set ignores duplicates across jobs.
		if (wcUid != null && !wcUid.trim().isEmpty()) {
			wcUidSet.add(wcUid);
		}
		// HolidayUID is read only when the holiday columns exist. Otherwise that column may not be
		// in the record.
		if (holidayColumnFlag) {
			String wcHldUid = (String) record.get("HolidayUID");
			if (wcHldUid != null && !wcHldUid.trim().isEmpty()) {
				wcUidSet.add(wcHldUid);
			}
		}

		return table;
	}

	public TableVO getJobAlert(String jobUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobAlert dbJobAlert = new DBJobAlert();
		dbJobAlert.getRecord(conn, jobUid, record);

		TableVO table = new TableVO();
		table.setTableName("JobAlert");
		RowVO row = new RowVO();
		// This always gives exactly one row. An absent alert record yields a row of nulls, not an
		// empty table.
		for (int i = 0; i < IDBJobAlert.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBJobAlert.COLUMN_NAMES[i], record
					.get(IDBJobAlert.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	public TableVO getJobNote(String jobUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobNote dbJobNote = new DBJobNote();
		dbJobNote.getRecord(conn, jobUid, record);

		TableVO table = new TableVO();
		table.setTableName("JobNote");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobNote.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBJobNote.COLUMN_NAMES[i], record
					.get(IDBJobNote.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	/**
	 * Exports every owner row of the job and adds the owner's user ID to each row.
	 */
	public TableVO getJobOwner(String jobUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBUser dbUser = new DBUser();
		IDBJobOwner dbJobOwner = new DBJobOwner();
		dbJobOwner.getRecord(conn, jobUid, records);

		TableVO table = new TableVO();
		table.setTableName("JobOwner");
		// There is one row per owner, and no owners gives a table with no rows.
		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobOwner.COLUMN_NAMES.length; i++) {
				row.addColumn(new ColumnVO(IDBJobOwner.COLUMN_NAMES[i], record
						.get(IDBJobOwner.COLUMN_NAMES[i])));
				if ("OwnerId".equals(IDBJobOwner.COLUMN_NAMES[i])) {
					String ownerid = (String) record
							.get(IDBJobOwner.COLUMN_NAMES[i]);
					// UserID is added right after OwnerId, so the owner's user ID goes with the
					// UID in the export.
					String userId = dbUser.getUserIDbyUID(conn, ownerid);
					row.addColumn(new ColumnVO("UserID", userId));
				}
			}
			table.addRow(row);
		}

		return table;
	}

	public TableVO getJobCategory(String cateUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobCategory dbJobCategory = new DBJobCategory();
		dbJobCategory.getRecord(conn, cateUid, record);

		TableVO table = new TableVO();
		table.setTableName("JobCategory");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobCategory.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBJobCategory.COLUMN_NAMES[i], record
					.get(IDBJobCategory.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	/**
	 * Category variables can be many rows. Each record becomes one row in listed column order.
	 */
	public TableVO getJobCategoryVariable(String cateUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobCategoryVariable dbJobCategoryVar = new DBJobCategoryVariable();
		dbJobCategoryVar.getRecordsByUID(conn, cateUid, records);

		TableVO table = new TableVO();
		table.setTableName("JobCategoryVariable");
		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobCategoryVariable.COLUMN_NAMES.length; i++) {
				row
						.addColumn(new ColumnVO(
								IDBJobCategoryVariable.COLUMN_NAMES[i], record
										.get(IDBJobCategoryVariable.COLUMN_NAMES[i])));
			}
			table.addRow(row);
		}
		return table;
	}

	public TableVO getBusEntityCategory(String cateUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);

		TableVO table = new TableVO();
		table.setTableName("BusEntityCategory");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBBusEntityCategory.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBBusEntityCategory.COLUMN_NAMES[i],
					record.get(IDBBusEntityCategory.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	public TableVO getBusEntity(String entityUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBBusEntity dbBusEntity = new DBBusEntity();
		dbBusEntity.getRecord(conn, entityUid, record);

		TableVO table = new TableVO();
		table.setTableName("BusEntity");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBBusEntity.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBBusEntity.COLUMN_NAMES[i], record
					.get(IDBBusEntity.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	/**
	 * Returns a table with no rows when the entity has no variables.
	 */
	public TableVO getBusEntityVariable(String entityUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBBusEntityVariable dbBusEntityVariable = new DBBusEntityVariable();
		dbBusEntityVariable.getRecordsByUID(conn, entityUid, records);

		TableVO table = new TableVO();
		table.setTableName("BusEntityVariable");
		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBBusEntityVariable.COLUMN_NAMES.length; i++) {
				row.addColumn(new ColumnVO(
						IDBBusEntityVariable.COLUMN_NAMES[i], record
								.get(IDBBusEntityVariable.COLUMN_NAMES[i])));
			}
			table.addRow(row);
		}

		return table;
	}

	public TableVO getJobVariable(String jobUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobVariable dbJobVariable = new DBJobVariable();
		dbJobVariable.getRecordsByUID(conn, jobUid, records);

		TableVO table = new TableVO();
		table.setTableName("JobVariable");
		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobVariable.COLUMN_NAMES.length; i++) {
				// LastUpdateTime is left out of exported job variables. Every other listed column
				// is kept.
				if (!"LastUpdateTime".equals(IDBJobVariable.COLUMN_NAMES[i])) {
					row.addColumn(new ColumnVO(IDBJobVariable.COLUMN_NAMES[i],
							record.get(IDBJobVariable.COLUMN_NAMES[i])));
				}
			}
			table.addRow(row);
		}

		return table;
	}

}
