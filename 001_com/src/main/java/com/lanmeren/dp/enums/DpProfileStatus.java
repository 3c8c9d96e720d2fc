package com.lanmeren.dp.enums;

public enum DpProfileStatus {
    /**
     * Every constant must start with a distinct letter, because charValue and valueOf(char)
     * round-trip on the first letter.
     */
    NEW, RUNNING, SUCCESS, FAIL;
    // Looks a status up by the first letter of its name; unknown letters give NEW
    public static DpProfileStatus valueOf(char status) {
	DpProfileStatus[] statuses = values();
	for (DpProfileStatus t : statuses)
	    if (t.name().charAt(0) == status) return t;
	return NEW;
    }

    public char charValue() {
	return name().charAt(0);
    }
}
