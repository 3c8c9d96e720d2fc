/*
 * Two-string key of a reference code, compared and hashed by value over both fields.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;

public class ReferencecodePK implements Serializable {
	private static final long serialVersionUID = 1L;
	private String referenceobject;
	private String referencecode;

	public String getReferenceobject() {
		return referenceobject;
	}

	public void setReferenceobject(String referenceobject) {
		this.referenceobject = referenceobject;
	}

	public String getReferencecode() {
		return referencecode;
	}

	public void setReferencecode(String referencecode) {
		this.referencecode = referencecode;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		// instanceof is false for null, so equals(null) returns false. This object's two fields
		// must be non-null, or the next line throws NullPointerException.
		if (!(other instanceof ReferencecodePK))
			return false;
		ReferencecodePK castOther = (ReferencecodePK) other;
		return (this.referenceobject.equals(castOther.referenceobject))
				&& (this.referencecode.equals(castOther.referencecode));
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int hash = 17;
		// Example: fields "A" (hash 65) and "B" (66) give 17*31+65 = 592, then 592*31+66 = 18418.
		hash = hash * prime + this.referenceobject.hashCode();
		hash = hash * prime + this.referencecode.hashCode();
		return hash;
	}
}
