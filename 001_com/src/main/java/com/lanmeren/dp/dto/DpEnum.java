/*
 * Serializable holder for one enumeration entry: uid, label, sort sequence, description and parent
 * uid. It overrides neither equals nor hashCode, so two instances compare by identity.
 */
package com.lanmeren.dp.dto;

import java.io.Serializable;

public class DpEnum implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Column names in field order. The field name enumlable matches the column name, so keep the
     * two spellings together.
     */
    public static String getAllColumnString = "enumuid, enumlable, seq, description, parentuid";

    String enumuid;
    String enumlable;
    /**
     * Primitive int, so an unset sequence reads as 0 rather than null.
     */
    int seq;
    String description;
    String parentuid;

    public String getEnumuid() {
        return enumuid;
    }

    public void setEnumuid(String enumuid) {
        this.enumuid = enumuid;
    }

    public String getEnumlable() {
        return enumlable;
    }

    public void setEnumlable(String enumlable) {
        this.enumlable = enumlable;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParentuid() {
        return parentuid;
    }

    public void setParentuid(String parentuid) {
        this.parentuid = parentuid;
    }
}
