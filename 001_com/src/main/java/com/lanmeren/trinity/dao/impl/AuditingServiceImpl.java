/*
 * Builds one AuditingModel from each audit record map, whose keys are "UserUid", "Module", "Type",
 * "Action", "Level", "Ip", "ParameterDescription" and "ParameterUid", and hands it to
 * AuditingFunc.auditingOperation. addAuditing writes one record and reports whether the write
 * returned 1. checkAuditing probes whether the auditing table can be queried. The two batch
 * methods write only the records whose ParameterUid names an existing job or step, as reported by
 * a fresh JobDAOImpl. Every method catches its own exceptions instead of passing them on.
 */
package com.lanmeren.trinity.dao.impl;

import auditing.api.AuditingFunc;
import auditing.api.AuditingModel;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IAuditingService;
import com.lanmeren.trinity.dao.IJobDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class AuditingServiceImpl implements IAuditingService{

	/**
	 * Every value is cast to String, so a non-String value throws ClassCastException, which the
	 * catch turns into false; an absent key leaves that model field null.
	 */
	@Override
	public boolean addAuditing(Map<String, Object> record) {
		try {
			String useruid = (String) record.get("UserUid");
			String module = (String) record.get("Module");
			String type = (String) record.get("Type");
			String action = (String) record.get("Action");
			String level = (String) record.get("Level");
			String ip = (String) record.get("Ip");
			String desc = (String) record.get("ParameterDescription");
			String uid = (String) record.get("ParameterUid");
			AuditingModel am = new AuditingModel();
			am.setUserID(useruid);
			am.setModule(module);
			am.setTargetType(type);
			am.setAction(action);
			am.setLevel(level);
			am.setIp(ip);
			am.setParameterDescription(desc);
			am.setParameterUid(uid);
			int r = AuditingFunc.auditingOperation(am);
			// Any result other than 1, such as 0, counts as a failed write.
			if(r != 1) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Returns false on any failure to connect, prepare or execute; the result set is never read,
	 * since only whether the query runs matters.
	 */
	@Override
	public boolean checkAuditing() throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionUtil.getConnection();
			String query = "SELECT 1 FROM auditing LIMIT 1";
			ps = conn.prepareStatement(query);
			ps.executeQuery();
		} catch (Exception e) {
			return false;
		} finally {
			// The statement is closed before its connection; a close failure is printed and does
			// not change the returned value.
			try {
				if (ps != null) ps.close();
				if (conn != null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * The return value of auditingOperation is ignored here. The try wraps the whole loop, so the
	 * first exception ends the batch: earlier records stay written and later ones are not
	 * attempted.
	 */
	public void batchAddJobAuditing(List<Map<String, Object>> recordList) {
		IJobDAO jobDAO = new JobDAOImpl();
		try {
			for (Map<String, Object> record : recordList) {
				String uid = (String) record.get("ParameterUid");
				// A record whose uid is not an existing job is skipped without any report.
				if (!jobDAO.isJobUidExisting(uid)) {
					continue;
				}
				String useruid = (String) record.get("UserUid");
				String module = (String) record.get("Module");
				String type = (String) record.get("Type");
				String action = (String) record.get("Action");
				String level = (String) record.get("Level");
				String ip = (String) record.get("Ip");
				String desc = (String) record.get("ParameterDescription");
			
				AuditingModel am = new AuditingModel();
				am.setUserID(useruid);
				am.setModule(module);
				am.setTargetType(type);
				am.setAction(action);
				am.setLevel(level);
				am.setIp(ip);
				am.setParameterDescription(desc);
				am.setParameterUid(uid);
				AuditingFunc.auditingOperation(am);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void batchAddStepAuditing(List<Map<String, Object>> recordList) {
		IJobDAO jobDAO = new JobDAOImpl();
		try {
			for (Map<String, Object> record : recordList) {
				String uid = (String) record.get("ParameterUid");
				// Same flow as the job batch, but the uid is checked against existing steps
				// instead.
				if (!jobDAO.isStepUidExisting(uid)) {
					continue;
				}
				String useruid = (String) record.get("UserUid");
				String module = (String) record.get("Module");
				String type = (String) record.get("Type");
				String action = (String) record.get("Action");
				String level = (String) record.get("Level");
				String ip = (String) record.get("Ip");
				String desc = (String) record.get("ParameterDescription");
			
				AuditingModel am = new AuditingModel();
				am.setUserID(useruid);
				am.setModule(module);
				am.setTargetType(type);
				am.setAction(action);
				am.setLevel(level);
				am.setIp(ip);
				am.setParameterDescription(desc);
				am.setParameterUid(uid);
				AuditingFunc.auditingOperation(am);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}	

}
