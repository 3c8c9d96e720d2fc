/*
 * Reads database structure through the JDBC DatabaseMetaData of one held Connection and turns it
 * into plain lists, maps and SQL text. Every lookup fetches the metadata afresh, passes catalog
 * and schema to the driver only where the driver says table definitions use them, copies the
 * chosen result columns into a list, and closes the ResultSet in a finally block. Most failures
 * print the stack trace and return null, while a null connection gives null or false before any
 * call. getMetadataInfo caches the catalog separator and the version numbers, and getSelectSQL and
 * getFullTableName then build qualified names with that separator. Two methods map short type
 * names such as "int4" to SQL names and to layout codes.
 */
package com.lanmeren.trinity.lib.metaman.meta.db;

import com.lanmeren.trinity.lib.metaman.util.LayoutTypeUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JDBCMetaAbstract implements IJDBCMetadata {

	/**
	 * Shared by every method; null until a constructor or setConnection supplies it, and while
	 * null the lookups return null or false without calling the driver.
	 */
	protected Connection conn = null;
	
	/**
	 * Put between catalog, schema and table in getSelectSQL and getFullTableName; it stays "."
	 * until getMetadataInfo copies the driver's separator in, so call that first if the driver
	 * uses another one.
	 */
	protected String catalogSeparator = ".";
	
	/**
	 * Filled only by getMetadataInfo; both stay 0 until it has run on a live connection.
	 */
	protected int majorVersion = 0;
	
	protected int minorVersion = 0;
	
	/**
	 * Leaves conn null, so setConnection must be called before any lookup returns data.
	 */
	public JDBCMetaAbstract(){
		
	}
	
	public JDBCMetaAbstract(Connection con){
		conn = con;
	}
	
	@Override
	public Connection getConnection() {
		return conn;
	}

	/**
	 * True only when the driver reports catalogs usable in data manipulation statements; a null
	 * connection or an SQLException while asking gives false.
	 */
	@Override
	public boolean supportCatalog() {
		if(conn==null) return false;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(!dmeta.supportsCatalogsInDataManipulation()) return false;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Same rule as supportCatalog, but for schemas in data manipulation statements.
	 */
	@Override
	public boolean supportSchema() {
		if(conn==null) return false;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(!dmeta.supportsSchemasInDataManipulation()) return false;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Besides printing driver facts to standard output, it stores the separator and both version
	 * numbers in fields that later calls read; with a null connection nothing changes and the
	 * defaults remain.
	 */
	@Override
	public void getMetadataInfo() {
		if(conn==null) return;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			// From here on getSelectSQL and getFullTableName qualify names with this value in
			// place of the default ".".
			this.catalogSeparator = dmeta.getCatalogSeparator();
			this.majorVersion = dmeta.getDatabaseMajorVersion();
			this.minorVersion = dmeta.getDatabaseMinorVersion();
			
			System.out.println("Catalog Separator    :"+this.catalogSeparator);
			System.out.println("Catalog Term         :" + dmeta.getCatalogTerm());
			System.out.println("Schema Term          :" + dmeta.getSchemaTerm());
			System.out.println("Majroe Version       :"+majorVersion);
			System.out.println("Minor Version        :"+minorVersion);
			System.out.println("Product Name         :"+dmeta.getDatabaseProductName());
			System.out.println("Product Version      :"+dmeta.getDatabaseProductVersion());
			System.out.println("Driver Name          :"+dmeta.getDriverName());
			System.out.println("Driver Version       :"+dmeta.getDriverVersion());
			
			System.out.println("isCatalogAtStart     :"+dmeta.isCatalogAtStart());
			System.out.println("supportsBatchUpdates :"+dmeta.supportsBatchUpdates());
			System.out.println("supportsColumnAliasing :"+dmeta.supportsColumnAliasing());
			System.out.println("supportsCatalogsInDataManipulation :"+dmeta.supportsCatalogsInDataManipulation());
			System.out.println("supportsCatalogsInIndexDefinitions :"+dmeta.supportsCatalogsInIndexDefinitions());
			System.out.println("supportsCatalogsInTableDefinitions :"+dmeta.supportsCatalogsInTableDefinitions());
			System.out.println("supportsSchemasInDataManipulation  :"+dmeta.supportsSchemasInDataManipulation());
			System.out.println("supportsSchemasInIndexDefinitions  :"+dmeta.supportsSchemasInIndexDefinitions());
			System.out.println("supportsSchemasInTableDefinitions  :"+dmeta.supportsSchemasInTableDefinitions());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}

		
	}

	@Override
	public List<String> getMetaDatabases() {
		return null;
	}

	/**
	 * Returns the first column of each row from getSchemas, which is TABLE_SCHEM; an empty list
	 * means the driver reported no schemas, while null means no connection or an SQLException.
	 */
	@Override
	public List<String> getMetaSchemas(String catalog) {
		if(conn==null) return null;
		List<String> list = new ArrayList<String>();
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			// The schema pattern "%" matches every name, so only the catalog argument narrows the
			// result.
			rs = dmeta.getSchemas(catalog,"%"); 
			while(rs.next()){
				String sname = rs.getString(1);
				list.add(sname);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Returning null here, not the partly filled list, lets callers tell a failed read
			// from an empty one.
			return null;
		} finally {
			// Closing the ResultSet runs on success and on failure; an error while closing is
			// ignored so it cannot replace the method's result.
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	/**
	 * Collects the table type names the driver reports, printing each one; these are the values
	 * the type filters below can match.
	 */
	@Override
	public List<String> getMetaTableTypes() {
		if(conn==null) return null;
		List<String> list = new ArrayList<String>();
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			rs = dmeta.getTableTypes();
			while(rs.next()){
				String tname = rs.getString(1);
				System.out.println("Table Type="+tname);
				list.add(tname);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	/**
	 * Lists every object of type "TABLE" as a map with the keys catalog, schema, table, type and
	 * remark, filled from getTables columns 1 to 5.
	 */
	@Override
	public List<Map<String, String>> getMetaTables(String catalog, String schema) {
		if(conn==null) return null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String[] type = {"TABLE"};
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			// A catalog or schema is passed only when the driver says table definitions use it;
			// otherwise null goes in, which tells the driver not to narrow by that part. For
			// example, a driver with schemas but no catalogs gets getTables(null, schema, "%",
			// type).
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,schema,"%", type);
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,null,"%", type);
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(null,schema,"%", type);
			} else {
				rs = dmeta.getTables(null,null,"%", type);
			}
			// Each row becomes its own HashMap, so later changes to one entry do not touch the
			// others; any column the driver leaves empty is stored as a null value.
			while(rs.next()){
				String cat = rs.getString(1);
				String sch = rs.getString(2);
				String tname = rs.getString(3);
				String ttype = rs.getString(4);
				String remark = rs.getString(5);
				Map<String,String> m = new HashMap<String,String>();
				m.put("catalog", cat);
				m.put("schema", sch);
				m.put("table", tname);
				m.put("type", ttype);
				m.put("remark", remark);
				list.add(m);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	/**
	 * Same as the two-argument form, but pattern is handed to getTables as a LIKE pattern, where
	 * "%" matches any run of characters and "_" any one character.
	 */
	@Override
	public List<Map<String, String>> getMetaTables(String catalog,
			String schema, String pattern) {
		if(conn==null) return null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String[] type = {"TABLE"};
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,schema,pattern, type);
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,null,pattern, type);
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(null,schema,pattern, type);
			} else {
				rs = dmeta.getTables(null,null,pattern, type);
			}
			while(rs.next()){
				String cat = rs.getString(1);
				String sch = rs.getString(2);
				String tname = rs.getString(3);
				String ttype = rs.getString(4);
				String remark = rs.getString(5);
				Map<String,String> m = new HashMap<String,String>();
				m.put("catalog", cat);
				m.put("schema", sch);
				m.put("table", tname);
				m.put("type", ttype);
				m.put("remark", remark);
				list.add(m);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	/**
	 * Same steps as getMetaTables with the type filter "VIEW"; the name still goes under the key
	 * "table".
	 */
	@Override
	public List<Map<String, String>> getMetaViews(String catalog, String schema) {
		if(conn==null) return null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String[] type = {"VIEW"};
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,schema,"%", type);
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,null,"%", type);
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(null,schema,"%", type);
			} else {
				rs = dmeta.getTables(null,null,"%", type);
			}
			while(rs.next()){
				String cat = rs.getString(1);
				String sch = rs.getString(2);
				String tname = rs.getString(3);
				String ttype = rs.getString(4);
				String remark = rs.getString(5);
				Map<String,String> m = new HashMap<String,String>();
				m.put("catalog", cat);
				m.put("schema", sch);
				m.put("table", tname);
				m.put("type", ttype);
				m.put("remark", remark);
				list.add(m);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	/**
	 * Pattern form of getMetaViews; the pattern is passed unchanged to getTables.
	 */
	@Override
	public List<Map<String, String>> getMetaViews(String catalog,
			String schema, String pattern) {
		if(conn==null) return null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String[] type = {"VIEW"};
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,schema,pattern, type);
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,null,pattern, type);
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(null,schema,pattern, type);
			} else {
				rs = dmeta.getTables(null,null,pattern, type);
			}
			while(rs.next()){
				String cat = rs.getString(1);
				String sch = rs.getString(2);
				String tname = rs.getString(3);
				String ttype = rs.getString(4);
				String remark = rs.getString(5);
				Map<String,String> m = new HashMap<String,String>();
				m.put("catalog", cat);
				m.put("schema", sch);
				m.put("table", tname);
				m.put("type", ttype);
				m.put("remark", remark);
				list.add(m);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	/**
	 * Same steps as getMetaTables with the type filter "ALIAS"; a driver that has no such type
	 * returns an empty list.
	 */
	@Override
	public List<Map<String, String>> getMetaAliases(String catalog,
			String schema) {
		if(conn==null) return null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String[] type = {"ALIAS"};
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,schema,"%", type);
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,null,"%", type);
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(null,schema,"%", type);
			} else {
				rs = dmeta.getTables(null,null,"%", type);
			}
			while(rs.next()){
				String cat = rs.getString(1);
				String sch = rs.getString(2);
				String tname = rs.getString(3);
				String ttype = rs.getString(4);
				String remark = rs.getString(5);
				Map<String,String> m = new HashMap<String,String>();
				m.put("catalog", cat);
				m.put("schema", sch);
				m.put("table", tname);
				m.put("type", ttype);
				m.put("remark", remark);
				list.add(m);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	@Override
	public List<Map<String, String>> getMetaAliases(String catalog,
			String schema, String pattern) {
		if(conn==null) return null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String[] type = {"ALIAS"};
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,schema,pattern, type);
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,null,pattern, type);
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(null,schema,pattern, type);
			} else {
				rs = dmeta.getTables(null,null,pattern, type);
			}
			while(rs.next()){
				String cat = rs.getString(1);
				String sch = rs.getString(2);
				String tname = rs.getString(3);
				String ttype = rs.getString(4);
				String remark = rs.getString(5);
				Map<String,String> m = new HashMap<String,String>();
				m.put("catalog", cat);
				m.put("schema", sch);
				m.put("table", tname);
				m.put("type", ttype);
				m.put("remark", remark);
				list.add(m);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	/**
	 * Same steps as getMetaTables with the type filter "SYNONYM"; the catalog and schema choice
	 * follows the same four branches.
	 */
	@Override
	public List<Map<String, String>> getMetaSynonyms(String catalog,
			String schema) {
		if(conn==null) return null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String[] type = {"SYNONYM"};
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,schema,"%", type);
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,null,"%", type);
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(null,schema,"%", type);
			} else {
				rs = dmeta.getTables(null,null,"%", type);
			}
			while(rs.next()){
				String cat = rs.getString(1);
				String sch = rs.getString(2);
				String tname = rs.getString(3);
				String ttype = rs.getString(4);
				String remark = rs.getString(5);
				Map<String,String> m = new HashMap<String,String>();
				m.put("catalog", cat);
				m.put("schema", sch);
				m.put("table", tname);
				m.put("type", ttype);
				m.put("remark", remark);
				list.add(m);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	@Override
	public List<Map<String, String>> getMetaSynonyms(String catalog,
			String schema, String pattern) {
		if(conn==null) return null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String[] type = {"SYNONYM"};
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,schema,pattern, type);
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(catalog,null,pattern, type);
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getTables(null,schema,pattern, type);
			} else {
				rs = dmeta.getTables(null,null,pattern, type);
			}
			while(rs.next()){
				String cat = rs.getString(1);
				String sch = rs.getString(2);
				String tname = rs.getString(3);
				String ttype = rs.getString(4);
				String remark = rs.getString(5);
				Map<String,String> m = new HashMap<String,String>();
				m.put("catalog", cat);
				m.put("schema", sch);
				m.put("table", tname);
				m.put("type", ttype);
				m.put("remark", remark);
				list.add(m);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	/**
	 * Builds one map per column of the exact table named, keyed by the JDBC column labels, so
	 * callers read entries such as "COLUMN_NAME" or "NULLABLE" by those names. tablename must not
	 * be null, because each row is compared with tablename.equals.
	 */
	@Override
	public List<Map<String, Object>> getMetaColumns(String catalog,
			String schema, String tablename) {
		if(conn==null) return null;
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getColumns(catalog,schema,tablename,"%");
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getColumns(catalog,null,tablename,"%");
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				 rs = dmeta.getColumns(null,schema,tablename,"%");
			} else {
				rs = dmeta.getColumns(null,null,tablename,"%");
			}
			// Counts only the rows that pass the name filter, giving 1, 2, 3 in result order, for
			// use when a driver has no ORDINAL_POSITION.
			int defSeq = 0;
			while(rs.next()){
				String tabname = rs.getString("TABLE_NAME");
				// tablename goes to getColumns as a pattern, so a name like "a_b" can also match
				// "axb"; the exact comparison drops those extra rows.
				if(!tablename.equals(tabname)) continue;
				defSeq += 1;
				String colname = rs.getString("COLUMN_NAME");
				String typename = rs.getString("TYPE_NAME");
				// getInt returns 0 for SQL NULL, so a missing size or digit count shows up as 0,
				// not null, in the map.
				Integer nullable = rs.getInt("NULLABLE");
				Integer columnSize = rs.getInt("COLUMN_SIZE");
				Integer decimalDigits = rs.getInt("DECIMAL_DIGITS");
				String defaultValue = rs.getString("COLUMN_DEF");
				// Optional columns: not every driver provides them
				String autoIncrement = "";
				try{
					autoIncrement = rs.getString("IS_AUTOINCREMENT");
				}catch(Exception e){
				}
				String remarks = "";
				try{
					remarks = rs.getString("REMARKS");
				}catch(Exception e){
				}
				
				// Fall back to the running count when ORDINAL_POSITION is unavailable
				Integer seq = 0;
				try{
					seq = rs.getInt("ORDINAL_POSITION");
				}catch(Exception e){
					// Example: a driver without ORDINAL_POSITION gives the third kept row the
					// position 3.
					seq = defSeq;
				}
								
				// autoIncrement and remarks keep the empty string only if reading them threw; a
				// column the driver reports as SQL NULL gives a null value instead.
				Map<String,Object> m = new HashMap<String,Object>();
				m.put("TABLE_NAME", tabname);
				m.put("ORDINAL_POSITION", seq);
				m.put("COLUMN_NAME", colname);
				m.put("TYPE_NAME", typename);
				m.put("NULLABLE", nullable);
				m.put("COLUMN_SIZE", columnSize);
				m.put("DECIMAL_DIGITS", decimalDigits);
				m.put("COLUMN_DEF", defaultValue);
				m.put("IS_AUTOINCREMENT", autoIncrement);
				m.put("REMARKS", remarks);
				list.add(m);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	/**
	 * Returns just the column names of the exact table named, in the order the driver lists them,
	 * using the same catalog and schema choice as getMetaColumns.
	 */
	@Override
	public List<String> getMetaColumnNameList(String catalog, String schema,
			String tablename) {
		if(conn==null) return null;
		List<String> list = new ArrayList<String>();
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getColumns(catalog,schema,tablename,"%");
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getColumns(catalog,null,tablename,"%");
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				 rs = dmeta.getColumns(null,schema,tablename,"%");
			} else {
				rs = dmeta.getColumns(null,null,tablename,"%");
			}
			// As in getMetaColumns, only rows whose TABLE_NAME equals the argument exactly are
			// kept, so a name holding "_" or "%" does not pull in columns of other tables.
			while(rs.next()){
				if(!tablename.equals(rs.getString("TABLE_NAME"))) continue;
				String colname = rs.getString("COLUMN_NAME");
				list.add(colname);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	/**
	 * Builds a SELECT with every column of the exact table named, then a FROM with a qualified
	 * name. Example: columns id INTEGER, note CLOB and name VARCHAR in schema "sales", quote true,
	 * blob false and separator "." give SELECT "id","name" FROM sales.orders.
	 */
	@Override
	public String getSelectSQL(String catalog, String schema, String tablename,
			Boolean accesslock, Integer limit, Boolean quote, Boolean blob) {
		if(conn==null) return null;
		StringBuffer sbuf = new StringBuffer();
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getColumns(catalog,schema,tablename,"%");
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getColumns(catalog,null,tablename,"%");
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				 rs = dmeta.getColumns(null,schema,tablename,"%");
			} else {
				rs = dmeta.getColumns(null,null,tablename,"%");
			}
			
			// The column list is written while the rows are read, so the text is built in one pass
			// with no list kept.
			sbuf.append("SELECT ");
			
			boolean bflag = false;
			while(rs.next()){
				if(!tablename.equals(rs.getString("TABLE_NAME"))) continue;
				String colname = rs.getString("COLUMN_NAME");
				int dtype = rs.getInt("DATA_TYPE");
				
				// A column is kept when blob is true, or when its DATA_TYPE is neither Types.BLOB
				// nor Types.CLOB; a null blob counts as false, so large object columns are then
				// left out.
				if((blob!=null&&blob)||(dtype!=Types.BLOB&&dtype!=Types.CLOB)){  //Skip BLOB and CLOB Field
					// bflag turns true after the first kept column, so commas go only between
					// names, never before the first.
					if(bflag) sbuf.append(",");
					// With quote true each name is wrapped in double quotes, which keeps its case
					// and allows reserved words; null counts as false.
					if(quote!=null&&quote){
						sbuf.append('"');
					}
					sbuf.append(colname);
					if(quote!=null&&quote){
						sbuf.append('"');
					}
					bflag = true;
				}
			}
			
			sbuf.append(" FROM ");
			// The catalog prefix is added only when the driver uses catalogs in table definitions
			// and a non-empty catalog was given.
			if(dmeta.supportsCatalogsInTableDefinitions()&&catalog!=null&&!catalog.equals("")){
				sbuf.append(catalog).append(catalogSeparator);
			}
			if(dmeta.supportsSchemasInTableDefinitions()&&schema!=null&&!schema.equals("")){
				// The schema prefix also ends with catalogSeparator, so both levels share the one
				// separator read by getMetadataInfo.
				sbuf.append(schema).append(catalogSeparator);
			}
			
			sbuf.append(tablename);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return sbuf.toString();
	}

	/**
	 * Joins catalog, schema and table with catalogSeparator, adding each prefix under the same
	 * rules as getSelectSQL. It expects conn to be set, and an SQLException ends the build,
	 * returning what was appended so far.
	 */
	@Override
	public String getFullTableName(String catalog, String schema, String table) {
		StringBuffer sbuf = new StringBuffer();
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions()&&catalog!=null&&!catalog.equals("")){
				sbuf.append(catalog).append(catalogSeparator);
			}
			if(dmeta.supportsSchemasInTableDefinitions()&&schema!=null&&!schema.equals("")){
				sbuf.append(schema).append(catalogSeparator);
			}
			sbuf.append(table);
		} catch (SQLException e) {
			
		}
		return sbuf.toString();
	}

	/**
	 * Returns the COLUMN_NAME of each primary key row the driver gives for the table; a table with
	 * no primary key yields an empty list. getPrimaryKeys takes a plain table name rather than a
	 * pattern, so no name filter is applied.
	 */
	@Override
	public List<String> getPrimaryKeys(String catalog, String schema,
			String tablename) {
		if(conn==null) return null;
		List<String> list = new ArrayList<String>();
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getPrimaryKeys(catalog,schema,tablename);
			} else if(dmeta.supportsCatalogsInTableDefinitions() && !dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getPrimaryKeys(catalog,null,tablename);
			} else if(!dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				 rs = dmeta.getPrimaryKeys(null,schema,tablename);
			} else {
				rs = dmeta.getPrimaryKeys(null,null,tablename);
			}
			while(rs.next()){
				String colname = rs.getString("COLUMN_NAME");
				list.add(colname);
			}
		} catch (SQLException e) {
				e.printStackTrace();
				return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return list;
	}

	@Override
	public String getColumnTypeInDB(String dataType, Integer size,
			Integer decimalDigits) {
		
		if(dataType==null) return null;
		// Anything from the first "(" on is dropped before matching, so "int4(10)" becomes "int4"
		// and then "integer", and "varchar(20)" becomes "varchar".
		if(dataType.indexOf("(")!=-1){
			 int left = dataType.indexOf("(");
			 dataType = dataType.substring(0, left);
		}
		
		// Only these short names are renamed; every other name is returned as it stands after
		// trimming. size and decimalDigits play no part in the result.
		if(dataType.equals("int2")){
			return "smallint";
		}else if(dataType.equals("int4")){
			return "integer";
		}else if(dataType.equals("int8")){
			return "bigint";
		}else if(dataType.equals("bool")){
			return "boolean";
		}else if(dataType.equals("float4")){			
			return "real";
		}else if(dataType.equals("float8")){			
			return "double precision";
		}else if(dataType.equals("serial4")){
			return "serial";
		}else if(dataType.equals("serial8")){
			return "bigserial";
		} 
		return dataType;
		
	}

	/**
	 * Maps a type name to a layout code: the listed integer-like names give "2", "reltime" gives
	 * "4", and other names go to LayoutTypeUtil.classify. A null name gives the empty string.
	 */
	@Override
	public String getColumnTypeInUI(String dataType) {
		String layoutType = "";
		if(dataType!=null){
			// These are separate if statements rather than an else chain, but the names differ, so
			// at most one of them sets the code.
			if(dataType.equals("int2")){
				layoutType = "2";
			} 
			if(dataType.equals("int4")){
				layoutType = "2";
			} 
			if(dataType.equals("int8")){
				layoutType = "2";
			} 
			if(dataType.equals("float4")){			
				layoutType = "2";
			}
			if(dataType.equals("serial4")){			
				layoutType = "2";
			}
			if(dataType.equals("serial8")){			
				layoutType = "2";
			}
			if(dataType.equals("reltime")){			
				layoutType = "4";
			}
			// When no name matched, layoutType still holds its starting empty literal, so the
			// choice falls to LayoutTypeUtil.classify. Unlike getColumnTypeInDB, no "(" suffix is
			// stripped, so "int4(10)" goes to classify as it is.
			if(layoutType==""){
				layoutType = LayoutTypeUtil.classify(dataType);
			} 
		}
		return layoutType;
	}

	/**
	 * Closes the connection and ignores any SQLException; the field still refers to the closed
	 * connection, so later lookups reach the driver and fail there instead of returning null
	 * early.
	 */
	@Override
	public void closeConnection() {
		try {
			if(conn!=null){
				conn.close();
			}
		} catch (SQLException e) {
		}
	}

	@Override
	public String getTableDDL(String catalog, String schema, String tablename) {
		return "";
		
	}
	/**
	 * Replaces the connection for all later calls; the separator and version numbers cached by
	 * getMetadataInfo are not reset.
	 */
	@Override
	public void setConnection(Connection con) {
		this.conn = con;
	}
	
	/**
	 * Whether the given database type is the fixed-length "char" type.
	 */
	@Override
	public boolean isFixedLength(String dbyType) {
		// The type is trimmed first and compared ignoring case, so "CHAR(10)" gives true while
		// "varchar(10)" and "nchar" give false.
		dbyType = trimDBType(dbyType);
		if ("char".equalsIgnoreCase(dbyType)){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the part before the first "(", or the whole string when there is none; for example
	 * "numeric(10,2)" becomes "numeric". dbType must not be null.
	 */
	public String trimDBType(String dbType) {
		int index = dbType.indexOf("(");
		if (index != -1) {
			return dbType.substring(0, index);
		}
			return dbType;
	}
}
