/*
 * Deprecated empty subclass; it only inherits DefaultAuthenticator's behaviour.
 */
package com.lanmeren.ac.ldap;

import com.lanmeren.ac.DefaultAuthenticator;

@Deprecated
public class LdapAuthenticator extends DefaultAuthenticator {

}
