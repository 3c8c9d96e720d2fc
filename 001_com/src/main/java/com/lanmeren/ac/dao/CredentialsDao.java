package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.CredentialsDto;

import java.util.Deque;

/**
 * Current and previous passwords of a user. Version 2 and up use the ACAccountCredentials
 * implementations, and older stores use the TrinityUserPwd ones. deleteCredentials takes any
 * number of entries in one call.
 */
public interface CredentialsDao {
    /**
     * get the current password.
     *
     * @param userid the userid
     * @return the password
     */
    CredentialsDto getCredentials(String userid) throws AuthenticationDataException;

    /**
     * get the previous passwords.
     *
     * @param userid the user id
     * @return the list of the password
     */
    Deque<CredentialsDto> getCredentialsList(String userid) throws AuthenticationDataException;

    /**
     * insert the password.
     *
     * @param userid a string
     * @param secret a string.
     * @param currentTime the time in milliseconds.
     * @return int
     */
    int createCredentials(String userid, String secret, long currentTime) throws AuthenticationDataException;

    /**
     * delete the password.
     *
     * @param password password
     * @return int
     */
    int deleteCredentials(CredentialsDto... password) throws AuthenticationDataException;
}
