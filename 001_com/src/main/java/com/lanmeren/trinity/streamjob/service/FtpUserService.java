/*
 * Manages user accounts stored through IDBFtpUser: lookup by uid or account name, listing,
 * creation, editing and deletion. Records come back as column maps and become FtpUserDTO objects
 * through the inherited converters. Insert, and an edit with a non-blank password, store the
 * password as the EncryptUtil.sha256 hash of the password with a fresh salt, followed by that
 * salt. The account name is fixed once created, so an edit must carry the stored one.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBFtpUser;
import com.lanmeren.trinity.streamjob.db.model.FtpUserDTO;
import com.lanmeren.trinity.streamjob.util.EncryptUtil;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FtpUserService extends AbstractService<FtpUserDTO>  {

	private IDBFtpUser ftpUser;

	public FtpUserService(IDBFtpUser ftpuser) {
		this.ftpUser = ftpuser;
	}

	public FtpUserDTO getFtpUser(Connection con, String useruid) throws SQLException {
		if (!StrUtil.checkUUID(useruid)) {
			throw new RuntimeException("Useruid is invalid: " + useruid);
		}
		Map<String, Object> record = this.ftpUser.getRecord(con, useruid);
		// An empty map is how the DB layer reports no row, and it is turned into an exception
		// here.
		if (record.size() < 1) {
			throw new RuntimeException("FileGateway user doesn't exist.");
		}
		return convertToDTO(record);
	}

	public FtpUserDTO getFtpUserByUserInfo(Connection con, String useraccount) throws SQLException {
		if (useraccount == null || useraccount.length() < 1) {
			throw new RuntimeException("Useraccount is invalid: " + useraccount);
		}

		Map<String, Object> record = this.ftpUser.getRecordByUserInfo(con, useraccount  );
		if (record.size() < 1) {
			throw new RuntimeException("FileGateway user doesn't exist.");
		}
		return convertToDTO(record);
	}

	public List<FtpUserDTO> getAllFtpUsers(Connection con) throws SQLException {
		List<Map<String, Object>> records = this.ftpUser.getAllRecords(con);
		return convertToDTOs(records);
	}

	public String insertFtpUser(Connection con, FtpUserDTO userDTO) throws SQLException {
			// UUID.fromString throws for null as well as for malformed text, so both cases fall
			// into the catch and get a random uid; a well-formed supplied uid is kept.
			try {
				UUID.fromString(userDTO.getUseruid());
			}catch (Exception e) {
			// missing or invalid useruid: generate a new one
				userDTO.setUseruid(UUID.randomUUID().toString());
			}

			if (userDTO.getUseraccount() == null || userDTO.getUseraccount().length() < 1) {
				throw new RuntimeException("User account can not be empty.");
			}
			if (userDTO.getUserpassword() == null || userDTO.getUserpassword().length() < 1) {
				throw new RuntimeException("User password can not be empty.");
			}
			// Uniqueness is enforced on the account name, not on the uid.
			if(this.ftpUser.isUserExist(con , userDTO.getUseraccount())) {
				throw new RuntimeException("User account already exists.");
			}

			String salt = EncryptUtil.genSalt();
			// The salt is appended after the hash, so the stored value carries its own salt; every
			// insert draws a new one.
			userDTO.setUserpassword(EncryptUtil.sha256( userDTO.getUserpassword(), salt) + salt);

			ftpUser.insert(con, convertToRecord(userDTO, IDBFtpUser.COLUMN_NAME));

			// Returns the account name, not the uid. A uid generated above can be read from
			// userDTO, which was updated in place.
			return userDTO.getUseraccount();
	}


	public int editFtpUser(Connection con, FtpUserDTO userDTO) throws SQLException {
		if (!StrUtil.checkUUID(userDTO.getUseruid())) {
			throw new RuntimeException("Invalid useruid: " + userDTO.getUseruid());
		}
		Map<String, Object> record = this.ftpUser.getRecord(con, userDTO.getUseruid());
		if (record.size() < 1) {
			throw new RuntimeException("FileGateway user doesn't exist.");
		}

		if (userDTO.getUseraccount() == null || userDTO.getUseraccount().length() < 1) {
			throw new RuntimeException("User account can not be empty.");
		}


		// Accounts cannot be renamed through edit; a value that differs from the stored one
		// throws.
		String oldAccount =(String)record.get("useraccount");
		if(!oldAccount.equals(userDTO.getUseraccount())) {
			throw new RuntimeException("User account can not be change.");
		}

		// A blank password keeps the stored value, which is already hashed and salted, so it is
		// copied back without hashing again. A new password gets a fresh salt.
		if(StrUtil.isBlank(userDTO.getUserpassword())) {
				userDTO.setUserpassword( (String)record.get("userpassword"));
		}else {
			String salt = EncryptUtil.genSalt();
			userDTO.setUserpassword(EncryptUtil.sha256( userDTO.getUserpassword(), salt) + salt);
		}

		return this.ftpUser.edit(con, convertToRecord(userDTO, IDBFtpUser.COLUMN_NAME));
	}



	public int removeFtpUser(Connection con, String useruid) throws SQLException {
		if (!StrUtil.checkUUID(useruid)) {
			throw new RuntimeException("Invalid useruid: " + useruid);
		}
		// Only the uid format is checked; the int from delete is returned as is.
		return this.ftpUser.delete(con, useruid);
	}

	public String getUidByUserAccount(Connection con, String useraccount) throws SQLException {
		// Unlike the getters above, a null or unknown account yields null instead of an exception.
		if (useraccount == null) {
			return null;
		}

		Map<String, Object> user = this.ftpUser.getRecordByUserInfo(con, useraccount );

		if (user.size() < 1) {
			return null;
		}

		return convertToDTO(user).getUseruid();
	}

	/**
	 * The account is not validated; the answer rests only on whether getRecordByUserInfo returns a
	 * non-empty map.
	 */
	public boolean isUserExist(Connection con, String useraccount) throws SQLException {
		return this.ftpUser.getRecordByUserInfo(con, useraccount  ).size() > 0;
	}

}
