/*
 * Two-part key of a mapping, a relation uid plus a mapping sequence, compared and hashed by value
 * so it can serve as a hash-map key.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.util.Objects;

public class MetarelationmappingPK implements Serializable {

	private static final long serialVersionUID = 1L;
	private String metarelationuid;
	private Integer mappingseq;

	public MetarelationmappingPK() {
	}

	public String getMetarelationuid() {
		return this.metarelationuid;
	}

	public void setMetarelationuid(String metarelationuid) {
		this.metarelationuid = metarelationuid;
	}

	/**
	 * Unboxes the Integer field, so it throws NullPointerException while mappingseq is unset.
	 */
	public int getMappingseq() {
		return this.mappingseq;
	}

	public void setMappingseq(Integer mappingseq) {
		this.mappingseq = mappingseq;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: mappingseq 2 with a null uid gives 31*1+2 = 33, then 31*33+0 = 1023; this line
		// also unboxes mappingseq, so it must be set.
		result = prime * result + mappingseq;
		result = prime
				* result
				+ ((metarelationuid == null) ? 0 : metarelationuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a MetarelationmappingPK.
		if (getClass() != obj.getClass())
			return false;
		MetarelationmappingPK other = (MetarelationmappingPK) obj;
		if (!Objects.equals(mappingseq, other.mappingseq))
			return false;
		if (metarelationuid == null) {
			if (other.metarelationuid != null)
				return false;
		} else if (!metarelationuid.equals(other.metarelationuid))
			return false;
		return true;
	}

}
