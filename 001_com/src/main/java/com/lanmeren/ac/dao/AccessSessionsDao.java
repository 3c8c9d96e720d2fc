package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.AccessSessionsDto;

import java.util.List;

/**
 * Sessions are keyed by user id and jti. Below version 2, the built-in implementation reports
 * every session as persisted and lists none. In the version 0 fallback, DaoFactory reads the full
 * list once to fill JtiStore.
 */
public interface AccessSessionsDao {
    /**
     * get the access detail with key jti
     *
     * @param userid a string
     * @param jti a string.
     * @return AccessSessionsDto
     */
    AccessSessionsDto getAccessSessions(String userid, String jti) throws AuthenticationDataException;

    /**
     * insert the access detail.
     *
     * @param userid a string
     * @param jti a string.
     * @param accessToken a string.
     * @return int
     */
    int insertAccessSessions(String userid, String jti, String accessToken) throws AuthenticationDataException;

    /**
     * revoke the access detail.
     *
     * @param userid a string
     * @param jti a string.
     * @return int
     */
    int revokeAccessSessions(String userid, String jti) throws AuthenticationDataException;

    /**
     * delete the access detail.
     *
     * @param userid a string
     * @param jti a string.
     * @return int
     */
    int deleteAccessSessions(String userid, String jti) throws AuthenticationDataException;

    /**
     * delete all revoked access sessions
     *
     * @return int
     */
    int deleteAllRevokedAccessSessions() throws AuthenticationDataException;

    /**
     * revoke all access sessions
     *
     * @return int
     */
    int revokeAllAccessSessions(long currentTime) throws AuthenticationDataException;

    /**
     * list all the access sessions
     *
     * @return a list of access session
     */
    List<AccessSessionsDto> getAccessSessions() ;
}
