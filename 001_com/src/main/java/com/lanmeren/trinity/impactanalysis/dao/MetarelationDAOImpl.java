/*
 * Reads and updates Metarelation rows, each linking a source and a target by uid, name and type
 * under one job step, and Metarelationmapping rows, keyed by relation uid and mapping sequence,
 * each pairing a source column with a target column. Column-level lookups use View_Metarelation,
 * either joined to Metarelation on metarelationuid or queried alone, and filter by column name
 * (sourcelayout/targetlayout) or by column position (sourceseq/targetseq). The four parse methods
 * convert between those names and positions. Table layouts are read from Metatablelayout and
 * Metaattribute. The class has no fields, so calls share no state; deleteMetarelationByStepUid is
 * the only method whose steps must run in a fixed order.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.impactanalysis.vo.Metaattribute;
import com.lanmeren.trinity.impactanalysis.vo.Metarelation;
import com.lanmeren.trinity.impactanalysis.vo.Metarelationmapping;
import com.lanmeren.trinity.impactanalysis.vo.Metatablelayout;
import com.lanmeren.trinity.impactanalysis.vo.ViewMetarelation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC access to the Metarelation, Metarelationmapping, View_Metarelation, Metatablelayout and
 * Metaattribute tables. Each method gets its own connection from ConnectionUtil, and
 * try-with-resources closes it when the method returns. saveMetarelation, saveMetarelationmapping,
 * deleteMetarelation and deleteMetarelationmapping rethrow an SQLException as an unchecked
 * exception; every other SQLException or other exception is printed and swallowed. A query then
 * returns whatever it had collected, often an empty list, or null for the single-row lookup. So
 * callers cannot tell "no rows" from "the query failed".
 */
public class MetarelationDAOImpl implements MetarelationDAO {

	/**
	 * Only the first row is read. If the uid matched more than one row, the others are ignored.
	 */
	@Override
	public Metarelation queryMetarelationByUid(String metarelationuid) {
		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "Select * from Metarelation d where d.metarelationuid = ?";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			// Every query here uses a forward-only, read-only cursor with a 256-row fetch size.
			// The fetch size only asks the driver to pull rows in batches of 256 instead of all at
			// once, so it does not change the results.
			ps.setFetchSize(256);
			ps.setString(1, metarelationuid);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				return Metarelation.parse(rs);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns all mappings of one relation sorted by target column position.
	 * queryMetamappingByMetarelationUidForColumns returns the same rows but can sort by source
	 * position instead.
	 */
	@Override
	public List<Metarelationmapping> queryMetarelationmapping(String metarelationuid) {
		List<Metarelationmapping> retList = new ArrayList<Metarelationmapping>();

		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "Select * " + "From Metarelationmapping m " + "Where m.metarelationuid = ? "
					+ "order by m.targetseq";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, metarelationuid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelationmapping.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Returns every relation recorded under one job step. There is no ORDER BY, so the order of
	 * the list is not defined.
	 */
	@Override
	public List<Metarelation> queryMetarelationByStepUid(String stepUid) {
		List<Metarelation> retList = new ArrayList<Metarelation>();

		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "Select * " + "From Metarelation m " + "Where m.jobstepuid = ?";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, stepUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Relations in which the given table is the target. The three-argument overload narrows this
	 * to one step and to named target columns.
	 */
	@Override
	public List<Metarelation> queryMetarelationByTargetTableUid(String tableUid) {
		List<Metarelation> retList = new ArrayList<Metarelation>();

		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "Select * " + "From Metarelation m " + "Where m.targetuid = ?";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Relations in which the given table is the source. The three-argument overload narrows this
	 * to one step and to named source columns.
	 */
	@Override
	public List<Metarelation> queryMetarelationBySourceTableUid(String tableUid) {
		List<Metarelation> retList = new ArrayList<Metarelation>();

		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "Select * " + "From Metarelation m " + "Where m.sourceuid = ?";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Overwrites every non-key column of existing rows matched by metarelationuid and never
	 * inserts. An element whose uid has no row updates nothing, and the zero row count is ignored.
	 * One UPDATE runs per element on the same statement, so an empty list runs none. If element k
	 * raises an SQLException, the updates for the elements before k have already run.
	 */
	@Override
	public void saveMetarelation(List<Metarelation> metarelations) {
		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "UPDATE metarelation " + "SET metarelationtype=?, jobstepuid=?, connectionhash=?, sourceuid=?, "
					+ "sourcetype=?, sourcename=?, targetuid=?, targettype=?, targetname=?, status=? " + "WHERE metarelationuid=?;";
			PreparedStatement ps = conn.prepareStatement(sql);

			// Parameters 1 to 10 follow the SET list in order and parameter 11 is the WHERE key. A
			// column added to the SQL means renumbering every parameter after it.
			for (Metarelation m : metarelations) {
				ps.setString(1, m.getMetarelationtype());
				ps.setString(2, m.getJobstepuid());
				ps.setString(3, m.getConnectionhash());
				ps.setString(4, m.getSourceuid());
				ps.setString(5, m.getSourcetype());
				ps.setString(6, m.getSourcename());
				ps.setString(7, m.getTargetuid());
				ps.setString(8, m.getTargettype());
				ps.setString(9, m.getTargetname());
				ps.setString(10, m.getStatus());
				ps.setString(11, m.getMetarelationuid());

				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows are found by the composite key from getId(), relation uid plus mappingseq, bound as
	 * parameters 7 and 8. Only the layout, seq and xml columns of each side change, so the key
	 * cannot be altered here. A key with no matching row updates nothing.
	 */
	@Override
	public void saveMetarelationmapping(List<Metarelationmapping> metarelationmappings) {
		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "UPDATE metarelationmapping "
					+ "SET sourcelayout=?, sourceseq=?,  sourcexml=?, targetlayout=?, targetseq=?, targetxml=? "
					+ " WHERE metarelationuid=? and mappingseq=?";
			PreparedStatement ps = conn.prepareStatement(sql);

			for (Metarelationmapping m : metarelationmappings) {
				ps.setString(1, m.getSourcelayout());
				ps.setInt(2, m.getSourceseq());
				ps.setString(3, m.getSourcexml());

				ps.setString(4, m.getTargetlayout());
				ps.setInt(5, m.getTargetseq());
				ps.setString(6, m.getTargetxml());

				ps.setString(7, m.getId().getMetarelationuid());
				ps.setInt(8, m.getId().getMappingseq());

				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both the connection hash and the source name must match, so the same source name under
	 * another connectionhash is not returned.
	 */
	@Override
	public List<Metarelation> queryMetarelationBySourceName(String connectionUid, String sourceName) {
		List<Metarelation> retList = new ArrayList<Metarelation>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "SELECT * FROM Metarelation m WHERE m.connectionhash = ? AND m.sourcename = ?";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, connectionUid);
			ps.setString(2, sourceName);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Matches on connection hash and target name together, in the same way
	 * queryMetarelationBySourceName matches on source name.
	 */
	@Override
	public List<Metarelation> queryMetarelationByTargetName(String connectionUid, String targetname) {
		List<Metarelation> retList = new ArrayList<Metarelation>();

		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "SELECT * FROM Metarelation m WHERE m.connectionhash = ? AND m.targetname = ?";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, connectionUid);
			ps.setString(2, targetname);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Deletes all listed relations with one statement. The list is bound as a single text array
	 * that unnest expands into rows for the IN test, so the SQL text does not grow with the list,
	 * and an empty list deletes nothing. The statement names only Metarelation;
	 * deleteMetarelationmapping removes mappings by the same uids.
	 */
	@Override
	public void deleteMetarelation(List<String> uidList) {
		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "DELETE FROM Metarelation m WHERE m.metarelationuid in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			// A null uidList throws a NullPointerException here. The second catch only prints it,
			// so nothing is deleted and nothing is thrown to the caller.
			ps.setArray(1, conn.createArrayOf("text", uidList.toArray()));
			ps.executeUpdate();

		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every mapping row of each listed relation, whatever its mappingseq, using the same
	 * single-array unnest binding as deleteMetarelation.
	 */
	@Override
	public void deleteMetarelationmapping(List<String> uidList) {
		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "DELETE FROM Metarelationmapping m WHERE m.metarelationuid in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setArray(1, conn.createArrayOf("text", uidList.toArray()));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the distinct job steps whose relations target the table, optionally only those
	 * mapping at least one of the named target columns. A null or empty columns list drops the
	 * column filter, so here it means any column. The overloads that always bind the array treat
	 * an empty list as matching nothing.
	 */
	@Override
	public List<String> queryTargetJobStepUid(String targetUid, List<String> columns) {
		List<String> retList = new ArrayList<String>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			// DISTINCT is needed because the join gives one row per matching view row. A step
			// whose relation has three matching view rows would otherwise be listed three times.
			String sql = "Select Distinct(m.jobstepuid) "
					+ "from Metarelation m, View_Metarelation vm Where m.metarelationuid = vm.metarelationuid "
					+ "And m.targetuid = ? ";

			// The extra clause and the second bound parameter depend on the same test. The two
			// checks must stay identical, or the placeholder count and the bound parameters will
			// disagree and the query fails.
			if (columns != null && columns.size() > 0) {
				sql = sql + "And vm.targetlayout in (select * from unnest(?))";
			}

			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, targetUid);

			if (columns != null && columns.size() > 0) {
				ps.setArray(2, conn.createArrayOf("text", columns.toArray()));
			}

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getString("jobstepuid"));
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Source-side mirror of queryTargetJobStepUid. It returns steps that read from the table,
	 * optionally narrowed by source column names, and a null or empty list again means all
	 * columns.
	 */
	@Override
	public List<String> querySourceJobStepUid(String tableUid, List<String> columns) {
		List<String> retList = new ArrayList<String>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select Distinct(m.jobstepuid) "
					+ "from Metarelation m, View_Metarelation vm Where m.metarelationuid = vm.metarelationuid "
					+ "And m.sourceuid = ? ";

			if (columns != null && columns.size() > 0) {
				sql = sql + "And vm.sourcelayout in (select * from unnest(?))";
			}

			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);

			if (columns != null && columns.size() > 0) {
				ps.setArray(2, conn.createArrayOf("text", columns.toArray()));
			}

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getString("jobstepuid"));
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Returns the relations of one step that read the table and map at least one named source
	 * column. DISTINCT collapses the repeats from the join: a relation with three matching view
	 * rows gives three joined rows but is returned once. columns is always bound, so an empty list
	 * returns nothing. A null list ends in a printed NullPointerException and an empty result.
	 */
	@Override
	public List<Metarelation> queryMetarelationBySourceTableUid(String stepUid, String tableUid, List<String> columns) {
		List<Metarelation> retList = new ArrayList<Metarelation>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select Distinct(m.*) from Metarelation m, View_Metarelation vm "
					+ "Where m.metarelationuid = vm.metarelationuid "
					+ "And m.sourceuid = ? And m.jobstepuid = ? " + "And vm.sourcelayout in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			// Binding follows the placeholder order, not the argument order: tableUid fills
			// sourceuid first, then stepUid fills jobstepuid.
			ps.setString(1, tableUid);
			ps.setString(2, stepUid);
			ps.setArray(3, conn.createArrayOf("text", columns.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Works like the name-based overload but filters on source column positions. The Integer list
	 * is sent as an int array to match the integer sourceseq column.
	 */
	@Override
	public List<Metarelation> queryMetarelationBySourceTableUidUseColumnIndex(String stepUid, String tableUid,
			List<Integer> columns) {
		List<Metarelation> retList = new ArrayList<Metarelation>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select Distinct(m.*) from Metarelation m, View_Metarelation vm "
					+ "Where m.metarelationuid = vm.metarelationuid "
					+ "And m.sourceuid = ? And m.jobstepuid = ? " + "And vm.sourceseq in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);
			ps.setString(2, stepUid);
			ps.setArray(3, conn.createArrayOf("int", columns.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Target-side counterpart of the three-argument source lookup. It keeps the step's relations
	 * into the table that map at least one named target column, and collapses duplicates with
	 * DISTINCT.
	 */
	@Override
	public List<Metarelation> queryMetarelationByTargetTableUid(String stepUid, String tableUid, List<String> columns) {
		List<Metarelation> retList = new ArrayList<Metarelation>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select Distinct(m.*) from Metarelation m, View_Metarelation vm "
					+ "Where m.metarelationuid = vm.metarelationuid "
					+ "And m.targetuid = ? And m.jobstepuid = ? " + "And vm.targetlayout in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			// tableUid fills the targetuid placeholder first and stepUid fills jobstepuid,
			// matching the SQL rather than the order of the arguments.
			ps.setString(1, tableUid);
			ps.setString(2, stepUid);
			ps.setArray(3, conn.createArrayOf("text", columns.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Returns raw view rows, not relations. The metarelationuid argument is compared with
	 * vm.targetuid, and a row is kept when its sourceseq is among the given positions. An empty
	 * position list returns nothing.
	 */
	@Override
	public List<ViewMetarelation> queryMetarelationmappingIncludeSourceColumns(String metarelationuid,
			List<Integer> columns) {
		List<ViewMetarelation> retList = new ArrayList<ViewMetarelation>();

		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "Select * from View_Metarelation vm "
					+ "Where vm.targetuid = ? And vm.sourceseq in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, metarelationuid);
			ps.setArray(2, conn.createArrayOf("int", columns.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(ViewMetarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Filters on sourceuid, so it returns the step's relations that read the given table. The
	 * targetuid of each returned relation is where that data goes.
	 */
	@Override
	public List<Metarelation> queryMetarelationByStepUidAndTableUidForTarget(String stepUid, String sourceUid) {
		List<Metarelation> retList = new ArrayList<Metarelation>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select * from Metarelation m " + "Where m.jobstepuid = ? And m.sourceuid = ?";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, stepUid);
			ps.setString(2, sourceUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Within one relation and target uid, returns the sourceseq of each view row whose
	 * sourcelayout is one of the given names. There is no ORDER BY, so positions need not follow
	 * the order of the names; a missing name adds nothing and a name on several rows adds several.
	 * Example: names [a, b] with a at position 2 and b absent give [2].
	 */
	@Override
	public List<Integer> parseTargetColumnNameToIndex(String metarelationuid, String targetUid, List<String> columns) {
		List<Integer> retList = new ArrayList<Integer>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select vm.sourceseq from View_Metarelation vm "
					+ "Where vm.metarelationuid = ? And vm.targetuid = ? "
					+ "And vm.sourcelayout in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, metarelationuid);
			ps.setString(2, targetUid);
			ps.setArray(3, conn.createArrayOf("text", columns.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getInt("sourceseq"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Reverse of parseTargetColumnNameToIndex: positions go in and sourcelayout names come out,
	 * for rows whose sourceuid equals the targetUid argument. The output is unordered in the same
	 * way, and positions with no row drop out.
	 */
	@Override
	public List<String> parseTargetColumnIndexToName(String metarelationuid, String targetUid, List<Integer> columns) {
		List<String> retList = new ArrayList<String>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select vm.sourcelayout from View_Metarelation vm "
					+ "Where vm.metarelationuid = ? And vm.sourceuid = ? "
					+ "And vm.sourceseq in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, metarelationuid);
			ps.setString(2, targetUid);
			ps.setArray(3, conn.createArrayOf("int", columns.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getString("sourcelayout"));
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Filters on targetuid, so it returns the step's relations that write into the given table,
	 * whose sourceuid values name the inputs.
	 */
	@Override
	public List<Metarelation> queryMetarelationByStepUidAndTableUidForSource(String stepUid, String tableUid) {
		List<Metarelation> retList = new ArrayList<Metarelation>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select * from Metarelation m " + "Where m.jobstepuid = ? And m.targetuid = ?";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, stepUid);
			ps.setString(2, tableUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Returns all mappings of one relation. The only choice is the sort column, made from
	 * whichSeq.
	 */
	@Override
	public List<Metarelationmapping> queryMetamappingByMetarelationUidForColumns(String metarelationUid,
			String whichSeq) {

		List<Metarelationmapping> retList = new ArrayList<Metarelationmapping>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select * from Metarelationmapping m " + "Where m.metarelationuid = ? ";
			String orderBy = "Order by m.sourceseq asc";

			// Only the exact, case-sensitive string "Target" sorts by targetseq; any other value
			// keeps the sourceseq order. A null whichSeq throws a NullPointerException here, which
			// is caught and printed, giving an empty list.
			if (whichSeq.equals("Target"))
				orderBy = "Order by m.targetseq asc";

			// Only one of the two fixed ORDER BY strings is appended, and the uid is still bound,
			// so whichSeq itself never becomes part of the SQL.
			PreparedStatement ps = conn.prepareStatement(sql + orderBy, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, metarelationUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelationmapping.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Returns a table's column names from Metatablelayout, in layoutseq order.
	 */
	@Override
	public List<String> queyMetaTableForLayoutByTableUid(String tableUid) {
		List<String> retList = new ArrayList<String>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select ml.layoutname from Metatablelayout ml "
					+ "Where ml.metatableuid = ? Order by ml.layoutseq asc";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getString("layoutname"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Same idea as queyMetaTableForLayoutByTableUid, but reads Metaattribute: it matches on
	 * entityuuid and returns names in sequence order.
	 */
	@Override
	public List<String> queyMetaAttribuateByTableUid(String tableUid) {
		List<String> retList = new ArrayList<String>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select ml.attributename from Metaattribute ml "
					+ "Where ml.entityuuid = ? Order by ml.sequence asc";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getString("attributename"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * A layout row counts as a key column only when keycol equals the string '1'. There is no
	 * ORDER BY, so the names need not follow layoutseq.
	 */
	@Override
	public List<String> queyMetaTableForKeyColByTableUid(String tableUid) {
		List<String> retList = new ArrayList<String>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select ml.layoutname from Metatablelayout ml "
					+ "Where ml.metatableuid = ? And ml.keycol = '1'";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getString("layoutname"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Key attributes are rows whose key column equals the string '1'. There is no ORDER BY here
	 * either.
	 */
	@Override
	public List<String> queyMetaAttribuateForKeyColByTableUid(String tableUid) {
		List<String> retList = new ArrayList<String>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select ml.attributename from Metaattribute ml "
					+ "Where ml.entityuuid = ? And ml.key = '1'";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getString("attributename"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Uses the same filter and ordering as queyMetaTableForLayoutByTableUid. When layoutseq values
	 * are distinct, the two lists line up element by element.
	 */
	@Override
	public List<Metatablelayout> queyMetaTableLayoutByTableUid(String tableUid) {
		List<Metatablelayout> retList = new ArrayList<Metatablelayout>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select * from Metatablelayout ml "
					+ "Where ml.metatableuid = ? Order by ml.layoutseq asc";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metatablelayout.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Full Metaattribute rows in the same order as queyMetaAttribuateByTableUid, so the two lists
	 * correspond by index when sequence values are distinct.
	 */
	@Override
	public List<Metaattribute> queyMetaAttributeByTableUid(String tableUid) {
		List<Metaattribute> retList = new ArrayList<Metaattribute>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select * from Metaattribute ml "
					+ "Where ml.entityuuid = ? Order by ml.sequence asc";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metaattribute.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Target-side lookup: names are matched against targetlayout and targetseq values are
	 * returned. The targetUid argument fills the first placeholder, vm.sourceuid, and
	 * metarelationUid fills the second. There is no ORDER BY, so the order is not defined.
	 */
	@Override
	public List<Integer> parseSourceColumnNameToIndex(String metarelationUid, String targetUid, List<String> columns) {
		List<Integer> retList = new ArrayList<Integer>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select vm.targetseq from View_Metarelation vm "
					+ "Where vm.sourceuid = ? And vm.metarelationuid = ? "
					+ "And vm.targetlayout in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, targetUid);
			ps.setString(2, metarelationUid);
			ps.setArray(3, conn.createArrayOf("text", columns.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getInt("targetseq"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Positions are matched against targetseq and targetlayout names are returned, for rows whose
	 * targetuid equals the targetUid argument. Positions with no row produce nothing.
	 */
	@Override
	public List<String> parseSourceColumnIndexToName(String metarelationUid, String targetUid, List<Integer> columns) {
		List<String> retList = new ArrayList<String>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select vm.targetlayout from View_Metarelation vm "
					+ "Where vm.targetuid = ? And vm.metarelationuid = ? "
					+ "And vm.targetseq in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, targetUid);
			ps.setString(2, metarelationUid);
			ps.setArray(3, conn.createArrayOf("int", columns.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getString("targetlayout"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Position-based form of the target-table lookup: it keeps the step's relations into the table
	 * that have a view row whose targetseq is among the given positions, each relation once.
	 */
	@Override
	public List<Metarelation> queryMetarelationByTargetTableUidUseColumnIndex(String stepUid, String tableUid,
			List<Integer> columns) {
		List<Metarelation> retList = new ArrayList<Metarelation>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select Distinct(m.*) from Metarelation m, View_Metarelation vm "
					+ "Where m.metarelationuid = vm.metarelationuid " + "And m.targetuid = ? And m.jobstepuid = ? "
					+ "And vm.targetseq in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, tableUid);
			ps.setString(2, stepUid);
			ps.setArray(3, conn.createArrayOf("int", columns.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Returns view rows whose sourceuid equals the metarelationuid argument and whose targetseq is
	 * among the given positions. It is the target-position counterpart of
	 * queryMetarelationmappingIncludeSourceColumns.
	 */
	@Override
	public List<ViewMetarelation> queryMetarelationmappingIncludeTargetColumns(String metarelationuid,
			List<Integer> columns) {

		List<ViewMetarelation> retList = new ArrayList<ViewMetarelation>();

		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "Select * from View_Metarelation vm "
					+ "Where vm.sourceuid = ? And vm.targetseq in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, metarelationuid);
			ps.setArray(2, conn.createArrayOf("int", columns.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(ViewMetarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Returns the target uids of the step's relations whose targettype is 'T', sorted by
	 * targetname. There is no DISTINCT, so a table targeted by two relations of the step appears
	 * twice.
	 */
	@Override
	public List<String> queryJobStepTargetTable(String jobStepUid) {
		List<String> retList = new ArrayList<String>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select m.targetuid From Metarelation m "
					+ "Where m.jobstepuid = ? And m.targettype = 'T' Order By m.targetname";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, jobStepUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(rs.getString("targetuid"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Same filter and sort as queryJobStepTargetTable but returns whole relations, so the two
	 * lists line up by index.
	 */
	@Override
	public List<Metarelation> queryJobStepTargetTableMetarelation(String jobStepUid) {
		List<Metarelation> retList = new ArrayList<Metarelation>();
		try (Connection conn = ConnectionUtil.getConnection()) {

			String sql = "Select * From Metarelation m "
					+ "Where m.jobstepuid = ? And m.targettype = 'T' Order By m.targetname";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, jobStepUid);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelation.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Fetches the mappings of many relations with one array parameter. There is no ORDER BY, so
	 * rows of different relations may interleave, and an empty list returns an empty result.
	 */
	@Override
	public List<Metarelationmapping> queryMetarelationmapping(List<String> uidList) {
		List<Metarelationmapping> retList = new ArrayList<Metarelationmapping>();

		try (Connection conn = ConnectionUtil.getConnection()) {
			String sql = "SELECT * FROM Metarelationmapping m WHERE m.metarelationuid in (select * from unnest(?))";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setArray(1, conn.createArrayOf("text", uidList.toArray()));
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				retList.add(Metarelationmapping.parse(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	/**
	 * Mappings must be deleted first, because their DELETE finds relation uids through a subquery
	 * on Metarelation by jobstepuid. With the relations gone, that subquery would be empty and the
	 * step's mappings would remain. Unlike deleteMetarelation, an SQLException here is only
	 * printed; if the second statement fails, the first DELETE has already run.
	 */
	@Override
	public void deleteMetarelationByStepUid(String jobStepUid) {
		try (Connection conn = ConnectionUtil.getConnection()) {
			// Delete Metarelationmapping
			String sql = "DELETE FROM Metarelationmapping mp WHERE mp.metarelationuid in (SELECT m.metarelationuid FROM Metarelation m WHERE m.jobstepuid = ?)";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, jobStepUid);
			ps.executeUpdate();
			// Delete Metarelation
			String sql2 = "DELETE FROM Metarelation m WHERE m.jobstepuid = ?";
			PreparedStatement ps2 = conn.prepareStatement(sql2, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			ps2.setFetchSize(256);
			ps2.setString(1, jobStepUid);
			ps2.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls deleteMetarelationByStepUid once per step, each on its own connection. Those calls
	 * only print failures, so one failing step does not stop the rest; an empty list does nothing.
	 */
	@Override
	public void deleteMetarelationByStepUidList(List<String> stepUidList) {
		for (String stepUid : stepUidList) {
			deleteMetarelationByStepUid(stepUid);
		}
	}
}
