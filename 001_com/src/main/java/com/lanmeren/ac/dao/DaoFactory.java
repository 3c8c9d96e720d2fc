/*
 * Builds and hands out the set of DAOs for authentication data, choosing their implementations by
 * a version number read from the data store. A subclass supplies getSupportVersion and
 * initializeDao(int), and its constructor calls init. init reads the version, lets the subclass
 * assign the protected DAO fields, then sets the JtiStore cache flag from the config DAO. If a
 * read fails, the private fallback rebuilds the DAOs and may preload JtiStore from stored
 * sessions. Getters for access details, black list and access sessions fill a still-null field
 * with an inner no-op implementation that keeps no data, so callers never get null from them.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.JtiStore;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.AccessSessionsDto;
import com.lanmeren.ac.dto.CredentialsBlackListDto;
import com.lanmeren.ac.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * DAO factory
 *
 */
public abstract class DaoFactory {
    /**
     * Fields are assigned by the subclass in initializeDao(int); the shown subclasses set the last
     * three only for version 2 and up, so below that they stay null until their getters fill them.
     */
    protected AuthenticationConfigDao configDao;
    protected UserDao userDao;
    protected CredentialsDao credentialsDao;
    protected AuditLogDao auditLogDao;
    protected AccessDetailsDao accessDetailsDao;
    protected CredentialsBlackListDao blackListDao;
    protected AccessSessionsDao accessSessionsDao;

    /**
     * Keeps nothing: each read builds a new DTO for the given id, and updates and deletes report
     * one affected row without touching any store.
     */
    @ACV(version = 1)
    private class EmptyAccessDetailsDao implements AccessDetailsDao {

        @Override
        public AccessDetailsDto getAccessDetails(String id) throws AuthenticationDataException {
            // The clock is read once so the access, last-access and update times all hold exactly
            // the same value.
            final long timestamp = System.currentTimeMillis();

            final AccessDetailsDto dto = new AccessDetailsDto();
            dto.setUserid(id);
            dto.setAccessts(timestamp);
            dto.setLastaccessts(timestamp);
            dto.setUpdatets(timestamp);

            return dto;
        }

        @Override
        public int updateAccessDetails(AccessDetailsDto accessDetails) throws AuthenticationDataException {
            // for v1.* do nothing
            return 1;
        }

        @Override
        public int deleteAccessDetails(String id) throws AuthenticationDataException {
            // for v1.* do nothing
            return 1;
        }
    }

    /**
     * Lookups find nothing (an empty list, a null entry), so no secret is ever reported as
     * black-listed; create and delete still report one affected row.
     */
    @ACV(version = 1)
    private class EmptyCredentialsBlackListDao implements CredentialsBlackListDao {

        @Override
        public List<CredentialsBlackListDto> getAllCredentialsBlackList() throws AuthenticationDataException {
            return Collections.emptyList();
        }

        @Override
        public CredentialsBlackListDto getCredentialsBlackList(String secret) throws AuthenticationDataException {
            return null;
        }

        @Override
        public int createCredentialsBlackList(String secret, String description, long timestamp) throws AuthenticationDataException {
            return 1;
        }

        @Override
        public int deleteCredentialsBlackList(String secret) throws AuthenticationDataException {
            return 1;
        }
    }

    /**
     * Returns a session marked persisted and updated now for any userid and jti, so every lookup
     * succeeds without a store.
     */
    @ACV(version = 2)
    private class EmptyAccessSessionsDao implements AccessSessionsDao {

        @Override
        public AccessSessionsDto getAccessSessions(String userid, String jti) throws AuthenticationDataException {
            final AccessSessionsDto dto = new AccessSessionsDto();
            dto.setUseruid(userid);
            dto.setJti(jti);
            dto.setPersisted(true);
            dto.setUpdatets(System.currentTimeMillis());
            return dto;
        }

        /**
         * Single-row writes report one affected row while the bulk operations below report zero,
         * and the listing is always empty.
         */
        @Override
        public int insertAccessSessions(String userid, String jti, String accessToken) throws AuthenticationDataException {
            return 1;
        }

        @Override
        public int revokeAccessSessions(String userid, String jti) throws AuthenticationDataException {
            return 1;
        }

        @Override
        public int deleteAccessSessions(String userid, String jti) throws AuthenticationDataException {
            return 1;
        }

        @Override
        public int deleteAllRevokedAccessSessions() throws AuthenticationDataException{
            return 0;
        }

        @Override
        public int revokeAllAccessSessions(long updatets) throws AuthenticationDataException{
            return 0;
        }

        @Override
        public List<AccessSessionsDto> getAccessSessions() {
            return Collections.emptyList();
        }
    }

    /*
     * reads the supported version from the data store.
     */
    protected abstract int getSupportVersion() throws AuthenticationDataException;

    /*
     * this method intialize the dao according to the input version number.
     */
    protected abstract void initializeDao(int version);

    /*
     * fallback when the version or the cache setting cannot be read: logs the error,
     * initializes the DAO with the version read so far (0 if none) and loads the still
     * valid jti values into the JtiStore.
     */
    private void initializeDao(int version, AuthenticationDataException exception) {
        Log.getLogger().error(exception);
        // Fields are set first, so the check below sees what the subclass assigned. Below
        // version 2, accessSessionsDao stays null, so this block is skipped.
        this.initializeDao(version);

        // Reads the field rather than calling getAccessSessionsDao(), so no no-op DAO is created
        // here and the preload runs only when the subclass assigned a real one.
        if (null != this.accessSessionsDao && !JtiStore.isLoaded()) {
            // Uses the setting's default, not the stored value, because the config read is what
            // may have failed; with a default of 30 minutes this gives 30 * 60000 = 1,800,000 ms,
            // computed in long arithmetic.
            final long timeoutInMillis = ConfigSettings
                    .ACCESS_TOKEN_EXPIRE_MINUTES.getDefaultValue()
                    .intValue() * 60000L;
            this.accessSessionsDao.getAccessSessions()
                    .forEach(dto -> {
                        // A session updated at 1,000,000 ms with a 1,800,000 ms timeout expires at
                        // 2,800,000; it is cached with that expiry only if it is not revoked and
                        // the current time is still before it.
                        if (!dto.isRevoked() &&
                                dto.getUpdatets() + timeoutInMillis > System.currentTimeMillis()) {
                            JtiStore.addCache(dto.getJti(), dto.getUpdatets() + timeoutInMillis);
                        }
                    });

            // Marks the store loaded so a later fallback call skips the reload.
            JtiStore.markLoaded();
        }
    }

    /**
     * Initializes the DAO.
     */
    protected void init() {
        // If reading the version or ENABLE_JWT_ID_CACHE throws AuthenticationDataException, the
        // DAOs are rebuilt with the version read so far (0 if the version read failed) and the
        // cache flag is left unchanged.
        int version = 0;
        try {
            // The version must come first because initializeDao picks implementations from it, and
            // the config DAO used on the next step exists only after that call.
            version = getSupportVersion();
            this.initializeDao(version);

            // Reached only when both the version and the config read succeed; getConfigDao()
            // returns the DAO just assigned for this version.
            JtiStore.setEnableJwtIdCache(getConfigDao().getAuthenticationConfig().getConfigSettings(ConfigSettings.ENABLE_JWT_ID_CACHE));
        } catch (AuthenticationDataException exception) {
            this.initializeDao(version, exception);
        }
    }

    /**
     * Plain getters: they return whatever initializeDao assigned, with no default filled in.
     */
    public AuthenticationConfigDao getConfigDao() {
        return this.configDao;
    }

    public UserDao getUserDao() {
        return this.userDao;
    }

    public CredentialsDao getCredentialsDao() {
        return this.credentialsDao;
    }

    public AuditLogDao getAuditLogDao() {
        return this.auditLogDao;
    }

    /**
     * Filled on the first call when the subclass left it null; later calls return that same object
     * until initializeDao reassigns the field.
     */
    public AccessDetailsDao getAccessDetailsDao() {
        if (null == this.accessDetailsDao) {
            this.accessDetailsDao = new EmptyAccessDetailsDao();
        }
        return this.accessDetailsDao;
    }

    public CredentialsBlackListDao getBlackListDao() {
        if (null == this.blackListDao) {
            this.blackListDao = new EmptyCredentialsBlackListDao();
        }
        return this.blackListDao;
    }

    public AccessSessionsDao getAccessSessionsDao() {
        if (null == this.accessSessionsDao) {
            this.accessSessionsDao = new EmptyAccessSessionsDao();
        }
        return this.accessSessionsDao;
    }
}
