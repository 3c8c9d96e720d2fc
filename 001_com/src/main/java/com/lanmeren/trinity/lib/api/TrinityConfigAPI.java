/*
 * Serves system settings and the recipient list for meta report notifications, opening a fresh
 * connection from ConnectionUtil in each public method and closing it in a finally block.
 * editTrinityConfig cleans up the DTO fields, encrypts a new SMTP password and replaces the single
 * settings row by deleting and reinserting it in one transaction, while getTrinityConfig reads
 * that row back through convertTrinityConfigToDTO. The recipient methods add, update, delete or
 * list notification entries by destination uid and report which uids were affected. They check the
 * user group and user tables to decide whether a uid is a group or an account.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBMetaReportNotificationList;
import com.lanmeren.trinity.lib.db.IDBTrinityConfig;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.db.IDBUserGroup;
import com.lanmeren.trinity.lib.db.impl.DBMetaReportNotificationList;
import com.lanmeren.trinity.lib.db.impl.DBTrinityConfig;
import com.lanmeren.trinity.lib.db.impl.DBUser;
import com.lanmeren.trinity.lib.db.impl.DBUserGroup;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetaReportNotificationListDTO;
import com.lanmeren.trinity.web.model.TrinityConfigDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Service;

/**
 * Holds no fields, so calls do not share state apart from the database itself.
 */
@Service
public class TrinityConfigAPI {
	/**
	 * Takes a DTO, sets fields whose feature is switched off to zeros or empty strings, and writes
	 * the result over the existing settings row. Returns a fixed success message, or throws
	 * JCSRuntimeException when a required value is missing or nothing was inserted.
	 */
	public String editTrinityConfig(TrinityConfigDTO configDto) throws SQLException {
		Connection conn = null;
		try {
			String primaryhost = configDto.primaryhost;
			if (null == primaryhost || primaryhost.length() <= 0)
				throw new JCSRuntimeException("Primary Host can not be empty!");
			Integer primaryport = configDto.primaryport;
			if (null == primaryport)
				throw new JCSRuntimeException("Primary Port can not be empty!");
			// A missing mode counts as "0", single server. Standby host and port are kept only
			// when the mode is exactly "1", so with the mode off any standby values the caller
			// sends are discarded.
			String dualservermode = configDto.dualservermode;
			if (null == dualservermode)
				dualservermode = "0";
			String standbyhost = "";
			if (dualservermode.equals("1"))
				standbyhost = configDto.standbyhost;
			Integer standbyport = 0;
			if (dualservermode.equals("1"))
				standbyport = configDto.standbyport;
			// As with the server mode, LDAP server and default domain are stored only when
			// authmode is "1" and are otherwise blanked.
			String authmode = configDto.authmode;
			if (null == authmode)
				authmode = "0";
			String ldapserver = "";
			if (authmode.equals("1"))
				ldapserver = configDto.ldapserver;
			String defaultdomain = "";
			if (authmode.equals("1"))
				defaultdomain = configDto.defaultdomain;
			String smtpserver = configDto.smtpserver;
			if (null == smtpserver)
				smtpserver = "";
			String smtpuser = configDto.smtpuser;
			if (null == smtpuser)
				smtpuser = "";
			String smtpSecret = configDto.smtppassword;
			if (null == smtpSecret)
				smtpSecret = "";
			// A blank or whitespace-only password is stored as it came in, and any other value is
			// encrypted. A value equal to the stored one is swapped back after the row is read,
			// further down.
			if (!smtpSecret.trim().equals(""))
				smtpSecret = Crypto.getEncryptString(smtpSecret);

			//meta auto compare parameters
			String metaautocompare = configDto.metaautocompare;
			// Any value other than "0" or "1", including null, turns auto compare off instead of
			// failing.
			if (null == metaautocompare || (!(metaautocompare.equals("0") || metaautocompare.equals("1"))))
				metaautocompare = "0";
			// The time is required only when auto compare is on, which is why the unboxing
			// multiply below cannot meet a null hour.
			if (metaautocompare.equals("1") && (null == configDto.metacomparetime_hour || null == configDto.metacomparetime_minute))
				throw new JCSRuntimeException("Meta Compare Time can not be empty!");
			Integer metacomparetime_hour = 0;
			if (metaautocompare.equals("1"))
				metacomparetime_hour = configDto.metacomparetime_hour;
			// Packs the time into one integer, hour times 100 plus minute: 14 and 30 become 1400 +
			// 30 = 1430. convertTrinityConfigToDTO splits it back with / 100 and % 100. With auto
			// compare off this gives 0.
			metacomparetime_hour *= 100;
			Integer metacomparetime_minute = 0;
			if (metaautocompare.equals("1"))
				metacomparetime_minute = configDto.metacomparetime_minute;
			String metadocumenttype = "000";
			if (metaautocompare.equals("1"))
				metadocumenttype = configDto.metadocumenttype;
			Integer metacomparekeepperiod = 0;
			if (metaautocompare.equals("1"))
				metacomparekeepperiod = configDto.metacomparekeepperiod;

			//pwd enforce parameters
			String secret = configDto.pwdenforce;
			// Password policy follows the same pattern: an unknown enforce flag becomes "0", the
			// level falls back to "1" unless enforcement is on and the level is "1", "2" or "3",
			// and length, cycle and expiry are zeroed when enforcement is off.
			if (null == secret || (!(secret.equals("0") || secret.equals("1"))))
				secret = "0";
			String secretLevel = configDto.pwdlevel;
			if (secret.equals("1")) {
				if (null == secretLevel || !(secretLevel.equals("1") || secretLevel.equals("2") || secretLevel.equals("3"))) {
					secretLevel = "1";
				}
			} else {
				secretLevel = "1";
			}
			Integer pwdminlen = configDto.pwdminlen;
			if (!secret.equals("1"))
				pwdminlen = 0;
			Integer pwdcycle = configDto.pwdcycle;
			if (!secret.equals("1"))
				pwdcycle = 0;
			Integer pwdexpireday = configDto.pwdexpireday;
			if (!secret.equals("1"))
				pwdexpireday = 0;
			
			IDBTrinityConfig dbConfig = new DBTrinityConfig();
	        conn = ConnectionUtil.getConnection();
	        Vector<Map<String, Object>> configRecords = new Vector<Map<String, Object>>();
			// The existing row is loaded first so that columns this method does not set, and the
			// stored SMTP password, carry over into the reinserted record.
			dbConfig.getTrinityConfig(conn, configRecords);
			if (configRecords.size() <= 0)
				throw new JCSRuntimeException("Trinity Configuration does not exist!");			
			Map<String, Object> configRecord = configRecords.get(0);
			// A password equal to the stored value is already encrypted and is kept as it is.
			if (null != configDto.smtppassword && configDto.smtppassword.equals(configRecord.get("SMTPPassword")))
				smtpSecret = configDto.smtppassword;
			configRecord.put("DualServerMode", dualservermode);
			configRecord.put("DualServerMode", dualservermode);
			configRecord.put("PrimaryHost", primaryhost);
			configRecord.put("PrimaryPort", primaryport);
			configRecord.put("StandbyHost", standbyhost);
			configRecord.put("StandbyPort", standbyport);
			configRecord.put("SMTPServer", smtpserver);
			configRecord.put("SMTPUser", smtpuser);
			configRecord.put("SMTPPassword", smtpSecret);
			configRecord.put("AuthMode", authmode);
			configRecord.put("LDAPServer", ldapserver);
			configRecord.put("DefaultDomain", defaultdomain);

			configRecord.put("metaautocompare", metaautocompare);
			configRecord.put("metacomparetime", metacomparetime_hour + metacomparetime_minute);
			configRecord.put("metadocumenttype", metadocumenttype);
			configRecord.put("metacomparekeepperiod", metacomparekeepperiod);

			configRecord.put("pwdenforce", secret);
			configRecord.put("pwdlevel", secretLevel);
			configRecord.put("pwdminlen", pwdminlen);
			configRecord.put("pwdcycle", pwdcycle);
			configRecord.put("pwdexpireday", pwdexpireday);
			
			// Delete and insert run as one transaction so a failed insert cannot leave the table
			// with no settings row. The caller's auto-commit setting is restored afterwards,
			// before the outer finally closes the connection.
			boolean autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			try {
				dbConfig.delete(conn);
				int ret = dbConfig.insert(conn, configRecord);
				// An insert that reports no rows is turned into an exception, so the catch below
				// rolls back the delete as well.
				if (ret < 1)
					throw new JCSRuntimeException("Setting Trinity Configuration Fail!");
				conn.commit();
			} catch (SQLException | RuntimeException e) {
				conn.rollback();
				throw e;
			} finally {
				conn.setAutoCommit(autoCommit);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					// A failure while closing is ignored, so the method still returns its result
					// or passes on the earlier exception.
					;
				}
			}
		}
		return "Setting Trinity Configuration Success.";
	}

	/**
	 * Reads all settings rows but converts only the first. The maps outlive the connection, so the
	 * conversion runs after it is closed.
	 */
	public TrinityConfigDTO getTrinityConfig() throws SQLException {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		Connection conn = null;
		try {
			IDBTrinityConfig dbConfig = new DBTrinityConfig();
            conn = ConnectionUtil.getConnection();
            dbConfig.getTrinityConfig(conn, records);
            if (records.size() <= 0)
            	throw new JCSRuntimeException("Trinity Configuration does not exist!");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}
		return convertTrinityConfigToDTO(records.get(0));
	}

	/**
	 * Adds recipients that are not yet in the list. Null uids, uids already listed, and uids that
	 * are neither a group nor a user are skipped without error. Returns the added uids joined by
	 * "/".
	 */
	public String addRecipients(List<MetaReportNotificationListDTO> notisDto) throws SQLException {
		if (null == notisDto || notisDto.size() < 1)
			throw new JCSRuntimeException("Notification List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBMetaReportNotificationList dbNoti = new DBMetaReportNotificationList();
			IDBUserGroup dbGroup = new DBUserGroup();
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			for (MetaReportNotificationListDTO notiDto : notisDto) {
				String destinationuid = notiDto.destinationuid;
				if (null == destinationuid)
					continue;
				if (dbNoti.isUidExisting(conn, destinationuid))
					continue;
				String usertype = "";
				// The group table is checked first, so a uid that is both a group and a user is
				// stored with type "G".
				if (dbGroup.isUidExisting(conn, destinationuid))
					usertype = "G";
				else {
					if (dbUser.isUidExisting(conn, destinationuid))
						usertype = "U";
				}
				if (usertype.equals(""))
					continue;
				String activate = notiDto.activate;
				// Any activate value other than "0" or "1" becomes "1", so new entries are active
				// by default.
				if (null == activate || (!(activate.equals("1") || activate.equals("0"))))
					activate = "1";
				Map<String, Object> notiRecord = new HashMap<String, Object>();
				notiRecord.put("destinationuid", destinationuid);
				notiRecord.put("destinationtype", usertype);
				notiRecord.put("Activate", activate);
				int ret = dbNoti.insert(conn, notiRecord);
				if (ret > 0)
					retMsg.append(destinationuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}
		String retMsgStr = retMsg.toString();
		// Drops the trailing separator: "a/b/" becomes "a/b". When nothing was added the string
		// stays empty.
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Changes only the activate flag of uids already listed and skips unknown ones, using the same
	 * "1" default. Returns the updated uids joined by "/".
	 */
	public String editRecipients(List<MetaReportNotificationListDTO> notisDto) throws SQLException {
		if (null == notisDto || notisDto.size() < 1)
			throw new JCSRuntimeException("Notification List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBMetaReportNotificationList dbNoti = new DBMetaReportNotificationList();
			conn = ConnectionUtil.getConnection();
			for (MetaReportNotificationListDTO notiDto : notisDto) {
				String destinationuid = notiDto.destinationuid;
				if (null == destinationuid)
					continue;
				if (!dbNoti.isUidExisting(conn, destinationuid))
					continue;
				String activate = notiDto.activate;
				if (null == activate || (!(activate.equals("1") || activate.equals("0"))))
					activate = "1";
				int ret = dbNoti.update(conn, destinationuid, activate);
				if (ret > 0)
					retMsg.append(destinationuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Deletes each non-null uid without checking first, so only uids whose delete touched a row
	 * appear in the "/"-joined result.
	 */
	public String removeRecipients(List<MetaReportNotificationListDTO> notisDto) throws SQLException {
		if (null == notisDto || notisDto.size() < 1)
			throw new JCSRuntimeException("Notification List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBMetaReportNotificationList dbNoti = new DBMetaReportNotificationList();
			conn = ConnectionUtil.getConnection();
			for (MetaReportNotificationListDTO notiDto : notisDto) {
				String destinationuid = notiDto.destinationuid;
				if (null == destinationuid)
					continue;
				int ret = dbNoti.delete(conn, destinationuid);
				if (ret > 0)
					retMsg.append(destinationuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Returns listed recipients with display names, all groups first and then all accounts, each
	 * in the order getRecords returned them.
	 */
	public List<MetaReportNotificationListDTO> getRecipients() throws SQLException {
		List<MetaReportNotificationListDTO> notisDto = new ArrayList<MetaReportNotificationListDTO>();
		List<MetaReportNotificationListDTO> notisDtoForGroup = new ArrayList<MetaReportNotificationListDTO>();
		List<MetaReportNotificationListDTO> notisDtoForAccount = new ArrayList<MetaReportNotificationListDTO>();
		Connection conn = null;
		try {
			IDBMetaReportNotificationList dbNoti = new DBMetaReportNotificationList();
			IDBUserGroup dbGroup = new DBUserGroup();
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbNoti.getRecords(conn, records);
			for (Map<String, Object> record : records) {
				MetaReportNotificationListDTO notiDto = convertMetaReportNotificationListToDTO(record);
				Map<String, Object> peopleRecord = new HashMap<String, Object>();
				String destinationuid = notiDto.destinationuid.trim();
				// The name is looked up by uid in the group table and then in the user table. An
				// entry whose uid is in neither is left out of the result.
				if (dbGroup.isUidExisting(conn, destinationuid)) {
					dbGroup.getRecord(conn, destinationuid, peopleRecord);
					notiDto.destinationname = (String) peopleRecord.get("GroupName");
				}
				else if (dbUser.isUidExisting(conn, destinationuid)) {
					dbUser.getRecordByUserUid(conn, destinationuid, peopleRecord);
					notiDto.destinationname = (String) peopleRecord.get("UserName");
				}
				else {
					continue;
				}
				// The stored type, not the table that matched, picks the output list. Entries
				// whose type is neither "U" nor "G" are left out.
				if (notiDto.destinationtype.equals("U"))
					notisDtoForAccount.add(notiDto);
				else {
					if (notiDto.destinationtype.equals("G"))
						notisDtoForGroup.add(notiDto);
				}
			}
			notisDto.addAll(notisDtoForGroup);
			notisDto.addAll(notisDtoForAccount);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}
		return notisDto;
	}

	/**
	 * Maps column names to DTO fields by casting, so each column must hold the matching Java type.
	 * metacomparetime is split back into hour and minute: 1430 gives 14 and 30.
	 */
	private TrinityConfigDTO convertTrinityConfigToDTO(Map<String, Object> record) {
		TrinityConfigDTO configDto = new TrinityConfigDTO();
		configDto.versionid = (String) record.get("VersionID");
		configDto.dualservermode = (String) record.get("DualServerMode");
		configDto.primaryhost = (String) record.get("PrimaryHost");
		configDto.primaryport = (Integer) record.get("PrimaryPort");
		configDto.standbyhost = (String) record.get("StandbyHost");
		configDto.standbyport = (Integer) record.get("StandbyPort");
		configDto.smtpserver = (String) record.get("SMTPServer");
		configDto.smtpuser = (String) record.get("SMTPUser");
		configDto.smtppassword = (String) record.get("SMTPPassword");
		configDto.authmode = (String) record.get("AuthMode");
		configDto.ldapserver = (String) record.get("LDAPServer");
		configDto.defaultdomain = (String) record.get("DefaultDomain");

		configDto.metaautocompare = (String) record.get("metaautocompare");
		Integer metacomparetime_hour = ((Integer) record.get("metacomparetime")) / 100;
		Integer metacomparetime_minute = ((Integer) record.get("metacomparetime")) % 100;
		configDto.metacomparetime_hour = metacomparetime_hour;
		configDto.metacomparetime_minute = metacomparetime_minute;
		configDto.metadocumenttype = (String) record.get("metadocumenttype");
		configDto.metacomparekeepperiod = (Integer) record.get("metacomparekeepperiod");

		configDto.pwdenforce = (String) record.get("pwdenforce");
		configDto.pwdlevel = (String) record.get("pwdlevel");
		configDto.pwdminlen = (Integer) record.get("pwdminlen");
		configDto.pwdcycle = (Integer) record.get("pwdcycle");
		configDto.pwdexpireday = (Integer) record.get("pwdexpireday");

		// ssl has no counterpart in editTrinityConfig. It is copied from whatever the loaded row
		// holds.
		configDto.ssl = (Boolean) record.get("ssl");
		return configDto;
	}

	/**
	 * Trims the uid when it is present so that later table lookups and comparisons ignore padding
	 * in the stored value.
	 */
	private MetaReportNotificationListDTO convertMetaReportNotificationListToDTO(Map<String, Object> record) {
		MetaReportNotificationListDTO notiDto = new MetaReportNotificationListDTO();
		notiDto.activate = (String) record.get("Activate");
		notiDto.destinationtype = (String) record.get("destinationtype");
		String destinationuid = (String) record.get("destinationuid");
		if (null != destinationuid)
			destinationuid = destinationuid.trim();
		notiDto.destinationuid = destinationuid;
		return notiDto;
	}

	/**
	 * Passes the decision to the database layer, and the connection is closed on return as well as
	 * on failure.
	 */
	public boolean isCluster() throws SQLException {
		Connection conn = null;
		try {
			IDBTrinityConfig dbConfig = new DBTrinityConfig();
			conn = ConnectionUtil.getConnection();
			return dbConfig.isCluster(conn);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}
	}
}
