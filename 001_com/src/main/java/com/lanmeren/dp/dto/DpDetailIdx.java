/*
 * Holds one index row linking a date, a profile uid, a label and a dpKey. Unlike the detail row,
 * equality and hashing cover all four fields, so rows count as equal only when every field
 * matches, with two nulls counting as a match.
 */
package com.lanmeren.dp.dto;

public class DpDetailIdx {
    /**
     * Column names in field order, for building a SELECT list. It is a public, non-final static.
     */
    public static String getAllColumnString = "dpdate, profileuid, label, dpkey";
    private String dpDate;
    private String profileUid;
    private String label;
    private String dpKey;


    public String getDpDate() {
        return dpDate;
    }

    public void setDpDate(String dpDate) {
        this.dpDate = dpDate;
    }

    public String getProfileUid() {
        return profileUid;
    }

    public void setProfileUid(String profileUid) {
        this.profileUid = profileUid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDpKey() {
        return dpKey;
    }

    public void setDpKey(String dpKey) {
        this.dpKey = dpKey;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	// Folds the fields in the order dpDate, dpKey, label, profileUid. With all four null the steps
	// give 31, 961, 29791 and 923521.
	result = prime * result + ((dpDate == null) ? 0 : dpDate.hashCode());
	result = prime * result + ((dpKey == null) ? 0 : dpKey.hashCode());
	result = prime * result + ((label == null) ? 0 : label.hashCode());
	result = prime * result + ((profileUid == null) ? 0 : profileUid.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj) return true;
	if (obj == null) return false;
	if (getClass() != obj.getClass()) return false;
	DpDetailIdx other = (DpDetailIdx) obj;
	if (dpDate == null) {
	    if (other.dpDate != null) return false;
	} else if (!dpDate.equals(other.dpDate)) return false;
	if (dpKey == null) {
	    if (other.dpKey != null) return false;
	} else if (!dpKey.equals(other.dpKey)) return false;
	if (label == null) {
	    if (other.label != null) return false;
	} else if (!label.equals(other.label)) return false;
	if (profileUid == null) {
	    if (other.profileUid != null) return false;
	} else if (!profileUid.equals(other.profileUid)) return false;
	return true;
    }
}
