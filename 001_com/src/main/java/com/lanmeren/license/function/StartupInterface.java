package com.lanmeren.license.function;

public interface StartupInterface {
	
	/**
	 * Gets the license's startup value, possibly null. Throwing refuses the module.
	 */
	public default void startup(String startupClass) throws Exception {
		di(startupClass);
	}

	/**
	 * The same, under the name that the servers implement and dis.license.LicenseReader calls.
	 */
	public void di(String conf) throws Exception;

}
