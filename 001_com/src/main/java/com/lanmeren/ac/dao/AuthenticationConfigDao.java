package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.AuthenticationConfigDto;

/**
 * Both factories use the V2 implementation from version 2 up and the older one below.
 * DaoFactory.init reads ENABLE_JWT_ID_CACHE through it.
 */
public interface AuthenticationConfigDao {
    /**
     * get Authentication configuration
     *
     * @return the authentication configuration
     */
    AuthenticationConfigDto getAuthenticationConfig() throws AuthenticationDataException;

    /**
     * update Authentication config
     *
     * @param config the authentication configuration that needs to update
     */
    int updateAuthenticationConfig(AuthenticationConfigDto config) throws AuthenticationDataException;
}
