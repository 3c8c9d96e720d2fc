/*
 * Serializable definition of one handler: its uid, type, input type, parent uid, name,
 * description, extent flag and config text. Identity rests on handlerUid alone, so equals and
 * hashCode ignore every other field. toString prints the uid and the name.
 */
package com.lanmeren.dp.dto;

import java.io.Serializable;

public class DpHandler implements Serializable {
    private static final long serialVersionUID = 5810207141073491852L;

    /**
     * Column names in field order, for building a SELECT list. It is a public, non-final static.
     */
    public static String getAllColumnString = "handleruid, handlertype, inputtype, parenthandleruid, handlername, description, extent, config";

    String handlerUid;
    String handlerType;
    String inputType;
    String parentHandlerUid;
    String handlerName;
    String description;
    /**
     * Primitive boolean defaults to false when no value is set.
     */
    boolean extent;
    String config;

    /**
     * Boolean getter named with a get prefix rather than is. Any reflection or bean mapping that
     * expects either form relies on this exact name.
     */
    public boolean getExtent() {
        return extent;
    }

    public void setExtent(boolean extent) {
        this.extent = extent;
    }

    public String getHandlerUid() {
        return handlerUid;
    }

    public void setHandlerUid(String handlerUid) {
        this.handlerUid = handlerUid;
    }

    public String getHandlerType() {
        return handlerType;
    }

    public void setHandlerType(String handlerType) {
        this.handlerType = handlerType;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getParentHandlerUid() {
        return parentHandlerUid;
    }

    public void setParentHandlerUid(String parentHandlerUid) {
        this.parentHandlerUid = parentHandlerUid;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	// The hash matches equals by using handlerUid only. A null uid hashes to 31 * 1 + 0 = 31.
	result = prime * result + ((handlerUid == null) ? 0 : handlerUid.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj) return true;
	if (obj == null) return false;
	if (getClass() != obj.getClass()) return false;
	DpHandler other = (DpHandler) obj;
	if (handlerUid == null) {
	    if (other.handlerUid != null) return false;
	} else if (!handlerUid.equals(other.handlerUid)) return false;
	return true;
    }

    @Override
    public String toString() {
	// Concatenates uid and name with a colon. A handler with uid h1 and no name prints as h1:null.
	return handlerUid + ":" + handlerName;
    }

}
