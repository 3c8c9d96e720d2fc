package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.CredentialsBlackListDto;

import java.util.List;

/**
 * Passwords barred server-wide. Below version 2, the built-in implementation holds nothing: the
 * list is empty, lookups return null, and add or delete report 1 row without storing anything. A
 * null lookup means the secret is not listed.
 */
public interface CredentialsBlackListDao {
    /**
     * get all credentials black list
     * @return all credentials that are in the server black list
     * @throws AuthenticationDataException if unable to read the black list from data store.
     */
    List<CredentialsBlackListDto> getAllCredentialsBlackList() throws AuthenticationDataException;

    /**
     * check this password whether existed in the server black list or not
     * @param secret a string.
     * @return CredentialsBlackListDto
     */
    CredentialsBlackListDto getCredentialsBlackList(String secret) throws AuthenticationDataException;

    /**
     * add one credential into the server black list
     * @param hash a string.
     * @param description the description key
     * @param currentTime the time in milliseconds.
     * @return int
     */
    int createCredentialsBlackList(String hash, String description, long currentTime) throws AuthenticationDataException;

    /**
     * delete a credential from server black list
     * @param hash a string.
     * @return int
     */
    int deleteCredentialsBlackList(String hash) throws AuthenticationDataException;
}
