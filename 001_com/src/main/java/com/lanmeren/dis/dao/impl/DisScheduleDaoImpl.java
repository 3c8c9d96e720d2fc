/*
 * Reads and writes rows of the DisSchedule table through JDBC. Each method opens its own
 * connection from ConnectionUtil in a try-with-resources block, then prepares, binds and executes
 * one statement, so calls share no state besides the logger. Result rows are turned into
 * DisSchedule objects by DisSchedule.parse, one row at a time. Failures are handled differently by
 * each method. Both query methods log and return null. insert logs and rethrows. delete and update
 * only log, so their callers cannot tell that the write did not happen.
 */
package com.lanmeren.dis.dao.impl;

import com.lanmeren.dis.dao.DisScheduleDao;
import com.lanmeren.dis.dao.dto.DisSchedule;
import com.lanmeren.db.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisScheduleDaoImpl implements DisScheduleDao {
	private Logger log = LoggerFactory.getLogger(DisScheduleDaoImpl.class);

	@Override
	public List<DisSchedule> queryAll() {
		// Every failure is logged and gives null, so an empty list means the table is empty.
		List<DisSchedule> retList = new ArrayList<>();

		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "select * from DisSchedule";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			// Asks the driver to fetch rows in batches of 256 per round trip; this is only a hint
			// to the driver.
			ps.setFetchSize(256);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// parse reads the row the cursor is on, so it must run inside the loop after each
				// successful next().
				retList.add(DisSchedule.parse(rs));
			}

		} catch (SQLException e) {
			log.error(e.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e.getMessage());
			return null;
		}
		return retList;
	}

	@Override
	public DisSchedule queryByPk(String uuid) {

		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "select * from DisSchedule where scheduleuuid = ?";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, uuid);
			ResultSet rs = ps.executeQuery();
			// The loop returns on the first row, so it acts as an if. If no row matches, control
			// falls through to return null, which is also what every error gives. A null result
			// therefore means either "not found" or "failed".
			while (rs.next()) {
				return DisSchedule.parse(rs);
			}

		} catch (SQLException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}

	@Override
	public void insert(DisSchedule disSched) {

		try (Connection conn = ConnectionUtil.getConnection()) {
			// Column order fixes the index of each placeholder, so the 13 bind calls below must
			// follow this list exactly.
			String sql = "INSERT INTO disschedule("
					+ "            scheduleuuid, jobname, description, activate, jobgroup, cronexpression, "
					+ "            jobtype, xmldata, starttime, endtime, status, joblog, lastupdatetime)"
					+ "    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, disSched.getScheduleuuid());
			ps.setString(2, disSched.getJobname());
			ps.setString(3, disSched.getDescription());
			ps.setString(4, disSched.getActivate());
			ps.setString(5, disSched.getJobgroup());
			ps.setString(6, disSched.getCronexpression());
			ps.setString(7, disSched.getJobtype());
			ps.setString(8, disSched.getXmldata());
			ps.setTimestamp(9, disSched.getStarttime());
			ps.setTimestamp(10, disSched.getEndtime());
			ps.setString(11, disSched.getStatus());
			ps.setString(12, disSched.getJoblog());
			ps.setTimestamp(13, disSched.getLastupdatetime());
			// Errors are logged and rethrown, so the caller learns when the row was not written.
			ps.executeUpdate();

		} catch (SQLException e) {
			log.error(e.getMessage());
			// Wraps the checked SQLException in an unchecked one that keeps the cause, so the
			// interface method needs no throws clause.
			throw new RuntimeException(e);
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new RuntimeException(e);
		}

	}

	@Override
	public void delete(DisSchedule disSched) {
		try (Connection conn = ConnectionUtil.getConnection()) {
			// Only the key of disSched is used, and the other fields are ignored. A key that
			// matches no row deletes nothing and raises no error.
			String sql = "DELETE FROM DisSchedule WHERE scheduleuuid = ?";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, disSched.getScheduleuuid());
			ps.executeUpdate();

		} catch (SQLException e) {
			// The error is logged and swallowed, so the caller returns normally even when the
			// delete failed.
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	@Override
	public void update(DisSchedule jobSched) {
		try (Connection conn = ConnectionUtil.getConnection()) {

			// Unlike insert, the key is the last placeholder (13) because it appears in the WHERE
			// clause, while the 12 SET columns take indexes 1 to 12.
			String sql = "UPDATE disschedule SET jobname=?, description=?, activate=?, jobgroup=?, "
					+ " cronexpression=?, jobtype=?, xmldata=?, starttime=?, endtime=?, "
					+ " status=?, joblog=?, lastupdatetime=? " + " WHERE scheduleuuid=?";

			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);

			ps.setString(1, jobSched.getJobname());
			ps.setString(2, jobSched.getDescription());
			ps.setString(3, jobSched.getActivate());
			ps.setString(4, jobSched.getJobgroup());
			ps.setString(5, jobSched.getCronexpression());
			ps.setString(6, jobSched.getJobtype());
			ps.setString(7, jobSched.getXmldata());
			ps.setTimestamp(8, jobSched.getStarttime());
			ps.setTimestamp(9, jobSched.getEndtime());
			ps.setString(10, jobSched.getStatus());
			ps.setString(11, jobSched.getJoblog());
			ps.setTimestamp(12, jobSched.getLastupdatetime());
			// If no row has this key, the update changes zero rows without any error, so updating
			// a missing schedule does not create it.
			ps.setString(13, jobSched.getScheduleuuid());

			ps.executeUpdate();

		} catch (SQLException e) {
			// Errors are only logged, so a failed update is indistinguishable from a successful
			// one for the caller.
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}
}
