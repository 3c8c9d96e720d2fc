package com.lanmeren.common;

/**
 * Command-line options: a flag, or a flag followed by its value.
 */
public class Cmdline {

	private Cmdline() {
	}

	public static boolean hasOption(String[] args, String option) {
		for (String a : args) {
			if (option.equals(a)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The argument after option; null when option is missing or last.
	 */
	public static String getOption(String[] args, String option) {
		for (int i = 0; i < args.length - 1; i++) {
			if (option.equals(args[i])) {
				return args[i + 1];
			}
		}
		return null;
	}
}
