/*
 * Pairs a ReferencecodePK key with its referencevalue string. It has no ResultSet parse method, so
 * its setters fill it.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;

public class Referencecode implements Serializable {
	private static final long serialVersionUID = 1L;
	private ReferencecodePK id;
	private String referencevalue;

	public ReferencecodePK getId() {
		return id;
	}

	public void setId(ReferencecodePK id) {
		this.id = id;
	}

	public String getReferencevalue() {
		return referencevalue;
	}

	public void setReferencevalue(String referencevalue) {
		this.referencevalue = referencevalue;
	}
}
