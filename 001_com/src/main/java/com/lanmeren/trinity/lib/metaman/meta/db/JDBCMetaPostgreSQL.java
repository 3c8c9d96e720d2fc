/*
 * Lists PostgreSQL databases and schemas and maps the type names the driver reports (int8, bpchar,
 * varbit, timestamptz and so on) to their SQL spelling for declarations. Both list methods return
 * null when there is no connection or when a SQLException occurs. isFixedLength names the types
 * that are padded to a fixed length.
 */
package com.lanmeren.trinity.lib.metaman.meta.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JDBCMetaPostgreSQL extends JDBCMetaAbstract {
	
	public JDBCMetaPostgreSQL() {
		super();
	}
	
	public JDBCMetaPostgreSQL(Connection con) {
		super(con);
	}
	
	@Override
	public List<String> getMetaDatabases() {
		if (conn==null) return null;
		List<String> list = new ArrayList<String>();
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			// The try-with-resources closes the result set even when reading fails. The connection
			// is left open.
			try (ResultSet rs = dmeta.getCatalogs()) {
				
				while(rs.next()) {
					String name = rs.getString(1);
					System.out.println("Database="+name);
					list.add(name);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}
	
	@Override
	public List<String> getMetaSchemas(String dbname) {
		if (conn==null) return null;
		List<String> list = new ArrayList<String>();
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			
			// Column 1 of getSchemas is TABLE_SCHEM, the schema name.
			try (ResultSet rs = dmeta.getSchemas()) {
				while ( rs.next() ) {
					String sname = rs.getString(1);
					list.add(sname);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}
	
	@Override
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits) {
		// Checks run in order and the first match wins. A sized type with a null size or scale
		// falls through and comes back unchanged.
		if ("int8".equalsIgnoreCase(dataType)) return "bigint";
		if ("bit".equalsIgnoreCase(dataType) && size!= null) {
			if (size==1) return "bit";
			return "bit(" + size + ")";
		}
		
		if ("varbit".equalsIgnoreCase(dataType) && size!= null) {
			// A size of Integer.MAX_VALUE is written without a length. For example, varchar 50
			// gives "character varying(50)".
			if (size==Integer.MAX_VALUE) return "bit varying";
			return "bit varying(" + size + ")"; 
		}

		if ("bool".equalsIgnoreCase(dataType)) return "boolean";
		
		if ("varchar".equalsIgnoreCase(dataType) && size!= null) {
			if (size==Integer.MAX_VALUE) return "character varying";
			return "character varying(" + size + ")";
		}

		if ("bpchar".equalsIgnoreCase(dataType) && size!= null) {
			// A length of 1 is dropped, so bpchar 1 gives "character" and bpchar 8 gives
			// "character(8)".
			if (size==1) return "character";
			return "character(" + size + ")";
		}
		
		if ("float8".equalsIgnoreCase(dataType)) return "double precision";
		
		if ("int4".equalsIgnoreCase(dataType)) return "integer";
		
		if ("int4".equalsIgnoreCase(dataType)) return "integer";
		
		if ("interval".equalsIgnoreCase(dataType) && decimalDigits!= null) {
			// For interval and the time types below, decimalDigits is the fractional-seconds
			// precision. Both 6 and 65535 give a bare "interval", and 3 gives "interval(3)".
			if (decimalDigits==6 || decimalDigits==65535) return "interval";
			return "interval(" + decimalDigits + ")";
		}
	
		if ("numeric".equalsIgnoreCase(dataType) && size!= null && decimalDigits!= null) {
			// Size 131089 with scale 0 gives a bare "numeric". Anything else keeps both numbers,
			// so (10, 2) gives "numeric(10, 2)".
			if (size==131089 && decimalDigits==0) return "numeric";
			return "numeric(" + size + ", " + decimalDigits + ")";
		}

		if ("float4".equalsIgnoreCase(dataType)) return "real";
		
		if ("int2".equalsIgnoreCase(dataType)) return "smallint";
		
		if ("time".equalsIgnoreCase(dataType) && decimalDigits!= null) {
			if (decimalDigits==6) return "time";
			return "time(" + decimalDigits + ")";
		}
		if ("timetz".equalsIgnoreCase(dataType) && decimalDigits!= null) {
			if (decimalDigits==6) return "time with time zone";
			// The precision goes before the zone clause. For example, timetz 3 gives "time(3) with
			// time zone".
			return "time(" + decimalDigits + ") with time zone";
		}
		
		if ("timestamp".equalsIgnoreCase(dataType) && decimalDigits!= null) {
			if (decimalDigits==6) return "timestamp";
			return "timestamp(" + decimalDigits + ")";
		}
		if ("timestamptz".equalsIgnoreCase(dataType) && decimalDigits!= null) {
			if (decimalDigits==6) return "timestamp with time zone";
			return "timestamp(" + decimalDigits + ") with time zone";
		}
		return dataType;
	}
	
	@Override 
	public boolean isFixedLength(String dbyType) {
		// After trimDBType, only bit, bpchar and character count as fixed length. varchar and
		// varbit do not.
		dbyType = trimDBType(dbyType);
		if ("bit".equalsIgnoreCase(dbyType)) return true;
		if ("bpchar".equalsIgnoreCase(dbyType)) return true;
		if ("character".equalsIgnoreCase(dbyType)) return true;
		return false;
	}
	

}
