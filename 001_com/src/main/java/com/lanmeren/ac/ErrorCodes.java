/*
 * Declares the component's numbered error and warning codes, each with a default English message
 * and a flag that marks it as an error or a warning. Constants built with the one-argument
 * constructor are errors, and those passing false are warnings; isWarning returns that flag
 * inverted. Both message methods put the constant name in square brackets first: getMessage
 * follows it with the built-in text, and getLocalizedMessage with the value I18nUtils returns for
 * the constant name.
 */
package com.lanmeren.ac;

import com.lanmeren.ac.util.I18nUtils;

/**
 * error code declarations
 */
public enum ErrorCodes {
	/*
	 * software error
	 */
	EAC00001("authentication error"), 
	/**
	 * Several codes share one message text (EAC00001, EAC00009, EAC01001), so only the bracketed
	 * code prefix tells them apart.
	 */
	EAC00009("authentication error"), 
	EAC01001("authentication error"), 
	EAC00002("this account does not exist"), 
	EAC00003("this account is only for execution"), 
	EAC00004("this account is disabled"), 
	EAC00005("credentials expired"), 
	EAC01005("credentials expired"), 
	EAC20005("credentials failed and expired"), 
	EAC21005("credentials failed and expired"), 
	EAC00006("invalid authentication token"), 
	EAC00007("this account is locked"),
	EAC01007("this account is locked"),
	EAC00008("too many invalid credentials"),
	EAC01008("too many invalid credentials"),
	EAC00011("account did not access over given period"),
	EAC00012("unlock invalid credential"),
	EAC00211("account did not access over given period"),
	EAC00010("reset credentials required."),

	EAC10001("repository error"),
	EAC10002("failed to update credentials to repository"),
	EAC10003("remove expired credentials failed"),
	EAC20001("user credentials is not exist"),
	EAC20002("invalid credentials"),
	EAC21001("ldap authentication error"),
	EAC21002("ldap invalid credentials"),
	EAC22001("windows ad authentication error"),
	EAC22002("ldap invalid credentials"),

	/*
	 * jwt error
	 */
	EAC30001("general jwt error"), 
	EAC30003("invalid reset token"),
	EAC31001("jwt implementation error"), 
	EAC31002("jwe implementation error"), 
	EAC31003("jws implementation error"), 
	EAC31004("jwk implementation error"), 
	EAC33001("key spec error"), 
	EAC36001("resource is not exist"),

	/*
	 * validation error
	 */
	EAC60001("invalid credentials"),
	EAC60002("validation failed"),
	EAC60003("invalid credentials"), 
	EAC60004("invalid credentials"), 
	
	EAC62000("duplicate password"),
	EAC62001("password is too short"),
	EAC62002("password must contain as least one alphabetic upper case ascii character"),
	EAC62003("password must contain as least one alphabetic lower case ascii character"),
	EAC62004("password must contain as least one numeric ascii character"),
	EAC62005("password must contain as least one none alphanumeric ascii character"),
	EAC62006("password must contain as least one missing displayable ascii character"),
	EAC62007("password is too simple"),
	EAC62008("password cannot be the same as user id"),
	EAC62009("password cannot change until given days"),
	EAC62010("password is too long"),

	EAC99999("unknown error"),

	/**
	 * Constants that pass false here are warnings, so isWarning returns true for them, for example
	 * WAC11001.
	 */
	WAC11001("javax.crypto warning", false), 
	WAC11002("unsupported charset warning", false), 
	WAC20001("destroy failed warning", false), 
	
	EAC63001("cannot update ldap user credentials"),
	WAC63001("cannot update ldap user credentials warning",false),
	WAC63002("remove old credentials failed warning",false),
	WAC69999("unknown credentials warning",false),

	WAC10002("suppress update access details error",false),
	
	WAC90101("cleanup failed",false),
	
	WAC00005("password expired",false),
	WAC01005("password expired",false),
	;

	/**
	 * Built-in English text used by getMessage; getLocalizedMessage does not read it.
	 */
	private final String message;

	/**
	 * True for errors; only the two-argument constructor sets it to false, and every W-prefixed
	 * constant does so.
	 */
	private final boolean error;

	/**
	 * Defaults the flag to error, so every constant declared with only a message is an error.
	 */
	private ErrorCodes(final String defM) {
		this(defM, true);
	}

	private ErrorCodes(final String defM, final boolean isError) {
		message = defM;
		error = isError;
	}

	public String getLocalizedMessage() {
		// The resource is looked up under the constant name itself, so EAC00002 yields "[EAC00002]
		// " followed by the value stored under key EAC00002.
		return "[" + name() + "] " + I18nUtils.getResourceValue(name());
	}

	/**
	 * get error message.
	 * <p>
	 * return formatted message.
	 * </p>
	 * 
	 * @return message
	 */
	public String getMessage() {
		// For EAC62001 this yields "[EAC62001] password is too short".
		return "[" + name() + "] " + message;
	}

	/**
	 * warning means component can go through a workaround solution.
	 * 
	 * @return true if current state is warning.
	 */
	public boolean isWarning() {
		// Negates the constructor flag, so EAC codes give false and WAC codes give true.
		return !error;
	}
}
