/*
 * Validates and forwards operations on user-uid/access-directory pairs to IDBFtpUserDir,
 * converting between FtpUserDirDTO objects and column maps through the inherited AbstractService
 * helpers. Before any query, each method throws a RuntimeException for a uid that fails
 * StrUtil.checkUUID or for a null or empty directory. getFtpUserDirByUser, which getDirByUser
 * builds on, and createFtpUserDir also require the user row to exist in IDBFtpUser. Both create
 * methods refuse a pair that is already stored. Every call runs on the caller's Connection, so
 * commit and rollback stay with the caller.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBFtpUser;
import com.lanmeren.trinity.streamjob.db.IDBFtpUserDir;
import com.lanmeren.trinity.streamjob.db.IDBFtpUserIp;
import com.lanmeren.trinity.streamjob.db.model.FtpUserDirDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class FtpUserDirService extends AbstractService<FtpUserDirDTO> {

	private IDBFtpUserDir dbFtpUserDir;
	/**
	 * Read only by getFtpUserDirByUser and createFtpUserDir, to confirm that the user row exists
	 * before going on.
	 */
	private IDBFtpUser dbFtpUser ;

	public FtpUserDirService(IDBFtpUserDir dbFtpUserDir, IDBFtpUser dbFtpUser) {
		this.dbFtpUserDir = dbFtpUserDir;
		this.dbFtpUser = dbFtpUser;
	}

	public boolean isFtpUserDirExist(Connection con, String useruid, String accessdir) throws SQLException {
		if (!StrUtil.checkUUID(useruid)) {
			throw new RuntimeException("Invalid useruid: " + useruid);
		}
		if (accessdir == null || accessdir.length() < 1) {
			throw new RuntimeException("Target directory can't be empty.");
		}
		// Any returned row for the exact uid and directory counts as a match; an empty result
		// means the pair is absent.
		return dbFtpUserDir.getRecord(con, useruid, accessdir).size() > 0;
	}

	public List<FtpUserDirDTO> getFtpUserDirByUser(Connection con, String useruid) throws SQLException {
		if (!StrUtil.checkUUID(useruid)) {
			throw new RuntimeException("Invalid useruid: " + useruid);
		}
		// An unknown user raises an exception instead of returning an empty list, so callers can
		// tell a missing user from a user with no directories.
		if (dbFtpUser.getRecord(con, useruid).size() < 1) {
			throw new RuntimeException("FileGateway user doesn't exist.");
		}
		return convertToDTOs(dbFtpUserDir.getRecordsByUser(con, useruid));
	}

	public String[] getDirByUser(Connection con,String useruid) throws SQLException {
		// Keeps only each DTO's directory string, in the order the lookup returned them. It
		// inherits the uid and user-existence checks, so an unknown user throws instead of
		// yielding an empty array.
		return getFtpUserDirByUser(con,useruid).stream().map(dto -> dto.getAccessdir()).toArray(String[]::new);
	}

	/**
	 * Only the directory is validated here; no user row is looked up.
	 */
	public List<FtpUserDirDTO> getFtpUserDirByDir(Connection con, String accessdir) throws SQLException {
		if (accessdir == null || accessdir.length() < 1) {
			throw new RuntimeException("Target directory can't be empty.");
		}
		return convertToDTOs(dbFtpUserDir.getRecordsByDir(con,  accessdir));
	}

	public int createFtpUserDir(Connection con, FtpUserDirDTO ftpUserDir) throws SQLException {
		if (!StrUtil.checkUUID(ftpUserDir.getUseruid())) {
			throw new RuntimeException("Invalid useruid: " + ftpUserDir.getUseruid());
		}
		if (ftpUserDir.getAccessdir() == null || ftpUserDir.getAccessdir().length() < 1) {
			throw new RuntimeException("Target directory can't be empty.");
		}
		if (dbFtpUser.getRecord(con, ftpUserDir.getUseruid()).size() < 1) {
			throw new RuntimeException("FileGateway user doesn't exist.");
		}
		// Duplicate guard: a second grant of the same directory to the same user is rejected
		// instead of inserted.
		if (dbFtpUserDir.getRecord(con, ftpUserDir.getUseruid(), ftpUserDir.getAccessdir()).size() > 0) {
			throw new RuntimeException("FileGateway user access directory record has already existed.");
		}
		// The DTO is mapped to a record over IDBFtpUserDir.COLUMN_NAME, and the int from insert is
		// returned as is.
		return dbFtpUserDir.insert(con, convertToRecord(ftpUserDir, IDBFtpUserDir.COLUMN_NAME));
	}

	public int batchCreateFtpUserDir(Connection con, List<FtpUserDirDTO> ftpUserDirs) throws SQLException {
		// Every entry is checked before anything is written, so a bad entry at any position aborts
		// the whole batch with no inserts. Each entry gets the uid, directory and stored-pair
		// checks that createFtpUserDir makes, but not its user-row lookup.
		for (FtpUserDirDTO ftpUserDir : ftpUserDirs) {
			if (!StrUtil.checkUUID(ftpUserDir.getUseruid())) {
				throw new RuntimeException("Invalid useruid: " + ftpUserDir.getUseruid());
			}
			if (ftpUserDir.getAccessdir() == null || ftpUserDir.getAccessdir().length() < 1) {
				throw new RuntimeException("Target directory can't be empty.");
			}
			if (dbFtpUserDir.getRecord(con, ftpUserDir.getUseruid(), ftpUserDir.getAccessdir()).size() > 0) {
				throw new RuntimeException("FileGateway user access directory record has already existed.");
			}
		}
		return dbFtpUserDir.batchInsert(con, convertToRecords(ftpUserDirs, IDBFtpUserDir.COLUMN_NAME));
	}

	public int deleteFtpUserDir(Connection con, String useruid, String accessdir) throws SQLException {
		if (!StrUtil.checkUUID(useruid)) {
			throw new RuntimeException("Invalid useruid: " + useruid);
		}
		if (accessdir == null || accessdir.length() < 1) {
			throw new RuntimeException("Target directory can't be empty.");
		}
		return dbFtpUserDir.delete(con, useruid, accessdir);
	}

	public int batchDeleteFtpUserDir(Connection con, List<FtpUserDirDTO> ftpUserDirs) throws SQLException {
		// The whole list is validated first, so a malformed entry stops the batch before any
		// delete; whether each pair exists is not checked.
		for (FtpUserDirDTO ftpUserDir : ftpUserDirs) {
			if (!StrUtil.checkUUID(ftpUserDir.getUseruid())) {
				throw new RuntimeException("Invalid useruid: " + ftpUserDir.getUseruid());
			}
			if (ftpUserDir.getAccessdir() == null || ftpUserDir.getAccessdir().length() < 1) {
				throw new RuntimeException("Target directory can't be empty.");
			}
		}
		return dbFtpUserDir.batchDelete(con, convertToRecords(ftpUserDirs, IDBFtpUserDir.COLUMN_NAME));
	}

	/**
	 * Deletes every directory row for the uid without checking that the user row exists.
	 */
	public int deleteByUser(Connection con, String useruid) throws SQLException {
		if (!StrUtil.checkUUID(useruid)) {
			throw new RuntimeException("Invalid useruid: " + useruid);
		}
		return dbFtpUserDir.deleteByUser(con, useruid);
	}

	/**
	 * Removes this directory for every user that holds it; only the directory string is validated.
	 */
	public int deleteByDir(Connection con, String accessdir) throws SQLException {
		if (accessdir == null || accessdir.length() < 1) {
			throw new RuntimeException("Target directory can't be empty.");
		}
		return dbFtpUserDir.deleteByDir(con, accessdir);
	}
}
