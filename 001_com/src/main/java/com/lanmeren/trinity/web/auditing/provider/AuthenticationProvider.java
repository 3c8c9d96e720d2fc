package com.lanmeren.trinity.web.auditing.provider;

import com.lanmeren.trinity.lib.model.User;

/**
 * Source of the current caller's user, client module name and IP address.
 */
public interface AuthenticationProvider {

    /**
     * Get login user
     * 
     * @return user object
     */
    User getUser();
    
    /**
     * Get login client module
     * 
     * @return client module name
     */
    String getModule();
    
    /**
     * Get client IP
     * 
     * @return ip address
     */
    String getFromIp();
    
}
