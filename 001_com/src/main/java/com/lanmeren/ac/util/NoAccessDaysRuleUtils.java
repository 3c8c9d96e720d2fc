/*
 * Decides whether the no-access expiry rule applies, which needs config version 2 or later and the
 * setting enabled, and enforces it for one user. Users who are neither power users nor LDAP-valid
 * are checked with NO_ACCESS_EXPIRE_DAYS. LDAP-valid users are checked with
 * ENABLE_LDAP_NO_ACCESS_EXPIRE_DAYS only when that rule is in the map. Power users who are not
 * LDAP-valid are not checked.
 */
package com.lanmeren.ac.util;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticationRules;
import com.lanmeren.ac.AuthenticatorModes;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.rule.AuthenticateRule;
import com.lanmeren.ac.rule.LdapAuthenticateRule;
import com.lanmeren.ac.rule.PowerUserRule;

import java.util.Map;

public final class NoAccessDaysRuleUtils
{
	private NoAccessDaysRuleUtils(){}
	
	public static boolean isNoAccessExpireRuleEnabled(AuthenticationConfigDto config)
	{
		if(config.getConfigSettings(ConfigSettings.AUTHC_VERSION)>=2
		&& config.isConfigSettingsEnabled(ConfigSettings.AUTHC_NOACCESS_EXPIRE_DAYS))
		{
			return true;
		}
		
		return false;
	}
	
	public static void validateNoAccessExpireRule(AuthenticationConfigDto config,
			PowerUserRule powerUserRule,
			LdapAuthenticateRule ldapRule,
			 Map<AuthenticationRules, AuthenticateRule> rules, 
			 UserDto user,
			  AccessDetailsDto accessDetails)
		 throws ACException
	{
		AuthenticateRule rule=rules.get(AuthenticationRules.NO_ACCESS_EXPIRE_DAYS);
		// The else branch covers power users and LDAP users; of those, only LDAP-valid users with
		// the LDAP rule configured are checked.
		if(! powerUserRule.isValid(user) &&
			! ldapRule.isValid(config, user, AuthenticatorModes.EXECUTION))
		{
			validateNoAccessExpireRule(rule, user, accessDetails, false);
		}
		else
		{
			if(rules.containsKey(AuthenticationRules.ENABLE_LDAP_NO_ACCESS_EXPIRE_DAYS) &&
				ldapRule.isValid(config, user, AuthenticatorModes.EXECUTION))
			{
				AuthenticateRule ruleLdap=rules.get(AuthenticationRules.ENABLE_LDAP_NO_ACCESS_EXPIRE_DAYS);
				validateNoAccessExpireRule(ruleLdap, user, accessDetails, true);
			}
		}
	}
	
	private static void validateNoAccessExpireRule(AuthenticateRule rule, 
			 UserDto user,
			  AccessDetailsDto accessDetails,
			  boolean ldap)
		 throws ACException
	{
		// The check uses the last access timestamp; a user with none is judged by the update
		// timestamp, and a user missing both fails.
		if(null==accessDetails.getAccessts())
		{
			if(null==user.getUpdatets() || 
					! rule.isValid(user.getUpdatets().longValue()))
			{
				// The ldap flag only selects the error code: EAC00211 for the LDAP rule, EAC00011
				// otherwise.
				throw new ACException(ldap?ErrorCodes.EAC00211:ErrorCodes.EAC00011);
			}
		}
		else
		{
			if(! rule.isValid(accessDetails.getAccessts().longValue()))
			{
				throw new ACException(ldap?ErrorCodes.EAC00211:ErrorCodes.EAC00011);
			}
		}
	}
}
