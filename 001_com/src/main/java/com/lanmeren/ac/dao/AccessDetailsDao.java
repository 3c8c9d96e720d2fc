package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.AccessDetailsDto;

/**
 * Per-user access timestamps. Below version 2, DaoFactory supplies a built-in implementation. It
 * builds a fresh record on each read, and its update and delete store nothing but return 1.
 */
public interface AccessDetailsDao {
    /**
     * Get the access details of a user
     *
     * @param id the id of the user
     * @return the user's access details
     * @throws AuthenticationDataException if unable to get user's access details from data store.
     */
    AccessDetailsDto getAccessDetails(String id) throws AuthenticationDataException;

    /**
     * update the access details of a user
     *
     * @param accessDetails access details
     * @return int
     * @throws AuthenticationDataException if unable to update the access details to data store.
     */
    int updateAccessDetails(AccessDetailsDto accessDetails) throws AuthenticationDataException;

    /**
     * delete the access details of a user
     *
     * @param id the id of the user
     * @return int
     * @throws AuthenticationDataException if unable to delete user's access details from data store.
     */
    int deleteAccessDetails(String id) throws AuthenticationDataException;
}
