/*
 * Holds one relation row: a mapping key plus source and target sides, each with a layout string, a
 * sequence number, a uid and an XML string. It has the same fields as Metarelationmapping plus
 * sourceuid and targetuid. The static parse method creates a ViewMetarelationPK from the row's
 * mappingseq and metarelationuid and attaches it. It then copies the eight other columns from the
 * ResultSet's current row by label.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ViewMetarelation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ViewMetarelationPK has no equals or hashCode override, so this key matches only the same
	 * instance.
	 */
	private ViewMetarelationPK id;
	private String sourcelayout;
	private Integer sourceseq;
	private String sourceuid;
	private String sourcexml;
	private String targetlayout;
	private Integer targetseq;
	private String targetuid;
	private String targetxml;

	public ViewMetarelation() {}

	public ViewMetarelationPK getId() {
		return id;
	}

	public void setId(ViewMetarelationPK id) {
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

	public String getSourceuid() {
		return sourceuid;
	}

	public void setSourceuid(String sourceuid) {
		this.sourceuid = sourceuid;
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

	public String getTargetuid() {
		return targetuid;
	}

	public void setTargetuid(String targetuid) {
		this.targetuid = targetuid;
	}

	public String getTargetxml() {
		return targetxml;
	}

	public void setTargetxml(String targetxml) {
		this.targetxml = targetxml;
	}

	/**
	 * Reads whatever row the cursor is on without calling next(), and a missing column label
	 * raises SQLException. sourceseq and targetseq come through getInt, so SQL NULL becomes 0
	 * rather than null.
	 */
	public static ViewMetarelation parse(
			ResultSet rs) throws SQLException {
		ViewMetarelation viewMetarelation = new ViewMetarelation();
		ViewMetarelationPK id = new ViewMetarelationPK();
		id.setMappingseq(rs.getInt("mappingseq"));
		id.setMetarelationuid(rs.getString("metarelationuid"));
		viewMetarelation.setId(id);
		viewMetarelation.setSourcelayout(rs.getString("sourcelayout"));
		viewMetarelation.setSourceseq(rs.getInt("sourceseq"));
		viewMetarelation.setSourceuid(rs.getString("sourceuid"));
		viewMetarelation.setSourcexml(rs.getString("sourcexml"));
		viewMetarelation.setTargetlayout(rs.getString("targetlayout"));
		viewMetarelation.setTargetseq(rs.getInt("targetseq"));
		viewMetarelation.setTargetuid(rs.getString("targetuid"));
		viewMetarelation.setTargetxml(rs.getString("targetxml"));
		return viewMetarelation;
	}
}
