/*
 * Maps short command words to constants, with set looking up a constant by its text.
 */
package com.lanmeren.netservice.command;

public enum Code {
    RUN("run"), STOP("stop"), RELOAD_CONFIG("reloadConfig"), STATUS("status");
    
    public final String val;
    
    private Code(final String val) {
        this.val = val;
    }
    
    /**
     * This is a linear, case-sensitive scan. It returns null for unknown or null input, because
     * equals(null) is false.
     */
    public static final Code set(final String tagret) {
        for (final Code index : values()) {
            if (index.val.equals(tagret))
                return index;
        }
        return null;
    }
}
