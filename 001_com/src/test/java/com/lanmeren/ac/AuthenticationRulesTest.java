/*
 * Drives DefaultAuthenticationService and DefaultCredentialsService on one shared database
 * connection, replacing only the configuration DAO so that each test can change settings without
 * writing them. Each test inserts its own users, sets their password through the credentials
 * service, then checks the error codes collected from the thrown ACException. The connection is
 * opened once before all tests. After all tests, cleanup deletes the test users with their
 * credentials, access details and sessions, and the blacklist entry added here, then closes the
 * connection.
 */
package com.lanmeren.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.ac.dao.trinity.ACCredentialsBlackListJdbcDaoImpl;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.util.CommonUtils;
import com.lanmeren.trinity.TestDatabase;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The login and password rules of the access control services, on the repository database that
 * TRINITY_DB names, with settings put over the stored configuration.
 */
class AuthenticationRulesTest {

    /**
     * Every account made by user() starts with this password, so it must pass the stored password
     * policies or user() itself fails.
     */
    private static final String PASSWORD = "Passw0rd!x";
    private static Connection connection;

    @BeforeAll
    static void connect() throws SQLException {
        connection = TestDatabase.connect();
    }

    @AfterAll
    static void cleanUp() throws SQLException {
        // The underscore is escaped because _ in LIKE matches any one character; unescaped, the
        // pattern could also match userids such as acrulex.
        String users = "(SELECT useruid FROM trinityuser WHERE userid LIKE 'acrule\\_%')";
        try (var statement = connection.createStatement()) {
            // The dependent tables are cleared before trinityuser, because the subquery finds the
            // test users in trinityuser; deleting the users first would leave their rows
            // unmatched.
            for (String table : new String[] {"ac.acctcreds", "ac.accessdetails", "ac.accesssessions"}) {
                statement.executeUpdate("DELETE FROM " + table + " WHERE useruid IN " + users);
            }
            statement.executeUpdate("DELETE FROM ac.credblklist WHERE description = 'acrule test'");
            statement.executeUpdate("DELETE FROM trinityuser WHERE userid LIKE 'acrule\\_%'");
        }
        connection.close();
    }

    private static DaoFactory factory(Consumer<AuthenticationConfigDto> settings) {
        // Only getConfigDao is overridden, so credentials, access details and blacklist still go
        // through the real JDBC DAOs.
        return new JdbcDaoFactoryImpl(connection) {
            @Override
            public AuthenticationConfigDao getConfigDao() {
                final AuthenticationConfigDao stored = super.getConfigDao();
                return new AuthenticationConfigDao() {
                    @Override
                    public AuthenticationConfigDto getAuthenticationConfig() throws AuthenticationDataException {
                        // The stored configuration is read again on every call and the test's
                        // settings are applied on top. Settings therefore hold for every lookup
                        // the services make.
                        AuthenticationConfigDto config = stored.getAuthenticationConfig();
                        settings.accept(config);
                        return config;
                    }

                    @Override
                    public int updateAuthenticationConfig(AuthenticationConfigDto config) {
                        // Writes nothing and reports 0 rows, so test settings never reach the
                        // stored configuration.
                        return 0;
                    }
                };
            }
        };
    }

    /**
     * A no-op consumer that keeps the stored configuration as it is.
     */
    private static final Consumer<AuthenticationConfigDto> STORED = config -> { };

    /** A user with the password set at the given time. */
    private static String user(String activate, String onlyForExecution, String localAccount, long passwordSet)
            throws Exception {
        // The prefix plus the first 8 characters of a random UUID gives an id like
        // acrule_3f2a9c1b, which the cleanup pattern matches.
        String userid = "acrule_" + UUID.randomUUID().toString().substring(0, 8);
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO trinityuser (useruid, userid, username,"
                + " usertype, activate, onlyforexecution, localaccount) VALUES (?, ?, ?, 'G', ?, ?, ?)")) {
            insert.setString(1, UUID.randomUUID().toString());
            insert.setString(2, userid);
            insert.setString(3, userid);
            insert.setString(4, activate);
            insert.setString(5, onlyForExecution);
            insert.setString(6, localAccount);
            insert.executeUpdate();
        }
        // The password is set with the stored settings and a null last argument. The passwordSet
        // time is recorded as when it was set, so a time in the past makes the password look old.
        new DefaultCredentialsService(factory(STORED)).changeCredentials("test", "127.0.0.1", null, userid,
                PASSWORD.toCharArray(), passwordSet, null);
        return userid;
    }

    private static TrinityPrincipal login(DaoFactory factory, String userid, String password, AuthenticatorModes mode)
            throws ACException {
        // Login always uses the current time; mode chooses between NORMAL and EXECUTION rules.
        return (TrinityPrincipal) new DefaultAuthenticationService(factory).login("test", "127.0.0.1", userid,
                new UsernamePasswordCredentials(userid, password.toCharArray()), System.currentTimeMillis(), "key", mode);
    }

    private static EnumSet<ErrorCodes> refusal(DaoFactory factory, String userid, String password, AuthenticatorModes mode) {
        // Fails the test unless login throws ACException, then returns every error code collected
        // from it.
        return CommonUtils.collectErrorCodes(assertThrows(ACException.class, () -> login(factory, userid, password, mode)));
    }

    @Test
    void tooManyInvalidCredentialsLockTheAccount() throws Exception {
        // Two invalid attempts are allowed before the lock.
        DaoFactory factory = factory(c -> c.setConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_INVALID_MAX_CNT, 2));
        String userid = user("1", "0", "1", System.currentTimeMillis());
        EnumSet<ErrorCodes> first = refusal(factory, userid, "wrong-one", AuthenticatorModes.NORMAL);
        // The first wrong password is refused as invalid (EAC20002) without locking (no EAC00008).
        // The second reaches the limit of 2 and locks.
        assertTrue(first.contains(ErrorCodes.EAC20002) && !first.contains(ErrorCodes.EAC00008), first.toString());
        assertTrue(refusal(factory, userid, "wrong-two", AuthenticatorModes.NORMAL).contains(ErrorCodes.EAC00008));
        // Once locked, even the correct password is refused, with EAC00007.
        assertTrue(refusal(factory, userid, PASSWORD, AuthenticatorModes.NORMAL).contains(ErrorCodes.EAC00007));
    }

    @Test
    void userStatusDecidesWhoMayLogIn() throws Exception {
        // This userid is never inserted, so the refusal is EAC00002.
        assertTrue(refusal(factory(STORED), "acrule_nobody", PASSWORD, AuthenticatorModes.NORMAL)
                .contains(ErrorCodes.EAC00002));
        // activate "0" is refused with EAC00004.
        String inactive = user("0", "0", "1", System.currentTimeMillis());
        assertTrue(refusal(factory(STORED), inactive, PASSWORD, AuthenticatorModes.NORMAL).contains(ErrorCodes.EAC00004));
        // onlyforexecution "1" is refused in NORMAL mode with EAC00003. In EXECUTION mode the same
        // user logs in and gets a non-empty access token.
        String executor = user("1", "1", "1", System.currentTimeMillis());
        assertTrue(refusal(factory(STORED), executor, PASSWORD, AuthenticatorModes.NORMAL).contains(ErrorCodes.EAC00003));
        TrinityPrincipal principal = login(factory(STORED), executor, PASSWORD, AuthenticatorModes.EXECUTION);
        assertEquals(executor, principal.getName());
        assertTrue(principal.getAccessToken().length() > 0);
    }

    @Test
    void expiredCredentialsFailAnInteractiveLoginAndWarnAnExecution() throws Exception {
        DaoFactory factory = factory(c -> {
            // Expiry is on with a 1-day limit, and the password was set 2 days ago, so it is one
            // day past the limit.
            c.setConfigSettings(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE, 1);
            c.setConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS, 1);
        });
        String userid = user("1", "0", "1", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        assertTrue(refusal(factory, userid, PASSWORD, AuthenticatorModes.NORMAL).contains(ErrorCodes.EAC00005));
        // In EXECUTION mode the expired password still logs in, with the warning flag set.
        assertTrue(login(factory, userid, PASSWORD, AuthenticatorModes.EXECUTION).isCredentialsExpiredWarning());
    }

    @Test
    void aVersionOnePasswordLogsInAndItsStoredFormDoesNot() throws Exception {
        DaoFactory factory = factory(c -> c.setConfigSettings(ConfigSettings.AUTHC_VERSION, 1));
        String userid = user("1", "0", "1", System.currentTimeMillis());
        // Uses version 1 and "key" as the last argument, unlike user(), which passes null.
        new DefaultCredentialsService(factory).changeCredentials("test", "127.0.0.1", null, userid,
                "V1-Passw0rd".toCharArray(), System.currentTimeMillis(), "key");
        assertEquals(userid, login(factory, userid, "V1-Passw0rd", AuthenticatorModes.NORMAL).getName());
        // The stored secret is read back and tried as a password. It must be refused with
        // EAC20002, so the stored form is not accepted in place of the password.
        String stored = factory.getCredentialsDao().getCredentials(userid).getSecret();
        assertTrue(refusal(factory, userid, stored, AuthenticatorModes.NORMAL).contains(ErrorCodes.EAC20002));
    }

    @Test
    void anAccountUnusedForTooLongIsRefused() throws Exception {
        DaoFactory factory = factory(c -> c.setConfigSettings(ConfigSettings.AUTHC_NOACCESS_EXPIRE_DAYS, 5));
        String userid = user("1", "0", "1", System.currentTimeMillis());
        // The first login succeeds while the limit is 5 days.
        assertEquals(userid, login(factory, userid, PASSWORD, AuthenticatorModes.NORMAL).getName());
        // Moves this user's accessts 10 days into the past, beyond the 5-day limit, so the next
        // login is refused with EAC00011. The update touches only existing accessdetails rows of
        // this user.
        try (PreparedStatement old = connection.prepareStatement("UPDATE ac.accessdetails SET accessts = now() - interval '10 days'"
                + " WHERE useruid = (SELECT useruid FROM trinityuser WHERE userid = ?)")) {
            old.setString(1, userid);
            old.executeUpdate();
        }
        assertTrue(refusal(factory, userid, PASSWORD, AuthenticatorModes.NORMAL).contains(ErrorCodes.EAC00011));
    }

    @Test
    void ldapUsersAreCheckedByTheDirectoryAndLocalAccountsLocally() throws Exception {
        DaoFactory factory = factory(c -> {
            c.setLdapAuthentication(true);
            // Port 1 on the local host is the directory server, so the directory check of a
            // non-local account fails.
            c.setLdapServer("127.0.0.1:1");
            c.setDefaultDomain("CORP");
        });
        String ldapUser = user("1", "0", "0", System.currentTimeMillis());
        EnumSet<ErrorCodes> codes = refusal(factory, ldapUser, PASSWORD, AuthenticatorModes.NORMAL);
        // Either of two codes is accepted for the directory failure.
        assertTrue(codes.contains(ErrorCodes.EAC21001) || codes.contains(ErrorCodes.EAC22001), codes.toString());
        // localaccount "1" is checked against the stored password even with LDAP on, so it logs
        // in.
        String localUser = user("1", "0", "1", System.currentTimeMillis());
        assertEquals(localUser, login(factory, localUser, PASSWORD, AuthenticatorModes.NORMAL).getName());
    }

    @Test
    void aTokenIdAddedWhileTheCacheFileIsBusyIsStillFound(@TempDir Path dir) throws Exception {
        // Points the cache directory at the temporary folder and enables the id cache.
        System.setProperty("com.lanmeren.ac.tmpdir", dir.toString());
        JtiStore.setEnableJwtIdCache(1);
        // another thread of this process holds the cache file for 300 ms
        FileChannel busy = FileChannel.open(dir.resolve("ac_jti.tmp"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // The lock is held by this JVM on ac_jti.tmp and released when the delayed task closes the
        // channel after 300 ms.
        busy.lock();
        CompletableFuture.runAsync(() -> {
            try {
                busy.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));
        try {
            String jti = UUID.randomUUID().toString();
            // The id expires 60 seconds from now. The test passes only if neither call throws
            // while the file is locked.
            JtiStore.addCache(jti, System.currentTimeMillis() + 60_000L);
            JtiStore.validateJti(jti);
        } finally {
            // Restores the default cache setting and clears the property even on failure, so later
            // tests see the normal settings.
            JtiStore.setEnableJwtIdCache(ConfigSettings.ENABLE_JWT_ID_CACHE.getDefaultValue().intValue());
            System.clearProperty("com.lanmeren.ac.tmpdir");
        }
    }

    private static EnumSet<ErrorCodes> rejected(DaoFactory factory, String userid, String password) {
        // Fails the test unless changeCredentials throws ACException, then returns the collected
        // codes.
        return CommonUtils.collectErrorCodes(assertThrows(ACException.class, () -> new DefaultCredentialsService(factory)
                .changeCredentials("test", "127.0.0.1", null, userid, password.toCharArray(), System.currentTimeMillis(), null)));
    }

    @Test
    void newPasswordsMeetThePolicies() throws Exception {
        String userid = user("1", "0", "1", System.currentTimeMillis());
        // A four-character password gives EAC62001. A password equal to the userid gives EAC62008.
        assertTrue(rejected(factory(STORED), userid, "Ab1!").contains(ErrorCodes.EAC62001));
        assertTrue(rejected(factory(STORED), userid, userid).contains(ErrorCodes.EAC62008));
        // With the upper-case policy on, an all-lowercase password gives EAC62002.
        assertTrue(rejected(factory(c -> c.setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 1)), userid,
                "lowercase1!").contains(ErrorCodes.EAC62002));
        // With the last 3 secrets kept, reusing the current password gives EAC62000.
        assertTrue(rejected(factory(c -> c.setNoDuplicateSecret(3)), userid, PASSWORD).contains(ErrorCodes.EAC62000));

        // The entry is tagged with the description that cleanup deletes by. With the blacklist
        // policy on, choosing exactly that value gives EAC62007.
        new ACCredentialsBlackListJdbcDaoImpl(connection).createCredentialsBlackList("Summer2024!", "acrule test",
                System.currentTimeMillis());
        assertTrue(rejected(factory(c -> c.setConfigSettings(ConfigSettings.ENABLE_SECRET_BLACKLIST, 1)), userid,
                "Summer2024!").contains(ErrorCodes.EAC62007));

        // A valid change succeeds. Afterwards the old password is refused with EAC20002 and the
        // new one logs in.
        new DefaultCredentialsService(factory(STORED)).changeCredentials("test", "127.0.0.1", null, userid,
                "N3w-Passw0rd".toCharArray(), System.currentTimeMillis(), null);
        assertTrue(refusal(factory(STORED), userid, PASSWORD, AuthenticatorModes.NORMAL).contains(ErrorCodes.EAC20002));
        assertEquals(userid, login(factory(STORED), userid, "N3w-Passw0rd", AuthenticatorModes.NORMAL).getName());
    }
}
