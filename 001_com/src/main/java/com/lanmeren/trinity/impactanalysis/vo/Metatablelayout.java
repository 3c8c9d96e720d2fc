/*
 * Describes one layout entry of a table, keyed by table uid and layout name. It also carries a
 * position, layout type, database type, length bounds, scale, an XML payload and the keycol,
 * nullable and fixedlength strings. The static parse method builds the MetatablelayoutPK from two
 * columns of the current ResultSet row and attaches it. It then fills the eleven other fields by
 * column label. Apart from parse, instances are plain mutable holders.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Metatablelayout implements Serializable {

	private static final long serialVersionUID = 6521264656182292738L;
	
	/**
	 * Null until setPk or parse assigns it. MetatablelayoutPK does not override equals, so two
	 * keys built from identical rows compare unequal.
	 */
	private MetatablelayoutPK pk;
	private String description;
	private int layoutseq;
	private String layouttype;
	private String dbtype;
	private String keycol;
	/**
	 * minlength and maxlength are primitive ints: unset values read as 0, and SQL NULL from getInt
	 * also arrives as 0.
	 */
	private int minlength;
	private int maxlength;
	private String xmldata;
	/**
	 * Held as a string, not a boolean; this class does not interpret its value.
	 */
	private String nullable;
	/**
	 * Boxed, yet parse fills it through getInt, which yields 0 for SQL NULL, so after parse it is
	 * never null.
	 */
	private Integer scale;
	private String fixedlength;

	public MetatablelayoutPK getPk() {
		return pk;
	}

	public void setPk(MetatablelayoutPK pk) {
		this.pk = pk;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public int getLayoutseq() {
		return layoutseq;
	}


	public void setLayoutseq(int layoutseq) {
		this.layoutseq = layoutseq;
	}


	public String getLayouttype() {
		return layouttype;
	}


	public void setLayouttype(String layouttype) {
		this.layouttype = layouttype;
	}


	public String getDbtype() {
		return dbtype;
	}


	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}


	public String getKeycol() {
		return keycol;
	}


	public void setKeycol(String keycol) {
		this.keycol = keycol;
	}


	public int getMinlength() {
		return minlength;
	}


	public void setMinlength(int minlength) {
		this.minlength = minlength;
	}


	public int getMaxlength() {
		return maxlength;
	}


	public void setMaxlength(int maxlength) {
		this.maxlength = maxlength;
	}


	public String getXmldata() {
		return xmldata;
	}


	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}


	public String getNullable() {
		return nullable;
	}


	public void setNullable(String nullable) {
		this.nullable = nullable;
	}


	public Integer getScale() {
		return scale;
	}


	public void setScale(Integer scale) {
		this.scale = scale;
	}


	public String getFixedlength() {
		return fixedlength;
	}


	public void setFixedlength(String fixedlength) {
		this.fixedlength = fixedlength;
	}


	/**
	 * Reads the current row only, so the caller advances the cursor with next() before each call.
	 * An absent column label raises SQLException, and no half-filled object is returned. The key
	 * is built and attached before the other columns are read.
	 */
	public static Metatablelayout parse(ResultSet rs) throws SQLException {
		Metatablelayout metatablelayout = new Metatablelayout();
		MetatablelayoutPK pk = new MetatablelayoutPK();
        pk.setLayoutname(rs.getString("layoutname"));
        pk.setMetatableuid(rs.getString("metatableuid"));
        metatablelayout.setPk(pk);
        metatablelayout.setDescription(rs.getString("description"));
        metatablelayout.setLayoutseq(rs.getInt("layoutseq"));
        metatablelayout.setLayouttype(rs.getString("layouttype"));
        metatablelayout.setDbtype(rs.getString("dbtype"));
        metatablelayout.setKeycol(rs.getString("keycol"));
        metatablelayout.setMinlength(rs.getInt("minlength"));
        metatablelayout.setMaxlength(rs.getInt("maxlength"));
        metatablelayout.setXmldata(rs.getString("xmldata"));
        metatablelayout.setNullable(rs.getString("nullable"));
        metatablelayout.setScale(rs.getInt("scale"));
        metatablelayout.setFixedlength(rs.getString("fixedlength"));
        return metatablelayout;
    }
}
