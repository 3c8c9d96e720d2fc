/*
 * Stand-in for the auditing library (auditing.api), which no registry serves: written from its
 * callers in com.lanmeren.trinity.dao.impl (AuditingServiceImpl, VersionControlImpl).
 */
package auditing.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Writes an AuditingModel into the repository's Auditing table, and describes a job, flow or DAG
 * as entity::category::name, the form the web service's own audit rows use. The connection is
 * the host program's: com.lanmeren.trinity.lib.util.ConnectionUtil.getConnection().
 */
public class AuditingFunc {

	private static final String INSERT = "INSERT INTO Auditing (Auditingid, Module, UserId, Action, TargetType, "
			+ "ParameterUid, ParameterDescription, Level, Ip, Timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, now())";

	private static Connection getConnection() throws SQLException {
		try {
			return (Connection) Class.forName("com.lanmeren.trinity.lib.util.ConnectionUtil").getMethod("getConnection")
					.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new SQLException("No repository connection", e);
		}
	}

	/** Returns the number of rows written: 1 on success, 0 when the row could not be written. */
	public static int auditingOperation(AuditingModel am) {
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(INSERT)) {
			ps.setString(1, UUID.randomUUID().toString());
			ps.setString(2, am.getModule());
			ps.setString(3, am.getUserID());
			ps.setString(4, am.getAction());
			ps.setString(5, am.getTargetType());
			ps.setString(6, am.getParameterUid());
			ps.setString(7, am.getParameterDescription());
			ps.setString(8, am.getLevel());
			ps.setString(9, am.getIp());
			return ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static String getJobUidInfo(String uid) {
		return describe("Job", "JobUID", "JobName", uid);
	}

	public static String getFlowUidInfo(String uid) {
		return describe("JobFlow", "JobFlowUID", "FlowName", uid);
	}

	public static String getDAGUidInfo(String uid) {
		return describe("JobDAG", "JobDAGUID", "DAGName", uid);
	}

	/** Returns "" when the object is not found or cannot be read. */
	private static String describe(String table, String uidColumn, String nameColumn, String uid) {
		String sql = "SELECT v.busentityname, v.categoryname, t." + nameColumn + " FROM " + table
				+ " t LEFT JOIN view_busentitycategory v ON t.categoryuid = v.categoryuid WHERE t." + uidColumn + " = ?";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, uid);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) + "::" + rs.getString(2) + "::" + rs.getString(3) : "";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}
}
