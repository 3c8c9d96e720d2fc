/*
 * Declares the account-credentials DAO contract on top of CredentialsDao, together with SQL for
 * JDBC implementations. The select statements join acctcreds to trinityuser to turn a userid into
 * its credential rows, newest first; the LIMIT 1 form returns only the latest. The insert copies
 * the user's useruid from trinityuser and fills the remaining columns from the first two
 * parameters, with the userid as the third; an unknown userid inserts no row. The delete removes
 * that user's credentials whose update time equals the second parameter.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.AccountCredentialsColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.metadata.trinity.TrinityUserColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityUserPwdColumnDefinition;

import java.util.EnumSet;

/**
 * Account credentials dao interface.
 *
 */
public interface ACAccountCredentialsDao extends CredentialsDao {
    /**
     * Table definition used to build the insert and delete statements. The select statements name
     * their tables literally, so they do not follow changes to it.
     */
    public static final TableDefinition TABLE = TrinityTableEnum.ACCOUNTCREDENTIALS;
    /**
     * all records sql for jdbc dao, newest first
     */
    static final String SQL_SELECT_ALL_RECORD = "SELECT U.USERID,  P.SECRET, P.UPDATETS FROM ac.acctcreds P JOIN public.trinityuser U ON P.USERUID = U.USERUID WHERE U.USERID = ? ORDER BY UPDATETS DESC";
    
    /**
     * newest record sql for jdbc dao.
     */
    static final String SQL_SELECT_CURRENT_RECORD = "SELECT U.USERID,  P.SECRET, P.UPDATETS FROM ac.acctcreds P JOIN public.trinityuser U ON P.USERUID = U.USERUID WHERE U.USERID = ? ORDER BY UPDATETS DESC LIMIT 1";
    
    /**
     * all columns insert sql for jdbc udpate
     */
    static final String SQL_INSERT_RECORD = "INSERT INTO " + TABLE.getFullName()
          + " (" + SqlStmtGenerator.flatten(EnumSet.allOf(AccountCredentialsColumnDefinition.class)) + ") "
          + "SELECT U." + TrinityUserColumnDefinition.USERUID.getColumnName()
          + ", ?, ? FROM "
          + TrinityTableEnum.TRINITYUSER.getFullName()
          + " U WHERE U." + TrinityUserColumnDefinition.USERID.getColumnName()
          + " = ? ";

    /**
     * all columns delete sql for jdbc udpate
     */
    static final String SQL_DELETE_RECORD = "DELETE FROM " + TABLE.getFullName()
          + " P WHERE P." + TrinityUserPwdColumnDefinition.USERUID.getColumnName()
          + " = (SELECT U." + TrinityUserColumnDefinition.USERUID.getColumnName()
          + " FROM " + TrinityTableEnum.TRINITYUSER.getFullName()
          + " U WHERE U." + TrinityUserColumnDefinition.USERID.getColumnName()
          + " = ? ) AND P." + AccountCredentialsColumnDefinition.UPDATETS.getColumnName()
          + " = ?";
}
