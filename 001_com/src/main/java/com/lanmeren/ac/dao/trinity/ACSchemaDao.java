/*
 * Builds and tears down the PostgreSQL ac schema and maintains its rows in the config table,
 * leaving connection supply to subclasses through getConnection. Schema work runs each fixed DDL
 * string through executeSql, which prepares, executes and commits one statement and turns driver
 * errors and, optionally, warnings into AuthenticationDataException. Creation runs the schema,
 * then the tables, then a sequence, then for each table a trigger function followed by the trigger
 * that calls it, so every trigger finds its table and function already present. The config methods
 * bind the module value "ac" into statements generated from the config table's column enums, and
 * updateVersion writes the version setting.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.metadata.trinity.DisConfigColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.EnumSet;

public abstract class ACSchemaDao {
	/* Static SQL for creating tables and triggers */
	protected static final String SQL_DROP_SCHEMA_AC_CASCADE =
			"DROP SCHEMA IF EXISTS ac CASCADE";

	protected static final String SQL_CREATE_SCHEMA_AC =
			"CREATE SCHEMA IF NOT EXISTS ac";

	/**
	 * The key pairs useruid with updatets, so one user can hold several credential rows as long as
	 * their timestamps differ.
	 */
	protected static final String SQL_CREATE_TABLE_AC_ACCTCREDS =
			"CREATE TABLE IF NOT EXISTS ac.acctcreds ("
			+ "  useruid character(36) NOT NULL,"
			+ "  updatets timestamp without time zone NOT NULL,"
			+ "  secret character varying(4096) NOT NULL,"
			+ "  CONSTRAINT ac_acctcreds_pk PRIMARY KEY (useruid, updatets))";

	/**
	 * Each row change on acctcreds appends one queue row with I, U or D, the schema-qualified
	 * table name and both key columns. DELETE reads OLD because NEW holds no row then. Because the
	 * trigger runs AFTER the event, the value returned is ignored.
	 */
	protected static final String SQL_CREATE_TABLE_AC_ACCTCREDS_TRIGGER_FUNCTION =
			"CREATE OR REPLACE FUNCTION ac.tf_acctcreds() "
			+ " RETURNS trigger AS $BODY$"
			+ " BEGIN"
			+ "     IF (TG_OP = 'INSERT') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, objid2, stamp)"
			+ "            VALUES ('I', 'ac.' || TG_TABLE_NAME, NEW.useruid, NEW.updatets, now());"
			+ "     ELSIF (TG_OP = 'UPDATE') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, objid2, stamp)"
			+ "            VALUES ('U', 'ac.' || TG_TABLE_NAME, NEW.useruid, NEW.updatets, now());"
			+ "     ELSIF (TG_OP = 'DELETE') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, objid2, stamp)"
			+ "            VALUES ('D', 'ac.' || TG_TABLE_NAME, OLD.useruid, OLD.updatets, now());"
			+ "     END IF;"
			+ "     RETURN NEW;"
			+ " END;"
			+ " $BODY$"
			+ "   LANGUAGE plpgsql VOLATILE COST 100;";

	protected static final String SQL_CREATE_TABLE_AC_ACCTCREDS_TRIGGER =
			"CREATE OR REPLACE TRIGGER tg_acctcreds "
			+ "  AFTER INSERT OR UPDATE OR DELETE "
			+ "  ON ac.acctcreds "
			+ "  FOR EACH ROW "
			+ "  EXECUTE PROCEDURE ac.tf_acctcreds();";

	protected static final String CREATE_SEQUENCE_CREDBLKLIST_CREDBLKLISTUID_SEQ =
			"CREATE SEQUENCE IF NOT EXISTS ac.credblklist_credblklistuid_seq";
			
	/**
	 * secret is unique, so inserting the same secret twice fails; credblklistuid, a bigserial, is
	 * what the trigger below records as objid.
	 */
	protected static final String SQL_CREATE_TABLE_AC_CREDBLKLIST =
			"CREATE TABLE IF NOT EXISTS ac.credblklist ("
			+ "  credblklistuid bigserial NOT NULL,"
			+ "  secret character varying(128) NOT NULL,"
			+ "  hash character varying(256) NOT NULL,"
			+ "  updatets timestamp without time zone NOT NULL DEFAULT now(),"
			+ "  description character varying(255),"
			+ "  CONSTRAINT ac_credblklist_pk PRIMARY KEY (credblklistuid),"
			+ "  CONSTRAINT ac_credblklist_secret_key UNIQUE (secret))";

	/**
	 * Unlike the acctcreds function, this one fills only objid, since the table key is the single
	 * credblklistuid column.
	 */
	protected static final String SQL_CREATE_TABLE_AC_CREDBLKLIST_TRIGGER_FUNCTION =
			"CREATE OR REPLACE FUNCTION ac.tf_credblklist() "
			+ "  RETURNS trigger AS $BODY$"
			+ " BEGIN"
			+ "     IF (TG_OP = 'INSERT') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, stamp)"
			+ "            VALUES ('I', 'ac.' || TG_TABLE_NAME, NEW.credblklistuid, now());"
			+ "     ELSIF (TG_OP = 'UPDATE') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, stamp)"
			+ "            VALUES ('U', 'ac.' || TG_TABLE_NAME, NEW.credblklistuid, now());"
			+ "     ELSIF (TG_OP = 'DELETE') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, stamp)"
			+ "            VALUES ('D', 'ac.' || TG_TABLE_NAME, OLD.credblklistuid, now());"
			+ "     END IF;"
			+ "     RETURN NEW;"
			+ " END;"
			+ " $BODY$"
			+ "   LANGUAGE plpgsql VOLATILE COST 100;";


	protected static final String SQL_CREATE_TABLE_AC_CREDBLKLIST_TRIGGER =
			"CREATE OR REPLACE TRIGGER tg_credblklist "
			+ "  AFTER INSERT OR UPDATE OR DELETE "
			+ "  ON ac.credblklist "
			+ "  FOR EACH ROW "
			+ "  EXECUTE PROCEDURE ac.tf_credblklist();";

	/**
	 * One row per user; locked, invalidcredcnt and resetcred default to 0, and updatets defaults
	 * to the insert time.
	 */
	protected static final String SQL_CREATE_TABLE_AC_ACCESSDETAILS =
			"CREATE TABLE IF NOT EXISTS ac.accessdetails ("
			+ "  useruid character(36) NOT NULL,"
			+ "  accessts timestamp without time zone,"
			+ "  lastaccessts timestamp without time zone,"
			+ "  locked smallint NOT NULL DEFAULT 0,"
			+ "  invalidcredcnt smallint NOT NULL DEFAULT 0,"
			+ "  resetcred smallint NOT NULL DEFAULT 0,"
			+ "  accesstoken character varying(4096),"
			+ "  updatets timestamp without time zone NOT NULL DEFAULT now(),"
			+ "  CONSTRAINT ac_accessdetails_pk PRIMARY KEY (useruid))";

	/**
	 * Queues the single useruid key for each row change on accessdetails.
	 */
	protected static final String SQL_CREATE_TABLE_AC_ACCESSDETAILS_TRIGGER_FUNCTION =
			"CREATE OR REPLACE FUNCTION ac.tf_accessdetails() "
			+ " RETURNS trigger AS "
			+ " $BODY$ "
			+ " BEGIN"
			+ "     IF (TG_OP = 'INSERT') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, stamp)"
			+ "            VALUES ('I', 'ac.' || TG_TABLE_NAME, NEW.useruid, now());"
			+ "     ELSIF (TG_OP = 'UPDATE') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, stamp)"
			+ "            VALUES ('U', 'ac.' || TG_TABLE_NAME, NEW.useruid, now());"
			+ "     ELSIF (TG_OP = 'DELETE') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, stamp)"
			+ "            VALUES ('D', 'ac.' || TG_TABLE_NAME, OLD.useruid, now());"
			+ "     END IF;"
			+ "     RETURN NEW; "
			+ " END; "
			+ " $BODY$"
			+ "   LANGUAGE plpgsql VOLATILE COST 100;";

	protected static final String SQL_CREATE_TABLE_AC_ACCESSDETAILS_TRIGGER =
			"CREATE OR REPLACE TRIGGER tg_accessdetails "
			+ " AFTER INSERT OR UPDATE OR DELETE "
			+ " ON ac.accessdetails "
			+ " FOR EACH ROW "
			+ " EXECUTE PROCEDURE ac.tf_accessdetails();";

	/**
	 * A user can hold many sessions, one per jti.
	 */
	protected static final String SQL_CREATE_TABLE_AC_ACCESSSESSIONS =
			"CREATE TABLE IF NOT EXISTS ac.accesssessions ("
			+ "  useruid character(36) NOT NULL,"
			+ "  jti character(36) NOT NULL,"
			+ "  revoked smallint NOT NULL DEFAULT 0,"
			+ "  accesstoken character varying(4096),"
			+ "  updatets timestamp without time zone NOT NULL DEFAULT now(),"
			+ "  CONSTRAINT ac_accesssessions_pk PRIMARY KEY (useruid, jti))";

	/**
	 * Records useruid in objid and jti in objid2, matching the two-column key.
	 */
	protected static final String SQL_CREATE_TABLE_AC_ACCESSSESSIONS_TRIGGER_FUNCTION =
			"CREATE OR REPLACE FUNCTION ac.tf_accesssessions() "
			+ " RETURNS trigger AS "
			+ " $BODY$ "
			+ " BEGIN"
			+ "     IF (TG_OP = 'INSERT') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, objid2, stamp)"
			+ "            VALUES ('I', 'ac.' || TG_TABLE_NAME, NEW.useruid, NEW.jti, now());"
			+ "     ELSIF (TG_OP = 'UPDATE') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, objid2, stamp)"
			+ "            VALUES ('U', 'ac.' || TG_TABLE_NAME, NEW.useruid, NEW.jti, now());"
			+ "     ELSIF (TG_OP = 'DELETE') THEN"
			+ "        INSERT INTO standbyjcsqueue (optype, optable, objid, objid2, stamp)"
			+ "            VALUES ('D', 'ac.' || TG_TABLE_NAME, OLD.useruid, OLD.jti, now());"
			+ "     END IF;"
			+ "     RETURN NEW; "
			+ " END; "
			+ " $BODY$"
			+ "   LANGUAGE plpgsql VOLATILE COST 100;";

	protected static final String SQL_CREATE_TABLE_AC_ACCESSSESSIONS_TRIGGER =
			"CREATE OR REPLACE TRIGGER tg_accesssessions "
			+ " AFTER INSERT OR UPDATE OR DELETE "
			+ " ON ac.accesssessions "
			+ " FOR EACH ROW "
			+ " EXECUTE PROCEDURE ac.tf_accesssessions();";

	/**
	 * Deletes by MODULE alone, so the single placeholder takes the module value and every setting
	 * of that module goes at once.
	 */
	protected static final String SQL_DELETE_TABLE_DISCONFIG = 
			SqlStmtGenerator.generateDeleteSql(TrinityTableEnum.DISCONFIG, 
					EnumSet.of(DisConfigColumnDefinition.MODULE));

	/**
	 * Callers bind the placeholders as module, config name, then value.
	 */
	protected static final String SQL_INSERT_TABLE_DISCONFIG = 
			SqlStmtGenerator.generateInsertSql(TrinityTableEnum.DISCONFIG,
					EnumSet.of(DisConfigColumnDefinition.MODULE,
							DisConfigColumnDefinition.CONFIGNAME,
							DisConfigColumnDefinition.VALUE));
	
	/**
	 * Callers bind the new value first, then module and config name for the WHERE clause.
	 */
	protected static final String SQL_UPDATE_TABLE_DISCONFIG = 
			SqlStmtGenerator.generateUpdateSql(TrinityTableEnum.DISCONFIG,
					EnumSet.of(DisConfigColumnDefinition.VALUE),
					EnumSet.of(DisConfigColumnDefinition.MODULE,
							DisConfigColumnDefinition.CONFIGNAME));

	/**
	 * Subclasses supply the connection; each method here fetches it anew and closes only its
	 * statement, never the connection.
	 */
	protected abstract Connection getConnection()
			throws AuthenticationDataException;

	/**
	 * Returns the row count reported for sql, raised to 1 when the driver reports 0, so callers
	 * can sum calls into a count of executed statements. When allowWarning is false, any warning
	 * throws and carries the raw count.
	 */
	protected int executeSql(String sql, boolean allowWarning) throws AuthenticationDataException {
		Connection connection = this.getConnection();
		int result = 0;
		try (PreparedStatement pstmt = connection.prepareStatement(sql); ) {
			// DDL statements report 0 here, which the step below turns into 1.
			result = pstmt.executeUpdate();

			// With auto-commit off the work is committed right away, so it stays committed even if
			// the warning check below throws.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}

			SQLWarning warning = pstmt.getWarnings();
			if (null != warning && !allowWarning) {
				throw new AuthenticationDataException(warning, result);
			}

			// Keep track that this statement executed properly
			if (result == 0) {
				result++;
			}
		} catch (SQLException e) {
			// Driver failures in prepare, execute or commit all surface as
			// AuthenticationDataException.
			throw new AuthenticationDataException(e);
		}
		return result;
	}

	/**
	 * CASCADE also removes everything inside the ac schema, including its tables, sequence and
	 * trigger functions. Warnings such as the notice for a missing schema are allowed.
	 */
	public int dropSchemaAndTables() throws AuthenticationDataException {
		return executeSql(SQL_DROP_SCHEMA_AC_CASCADE, true);
	}
	
	/**
	 * Determine whether trigger setup should be skipped by looking up property
	 * ac.schema.skipCreateTrigger.
	 */
	public int createSchemaAndTables() throws AuthenticationDataException {
		// parseBoolean yields true only for the text true, in any letter case; an unset property
		// or any other text keeps triggers enabled.
		boolean skipTrigger = Boolean.parseBoolean(
				System.getProperty("ac.schema.skipCreateTrigger", "false"));
		return createSchemaAndTables(skipTrigger);
	}
			
	/**
	 * Execute SQL to initialise database schema and tables for AC in PG RDBMS. 
	 * If skipTrigger is set to true, SQL to create triggers is excluded from execution.
	 */
	int createSchemaAndTables(boolean skipTrigger) throws AuthenticationDataException {				
		// executeSql counts each statement at least once. So a run where every statement reports 0
		// rows returns 6 with skipTrigger and 14 without it.
		int result = 0;

		// Create schema and tables
		result += executeSql(SQL_CREATE_SCHEMA_AC, true);
		// Tables are created after the schema they live in. All DDL runs with warnings allowed, so
		// the notices for objects that already exist do not fail a rerun.
		result += executeSql(SQL_CREATE_TABLE_AC_ACCTCREDS, true);
		result += executeSql(SQL_CREATE_TABLE_AC_CREDBLKLIST, true);
		result += executeSql(SQL_CREATE_TABLE_AC_ACCESSDETAILS, true);
		result += executeSql(SQL_CREATE_TABLE_AC_ACCESSSESSIONS, true);
		// bigserial on credblklist already makes a sequence under this name, so with IF NOT EXISTS
		// this step usually does nothing.
		result += executeSql(CREATE_SEQUENCE_CREDBLKLIST_CREDBLKLISTUID_SEQ, true);
		
		if (!skipTrigger){
			// Create triggers
			result += executeSql(SQL_CREATE_TABLE_AC_ACCTCREDS_TRIGGER_FUNCTION, true);
			result += executeSql(SQL_CREATE_TABLE_AC_ACCTCREDS_TRIGGER, true);
			
			result += executeSql(SQL_CREATE_TABLE_AC_CREDBLKLIST_TRIGGER_FUNCTION, true);
			result += executeSql(SQL_CREATE_TABLE_AC_CREDBLKLIST_TRIGGER, true);
			
			result += executeSql(SQL_CREATE_TABLE_AC_ACCESSDETAILS_TRIGGER_FUNCTION, true);
			result += executeSql(SQL_CREATE_TABLE_AC_ACCESSDETAILS_TRIGGER, true);
			
			result += executeSql(SQL_CREATE_TABLE_AC_ACCESSSESSIONS_TRIGGER_FUNCTION, true);
			result += executeSql(SQL_CREATE_TABLE_AC_ACCESSSESSIONS_TRIGGER, true);
		}
		
		return result;
	}

	/**
	 * Deletes every config row whose module is ac and returns how many went, 0 when none existed;
	 * unlike executeSql, any warning throws.
	 */
	public int doDeleteConfigSettings() throws AuthenticationDataException {		
		Connection connection = this.getConnection();
		int result = 0;
		try (PreparedStatement pstmt = connection.prepareStatement(SQL_DELETE_TABLE_DISCONFIG)) {		
			pstmt.setString(1, "ac");

			result = pstmt.executeUpdate();
			
			if (!connection.getAutoCommit()) {
				connection.commit();
			}

			SQLWarning warning = pstmt.getWarnings();
			if (null != warning) {
				throw new AuthenticationDataException(warning);
			}

		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
		return result;
	}

	/**
	 * Adds one row per ConfigSettings entry, storing its default value as text, and returns the
	 * sum of the per-row counts from the batch.
	 */
	public int doPopulatePredefinedConfigSettings() throws AuthenticationDataException {				
		Connection connection = this.getConnection();
		int result = 0;
		try (PreparedStatement pstmt = connection.prepareStatement(SQL_INSERT_TABLE_DISCONFIG)) {
		
			// Bound once outside the loop: JDBC keeps a parameter value across addBatch calls
			// until it is reset, so every batched row gets module ac.
			pstmt.setString(1, "ac");

			for (ConfigSettings setting : ConfigSettings.getConfigSettings()) {
				pstmt.setString(2, setting.getName());
				pstmt.setString(3, String.valueOf(setting.getDefaultValue()));
				pstmt.addBatch();
			}

			// The batch runs once, after all rows are added, and the commit comes before the
			// counts are summed.
			int[] results = pstmt.executeBatch();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}

			for (int res : results) {
				result += res;
			}

			SQLWarning warning = pstmt.getWarnings();
			if (null != warning) {
				throw new AuthenticationDataException(warning);
			}
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
		return result;
	}
	
	/**
	 * Writes version as text into the value of the AUTHC_VERSION setting of module ac and returns
	 * the rows changed. If that row is missing, nothing is inserted and 0 comes back. For example,
	 * version 3 is stored as the string 3.
	 */
	public int updateVersion(long version) throws AuthenticationDataException {
		Connection connection = this.getConnection();
		int result = 0;
		try (PreparedStatement pstmt = connection.prepareStatement(SQL_UPDATE_TABLE_DISCONFIG)) {
		
			pstmt.setString(1, String.valueOf(version));
			pstmt.setString(2, "ac");
			pstmt.setString(3, ConfigSettings.AUTHC_VERSION.getName());
		
			result = pstmt.executeUpdate();
			
			if (!connection.getAutoCommit()) {
				connection.commit();
			}

			SQLWarning warning = pstmt.getWarnings();
			if (null != warning) {
				// The exception carries the row count of the update, which is already committed by
				// this point.
				throw new AuthenticationDataException(warning, result);
			}		
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
		return result;
	}
	
	/**
	 * Left to subclasses; nothing in this class calls it.
	 */
	public abstract int doDataMigration() throws AuthenticationDataException;	
}
