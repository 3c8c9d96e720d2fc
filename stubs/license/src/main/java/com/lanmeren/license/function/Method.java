package com.lanmeren.license.function;

/**
 * STAND-IN for the cipher class of the licence library (license.jar), which is not in this tree and
 * which no registry serves. Every function refuses, so no licence is produced, read or accepted.
 */
public class Method implements MethodInterface {

	private static UnsupportedOperationException refused() {
		return new UnsupportedOperationException("The licence library is not installed.");
	}

	public String mds(String text) {
		throw refused();
	}

	public String md(String path) {
		throw refused();
	}

	public String de(String key, String message) {
		throw refused();
	}

	public String dd(String key, String message) {
		throw refused();
	}

	public String decode(String key, String value) {
		throw refused();
	}
}
