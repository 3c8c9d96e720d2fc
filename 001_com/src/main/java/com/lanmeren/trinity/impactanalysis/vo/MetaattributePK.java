/*
 * Serializable two-part attribute key made of entity uuid and sequence, with value-based equals
 * and hashCode so that equal keys match in hash-based collections.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;

public class MetaattributePK implements Serializable
{

	private static final long serialVersionUID = 1L;

	public MetaattributePK()
	{
	}

	public String getEntityuuid()
	{
		return this.entityuuid;
	}

	public void setEntityuuid(String entityuuid)
	{
		this.entityuuid = entityuuid;
	}

	public Integer getSequence()
	{
		return this.sequence;
	}

	public void setSequence(Integer sequence)
	{
		this.sequence = sequence;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof MetaattributePK))
		{
			return false;
		}
		MetaattributePK castOther = (MetaattributePK) other;
		// Both parts must be set on this key; two keys are equal when both parts are equal by
		// value.
		return entityuuid.equals(castOther.entityuuid) && sequence.equals(castOther.sequence);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int hash = 17;
		// Example: with sequence 5 and an entityuuid hash h, the result is (17*31 + h)*31 + 5 =
		// 16337 + 31h + 5, wrapping on int overflow.
		hash = hash * prime + this.entityuuid.hashCode();
		hash = hash * prime + this.sequence.hashCode();
		return hash;
	}

	@Override
	public String toString()
	{
		return "MetaattributePK [entityuuid=" + entityuuid + ", sequence=" + sequence + "]";
	}

	private String entityuuid;
	private Integer sequence;
}
