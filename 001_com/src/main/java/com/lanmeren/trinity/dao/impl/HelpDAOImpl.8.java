package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.IDBDAGMapVersion;
import com.lanmeren.trinity.db.IDBFlowMapVersion;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobDAGExclude;
import com.lanmeren.trinity.db.IDBJobDAGVersion;
import com.lanmeren.trinity.db.impl.DBDAGMapVersion;
import com.lanmeren.trinity.db.impl.DBFlowMapVersion;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobDAGExclude;
import com.lanmeren.trinity.db.impl.DBJobDAGVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HelpDAOImpl implements IHelpDAO{

	@Override
	public Map<String, String> getReferenceVariable(String entityUid, String jobUid) throws Exception {
		Map<String, String> retMap = new HashMap();
		Connection conn = ConnectionUtil.getConnection();
		try {
			IDBJob dbJob = new DBJob();
			Map<String, Object> record = new HashMap();
			// getRecord fills the map in place, and the domain and category lookups below read
			// their UIDs from it.
			dbJob.getRecord(conn, jobUid, record);
			String domainUid = (String)record.get("DomainUID");
			String categoryUid = (String)record.get("CategoryUID");
			// Later putAll calls overwrite earlier keys, so precedence runs global, domain,
			// business entity, job category, job. A job variable wins over a category variable of
			// the same name. Keep this order.
			retMap.putAll(this.getDBDomainVariabelByUid(conn, "global"));
			retMap.putAll(this.getDBDomainVariabelByUid(conn, domainUid));
			retMap.putAll(this.getDBBusEntityVariable(conn, entityUid));
			retMap.putAll(this.getDBJobCategoryVariable(conn, categoryUid));
			retMap.putAll(this.getDBJobVariable(conn, jobUid));
		}finally {
			// The connection is closed even when a lookup throws, and the exception still
			// propagates.
			conn.close();
		}
		return retMap;
	}

	@Override
	public List<String> checkTargetStreamNotActivate(String jobUid) throws Exception{
		List<String> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			// Returns stream targets that are active jobs, flows or DAGs. The stream link itself
			// must also be active. Each branch joins a different table.
			String sql = "select js.streamjobuid from jobstream js join job j on js.streamjobuid = j.jobuid where js.jobuid = ? and js.activate = '1' and j.activate = '1' "
					+"union "
					+"select js.streamjobuid from jobstream js join jobflow jf on js.streamjobuid = jf.jobflowuid where js.jobuid = ? and js.activate = '1' and jf.activate = '1' "
					+"union "
					+"select js.streamjobuid from jobstream js join jobdag jd on js.streamjobuid = jd.jobdaguid where js.jobuid = ? and js.activate = '1' and jd.activate = '1'";
			ps = conn.prepareStatement(sql);
			// One binding per union branch, in the order the branches appear.
			ps.setString(1, jobUid);
			ps.setString(2, jobUid);
			ps.setString(3, jobUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String qjobuid = rs.getString(1);
				retList.add(qjobuid);
			}
		}finally {
			// Resources close in reverse order of opening. A failed close is swallowed, so it
			// cannot replace an exception thrown in the try block or discard the result.
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	@Override
	public List<String> checkJobWasExistActivateFlow(String jobUid) throws Exception{
		List<String> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			// The where clause tests jf.activate, so mapped rows with no matching flow never pass.
			// Only existing active flows are returned.
			String sql = "select jf.jobflowuid from view_flowmapjob vf left join jobflow jf on vf.jobflowuid = jf.jobflowuid where jobuid = ? and jf.activate = '1'";
			ps = conn.prepareStatement(sql);
			ps.setString(1, jobUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String qjobuid = rs.getString(1);
				retList.add(qjobuid);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	@Override
	public List<String> checkJobWasDependencyOnOtherActivateRule(String jobUid) throws Exception{
		List<String> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			// Lists jobs whose active dependency rules name this job as the prerequisite.
			String sql = "select jobuid from jobdependencyrule where depjobuid = ? and activate = '1'";
			ps = conn.prepareStatement(sql);
			ps.setString(1, jobUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String qjobuid = rs.getString(1);
				retList.add(qjobuid);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	@Override
	public List<String> checkFlowHasJobNotActivate(String flowUid) throws Exception{
		List<String> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			// A job is listed when either the job or its category is inactive. A mapping row with
			// no job row has null activate values and is not listed.
			String sql = "select j.jobuid from view_flowmapjob fj "
					+"left join job j on j.jobuid = fj.jobuid "
					+"left join jobcategory jc on j.categoryuid = jc.categoryuid "
					+"where jobflowuid = ? and (j.activate = '0' or jc.activate = '0')";
			ps = conn.prepareStatement(sql);
			ps.setString(1, flowUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String qjobuid = rs.getString(1);
				retList.add(qjobuid);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	@Override
	public List<Map<String, String>> checkCategoryCanInactivated(String categoryUid) throws Exception{
		List<Map<String, String>> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			// Lists active objects outside this category that depend on a member of it through an
			// active stream or an active dependency rule. Each row is tagged 'J', 'F' or 'DAG',
			// and the union removes duplicates.
			String sql = "select jobuid, 'J' as type from job where jobuid in ( " 
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join job j on js.streamjobuid = j.jobuid where js.jobuid in  " 
					+"     (select jobuid from job where categoryuid = ?) "
					+"\tand js.activate = '1' and j.categoryuid != ? "
					+"  union " 
					+"    select jd.jobuid as jobuid from jobdependencyrule jd " 
					+"    left join job j on jd.jobuid = j.jobuid where jd.depjobuid in  " 
					+"     (select jobuid from job where categoryuid = ?) "
					+"\tand jd.activate = '1' and j.categoryuid != ? "
					+"  union " 
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join job j on js.streamjobuid = j.jobuid where js.jobuid in  " 
					+"     (select jobflowuid from jobflow where categoryuid = ?) "
					+"\tand js.activate = '1' and j.categoryuid != ? "
					+"  union " 
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join job j on js.streamjobuid = j.jobuid where js.jobuid in  " 
					+"     (select jobdaguid from jobdag where categoryuid = ?) "
					+"\tand js.activate = '1' and j.categoryuid != ? "
					+") and activate != '0' "
					+"union "
					+"select jobflowuid, 'F' from jobflow where jobflowuid in ( "
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join jobflow jf on js.streamjobuid = jf.jobflowuid where js.jobuid in  " 
					+"     (select jobuid from job where categoryuid = ?) "
					+"\tand js.activate = '1' and jf.categoryuid != ? "
					+"  union " 
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join jobflow jf on js.streamjobuid = jf.jobflowuid where js.jobuid in  " 
					+"     (select jobflowuid from jobflow where categoryuid = ?) "
					+"\tand js.activate = '1' and jf.categoryuid != ? "
					+") and activate != '0' "
					+"union "
					+"select jobdaguid, 'DAG' from jobdag where jobdaguid in ( "
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join jobdag jd on js.streamjobuid = jd.jobdaguid where js.jobuid in  " 
					+"     (select jobuid from job where categoryuid = ?) "
					+"\tand js.activate = '1' and jd.categoryuid != ? "
					+"  union " 
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join jobdag jd on js.streamjobuid = jd.jobdaguid where js.jobuid in  " 
					+"     (select jobdaguid from jobdag where categoryuid = ?) "
					+"\tand js.activate = '1' and jd.categoryuid != ? "
					+") and activate != '0' "
					;
			ps = conn.prepareStatement(sql);
			// All 16 placeholders take the same UID. If a branch is added or removed, the index
			// count must match the "?" count in the text.
			ps.setString(1, categoryUid);
			ps.setString(2, categoryUid);
			ps.setString(3, categoryUid);
			ps.setString(4, categoryUid);
			ps.setString(5, categoryUid);
			ps.setString(6, categoryUid);
			ps.setString(7, categoryUid);
			ps.setString(8, categoryUid);
			ps.setString(9, categoryUid);
			ps.setString(10, categoryUid);
			ps.setString(11, categoryUid);
			ps.setString(12, categoryUid);
			ps.setString(13, categoryUid);
			ps.setString(14, categoryUid);
			ps.setString(15, categoryUid);
			ps.setString(16, categoryUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String uid = rs.getString(1);
				String type = rs.getString(2);
				Map<String, String> map = new HashMap();
				// Callers read the keys "Uid" and "Type".
				map.put("Uid", uid);
				map.put("Type", type);
				retList.add(map);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	@Override
	public List<Map<String, String>> checkCategoryCanActivated(String categoryUid) throws Exception{
		List<Map<String, String>> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			// Pairs each active flow in this category with every inactive job mapped into it. Each
			// map uses the keys FlowUid and JobUid.
			String sql = "select jf.jobflowuid, j.jobuid from view_flowmapjob vf "
					+"left join jobflow jf on vf.jobflowuid = jf.jobflowuid "
					+"left join job j on j.jobuid = vf.jobuid "
					+"where jf.categoryuid = ? and jf.activate = '1' and j.activate = '0'";
			ps = conn.prepareStatement(sql);
			ps.setString(1, categoryUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String flowuid = rs.getString(1);
				String jobuid = rs.getString(2);
				Map<String, String> map = new HashMap();
				map.put("FlowUid", flowuid);
				map.put("JobUid", jobuid);
				retList.add(map);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	@Override
	public List<String> checkJobDependencyCanActivate(String jobUid, String depJobUid) throws Exception{
		List<String> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			// The result is empty when no such rule exists or when both the dependency job and its
			// category are active. Otherwise it holds depJobUid.
			String sql = "select depjobuid from jobdependencyrule jd "
					+"left join job j on jd.depjobuid = j.jobuid "
					+"left join jobcategory jc on j.categoryuid = jc.categoryuid "
					+"where jd.jobuid = ? and depjobuid = ? and (j.activate = '0' or jc.activate = '0')";
			ps = conn.prepareStatement(sql);
			ps.setString(1, jobUid);
			ps.setString(2, depJobUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String qjobuid = rs.getString(1);
				retList.add(qjobuid);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBJobDAGExcludeRecords()
			throws Exception {
		Vector<Map<String, Object>> records = new Vector();
		IDBJobDAGExclude jobDAGExclude = new DBJobDAGExclude();
		Connection conn = ConnectionUtil.getConnection();
		try{
			// getRecords fills the vector in place. It is returned after the connection closes.
			jobDAGExclude.getRecords(conn, records);
		}finally{
			conn.close();
		}
		return records;
	}
	
	@Override
	public Map<String, Object> getDBJobDAGVersionRecordForVC(
			String jobuid, String versionid) throws Exception {
		Map<String, Object> record = new HashMap();
		IDBJobDAGVersion dbjobdagver = new DBJobDAGVersion();
		Connection conn = ConnectionUtil.getConnection();
		try{
			// The map is filled in place by getRecordForVC and stays empty if that call adds
			// nothing.
			dbjobdagver.getRecordForVC( conn, jobuid, versionid, record);
		}finally{
			conn.close();
		}
		return record;
	}
	@Override
	public ArrayList<String> getDBJobDAGVersionRecordsByDeleteJobUID() throws Exception {
		ArrayList<String> record = new ArrayList<>();
		IDBJobDAGVersion dbjobdagver = new DBJobDAGVersion();
		Connection conn = ConnectionUtil.getConnection();
		try{
			dbjobdagver.getRecordsByDeleteJobUID( conn, record);
		}finally{
			conn.close();
		}
		return record;
	}
	@Override
	public Vector<Map<String, Object>> getDBJobDAGVersionRecordsByOrder(
			String daguid) throws Exception {
		Vector<Map<String, Object>> records = new Vector();
		IDBJobDAGVersion dbjobdagver = new DBJobDAGVersion();
		Connection conn = ConnectionUtil.getConnection();
		try{
			dbjobdagver.getRecordsByOrder(
					conn, daguid,
					records
					);
		}finally{
			conn.close();
		}
		return records;
	}
	@Override
	public int getDBJobDAGVersionRecordsByFindMaxVersionID( String jobuid) throws Exception {
		IDBJobDAGVersion dbjobdagver = new DBJobDAGVersion();
		Connection conn = ConnectionUtil.getConnection();
		// The result stays 0 only if the call below throws, and then the exception propagates.
		int ret = 0 ;
		try{
			ret = dbjobdagver.getRecordsByFindMaxVersionID(
					conn, jobuid
					);
		}finally{
			conn.close();
		}
		return ret ;
	}

	@Override
	public Map<String, Object> getDBDAGMapVersionRecordForVC(
			String jobuid, String versionid, String jobDAGversionuid) throws Exception {
		Map<String, Object> record = new HashMap();
		IDBDAGMapVersion dbfmv = new DBDAGMapVersion();
		Connection conn = ConnectionUtil.getConnection();
		try{	
			dbfmv.getRecordForVC( conn, jobuid, versionid, record, jobDAGversionuid);
		}finally{
			conn.close();
		}
		return record;
	}
	@Override
	public void insertDBDAGMapVersion(
			Map<String, Object> record, int versionid,String jobDAGversionuid)
			throws Exception {
		IDBFlowMapVersion dbto = new DBFlowMapVersion();
		Connection conn = ConnectionUtil.getConnection();
		try{
			dbto.insert(
					conn, record, versionid, jobDAGversionuid);
		}finally{
			conn.close();
		}
	}
	
	@Override
	public String getJobIdByFullName(String entityName, String cateName, String jobName) throws Exception{
		// Returns "" when no job matches the full name.
		String jobUid = "";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "select a.jobuid from job a " + 
					" left join view_busentitycategory b on a.categoryuid = b.categoryuid " + 
					" where a.jobname = ? and b.busentityname = ? and b.categoryname = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, jobName);
			ps.setString(2, entityName);
			ps.setString(3, cateName);
			rs = ps.executeQuery();
			// Only the first row is used. With several matches and no ORDER BY, which one is
			// returned is not fixed.
			if(rs.next()) {
				jobUid = rs.getString(1);
			}
		}finally {
			conn.close();
		}
		return jobUid;
	}

}
