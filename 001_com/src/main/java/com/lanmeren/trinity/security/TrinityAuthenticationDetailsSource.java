/*
 * Plugs TrinityAuthenticationDetails in as the details object for each authentication request.
 */
package com.lanmeren.trinity.security;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

public class TrinityAuthenticationDetailsSource extends WebAuthenticationDetailsSource
{      
    @Override
	public WebAuthenticationDetails buildDetails(final HttpServletRequest request)
    {
    	// Building the details parses the request body or its parameters.
    	return new TrinityAuthenticationDetails(request);
    }
}
