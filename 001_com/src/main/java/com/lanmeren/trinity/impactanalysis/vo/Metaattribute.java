/*
 * Serializable record for one attribute of a meta entity, identified by a MetaattributePK made of
 * entity uuid and sequence. parse copies the current JDBC row into a new record by column name.
 * equals checks, field by field, whether two records describe the same attribute with the same
 * settings. Accessors do no checking, so whatever parse or a caller stores is what equals later
 * compares.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Metaattribute implements Serializable
{

	private static final long serialVersionUID = 1L;

	public MetaattributePK getId()
	{
		return id;
	}

	public void setId(MetaattributePK id)
	{
		this.id = id;
	}

	public String getAttributename()
	{
		return attributename;
	}

	public void setAttributename(String attributename)
	{
		this.attributename = attributename;
	}

	public String getAttributetype()
	{
		return attributetype;
	}

	public void setAttributetype(String attributetype)
	{
		this.attributetype = attributetype;
	}

	public String getAutoincrement()
	{
		return autoincrement;
	}

	public void setAutoincrement(String autoincrement)
	{
		this.autoincrement = autoincrement;
	}

	public Integer getDecimaldigit()
	{
		return decimaldigit;
	}

	public void setDecimaldigit(Integer decimaldigit)
	{
		this.decimaldigit = decimaldigit;
	}

	public String getDefaultvalue()
	{
		return defaultvalue;
	}

	public void setDefaultvalue(String defaultvalue)
	{
		this.defaultvalue = defaultvalue;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getExtendattribute()
	{
		return extendattribute;
	}

	public void setExtendattribute(String extendattribute)
	{
		this.extendattribute = extendattribute;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getNullable()
	{
		return nullable;
	}

	public void setNullable(String nullable)
	{
		this.nullable = nullable;
	}

	public Integer getOrdinalposition()
	{
		return ordinalposition;
	}

	public void setOrdinalposition(Integer ordinalposition)
	{
		this.ordinalposition = ordinalposition;
	}

	public String getPhysicaltype()
	{
		return physicaltype;
	}

	public void setPhysicaltype(String physicaltype)
	{
		this.physicaltype = physicaltype;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getSecondname()
	{
		return secondname;
	}

	public void setSecondname(String secondname)
	{
		this.secondname = secondname;
	}

	public Integer getSize()
	{
		return size;
	}

	public void setSize(Integer size)
	{
		this.size = size;
	}

	public String getFixedlength()
	{
		return fixedlength;
	}

	public void setFixedlength(String fixedlength)
	{
		this.fixedlength = fixedlength;
	}

	/**
	 * Prints every field except fixedlength; the key appears through MetaattributePK.toString.
	 */
	@Override
	public String toString()
	{
		return "Metaattribute [attributename=" + attributename + ", attributetype="
				+ attributetype + ", autoincrement=" + autoincrement + ", decimaldigit="
				+ decimaldigit + ", defaultvalue=" + defaultvalue + ", description="
				+ description + ", extendattribute=" + extendattribute + ", id=" + id + ", key="
				+ key + ", nullable=" + nullable + ", ordinalposition=" + ordinalposition
				+ ", physicaltype=" + physicaltype + ", remark=" + remark + ", secondname="
				+ secondname + ", size=" + size + "]";
	}

	/**
	 * Returns false for null or any object that is not a Metaattribute, since instanceof is false
	 * for null. Then it checks the key parts and fields in turn and returns false at the first
	 * mismatch. It calls equals on this record's own values, so each of them except fixedlength
	 * must be non-null here; the other record's attribute values may be null and then simply
	 * compare unequal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Metaattribute))
			return false;

		Metaattribute maObj = (Metaattribute) obj;

		// Key parts are compared directly rather than through MetaattributePK.equals; sequence is
		// an Integer, so 3 equals 3 by value.
		if (!id.getEntityuuid().equals(maObj.getId().getEntityuuid()))
			return false;
		if (!id.getSequence().equals(maObj.getId().getSequence()))
			return false;

		if (!attributename.equals(maObj.getAttributename()))
			return false;

		if (!attributetype.equals(maObj.getAttributetype()))
			return false;
		if (!autoincrement.equals(maObj.getAutoincrement()))
			return false;
		// Integer fields compare by value, and after parse they hold 0 where the column was NULL.
		if (!decimaldigit.equals(maObj.getDecimaldigit()))
			return false;
		if (!defaultvalue.equals(maObj.getDefaultvalue()))
			return false;

		// description is not compared
		if (!extendattribute.equals(maObj.getExtendattribute()))
			return false;
		if (!key.equals(maObj.getKey()))
			return false;
		if (!nullable.equals(maObj.getNullable()))
			return false;
		if (!ordinalposition.equals(maObj.getOrdinalposition()))
			return false;
		if (!physicaltype.equals(maObj.getPhysicaltype()))
			return false;
		if (!remark.equals(maObj.getRemark()))
			return false;
		if (!secondname.equals(maObj.getSecondname()))
			return false;
		if (!size.equals(maObj.getSize()))
			return false;

		// a missing fixed length counts as "0"
		String fl = fixedlength;
		if (fl == null)
			fl = "0";

		String oFl = maObj.getFixedlength();
		if (oFl == null)
			oFl = "0";

		// Example: null against "0" is equal, null against "8" is not, and "8" against "08" is
		// not, because the strings are compared as text.
		if (!fl.equals(oFl))
			return false;

		return true;
	}

	/**
	 * Reads the row rs is positioned on without calling next, so the caller moves the cursor and
	 * keeps ownership of rs. A column name absent from the query makes rs throw SQLException.
	 */
	public static Metaattribute parse(ResultSet rs) throws SQLException
	{
		Metaattribute metaattribute = new Metaattribute();

		MetaattributePK id = new MetaattributePK();
		id.setEntityuuid(rs.getString("entityuuid"));
		// getInt returns 0 for SQL NULL, so sequence, decimaldigit, ordinalposition and size are
		// never null after parse, while string columns keep null.
		id.setSequence(rs.getInt("sequence"));
		metaattribute.setId(id);

		metaattribute.setAttributename(rs.getString("attributename"));
		metaattribute.setAttributetype(rs.getString("attributetype"));
		metaattribute.setAutoincrement(rs.getString("autoincrement"));
		metaattribute.setDecimaldigit(rs.getInt("decimaldigit"));
		metaattribute.setDefaultvalue(rs.getString("defaultvalue"));
		metaattribute.setDescription(rs.getString("description"));
		metaattribute.setExtendattribute(rs.getString("extendattribute"));
		metaattribute.setKey(rs.getString("key"));
		metaattribute.setNullable(rs.getString("nullable"));
		metaattribute.setOrdinalposition(rs.getInt("ordinalposition"));
		metaattribute.setPhysicaltype(rs.getString("physicaltype"));
		metaattribute.setRemark(rs.getString("remark"));
		metaattribute.setSecondname(rs.getString("secondname"));
		metaattribute.setSize(rs.getInt("size"));
		// fixedlength stays a string and may be null after parse.
		metaattribute.setFixedlength(rs.getString("fixedlength"));
		return metaattribute;
	}

	/**
	 * parse always sets this composite key, but a record built through the constructor holds null
	 * here until setId is called.
	 */
	private MetaattributePK id;

	private String attributename;

	private String attributetype;
	private String autoincrement;
	private Integer decimaldigit;
	private String defaultvalue;
	private String description;
	private String extendattribute;
	private String key;
	private String nullable;
	private Integer ordinalposition;
	private String physicaltype;
	private String remark;
	private String secondname;
	private Integer size;
	private String fixedlength;
}
