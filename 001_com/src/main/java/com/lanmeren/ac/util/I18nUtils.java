package com.lanmeren.ac.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18nUtils
{
	private static final String BUNDLE_NAME = "ACResourcesMessages";
	private static ResourceBundle resourceBundle;

	// normalise an English default locale to plain English, then load the bundle for the original default locale
	static
	{
		Locale defaultLocale = Locale.getDefault();
		if (defaultLocale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
		{
			Locale.setDefault(Locale.ENGLISH);
		}

		resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, defaultLocale);
	}
	
	private I18nUtils(){}
	
	/**
	 * This replaces the single bundle shared by every caller.
	 */
	public static void setLocale(Locale locale)
	{
		resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}
	
	/**
	 * A missing key is returned unchanged so callers still get displayable text.
	 */
	public static String getResourceValue(String key)
	{
		if (null == key)
		{
			return null;
		}

		if (resourceBundle.containsKey(key))
		{
			return resourceBundle.getString(key);
		}

		return key;
	}
}
