package com.lanmeren.license.function;

public interface StartupInterface {
	
	/**
	 * Gets the license's startup value, possibly null. Throwing refuses the module.
	 */
	public void startup(String startupClass) throws Exception;

}
