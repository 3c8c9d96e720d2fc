/*
 * Maps each extended broker attribute to its stored key string, returned by value().
 */
package com.lanmeren.trinity.streamjob.enums;

public enum BrokerExtendAttr {

    ATTR_ELK_MODE("ELK_mode");

    private final String value;

    private BrokerExtendAttr(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }
}
