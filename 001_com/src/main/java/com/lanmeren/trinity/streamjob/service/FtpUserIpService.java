/*
 * Validates and forwards operations on user-uid/access-IP pairs to IDBFtpUserIp, and decides
 * through isIpAllowed whether a client address is admitted for a user. The create, delete, exist
 * and lookup methods throw a RuntimeException for an invalid uid or an empty IP before any query.
 * getFtpUserIpByUser and createFtpUserIp also require the user row in IDBFtpUser, and both create
 * methods refuse a pair that is already stored. In isIpAllowed, stored IP values act as patterns:
 * a lone "*" admits any address, and a "*" segment matches any single dotted segment.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBFtpUser;
import com.lanmeren.trinity.streamjob.db.IDBFtpUserIp;
import com.lanmeren.trinity.streamjob.db.model.FtpUserIpDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class FtpUserIpService extends AbstractService<FtpUserIpDTO> {

	private IDBFtpUserIp dbFtpUserIp;
	/**
	 * Read only by getFtpUserIpByUser and createFtpUserIp, to confirm that the user row exists.
	 */
	private IDBFtpUser dbFtpUser ;

	public FtpUserIpService(IDBFtpUserIp dbFtpUserIp, IDBFtpUser dbFtpUser) {
		this.dbFtpUserIp = dbFtpUserIp;
		this.dbFtpUser = dbFtpUser;
	}


	public boolean isFtpUserIpExist(Connection con, String useruid, String accessip) throws SQLException {
		if (!StrUtil.checkUUID(useruid)) {
			throw new RuntimeException("Invalid useruid: " + useruid);
		}
		if (accessip == null || accessip.length() < 1) {
			throw new RuntimeException("Target ip can't be empty.");
		}
		// True when any row is returned for the uid and IP string; no wildcard matching happens in
		// this method.
		return dbFtpUserIp.getRecord(con,useruid, accessip).size() > 0;
	}

	public List<FtpUserIpDTO> getFtpUserIpByUser(Connection con, String useruid) throws SQLException {
		if (!StrUtil.checkUUID(useruid)) {
			throw new RuntimeException("Invalid useruid: " + useruid);
		}
		// A missing user throws rather than returning an empty list.
		if (dbFtpUser.getRecord(con, useruid).size() < 1) {
			throw new RuntimeException("FileGateway user doesn't exist.");
		}
		return convertToDTOs(dbFtpUserIp.getRecordsByUser(con, useruid));
	}

	public List<FtpUserIpDTO> getFtpUserIpByIp(Connection con, String accessip) throws SQLException {
		if (accessip == null || accessip.length() < 1) {
			throw new RuntimeException("Target ip can't be empty.");
		}
		return convertToDTOs(dbFtpUserIp.getRecordsByIp(con, accessip));
	}

	public int createFtpUserIp(Connection con, FtpUserIpDTO ftpUserIP) throws SQLException {
		if (!StrUtil.checkUUID(ftpUserIP.getUseruid())) {
			throw new RuntimeException("Invalid useruid: " + ftpUserIP.getUseruid());
		}
		if (ftpUserIP.getAccessip() == null || ftpUserIP.getAccessip().length() < 1) {
			throw new RuntimeException("Target ip can't be empty.");
		}
		if (dbFtpUser.getRecord(con, ftpUserIP.getUseruid()).size() < 1) {
			throw new RuntimeException("FileGateway user doesn't exist.");
		}
		// Duplicate guard: the same IP cannot be granted twice to the same user.
		if (dbFtpUserIp.getRecord(con, ftpUserIP.getUseruid(), ftpUserIP.getAccessip()).size() > 0) {
			throw new RuntimeException("FileGateway user accessIp record has already existed.");
		}
		return dbFtpUserIp.insert(con, convertToRecord(ftpUserIP, IDBFtpUserIp.COLUMN_NAME));
	}

	public int batchCreateFtpUserIp(Connection con, List<FtpUserIpDTO> ftpUserIPs) throws SQLException {
		// All entries are validated, including the stored-pair check, before batchInsert runs, so
		// one bad entry rejects the whole list with nothing written. No user-row lookup is made
		// here.
		for (FtpUserIpDTO ftpUserIP : ftpUserIPs) {
			if (!StrUtil.checkUUID(ftpUserIP.getUseruid())) {
				throw new RuntimeException("Invalid useruid: " + ftpUserIP.getUseruid());
			}
			if (ftpUserIP.getAccessip() == null || ftpUserIP.getAccessip().length() < 1) {
				throw new RuntimeException("Target ip can't be empty.");
			}
			if (dbFtpUserIp.getRecord(con, ftpUserIP.getUseruid(), ftpUserIP.getAccessip()).size() > 0) {
				throw new RuntimeException("FileGateway user accessIp record has already existed.");
			}
		}
		return dbFtpUserIp.batchInsert(con, convertToRecords(ftpUserIPs, IDBFtpUserIp.COLUMN_NAME));
	}

	public int deleteFtpUserIp(Connection con, String useruid, String accessip) throws SQLException {
		if (!StrUtil.checkUUID(useruid)) {
			throw new RuntimeException("Invalid useruid: " + useruid);
		}
		if (accessip == null || accessip.length() < 1) {
			throw new RuntimeException("Target ip can't be empty.");
		}
		return dbFtpUserIp.delete(con, useruid, accessip);
	}

	public int batchDeleteFtpUserIp(Connection con, List<FtpUserIpDTO> ftpUserIPs) throws SQLException {
		// Validates the whole list before any delete; whether each pair exists is not checked.
		for (FtpUserIpDTO ftpUserIP : ftpUserIPs) {
			if (!StrUtil.checkUUID(ftpUserIP.getUseruid())) {
				throw new RuntimeException("Invalid useruid: " + ftpUserIP.getUseruid());
			}
			if (ftpUserIP.getAccessip() == null || ftpUserIP.getAccessip().length() < 1) {
				throw new RuntimeException("Target ip can't be empty.");
			}
		}
		return dbFtpUserIp.batchDelete(con, convertToRecords(ftpUserIPs, IDBFtpUserIp.COLUMN_NAME));
	}

	public int deleteByUser(Connection con, String useruid) throws SQLException {
		if (!StrUtil.checkUUID(useruid)) {
			throw new RuntimeException("Invalid useruid: " + useruid);
		}
		return dbFtpUserIp.deleteByUser(con, useruid);
	}

	/**
	 * Removes this IP from every user holding it; only the IP string is validated.
	 */
	public int deleteByIp(Connection con, String accessip) throws SQLException {
		if (accessip == null || accessip.length() < 1) {
			throw new RuntimeException("Target ip can't be empty.");
		}
		return dbFtpUserIp.deleteByIp(con, accessip);
	}


	public boolean isIpAllowed(Connection con ,String useruid ,String ip) throws SQLException {
		if(useruid == null || ip ==null)
			return false;
		if(ip.equals("127.0.0.1"))
			return true;

		boolean checkFlag = false;
		// If no rows come back the loop does not run and the result is false.
		List<FtpUserIpDTO> ipList = convertToDTOs(dbFtpUserIp.getRecordsByUser(con, useruid));
		String[] ipSplit = null;
		String accessip= null;
		String[] accessipSplit = null;

		for(FtpUserIpDTO ipRecord : ipList) {
			// Reset for every record so that a mismatch in an earlier pattern does not carry over.
			checkFlag= true;
			accessip = ipRecord.getAccessip();

			if("*".equals(accessip))
				return true ;

			if(ip.equals(accessip))
				return true;

			ipSplit   = ip.split("\\.");
			accessipSplit = accessip.split("\\.");

			// A pattern with more segments than the address cannot match. Skipping it also keeps
			// the index within ipSplit in the loop below.
			if(ipSplit.length < accessipSplit.length)
				continue;

			for(int i=0;i < accessipSplit.length ;i++) {
				if(accessipSplit[i].equals("*") || accessipSplit[i].equals(ipSplit[i])) {

				}else {
					checkFlag=false;
					break;
				}
			}

			// Every compared segment matched, so this pattern admits the address.
			if(checkFlag)
				return true ;


		}

		return false ;
	}

}
