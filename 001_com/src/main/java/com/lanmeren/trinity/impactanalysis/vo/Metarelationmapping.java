/*
 * Holds one mapping row that links a source position to a target position, each side carrying a
 * layout string, a sequence number and an XML string. The static parse method builds an instance
 * from the ResultSet's current row: it first assembles the two-part MetarelationmappingPK key,
 * then copies the six remaining columns by label. The setters let other code fill the same object
 * by hand.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Metarelationmapping implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Composite key, which stays null after the no-argument constructor until setId or parse
	 * assigns it.
	 */
	private MetarelationmappingPK id;
	private String sourcelayout;
	private Integer sourceseq;
	private String sourcexml;
	private String targetlayout;
	private Integer targetseq;
	private String targetxml;

	public Metarelationmapping() {}

	public MetarelationmappingPK getId() {
		return id;
	}

	public void setId(MetarelationmappingPK id) {
		this.id = id;
	}

	public String getSourcelayout() {
		return sourcelayout;
	}

	public void setSourcelayout(String sourcelayout) {
		this.sourcelayout = sourcelayout;
	}

	public Integer getSourceseq() {
		return sourceseq;
	}

	public void setSourceseq(Integer sourceseq) {
		this.sourceseq = sourceseq;
	}

	public String getSourcexml() {
		return sourcexml;
	}

	public void setSourcexml(String sourcexml) {
		this.sourcexml = sourcexml;
	}

	public String getTargetlayout() {
		return targetlayout;
	}

	public void setTargetlayout(String targetlayout) {
		this.targetlayout = targetlayout;
	}

	public Integer getTargetseq() {
		return targetseq;
	}

	public void setTargetseq(Integer targetseq) {
		this.targetseq = targetseq;
	}

	public String getTargetxml() {
		return targetxml;
	}

	public void setTargetxml(String targetxml) {
		this.targetxml = targetxml;
	}

	/**
	 * Reads the row the cursor is already on and never calls next(), so the caller positions the
	 * ResultSet first. An unknown column label raises SQLException, and no object is returned.
	 */
	public static Metarelationmapping parse(
			ResultSet rs) throws SQLException {
		Metarelationmapping metarelationmapping = new Metarelationmapping();
		MetarelationmappingPK id = new MetarelationmappingPK();
		id.setMappingseq(rs.getInt("mappingseq"));
		id.setMetarelationuid(rs.getString("metarelationuid"));
		metarelationmapping.setId(id);
		metarelationmapping.setSourcelayout(rs.getString("sourcelayout"));
		// getInt yields 0 for SQL NULL, so after parse sourceseq and targetseq are never null even
		// though both fields are Integer.
		metarelationmapping.setSourceseq(rs.getInt("sourceseq"));
		metarelationmapping.setSourcexml(rs.getString("sourcexml"));
		metarelationmapping.setTargetlayout(rs.getString("targetlayout"));
		metarelationmapping.setTargetseq(rs.getInt("targetseq"));
		metarelationmapping.setTargetxml(rs.getString("targetxml"));
		return metarelationmapping;
	}
}
