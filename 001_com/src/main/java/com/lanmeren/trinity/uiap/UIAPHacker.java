package com.lanmeren.trinity.uiap;

/**
 * The launcher's hook for patching UIAP classes before any of them loads, as UndertowHacker does
 * for Undertow. No UIAP class of this tree needs a patch, so hack() changes nothing.
 */
public class UIAPHacker {

	private UIAPHacker() {
	}

	public static void hack() {
	}
}
