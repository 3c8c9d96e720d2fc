/*
 * Reads and updates rows of the Job table over a caller-supplied JDBC connection, reusing the
 * column list, getRecord and insert inherited from the base job DAO. Most finders take a SELECT
 * prefix from the injected StreamDBUtil builder, append a WHERE clause with one placeholder per
 * value, and let DBUtility.executeSELECT fill a Vector of row maps in place. The multi-value
 * finders then run an extra query for each business-entity key in an alias map, limited to that
 * entity's categories, and append only jobs whose JobUID is not already collected. No method here
 * opens or closes the connection; statements it prepares itself are closed in finally blocks, and
 * close failures are ignored.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Registered with Spring as a repository so that dbUtil is injected; an instance built with new
 * would leave dbUtil null and the builder-based finders could not run.
 */
@SuppressWarnings("deprecation")
@Repository
public class DBJob extends com.lanmeren.trinity.db.impl.DBJob implements IDBJob {

	/**
	 * Supplies the SELECT prefix that each finder extends with its own WHERE clause.
	 */
	@Autowired
	private StreamDBUtil dbUtil;
	
	@Override
	public List<Map<String, Object>> getRecordsByEntityUid(Connection connection, String entityUid) throws SQLException {
		// Each inherited column name gets the j alias, so JobUID becomes j.JobUID, which keeps
		// names unambiguous once busentitycategory is joined in; the unqualified COLUMN_NAMES
		// still go to executeSELECT below.
		String[] columns = new String[COLUMN_NAMES.length];
		Arrays.setAll(columns, i -> "j." + COLUMN_NAMES[i]);
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", columns);
		// Joins through the job's category so only jobs whose category belongs to the given
		// business entity are returned.
		builder.append(" j JOIN busentitycategory bc ON j.categoryuid = bc.categoryuid WHERE busentityuid = ? ;");
		// The Vector starts empty and is filled in place, so an unmatched uid gives an empty list
		// rather than null.
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, entityUid);
		return records;
	}
	
	/**
	 * Single-column equality lookup; the file source, domain and frequency Ex finders below follow
	 * the same shape with a different column.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByAgentUidEx(Connection connection, String agentUid) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE AgentUID = ? ;");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, agentUid);
		return records;
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByFileSourceUidEx(Connection connection, String fileSourceUid) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE FileSourceUID = ? ;");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, fileSourceUid);
		return records;
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByConnectionUidEx(Connection connection, String connectionUid) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		// Matches jobs linked either through a step's JobStepDM XML or through JobStep's own
		// XMLData; the same pattern fills both placeholders.
		builder.append(" WHERE JobUID IN (");
		builder.append("SELECT DISTINCT JobUID FROM JobStep WHERE StepUID IN(");
		builder.append("SELECT StepUID FROM JobStepDM WHERE XMLData LIKE ?");
		builder.append(") OR XMLData LIKE ?");
		builder.append(");");
		// Wraps the uid in % so LIKE finds it anywhere in the XML text, e.g. c1 becomes %c1%.
		connectionUid = "%".concat(connectionUid).concat("%");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, connectionUid, connectionUid);
		return records;
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByDomainUidEx(Connection connection, String domainUid) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE DomainUID = ? ;");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, domainUid);
		return records;
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByFrequencyUidEx(Connection connection, String frequencyUid) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE FrequencyUID = ? ;");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, frequencyUid);
		return records;
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByAgentUids(Connection connection, Set<String> agentUids, Map<String, Set<String>> aliases) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE AgentUID IN (");
		// Appends one placeholder and a comma per uid, then removes the last comma, so three uids
		// give IN (?,?,?); only the count has to match the values from toArray, since every
		// placeholder is alike.
		agentUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, agentUids.toArray());
		// retrieve jobs for host agent aliases
		if (aliases != null && !aliases.isEmpty()) {
			for (String busentityUid : aliases.keySet()) {
				StringBuilder aliasBuilder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
				aliasBuilder.append(" WHERE AgentUID IN (");
				aliases.get(busentityUid).forEach(uid -> aliasBuilder.append("?,"));
				aliasBuilder.setLength(aliasBuilder.length() - 1);
				aliasBuilder.append(") AND CategoryUID IN (");
				aliasBuilder.append("SELECT categoryUid FROM BusentityCategory WHERE BusentityUID = ?");
				aliasBuilder.append(");");
				// Parameters are the alias UIDs followed by the entity UID, matching the
				// placeholder order: the IN list first, then the subquery's BusentityUID.
				Set<String> alias = aliases.get(busentityUid);
				List<String> arg = new ArrayList<String>(alias);
				arg.add(busentityUid);
				Vector<Map<String, Object>> aliasRecords = new Vector<Map<String, Object>>();
				DBUtility.executeSELECT(connection, aliasBuilder.toString(), COLUMN_NAMES, aliasRecords, arg.toArray());
				// filter duplicated jobs
				for (Map<String, Object> job : aliasRecords) {
					if (!records.stream().anyMatch(record -> record.get("JobUID").equals(job.get("JobUID")))) {
						records.add(job);
					}
				}
			}
			return records;
		}
		return records;
	}
	
	/**
	 * Same two-stage lookup as getRecordsByAgentUids, keyed on FileSourceUID.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByFileSourceUids(Connection connection, Set<String> fileSourceUids, Map<String, Set<String>> aliases) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE FileSourceUID IN (");
		fileSourceUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, fileSourceUids.toArray());
		// retrieve jobs for file source aliases
		if (aliases != null && !aliases.isEmpty()) {
			for (String busentityUid : aliases.keySet()) {
				StringBuilder aliasBuilder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
				aliasBuilder.append(" WHERE FileSourceUID IN (");
				aliases.get(busentityUid).forEach(uid -> aliasBuilder.append("?,"));
				aliasBuilder.setLength(aliasBuilder.length() - 1);
				aliasBuilder.append(") AND CategoryUID IN (");
				aliasBuilder.append("SELECT categoryUid FROM BusentityCategory WHERE BusentityUID = ?");
				aliasBuilder.append(");");
				Set<String> alias = aliases.get(busentityUid);
				List<String> arg = new ArrayList<String>(alias);
				arg.add(busentityUid);
				Vector<Map<String, Object>> aliasRecords = new Vector<Map<String, Object>>();
				DBUtility.executeSELECT(connection, aliasBuilder.toString(), COLUMN_NAMES, aliasRecords, arg.toArray());
				// filter duplicated jobs
				for (Map<String, Object> job : aliasRecords) {
					if (!records.stream().anyMatch(record -> record.get("JobUID").equals(job.get("JobUID")))) {
						records.add(job);
					}
				}
			}
			return records;
		}
		return records;
	}
	
	/**
	 * Same two-stage shape, but connections are found by searching step XML with SIMILAR TO
	 * instead of an IN list on a column.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByConnectionUids(Connection connection, Set<String> connectionUids, Map<String, Set<String>> aliases) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE JobUID IN (");
		builder.append("SELECT DISTINCT JobUID FROM JobStep WHERE StepUID IN(");
		builder.append("SELECT StepUID FROM JobStepDM WHERE XMLData SIMILAR TO ?");
		builder.append(") OR XMLData SIMILAR TO ?");
		builder.append(");");
		// Builds one pattern with every uid as an alternative: for a and b it yields
		// %[>"](a|b)[<"]%, matching only where a uid sits between a > or quote and a < or quote,
		// so a whole element text or attribute value matches and a longer string containing it
		// does not.
		StringBuilder patternBuilder = new StringBuilder("%[>\"](");
		connectionUids.forEach(uid -> patternBuilder.append(uid + "|"));
		// Drops the final pipe before the closing group.
		patternBuilder.setLength(patternBuilder.length() - 1);
		patternBuilder.append(")[<\"]%");
		String pattern = patternBuilder.toString();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, pattern, pattern);
		// retrieve jobs for database connection aliases
		if (aliases != null && !aliases.isEmpty()) {
			// The alias query text is the same for every key, so it is built once; only the
			// pattern and the entity UID change per iteration.
			StringBuilder aliasBuilder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
			aliasBuilder.append(" WHERE JobUID IN (");
			aliasBuilder.append("SELECT DISTINCT JobUID FROM JobStep WHERE StepUID IN(");
			aliasBuilder.append("SELECT StepUID FROM JobStepDM WHERE XMLData SIMILAR TO ?");
			aliasBuilder.append(") OR XMLData SIMILAR TO ? ");
			aliasBuilder.append(") AND CategoryUID IN (");
			aliasBuilder.append("SELECT categoryUid FROM BusentityCategory WHERE BusentityUID = ?");
			aliasBuilder.append(");");
			for (String busentityUid : aliases.keySet()) {
				// Reuses the builder from the direct query; clearing it first keeps earlier uids
				// out of this entity's pattern.
				patternBuilder.setLength(0);
				patternBuilder.append("%[>\"](");
				aliases.get(busentityUid).forEach(alias -> patternBuilder.append(alias + "|"));
				patternBuilder.setLength(patternBuilder.length() - 1);
				patternBuilder.append(")[<\"]%");
				pattern = patternBuilder.toString();
				Vector<Map<String, Object>> aliasRecords = new Vector<Map<String, Object>>();
				// The pattern fills the JobStepDM and JobStep conditions, then the entity UID
				// fills the category subquery.
				DBUtility.executeSELECT(connection, aliasBuilder.toString(), COLUMN_NAMES, aliasRecords, pattern, pattern, busentityUid);
				// filter duplicated jobs
				for (Map<String, Object> job : aliasRecords) {
					if (!records.stream().anyMatch(record -> record.get("JobUID").equals(job.get("JobUID")))) {
						records.add(job);
					}
				}
			}
			return records;
		}
		return records;
	}
	
	/**
	 * Same two-stage lookup as getRecordsByAgentUids, keyed on DomainUID.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByDomainUids(Connection connection, Set<String> domainUids, Map<String, Set<String>> aliases) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE DomainUID IN (");
		domainUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, domainUids.toArray());
		// retrieve jobs for domain aliases
		if (aliases != null && !aliases.isEmpty()) {
			for (String busentityUid : aliases.keySet()) {
				StringBuilder aliasBuilder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
				aliasBuilder.append(" WHERE DomainUID IN (");
				aliases.get(busentityUid).forEach(uid -> aliasBuilder.append("?,"));
				aliasBuilder.setLength(aliasBuilder.length() - 1);
				aliasBuilder.append(") AND CategoryUID IN (");
				aliasBuilder.append("SELECT categoryUid FROM BusentityCategory WHERE BusentityUID = ?");
				aliasBuilder.append(");");
				Set<String> alias = aliases.get(busentityUid);
				List<String> arg = new ArrayList<String>(alias);
				arg.add(busentityUid);
				Vector<Map<String, Object>> aliasRecords = new Vector<Map<String, Object>>();
				DBUtility.executeSELECT(connection, aliasBuilder.toString(), COLUMN_NAMES, aliasRecords, arg.toArray());
				// filter duplicated jobs
				for (Map<String, Object> job : aliasRecords) {
					if (!records.stream().anyMatch(record -> record.get("JobUID").equals(job.get("JobUID")))) {
						records.add(job);
					}
				}
			}
			return records;
		}
		return records;
	}
	
	/**
	 * Same two-stage lookup as getRecordsByAgentUids, keyed on FrequencyUID.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByFrequencyUids(Connection connection, Set<String> frequencyUids, Map<String, Set<String>> aliases) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE FrequencyUID IN (");
		frequencyUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, frequencyUids.toArray());
		// retrieve jobs for frequency aliases
		if (aliases != null && !aliases.isEmpty()) {
			for (String busentityUid : aliases.keySet()) {
				StringBuilder aliasBuilder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
				aliasBuilder.append(" WHERE FrequencyUID IN (");
				aliases.get(busentityUid).forEach(uid -> aliasBuilder.append("?,"));
				aliasBuilder.setLength(aliasBuilder.length() - 1);
				aliasBuilder.append(") AND CategoryUID IN (");
				aliasBuilder.append("SELECT categoryUid FROM BusentityCategory WHERE BusentityUID = ?");
				aliasBuilder.append(");");
				Set<String> alias = aliases.get(busentityUid);
				List<String> arg = new ArrayList<String>(alias);
				arg.add(busentityUid);
				Vector<Map<String, Object>> aliasRecords = new Vector<Map<String, Object>>();
				DBUtility.executeSELECT(connection, aliasBuilder.toString(), COLUMN_NAMES, aliasRecords, arg.toArray());
				// filter duplicated jobs
				for (Map<String, Object> job : aliasRecords) {
					if (!records.stream().anyMatch(record -> record.get("JobUID").equals(job.get("JobUID")))) {
						records.add(job);
					}
				}
			}
			return records;
		}
		return records;
	}
	
	/**
	 * Plain IN lookup with one placeholder per job UID and no alias stage.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByJobUids(Connection connection, Set<String> jobUids) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE JobUID IN (");
		jobUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, jobUids.toArray());
		return records;
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByJobNameAndCategoryUids(Connection connection, String jobName, Set<String> categoryUids) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Job", COLUMN_NAMES);
		builder.append(" WHERE JobName LIKE ? AND CategoryUID IN (");
		categoryUids.forEach(categoryUid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		// jobName is bound unchanged as a LIKE pattern, so callers add any % wildcards; it fills
		// the first placeholder and the category UIDs follow.
		List<String> args = new ArrayList<String>();
		args.add(jobName);
		args.addAll(categoryUids);
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, args.toArray());
		return records;
	}


	@Override
	public void getRecordExByUID(Connection con, String uid, Map<String, Object> record) throws SQLException {
		// Reads one job with its category and owning business entity; the LEFT JOINs keep the job
		// when it has no category or the category no entity, leaving those columns null.
		String sqltext = "SELECT A.JobUID, A.JobName, A.Description, B.CategoryUID, B.CategoryName, BE.BusEntityUID, BE.BusEntityName FROM Job A ";
		sqltext = sqltext + " LEFT JOIN JobCategory B ON A.CategoryUID = B.CategoryUID";
		sqltext = sqltext + " LEFT JOIN BusEntityCategory BEC ON A.CategoryUID = BEC.categoryuid";
		sqltext = sqltext + " LEFT JOIN BusEntity BE ON BEC.BusEntityUID = BE.BusEntityUID";
		// An empty uid drops the filter; since each row overwrites the same seven keys, the map
		// then ends holding whichever row was read last.
		if (!uid.equals("")) {
			sqltext = sqltext + " WHERE A.JobUID = ?";
		}

		PreparedStatement ps = null;
		ResultSet r = null;

		try {
			ps = con.prepareStatement(sqltext);
			if (!uid.equals("")) {
				ps.setString(1, uid);
			}
			r = ps.executeQuery();
			while (r.next()) {
				// Columns are read by position, so this order must follow the SELECT list above.
				record.put("JobUID", r.getString(1));
				record.put("JobName", r.getString(2));
				record.put("Description", r.getString(3));
				record.put("CategoryUID", r.getString(4));
				record.put("CategoryName", r.getString(5));
				record.put("BusEntityUID", r.getString(6));
				record.put("BusEntityName", r.getString(7));
			}
		}

		catch (SQLException e) {
			// Rethrown unchanged; the finally block still closes the statement.
			throw e;
		}

		finally {
			if (ps != null) {
				// A close failure is ignored so it cannot replace the query's own exception or
				// outcome.
				try {
					ps.close();
				} catch (SQLException r1) {
				}
			}
		}
	}

	@Override
	public void getRecordByName(Connection con, String categoryuid, String jobname, Map<String, Object> record)
			throws SQLException {
		// Looks up a job by name within one category; jobname acts as a LIKE pattern and the
		// matching row fills the caller's map instead of a list being returned.
		String sqltext = DBUtility.getSELECTStatement("Job", COLUMN_NAMES);
		sqltext += " WHERE CategoryUid = ? And JobName LIKE ?";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, categoryuid, jobname);
		}

		catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void updateFrequency(Connection con, String frequencyuid, String uid) throws SQLException {
		String sqltext = "UPDATE Job SET FrequencyUID = ? WHERE JobUID = ?";

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, frequencyuid);
			s.setString(2, uid);
			s.executeUpdate();
		}

		catch (SQLException e) {
			throw e;
		}

		finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException r) {
				}
			}
		}
	}

	@Override
	public void updatePriority(Connection con, Integer priority, String uid) throws SQLException {
		String sqltext = "UPDATE Job SET Priority = ? WHERE JobUID = ?";

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(sqltext);
			// setInt unboxes priority, so a null value raises NullPointerException before the
			// update runs.
			s.setInt(1, priority);
			s.setString(2, uid);
			s.executeUpdate();
		}

		catch (SQLException e) {
			throw e;
		}

		finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException r) {
				}
			}
		}
	}

	/**
	 * Duplicate a Job
	 * 
	 * @param con                           - database connection
	 * @param source_jobuid                 - source Job UID
	 * @param newjobuid                     - target Job UID
	 * @param target_jobName                - target Job Name
	 * @param target_jobDescription         - target Job Description
	 * @param target_categoryuid            - target Job Category UID
	 * @param target_domainuid              - target Job Domain UID
	 * @param target_agentuid               - target Job Agent UID
	 * @param target_frequencyuid           - target job Frequency UID
	 * @param target_filesourceuid          - target Job File Source UID
	 * @return                              - int, result of inserting the new Job record
	 * @throws SQLException                 - Standard SQLException
	 */
	@Override
	public int duplicate(Connection con, String source_jobuid, String newjobuid, String target_jobName,
			String target_jobDescription, String target_categoryuid, String target_domainuid, String target_agentuid,
			String target_frequencyuid, String target_filesourceuid) throws SQLException {

		// Copies the source job's columns via the inherited getRecord, then replaces the key and
		// name and resets Status to C.
		Map<String, Object> record = new HashMap<String, Object>();

		try {
			getRecord(con, source_jobuid, record);
			record.put("JobUID", newjobuid);
			record.put("JobName", target_jobName);
			record.put("Status", "C");
			// A null target argument keeps the source job's value, so passing null for all of them
			// copies everything except UID, name and status.
			if (target_jobDescription != null)
				record.put("Description", target_jobDescription);
			if (target_domainuid != null)
				record.put("DomainUID", target_domainuid);
			if (target_frequencyuid != null)
				record.put("FrequencyUID", target_frequencyuid);
			if (target_agentuid != null)
				record.put("AgentUID", target_agentuid);
			if (target_categoryuid != null)
				record.put("CategoryUID", target_categoryuid);
			if (target_filesourceuid != null)
				record.put("FileSourceUID", target_filesourceuid);

			// Returns whatever the inherited insert reports for the new row.
			return insert(con, record);
		}

		catch (SQLException e) {
			// Prints the trace and rethrows, so the caller still gets the original exception.
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public int deleteDBJobTargetMetaTableByJob(Connection con, String jobUid) throws SQLException {
		String sqltext = "DELETE FROM JobTargetMetaTable WHERE JobUID = ? ";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobUid);

			// The count of deleted rows, zero when the job had no entries.
			int ret = s.executeUpdate();

			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException r) {
				}
			}
		}

	}

	@Override
	public int deleteDBJobSourceMetaTableByJob(Connection con, String jobUid) throws SQLException {
		String sqltext = "DELETE FROM JobSourceMetaTable WHERE JobUID = ? ";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobUid);

			int ret = s.executeUpdate();

			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException r) {
				}
			}
		}

	}

	@Override
	public int deleteDBJobDependencyRuleByJob(Connection con, String jobUid) throws SQLException {
		// Removes rules on both sides, where the job depends on others and where others depend on
		// it; the same UID fills both placeholders.
		String sqltext = "DELETE FROM JobDependencyRule WHERE JobUID = ? OR DepJobUID = ?";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobUid);
			s.setString(2, jobUid);

			int ret = s.executeUpdate();

			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException r) {
				}
			}
		}
	}

	@Override
	public String selectNow(Connection con) throws SQLException {
		// Takes the current time from the database server, so the value follows the server clock
		// rather than the JVM's.
		String sqltext = "SELECT now()";
		String now = null;

		Statement s = null;
		ResultSet r = null;

		try {
			s = con.createStatement();
			r = s.executeQuery(sqltext);
			if (r.next()) {
				now = r.getString(1);
				// Keeps the first 19 characters, so a yyyy-MM-dd HH:mm:ss.SSSSSS text loses its
				// fraction; shorter text passes through, and an empty result leaves null.
				if ((now != null) && (now.length() >= 19)) {
					now = now.substring(0, 19);
				}
			}

			s.close();

			return now;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException r1) {
				}
			}
		}
	}
}
