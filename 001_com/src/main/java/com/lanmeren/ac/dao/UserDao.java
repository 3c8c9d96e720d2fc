package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.UserDto;

import java.util.List;

/**
 * Both factories always set this DAO, whatever the version. getAllUsers declares no checked
 * exception.
 */
public interface UserDao {
    /**
     * get user information
     *
     * @param id the id of user to get
     * @return user information
     */
    UserDto getUser(String id) throws AuthenticationDataException;

    /**
     * get all users
     *
     * @return user information
     */
    List<UserDto> getAllUsers();
}
