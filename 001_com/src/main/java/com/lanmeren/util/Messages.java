package com.lanmeren.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The engine's message texts (com/lanmeren/util/messages.properties), filled in with
 * MessageFormat. An unknown key gives "!key!".
 */
public class Messages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.lanmeren.util.messages");

	private Messages() {
	}

	public static String getString(String key, Object... args) {
		String text;
		try {
			text = BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
		return MessageFormat.format(text, args == null ? new Object[0] : args);
	}

	/** The heap in use and the most the heap may grow to, in MB. */
	public static String getMemoryUsage() {
		Runtime rt = Runtime.getRuntime();
		long used = (rt.totalMemory() - rt.freeMemory()) >> 20;
		return used + "MB/" + (rt.maxMemory() >> 20) + "MB";
	}
}
