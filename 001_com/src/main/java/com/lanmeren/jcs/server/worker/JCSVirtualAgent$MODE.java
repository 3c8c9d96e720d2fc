package com.lanmeren.jcs.server.worker;

/**
 * setMode(String) maps "0" and "1" to the first two values; anything else maps to BY_JOBCOUNT.
 */
public enum JCSVirtualAgent$MODE {

    BY_RESOURCE, BY_SEQUENCE, BY_JOBCOUNT;
}
