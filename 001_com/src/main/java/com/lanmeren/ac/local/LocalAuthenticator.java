package com.lanmeren.ac.local;

import com.lanmeren.ac.DefaultAuthenticator;

/**
 * Main class of local authentication. It is extended from
 * {@link DefaultAuthenticator} 
 *
 */
@Deprecated
public class LocalAuthenticator extends DefaultAuthenticator {
  
} //class LocalAuthenticator
