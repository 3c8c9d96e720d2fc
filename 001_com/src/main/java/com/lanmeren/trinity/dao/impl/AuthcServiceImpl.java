/*
 * Offers the V2 authentication behaviour under the ClientAuthenticationService interface, adding
 * nothing.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.ac.ClientAuthenticationService;

public class AuthcServiceImpl extends AuthcServiceV2Impl implements ClientAuthenticationService {
	
}
