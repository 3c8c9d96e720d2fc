/*
 * Holds one detail row as four strings. Equality and hashing use only tableUid and dpKey, so two
 * rows that differ only in dpData or dpLast count as the same entry in a set or as the same map
 * key.
 */
package com.lanmeren.dp.dto;

public class DpDetailData {
    /**
     * Column names in field order, for building a SELECT list. It is a public, non-final static,
     * so any caller can reassign it.
     */
    public static String getAllColumnString = "tableuid, dpkey, dpdata, dplast";
    private String tableUid;
    private String dpKey;
    private String dpData;
    private String dpLast;

    public String getTableUid() {
        return tableUid;
    }

    public void setTableUid(String tableUid) {
        this.tableUid = tableUid;
    }

    public String getDpKey() {
        return dpKey;
    }

    public void setDpKey(String dpKey) {
        this.dpKey = dpKey;
    }

    public String getDpData() {
        return dpData;
    }

    public void setDpData(String dpData) {
        this.dpData = dpData;
    }

    public String getDpLast() {
        return dpLast;
    }

    public void setDpLast(String dpLast) {
        this.dpLast = dpLast;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	// Only the two key fields feed the hash. With both null the result is 31 * (31 * 1 + 0) + 0 =
	// 961.
	result = prime * result + ((dpKey == null) ? 0 : dpKey.hashCode());
	result = prime * result + ((tableUid == null) ? 0 : tableUid.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj) return true;
	if (obj == null) return false;
	if (getClass() != obj.getClass()) return false;
	DpDetailData other = (DpDetailData) obj;
	if (dpKey == null) {
	    if (other.dpKey != null) return false;
	} else if (!dpKey.equals(other.dpKey)) return false;
	if (tableUid == null) {
	    if (other.tableUid != null) return false;
	} else if (!tableUid.equals(other.tableUid)) return false;
	return true;
    }
}
