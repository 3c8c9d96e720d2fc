/*
 * Carries the same two values as MetarelationmappingPK, a mapping sequence and a relation uid. It
 * has no equals or hashCode, so instances compare by identity.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;

public class ViewMetarelationPK implements Serializable {

	private static final long serialVersionUID = 8094377242879938838L;
	
	/**
	 * Stored and returned boxed, so reading it while unset yields null rather than an exception.
	 */
	private Integer mappingseq;
	private String metarelationuid;

	public Integer getMappingseq() {
		return mappingseq;
	}

	public void setMappingseq(Integer mappingseq) {
		this.mappingseq = mappingseq;
	}

	public String getMetarelationuid() {
		return metarelationuid;
	}

	public void setMetarelationuid(String metarelationuid) {
		this.metarelationuid = metarelationuid;
	}
}
